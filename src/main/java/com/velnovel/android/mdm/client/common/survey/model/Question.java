/*
 * Models one survey question from the JSON response, with its input type, text, value bounds,
 * answer options, regions and validation flags, plus the client-side answer and blocked state.
 * getInputType turns the raw input_type string into QuestionType. hasNextQId tells whether any
 * option branches to another question. Equality and hashing use only the id. writeToParcel and the
 * Parcel constructor share one field order. The answer field is not written to the Parcel, so a
 * question rebuilt from a Parcel has a null answer.
 */
package com.velnovel.android.mdm.client.common.survey.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Question implements Parcelable {

    /**
     * These strings spell the QuestionType constant names exactly, so getInputType accepts each of
     * them.
     */
    public static final String INPUTTYPE_DATETIME = "datetime";
    public static final String INPUTTYPE_NUMERIC = "numeric";
    public static final String INPUTTYPE_STRING = "string";
    public static final String INPUTTYPE_RADIO = "radio";
    public static final String INPUTTYPE_SINGLESELECT = "singleselect";
    public static final String INPUTTYPE_MULTISELECT = "multiselect";
    public static final String INPUTTYPE_DATE = "date";

    /**
     * The lowercase constant names let valueOf take the raw input_type text directly.
     */
    public static enum QuestionType {datetime, numeric, string, radio, singleselect, multiselect, date}

    @SerializedName("qid")
    private int id;

    @SerializedName("qorder")
    private int order;

    @SerializedName("regions")
    private List<String> regions;

    @SerializedName("image_id")
    private int imageId;

    @SerializedName("input_type")
    private String inputType;

    private String question;

    /**
     * Bounds stay as unparsed strings; this class never compares against them.
     */
    @SerializedName("max_value")
    private String maxValue;

    @SerializedName("min_value")
    private String minValue;

    private List<AnswerOption> option;

    @SerializedName("invalid_message")
    private String invalidMessage;

    @SerializedName("invalid_blocking")
    private boolean invalidBlocking;

    @SerializedName("last_question")
    private boolean lastQuestion;

    private boolean blocked;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public List<AnswerOption> getOption() {
        return option;
    }

    public void setOption(List<AnswerOption> option) {
        this.option = option;
    }

    public String getMinValue() {
        return minValue;
    }

    public void setMinValue(String minValue) {
        this.minValue = minValue;
    }

    public String getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(String maxValue) {
        this.maxValue = maxValue;
    }

    /**
     * valueOf is case-sensitive. It throws IllegalArgumentException for any unlisted string, for
     * example "Radio", and NullPointerException when inputType is null.
     */
    public QuestionType getInputType() {
        return QuestionType.valueOf(inputType);
    }

    public void setInputType(String inputType) {
        this.inputType = inputType;
    }

    public String getInvalidMessage() {
        return invalidMessage;
    }

    public void setInvalidMessage(String invalidMessage) {
        this.invalidMessage = invalidMessage;
    }

    public boolean isInvalidBlocking() {
        return invalidBlocking;
    }

    public void setInvalidBlocking(boolean invalidBlocking) {
        this.invalidBlocking = invalidBlocking;
    }

    public boolean isLastQuestion() {
        return lastQuestion;
    }

    public void setLastQuestion(boolean lastQuestion) {
        this.lastQuestion = lastQuestion;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    /**
     * Returns true as soon as one option has a non-null nextQId. For options with nextQId null, 5,
     * it returns true at the second option. A null or empty option list gives false.
     */
    public boolean hasNextQId() {
        if (option == null) {
            return false;
        }
        for (AnswerOption answerOption : option) {
            if (answerOption.getNextQId() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Not parcelled, unlike blocked, so it is lost when a question crosses a Parcel.
     */
    private Answer answer;

    public Answer getAnswer() {
        return answer;
    }

    public void setAnswer(Answer answer) {
        this.answer = answer;
    }

    public List<String> getRegions() {
        return regions;
    }

    public void setRegions(List<String> regions) {
        this.regions = regions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Question question = (Question) o;

        // Only qid counts, so two questions with the same qid but different text are equal;
        // contains and indexOf on a question list match by id.
        return id == question.id;

    }

    @Override
    public int hashCode() {
        // Consistent with equals because it depends on id alone. For example, id 1 gives
        // 879612390; large ids wrap silently in int arithmetic.
        return id + 879612389;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.order);
        dest.writeInt(this.imageId);
        dest.writeString(this.inputType);
        dest.writeString(this.question);
        dest.writeString(this.maxValue);
        dest.writeString(this.minValue);
        // A null option list is written as length -1, and createTypedArrayList turns it back into
        // null.
        dest.writeTypedList(option);
        dest.writeStringList(this.regions);
        dest.writeString(this.invalidMessage);
        dest.writeByte(invalidBlocking ? (byte) 1 : (byte) 0);
        dest.writeByte(lastQuestion ? (byte) 1 : (byte) 0);
        dest.writeByte(blocked ? (byte) 1 : (byte) 0);
    }

    public Question() {
    }

    /**
     * Reads mirror writeToParcel's order field by field; any change must be made in both places.
     */
    private Question(Parcel in) {
        this.id = in.readInt();
        this.order = in.readInt();
        this.imageId = in.readInt();
        this.inputType = in.readString();
        this.question = in.readString();
        this.maxValue = in.readString();
        this.minValue = in.readString();
        this.option = in.createTypedArrayList(AnswerOption.CREATOR);
        this.regions = in.createStringArrayList();
        this.invalidMessage = in.readString();
        this.invalidBlocking = in.readByte() != 0;
        this.lastQuestion = in.readByte() != 0;
        this.blocked = in.readByte() != 0;
    }

    public static final Parcelable.Creator<Question> CREATOR = new Parcelable.Creator<Question>() {
        public Question createFromParcel(Parcel source) {
            return new Question(source);
        }

        public Question[] newArray(int size) {
            return new Question[size];
        }
    };

    /**
     * A concrete non-generic subclass, usable wherever a Class token for a list of questions is
     * needed.
     */
    public static class QuestionList extends ArrayList<Question> {}
}
