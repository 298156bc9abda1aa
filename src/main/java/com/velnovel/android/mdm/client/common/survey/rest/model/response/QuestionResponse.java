package com.velnovel.android.mdm.client.common.survey.rest.model.response;

import com.velnovel.android.mdm.client.common.survey.model.Question;

/**
 * Answer of fetchQuestions: the status and the questions of the survey.
 */
public class QuestionResponse extends BaseResponse {

    /**
     * Null when the JSON has no "questions" key.
     */
    private Question.QuestionList questions;

    public Question.QuestionList getQuestions() {
        return questions;
    }
}
