package com.lorsatia.tbird.core.engine.networkcontext;

import com.lorsatia.tbird.core.engine.contract.Listener;

/** Listener of the network context monitor. */
public interface CollectorListener extends Listener {
    /** The connectivity (network, roaming, Wi-Fi) changed. */
    void pause();

    /** The mobile subscriber changed; isNew when the SIM was never seen before. */
    void setActive(boolean isNew);

    /** The tethering state changed. */
    void resume();
}
