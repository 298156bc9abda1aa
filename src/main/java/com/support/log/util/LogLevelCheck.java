package com.support.log.util;

import android.util.Log;

/*
	Queries whether logging is enabled for a tag at a given level.
	The results are not used.
 */
public final class LogLevelCheck
{
	/**
	 * On older Android versions Log.isLoggable throws IllegalArgumentException for tags longer
	 * than 23 characters.
	 */
	public static void isVerboseLoggable(final String tag)
	{
		Log.isLoggable( tag, Log.VERBOSE );
	}

	public static void isWarnLoggable(final String tag)
	{
		Log.isLoggable( tag, Log.WARN );
	}

}
