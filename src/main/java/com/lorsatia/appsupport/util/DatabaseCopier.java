package com.lorsatia.appsupport.util;

import android.content.Context;

import java.io.File;

/**
 * Utility functions for copying databases on the Android device.
 */
public final class DatabaseCopier
{
	/**
	 * Gets a file object for a database file in the app's [dataDir]/databases directory.
	 *
	 * @param context
	 * 		The current context object.
	 * @param name
	 * 		The name of the file in the databases directory excluding any path.
	 *
	 * @return A java.io.File object for accessing the specified database file, or null if the path could not be
	 * determined. The returned object will point to something which might not exist. It is up to the caller to
	 * verify the file exists before continuing.
	 */

	private static File getDatabaseFile(final Context context, final String name)
	{
		// Builds <dataDir>/databases/<name>. Returns null if the package info lookup throws.
		final String packageName = context.getPackageName();
		final String format = "%s/databases/%s";
		final File file;

		try
		{
			// Build the database path from the application's data directory.
			final String path = String.format(format, context.getPackageManager().getPackageInfo(packageName, 0).applicationInfo.dataDir, name);
			file = new File(path);
		}
		catch (Exception e)
		{
			return null;
		}
		return file;
	}

	/**
	 * Copies a database from one location to another, including its "-wal" file if one exists.
	 *
	 * @param context     The current context object.
	 * @param sourceName  The source database name in [dataDir]/databases.
	 * @param destinationName The destination database name in [dataDir]/databases.
	 *                        The file must not exist before calling this method.
	 *
	 * @return <b>true</b> if the source name exists, the destination name does not
	 * exist, and the file is successfully copied. Returns <b>false</b> otherwise.
	 */
	public static boolean copyDatabase(final Context context,
									   final String sourceName,
									   final String destinationName)
	{
		final File sourceFile = getDatabaseFile(context, sourceName);
		final File destinationFile = getDatabaseFile(context, destinationName);
		// The "-wal" file is SQLite's write-ahead log; copying it along keeps writes not yet
		// merged into the main file.
		final File sourceWalFile = getDatabaseFile(context, sourceName + "-wal");
		final File destinationWalFile = getDatabaseFile(context, destinationName + "-wal");
		boolean result = false;

		// Ensure that the source file exists.
		result = !(sourceFile == null || !sourceFile.exists());

		// Ensure the destination file does not exist.
		result = result && !(destinationFile != null && destinationFile.exists());

		if (result)
		{
			result = AppUtil.copyFile(sourceFile, destinationFile);

			// The main file is copied first. If the WAL copy then fails, the copied main file
			// stays and false is returned.
			if (result && sourceWalFile.exists())
			{
				result = AppUtil.copyFile(sourceWalFile, destinationWalFile);
			}
		}

		return result;
	}
}
