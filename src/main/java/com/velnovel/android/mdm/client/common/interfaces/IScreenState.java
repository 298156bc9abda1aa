package com.velnovel.android.mdm.client.common.interfaces;

/**
 * Visibility and state queries for a screen.
 */
public interface IScreenState
{
    /**
     * Moves the screen to the period before the one shown
     */
    public void showPreviousPeriod();

    /**
     * Called when a screen has been hidden
     */
    public void onScreenHidden();

    /**
     * Reports whether the screen is still loading its content.
     */
    public boolean isScreenLoading();

    public boolean isScreenEmpty();

    public String getScreenTitle();
}
