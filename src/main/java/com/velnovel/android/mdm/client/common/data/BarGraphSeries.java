/*
 * Keeps a usage series together with a Path used to draw it as a bar graph. There is no
 * writeToParcel override, so only the base series fields cross a parcel. An instance rebuilt
 * through CREATOR has a null path until setPath is called.
 */
package com.velnovel.android.mdm.client.common.data;

import android.graphics.Path;
import android.os.Parcel;
import android.os.Parcelable;

import com.velnovel.android.mdm.common.sdk.interfaces.IPlanConfig;

/**
 * Usage series that also holds the path used to draw it as a bar graph
 */

public class BarGraphSeries extends UsageSeries {
    private Path path;

    public BarGraphSeries(IPlanConfig planConfig) {
        super(planConfig);
    }

    public BarGraphSeries(Parcel dataIn) {
        super(dataIn);
    }

    public final Path getPath() {
        return path;
    }

    /**
     * Stores the given reference as is; no copy of the Path is made here, so later changes to it
     * show up in the series.
     */
    public final void setPath(Path path) {
        this.path = path;
    }

    public static final Parcelable.Creator<BarGraphSeries> CREATOR = new Parcelable.Creator<BarGraphSeries>() {
        private BarGraphSeries parseParcel(Parcel data) {
            return new BarGraphSeries(data);
        }

        private BarGraphSeries[] allocArray(int size) {
            return new BarGraphSeries[size];
        }

        @Override
        public BarGraphSeries createFromParcel(final Parcel source) {
            return parseParcel(source);
        }

        @Override
        public BarGraphSeries[] newArray(final int size) {
            return allocArray(size);
        }
    };

}
