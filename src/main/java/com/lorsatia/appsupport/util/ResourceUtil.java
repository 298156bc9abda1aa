package com.lorsatia.appsupport.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.TypedValue;

import com.velnovel.android.beta_mdm.R;

/**
 * Utility functions for dealing with system resources.
 */
public final class ResourceUtil
{
	/**
	 * Fetch the identified resource from the context.
	 *
	 * @param context    Required resources to fetch.
	 * @param name       Aka, the Resource name
	 * @param type       Android Resource type, aka, "string"
	 *
	 * @return The identifier for the resource as a integer
	 */
	public static int getIdentifier(final Context context,
									 final String name,
									 final String type)
	{
		// Looks only in this app's package; 0 means no such resource.
		return context.getResources().getIdentifier( name, type, context.getPackageName() );
	}

	/**
	 * Fetch string from resource
	 *
	 * @param context the application context
	 * @param name    The name of resource
	 *
	 * @return the system String value retrieved from resource
	 */
	public static String getString(final Context context,
									final String name)
	{
		return findString( context, name );
	}

	/*
	 * Fetch resource id for specified name and then return its String value
	 *
	 * @param context the application context
	 * @param name    The name of resource
	 *
	 * @return the String value retrieved for resource name, or null if not found
	 */
	private static String findString(final Context context,
									 final String name)
	{
		String message = null;
		int resourceId = getIdentifier( context, name, "string" );

		// Found ids are positive; 0 means the name is unknown and null is returned.
		if ( resourceId > 0 )
		{
			message = context.getResources().getString( resourceId );
		}

		return message;
	}

	/**
	 * Fetch color via context
	 *
	 * @param context Required resource to fetch color.
	 * @param name    The name of resource
	 *
	 * @return the int color value retrieved for color name, or 0 if not found
	 */
	public static int getColor(final Context context,
								final String name)
	{
		int color = 0;
		int resourceId = getIdentifier( context, name, "color" );

		// A missing color gives 0, which equals fully transparent black, so a caller cannot tell
		// the two apart.
		if ( resourceId > 0 )
		{
			color = context.getResources().getColor( resourceId );
		}

		return color;
	}

	/**
	 * Determine what UAP style our device supports: Samsung or Android Native,
	 * before or from Android 8.
	 *
	 * @return Samsung specific or Android Native style
	 */
	public static int getUapStyle()
	{
		int uapStyle;

		// Manufacturer is compared ignoring case; the style changes at API 26 (Android 8).
		if ( Build.MANUFACTURER.equalsIgnoreCase( "samsung" ) )
		{
			if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.O )
			{
				uapStyle = R.style.Uap_Samsung6;
			}
			else
			{
				uapStyle = R.style.Uap_Samsung8;
			}
		}
		else
		{
			if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.O )
			{
				uapStyle = R.style.Uap_Native5;
			}
			else
			{
				uapStyle = R.style.Uap_Native8;
			}
		}

		return uapStyle;
	}

	/**
	 * Determine what the back arrow is for the UAP design: Samsung or Android Native,
	 * before or from Android 8.
	 *
	 * @return Samsung specific or Android Native back icon resource
	 */
	public static int getBackIconResource()
	{
		int backIcon;

		if ( Build.MANUFACTURER.equalsIgnoreCase( "samsung" ) )
		{
			if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.O )
			{
				// Below API 26 both device kinds use the same icon.
				backIcon = R.drawable.ic_back_white;
			}
			else
			{
				backIcon = R.drawable.ic_chevron_left;
			}
		}
		else
		{
			if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.O )
			{
				backIcon = R.drawable.ic_back_white;
			}
			else
			{
				backIcon = R.drawable.ic_back;
			}
		}

		return backIcon;
	}

	/**
	 * Update device messaging to be Samsung specific or Android Native
	 *
	 * @return String value to use as the device specific permission caption
	 */
	public static String getPermissionCaption(final TypedArray arrayAttributes)
	{
		final int captionResId = R.styleable.AAUapPermissionView_permission_caption;
		final int captionResSamsumgId = R.styleable.AAUapPermissionView_permission_caption_samsung;
		final int foundResId;

		// With both captions set, the manufacturer picks one. With only one set, that one is used
		// on any device. With neither, the result is an empty string.
		if ( arrayAttributes.hasValue( captionResSamsumgId ) && arrayAttributes.hasValue( captionResId ) )
		{
			// Only if there are both captions do we select based on device type
			if ( Build.MANUFACTURER.equalsIgnoreCase( "samsung" ) )
			{
				foundResId = R.styleable.AAUapPermissionView_permission_caption_samsung;
			}
			else
			{
				foundResId = R.styleable.AAUapPermissionView_permission_caption;
			}
		}
		else if ( arrayAttributes.hasValue( captionResId ) )
		{
			foundResId = captionResId;
		}
		else if ( arrayAttributes.hasValue( captionResSamsumgId ) )
		{
			foundResId = captionResSamsumgId;
		}
		else
		{
			// -1 marks no caption, since styleable indices are never negative.
			foundResId = -1;
		}

		return foundResId != -1 ? arrayAttributes.getString( foundResId ) : "";
	}

	/**
	 * Converts the default margin of 12dip to pixels
	 *
	 * @param resources The resources supplying the display metrics
	 *
	 * @return device specific DiP scaled value
	 */
	public static int getDefaultMarginPx(final Resources resources)
	{
		final float defaultMarginDip = 12.0F;
		// 12 dp times the display density, truncated: 24 px at density 2.0, 31 px at 2.625.
		return (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP,
												defaultMarginDip, resources.getDisplayMetrics() );
	}
}
