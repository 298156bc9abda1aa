package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class GeoRegion implements Parcelable {
    private LatLngBounds mBounds;

    public GeoRegion() {
    }

    public GeoRegion(Parcel in) {
        readFromParcel(in);
    }

    /**
     * @param lat latitude in microdegrees
     * @param lng longitude in microdegrees
     * @return true if the lat lng int is contained in this region or no bounds are set, else false
     */
    public boolean contains(int lat, int lng) {
        return contains(new LatLng(lat / 1e6, lng / 1e6));
    }

    /**
     * @param latLng LatLng
     * @return true if the latLng is contained in this region or no bounds are set, else false
     */
    public boolean contains(LatLng latLng) {
        return mBounds != null ? mBounds.contains(latLng) : true;
    }
    
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(mBounds, flags);
    }
    
    private void readFromParcel(Parcel in) {
        mBounds = in.readParcelable(GeoRegion.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GeoRegion> CREATOR = new Creator<GeoRegion>() {

        @Override
        public GeoRegion createFromParcel(Parcel in) {
            return new GeoRegion(in);
        }

        @Override
        public GeoRegion[] newArray(int size) {
            return new GeoRegion[size];
        }
    };
}
