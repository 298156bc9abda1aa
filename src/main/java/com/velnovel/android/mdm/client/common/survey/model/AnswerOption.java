/*
 * Holds one selectable answer to a survey question, filled from JSON by Gson through the
 * SerializedName keys, and passed between Android components as a Parcelable. writeToParcel and
 * the private Parcel constructor must handle the fields in the same order: value, nextQId,
 * lastQuestion, invalidBlocking, invalidMessage. nextQId is a boxed Integer, so an option with no
 * next question keeps null rather than 0.
 */
package com.velnovel.android.mdm.client.common.survey.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class AnswerOption implements Parcelable {

    @SerializedName("last_question")
    private boolean lastQuestion;

    @SerializedName("invalid_blocking")
    private boolean invalidBlocking;

    @SerializedName("invalid_message")
    private String invalidMessage;

    private String value;

    @SerializedName("next_qid")
    private Integer nextQId;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }


    public Integer getNextQId() {
        return nextQId;
    }

    public void setNextQId(Integer nextQId) {
        this.nextQId = nextQId;
    }

    public boolean isLastQuestion() {
        return lastQuestion;
    }

    public void setLastQuestion(boolean lastQuestion) {
        this.lastQuestion = lastQuestion;
    }

    public boolean isInvalidBlocking() {
        return invalidBlocking;
    }

    public void setInvalidBlocking(boolean invalidBlocking) {
        this.invalidBlocking = invalidBlocking;
    }

    public String getInvalidMessage() {
        return invalidMessage;
    }

    public void setInvalidMessage(String invalidMessage) {
        this.invalidMessage = invalidMessage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.value);
        // writeValue records a type tag, so a null nextQId survives the round trip and readValue
        // returns null again.
        dest.writeValue(this.nextQId);
        // Booleans take one byte each: 1 for true, and the reader treats any nonzero byte as true.
        dest.writeByte(lastQuestion ? (byte) 1 : (byte) 0);
        dest.writeByte(invalidBlocking ? (byte) 1 : (byte) 0);
        dest.writeString(invalidMessage);
    }

    public AnswerOption() {
    }

    /**
     * Reads must follow writeToParcel's order exactly, or each field picks up the bytes of its
     * neighbour.
     */
    private AnswerOption(Parcel in) {
        this.value = in.readString();
        this.nextQId = (Integer) in.readValue(Integer.class.getClassLoader());
        this.lastQuestion = in.readByte() != 0;
        this.invalidBlocking = in.readByte() != 0;
        this.invalidMessage = in.readString();
    }

    public static final Parcelable.Creator<AnswerOption> CREATOR = new Parcelable.Creator<AnswerOption>() {
        public AnswerOption createFromParcel(Parcel source) {
            return new AnswerOption(source);
        }

        public AnswerOption[] newArray(int size) {
            return new AnswerOption[size];
        }
    };
}
