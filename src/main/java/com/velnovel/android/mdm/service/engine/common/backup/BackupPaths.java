/*
 * Builds absolute paths for two backup database files under external storage's mdm/backup folder,
 * resolved once when the class loads.
 */
package com.velnovel.android.mdm.service.engine.common.backup;

import android.os.Environment;

import java.io.File;

public final class BackupPaths {

	public static final String mdmBackupPath = new File(Environment.getExternalStorageDirectory(), "mdm/backup/mdm.db").getAbsolutePath();
	public static final String mbmBackupPath = new File(Environment.getExternalStorageDirectory(), "mdm/backup/mbm.db").getAbsolutePath();
	
}
