package com.velnovel.android.mdm.common.util;

import com.lorsatia.tbird.core.common.util.StringUtils;

/**
 * An enumeration for possible install sources
 */
public enum InstallSource {

	/**
	 * Unknown source
	 */
	UNKNOWN(null),	

	/**
	 * Side loaded apps
	 */
	SIDE_LOADED(""),
	
	/**
	 * Google play package
	 */
	PLAY_STORE("com.android.vending"),

	/**
	 * Amazon play store package
	 */
	AMAZON_PLAYSTORE("com.amazon.venezia");


	/**
	 * Null for UNKNOWN and empty for SIDE_LOADED; fromPackageName never compares against these
	 * two.
	 */
	private String packageName;

	private InstallSource(String packageName) {
		this.packageName = packageName;
	}

	private String getPackageName() {
		return packageName;
	}
	
	/**
	 * Gets the InstallSource based on the packageName
	 * @param packageName The package name of the installer
	 * @return The InstallSource to which this packageName maps
	 */
	public static InstallSource fromPackageName(String packageName) {
		// A null or empty package name maps to SIDE_LOADED, so UNKNOWN is returned only for a
		// non-empty name that matches neither store, compared case-insensitively.
		InstallSource installSource = UNKNOWN;
		if (StringUtils.isEmpty(packageName)) {
			installSource = SIDE_LOADED;
		} else if (packageName.equalsIgnoreCase(PLAY_STORE.getPackageName())) {
			installSource = PLAY_STORE;
		} else if (packageName.equalsIgnoreCase(AMAZON_PLAYSTORE.getPackageName())) {
			installSource = AMAZON_PLAYSTORE;
		}
		return installSource;
	}
}
