package com.lorsatia.appsupport.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.velnovel.android.beta_mdm.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

/**
 * Utility functions for working with apps installed on the Android device.
 */
public final class AppUtil
{
	/**
	 * Convenience method to copy a file from one dir to another.
	 *
	 * @param src
	 * 		File to be copied
	 * @param dst
	 * 		file to be copied to
	 *
	 * @return True if the file is successfully copied, false if any error occurs
	 */
	public static boolean copyFile(final File src,
								   final File dst)
	{
		boolean isCopied = false;

		String.format( "--> copyFile([%s] -> [%s])", src, dst );

		try
		{
			// The destination is written from offset 0. Any exception, including a missing source,
			// makes the method return false.
			final FileChannel inChannel = new FileInputStream( src ).getChannel();

			if ( !dst.exists() )
			{
				dst.createNewFile();
			}

			final FileChannel outChannel = new FileOutputStream( dst ).getChannel();

			// Copies inChannel.size() bytes into the destination, starting at position 0.
			outChannel.transferFrom( inChannel, 0, inChannel.size() );

			if ( inChannel != null )
			{
				inChannel.close();
			}

			if ( outChannel != null )
			{
				outChannel.close();
			}

			isCopied = true;
		}
		catch ( Exception exception )
		{
			return isCopied;
		}
		finally
		{
			String.format( "<-- copyFile(%s)", isCopied );
		}

		return isCopied;
	}

	/**
	 * Retrieve the package name responsible for installing the named package.
	 *
	 * @param context
	 * 		The application context.
	 * @param packageName
	 * 		The name of the package to check.
	 *
	 * @return The package name for the application that installed the named package. This can be <b>null</b> or empty.
	 */
	public static String getInstallerPackageName(final Context context,
												 final String packageName)
	{
		final PackageManager pakageManager = context.getPackageManager();

		// Returns null without a lookup when the package name is null or empty or there is no
		// PackageManager.
		return pakageManager != null && !StringUtil.isEmpty( packageName ) ?
			pakageManager.getInstallerPackageName( packageName ) : null;
	}

	/**
	 * Check for whether a package is installed on the Android device.
	 *
	 * @param context     The application context.
	 * @param packageName The name of the package to check for.
	 *
	 * @return true if the named package is installed.
	 */
	public static boolean isPackageInstalled(final Context context,
											 final String packageName)
	{
		final PackageManager packageManager = context.getPackageManager();

		try
		{
			// Used only as an existence check; NameNotFoundException means the package is not
			// installed.
			packageManager.getPackageInfo( packageName, PackageManager.GET_META_DATA );
			return true;
		}
		catch ( PackageManager.NameNotFoundException exception )
		{
			return false;
		}
	}

	/**
	 * Returns the package name of the default application market.
	 *
	 * @param context The current activity context
	 * @return The package name of the default market app, null if it couldn't be obtained.
	 */
	public static String getMarketPackageName(final Context context)
	{
		// Resolves the default activity for MAIN with the APP_MARKET category; null when none
		// resolves.
		final Intent marketRequestPackageInfo = new Intent();

		marketRequestPackageInfo.setAction( Intent.ACTION_MAIN );
		marketRequestPackageInfo.addCategory( Intent.CATEGORY_APP_MARKET );

		final PackageManager packageManager = context.getPackageManager();

		if ( packageManager != null )
		{
			final ResolveInfo resolveInfo = packageManager.resolveActivity( marketRequestPackageInfo, PackageManager.MATCH_DEFAULT_ONLY );

			if ( resolveInfo != null && resolveInfo.activityInfo != null )
			{
				return resolveInfo.activityInfo.packageName;
			}
		}

		return null;
	}

	/**
	 * Compares two version strings and returns <b>true</b> if the newVersion is newer than  currentVersion.
	 *
	 * @param newVersion     The new version to verify.
	 * @param currentVersion The current version to compare against.
	 *
	 * @return <b>true</b> if the newVersion is newer than currentVersion, or if newVersion starts with a digit
	 * and currentVersion is empty or doesn't.
	 */
	public static boolean isVersionNewer(final String newVersion,
										final String currentVersion)
	{
		boolean isNewer = false;

		if ( (!StringUtil.isEmpty( newVersion )) && Character.isDigit( newVersion.charAt( 0 ) ) )
		{
			if ( (!StringUtil.isEmpty( currentVersion )) && Character.isDigit( currentVersion.charAt( 0 ) ) )
			{
				// Text after the first '-' is dropped, so "2.5.1-beta" compares as "2.5.1".
				String clientVersion = StringUtil.split( currentVersion, "-" )[0];
				String serverVersion = StringUtil.split( newVersion, "-" )[0];
				String[] clientValues = clientVersion.split( "\\." );
				String[] serverValues = serverVersion.split( "\\." );
				int minLength = Math.min( serverValues.length, clientValues.length );
				int indexToCompare = 0;

				// Counts the leading components that are equal as strings.
				for ( int index = 0; index < minLength; ++index )
				{
					if ( clientValues[index].equals( serverValues[index] ) )
					{
						indexToCompare++;
					}
					else
					{
						break;
					}
				}

				try
				{
					// Compares the first differing component numerically, e.g. "2.10.0" against
					// "2.9.3" gives 10 > 9, so true. Leading zeros make strings differ but not
					// numbers: "2.05" against "2.5" gives false.
					if ( indexToCompare < clientValues.length && indexToCompare < serverValues.length )
					{
						isNewer = Integer.valueOf( serverValues[indexToCompare] ).compareTo( Integer.valueOf( clientValues[indexToCompare] ) ) > 0;
					}
					else if ( serverValues.length - clientValues.length > 0 )
					{
						isNewer = true;
					}
				}
				catch ( NumberFormatException ex )
				{
					new StringBuilder( "Caught a NumberFormatException when comparing versions. ex: " ).append( ex.getMessage() );
				}
			}
			else
			{
				// A current version that is missing or not numeric counts as older.
				isNewer = true;
			}
		}

		return isNewer;
	}

	/**
	 * Create a new NotificationChannel object and register it with the notification manager.
	 * Does nothing if the notification channel is already registered.
	 *
	 * @param context The current activity context
	 */
	public static void createNotificationChannel(final Context context)
	{
		// Get the notification manager and abort if it's not found.
		final NotificationManager notificationManager = (NotificationManager)context.getSystemService( Context.NOTIFICATION_SERVICE );

		if ( notificationManager != null )
		{
			// Only create the channel if it isn't registered yet.
			NotificationChannel versionChannel = notificationManager.getNotificationChannel( "version.notification.channel.id" );

			if ( versionChannel == null )
			{
				final String name = context.getString( R.string.version_notification_channel_name );
				final String description = context.getString( R.string.version_notification_channel_description );

				versionChannel = new NotificationChannel( "version.notification.channel.id", name, NotificationManager.IMPORTANCE_DEFAULT );
				versionChannel.setDescription( description );

				notificationManager.createNotificationChannel( versionChannel );
			}
		}
	}
}
