package com.velnovel.android.mdm.client.common.survey.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The user's answer to one survey question: the question id and the chosen option values, as
 * posted to the survey API.
 */
public class Answer {

    /**
     * Sent as "qid". The other field goes out under its Java name.
     */
    @SerializedName("qid")
    private final int questionId;

    /**
     * Null until setAnswer is called. The array holds every chosen option value for this one
     * question.
     */
    private String[] answer;

    public Answer(int questionId) {
        this.questionId = questionId;
    }

    public String[] getAnswer() {
        return answer;
    }

    public void setAnswer(String[] answer) {
        this.answer = answer;
    }

    /**
     * A named subclass of ArrayList<Answer> keeps the element type, so Gson knows what to read or
     * write.
     */
    public static class AnswerList extends ArrayList<Answer> {}
}
