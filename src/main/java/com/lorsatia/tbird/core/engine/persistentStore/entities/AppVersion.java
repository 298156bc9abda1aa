/*
 * Represents an app_version row: an App, a version string, a locale, a market type and an
 * installer package, plus two localized display names. A cache key built from those five values
 * identifies rows that lack an id: equals uses it when either id is zero, and compareTo orders
 * instances by it. Every method that changes an input to the key clears the cached key, so the
 * next cacheKey call rebuilds it. These methods include reportCode and reportMessage from
 * Reporter, which store into the market type and the installer package.
 */
package com.lorsatia.tbird.core.engine.persistentStore.entities;

import androidx.annotation.Keep;

import com.lorsatia.tbird.core.common.util.LocaleFormat;
import com.lorsatia.tbird.core.engine.contract.Reporter;
import com.lorsatia.tbird.core.engine.persistentStore.annotations.Column;
import com.lorsatia.tbird.core.engine.persistentStore.annotations.TableName;

@TableName(name = "app_version")
public class AppVersion implements Reporter, Comparable {
    @Column(name = "id", primaryKey = true)
    private int id;

    @Column(name = "app_id", foreignKey = true)
    private App app;

    @Column(name = "locale")
    private String locale;

    @Column(name = "version_string")
    private String versionString;

    @Column(name = "market_type")
    private int marketType = 0;

    @Column(name = "installer_package", nullable = true)
    private String installerPackage;

    /**
     * This field is not a column. A null value means the key is rebuilt on the next cacheKey call.
     */
    private String cacheKey;

    @Column(name = "localized_display_name")
    @Keep
    private String mLocalizedDisplayName;

    @Column(name = "installer_localized_display_name", nullable = true)
    @Keep
    private String mInstallerLocalizedDisplayName;

    @Override
    public int compareTo(Object o) {
        // The argument is cast, so comparing with anything other than an AppVersion throws
        // ClassCastException. Instances are ordered by the string order of the two cache keys.
        return compareKeys(((AppVersion) o));
    }

    public final int getId() {
        return id;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final App getApp() {
        return this.app;
    }

    public final void setApp(App app) {
        this.app = app;
        this.cacheKey = null;
    }

    public final String getLocale() {
        return locale;
    }

    public final void setLocale(String locale) {
        this.locale = locale;
        this.cacheKey = null;
    }

    public final String getVersionString() {
        return versionString;
    }

    public final void setVersionString(String versionString) {
        this.versionString = versionString;
        this.cacheKey = null;
    }

    public final int getMarketType() {
        return marketType;
    }

    @Override
    public final void reportCode(int code) {
        this.marketType = code;
        this.cacheKey = null;
    }

    public final String getInstallerPackage() {
        return installerPackage;
    }

    @Override
    public final void reportMessage(String message) {
        this.installerPackage = message;
        this.cacheKey = null;
    }

    public final void copyFrom(AppVersion that) {
        this.app = that.app;
        this.locale = that.locale;
        this.versionString = that.versionString;
        this.marketType = that.marketType;
        this.installerPackage = that.installerPackage;
        this.cacheKey = null;
    }

    public final String cacheKey() {
        // This reads app.getPackageName(), so app must be set before the first call. setId does
        // not clear the cached key because the id is not part of it.
        if (this.cacheKey == null) {
            this.cacheKey = LocaleFormat.format(
                    "",
                    this.app.getPackageName(),
                    this.versionString,
                    this.locale,
                    this.marketType,
                    this.installerPackage
            );
        }

        return this.cacheKey;
    }

    private int compareKeys(AppVersion that) {
        return this.cacheKey().compareTo(that.cacheKey());
    }

    @Override
    public boolean equals(Object other) {
        boolean ret = false;
        if (other != null && other instanceof AppVersion) {
            AppVersion that = (AppVersion) other;
            if (this.id != 0 && that.getId() != 0) {
                ret = (this.id == that.getId());
            } else {
                ret = this.cacheKey().equals(that.cacheKey());
            }
        }

        return ret;
    }
}
