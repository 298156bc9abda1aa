package com.lorsatia.appsupport.util;

import android.text.TextUtils;

/**
 * Extension methods for dealing with strings.
 */
public final class StringUtil
{
	/**
	 * Returns <b>true</b> if the referenced CharSequence object is null or zero length.
	 *
	 * @param object The CharSequence object to test.
	 * @return <b>true</b> if the referenced CharSequence object is null or zero length;
	 * <b>false</b> otherwise.
	 */
	public static boolean isEmpty(final CharSequence object)
	{
		// Null-safe: null and "" both give true.
		return TextUtils.isEmpty( object );
	}

	/**
	 * Split the delimited string and return an array of strings each
	 * by its separator.
	 *
	 * @param source    The string to split
	 * @param separator The separator between the parts
	 *
	 * @return List of separated strings
	 */
	public static String[] split(final String source,
								 final String separator)
	{
		// The separator is a regular expression and trailing empty parts are kept; an empty source
		// gives an empty array.
		return TextUtils.split( source, separator );
	}
}
