/*
 * Persists a carrier record as an ORMLite row in the carrier table, linked to a MobileNetwork
 * through a foreign key, and moves it between processes as a Parcelable. writeToParcel and
 * readFromParcel share a fixed field order. Booleans are sent as single bytes and the timestamp as
 * epoch milliseconds. toString joins the strings from getFields for logging.
 */
package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.velnovel.android.mdm.common.util.Logger;
import com.lorsatia.tbird.core.common.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "carrier")
public class Carrier implements Parcelable {
    public static final Creator<Carrier> CREATOR = new Creator<Carrier>() {

        @Override
        public Carrier createFromParcel(Parcel in) {
            return new Carrier(in);
        }

        @Override
        public Carrier[] newArray(int size) {
            return new Carrier[size];
        }
    };
    /**
     * Generated by ORMLite on insert; stays 0 for an instance that has not been stored.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private int                 mId;
    /**
     * Stored as the MobileNetwork's id in mobile_network_id. ORMLite inserts an unsaved
     * MobileNetwork when this row is created and reloads it whenever this row is read.
     */
    @DatabaseField(columnName = "mobile_network_id", foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private MobileNetwork       mMobileNetwork;
    @DatabaseField(columnName = "name")
    private String              mName;
    @DatabaseField(columnName = "iso_lang")
    private String              mIsoLang;
    @DatabaseField(columnName = "tel")
    private String              mTel;
    @DatabaseField(columnName = "tel_code")
    private String              mTelCode;
    @DatabaseField(columnName = "sms")
    private String              mSms;
    @DatabaseField(columnName = "sms_payload")
    private String              mSmsPayload;
    @DatabaseField(columnName = "iso_country")
    private String              mIsoCountry;
    @DatabaseField(columnName = "is_toll")
    private boolean             mIsToll;
    @DatabaseField(columnName = "is_recurring")
    private boolean             mIsRecurring;
    /**
     * DATE_LONG stores the Date as a long of milliseconds since the epoch rather than as formatted
     * text.
     */
    @DatabaseField(columnName = "timestamp", dataType = DataType.DATE_LONG)
    private Date                mTimestamp;

    public Carrier() {
    }

    public Carrier(Parcel in) {
        readFromParcel(in);
    }

    public int getId() {
        return mId;
    }

    public MobileNetwork getMobileNetwork() {
        return mMobileNetwork;
    }

    public void setMobileNetwork(MobileNetwork mMobileNetwork) {
        this.mMobileNetwork = mMobileNetwork;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public String getSms() {
        return mSms;
    }

    public void setSms(String mSms) {
        this.mSms = mSms;
    }

    public boolean getIsRecurring() {
        return mIsRecurring;
    }

    public void setIsRecurring(boolean mIsRecurring) {
        this.mIsRecurring = mIsRecurring;
    }

    public Date getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(Date mTimestamp) {
        this.mTimestamp = mTimestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order must match readFromParcel. A field added to one method but not the other shifts every
     * later read.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mId);
        out.writeParcelable(mMobileNetwork, flags);
        out.writeString(mName);
        out.writeString(mIsoLang);
        out.writeString(mTel);
        out.writeString(mTelCode);
        out.writeString(mSms);
        out.writeString(mSmsPayload);
        out.writeString(mIsoCountry);
        // Booleans go out as 1 or 0 bytes, and readFromParcel treats only 1 as true.
        out.writeByte(mIsToll ? (byte) 1 : (byte) 0);
        out.writeByte(mIsRecurring ? (byte) 1 : (byte) 0);
        // A null timestamp is written as 0, which readFromParcel turns back into null.
        out.writeLong(mTimestamp != null ? mTimestamp.getTime() : 0L);
    }

    private void readFromParcel(Parcel in) {
        mId = in.readInt();
        mMobileNetwork = in.readParcelable(MobileNetwork.class.getClassLoader());
        mName = in.readString();
        mIsoLang = in.readString();
        mTel = in.readString();
        mTelCode = in.readString();
        mSms = in.readString();
        mSmsPayload = in.readString();
        mIsoCountry = in.readString();
        mIsToll = in.readByte() == 1;
        mIsRecurring = in.readByte() == 1;
        // Only a nonzero value creates a Date, so a Date of exactly 0 ms comes back as null.
        // Otherwise the field keeps its prior value, which is null on a new instance.
        long timestamp = in.readLong();
        if (timestamp != 0) {
            mTimestamp = new Date(timestamp);
        }
    }

    private List<String> getFields() {
        List<String> fields = new ArrayList<String>();
        fields.add(Logger.format("", mId));
        // A missing network is logged as id 0, so this works on a Carrier without a MobileNetwork.
        fields.add(Logger.format("mMobileNetwork[%d]", mMobileNetwork == null ? 0 : mMobileNetwork.getId()));
        fields.add(Logger.format("mName [%s]", mName));
        fields.add(Logger.format("mIsoLang [%s]", mIsoLang));
        fields.add(Logger.format("", mTel));
        fields.add(Logger.format("", mTelCode));
        fields.add(Logger.format("mSms [%s]", mSms));
        fields.add(Logger.format("mSmsPayload [%s]", mSmsPayload));
        fields.add(Logger.format("mIsoCountry [%s]", mIsoCountry));
        fields.add(Logger.format("", String.valueOf(mIsToll)));
        fields.add(Logger.format("mIsRecurring [%s]", String.valueOf(mIsRecurring)));
        // Logs the timestamp as milliseconds, or 0 when unset.
        fields.add(Logger.format("mTimestamp [%d]", mTimestamp == null ? 0L : mTimestamp.getTime()));
        return fields;
    }

    @Override
    public String toString() {
        return StringUtils.join(getFields(), ",");
    }
}
