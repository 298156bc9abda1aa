package com.velnovel.android.mdm.common.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Helper class to retrieve information about users country code.
 */
public final class CountryCodeUtil {

	/**
	 * Retrieve country code using Telephony Manager. If not possible try to get from location.
	 * @param context Application context.
	 * @return Country code.
	 */
	@SuppressLint("MissingPermission")
	public static String getSimCountryCode(Context context) {
		// The SIM country is tried first; location is used only when it is null or empty.
		String regId = null;
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			regId = tm.getSimCountryIso();
		}
		// If not able to get from SIM country code, try to use last known location and then reverse Geocode to get country
		if (regId == null || regId.isEmpty()) {
			if (AppPermissionUtil.hasLocationPermission(context)) {
				LocationManager locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				if (locManager != null) {
					// Uses the cached last fix only and never starts a new location request, so
					// with no cached fix the result stays null.
					Location lastLoc = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					if (lastLoc != null) {
						regId = getCountryCodeFromLocation(context, lastLoc);
					}
					// If cannot get with Network Provider, try GPS
					if (regId == null || regId.isEmpty()) {
						lastLoc = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
						if(lastLoc!=null)
							regId = getCountryCodeFromLocation(context, lastLoc);
					}
				}
			}
		}
		// An empty string is turned into null, so callers only need to check for null. Any code
		// found is upper-cased, e.g. "gb" becomes "GB".
		if ((regId != null) && !regId.isEmpty()) {
			regId = regId.toUpperCase();
		} else {
			regId = null;
		}
		return regId;
	}

	/**
	 * Retrieves country code based on an input location using Geocoder (reverse
	 * lookup).
	 * @param context - Application context.
	 * @param loc - Location to query Geocoder service.
	 * @return Country code (e.g., gb, us).
	 */
	private static String getCountryCodeFromLocation(Context context,Location loc){
		String strRegCode = null; 
		if(loc!=null){
			Geocoder geocoder = new Geocoder(context, Locale.getDefault());
			try {
				List<Address> addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
				if (addresses != null && addresses.size() > 0) {
					Address address = addresses.get(0);
					if (TextUtils.isEmpty(address.getCountryCode())) {
						// A found address with no country code gives "" rather than null, which
						// the caller treats the same as no result.
						strRegCode = "";
					} else {
						strRegCode = address.getCountryCode().toLowerCase();
					}
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return strRegCode;
	}
}
