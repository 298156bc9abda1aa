/*
 * Settings view contract where callers set the notification, location, reporting and analytics
 * switches, read the data consent state, track events, and show or hide a prompt.
 */
package com.velnovel.android.mdm.client.common.interfaces;

import android.content.Intent;

import com.lorsatia.tbird.core.common.entities.DataConsentState;
import com.velnovel.android.mdm.client.common.utils.LeanplumEventsEnum;

public interface ISettingsView
{
    void trackEvent(LeanplumEventsEnum event);

    void setNotificationsEnabled(boolean isNotificationsEnabled);

    void setLocationEnabled(boolean isLocationIntelligenceEnabled);

    void setReportingEnabled(boolean isReportingEnabled);

    void setAnalyticsEnabled(boolean isAnalyticsEnabled);

    DataConsentState getConsentState();

    /**
     * The signature matches Activity.startActivity(Intent), so an Activity implementer already
     * satisfies it.
     */
    void startActivity(Intent registerIntent);

    String getSlots();

    void showPrompt();

    void hidePrompt();

    boolean isPromptVisible();
}
