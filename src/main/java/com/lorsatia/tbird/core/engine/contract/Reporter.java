package com.lorsatia.tbird.core.engine.contract;

/** Receives what the installer lookup finds: the market type and the installer package. */
public interface Reporter {
    /**
     * The market type that the installer lookup asks about.
     */
    int getMarketType();

    void reportCode(int code);

    void reportMessage(String message);
}
