/*
 * Models one version of an app as an ORMLite row in app_version that can also be parceled,
 * serialized and sorted. Identity works in two modes. Once ORMLite has assigned mId, equals
 * compares ids. Unsaved rows, whose mId is still 0, are compared through the composite string from
 * getKey, which also drives hashCode. The parcel methods write and read the same fields in the
 * same order, and toString joins the getFields strings for logging.
 */
package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.velnovel.android.mdm.common.sdk.interfaces.IInstalledPackage;
import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.common.util.StringFormatUtil;
import com.lorsatia.tbird.core.common.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "app_version")
public class AppVersion implements Parcelable, IInstalledPackage, Serializable, Comparable<AppVersion> {

    /**
     * Column default for market_type. With ENUM_INTEGER the column holds the enum ordinal, so "0"
     * gives rows without a value the first AppMarketTypeEnum constant.
     */
    private static final String DEFAULT_MARKET_TYPE = "0";
    public static final String DEFAULT_VERSION = "-1";

    /**
     * Rebuilds instances through the Parcel constructor, which reads fields in the order
     * writeToParcel wrote them.
     */
    public static final Creator<AppVersion> CREATOR = new Creator<AppVersion>() {

        @Override
        public AppVersion createFromParcel(Parcel in) {
            return new AppVersion(in);
        }

        @Override
        public AppVersion[] newArray(int size) {
            return new AppVersion[size];
        }
    };
    /**
     * Stays 0 until ORMLite inserts the row and assigns a generated value; equals treats 0 as not
     * yet stored.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private int                 mId;
    /**
     * Only the App's id is kept in app_id. foreignAutoCreate inserts an App whose id is unset when
     * this row is created, and foreignAutoRefresh loads the full App whenever this row is read.
     */
    @DatabaseField(columnName = "app_id", foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private App                 mApp;
    @DatabaseField(columnName = "locale")
    private String              mLocale;
    @DatabaseField(columnName = "localized_display_name")
    private String              mLocalizedDisplayName;
    @DatabaseField(columnName = "version_string")
    private String              mVersionString;
    @DatabaseField(columnName = "market_type", dataType = DataType.ENUM_INTEGER, defaultValue = DEFAULT_MARKET_TYPE)
    private AppMarketTypeEnum   mMarketType;
    @DatabaseField(columnName = "installer_package")
    private String              mInstallerPackage;
    @DatabaseField(columnName = "installer_localized_display_name")
    private String              mInstallerLocalizedDisplayName;

    public AppVersion() {
    }

    public AppVersion(Parcel in) {
        readFromParcel(in);
    }

    public int getId() {
        return mId;
    }

    public App getApp() {
        return mApp;
    }

    public void setApp(App mApp) {
        this.mApp = mApp;
    }

    public String getLocale() {
        return mLocale;
    }

    public void setLocale(String mLocale) {
        this.mLocale = mLocale;
    }

    public String getLocalizedDisplayName() {
        return mLocalizedDisplayName;
    }

    public void setLocalizedDisplayName(String mDisplayName) {
        this.mLocalizedDisplayName = mDisplayName;
    }

    public String getVersionString() {
        return mVersionString;
    }

    public void setVersionString(String mVersionString) {
        this.mVersionString = mVersionString;
    }

    public AppMarketTypeEnum getMarketType() {
        return mMarketType;
    }

    @Override
    public void setMarketType(AppMarketTypeEnum marketType) {
        this.mMarketType = marketType;
    }

    public String getInstallerPackage() {
        return mInstallerPackage;
    }

    @Override
    public void setInstallerPackage(String installerPackage) {
        this.mInstallerPackage = installerPackage;
    }

    @Override
    public void setInstallerLocalizedDisplayName(String installerLocalizedDisplayName) {
        this.mInstallerLocalizedDisplayName = installerLocalizedDisplayName;
    }

    /**
     * Used for database migration.
     * 
     * @return true if this instance should be equivalent to the other object after migrating the database.
     */
    public boolean isEquivalentForDatabaseMigration(AppVersion other) {
        // Ignore locale, locale_displayname, market_type
        return StringUtils.equalsNullSafe(mApp.getPackageName(), other.getApp().getPackageName())
                && StringUtils.equalsNullSafe(mVersionString, other.getVersionString());
    }

    /**
     * Copies every persisted field except mId, so the target keeps its own row identity. mApp is
     * shared by reference, not duplicated.
     */
    public void copyFrom(AppVersion other) {
        this.mApp = other.mApp;
        this.mLocale = other.mLocale;
        this.mLocalizedDisplayName = other.mLocalizedDisplayName;
        this.mVersionString = other.mVersionString;
        this.mMarketType = other.mMarketType;
        this.mInstallerPackage = other.mInstallerPackage;
        this.mInstallerLocalizedDisplayName = other.mInstallerLocalizedDisplayName;
    }

    /**
     * Builds the value-based identity from the package name (the text "null" when no App is set),
     * version string, locale, localized name, market-type ordinal and installer package. mId and
     * the installer display name are not passed. mMarketType must be set here, since ordinal() is
     * called on it.
     */
    public String getKey() {
        return StringFormatUtil.format("",
                (mApp == null ? "null" : mApp.getPackageName()),
                mVersionString, mLocale, mLocalizedDisplayName,
                mMarketType.ordinal(), mInstallerPackage);
    }

    /**
     * Orders by localized display name ignoring case, so "maps" sorts before "Notes". Both names
     * must be non-null.
     */
    @Override
    public int compareTo(AppVersion other) {
        return getLocalizedDisplayName().compareToIgnoreCase(other.getLocalizedDisplayName());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match readFromParcel exactly, so a new field has to go in at the same
     * position in both methods.
     */
    @Override
    public void writeToParcel(Parcel out, int arg1) {
        out.writeInt(mId);
        out.writeParcelable(mApp, arg1);
        out.writeString(mLocale);
        out.writeString(mLocalizedDisplayName);
        out.writeString(mVersionString);
        out.writeParcelable(mMarketType, arg1);
        out.writeString(mInstallerPackage);
        out.writeString(mInstallerLocalizedDisplayName);
    }

    private void readFromParcel(Parcel in) {
        mId = in.readInt();
        mApp = in.readParcelable(App.class.getClassLoader());
        mLocale = in.readString();
        mLocalizedDisplayName = in.readString();
        mVersionString = in.readString();
        // The enum travels as a Parcelable, so AppMarketTypeEnum's own CREATOR restores it.
        mMarketType = in.readParcelable(AppMarketTypeEnum.class.getClassLoader());
        mInstallerPackage = in.readString();
        mInstallerLocalizedDisplayName = in.readString();
    }

    /**
     * Requires mApp and mMarketType to be non-null, since getId() and name() are called on them
     * unconditionally.
     */
    private List<String> getFields() {
        List<String> fields = new ArrayList<String>();
        fields.add(Logger.format("", mId));
        fields.add(Logger.format("mApp [%d]", mApp.getId()));
        fields.add(Logger.format("mLocale [%s]", mLocale));
        fields.add(Logger.format("mLocalizedDisplayName [%s]", mLocalizedDisplayName));
        fields.add(Logger.format("mVersionString [%s]", mVersionString));
        fields.add(Logger.format("mMarketType [%s]", mMarketType.name()));
        fields.add(Logger.format("mInstallerPackage [%s]", mInstallerPackage));
        fields.add(Logger.format("mInstallerLocalizedDisplayName [%s]", mInstallerLocalizedDisplayName));
        return fields;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o != null && o instanceof AppVersion) {
            AppVersion other = (AppVersion) o;
            // A stored row compared with an unsaved copy falls back to keys. For example, id 5
            // against id 0 matches only if package, version, locale, localized name, market type
            // and installer package all agree.
            if (mId == 0 || other.getId() == 0) {
                result = this.getKey().equals(other.getKey());
            } else {
                result = (mId == other.getId());
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Hashes the getKey string regardless of mId.
        return getKey().hashCode();
    }

    @Override
    public String toString() {
        return StringUtils.join(getFields(), ",");
    }
}
