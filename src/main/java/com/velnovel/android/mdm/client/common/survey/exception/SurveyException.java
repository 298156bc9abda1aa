/*
 * Checked exception the navigator throws for question types it cannot display.
 */
package com.velnovel.android.mdm.client.common.survey.exception;

public final class SurveyException extends Exception {

    public SurveyException(String message) {
        super(message);
    }
}
