package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.velnovel.android.mdm.common.util.Logger;
import com.lorsatia.tbird.core.common.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contains group data for an instance of the widget.
 */
public class WidgetData implements Parcelable {
	private long mTimestamp;
	private boolean mIsMobileDataDisabled;
	private boolean mCurrentlyRoaming;
	private boolean mIsWifiAlignedToPlan;
	
	private HashMap<PlanModeTypeEnum, WidgetSeries> mSeries;
	
	/**
	 * Sets the time at which this data was generated.
	 */
	public void setTimestamp(long timestamp) {
		mTimestamp = timestamp;
	}
	/**
	 * Gets the time at which this data was generated.
	 */
	public long getTimestamp() {
		return mTimestamp;
	}

	/**
	 * Sets whether mobile data is currently disabled.
	 */
	public void setIsMobileDataDisabled(boolean isMobileDataDisabled) {
		mIsMobileDataDisabled = isMobileDataDisabled;
	}

	/**
	 * Sets whether the device is currently roaming.
	 */
	public void setCurrentlyRoaming(boolean currentlyRoaming) {
		mCurrentlyRoaming = currentlyRoaming;
	}
	
	/**
	 * Sets if the Wifi network SSID is in a Wifi network SSID plan.
	 */
	public void setIsWifiAlignedToPlan(boolean isWifiAlignedToPlan) {
		mIsWifiAlignedToPlan = isWifiAlignedToPlan;
	}

	/**
	 * Gets the mapping of all plan mode type to series
	 */
	public Map<PlanModeTypeEnum, WidgetSeries> getSeriesMap() {
		// Returns the live map, so changes made through it change this object.
		return mSeries;
	}
	
	/**
	 * Gets a series with the specified type, either existing or newly created
	 */
	public WidgetSeries getSeries(PlanModeTypeEnum type) {
		// A miss stores a new empty series, which then shows up in getSeriesMap, the overage and
		// alert checks, and the parcel.
		WidgetSeries series = mSeries.get(type);
		if (series == null)
		{
			series = new WidgetSeries();
			addSeries(type, series);
		}
	
		return series;
	}
	
	private void addSeries(PlanModeTypeEnum type, WidgetSeries series) {
		mSeries.put(type, series);
	}
	
	/**
	 * Whether any series is in overage.
	 */
	public boolean getIsInOverage() {
		// An empty map gives false.
		for (WidgetSeries series : mSeries.values()) {
			if (series.getIsInOverage()) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Whether any series has unacknowledged alerts.
	 */
	public boolean getHasUnacknowledgedAlerts() {
		for (WidgetSeries series : mSeries.values()) {
			if (series.getHasUnacknowledgedAlerts()) {
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mTimestamp);
		// Booleans travel as single bytes; the reader treats only 1 as true.
		dest.writeByte((byte) (mIsMobileDataDisabled ? 1 : 0));
		dest.writeByte((byte) (mCurrentlyRoaming ? 1 : 0));
		dest.writeByte((byte) (mIsWifiAlignedToPlan ? 1 : 0));
		
		// Marshall out series data
		dest.writeList(new ArrayList<WidgetSeries>(mSeries.values()));
	}
	
	public WidgetData() {
		super();

		mSeries = new HashMap<PlanModeTypeEnum, WidgetSeries>();
	}
	
	public WidgetData(Parcel in) {
		super();
		readFromParcel(in);
	}
	
	public static final Parcelable.Creator<WidgetData> CREATOR = new Parcelable.Creator<WidgetData>() {			
		@Override
		public WidgetData[] newArray(int size) {
			return new WidgetData[size];
		}
		@Override
		public WidgetData createFromParcel(Parcel source) {
			return new WidgetData(source);
		}
	};	
	
	private void readFromParcel(Parcel in) {
		List<WidgetSeries> newSeries = new ArrayList<WidgetSeries>();
		// The Parcel constructor does not call the no-argument constructor, so the map must be
		// created here.
		mSeries = new HashMap<PlanModeTypeEnum, WidgetSeries>();
		
		mTimestamp = in.readLong();
		mIsMobileDataDisabled = (in.readByte() == 1);
		mCurrentlyRoaming = (in.readByte() == 1);
		mIsWifiAlignedToPlan = (in.readByte() == 1);
		in.readList(newSeries, WidgetSeries.class.getClassLoader());
		for(WidgetSeries series : newSeries) {
			// getBasePlanConfig must not return null here. Of two series with the same plan mode
			// type, the later one replaces the earlier.
			mSeries.put(series.getBasePlanConfig().getPlanModeType(), series);
		}
	}
	
	private List<String> getFields() {
		List<String> fields = new ArrayList<String>();
		fields.add(Logger.format("mIsMobileDataDisabled [%s]", String.valueOf(mIsMobileDataDisabled)));
		fields.add(Logger.format("mCurrentlyRoaming [%s]", String.valueOf(mCurrentlyRoaming)));
		fields.add(Logger.format("mIsWifiAlignedToPlan [%s]", String.valueOf(mIsWifiAlignedToPlan)));
		
		fields.add(Logger.format("mSeries [%d]", mSeries.size()));
		for (HashMap.Entry<PlanModeTypeEnum, WidgetSeries> entry : mSeries.entrySet()) {
			// HashMap iteration order is unspecified, so the order of series in toString can vary.
			fields.add(Logger.format("PlanModeType [%s], Series [%s]", entry.getKey().name(), entry.getValue().toString()));
		}
		return fields;
	}
	
	@Override
	public String toString() {
		return StringUtils.join(getFields(), ",");
	}
}
