/*
 * An OrmLite helper for a SQLite database whose name the caller supplies, at schema version 910,
 * containing only the Usage table. onCreate creates that table. A failure there is logged and
 * rethrown, so opening the database fails. onUpgrade only logs, so a version change leaves the
 * existing tables as they are.
 */
package com.velnovel.android.mdm.service.engine.persistentStore.collapse;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.common.sdk.entities.Usage;

final class TempDatabaseHelper extends OrmLiteSqliteOpenHelper {
	
	private Dao<Usage, Integer> usageDao = null;
	private final Context context;
	
    public TempDatabaseHelper(Context context, String databaseName) {
        // Passes a null cursor factory, which gives the default cursors. Version 910 is the schema
        // version the Android open-helper compares against the version stored in the file.
        super(context, databaseName, null, 910);        
        this.context = context;
    }

    @Override
    public final void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            createTables(connectionSource);
        } catch (Exception e) {
            Logger.logError("TempDatabaseHelper", "Could not create database");
            // createTables already wraps its failures in a RuntimeException, so this wraps that
            // exception a second time.
            throw new RuntimeException(e);
        }
    }
    
    @Override
    public final void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Performs no schema change. Data written under an older version is kept as it is.
        Logger.format("--> onUpgrade (oldVersion [%d], newVersion [%d]", oldVersion, newVersion);
    }
    
    private static void createTables(ConnectionSource connectionSource) {
    	try {
    		TableUtils.createTable(connectionSource, Usage.class);
    	} catch (Exception e) {
    		Logger.format("Failed to create database [%s]", e.getMessage());
    		throw new RuntimeException(e);
        }
    }
}
