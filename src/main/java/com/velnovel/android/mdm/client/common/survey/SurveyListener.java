/*
 * Host callbacks that question fragments use to signal readiness and toggle notifications.
 */
package com.velnovel.android.mdm.client.common.survey;

public interface SurveyListener {

    void onQuestionReady();

    void setNotificationsEnabled(boolean enabled);
}
