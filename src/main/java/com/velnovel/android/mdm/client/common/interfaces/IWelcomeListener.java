/*
 * Callbacks for finishing the welcome flow and for the WelcomeActivity.PlanChoice selected.
 */
package com.velnovel.android.mdm.client.common.interfaces;

import com.velnovel.android.mdm.client.common.activity.WelcomeActivity;

public interface IWelcomeListener
{
    void onWelcomeDone();
    
    void onChoiceSelected(WelcomeActivity.PlanChoice choice);
}
