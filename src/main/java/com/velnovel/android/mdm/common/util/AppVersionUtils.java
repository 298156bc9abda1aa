package com.velnovel.android.mdm.common.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * This class provides various util methods to retrieve the app current version, detect if has changed, and whether newer version is supported.
 */
public final class AppVersionUtils
{
	public static String getVersionName(Context context)
	{
		Context appContext = context.getApplicationContext();
		try
		{
			return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException ignore)
		{
		}
		return "";
	}

	public static boolean isVersionChanged(Context context, String version)
	{
		String vName = getVersionName(context);
		// Don't count upgrading from an unversioned app as the change
		return (version != null) && (vName != null) && !(version.equalsIgnoreCase(vName));
	}

    public static boolean isVersionSupported(String fulVer)
    {
        return parseVersionNumber(fulVer) >= 5.06F;
    }

    public static boolean isSupported(String fulVer)
    {
        return isVersionSupported(fulVer);
    }

	public static float parseVersionNumber(String version)
	{
		StringBuilder regex = new StringBuilder();
		boolean dot = false;
		try
		{
			for (char ch : version.toCharArray())
			{
				if (Character.isDigit(ch))
				{
					regex.append(ch);
				}
				else if (ch == '.')
				{
					if (dot)
					{
						break;
					}
					regex.append(ch);
					dot = true;
				}
				else if (dot)
				{
					break;
				}
			}
		}
		catch (Exception ignore)
		{
		}
		if (regex.length() > 0)
		{
			// The minor number counts in hundredths, so 5.10 (5.10) comes after 5.6 (5.06).
			String[] parts = regex.toString().split("\\.");
			return (Long.parseLong(parts[0]) * 100 + (parts.length > 1 ? Long.parseLong(parts[1]) : 0)) / 100F;
		}
		return -1.0F;
	}
}
