/*
 * Records a gap in usage data as start and end times in epoch milliseconds and reports how many
 * whole days it spans. Both bounds begin at Long.MAX_VALUE, so a new gap has zero length and
 * reports no missing days until setStart and setEnd are called. The two longs are parceled start
 * first, then end, and readFromParcel reads them back in that order.
 */
package com.velnovel.android.mdm.client.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class MissingData implements Parcelable {
    private long start;
    private long end;

    public MissingData() {
        this.start = this.end = Long.MAX_VALUE;
    }

    public MissingData(Parcel dataIn) {
        readFromParcel(dataIn);
    }

    public final Date getStartDate() {
        return new Date(start);
    }

    public final void setStart(long start) {
        this.start = start;
    }

    public final long getEnd() {
        return end;
    }

    public final Date getEndDate() {
        return new Date(end);
    }

    public final void setEnd(long end) {
        this.end = end;
    }

    /**
     * Counts whole days between start and end, truncated. A span of one day (86,400,000 ms) or
     * less returns -1. For example, 1.5 days gives 1 and 2 days gives 2.
     */
    public final int getMissingDays() {
        long duration = end - start;
        if (duration > 0x5265c00) // A day in ms
        {
            return (int) (duration / 0x5265c00);
        }

        return -1;

    }

    /**
     * True only when the span is longer than one full day, because getMissingDays returns -1
     * otherwise.
     */
    public final boolean hasMissingDays() {
        return (getMissingDays() > 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dataOut, int flags) {
        dataOut.writeLong(start);
        dataOut.writeLong(end);
    }

    private void readFromParcel(Parcel dataIn) {
        // Read order must match writeToParcel: start, then end.
        start = dataIn.readLong();
        end = dataIn.readLong();
    }

    /** Static field used to regenerate object, individually or as arrays */
    public static final Parcelable.Creator<MissingData> CREATOR = new Parcelable.Creator<MissingData>() {
        /***
         * Parse the parcel object
         * 
         * @param dataIn
         *            - marshaled parcel object
         * @return MissingData object
         */
        private MissingData parseParcel(final Parcel dataIn) {
            return new MissingData(dataIn);
        }

        private MissingData[] allocArray(final int size) {
            return new MissingData[size];
        }

        @Override
        public MissingData createFromParcel(final Parcel source) {
            return parseParcel(source);
        }

        @Override
        public MissingData[] newArray(final int size) {
            return allocArray(size);
        }
    };
}
