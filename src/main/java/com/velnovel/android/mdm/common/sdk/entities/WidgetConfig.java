package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.velnovel.android.mdm.common.util.Logger;
import com.lorsatia.tbird.core.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains settings for an instance of the widget.
 */
@DatabaseTable(tableName = "widget_config")
public class WidgetConfig implements Parcelable {

	/**
	 * Unique id in the internal widget store.
	 */
	@DatabaseField(columnName = "id", id = true)
	private int mId;
	
	/**
	 * Id of the type of widget that this represents.
	 */
	@DatabaseField(columnName = "type")
	private int mType;
		
	/**
	 * Width of the widget.
	 */
	@DatabaseField(columnName = "width")
	private int mWidth;
	
	/**
	 * Height of the widget.
	 */
	@DatabaseField(columnName = "height")
	private int mHeight;
	
	/**
	 * Page on which the widget resides.
	 */
	@DatabaseField(columnName = "page")
	private int mPage;
		
	public static final int TYPE_PLAN = 1;
	
	/**
	 * Sets the id in the internal widget store.
	 */
	public void setId(int id) {
		mId = id;
	}
		
	/**
	 * Gets the id in the internal widget store.
	 */
	public int getId() {
		return mId;
	}
	
	/**
	 * Sets the id of the type of widget that this represents.
	 */
	public void setType(int type) {
		mType = type;
	}
		
	/**
	 * Gets the id of the type of widget that this represents.
	 */
	public int getType() {
		return mType;
	}
	
	/**
	 * Sets the width of the widget.
	 */
	public void setWidth(int width) {
		mWidth = width;
	}
		
	/**
	 * Gets the width of the widget.
	 */
	public int getWidth() {
		return mWidth;
	}
	
	/**
	 * Sets the height of the widget.
	 */
	public void setHeight(int height) {
		mHeight = height;
	}
		
	/**
	 * Gets the height of the widget.
	 */
	public int getHeight() {
		return mHeight;
	}
	
	/**
	 * Sets the page on which the widget resides.
	 */
	public void setPage(int page) {
		mPage = page;
	}
		
	/**
	 * Gets the page on which the widget resides.
	 */
	public int getPage() {
		return mPage;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field order must match readFromParcel.
		dest.writeInt(mId);
		dest.writeInt(mType);
		dest.writeInt(mWidth);
		dest.writeInt(mHeight);
		dest.writeInt(mPage);
	}
	
	public WidgetConfig() {
		super();
	}
	
	public WidgetConfig(Parcel in) {
		super();
		readFromParcel(in);
	}
	
	public static final Parcelable.Creator<WidgetConfig> CREATOR = new Parcelable.Creator<WidgetConfig>() {			
		@Override
		public WidgetConfig[] newArray(int size) {
			return new WidgetConfig[size];
		}
		@Override
		public WidgetConfig createFromParcel(Parcel source) {
			return new WidgetConfig(source);
		}
	};	
	
	/**
	 * Reads in the same order as writeToParcel; changing one side alone shifts every later field.
	 */
	private void readFromParcel(Parcel in) {
		mId = in.readInt();
		mType = in.readInt();
		mWidth = in.readInt();
		mHeight = in.readInt();
		mPage = in.readInt();
	}
	
	private List<String> getFields() {
		List<String> fields = new ArrayList<String>();
		// Fields are listed in a different order than in the parcel; this affects only the
		// toString text.
		fields.add(Logger.format("mId [%d]", mId));
		fields.add(Logger.format("mType [%d]", mType));
		fields.add(Logger.format("mPage [%d]", mPage));
		fields.add(Logger.format("mWidth [%d]", mWidth));
		fields.add(Logger.format("mHeight [%d]", mHeight));
		return fields;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		
		if (obj instanceof WidgetConfig) {
			WidgetConfig item = (WidgetConfig)obj;
			
			// An id of 0 counts as unsaved. Then every field must match, so an object with id 0
			// never equals one with id 5. When both ids are non-zero, only the ids count: two
			// objects with id 5 on different pages are equal.
			if (mId == 0 || item.getId() == 0) {
				return (mId == item.getId() && 
						mPage == item.getPage() &&
						mWidth == item.getWidth() &&
						mHeight == item.getHeight() &&
						mType == item.getType());
			}
			else {
				return mId == item.getId();
			}
		} 
		
		return false;
	}	
	
	@Override
	public String toString() {
		return StringUtils.join(getFields(), ",");
	}
}
