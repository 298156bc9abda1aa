package com.velnovel.android.mdm.common.sdk.entities;

import static com.velnovel.android.mdm.common.util.Logger.format;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lorsatia.tbird.core.common.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

@DatabaseTable(tableName = "usage")
public class Usage implements Parcelable, Serializable {
  /* Usage flags. */
  /**
   * No flags set.
   */
  public static final byte DEFAULT = 0;
  /**
   * Streaming app.
   */
  public static final byte STREAMING = 1;
  /**
   * The usage is UDP traffic.
   */
  public static final byte UDP = 2;
  /**
   * The usage is from a zero rated app.
   */
  public static final byte ZERO_RATED_APP = 8;
  /**
   * The usage is from foreground traffic.
   */
  public static final byte FOREGROUND = 4;
  /**
   * The usage is from a time-limited zero rated app.
   */
  public static final byte ZERO_RATED_TIME = 32;
  /**
   * The application does not have permission to access the app usage setting.
   */
  public static final byte APP_USAGE_PERMISSION_DENIED = 16;
  /**
   * The app usage setting cannot be reached.
   */
  public static final byte APP_USAGE_SETTING_UNREACHABLE = 64;
  /**
   * Marks this Usage as an artificial backfill record.
   */
  public static final long BACK_FILLED = 0x80;
  private static final String NULL = "null";
  /* Attributes */
  @DatabaseField(columnName = "backfill_period")
  private int mBackfillPeriod;
  @DatabaseField(columnName = "id", generatedId = true)
  private int mId;  // PK
  /**
   * plan_config_id, timestamp and usage_category share the usage_index index, which supports
   * lookups by plan, time and category.
   */
  @DatabaseField(columnName = "plan_config_id", foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true, indexName = "usage_index")
  private PlanConfig mPlanConfig;
  @DatabaseField(columnName = "location_id", foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
  private Location mLocation;
  @DatabaseField(columnName = "app_version_id", foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
  private AppVersion mAppVersion;
  @DatabaseField(columnName = "mobile_network_id", foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
  private MobileNetwork mMobileNetwork;
  @DatabaseField(columnName = "wifi_network_id", foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
  private WifiNetwork mWifiNetwork;
  @DatabaseField(columnName = "radio_access_technology", dataType = DataType.ENUM_INTEGER)
  private RatEnum mRadioAccessTechnology;
  @DatabaseField(columnName = "timestamp", dataType = DataType.DATE_LONG, indexName = "usage_index")
  private Date mUsageTimestamp;
  @DatabaseField(columnName = "time_zone_offset")
  private int mTimeZoneOffset;
  @DatabaseField(columnName = "usage_category", dataType = DataType.ENUM_INTEGER, indexName = "usage_index")
  private UsageCategoryEnum mUsageCategory;
  @DatabaseField(columnName = "ingress_usage")
  private long mIngressUsage;
  @DatabaseField(columnName = "egress_usage")
  private long mEgressUsage;
  @DatabaseField(columnName = "flags")
  private long mFlags;
  private long mLastIngressUsage;
  private long mLastEgressUsage;

  /* Constructors */
  public Usage(Parcel aIn) {
    super();
    readFromParcel(aIn);
  }

  public Usage() {
    super();
  }

  /* Accessors */
  public int getId() {
    return mId;
  }

  public PlanConfig getPlanConfig() {
    return mPlanConfig;
  }

  public void setPlanConfig(PlanConfig aPlanConfig) {
    this.mPlanConfig = aPlanConfig;
  }

  public Location getLocation() {
    return mLocation;
  }

  public void setLocation(Location aLocation) {
    this.mLocation = aLocation;
  }

  public AppVersion getAppVersion() {
    return mAppVersion;
  }

  public void setAppVersion(AppVersion aAppVersion) {
    this.mAppVersion = aAppVersion;
  }

  public MobileNetwork getMobileNetwork() {
    return mMobileNetwork;
  }

  public void setMobileNetwork(MobileNetwork aMobileNetwork) {
    this.mMobileNetwork = aMobileNetwork;
  }

  public WifiNetwork getWifiNetwork() {
    return mWifiNetwork;
  }

  public void setWifiNetwork(WifiNetwork aWifiNetwork) {
    this.mWifiNetwork = aWifiNetwork;
  }

  public void setRadioAccessTechnology(RatEnum aRat) {
    this.mRadioAccessTechnology = aRat;
  }

  public Date getUsageTimestamp() {
    return mUsageTimestamp;
  }

  public void setUsageTimestamp(Date aTimestamp) {
    this.mUsageTimestamp = aTimestamp;
  }

  public int getTimeZoneOffset() {
    return mTimeZoneOffset;
  }

  public void setTimeZoneOffset(int aTimeZoneOffset) {
    this.mTimeZoneOffset = aTimeZoneOffset;
  }

  public UsageCategoryEnum getUsageCategory() {
    return mUsageCategory;
  }

  public void setUsageCategory(UsageCategoryEnum aUsageCategory) {
    this.mUsageCategory = aUsageCategory;
  }

  public long getIngressUsage() {
    return mIngressUsage;
  }

  /**
   * Sets the ingress usage for this Usage object while storing the last ingress usage value in mLastIngressUsage
   *
   * @param ingressUsage The ingress usage to set.
   */
  public void setIngressUsage(long ingressUsage) {
    // The previous value is kept so that getTotalDeltaUsage can report the change. For example,
    // setting 100 and then 250 gives a delta of 150 for ingress.
    mLastIngressUsage = this.mIngressUsage;
    this.mIngressUsage = ingressUsage;
  }

  /**
   * Adds the ingress usage value to mIngressUsage and stores the current mIngressUsage value in mLastIngressUsage.
   */
  public void addIngressUsage(long value) {
    mLastIngressUsage = this.mIngressUsage;
    this.mIngressUsage += value;
  }

  public long getEgressUsage() {
    return mEgressUsage;
  }

  /**
   * Sets the egress usage for this Usage object while storing the last egress usage value in mLastEgressUsage
   *
   * @param egressUsage The egress usage to set.
   */
  public void setEgressUsage(long egressUsage) {
    mLastEgressUsage = this.mEgressUsage;
    this.mEgressUsage = egressUsage;
  }

  /**
   * Adds the egress usage value to mEgressUsage and stores the current mEgressUsage value in mLastEgressUsage.
   */
  public void addEgressUsage(long value) {
    mLastEgressUsage = this.mEgressUsage;
    this.mEgressUsage += value;
  }

  public long getTotalUsage() {
    return mIngressUsage + mEgressUsage;
  }

  public long getFlags() {
    return mFlags;
  }

  public long setFlags(long mFlags) {
    this.mFlags = mFlags;
    return this.mFlags;
  }

  /**
   * Sets the backfill period.
   *
   * @param aValue The backfill period to set.
   */
  public void setBackfillPeriod(int aValue) {
    this.mBackfillPeriod = aValue;
  }

  /**
   * Returns the "delta" usage, or the difference in usage between the current and last set usage values.
   * The last values are updated by setIngressUsage, setEgressUsage, addIngressUsage and addEgressUsage.
   *
   * @return The total delta: Ingress + Egress - IngressLast - EgressLast
   */
  public long getTotalDeltaUsage() {
    // This only reflects the most recent set or add on each direction. For example, ingress 100 to
    // 250 and egress 40 to 40 gives 150. After readFromParcel or a database load the last values
    // are 0, so the delta equals the full totals.
    return (mIngressUsage - mLastIngressUsage) + (mEgressUsage - mLastEgressUsage);
  }

  public boolean getIsZeroRated() {
    // True if either zero-rated bit is set. For example, flags 0x28 (32 | 8) or 0x08 give true,
    // and 0x04 gives false.
    return ((getFlags() & (ZERO_RATED_TIME | ZERO_RATED_APP)) > 0);
  }

  /**
   * Gets a String representation of the unique identifier for the Usage object as the concatenation of the category and timestamp.
   *
   * @return The String representation of the unique identifier for the Usage object as the concatenation of the category and timestamp.
   */
  public String getKey() {
    // Throws NullPointerException if the category or timestamp is unset. For example, Sms at time
    // 1000 gives the key "2:1000", so reordering UsageCategoryEnum changes the keys.
    return mUsageCategory.ordinal() + ":" + String.valueOf(mUsageTimestamp.getTime());
  }

  /* Methods (Parcelable) */

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel aOut, int aFlags) {
    aOut.writeInt(mId);
    aOut.writeParcelable(mPlanConfig, aFlags);
    aOut.writeParcelable(mLocation, aFlags);
    aOut.writeParcelable(mAppVersion, aFlags);
    aOut.writeParcelable(mMobileNetwork, aFlags);
    aOut.writeParcelable(mWifiNetwork, aFlags);
    aOut.writeParcelable(mRadioAccessTechnology, aFlags);
    aOut.writeLong(mUsageTimestamp.getTime());
    aOut.writeInt(mTimeZoneOffset);
    aOut.writeParcelable(mUsageCategory, aFlags);
    aOut.writeLong(mIngressUsage);
    aOut.writeLong(mEgressUsage);
    aOut.writeLong(mFlags);
    // mBackfillPeriod is written last, so readFromParcel must also read it last.
    aOut.writeInt(mBackfillPeriod);
  }

  private void readFromParcel(Parcel aIn) {
    mId = aIn.readInt();
    mPlanConfig = aIn.readParcelable(PlanConfig.class.getClassLoader());
    mLocation = aIn.readParcelable(Location.class.getClassLoader());
    mAppVersion = aIn.readParcelable(AppVersion.class.getClassLoader());
    mMobileNetwork = aIn.readParcelable(MobileNetwork.class.getClassLoader());
    mWifiNetwork = aIn.readParcelable(WifiNetwork.class.getClassLoader());
    mRadioAccessTechnology = aIn.readParcelable(RatEnum.class.getClassLoader());
    mUsageTimestamp = new Date(aIn.readLong());
    mTimeZoneOffset = aIn.readInt();
    mUsageCategory = aIn.readParcelable(UsageCategoryEnum.class.getClassLoader());
    mIngressUsage = aIn.readLong();
    mEgressUsage = aIn.readLong();
    mFlags = aIn.readLong();
    mBackfillPeriod = aIn.readInt();
  }

  private List<String> getFields() {
    List<String> values = new ArrayList<String>();

    values.add(format("mId [%d]", mId));
    values.add(format("mPlanConfig [%s]", (mPlanConfig == null ? NULL : String.valueOf(mPlanConfig.getId()))));
    values.add(format("mLocation [%s]", (mLocation == null ? NULL : String.valueOf(mLocation.getId()))));
    values.add(format("mAppVersion [%s]", (mAppVersion == null ? NULL : String.valueOf(mAppVersion.getId()))));
    values.add(format("mMobileNetwork [%s]", (mMobileNetwork == null ? NULL : String.valueOf(mMobileNetwork.getId()))));
    values.add(format("mWifiNetwork [%s]", (mWifiNetwork == null ? NULL : String.valueOf(mWifiNetwork.getId()))));
    values.add(format("mRadioAccessTechnology [%s]", (mRadioAccessTechnology == null ? NULL : mRadioAccessTechnology.name())));
    values.add(format("mUsageTimestamp [%s]", (mUsageTimestamp == null ? NULL : String.valueOf(mUsageTimestamp.getTime()))));
    values.add(format("mTimeZoneOffset [%d]", mTimeZoneOffset));
    values.add(format("mUsageCategory [%s]", (mUsageCategory == null ? NULL : mUsageCategory.name())));
    values.add(format("mIngressUsage [%d]", mIngressUsage));
    values.add(format("mEgressUsage [%d]", mEgressUsage));
    values.add(format("mFlags [%d]", mFlags));
    values.add(format("mBackfillPeriod [%d]", mBackfillPeriod));

    return values;
  }

  @Override
  public String toString() {
    return StringUtils.join(getFields(), ",");
  }

  /**
   * mId, mFlags and mBackfillPeriod are left out, so a saved record and an unsaved copy with the
   * same values are equal. hashCode uses the same fields, which keeps the two consistent.
   */
  @Override
  public boolean equals(Object aObj) {
    if (this == aObj) return true;
    if (aObj == null || !(aObj instanceof Usage)) return false;

    Usage that = (Usage) aObj;
    return mEgressUsage == that.mEgressUsage &&
           mIngressUsage == that.mIngressUsage &&
           mTimeZoneOffset == that.mTimeZoneOffset &&
           Objects.equals(mAppVersion, that.mAppVersion) &&
           Objects.equals(mLocation, that.mLocation) &&
           Objects.equals(mMobileNetwork, that.mMobileNetwork) &&
           Objects.equals(mPlanConfig, that.mPlanConfig) &&
           Objects.equals(mRadioAccessTechnology, that.mRadioAccessTechnology) &&
           Objects.equals(mUsageCategory, that.mUsageCategory) &&
           Objects.equals(mUsageTimestamp, that.mUsageTimestamp) &&
           Objects.equals(mWifiNetwork, that.mWifiNetwork);
  }

  @Override
  public int hashCode() {
    int result = mPlanConfig != null ? mPlanConfig.hashCode() : 0;
    result = 31 * result + (mLocation != null ? mLocation.hashCode() : 0);
    result = 31 * result + (mAppVersion != null ? mAppVersion.hashCode() : 0);
    result = 31 * result + (mMobileNetwork != null ? mMobileNetwork.hashCode() : 0);
    result = 31 * result + (mWifiNetwork != null ? mWifiNetwork.hashCode() : 0);
    result = 31 * result + (mRadioAccessTechnology != null ? mRadioAccessTechnology.hashCode() : 0);
    result = 31 * result + (mUsageTimestamp != null ? mUsageTimestamp.hashCode() : 0);
    result = 31 * result + mTimeZoneOffset;
    result = 31 * result + (mUsageCategory != null ? mUsageCategory.hashCode() : 0);
    result = 31 * result + (int) (mIngressUsage ^ (mIngressUsage >>> 32));
    result = 31 * result + (int) (mEgressUsage ^ (mEgressUsage >>> 32));
    return result;
  }

  /* Methods (Static) */
  public static final Parcelable.Creator<Usage> CREATOR = new Parcelable.Creator() {
    @Override
    public final Object createFromParcel(final Parcel pc) {
      return readOne(pc);
    }

    private static Usage readOne(final Parcel pc) {
      return new Usage(pc);
    }

    @Override
    public final Object[] newArray(int arg0) {
      return createArray(arg0);
    }

    private static Usage[] createArray(int arg0) {
      return new Usage[arg0];
    }
  };
}
