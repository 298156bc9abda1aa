/*
 * Acts as the single data-access object for the service's SQLite database. Callers reach it
 * through getInstance, and it only becomes usable after execute builds the ORMLite helper that
 * every other method fetches through getHelper. Most methods wrap one DAO call, count success as
 * exactly one changed row, log any SQLException and return false, null, zero or an empty list
 * instead of throwing. Multi-step deletes and imports run inside
 * TransactionManager.callInTransaction so related rows change together, and writes to plans, alert
 * rules, triggered alerts and usage call back into the helper to notify listeners or refresh its
 * caches. Usage totals, time buckets and per-app or per-location breakdowns are built as raw SQL
 * by the static build methods and mapped back into Usage objects, while zero-rated rules and time
 * slots are cached per plan in helper-owned maps guarded by this object's monitor.
 */
package com.velnovel.android.mdm.service.engine.persistentStore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.Dao.CreateOrUpdateStatus;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.ColumnArg;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.velnovel.android.mdm.common.util.PeriodBoundary;
import com.velnovel.android.mdm.common.util.Logger;
import com.lorsatia.tbird.core.common.util.StringUtils;
import com.velnovel.android.mdm.common.util.DateUtils;
import com.velnovel.android.mdm.common.util.CommonUtils;
import com.velnovel.android.mdm.common.util.DataRolloverUtil;
import com.velnovel.android.mdm.common.util.StringFormatUtil;
import com.velnovel.android.mdm.common.util.PlanRule;
import com.velnovel.android.mdm.common.sdk.SuperApps;
import com.velnovel.android.mdm.common.sdk.entities.AlertRule;
import com.velnovel.android.mdm.common.sdk.entities.App;
import com.velnovel.android.mdm.common.sdk.entities.AppVersion;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.Location;
import com.velnovel.android.mdm.common.sdk.entities.MobileNetwork;
import com.velnovel.android.mdm.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.mdm.common.sdk.entities.PersistentContext;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanAlertRule;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanGroup;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanTriggeredAlert;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanUsage;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanUser;
import com.velnovel.android.mdm.common.sdk.entities.TriggeredAlert;
import com.velnovel.android.mdm.common.sdk.entities.Usage;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.mdm.common.sdk.entities.WidgetConfig;
import com.velnovel.android.mdm.common.sdk.entities.WifiNetwork;
import com.velnovel.android.mdm.common.sdk.entities.ZeroRatedAppRule;
import com.velnovel.android.mdm.common.sdk.entities.ZeroRatedTimeSlot;
import com.velnovel.android.mdm.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.mdm.service.engine.common.types.ImportStage;
import com.velnovel.android.mdm.service.engine.common.interfaces.dao.AlertRuleStore;
import com.velnovel.android.mdm.service.engine.common.interfaces.Action;
import com.velnovel.android.mdm.service.engine.common.interfaces.EngineContext;
import com.velnovel.android.mdm.service.engine.common.interfaces.EngineTask;
import com.velnovel.android.mdm.service.engine.persistentStore.collapse.HistoricalUsageTrimmer;
import com.velnovel.android.mdm.service.engine.persistentStore.legacy.LegacyImportHelper;
import com.velnovel.android.mdm.service.engine.persistentStore.legacy.LegacyImportItem;
import com.velnovel.android.mdm.service.engine.persistentStore.entities.LegacyUsageItem;
import com.velnovel.android.mdm.service.engine.persistentStore.entities.UpgradeMapping;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;

public class PersistentStoreManager implements AlertRuleStore, EngineTask, Action
{	
    /**
     * Volatile so that the unsynchronized first check in getInstance cannot see a reference to a
     * partly constructed object; the double-checked locking pattern depends on it under the Java
     * memory model.
     */
    private static volatile PersistentStoreManager instance = null;
    
    /**
     * Tri-state cache of the terms-of-use flag: null means it has not yet been read from the
     * persistent context table. checkTermsAccepted fills it on first use and never reloads it
     * afterwards, so later changes to the stored value are not seen unless setTermsAccepted
     * changes the field.
     */
    private Boolean termsAccepted;
    /**
     * Instant the terms were accepted, filled lazily by checkTermsAccepted from the stored
     * timestamp or the package install time; stays null while unknown or while the terms are not
     * accepted.
     */
    private Date termsAcceptedDate = null;
    
    /**
     * Set by execute; its Android Context is what checkDatabase, getStore and closeStore pass on,
     * so those methods cannot run before execute.
     */
    private EngineContext engine;
    
    // ORMLite
    private PersistentStoreHelper databaseHelper;
     
    /**
     * Private so that getInstance is the only way to obtain the object; engine and databaseHelper
     * stay null until execute is called.
     */
    private PersistentStoreManager(){
    }
    
    /**
     * Lazily creates the shared instance with double-checked locking: the outer null test avoids
     * taking the class lock on every call, and the inner test stops two threads that both passed
     * the outer test from each creating an instance.
     */
    public static PersistentStoreManager getInstance(){
        if(instance == null){
            synchronized (PersistentStoreManager.class){
                if(instance == null){
                    instance = new PersistentStoreManager();
                }
            }
        }
        return instance;
    }
    
    @Override
    public void execute(EngineContext engine){
        // Keeps the engine and builds a fresh helper from the engine's Context and the service's
        // database configuration. Calling execute again replaces the helper, so listeners, caches
        // and DAOs held by the previous helper are no longer reachable through this object.
        this.engine = engine;
        
        // Initialize ORMLite
        databaseHelper = new PersistentStoreHelper(engine.getContext(), engine.getService().getDatabaseConfig());
    }
    
    /**
     * Nothing happens when run as an Action; all set-up is done in execute.
     */
    @Override
    public void perform(){
    }

    /**
     * Returns the helper created by execute, or null before execute has run, in which case every
     * DAO call in this class fails with a NullPointerException rather than an SQLException.
     */
    @Override
    public final PersistentStoreHelper getHelper(){
        return databaseHelper;
    }
    
    /**
     * Passes a null caller to checkDatabase; used by openDatabaseExtract to decide whether the
     * extract file can be opened.
     */
    private boolean hasDatabase(String databaseName){
        return checkDatabase (null, databaseName);
    }
    
    /**
     * The result is whatever the helper's backupDatabase reports for this database name with the
     * engine's Context; openDatabaseExtract treats true as meaning the named file is ready under
     * the backup folder.
     */
    public final boolean checkDatabase(String caller, String databaseName){
        return getHelper().backupDatabase(engine.getContext(), caller, databaseName);
    }

    /**
     * Runs the legacy import synchronously on the calling thread and returns the stage the import
     * helper reports.
     */
    public final ImportStage getStore(){
        return LegacyImportHelper.getInstance().synchronousImport(engine.getContext());
    }
    
    /**
     * Starts the legacy import asynchronously and returns at once; no result is reported back
     * here.
     */
    public final void closeStore(){
        LegacyImportHelper.getInstance().asynchronousImport(engine.getContext());
    }
    
    /**
     * Registers a listener with the helper; the helper's notify calls made after writes below are
     * what reach these listeners.
     */
    @Override
    public final void addEvent(PersistentStore listener){
    	getHelper().addListener(listener);
    }

    /**
     * Unregisters a listener previously added through addEvent.
     */
    @Override
    public final void removeEvent(PersistentStore listener){
    	getHelper().removeListener(listener);
    }
    
    /**
     * Delegates to the helper's pruneCaches; no table rows are touched here.
     */
    public final void clearAll(){
    	getHelper().pruneCaches();
    }
    
    /**
     * Hands the helper to the upgrade helper for an asynchronous incremental update, passing the
     * yield time in milliseconds through unchanged.
     */
    public final void cleanUp(int yieldInMs){
    	UpgradeHelper.getInstance(). performAsyncIncrementalUpdate(getHelper(),  yieldInMs);
    }
    
    /**
     * Starts the historical usage trimmer's asynchronous collapse, giving it this manager as its
     * store.
     */
    public final void registerListener(){
    	HistoricalUsageTrimmer.getInstance().collapseAsync (this);
    }
    
    /**
     * Static so the trimmer can be stopped without an instance; it only affects the shared trimmer
     * and not the database helper.
     */
    public static void reset()
    {
    	HistoricalUsageTrimmer.getInstance().stopTrimming();
    }
    
    /**
     * Executes the Runnable passed in as a transaction, meaning if an exception occurs the transaction will be rolled back.
     * Note: a failure of the transaction is logged, not rethrown
     * @param task Task to execute as a transaction
     */
    @Override
    public final void runInTransaction(final Runnable task){
        try{
            // Adapts the Runnable to the Callable that callInTransaction expects; the task's
            // changes commit when run returns and are rolled back if it throws.
            TransactionManager.callInTransaction(getHelper().getConnectionSource(), new Callable<Void>(){
                @Override
                public Void call() { task.run(); return null;}
            });
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", "Caught a SQLException. e: " + e.getMessage());
        }
    }
    
    /**
     * Inserts one mobile network row; true only when create reports exactly one row, false on any
     * SQLException.
     */
    @Override
    public final boolean createMobileNetwork(MobileNetwork mobileNetwork){
        boolean success = false;
        try{
            int rowsChanged = getHelper().getMobileNetworkDao().create(mobileNetwork);
            success = (rowsChanged == 1);
            
            Logger.format("<--> createMobileNetwork(%s)", mobileNetwork.toString());
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> createMobileNetwork(error [%s])", e.getMessage()));
        }
        
        return success;
    }
    
    /**
     * Updates the row matching the object's id; false when no row or more than one row changed, or
     * on error.
     */
    @Override
    public final boolean updateMobileNetwork(MobileNetwork mobileNetwork){
    	boolean success = false;
    	try{
    		int rowsChanged = getHelper().getMobileNetworkDao().update(mobileNetwork);
    		success = (rowsChanged == 1);

    		Logger.format("<--> updateMobileNetwork(%s)", mobileNetwork.toString());
    	} 
    	catch (SQLException e){
    		Logger.logFault("PersistentStoreManager", Logger.format("<--> updateMobileNetwork(error [%s])", e.getMessage()));
    	}

    	return success;
    }
    
    /**
     * Returns the first row whose mcc and mnc both match, null when none match or the query fails;
     * if several rows share the pair, which one comes first is left to the database.
     */
    @Override
    public final MobileNetwork fetchMobileNetwork(String mcc, String mnc){
        MobileNetwork mobileNetwork = null;
        
        try {
        	QueryBuilder<MobileNetwork, Integer> queryBuilder = getHelper().getMobileNetworkDao().queryBuilder();
        	queryBuilder.where().eq("mcc", mcc).and().eq("mnc", mnc);
        	mobileNetwork = queryBuilder.queryForFirst();
            
            Logger.format("<--> fetchMobileNetwork(%s,%s => [%s])", 
            		mcc, mnc, (mobileNetwork == null) ?  "null" : mobileNetwork.toString());
        } 
        catch (SQLException e) {
            Logger.logFault("PersistentStoreManager", Logger.format("<--> fetchMobileNetwork(error [%s])", e.getMessage()));
        }
        
        return mobileNetwork;
    }
    
    /**
     * Returns every mobile network row; the empty list created first is what callers get when the
     * query fails.
     */
    @Override
    public final List<MobileNetwork> fetchAllMobileNetworks(){
        List<MobileNetwork> mobileNetworks = new ArrayList<MobileNetwork>();
        try{
        	mobileNetworks = getHelper().getMobileNetworkDao().queryForAll();

            Logger.format("<--> fetchAllMobileNetworks(=> [%d])", mobileNetworks.size());
        } 
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> fetchAllMobileNetworks(error [%s])", e.getMessage()));
        }

        return mobileNetworks;
    }
    
    /**
     * Creates a compressed copy of the mdm database, containing usage only between the specified dates
     * @return Absolute path string for the database file
     * @param startDate Start date (included) for the usage records in the file
     * @param endDate End date (included) for the usage records in the file
     */
    public static String extractDatabase(final long startDate, final long endDate){
        // Empty string is the failure result: it is returned when no extract could be prepared or
        // when compression fails.
        String zipFilepath = "";

        // Produces the trimmed extract database file, or null when the helper could not provide
        // it.
        File dbFile = openDatabaseExtract(startDate, endDate);
        if (dbFile != null){
            // Fixed output location under external storage, so each extract overwrites the
            // previous compressed copy.
            File localZipFile = new File(Environment.getExternalStorageDirectory()+"/mdm/backup/extract.db.zlib");
            // Only on a successful compressed copy is the absolute path of the compressed file
            // returned.
            if (CommonUtils.copyFileCompressed(dbFile, localZipFile)){
                zipFilepath = localZipFile.getAbsolutePath();
            }
            else{
            	Logger.format("    [%s] does not exist", localZipFile.getAbsolutePath());
            }

            // The uncompressed extract and its SQLite journal are removed whether or not
            // compression succeeded, so only the compressed copy remains.
            if (dbFile.exists()){
                // SQLite keeps a rollback journal named after the database with a -journal suffix;
                // it is deleted before the database file itself.
                File journalFile = new File(dbFile.getAbsolutePath() + "-journal");
                if (journalFile.exists()){
                    journalFile.delete();
                }

                dbFile.delete();
            }
        }

        return zipFilepath;
    }

    /**
     * Returns the path of the trimmed extract when the helper reports it exists, otherwise null;
     * the file object is returned even if opening or trimming then failed.
     */
    private static File openDatabaseExtract(final long startDate, final long endDate){
        // Name encodes the range, e.g. startDate 1000 and endDate 2000 give
        // database_extract_1000_2000.db, so different ranges use different files.
        final String extractDbFilename = "database_extract_" + startDate + "_" + endDate + ".db";

        SQLiteDatabase db = null;
        File exportFile = null;
        // Static method, so the singleton is used to reach the helper through hasDatabase.
        if (getInstance().hasDatabase(extractDbFilename)){
            try{
                Logger.format("Opening original database file [%s]", extractDbFilename);
                // Assigned before opening so that the file is still returned, and cleaned up by
                // extractDatabase, even when a later statement throws.
                exportFile = new File(Environment.getExternalStorageDirectory()+"/mdm/backup/"+extractDbFilename);
                db = SQLiteDatabase.openDatabase(exportFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
                
                // Removes tables not wanted in the extract; DROP TABLE throws if a table is
                // absent, which is caught below and leaves the remaining statements unrun.
                db.execSQL("DROP TABLE upgrade_mapping");
                db.execSQL("DROP TABLE triggered_alert");
                db.execSQL("DROP TABLE carrier");
                // Keeps only rows inside the closed range: with startDate 1000 and endDate 2000,
                // timestamps 999 and 2001 are deleted while 1000 and 2000 stay, matching the
                // inclusive dates in the method comment above.
                db.execSQL("DELETE FROM usage WHERE timestamp < " + startDate + " OR timestamp > " + endDate);
            }
            catch (Exception e){
            	Logger.logFault("PersistentStoreManager", Logger.format("    Failed to open database. Error [%s]", e.getMessage()));
            }
            finally{
                // Closed in finally so the file handle is released whether or not the statements
                // succeeded, before extractDatabase compresses or deletes the file.
                if (db != null){
                    db.close();
                }
            }
        }

        return exportFile;
    }
    
    /**
     * Creates the subscriber and, when asked, its missing default plans in one transaction; true
     * once the callable finishes without throwing, false when the transaction fails.
     */
    @Override
    public final boolean createMobileSubscriber(final MobileSubscriber mobileSubscriber, final boolean createDefaultPlans){
        boolean success = false;
        
        final MobileSubscriber finalMobileSubscriber = mobileSubscriber;
        try{
        	// Start transaction
        	success = TransactionManager.callInTransaction(getHelper().getConnectionSource(), new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					 // Must run before the default plans are created, because the plans reference
					 // the subscriber and need its generated id.
					 getHelper().getMobileSubscriberDao().create(finalMobileSubscriber);
					 // fetchPlansForMobileSubscriber both reads existing plans and creates any
					 // missing defaults; its returned list is ignored here.
					 if (createDefaultPlans){
						 fetchPlansForMobileSubscriber(finalMobileSubscriber);
					 }
					
					 return true;
				}        		
        	});
        	// End transaction
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> createMobileSubscriber(error [%s])", e.getMessage()));
        }
        
        return success;
    }
    
    /**
     * Appends a default plan to newPlans only when activePlans holds no plan with this mode and
     * this roaming flag; e.g. an existing Wifi plan with roaming false does not prevent adding
     * Wifi with roaming true.
     */
    private static void addDefaultPlan(final List<PlanConfig> activePlans, final List<PlanConfig> newPlans, final MobileSubscriber mobileSubscriber, 
    		final PlanModeTypeEnum unaddedPlanModeType,final Date rollDate, final boolean isRoaming)
    {
		boolean found = false;
		for (PlanConfig planConfig : activePlans)
		{
			// Both mode and roaming flag must match; a plan of the same mode with the other
			// roaming flag does not count as present.
			if (planConfig.getPlanModeType() == unaddedPlanModeType && planConfig.getIsRoaming() == isRoaming)
			{
				found = true;
				break;
			}
		}	
		
		// Only the in-memory list is changed; the caller is responsible for writing newPlans to
		// the database.
		if (!found)
		{
			newPlans.add(createDefaultPlan(mobileSubscriber, unaddedPlanModeType, rollDate, isRoaming));
		}
    }
    
    /**
     * Builds an unsaved data plan for the subscriber with a zero limit and no adjustment,
     * repeating every one month from rollDate.
     */
    private static PlanConfig createDefaultPlan(final MobileSubscriber mobileSubscriber, final PlanModeTypeEnum planModeType, final Date rollDate, final boolean isRoaming)
    {
		PlanConfig result = new PlanConfig();
		
		result.setPlanModeType(planModeType);
		result.setSubscriber(mobileSubscriber);
		result.setUsageCategory(UsageCategoryEnum.Data);
		result.setUsageLimit(0);
		result.setUsageLimitAdjustment(0);
		result.setUsageLimitAdjustmentDate(null);
		// The caller passes the start boundary of the current monthly interval, so the first
		// period begins at that boundary.
		result.setStartDate(rollDate);
		result.setIntervalType(IntervalTypeEnum.Monthly);
		result.setIntervalCount(1);
		result.setIsRecurring(true);
		result.setIsRoaming(isRoaming);
		// Only Wifi defaults start as configured; mobile and roaming defaults wait for the user to
		// configure them.
		result.setIsConfigured(planModeType == PlanModeTypeEnum.Wifi);

		return result;
    }
    
    /**
     * Updates by id; true only when exactly one row changed, false on error.
     */
    @Override
    public final boolean updateMobileSubscriber(MobileSubscriber mobileSubscriber){
    	boolean success = false;
    	try{
    		int rowsUpdated = getHelper().getMobileSubscriberDao().update(mobileSubscriber);
    		success = (rowsUpdated == 1);
    		
    		Logger.format("<--> updateMobileSubscriber(%s)", mobileSubscriber.toString());
    	}
    	catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> updateMobileSubscriber(error [%s])", e.getMessage()));
        }
    	
    	return success;
    }
    
    /**
     * Returns all subscribers, or the initial empty list when the query fails.
     */
    @Override
    public final List<MobileSubscriber> fetchAllMobileSubscribers(){
        List<MobileSubscriber> mobileSubscribers = new ArrayList<MobileSubscriber>();
        try{
        	mobileSubscribers = getHelper().getMobileSubscriberDao().queryForAll();

            Logger.format("<--> fetchAllMobileSubscribers(=> [%d])", mobileSubscribers.size());
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> fetchAllMobileSubscribers(error [%s])", e.getMessage()));
        }

        return mobileSubscribers;
    }

    /**
     * Looks the subscriber up by the hashed_imsi column with an exact match; null when absent or
     * on error.
     */
    @Override
    public final MobileSubscriber fetchMobileSubscriber(String hashedIMSI){
        MobileSubscriber mobileSubscriber = null;
        
        try {
        	QueryBuilder<MobileSubscriber, Integer> queryBuilder = getHelper().getMobileSubscriberDao().queryBuilder();
        	queryBuilder.where().eq("hashed_imsi", hashedIMSI);
        	mobileSubscriber = queryBuilder.queryForFirst();
            
            Logger.format("<--> fetchMobileSubscriber(%s => [%s])", 
            		hashedIMSI, (mobileSubscriber == null) ?  "null" : mobileSubscriber.toString());
        } 
        catch (SQLException e) {
            Logger.logFault("PersistentStoreManager", Logger.format("<--> fetchMobileSubscriber(error [%s])", e.getMessage()));
        }
        
        return mobileSubscriber;
    }
    
    /**
     * Notifies plan listeners after the insert whenever no exception occurs, even if the reported
     * row count differs from one.
     */
    @Override
    public final boolean createPlanConfig(PlanConfig planConfig){
        boolean success = false;

        try{
	        int rowsChanged = getHelper().getPlanConfigDao().create(planConfig);
	        success = (rowsChanged == 1);
	        
            Logger.format("<--> createPlanConfig(%s)", planConfig.toString());
            getHelper().notifyPlanConfigChanged(planConfig);
        } 
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> createPlanConfig(error [%s])", e.getMessage()));
        }

        return success;
    }
    
    /**
     * Updates the plan, then clears the rollover cache and the helper's caches before notifying,
     * so listeners reading totals afterwards do not get values computed under the old plan
     * settings.
     */
    @Override
    public final boolean updatePlanConfig(PlanConfig planConfig){
        boolean success = false;

        try{
	        int rowsChanged = getHelper().getPlanConfigDao().update(planConfig);
	        success = (rowsChanged == 1);
	        
            Logger.format("<--> updatePlanConfig(%s)", planConfig.toString());
            // Cleared because cached rollover results depend on plan settings that may just have
            // changed.
            DataRolloverUtil.clearCache();
            getHelper().clearCaches();
            
            getHelper().notifyPlanConfigChanged(planConfig);
        } catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> updatePlanConfig(error [%s])", e.getMessage()));
        }

        return success;
    }

    @Override
    public final List<PlanConfig> fetchAllPlans(){
        List<PlanConfig> planConfigs = new ArrayList<PlanConfig>();
        try{
        planConfigs = databaseHelper.getPlanConfigDao().queryForAll();
        Logger.format("<--> fetchAllPlans(=> [%d])", planConfigs.size());
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> fetchAllPlans(error [%s])", e.getMessage()));
        }

        return planConfigs;
    }

    /**
     * Loads the subscriber's plans and creates any of the four default mode and roaming
     * combinations that are missing, all in one transaction; returns existing plans followed by
     * new ones, or an empty list on failure.
     */
    @Override
    public final List<PlanConfig> fetchPlansForMobileSubscriber(final MobileSubscriber mobileSubscriber){
        List<PlanConfig> existingPlanConfigs = new ArrayList<PlanConfig>();
        try {
    		existingPlanConfigs = TransactionManager.callInTransaction(getHelper().getConnectionSource(), new Callable<List<PlanConfig>>(){
    			@Override
    			public List<PlanConfig> call() throws Exception {
    				final Dao<PlanConfig, Integer> planConfigDao = getHelper().getPlanConfigDao();
    				// Matches plans by the subscriber foreign key column; ORMLite uses the
    				// subscriber's id for the comparison.
    				final List<PlanConfig> results = planConfigDao.queryForEq("mobile_subscriber_id", mobileSubscriber);
    				final List<PlanConfig> plansToCreate = new ArrayList<PlanConfig>();
    				
    				// Start of the current month as DateUtils computes it; with a date in the
    				// middle of a month this is that month's first boundary, used as the start
    				// date of every new default plan.
    				Date rollDate = DateUtils.clampToIntervalBoundary(new Date(System.currentTimeMillis()), IntervalTypeEnum.Monthly, 1, null, PeriodBoundary.StartBoundary);
    				// The four combinations checked are Mobile without roaming, Roaming with
    				// roaming, and Wifi with and without roaming; each is added only if no
    				// existing plan already has that mode and flag.
    				addDefaultPlan(results, plansToCreate, mobileSubscriber, PlanModeTypeEnum.Mobile, rollDate, false);
    				addDefaultPlan(results, plansToCreate, mobileSubscriber, PlanModeTypeEnum.Roaming, rollDate, true);
    				addDefaultPlan(results, plansToCreate, mobileSubscriber, PlanModeTypeEnum.Wifi, rollDate, false);
    				addDefaultPlan(results, plansToCreate, mobileSubscriber, PlanModeTypeEnum.Wifi, rollDate, true);

  				
    				// Skips the batch entirely when every default already exists, e.g. on the
    				// second call for the same subscriber.
    				if (plansToCreate.size() > 0)
    				{
    					// callBatchTasks groups the inserts so they are written together; create
    					// fills each plan's generated id, which callers need from the returned
    					// list.
    					planConfigDao.callBatchTasks(new Callable<Boolean>(){

							@Override
							public Boolean call() throws Exception {
			    				for (PlanConfig plan : plansToCreate)
			    				{
			    					planConfigDao.create(plan);
			    				}
								return true;
							}
    						
    					});
    				}
    				
    		    	Logger.format("<--> fetchPlansForMobileSubscriber(%d => [%d + %d])", 
    		    			mobileSubscriber.getId(), results.size(), plansToCreate.size());

    				// Returned list is existing plans followed by created ones; for a new
    				// subscriber with no plans the log shows 0 + 4 and four plans come back.
    				results.addAll(plansToCreate);
    				return results;
    			}
    		});
        }
        catch (SQLException e) {
            Logger.logFault("PersistentStoreManager", Logger.format("<--> fetchPlansForMobileSubscriber(error [%s])", e.getMessage()));
        }
        
        return existingPlanConfigs;
    }
    
    /**
     * True when a row with this plan's id exists; false when not found or when the query fails, so
     * an error reads the same as absence.
     */
    @Override
    public final boolean checkPlanConfigExistence(PlanConfig planConfig) {
        PlanConfig result = null;
        
        try {
        	QueryBuilder<PlanConfig, Integer> queryBuilder = getHelper().getPlanConfigDao().queryBuilder();
        	queryBuilder.where().eq("id", planConfig.getId());
        	result = queryBuilder.queryForFirst();
            
            Logger.format("<--> checkForPlanConfigExistence(%d => [%s])", 
            		planConfig.getId(), String.valueOf(result != null));
        } 
        catch (SQLException e) {
            Logger.logFault("PersistentStoreManager", Logger.format("<--> checkForPlanConfigExistence(error [%s])", e.getMessage()));
        }
        
        return result != null;
    }
    
    /**
     * Inserts the rule and notifies listeners whenever no exception occurs; true only when exactly
     * one row was created.
     */
    @Override
    public final boolean createAlertRule(final AlertRule alertRule){
        boolean success = false;
        try{            
            int rowsChanged = getHelper().getAlertRuleDao().create(alertRule);
            success = (rowsChanged == 1);
            
            Logger.format("<--> createAlertRule(%s)", alertRule.toString());
            getHelper().notifyAlertRuleChanged(alertRule);
        } 
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> createAlertRule(error [%s])", e.getMessage()));
        }

        return success;
    }
    
    @Override
    public final boolean updateAlertRule(final AlertRule alertRule){
        boolean success = false;

        try{
        	int rowsChanged = getHelper().getAlertRuleDao().update(alertRule);
	        success = (rowsChanged == 1);
	        
            Logger.format("<--> updateAlertRule(%s)", alertRule.toString());
            getHelper().notifyAlertRuleChanged(alertRule);
        } catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> updateAlertRule(error [%s])", e.getMessage()));
        }

        return success;
    }
    
    /**
     * Deletes a rule's triggered alerts and then the rule inside one transaction, so a failure
     * leaves both in place; true only when exactly one rule row was removed.
     */
    @Override
    public final boolean deleteAlertRule(final AlertRule alertRule){
        boolean success = false;

        try{
        	// Wipe alert rules and triggered alerts within a transaction
        	success = TransactionManager.callInTransaction(getHelper().getConnectionSource(), new Callable<Boolean>(){
        		@Override
				public Boolean call() throws Exception {
        			// Delete all triggered alerts
        			DeleteBuilder<TriggeredAlert, Integer> deleteTriggeredDb = getHelper().getTriggeredAlertDao().deleteBuilder();
        			// Triggered alerts are removed first because they reference the rule through
        			// alert_rule_id.
        			deleteTriggeredDb.where().eq("alert_rule_id", alertRule);
        			int numTriggeredAlertsDeleted = deleteTriggeredDb.delete();
        			
                    // Delete the alert rule
        			int numAlertRulesDeleted = getHelper().getAlertRuleDao().delete(alertRule);

                    Logger.format("<--> deleteAlertRule(Id [%d] => TriggeredAlerts [%d], Rule [%d])", 
                            alertRule.getId(), numTriggeredAlertsDeleted, numAlertRulesDeleted);
                    
            		// Listeners are notified from inside the transaction, before it commits; a
            		// later failure would roll the rows back after listeners have already been
            		// told.
            		getHelper().notifyAlertRuleChanged(alertRule);
                    // A rule that was already gone yields false here while its triggered alerts,
                    // if any, are still deleted.
                    return (numAlertRulesDeleted == 1);        			
        		}
            });
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> deleteAlertRule(Id [%d], Error [%s])", 
                    alertRule.getId(), e.getMessage()));
        }
        
        return success;
    }
    
    /**
     * Finds every alert rule whose plan belongs to the subscriber by joining alert rules to plan
     * configs filtered on the subscriber; an empty list on failure.
     */
    @Override
    public final List<AlertRule> fetchAlertRulesForMobileSubscriber(MobileSubscriber mobileSubscriber){
        List<AlertRule> alertRules = new ArrayList<AlertRule>();
        try{
            QueryBuilder<AlertRule, Integer> alertRuleQueryBuilder = getHelper().getAlertRuleDao().queryBuilder();
            
            QueryBuilder<PlanConfig, Integer> planQueryBuilder = getHelper().getPlanConfigDao().queryBuilder();
            // in with a single subscriber acts as an equality test on the foreign key.
            planQueryBuilder.where().in("mobile_subscriber_id", mobileSubscriber);
            
            final QueryBuilder<AlertRule, Integer> joined = alertRuleQueryBuilder.join(planQueryBuilder);
            // One transaction, so that no plan is deleted between reading a rule and refreshing its plan
            alertRules = TransactionManager.callInTransaction(getHelper().getConnectionSource(), new Callable<List<AlertRule>>(){
                @Override
                public List<AlertRule> call() throws Exception {
                    return joined.query();
                }
            });
            
            Logger.format("<--> fetchAlertRulesForMobileSubscriber(%d => [%d])", mobileSubscriber.getId(), alertRules.size());
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> fetchAlertRulesForMobileSubscriber(error [%s])", e.getMessage()));
        }

        return alertRules;
    }
    
    /**
     * Returns the rules attached to this plan, or an empty list when none exist or the query
     * fails.
     */
    @Override
    public final List<AlertRule> fetchAlertRulesForPlanConfig(PlanConfig planConfig){
        List<AlertRule> alertRules = new ArrayList<AlertRule>();
        try{
        	QueryBuilder<AlertRule, Integer> alertRuleQueryBuilder = getHelper().getAlertRuleDao().queryBuilder();
        	alertRuleQueryBuilder.where().eq("plan_config_id", planConfig);
            alertRules = alertRuleQueryBuilder.query();

            Logger.format("<--> fetchAlertRulesForPlanConfig(%d => [%d])", planConfig.getId(), alertRules.size());
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> fetchAlertRulesForPlanConfig(error [%s])", e.getMessage()));
        }

        return alertRules;
    }
    
    /**
     * Returns the first rule of this plan with exactly this name; null when none matches or on
     * error.
     */
    @Override
    public final AlertRule fetchAlertRuleForPlanConfigByName(PlanConfig planConfig, String name){
        AlertRule alertRule = null;
        try{
            // Query the AlertRules that are associated with the PlanConfig 
        	QueryBuilder<AlertRule, Integer> alertRuleQueryBuilder = getHelper().getAlertRuleDao().queryBuilder();
        	// Both conditions must hold; a rule with the same name on another plan is not matched.
        	alertRuleQueryBuilder.where().eq("plan_config_id", planConfig).and().eq("name", name);
        	alertRule = alertRuleQueryBuilder.queryForFirst();

            Logger.format("<--> fetchAlertRuleForPlanConfigByName(%d,%s => [%s])", planConfig.getId(), 
                    name, (alertRule == null) ? "null" : alertRule.toString());
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> fetchAlertRulesForPlanConfig(error [%s])", e.getMessage()));
        }

        return alertRule;
    }
    
    /**
     * Inserts a triggered alert and notifies listeners whenever no exception occurs.
     */
    @Override
    public final boolean createTriggeredAlert(final TriggeredAlert triggeredAlert){
        boolean success = false;
        try{            
        	int rowsChanged = getHelper().getTriggeredAlertDao().create(triggeredAlert);
            success = (rowsChanged == 1);

            Logger.format("<--> createTriggeredAlert(%s)", triggeredAlert.toString());
            getHelper().notifyTriggeredAlert(triggeredAlert);
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> createTriggeredAlert(error [%s])", e.getMessage()));
        }

        return success;
    }

    /**
     * Updates a triggered alert and notifies listeners whenever no exception occurs, even when no
     * row matched the id.
     */
    @Override
    public final boolean updateTriggeredAlert(final TriggeredAlert triggeredAlert){
        boolean success = false;
        try{            
        	int rowsChanged = getHelper().getTriggeredAlertDao().update(triggeredAlert);
            success = (rowsChanged == 1);

            Logger.format("<--> updateTriggeredAlert(%s)", triggeredAlert.toString());
            getHelper().notifyTriggeredAlert(triggeredAlert);
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> updateTriggeredAlert(error [%s])", e.getMessage()));
        }

        return success;
    }
    
    /**
     * Deletes one triggered alert by id; unlike create and update, no listener is notified.
     */
    @Override
    public final boolean deleteTriggeredAlert(final TriggeredAlert triggeredAlert){
        boolean success = false;
        try{            
        	int rowsChanged = getHelper().getTriggeredAlertDao().delete(triggeredAlert);
            success = (rowsChanged == 1);

            Logger.format("<--> deleteTriggeredAlert(%s)", triggeredAlert.toString());
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> deleteTriggeredAlert(error [%s])", e.getMessage()));
        }

        return success;
    }

    /**
     * Returns the rule's triggered alerts inside a half-open time range, or an empty list on
     * failure.
     */
    @Override
    public final List<TriggeredAlert> fetchTriggeredAlertsByDateRange(final AlertRule alertRule, final long startDate, final long endDate){
        List<TriggeredAlert> alerts = new ArrayList<TriggeredAlert>();
        try{        	
        	QueryBuilder<TriggeredAlert, Integer> queryBuilder = getHelper().getTriggeredAlertDao().queryBuilder();
        	queryBuilder.where().eq("alert_rule_id", alertRule).and()
        		.ge("timestamp", new Date(startDate)).and().lt("timestamp", new Date(endDate));
            alerts = queryBuilder.query();
            
            Logger.format("<--> fetchTriggeredAlertsForAlertRuleByDateRange(%d,%d,%d => [%d])", 
                    alertRule.getId(), startDate, endDate, alerts.size());
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> fetchTriggeredAlertsForAlertRuleByDateRange(error [%s])", e.getMessage()));
        }

        return alerts;
    }
    
    /**
     * Returns every triggered alert whose acknowledged column is false, across all rules; an empty
     * list on failure.
     */
    @Override
    public final List<TriggeredAlert> fetchUnacknowledgedTriggeredAlerts(){
       List<TriggeredAlert> alerts = new ArrayList<TriggeredAlert>();
        try{
        	QueryBuilder<TriggeredAlert, Integer> queryBuilder = getHelper().getTriggeredAlertDao().queryBuilder();
        	queryBuilder.where().eq("acknowledged", false);
            alerts = queryBuilder.query();
            
            Logger.format("<--> fetchAllUnacknowledgedTriggeredAlerts([%d])", alerts.size());
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> fetchAllUnacknowledgedTriggeredAlerts(error [%s])", e.getMessage()));
        }
        
        return alerts;
    }
    
    /**
     * Inserts an app row; true only when create reports one row, and only the success flag is
     * logged.
     */
    public final boolean createApp(App app){
        boolean success = false;
        try{
        	int rowsChanged = getHelper().getAppDao().create(app);
            success = rowsChanged == 1 ? true : false;
            
            Logger.format("<--> createApp(%s)", String.valueOf(success));
        } catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> createApp(error [%s])", e.getMessage()));
        }
        
        return success;
    }
    
    /**
     * Updates the app by id; true only when exactly one row changed.
     */
    @Override
    public final boolean updateApp(App app){
    	boolean success = false;
        try{
        	int rowsUpdated = getHelper().getAppDao().update(app);
            success = (rowsUpdated == 1);
            
            Logger.format("<--> updateApp(%s)", app.toString());
        }
        catch (SQLException e){
           Logger.logFault("PersistentStoreManager", Logger.format("<--> updateApp(error [%s])", e.getMessage()));
        }

        return success;
    }

    /**
     * Returns the first app with this exact package name, or null when absent or on error.
     */
    @Override
    public final App fetchAppByPackageName(String packageName){
        App app = null;

        try{
            QueryBuilder<App, Integer> queryBuilder = getHelper().getAppDao().queryBuilder();
            queryBuilder.where().eq("package_name", packageName);
            app = queryBuilder.queryForFirst();
            
            Logger.format("<--> fetchAppByPackageName(%s)", (app == null) ? "null" : app.toString());
        } 
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> fetchAppByPackageName(error [%s])", e.getMessage()));
        }
        
        return app;
    }
    
    /**
     * Catches every Exception, not only SQLException, so any failure yields the empty list.
     */
    @Override
    public final List<App> fetchAllApps() {
        List<App> apps = new ArrayList<App>();
        try {
        	apps = getHelper().getAppDao().queryForAll();
            
            Logger.format("<--> fetchAllApps(%d)", apps.size());
        } 
        catch (Exception e) {
            Logger.logFault("PersistentStoreManager", Logger.format("<--> fetchAllApps(error [%s])", e.getMessage()));
        }
        return apps;
    }
    
    @Override
    public final boolean createAppVersion(AppVersion appVersion) {
        boolean success = false;
        try {
        	int rowsChanged = getHelper().getAppVersionDao().create(appVersion);
            success = (rowsChanged == 1);
            
            Logger.format("<--> createAppVersion(%s)", appVersion.toString());
        } 
        catch (SQLException e) {
            Logger.logFault("PersistentStoreManager", Logger.format("<--> createAppVersion(error [%s])", e.getMessage()));
        }
        return success;
    }
    
    @Override
    public final List<AppVersion> fetchAllAppVersions() {
        List<AppVersion> appVersions = new ArrayList<AppVersion>();
        try {
        	appVersions = getHelper().getAppVersionDao().queryForAll();
            
            Logger.format("<--> fetchAllAppVersions(%d)", appVersions.size());
        } 
        catch (Exception e) {
            Logger.logFault("PersistentStoreManager", Logger.format("<--> fetchAllAppVersions(error [%s])", e.getMessage()));
        }
        return appVersions;
    }
    
    /**
     * Returns one representative row for each distinct combination of version string, app, locale,
     * market type and installer package; an empty list on any failure.
     */
    @Override
    public final List<AppVersion> fetchAllDistinctAppVersions() {
        List<AppVersion> appVersions = new ArrayList<AppVersion>();
        try {
        	final Dao<AppVersion, Integer> appVersionDao = getHelper().getAppVersionDao();
            StringBuilder sql = new StringBuilder();
            // MIN(id) picks the earliest row of each group: rows with ids 5 and 9 sharing all five
            // columns give back only row 5.
            sql.append("SELECT MIN(id) FROM app_version GROUP BY ");
            sql.append("version_string, app_id, locale, market_type, installer_package");

            GenericRawResults<AppVersion> queryResults = appVersionDao.queryRaw(sql.toString(), new RawRowMapper<AppVersion>()
            {
	            @Override
	            public AppVersion mapRow(String[] columnNames, String[] resultColumns) throws SQLException {
	                // Each grouped id is loaded with its own queryForId, so the cost is one extra
	                // query per distinct version.
	                AppVersion appVersion = appVersionDao.queryForId(Integer.valueOf(resultColumns[0]));
	                return appVersion;
	            }
            });
            
            appVersions.addAll(queryResults.getResults());
            
            Logger.format("<--> fetchAllDistinctAppVersions([%d])", appVersions.size());
        } 
        catch (Exception e) {
            Logger.logFault("PersistentStoreManager", Logger.format("<--> fetchAllDistinctAppVersions(error [%s])", e.getMessage()));
        }
        return appVersions;
    }
    
    /**
     * Returns the app version with the highest id among versions of the package, or null when the
     * package has none or the query fails.
     */
    public final AppVersion fetchLatestAppVersionForPackageName(String packageName) {
        AppVersion latestAppVersion = null;
        try {
            StringBuilder sql = new StringBuilder();
            // The package name is bound as an argument
            sql.append("SELECT av.id FROM app_version AS av JOIN app ON av.app_id = app.id WHERE app.package_name = ? ORDER BY av.id DESC");
            // The row mapper loads the whole object by id for each result row; only the first row
            // is used, and getFirstResult stops reading after it.
            final Dao<AppVersion, Integer> appVersionDao = getHelper().getAppVersionDao();
            GenericRawResults<AppVersion> queryResults = appVersionDao.queryRaw(sql.toString(), new RawRowMapper<AppVersion>()
            {
	            @Override
	            public AppVersion mapRow(String[] columnNames, String[] resultColumns) throws SQLException {
	                AppVersion appVersion = appVersionDao.queryForId(Integer.valueOf(resultColumns[0]));
	                return appVersion;
	            }
            }, packageName);
            
            // Rows are ordered by descending id, so the first is the most recently inserted
            // version of that package.
            latestAppVersion = queryResults.getFirstResult();
        }
        catch (Exception e) {
            Logger.logFault("PersistentStoreManager", Logger.format("<--> fetchLatestAppVersionForPackageName(error [%s])", e.getMessage()));
        }
        return latestAppVersion;
    }
    
    /**
     * Inserts a location; true only when create reports exactly one row.
     */
    @Override
    public final boolean createLocation(Location location){
        boolean success = false;
        try{
        	int rowsChanged = getHelper().getLocationDao().create(location);
            success = (rowsChanged == 1);
            
            Logger.format("<--> createLocation(%s)", location.toString());
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> createLocation(error [%s])", e.getMessage()));
        }
        
        return success;
    }

    /**
     * Coordinates are integers compared exactly, so a location is found only by the same values it
     * was stored with.
     */
    @Override
    public final Location fetchLocationByCoordinates(int latitude, int longitude) {
        Location location = null;

        try{
            QueryBuilder<Location, Integer> queryBuilder = getHelper().getLocationDao().queryBuilder();
            queryBuilder.where().eq("latitude", latitude).and().eq("longitude", longitude);
            location = queryBuilder.queryForFirst();

            Logger.format("<--> fetchLocationByCoordinates(%d,%d => [%s])", latitude, longitude, (location == null) ? "null" : location.toString());
        } 
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> fetchLocationByCoordinates(error [%s])", e.getMessage()));
        }
        
        return location;
    }
    
    /**
     * Returns every stored location, or the initial empty list on failure.
     */
    @Override
    public final List<Location> fetchAllLocations() {
        List<Location> locations = new ArrayList<Location>();
        try {
        	locations = getHelper().getLocationDao().queryForAll();
            
            Logger.format("<--> fetchAllLocations(=> [%d])", locations.size());
        } 
        catch (SQLException e) {
            Logger.logFault("PersistentStoreManager", Logger.format("<--> fetchAllLocations(error [%s])", e.getMessage()));
        }
        return locations;
    }
    
    /**
     * Inserts the legacy locations in one batch and returns their mappings, each updated with the
     * id the new row received.
     */
    @Override
    public final List<UpgradeMapping> importLegacyLocationData(final List<LegacyImportItem> items){
        final List<UpgradeMapping> result = new ArrayList<UpgradeMapping>();

        try{
        	final Dao<Location, Integer> locationDao = getHelper().getLocationDao();
        	
        	// Create all the records
        	final int totalChanged = locationDao.callBatchTasks(new Callable<Integer>(){
        		@Override
        		public Integer call() throws Exception {
        			int rowsChanged = 0;
        			for (LegacyImportItem item : items){
        				// The cast assumes every item in this list carries a Location; any other
        				// entity throws a ClassCastException, which the broad catch below turns
        				// into a logged failure.
        				Location location = (Location) item.getEntity();
        				rowsChanged+= locationDao.create(location);

        				// Read after create, which fills the generated id, so the mapping links
        				// the legacy key to the new row; the result list grows as rows are
        				// created, so a failure mid-batch returns the mappings added before it.
        				item.getMapping().setMappedId(location.getId());
        				result.add(item.getMapping());
        			}
        			
        			return rowsChanged;
        		}
        	});
        	
            Logger.format("<--> importLegacyLocationData(%d)", totalChanged);
        }
        catch (Exception e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> importLegacyLocationData(error [%s])", e.getMessage()));
        }
        
        return result;
    }

    /**
     * Inserts a Wi-Fi network; on failure the log also carries the chain of cause messages.
     */
    @Override
    public final boolean createWifiNetwork(WifiNetwork wifiNetwork){
        boolean success = false;
        try{
        	int rowsChanged = getHelper().getWifiNetworkDao().create(wifiNetwork);
            success = (rowsChanged == 1);
                        
            Logger.format("<--> createWifiNetwork(%s)", wifiNetwork.toString());
        }
        catch (SQLException e){
            // getCauseMessage walks the cause chain; the exception's own message is already logged
            // first.
            Logger.logFault("PersistentStoreManager", Logger.format("<--> createWifiNetwork(error [%s], cause [%s])", e.getMessage(), getCauseMessage(e)));
        }
        
        return success;
    }
    
    /**
     * Updates a Wi-Fi network by id; true only when exactly one row changed.
     */
    @Override
    public final boolean updateWifiNetwork(WifiNetwork wifiNetwork){
        boolean success = false;
        try{
        	int rowsChanged = getHelper().getWifiNetworkDao().update(wifiNetwork);
            success = (rowsChanged == 1);
            
            Logger.format("<--> updateWifiNetwork(%s)", wifiNetwork.toString());
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> updateWifiNetwork(error [%s], cause [%s])", e.getMessage(), getCauseMessage(e)));
        }

        return success;
    }

    /**
     * Returns one network with this ssid, or null when none matches or on error.
     */
    @Override
    public final WifiNetwork fetchWifiNetworkBySsid(String ssid){
        WifiNetwork wifiNetwork = null;

        try{
        	QueryBuilder<WifiNetwork, Integer> queryBuilder = getHelper().getWifiNetworkDao().queryBuilder();
        	queryBuilder.where().eq("ssid", ssid);
            // Descending order on is_public, so when several rows share the ssid, the one with the
            // largest is_public value is returned first.
            queryBuilder.orderBy("is_public", false);
            wifiNetwork = queryBuilder.queryForFirst();

            Logger.format("<--> fetchWifiNetworkBySsid(%s => [%s])", ssid, (wifiNetwork == null) ? "null": wifiNetwork.toString());
        } 
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> fetchWifiNetworkBySsid(error [%s])", e.getMessage()));
        }

        return wifiNetwork;
    }
    
    /**
     * Finds a network by bssid and ssid; an empty or null ssid switches to a raw query that
     * matches on bssid alone.
     */
    @Override
    public final WifiNetwork fetchWifiNetworkByBssidAndSsid(String bssid, String ssid){
        WifiNetwork wifiNetwork = null;

        try{
        	final Dao<WifiNetwork, Integer> wifiNetworkDao = getHelper().getWifiNetworkDao();
            // With no ssid to match, rows with a non-empty ssid for this bssid are preferred over
            // rows stored with an empty ssid.
            if (StringUtils.isEmpty(ssid)){
            	// Raw query: networks with a non-empty ssid come first, then those with an empty ssid
                GenericRawResults<WifiNetwork> results = wifiNetworkDao.queryRaw(buildBssidQuery(bssid), new RawRowMapper<WifiNetwork>()
                {
                    @Override
                    public WifiNetwork mapRow(String[] columnNames, String[] resultColumns) throws SQLException {
                    	// Only the id column is selected, so the full row is loaded by id; only
                    	// the first result is read.
                    	WifiNetwork userWifiNetwork = wifiNetworkDao.queryForId(Integer.parseInt(resultColumns[0]));
                        return userWifiNetwork;
                    }
                });
                wifiNetwork = results.getFirstResult();
            }
            else{
                QueryBuilder<WifiNetwork, Integer> queryBuilder = wifiNetworkDao.queryBuilder();

                // SelectArg binds the values as query parameters instead of writing them into the
                // SQL text.
                SelectArg bssidArg = new SelectArg();
                bssidArg.setValue(bssid);
                
                SelectArg ssidArg = new SelectArg();
                ssidArg.setValue(ssid);

                queryBuilder.where().eq("bssid", bssidArg).and().eq("ssid", ssidArg);
                wifiNetwork = queryBuilder.queryForFirst();
            }

            Logger.format("<--> fetchWifiNetworkByBssidAndSsid(%s,%s => [%s])", bssid, ssid,
                    (wifiNetwork == null) ? "null": wifiNetwork.toString());
        } 
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> fetchWifiNetworkByBssidAndSsid(error [%s])", e.getMessage()));
        }

        return wifiNetwork;
    }

    /**
     * Builds the bssid-only query: first ids with this bssid and a non-empty ssid, newest id
     * first, then ids with this bssid and an empty ssid, joined with UNION ALL.
     */
    private static String buildBssidQuery(String bssid)
    {
        StringBuilder query = new StringBuilder();

        query.append("SELECT id FROM (SELECT id FROM wifi_network WHERE bssid = '");
        // Single quotes are doubled so the value stays one SQL string literal, e.g. O'Net becomes
        // 'O''Net'.
        query.append(bssid.replace("'", "''"));
        query.append("' AND ssid <> '' ORDER BY id DESC) UNION ALL SELECT id FROM (SELECT id FROM wifi_network WHERE bssid = '");
        query.append(bssid.replace("'", "''"));
        query.append("' AND ssid = '')");

        return query.toString();
    }
    
    /**
     * Returns every Wi-Fi network, or the initial empty list on failure.
     */
    @Override
    public final List<WifiNetwork> fetchAllWifiNetworks(){
        List<WifiNetwork> wifiNetworks = new ArrayList<WifiNetwork>();
        try{
        	wifiNetworks = getHelper().getWifiNetworkDao().queryForAll();

            Logger.format("<--> fetchAllWifiNetworks(=> [%d])", wifiNetworks.size());
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> fetchAllWifiNetworks(error [%s])", e.getMessage()));
        }

        return wifiNetworks;
    }
    
    /**
     * Same batch import as for locations but for Wi-Fi networks: each created row's id goes into
     * its mapping, and the mappings made so far are returned.
     */
    @Override
    public final List<UpgradeMapping> importLegacyWifiData(final List<LegacyImportItem> items){
        final List<UpgradeMapping> result = new ArrayList<UpgradeMapping>();

        try{
        	final Dao<WifiNetwork, Integer> wifiDao = getHelper().getWifiNetworkDao();
        	
        	// Create all the records
        	final int totalChanged = wifiDao.callBatchTasks(new Callable<Integer>(){
        		@Override
        		public Integer call() throws Exception {
        			int rowsChanged = 0;
        			for (LegacyImportItem item : items){
        				WifiNetwork wifi = (WifiNetwork) item.getEntity();
        				rowsChanged+= wifiDao.create(wifi);

        				item.getMapping().setMappedId(wifi.getId());
        				result.add(item.getMapping());
        			}
        			
        			return rowsChanged;
        		}
        	});
        	
            Logger.format("<--> importLegacyWifiData(%d)", totalChanged);
        }
        catch (Exception e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> importLegacyWifiData(error [%s])", e.getMessage()));
        }
        
        return result;
    }

    /**
     * Inserts a usage record only after the terms of use are accepted; otherwise returns false
     * without touching the database.
     */
    @Override
    public final boolean createUsage(Usage usage){
        boolean success = false;
        // hasAcceptedTerms loads the flag from the persistent context on first use and then
        // answers from the field.
        if (hasAcceptedTerms()){
            try{
            	int rowsChanged = getHelper().getUsageDao().create(usage);
                success = (rowsChanged == 1);
                
                Logger.format("<--> createUsage(%s)", usage.toString());
                // Updates the helper's total usage cache with the new row so that cached totals
                // read by fetchTotalUsage include it.
                getHelper().updateTotalUsageCache(usage);
            }
            catch (SQLException e){
                Logger.logFault("PersistentStoreManager", Logger.format("<--> createUsage(error [%s], cause [%s])", e.getMessage(), getCauseMessage(e)));
            }    
        }

        return success;
    }

    /**
     * Updates a usage record under the same terms gate as createUsage and then feeds the row into
     * the total usage cache.
     */
    @Override
    public final boolean updateUsage(Usage usage){
        boolean success = false;
        if (hasAcceptedTerms()){
            try{
            	int rowsChanged = getHelper().getUsageDao().update(usage);
                success = (rowsChanged == 1);
                
                Logger.format("<--> updateUsage(%s)", usage.toString());
                getHelper().updateTotalUsageCache(usage);
            }
            catch (SQLException e){
                Logger.logFault("PersistentStoreManager", Logger.format("<--> updateUsage(error [%s], cause [%s])", e.getMessage(), getCauseMessage(e)));
            }
        }

        return success;
    }

    /**
     * Checks acceptance without a Context, so the install-time fallback for a missing timestamp is
     * never taken from here.
     */
    private boolean hasAcceptedTerms(){
        return checkTermsAccepted(null);
    }
    
    /**
     * Returns the cached acceptance flag, loading it on first use, and fills termsAcceptedDate
     * when accepted; the Context is needed only for the install-time fallback.
     */
    private boolean checkTermsAccepted(Context context){
        // Runs once per process: after termsAccepted is set, the stored value is not read again.
        if (termsAccepted == null){
            String termsAcceptedValue = getPersistentValue("terms_of_use_accepted", "");
            if (StringUtils.isNotEmpty(termsAcceptedValue)){
                // Any non-empty value other than "0" counts as accepted, so "1" or "true" give
                // true while "0" gives false.
                termsAccepted = !"0".equals(termsAcceptedValue);
            }
            else{
                termsAccepted = false;
            }

            // When not accepted, any stored acceptance timestamp is removed so a later acceptance
            // does not reuse an old date.
            if (!termsAccepted){
                removePersistentContext("terms_of_use_accepted_timestamp");
                termsAcceptedDate = null;
            }
        }
        
        // Runs on every call while the date is still unknown, so a call with a Context can fill it
        // after earlier calls without one.
        if (termsAcceptedDate == null && termsAccepted){
            long termsAcceptedTimestamp = getLongValue("terms_of_use_accepted_timestamp", 0);                
            // Zero is the default when the key is absent, so any positive stored value is taken as
            // the acceptance time.
            if (termsAcceptedTimestamp > 0){
                termsAcceptedDate = new Date(termsAcceptedTimestamp);
            }
            else{
                // Fall back to the package's first install time
                if (context != null){
                    // Uses the application's own package name to ask the PackageManager for its
                    // install record.
                    String packageName = context.getApplicationContext().getPackageName();
                    PackageManager packageManager = context.getPackageManager();
                    try{
                        termsAcceptedDate = new Date(packageManager.getPackageInfo(packageName, 0).firstInstallTime);
                        // The install time is written back as the acceptance timestamp, so later
                        // calls find it without needing a Context.
                        updatePersistentContext("terms_of_use_accepted_timestamp", String.valueOf(termsAcceptedDate.getTime()));
                    }
                    catch (PackageManager.NameNotFoundException e){
                        // If the package cannot be found the date stays unknown, and
                        // getTermsAcceptedTimestamp then reports 0.
                        termsAcceptedDate = null;
                    }
                }
            }
        }

        // Returns the cached flag; the date work above does not change it.
        return termsAccepted;

    }
    
    /**
     * Only the in-memory field is set here; hasAcceptedTerms is called first so the stored value
     * is loaded before being compared and possibly replaced.
     */
    public final void setTermsAccepted(boolean termsAccepted){
        if (hasAcceptedTerms() != termsAccepted){
            this.termsAccepted = termsAccepted;
        }
    }
    
    /**
     * Passes the Context on so the install-time fallback can run; returns 0 when no date could be
     * found.
     */
    public final long getTermsAcceptedTimestamp(Context context){
        checkTermsAccepted(context);
        return (termsAcceptedDate == null) ? 0 : termsAcceptedDate.getTime();
    }
    
    /**
     * Returns the timestamp of the earliest usage row for the given plans and category;
     * location-based queries only count rows with a positive location id. Returns the epoch when
     * no rows match or on error.
     */
    @Override
    public final Date fetchEarliestUsageDate(List<PlanConfig> planConfigs, UsageCategoryEnum usageCategory, boolean isLocationBased){
        long earliestUsageDate = 0;
        try{
        	final Dao<Usage, Integer> usageDao = getHelper().getUsageDao();
            QueryBuilder<Usage, Integer> queryBuilder = usageDao.queryBuilder();
            // location_id must be non-null and above zero, which also excludes rows stored with 0
            // or -1 as the location.
            if (isLocationBased){
            	queryBuilder.where().in("plan_config_id", planConfigs).and().eq("usage_category", usageCategory)
            		.and().isNotNull("location_id").and().gt("location_id", 0);
            }
            else{
            	queryBuilder.where().in("plan_config_id", planConfigs).and().eq("usage_category", usageCategory);
            }

            // Replaces the selected columns with the aggregate, so the built statement returns a
            // single MIN(timestamp) value.
            queryBuilder.selectRaw("MIN(timestamp)");
            // The built statement string is run as a raw query so the aggregate comes back as
            // strings.
            GenericRawResults<String[]> queryResults = usageDao.queryRaw(queryBuilder.prepareStatementString());

            String[] resultColumns = queryResults.getFirstResult();
            // MIN over no matching rows gives a null column, which leaves the result at zero.
            if (resultColumns != null && resultColumns[0] != null){
                earliestUsageDate = Long.parseLong(resultColumns[0]);
            }

            Logger.format("<--> fetchEarliestUsageDate(%s => [%d])", String.valueOf(isLocationBased), earliestUsageDate);
        } 
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> fetchEarliestUsageDate(error [%s])", e.getMessage()));
        }
        // A zero result becomes the epoch date, so callers cannot tell "no usage" from a usage row
        // stamped at the epoch.
        return new Date(earliestUsageDate);
    }
    
    /**
     * Sums ingress and egress for the plans in the half-open range; data totals are answered from
     * and stored in the helper's cache, other categories are always queried.
     */
    @Override
    public final long fetchTotalUsage(long startDate, long endDate, List<PlanConfig> planConfigs, final UsageFilterEnum usageFilter, UsageCategoryEnum usageCategory){
        final Dao<Usage, Integer> usageDao = getHelper().getUsageDao();
        
        long totalUsage = 0;
        boolean usageFromCache = false;
        Long cachedUsage = null;

        try{
            // Only data usage is looked up in the cache; the key is the range, plans and filter.
            if (usageCategory == UsageCategoryEnum.Data){
                cachedUsage = getHelper().getCachedTotalUsage(startDate, endDate, planConfigs, usageFilter);
            }
            
            // A null cached value means a miss, while a cached zero is a valid hit.
            if (cachedUsage == null){
                String usageQuery = buildUsageQuery(startDate, endDate, planConfigs, usageFilter, usageCategory);

                GenericRawResults<String[]> queryResults = usageDao.queryRaw(usageQuery);

                String[] resultColumns = queryResults.getFirstResult();
                // Both sums must be present; SUM over no rows gives null, so an empty range leaves
                // the total at 0. With ingress 700 and egress 300 the total is 1000.
                if (resultColumns != null && resultColumns[0] != null && resultColumns[1] != null){
                    totalUsage += Long.parseLong(resultColumns[0]);
                    totalUsage += Long.parseLong(resultColumns[1]);
                }

                // Only data usage is cached
                if (usageCategory == UsageCategoryEnum.Data){
                    // The computed total is cached even when it is zero, so repeated queries for
                    // an empty range also hit the cache.
                    getHelper().cacheTotalUsage(startDate, endDate, planConfigs, usageFilter, totalUsage);
                }
           }
            else{
                usageFromCache = true;
                // Unboxing is safe here because the cached value was checked for null above.
                totalUsage = cachedUsage;
            }
            
            Logger.format("<--> fetchTotalUsage(%d,%d,%s => [%d], Cache [%s])", 
                    startDate, endDate, joinPlanConfigIds(planConfigs), totalUsage, String.valueOf(usageFromCache));
        } catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> fetchTotalUsage(error [%s])", e.getMessage()));
        }


        return totalUsage;
    }    
    
    /**
     * Groups data usage in the range into fixed-length local-time buckets of the given interval
     * and returns one Usage per non-empty bucket; an empty list on SQL failure.
     */
    @Override
    public final List<Usage> fetchBucketedUsage(final long startDate, 
    		final long endDate, 
    		final List<PlanConfig> planConfigs, 
    		final IntervalTypeEnum intervalType, 
    		final int intervalCount,
    		final UsageFilterEnum filterEnum){
        List<Usage> usageBuckets = new ArrayList<Usage>();
        try{
        	final Dao<Usage, Integer> usageDao = getHelper().getUsageDao();
            // One time zone offset, taken at startDate, is used for the whole range, so a daylight
            // saving change inside the range shifts later bucket edges by the difference.
            long offset = getTimezoneOffset(startDate);
            // Only hourly, daily and weekly intervals are supported; any other type throws
            // IllegalArgumentException, which is not caught here and reaches the caller.
            long bucketBoundary = intervalToMillis(intervalType, intervalCount);
            String bucketedQuery = buildBucketedQuery(startDate, endDate, planConfigs, offset, bucketBoundary, filterEnum);
            
            GenericRawResults<Usage> bucketedUsage = usageDao.queryRaw(bucketedQuery, new RawRowMapper<Usage>(){
                @Override
                public Usage mapRow(String[] columnNames, String[] resultColumns){
                    Usage usage  = new Usage();
                    // The first column is the clamped bucket start, not the time of any single
                    // record.
                    usage.setUsageTimestamp(new Date(Long.valueOf(resultColumns[0])));
                    usage.setUsageCategory(UsageCategoryEnum.Data);                
                    // Every bucket is attributed to the first plan in the list, or to no plan when
                    // the list is empty, even when several plans were summed.
                    usage.setPlanConfig((planConfigs.size() > 0) ? planConfigs.get(0) : null);
                    usage.setIngressUsage(Long.valueOf(resultColumns[1]));
                    usage.setEgressUsage(Long.valueOf(resultColumns[2]));
                    return usage;
                }

            });

            usageBuckets.addAll(bucketedUsage.getResults());

            Logger.format("<--> fetchBucketedUsage(%d,%d,%s,%s,%d => [%d]",
                    startDate, endDate, joinPlanConfigIds(planConfigs), intervalType.name(), intervalCount, usageBuckets.size());
        } 
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> fetchBucketedUsage(error [%s])", e.getMessage()));
        }

        return usageBuckets;
    }
    
    /**
     * Only the Data category returns rows; every other category falls through the switch and
     * yields an empty list.
     */
    public final List<Usage> fetchUsageByCategory(final long startDate, final long endDate, final List<PlanConfig> planConfigs, 
            final boolean groupByDayOnly, final UsageCategoryEnum usageCategory, final UsageFilterEnum usageFilter){
        List<Usage> usageInstances = new ArrayList<Usage>();
        // Adding a category needs a case here, otherwise it silently returns nothing.
        switch (usageCategory){
            case Data:
                usageInstances = fetchAppDataUsage(startDate, endDate, planConfigs, groupByDayOnly, usageFilter);
        }

        return usageInstances;
    }
    
    /**
     * Returns data usage per location, split by app version unless usageByDayOnly is set; app
     * versions and locations are loaded once per id through per-call maps.
     */
    @SuppressLint("UseSparseArrays")
    public final List<Usage> fetchUsageInRegion(final long startDate, final long endDate, final List<PlanConfig> planConfigs,
            boolean usageByDayOnly, final UsageFilterEnum usageFilter){
        List<Usage> usageInstances = new ArrayList<Usage>();
        try{
        	final Dao<Usage, Integer> usageDao = getHelper().getUsageDao();
            String usageSql = buildLocationUsageQuery(startDate, endDate, planConfigs, usageByDayOnly, usageFilter);
            
            // No app version map is created when grouping by location only, because the mapper
            // then never reads the app version column.
            Map<Integer, AppVersion> appVersionCache = usageByDayOnly ? null : new HashMap<Integer, AppVersion>();
            Map<Integer, Location> locationCache = new HashMap<Integer, Location>();

            GenericRawResults<Usage> rawUsage = usageDao.queryRaw(usageSql, new RawRowMapper<Usage>(){
                @Override
                public Usage mapRow(String[] columnNames, String[] resultColumns) throws SQLException{
                    Usage usage = new Usage();
                    // Every row gets the range start as its timestamp, since the query aggregates
                    // over the whole range.
                    usage.setUsageTimestamp(new Date(startDate));
                    usage.setUsageCategory(UsageCategoryEnum.Data);
                    usage.setPlanConfig((planConfigs.size() > 0) ? planConfigs.get(0) : null);
                    usage.setIngressUsage(Long.valueOf(resultColumns[0]));
                    usage.setEgressUsage(Long.valueOf(resultColumns[1]));
                    
                    if (!usageByDayOnly){
                        // Column order follows buildLocationUsageQuery: ingress, egress, app
                        // version id, location id.
                        Integer appVersionId = Integer.valueOf(resultColumns[2]);
                        AppVersion appVersion = appVersionCache.get(appVersionId);
                        if (appVersion == null){
                            appVersion = getHelper().getAppVersionDao().queryForId(appVersionId);
                            appVersionCache.put(appVersionId, appVersion);
                        }

                        usage.setAppVersion(appVersion);
                    }

                    // The location id is always read, since both groupings include the location.
                    Integer locationId = Integer.valueOf(resultColumns[3]);
                    Location location = locationCache.get(locationId);
                    if (location == null){
                        location = getHelper().getLocationDao().queryForId(locationId);
                        locationCache.put(locationId, location);
                    }

                    usage.setLocation(location);

                    return usage;
                }
            });

            usageInstances.addAll(rawUsage.getResults());
            Logger.format("<--> fetchUsageInRegion(%d,%d,%s,%s => [%d]",
                    startDate, endDate, joinPlanConfigIds(planConfigs), String.valueOf(usageByDayOnly), usageInstances.size());
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> fetchUsageInRegion(error [%s])", e.getMessage()));
        }


        return usageInstances;
    }
    
    /**
     * Runs every legacy usage statement and then saves the given context row, all in one
     * transaction; if any step throws, the rows and the context update are rolled back together
     * and false is returned.
     */
    @Override
    public final boolean importLegacyUsageData(final List<LegacyUsageItem> items, final PersistentContext context){
        boolean result = false;
        try{
        	// We need to do all of this within a transaction
        	result = TransactionManager.callInTransaction(getHelper().getConnectionSource(), new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {

		        	final Dao<Usage, Integer> usageDao = getHelper().getUsageDao();
		        	
		        	// Create all the Usage records
		        	final int totalChanged = usageDao.callBatchTasks(new Callable<Integer>(){
		        		@Override
		        		public Integer call() throws Exception {
		        			int rowsChanged = 0;
		        			for (LegacyUsageItem item : items){
		        				// Each item's string form is executed as a complete SQL statement;
		        				// the total adds up the rows each statement reports.
		        				rowsChanged+= usageDao.executeRaw(item.toString());
		        			}
		        			
		        			return rowsChanged;
		        		}
		        	});
		       
		        	// Update the Context
		        	getHelper().getPersistentContextDao().update(context);
		        	
		            Logger.format("<--> importLegacyUsageData(%s [%s], records [%d])", context.getKey(), context.getValue(), totalChanged);
		            
					// True once everything in the transaction succeeded; the updated context row
					// count is not checked.
					return true;
				}
        	});
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> importLegacyUsageData(error [%s])", e.getMessage()));
        }

        return result;
    }
    
    /**
     * Creates or updates the value stored under key and returns the context object; it is returned
     * even when the write failed, so the returned object may not match the table.
     */
    @Override
    public final PersistentContext updatePersistentContext(String key, String value){
        PersistentContext context = fetchPersistentContext(key);
        // A missing key yields a new context; an existing one is changed in place so
        // createOrUpdate updates its row instead of adding another.
        if (context == null){
            context = new PersistentContext(key, value);
        }
        else{
            context.setValue(value);
        }

        try{
        	// createOrUpdate inserts when the id is not yet in the table and updates otherwise;
        	// the status is only logged.
        	final CreateOrUpdateStatus status = getHelper().getPersistentContextDao().createOrUpdate(context);
            Logger.format("<--> updatePersistentContext(%s,%s => created [%s], updated [%s], rowsChanged [%d] => %s", 
                    key, value, String.valueOf(status.isCreated()), String.valueOf(status.isUpdated()), status.getNumLinesChanged(), context.toString());
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> updatePersistentContext(error [%s]", e.getMessage()));
        }

        return context;
    }

    /**
     * Deletes the row for key if present; a missing key is logged and otherwise ignored.
     */
    @Override
    public final void removePersistentContext(String key){
        try{
            PersistentContext removeContext = fetchPersistentContext(key);
            if (removeContext != null){
            	getHelper().getPersistentContextDao().delete(removeContext);
                Logger.format("<--> removePersistentContext(%s)", key);
            }
            else{
                Logger.format("<--> removePersistentContext(nothing to remove %s)", key);
            }
        } 
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> removePersistentContext(error [%s])", e.getMessage()));
        }
    }

    /**
     * Returns the first row with this key, or null when none exists or the query fails.
     */
    @Override
    public final PersistentContext fetchPersistentContext(String key){
        PersistentContext context = null;
        try{
        	List<PersistentContext> persistentValues = getHelper().getPersistentContextDao().queryForEq("key", key);
            int rowsReturned = (persistentValues != null) ? persistentValues.size() : 0;
            
            if (rowsReturned > 0){
                // If the same key was stored more than once, only the first row returned is used.
                context = persistentValues.get(0);
            }

            Logger.format("<--> fetchPersistentContext(%s => [%s])", key, (context == null) ? "null": context.getValue());
        } 
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> fetchPersistentContext(error [%s]", e.getMessage()));
        }

        return context;
    }

    /**
     * Returns the stored string for the key, or defaultValue when the key is absent or the lookup
     * failed.
     */
    @Override
    public final String getPersistentValue(String key, String defaultValue){
        String value;

        PersistentContext context = fetchPersistentContext(key);
        if (context == null){
            value = defaultValue;
        }
        else{
            value = context.getValue();
        }
        return value;
    }

    /**
     * Parsed with Boolean.parseBoolean, so only "true" in any letter case gives true; "1" or "yes"
     * give false, not the default.
     */
    @Override
    public final boolean getBooleanValue(String key, boolean defaultValue){
        boolean value;

        PersistentContext context = fetchPersistentContext(key);
        if (context == null){
            value = defaultValue;
        }
        else{
            // The default is used only for a missing key; a stored value that is not "true" gives
            // false.
            value = Boolean.parseBoolean(context.getValue());
        }

        return value;
    }

    /**
     * Returns defaultValue for a missing key; a stored value that is not a valid int throws
     * NumberFormatException to the caller.
     */
    @Override
    public final int getIntValue(String key, int defaultValue){
        int value;
        PersistentContext context = fetchPersistentContext(key);
        if (context == null){
            value = defaultValue;
        }
        else{
            // Integer.parseInt accepts an optional sign and digits only, so "12" gives 12 while
            // "12.0" throws.
            value = Integer.parseInt(context.getValue());
        }

        return value;
    }

    /**
     * Returns defaultValue for a missing key; a non-numeric stored value throws
     * NumberFormatException to the caller.
     */
    @Override
    public final long getLongValue(String key, long defaultValue){
        long value;
        PersistentContext context = fetchPersistentContext(key);
        if (context == null){
            value = defaultValue;
        }
        else{
            // checkTermsAccepted reads the acceptance timestamp through here, so that key must
            // hold a plain decimal number.
            value = Long.parseLong(context.getValue());
        }

        return value;
    }

    /**
     * Inserts all mappings in one batch; true only when the rows created equal the list size,
     * which is also true for an empty list.
     */
    public final boolean createUpgradeMappings(final List<UpgradeMapping> upgradeMappings){
        boolean success = false;
        try{
        	final Dao<UpgradeMapping, Integer> mappingsDao = getHelper().getUpgradeMappingDao();

        	final int totalChanged = mappingsDao.callBatchTasks(new Callable<Integer>(){
        		@Override
        		public Integer call() throws Exception {
        			int rowsChanged = 0;
        			for (UpgradeMapping mapping : upgradeMappings){
        				rowsChanged+= mappingsDao.create(mapping);
        			}
        			
        			return rowsChanged;
        		}
        	});

            // A count mismatch gives false but keeps the rows that were created.
            success = (upgradeMappings.size() == totalChanged);
            Logger.format("<--> createUpgradeMappings(%s)", String.valueOf(success));
        }
        catch (Exception e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> createUpgradeMappings(error [%s])", e.getMessage()));
        }

        return success;
    }
    
    /**
     * Returns legacy key to new id for every stored mapping; an empty map on failure.
     */
    public final Map<String, Integer> fetchUpgradeMappings(){
        Map<String, Integer> upgradeMappings = new HashMap<String, Integer>();

        try{
        	List<UpgradeMapping> upgradeMappingList = getHelper().getUpgradeMappingDao().queryForAll();
            for (UpgradeMapping mapping : upgradeMappingList){
                // Keys are not unique in the map: if two rows share a legacy key, the later one
                // read wins.
                upgradeMappings.put(mapping.getLegacyKey(), mapping.getMappedId());
            }

            Logger.format("<--> fetchUpgradeMappings([%d])", upgradeMappings.size());
        } 
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> fetchUpgradeMappings(error [%s])", e.getMessage()));
        }

        return upgradeMappings;
    }
    
    /**
     * Removes every upgrade mapping row; success means the delete ran, whatever the number of
     * rows.
     */
    @Override
    public final boolean deleteUpgradeMappings(){
        boolean success = false;

        try{
        	DeleteBuilder<UpgradeMapping, Integer> deleteDb = getHelper().getUpgradeMappingDao().deleteBuilder();
            int rowsChanged = deleteDb.delete();
            // True even when the table was already empty.
            success = true;

            Logger.format("<--> deleteUpgradeMappings([%d])", rowsChanged);
        } 
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> deleteUpgradeMappings(error [%s])", e.getMessage()));
        }

        return success;
    }
    
    /**
     * Updates a group by id; true only when exactly one row changed.
     */
    @Override
    public final boolean updateSharedPlanGroup(SharedPlanGroup sharedPlanGroup){
        boolean success = false;

        try{
        	int rowsChanged = getHelper().getSharedPlanGroupDao().update(sharedPlanGroup);
            success = (rowsChanged == 1);

            Logger.format("<--> updateSharedPlanGroup(%s)", sharedPlanGroup.toString());
        } 
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> updateSharedPlanGroup(error [%s])", e.getMessage()));
        }

        return success;
    }
    
    /**
     * Removes a shared plan group and its data in one transaction. With deleteOnHostOnly only
     * rules, triggered alerts, usage and users that have a server user id go, while the group, its
     * plan and users without a server id stay.
     */
    @Override
    public final boolean deleteSharedPlanGroup(SharedPlanGroup sharedPlanGroup, final boolean deleteOnHostOnly){
        boolean success = false;
        
        // Read before the transaction so it can still be logged at the end.
        final int sharedPlanGroupId = sharedPlanGroup.getId();
        try{
        	// Wipe everything related to the shared plan group
    		success = TransactionManager.callInTransaction(getHelper().getConnectionSource(), new Callable<Boolean>(){
    			@Override
				public Boolean call() throws Exception {
    				// Initialize the required daos
    				Dao<SharedPlanPlanConfig, Integer> sharedPlanPlanConfigDb = getHelper().getSharedPlanPlanConfigDao();
    				Dao<SharedPlanUser, Integer> sharedPlanUserDb = getHelper().getSharedPlanUserDao();
    				Dao<SharedPlanAlertRule, Integer> sharedPlanAlertRuleDb = getHelper().getSharedPlanAlertRuleDao();
    				Dao<SharedPlanDevice, Integer> sharedPlanDeviceDb = getHelper().getSharedPlanDeviceDao();
    				Dao<SharedPlanTriggeredAlert, Integer> sharedPlanTriggeredAlertDb = getHelper().getSharedPlanTriggeredAlertDao();
    				Dao<SharedPlanUsage, Integer> sharedPlanUsageDb = getHelper().getSharedPlanUsageDao();

    				// Get their records
    				SharedPlanPlanConfig sharedPlanPlanConfig = (sharedPlanPlanConfigDb.queryForEq("shared_plan_group_id", sharedPlanGroup)).get(0);
    				// All users of the group are loaded; which of them are deleted depends on
    				// deleteOnHostOnly below.
    				List<SharedPlanUser> sharedPlanUsers = sharedPlanUserDb.queryForEq("shared_plan_group_id",  sharedPlanGroup);
                    List<SharedPlanAlertRule> sharedPlanAlertRules = sharedPlanAlertRuleDb.queryForEq("shared_plan_plan_config_id", sharedPlanPlanConfig);
                    List<SharedPlanUsage> sharedPlanUsages = sharedPlanUsageDb.queryForEq("shared_plan_plan_config_id", sharedPlanPlanConfig);

                    // Alert rules, triggered alerts and usage records are always wiped
        			for (SharedPlanAlertRule sharedPlanAlertRule : sharedPlanAlertRules){
        				List<SharedPlanTriggeredAlert> sharedTriggeredAlerts = sharedPlanTriggeredAlertDb.queryForEq("shared_plan_alert_rule_id", sharedPlanAlertRule);
        				sharedPlanTriggeredAlertDb.delete(sharedTriggeredAlerts);
        				sharedPlanAlertRuleDb.delete(sharedPlanAlertRule);
        			}
        			
        			// Wipe all usage records of the plan
        			sharedPlanUsageDb.delete(sharedPlanUsages);
        			
        			for (SharedPlanUser user : sharedPlanUsers){
        				// Without deleteOnHostOnly every user goes; with it, only users with a
        				// non-empty server user id go, together with their devices.
        				if (!deleteOnHostOnly || !StringUtils.isEmpty(user.getServerUserId())){
        					List<SharedPlanDevice> sharedPlanDevices = sharedPlanDeviceDb.queryForEq("shared_plan_user_id", user);
        					sharedPlanDeviceDb.delete(sharedPlanDevices);
        					sharedPlanUserDb.delete(user);
        				}
        			}

        			// The plan and group are kept for deleteOnHostOnly, so the group survives with
        			// only its users that have no server user id.
        			if (!deleteOnHostOnly){
        				sharedPlanPlanConfigDb.delete(sharedPlanPlanConfig);
        				getHelper().getSharedPlanGroupDao().delete(sharedPlanGroup);
        			}
        			
                    Logger.format("<--> deleteSharedPlanGroup(%d)", sharedPlanGroupId);
    				return true;
    			}
            });

        }
        catch (Exception e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> deleteSharedPlanGroup(error [%s])", e.getMessage()));
        }
        
        return success;
    }
    
    /**
     * Returns every shared plan group, or the initial empty list on failure.
     */
    @Override
    public final List<SharedPlanGroup> fetchAllSharedPlanGroups(){
        List<SharedPlanGroup> sharedPlanGroups = new ArrayList<SharedPlanGroup>();
        try{
        sharedPlanGroups = getHelper().getSharedPlanGroupDao().queryForAll();

            Logger.format("<--> fetchAllSharedPlanGroups(=> [%d])", sharedPlanGroups.size());
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> fetchAllSharedPlanGroups(error [%s])", e.getMessage()));
        }

        return sharedPlanGroups;
    }

    /**
     * Inserts a shared plan user; true only for exactly one created row.
     */
    @Override
    public final boolean createSharedPlanUser(SharedPlanUser sharedPlanUser){
        boolean success = false;
        try{
        	int rowsChanged = getHelper().getSharedPlanUserDao().create(sharedPlanUser);
            success = (rowsChanged == 1);
            
            Logger.format("<--> createSharedPlanUser(%s)", sharedPlanUser.toString());
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> createSharedPlanUser(error [%s])", e.getMessage()));
        }

        return success;
    }
    
    /**
     * Success means the update did not throw; the number of changed rows is not checked, so an
     * unmatched id still returns true.
     */
    @Override
    public final boolean updateSharedPlanUser(SharedPlanUser sharedPlanUser){
        boolean success = false;
        try{
        	getHelper().getSharedPlanUserDao().update(sharedPlanUser);
            success = true;
            
            Logger.format("<--> updateSharedPlanUser(%s)", sharedPlanUser.toString());
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> updateSharedPlanUser(error [%s])", e.getMessage()));
        }

        return success;
    }
    
    /**
     * Deletes one user by id; devices of that user are not removed here.
     */
    @Override
    public final boolean deleteSharedPlanUser(SharedPlanUser sharedPlanUser){
        boolean success = false;
        try{
        	int rowsChanged = getHelper().getSharedPlanUserDao().delete(sharedPlanUser);
            success = (rowsChanged == 1);            
            Logger.format("<--> deleteSharedPlanUser(%s)", String.valueOf(success));
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> deleteSharedPlanUser(error [%s])", e.getMessage()));
        }

        return success;
    }    

    /**
     * Returns the users of the group, but null, not an empty list, when the query fails.
     */
    @Override
    public final List<SharedPlanUser> fetchSharedPlanUsers(SharedPlanGroup sharedPlanGroup){
        List<SharedPlanUser> sharedPlanUsers = null;
        try{
        	QueryBuilder<SharedPlanUser, Integer> queryBuilder = getHelper().getSharedPlanUserDao().queryBuilder();
        	queryBuilder.where().in("shared_plan_group_id", sharedPlanGroup);
        	sharedPlanUsers = queryBuilder.query();
            Logger.format("<--> fetchSharedPlanUser(%d => [%d])", sharedPlanGroup.getId(), sharedPlanUsers.size());
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> fetchSharedPlanUsers(error [%s])", e.getMessage()));
        }

        return sharedPlanUsers;
    }
    
    /**
     * Finds a user in the group by display name; a null name matches users whose display name is
     * null.
     */
    @Override
    public final SharedPlanUser fetchSharedPlanUserByGroupAndName(SharedPlanGroup sharedPlanGroup, String name){
        SharedPlanUser sharedPlanUser = null;
        try{
        	QueryBuilder<SharedPlanUser, Integer> queryBuilder = getHelper().getSharedPlanUserDao().queryBuilder();
            if (name != null){
            	// LIKE without added wildcards matches the whole name, so a name containing % or _
            	// acts as a pattern.
            	queryBuilder.where().in("shared_plan_group_id", sharedPlanGroup).and().like("display_name", name);
            }
            else{
            	queryBuilder.where().in("shared_plan_group_id", sharedPlanGroup).and().isNull("display_name");
            }
            
            sharedPlanUser = queryBuilder.queryForFirst();
            Logger.format("<--> fetchSharedPlanUserByGroupAndName(%d,%s => [%s])", sharedPlanGroup.getId(), name, (sharedPlanUser == null) ? "null" : sharedPlanUser.toString());
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> fetchSharedPlanUserByGroupAndName(error [%s])", e.getMessage()));
        }

        return sharedPlanUser;
    }

    /**
     * Inserts a shared plan device; true only for exactly one created row.
     */
    @Override
    public final boolean createSharedPlanDevice(SharedPlanDevice sharedPlanDevice){
        boolean success = false;
        try{
        	int rowsChanged = getHelper().getSharedPlanDeviceDao().create(sharedPlanDevice);
            success = (rowsChanged == 1);
            
            Logger.format("<--> createSharedPlanDevice(%s)", sharedPlanDevice.toString());
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> createSharedPlanDevice(error [%s])", e.getMessage()));
        }

        return success;
    }
    
    /**
     * Updates a device by id; true only when exactly one row changed.
     */
    @Override
    public final boolean updateSharedPlanDevice(SharedPlanDevice sharedPlanDevice){
        boolean success = false;
        try{
        	int rowsChanged = getHelper().getSharedPlanDeviceDao().update(sharedPlanDevice);
            success = (rowsChanged == 1);
            
            Logger.format("<--> updateSharedPlanDevice(%s)", sharedPlanDevice.toString());
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> updateSharedPlanDevice(error [%s])", e.getMessage()));
        }

        return success;
    }
    
    /**
     * Deletes one device by id; its usage rows are not removed here,
     * deleteSharedPlanUsageForDevice does that.
     */
    @Override
    public final boolean deleteSharedPlanDevice(SharedPlanDevice sharedPlanDevice){
        boolean success = false;
        try{
        	int rowsChanged = getHelper().getSharedPlanDeviceDao().delete(sharedPlanDevice);
            success = (rowsChanged == 1);
            
            Logger.format("<--> deleteSharedPlanDevice(%s)", sharedPlanDevice.toString());
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> deleteSharedPlanDevice(error [%s])", e.getMessage()));
        }

        return success;
    }
    
    /**
     * Finds a device by server_device_id across all groups; null when absent or on error.
     */
    @Override
    public final SharedPlanDevice fetchSharedPlanDevice(String uuid){
        SharedPlanDevice sharedPlanDevice = null;
        try{
        	QueryBuilder<SharedPlanDevice, Integer> queryBuilder = getHelper().getSharedPlanDeviceDao().queryBuilder();
            queryBuilder.where().eq("server_device_id", uuid);
            sharedPlanDevice = queryBuilder.queryForFirst();
            Logger.format("<--> fetchSharedPlanDevice(%s) => [%s]", uuid, (sharedPlanDevice == null) ? "null" :  sharedPlanDevice.toString());
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> fetchSharedPlanDevice(error [%s])", e.getMessage()));
        }

        return sharedPlanDevice;
    }
    
    /**
     * Finds a device by server id but only within groups owned by the subscriber, through a device
     * to user to group join.
     */
    @Override
    public final SharedPlanDevice fetchSharedPlanDeviceForMobileSubscriber(String uuid, MobileSubscriber mobileSubscriber){
        SharedPlanDevice sharedPlanDevice = null;
        try{
        	QueryBuilder<SharedPlanDevice, Integer> sharedPlanDeviceBuilder = getHelper().getSharedPlanDeviceDao().queryBuilder();
        	QueryBuilder<SharedPlanUser, Integer> sharedPlanUserBuilder = getHelper().getSharedPlanUserDao().queryBuilder();
        	QueryBuilder<SharedPlanGroup, Integer> sharedPlanGroupBuilder = getHelper().getSharedPlanGroupDao().queryBuilder();

        	// The filter sits on the innermost joined table, so only devices reachable from the
        	// subscriber's groups qualify.
        	sharedPlanGroupBuilder.where().eq("mobile_subscriber_id", mobileSubscriber);
        	sharedPlanUserBuilder.where().in("shared_plan_group_id", new ColumnArg("shared_plan_group", "id"));
            // The ColumnArg conditions compare the foreign keys with the joined tables' id columns
            // by name, tying each device to its user and each user to its group.
            sharedPlanDeviceBuilder.where().eq("server_device_id", uuid).and().in("shared_plan_user_id", new ColumnArg("shared_plan_user", "id"));

            // The nested join is built inside out: user joined to group, then device joined to
            // that.
            sharedPlanDevice = 
            		sharedPlanDeviceBuilder.join(sharedPlanUserBuilder.join(sharedPlanGroupBuilder)).queryForFirst();

            Logger.format("<--> fetchSharedPlanDeviceForMobileSubscriber(%s,%d) => [%s]", uuid, mobileSubscriber.getId(), (sharedPlanDevice == null) ? "null" :  sharedPlanDevice.toString());
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> fetchSharedPlanDeviceForMobileSubscriber(error [%s])", e.getMessage()));
        }

        return sharedPlanDevice;
    }
    
    /**
     * Returns the devices of every user in the group through a device to user join; null when the
     * query fails.
     */
    @Override
    public final List<SharedPlanDevice> fetchSharedPlanDevices(SharedPlanGroup sharedPlanGroup){
        List<SharedPlanDevice> sharedPlanDevices = null;
        try{
        	QueryBuilder<SharedPlanDevice, Integer> sharedPlanDeviceBuilder = getHelper().getSharedPlanDeviceDao().queryBuilder();
        	QueryBuilder<SharedPlanUser, Integer> sharedPlanUserBuilder = getHelper().getSharedPlanUserDao().queryBuilder();

        	sharedPlanUserBuilder.where().eq("shared_plan_group_id", sharedPlanGroup);
        	sharedPlanDeviceBuilder.where().in("shared_plan_user_id", new ColumnArg("shared_plan_user", "id"));

            sharedPlanDevices = sharedPlanDeviceBuilder.join(sharedPlanUserBuilder).query();

            Logger.format("<--> fetchSharedPlanDevices(%s => [%d])", sharedPlanGroup.getId(), (sharedPlanDevices == null) ? 0: sharedPlanDevices.size());
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> fetchSharedPlanDevices(error [%s])", e.getMessage()));
        }

        return sharedPlanDevices;
    }

    /**
     * Inserts a shared plan config and notifies plan listeners whenever no exception occurs.
     */
    @Override
    public final boolean createSharedPlanPlanConfig(SharedPlanPlanConfig sharedPlanPlanConfig){
        boolean success = false;
        try{
        	int rowsChanged = getHelper().getSharedPlanPlanConfigDao().create(sharedPlanPlanConfig);
            success = (rowsChanged == 1);
            
            Logger.format("<--> createSharedPlanPlanConfig(%s)", sharedPlanPlanConfig.toString());
            getHelper().notifyPlanConfigChanged(sharedPlanPlanConfig);
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> createSharedPlanPlanConfig(error [%s])", e.getMessage()));
        }

        return success;
    }

    /**
     * Updates a shared plan config, clears the helper's caches and notifies plan listeners.
     */
    @Override
    public final boolean updateSharedPlanPlanConfig(SharedPlanPlanConfig sharedPlanPlanConfig){
        boolean success = false;
        try{
        	int rowsChanged = getHelper().getSharedPlanPlanConfigDao().update(sharedPlanPlanConfig);
            success = (rowsChanged == 1);
            
            Logger.format("<--> updateSharedPlanPlanConfig(%s)", sharedPlanPlanConfig.toString());
            
			// Caches are cleared before notifying so listeners that read usage totals compute them
			// under the new plan.
			getHelper().clearCaches();
            getHelper().notifyPlanConfigChanged(sharedPlanPlanConfig);
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> updateSharedPlanPlanConfig(error [%s])", e.getMessage()));
        }

        return success;
    }
    
    /**
     * Returns the shared plan configs of groups owned by the subscriber, through a config to group
     * join; an empty list on failure.
     */
    @Override
    public final List<SharedPlanPlanConfig> fetchSharedPlanPlansForMobileSubscriber(MobileSubscriber mobileSubscriber){
        List<SharedPlanPlanConfig> sharedPlanPlanConfigs = new ArrayList<SharedPlanPlanConfig>();
        try{
        	QueryBuilder<SharedPlanPlanConfig, Integer> sharedPlanPlanConfigBuilder = getHelper().getSharedPlanPlanConfigDao().queryBuilder();
        	QueryBuilder<SharedPlanGroup, Integer> sharedPlanGroupBuilder = getHelper().getSharedPlanGroupDao().queryBuilder();

        	sharedPlanGroupBuilder.where().in("mobile_subscriber_id", mobileSubscriber);
        	sharedPlanPlanConfigBuilder.where().in("shared_plan_group_id", new ColumnArg("shared_plan_group", "id"));
            sharedPlanPlanConfigs = sharedPlanPlanConfigBuilder.join(sharedPlanGroupBuilder).query();

            Logger.format("<--> fetchSharedPlanPlansForMobileSubscriber(%d => [%d])", mobileSubscriber.getId(), sharedPlanPlanConfigs.size());
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> fetchSharedPlanPlansForMobileSubscriber(error [%s])", e.getMessage()));
        }

        return sharedPlanPlanConfigs;
    }
    
    /**
     * True when a shared plan config with this id exists; an error gives false, like absence.
     */
    @Override
    public final boolean checkSharedPlanPlanConfigExistence(SharedPlanPlanConfig sharedPlanPlanConfig) {
        SharedPlanPlanConfig result = null;
        try {
        	QueryBuilder<SharedPlanPlanConfig, Integer> queryBuilder = getHelper().getSharedPlanPlanConfigDao().queryBuilder();
        	queryBuilder.where().eq("id", sharedPlanPlanConfig.getId());
        	result = queryBuilder.queryForFirst();
            
            Logger.format("<--> checkForSharedPlanPlanConfigExistence(%d => [%s])", 
            		sharedPlanPlanConfig.getId(), String.valueOf(result != null));
        } 
        catch (SQLException e) {
            Logger.logFault("PersistentStoreManager", Logger.format("<--> checkForSharedPlanPlanConfigExistence(error [%s])", e.getMessage()));
        }
        
        return result != null;
    }
    
    /**
     * Inserts a shared plan usage row; true only for exactly one created row.
     */
    @Override
    public final boolean createSharedPlanUsage(SharedPlanUsage sharedPlanUsage){
        boolean success = false;
        try{
        	int rowsChanged = getHelper().getSharedPlanUsageDao().create(sharedPlanUsage);
            success = (rowsChanged == 1);
            
            Logger.format("<--> createSharedPlanUsage(%s)", sharedPlanUsage.toString());
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> createSharedPlanUsage(error [%s])", e.getMessage()));
        }

        return success;
    }
    
    /**
     * Updates a shared plan usage row by id; true only when exactly one row changed.
     */
    @Override
    public final boolean updateSharedPlanUsage(SharedPlanUsage sharedPlanUsage){
        boolean success = false;
        try{
        	int rowsChanged = getHelper().getSharedPlanUsageDao().update(sharedPlanUsage);
            success = (rowsChanged == 1);
            
            Logger.format("<--> updateSharedPlanUsage(%s)",sharedPlanUsage.toString());
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> updateSharedPlanUsage(error [%s])", e.getMessage()));
        }

        return success;
    }
    
    /**
     * Deletes all usage rows of a shared plan; success means the delete ran, even if no rows
     * matched.
     */
    @Override
    public final boolean deleteSharedPlanUsageForPlan(SharedPlanPlanConfig sharedPlanPlanConfig){
        boolean success = false;
        try{
        	DeleteBuilder<SharedPlanUsage, Integer> deleteBuilder = getHelper().getSharedPlanUsageDao().deleteBuilder();
        	deleteBuilder.where().eq("shared_plan_plan_config_id", sharedPlanPlanConfig);
            int rowsChanged = deleteBuilder.delete();
            success = true;
            
            Logger.format("<--> deleteSharedPlanUsageForPlan(%d)", rowsChanged);
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> deleteSharedPlanUsageForPlan(error [%s])", e.getMessage()));
        }

        return success;
    }
    
    /**
     * Deletes all usage rows of one device; success means the delete ran, even if no rows matched.
     */
    @Override
    public final boolean deleteSharedPlanUsageForDevice(SharedPlanDevice sharedPlanDevice){
        boolean success = false;
        try{
        	DeleteBuilder<SharedPlanUsage, Integer> deleteBuilder = getHelper().getSharedPlanUsageDao().deleteBuilder();
        	deleteBuilder.where().eq("shared_plan_device_id", sharedPlanDevice);
            int rowsChanged = deleteBuilder.delete();
            success = true;
            
            Logger.format("<--> deleteSharedPlanUsageForDevice(%d)", rowsChanged);
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> deleteSharedPlanUsageForDevice(error [%s])", e.getMessage()));
        }

        return success;
    }
    
    /**
     * Finds the usage row of a device whose timestamp equals startDate exactly; a row at any other
     * time in the same period is not found.
     */
    @Override
    public final SharedPlanUsage fetchSharedPlanUsage(long startDate, SharedPlanDevice sharedPlanDevice){
        SharedPlanUsage sharedPlanUsage= null;
        try{
        	QueryBuilder<SharedPlanUsage, Integer> queryBuilder = getHelper().getSharedPlanUsageDao().queryBuilder();
            queryBuilder.where().eq("timestamp", new Date(startDate)).and().eq("shared_plan_device_id", sharedPlanDevice);
            sharedPlanUsage = queryBuilder.queryForFirst();

            Logger.format("<--> fetchSharedPlanUsage(%d,%d => [%s])", startDate, sharedPlanDevice.getId(), (sharedPlanUsage == null) ? "null": sharedPlanUsage.toString());
        } 
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> fetchSharedPlanUsage(error [%s])", e.getMessage()));
        }

        return sharedPlanUsage;
    }
    
    /**
     * Sums the usage column for every device of every user in the group within the half-open
     * range; 0 when there are no rows or on error.
     */
    @Override
    public final long fetchTotalSharedPlanUsageForGroup(long startDate, long endDate, SharedPlanGroup sharedPlanGroup){
        long totalUsage= 0;
        try{
        	Dao<SharedPlanUsage, Integer> sharedPlanUsageDao = getHelper().getSharedPlanUsageDao();
            QueryBuilder<SharedPlanUsage, Integer> usageQueryBuilder = sharedPlanUsageDao.queryBuilder();
            QueryBuilder<SharedPlanDevice, Integer> deviceQueryBuilder = getHelper().getSharedPlanDeviceDao().queryBuilder();
            QueryBuilder<SharedPlanUser, Integer> userQueryBuilder = getHelper().getSharedPlanUserDao().queryBuilder();
            
            // The group filter is applied on the user table and reaches the usage rows through the
            // user and device joins.
            userQueryBuilder.where().eq("shared_plan_group_id", sharedPlanGroup);
            
            deviceQueryBuilder.where().in("shared_plan_user_id", new ColumnArg("shared_plan_user", "id"));
        	usageQueryBuilder.where().in("shared_plan_device_id", new ColumnArg("shared_plan_device", "id")).
        		and().ge("timestamp", new Date(startDate)).and().lt("timestamp", new Date(endDate));
        	
        	// do a join query
            usageQueryBuilder.join(deviceQueryBuilder.join(userQueryBuilder)).selectRaw("SUM(usage)");
            // The prepared statement is run as a raw query so the SUM comes back as a string; a
            // null sum, from no rows, leaves the total at 0.
            GenericRawResults<String[]> queryResults = sharedPlanUsageDao.queryRaw(usageQueryBuilder.prepareStatementString());

            String[] resultColumns = queryResults.getFirstResult();
            if (resultColumns != null && resultColumns[0] != null){
                totalUsage += Long.parseLong(resultColumns[0]);
            }

            Logger.format("<--> fetchTotalSharedPlanUsageForGroup(%d,%d,%d => [%d])", startDate, endDate, sharedPlanGroup.getId(), totalUsage);
        } 
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> fetchTotalSharedPlanUsageForGroup(error [%s])", e.getMessage()));
        }

        return totalUsage;
    }
        
    /**
     * Sums the usage of every device of one user in the half-open range by joining usage to
     * device.
     */
    @Override
    public final long fetchTotalSharedPlanUsageForUser(long startDate, long endDate, SharedPlanUser sharedPlanUser){
        long totalUsage= 0;
        try{
        	Dao<SharedPlanUsage, Integer> sharedPlanUsageDao = getHelper().getSharedPlanUsageDao();
            QueryBuilder<SharedPlanUsage, Integer> usageQueryBuilder = sharedPlanUsageDao.queryBuilder();
            QueryBuilder<SharedPlanDevice, Integer> deviceQueryBuilder = getHelper().getSharedPlanDeviceDao().queryBuilder();
            
            deviceQueryBuilder.where().eq("shared_plan_user_id", sharedPlanUser);
        	usageQueryBuilder.where().in("shared_plan_device_id", new ColumnArg("shared_plan_device", "id")).
        		and().ge("timestamp", new Date(startDate)).and().lt("timestamp", new Date(endDate));
        	
        	// do a join query
            usageQueryBuilder.join(deviceQueryBuilder).selectRaw("SUM(usage)");
            GenericRawResults<String[]> queryResults = sharedPlanUsageDao.queryRaw(usageQueryBuilder.prepareStatementString());

            String[] resultColumns = queryResults.getFirstResult();
            if (resultColumns != null && resultColumns[0] != null){
                totalUsage += Long.parseLong(resultColumns[0]);
            }

            Logger.format("<--> fetchTotalSharedPlanUsageForUser(%d,%d,%d => [%d])", startDate, endDate, sharedPlanUser.getId(), totalUsage);
        } 
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> fetchTotalSharedPlanUsageForUser(error [%s])", e.getMessage()));
        }

        return totalUsage;
    }
        
    /**
     * Sums one device's usage in the half-open range without any join; 0 when no rows match.
     */
    @Override
    public final long fetchTotalSharedPlanUsageForDevice(long startDate, long endDate, SharedPlanDevice sharedPlanDevice){
        long totalUsage= 0;
        try{
        	Dao<SharedPlanUsage, Integer> sharedPlanUsageDao = getHelper().getSharedPlanUsageDao();
            QueryBuilder<SharedPlanUsage, Integer> usageQueryBuilder = sharedPlanUsageDao.queryBuilder();
            
            // Start inclusive and end exclusive, so ranges split at the same instant add up
            // without double counting.
            usageQueryBuilder.where().ge("timestamp", new Date(startDate)).and().lt("timestamp", new Date(endDate)).
            	and().in("shared_plan_device_id", sharedPlanDevice); 
            usageQueryBuilder.selectRaw("SUM(usage)");
            
            GenericRawResults<String[]> queryResults = sharedPlanUsageDao.queryRaw(usageQueryBuilder.prepareStatementString());

            String[] resultColumns = queryResults.getFirstResult();
            if (resultColumns != null && resultColumns[0] != null){
                totalUsage += Long.parseLong(resultColumns[0]);
            }

            Logger.format("<--> fetchTotalSharedPlanUsageForDevice(%d,%d,%d => [%d])", 
            		startDate, endDate, sharedPlanDevice.getId(), totalUsage);
        } 
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> fetchTotalSharedPlanUsageForDevice(error [%s])", e.getMessage()));
        }

        return totalUsage;
    }
    
    /**
     * Inserts a shared plan rule and notifies listeners whenever no exception occurs.
     */
    @Override
    public final boolean createSharedPlanAlertRule(final SharedPlanAlertRule sharedPlanAlertRule){
        boolean success = false;
        try{
            int rowsChanged = getHelper().getSharedPlanAlertRuleDao().create(sharedPlanAlertRule);
            success = (rowsChanged == 1);        
            Logger.format("<--> createSharedPlanAlertRule(%s)", sharedPlanAlertRule.toString());
            
            getHelper().notifyAlertRuleChanged(sharedPlanAlertRule);
        } 
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> createSharedPlanAlertRule(error [%s])", e.getMessage()));
        }

        return success;
    }
    
    /**
     * Updates a shared plan rule and notifies listeners whenever no exception occurs.
     */
    @Override
    public final boolean updateSharedPlanAlertRule(final SharedPlanAlertRule sharedPlanAlertRule){
        boolean success = false;
        try{
        	int rowsChanged = getHelper().getSharedPlanAlertRuleDao().update(sharedPlanAlertRule);
            success = (rowsChanged == 1);
            
            Logger.format("<--> updateSharedPlanAlertRule(%s)", sharedPlanAlertRule.toString());
            getHelper().notifyAlertRuleChanged(sharedPlanAlertRule);
        } 
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> updateSharedPlanAlertRule(error [%s])", e.getMessage()));
        }

        return success;
    }
    
    /**
     * Deletes a shared rule's triggered alerts and then the rule in one transaction; true only
     * when exactly one rule row was removed.
     */
    @Override
    public final boolean deleteSharedPlanAlertRule(final SharedPlanAlertRule sharedPlanAlertRule){
        boolean success = false;
        try{
        	// Wipe alert rules and triggered alerts within a transaction
        	success = TransactionManager.callInTransaction(getHelper().getConnectionSource(), new Callable<Boolean>(){
        		@Override
				public Boolean call() throws Exception {
        			// Delete all triggered alerts
        			DeleteBuilder<SharedPlanTriggeredAlert, Integer> deleteTriggeredDb = getHelper().getSharedPlanTriggeredAlertDao().deleteBuilder();
        			// Triggered alerts go first because they reference the rule.
        			deleteTriggeredDb.where().eq("shared_plan_alert_rule_id", sharedPlanAlertRule);
        			int numTriggeredAlertsDeleted = deleteTriggeredDb.delete();
        			
                    // Delete the alert rule
        			int numAlertRulesDeleted = getHelper().getSharedPlanAlertRuleDao().delete(sharedPlanAlertRule);

                    Logger.format("<--> deleteSharedPlanAlertRule(Id [%d] => TriggeredAlerts [%d], Rule [%d])", 
                    		sharedPlanAlertRule.getId(), numTriggeredAlertsDeleted, numAlertRulesDeleted);
                    
            		getHelper().notifyAlertRuleChanged(sharedPlanAlertRule);
                    return (numAlertRulesDeleted == 1);     			
        		}
            });
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> deleteSharedPlanAlertRule(Id [%d], Error [%s])", 
                    sharedPlanAlertRule.getId(), e.getMessage()));
        }
        
        return success;
    }
    
    /**
     * Returns the shared rules of every shared plan owned by the subscriber, through a rule to
     * config to group join.
     */
    @Override
    public final List<SharedPlanAlertRule> fetchSharedPlanAlertRulesForMobileSubscriber(MobileSubscriber mobileSubscriber)  {
        List<SharedPlanAlertRule> sharedPlanAlertRules = new ArrayList<SharedPlanAlertRule>();
        try{
        	QueryBuilder<SharedPlanAlertRule, Integer> sharedPlanAlertRuleBuilder = getHelper().getSharedPlanAlertRuleDao().queryBuilder();
        	QueryBuilder<SharedPlanPlanConfig, Integer> sharedPlanPlanConfigBuilder = getHelper().getSharedPlanPlanConfigDao().queryBuilder();
        	QueryBuilder<SharedPlanGroup, Integer> sharedPlanGroupBuilder = getHelper().getSharedPlanGroupDao().queryBuilder();

        	sharedPlanGroupBuilder.where().eq("mobile_subscriber_id", mobileSubscriber);
        	sharedPlanPlanConfigBuilder.where().in("shared_plan_group_id", new ColumnArg("shared_plan_group", "id"));
            sharedPlanAlertRuleBuilder.where().in("shared_plan_plan_config_id", new ColumnArg("shared_plan_plan_config", "id"));
            
            sharedPlanAlertRules = sharedPlanAlertRuleBuilder.join(sharedPlanPlanConfigBuilder.join(sharedPlanGroupBuilder)).query();

            Logger.format("<--> fetchSharedPlanAlertRulesForMobileSubscriber(%d => [%d])", 
            		mobileSubscriber.getId(), sharedPlanAlertRules.size());
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> fetchSharedPlanAlertRulesForMobileSubscriber(error [%s])", e.getMessage()));
        }

        return sharedPlanAlertRules;    	
    }

    /**
     * Returns the rules attached to the given shared plan config, or an empty list on failure.
     */
    @Override
    public final List<SharedPlanAlertRule> fetchSharedPlanAlertRulesForSharedPlanConfig(SharedPlanPlanConfig sharedPlanPlanConfig){
    	List<SharedPlanAlertRule> sharedPlanAlertRules = new ArrayList<SharedPlanAlertRule>();
        try{
        	QueryBuilder<SharedPlanAlertRule, Integer> queryBuilder = getHelper().getSharedPlanAlertRuleDao().queryBuilder();
        	queryBuilder.where().eq("shared_plan_plan_config_id", sharedPlanPlanConfig);
        	sharedPlanAlertRules = queryBuilder.query();
            Logger.format("<--> fetchSharedPlanAlertRulesForSharedPlanConfig(%d => [%d])", sharedPlanPlanConfig.getId(), sharedPlanAlertRules.size());
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> fetchSharedPlanAlertRulesForSharedPlanConfig(error [%s])", e.getMessage()));
        }

        return sharedPlanAlertRules;
    }
    
    /**
     * Returns the first rule of the shared plan with exactly this name; null when none matches or
     * on error.
     */
    @Override
    public final SharedPlanAlertRule fetchSharedPlanAlertRuleByName(SharedPlanPlanConfig sharedPlan, String ruleName){
        SharedPlanAlertRule sharedPlanAlertRule = null;
        try{
        	QueryBuilder<SharedPlanAlertRule, Integer> queryBuilder = getHelper().getSharedPlanAlertRuleDao().queryBuilder();
            queryBuilder.where().eq("shared_plan_plan_config_id", sharedPlan).and().eq("name", ruleName);
            sharedPlanAlertRule = queryBuilder.queryForFirst();
            Logger.format("<--> fetchSharedPlanAlertRuleForSharedPlanConfigByName(%d,%s => [%s])", sharedPlan.getId(), ruleName, (sharedPlanAlertRule == null) ? "null" : sharedPlanAlertRule.toString());
        } 
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> fetchSharedPlanAlertRuleForSharedPlanConfigByName(error [%s])", e.getMessage()));
        }

        return sharedPlanAlertRule;    	
    }
    
    /**
     * Inserts a shared triggered alert and notifies listeners whenever no exception occurs.
     */
    @Override
    public final boolean createSharedPlanTriggeredAlert(final SharedPlanTriggeredAlert sharedPlanTriggeredAlert){
        boolean success = false;
        try{
        	int rowsChanged = getHelper().getSharedPlanTriggeredAlertDao().create(sharedPlanTriggeredAlert);
            success = (rowsChanged == 1);

            Logger.format("<--> createSharedPlanTriggeredAlert(%s)", sharedPlanTriggeredAlert.toString());
            getHelper().notifyTriggeredAlert(sharedPlanTriggeredAlert);
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> createSharedPlanTriggeredAlert(error [%s])", e.getMessage()));
        }

        return success;
    }
    
    /**
     * Deletes one shared triggered alert by id; no listener is notified.
     */
    @Override
    public final boolean deleteSharedPlanTriggeredAlert(final SharedPlanTriggeredAlert sharedPlanTriggeredAlert){
        boolean success = false;
        try{            
        	int rowsChanged = getHelper().getSharedPlanTriggeredAlertDao().delete(sharedPlanTriggeredAlert);
            success = (rowsChanged == 1);

            Logger.format("<--> deleteSharedPlanTriggeredAlert(%s)", sharedPlanTriggeredAlert.toString());
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> deleteSharedPlanTriggeredAlert(error [%s])", e.getMessage()));
        }

        return success;
    }

    /**
     * Updates a shared triggered alert and notifies listeners whenever no exception occurs.
     */
    @Override
    public final boolean updateSharedPlanTriggeredAlert(final SharedPlanTriggeredAlert sharedPlanTriggeredAlert){
        boolean success = false;
        try{            
        	int rowsChanged = getHelper().getSharedPlanTriggeredAlertDao().update(sharedPlanTriggeredAlert);
            success = (rowsChanged == 1);

            Logger.format("<--> updateSharedPlanTriggeredAlert(%s)", sharedPlanTriggeredAlert.toString());
            getHelper().notifyTriggeredAlert(sharedPlanTriggeredAlert);
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> updateSharedPlanTriggeredAlert(error [%s])", e.getMessage()));
        }

        return success;
    }

    /**
     * Returns a shared rule's triggered alerts with start inclusive and end exclusive.
     */
    @Override
    public final List<SharedPlanTriggeredAlert> fetchSharedPlanTriggeredAlertsByDateRange(final SharedPlanAlertRule sharedPlanAlertRule, final long startDate, final long endDate){
    	List<SharedPlanTriggeredAlert> sharedPlanTriggeredAlerts = new ArrayList<SharedPlanTriggeredAlert>();
        try{        	
        	QueryBuilder<SharedPlanTriggeredAlert, Integer> queryBuilder = getHelper().getSharedPlanTriggeredAlertDao().queryBuilder();
        	queryBuilder.where().eq("shared_plan_alert_rule_id", sharedPlanAlertRule).and()
        		.ge("timestamp", new Date(startDate)).and().lt("timestamp", new Date(endDate));
        	sharedPlanTriggeredAlerts = queryBuilder.query();
            
            Logger.format("<--> fetchSharedPlanTriggeredAlertsForSharedPlanAlertRuleByDateRange(%d,%d,%d => [%d])", 
            		sharedPlanAlertRule.getId(), startDate, endDate, sharedPlanTriggeredAlerts.size());
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> fetchSharedPlanTriggeredAlertsForSharedPlanAlertRuleByDateRange(error [%s])", e.getMessage()));
        }

        return sharedPlanTriggeredAlerts;
    }
    
    /**
     * Returns every shared triggered alert not yet acknowledged, across all shared rules.
     */
    @Override
    public final List<SharedPlanTriggeredAlert> fetchUnacknowledgedSharedPlanTriggeredAlerts(){
    	List<SharedPlanTriggeredAlert> alerts = new ArrayList<SharedPlanTriggeredAlert>();
        try{
        	QueryBuilder<SharedPlanTriggeredAlert, Integer> queryBuilder = getHelper().getSharedPlanTriggeredAlertDao().queryBuilder();
            queryBuilder.where().eq("acknowledged", false);
            alerts = queryBuilder.query();
            
            Logger.format("<--> fetchAllUnacknowledgedSharedPlanTriggeredAlerts([%d])", alerts.size());
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> fetchAllUnacknowledgedSharedPlanTriggeredAlerts(error [%s])", e.getMessage()));
        }
        
        return alerts;
    }

    /**
     * Removes all alert rules and triggered alerts of a plan in one transaction. For a private
     * plan moving to a shared one, rules whose names end in the two legacy plan rule names are
     * first copied onto the shared plan config.
     */
    @Override
    public final boolean wipeAlertsForPlanConfig(final IPlanConfig targetPlanConfig, final boolean isPlanShared, 
    		final IPlanConfig sharedPlanConfig){
        boolean success = false;
        try{
        	// Wipe alert rules and triggered alerts within a transaction
        	success = TransactionManager.callInTransaction(getHelper().getConnectionSource(), new Callable<Boolean>(){
        		@Override
				public Boolean call() throws Exception {
        			// The branch follows the target plan's own shared flag, so the same call
        			// clears either private or shared alert tables.
        			if (!targetPlanConfig.getIsShared()){
        				// Initialize the AlertRule and TriggeredAlert daos
        				Dao<AlertRule, Integer> alertRuleDb = getHelper().getAlertRuleDao();
        				Dao<TriggeredAlert, Integer> triggeredAlertDb = getHelper().getTriggeredAlertDao();

        				List<AlertRule> alertRules = alertRuleDb.queryBuilder().where().eq("plan_config_id", targetPlanConfig).query();
        				List<AlertRule> alertRulesToRestore = new ArrayList<AlertRule>();

        				for (AlertRule alertRule : alertRules){
        					// Only when isPlanShared is set; e.g. a rule named with the lower
        					// legacy plan rule name as suffix is kept for copying, while any other
        					// rule is just deleted.
        					if (isPlanShared && (alertRule.getRuleName().endsWith(PlanRule.LEGACY_RULE_PLAN_LOWER.getRuleName()) || 
		                		alertRule.getRuleName().endsWith(PlanRule.LEGACY_RULE_PLAN_UPPER.getRuleName()))){
                    		alertRulesToRestore.add(alertRule);
                    	}

                        // Triggered alerts of every rule are removed, including the rules kept for
                        // copying, since copies start without history.
                        DeleteBuilder<TriggeredAlert, Integer> deleteTriggeredDb = triggeredAlertDb.deleteBuilder();
                        deleteTriggeredDb.where().eq("alert_rule_id", alertRule);

                        deleteTriggeredDb.delete();
                    }
                    
        			// sharedPlanConfig is only read when there are rules to restore, which
        			// requires isPlanShared, so it is not dereferenced otherwise.
        			if (alertRulesToRestore.size()> 0){
        				// Copies are made only when the target config really is shared; the cast
        				// below depends on this check.
        				if (sharedPlanConfig.getIsShared()){
           				// Initialize the SharedPlanAlertRule daos
           				Dao<SharedPlanAlertRule, Integer> sharedPlanAlertRuleDao = getHelper().getSharedPlanAlertRuleDao();

           				// Each copy is built from the private rule by the SharedPlanAlertRule
           				// constructor and attached to the shared config.
           				for (AlertRule alertRule : alertRulesToRestore){
	        					// Add the rules to the shared plan
	        					sharedPlanAlertRuleDao.create(new SharedPlanAlertRule((SharedPlanPlanConfig) sharedPlanConfig, alertRule));	
	        				}
        				}	         
        			}
                    
        			// Delete all the alert rules
                    DeleteBuilder<AlertRule, Integer> deleteAlertsDb = alertRuleDb.deleteBuilder();
                    // All of the plan's private rules are deleted, including those just copied.
                    deleteAlertsDb.where().eq("plan_config_id", targetPlanConfig);
                    deleteAlertsDb.delete();
        			}
        			else{
        				// Initialize the SharedPlanAlertRule and SharedPlanTriggeredAlert daos
        				Dao<SharedPlanAlertRule, Integer> sharedPlanAlertRuleDb = getHelper().getSharedPlanAlertRuleDao();
        				Dao<SharedPlanTriggeredAlert, Integer> sharedPlanTriggeredAlertDb = getHelper().getSharedPlanTriggeredAlertDao();

        				// In the shared branch, the target config's id is matched against
        				// shared_plan_plan_config_id.
        				List<SharedPlanAlertRule> alertRules = sharedPlanAlertRuleDb.queryBuilder().where().eq("shared_plan_plan_config_id", targetPlanConfig).query();
        				for (SharedPlanAlertRule alertRule : alertRules){
        					DeleteBuilder<SharedPlanTriggeredAlert, Integer> deleteTriggeredDb = sharedPlanTriggeredAlertDb.deleteBuilder();
                            deleteTriggeredDb.where().eq("shared_plan_alert_rule_id", alertRule);

                            deleteTriggeredDb.delete();
        				}
        				
                        // Delete all the alert rules
                        DeleteBuilder<SharedPlanAlertRule, Integer> deleteAlertsDb = sharedPlanAlertRuleDb.deleteBuilder();
                        deleteAlertsDb.where().eq("shared_plan_plan_config_id", targetPlanConfig);

                        deleteAlertsDb.delete();
        			}
        			
	                return true;        			
        		}
            });        
        }
        catch (Exception e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> wipeAlertsAndTriggeredAlertsForPlanConfig(error [%s])", e.getMessage()));
        }
        
        return success;    	        
    }
    
    /**
     * Inserts a zero-rated app rule and then reloads the cached rule list of its plan, so the
     * cache holds the new rule.
     */
    public final boolean createZeroRatedApp(ZeroRatedAppRule newZeroRatedAppRule)
    {
    	boolean success = false;
        try{
			PlanConfig planConfig = newZeroRatedAppRule.getPlanConfig();

			int rowsChanged = getHelper().getZeroRatedAppRuleDao().create(newZeroRatedAppRule);
			success = (rowsChanged == 1);

            // The cache refresh runs whenever no exception occurred, even if the row count was not
            // one.
            refreshZeroRatedAppRulesMap(planConfig);
            Logger.format("<--> createZeroRatedApp(%s)", newZeroRatedAppRule.getApp());
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> createZeroRatedApp(error [%s])", e.getMessage()));
        }
        
        return success;
    }
    
	/**
	 * Scans the plan's cached rules and returns the first whose app uid equals the given app's
	 * uid, or null.
	 */
	@Override
	public final ZeroRatedAppRule fetchZeroRatedAppRuleForApp(App app, PlanConfig planConfig)
	{
		List<ZeroRatedAppRule> zeroRatedAppRules = fetchZeroRatedAppRules(planConfig);
		
		for (ZeroRatedAppRule zeroRatedAppRule : zeroRatedAppRules)
		{
			// Comparison is by uid only, so any app object carrying the same uid matches.
			if (zeroRatedAppRule.getApp().getUid() == app.getUid())
			{
				return zeroRatedAppRule;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the plan's zero-rated app rules from the helper-owned cache, loading them from the
	 * table on a miss; an empty list on failure, which is not cached.
	 */
	public final List<ZeroRatedAppRule> fetchZeroRatedAppRules(PlanConfig planConfig)
	{
    	List<ZeroRatedAppRule> zeroRatedAppRules = null;
    	
        try{	
        	
            new StringBuilder("fetchAllZeroRatedAppRulesForPlanConfig. PlanConfig: ").append(planConfig);
        	// The map belongs to the helper and is keyed by the plan config object as that map
        	// compares keys.
        	final Map<PlanConfig, List<ZeroRatedAppRule>> zeroRatedAppRuleInfoMap = databaseHelper.getZeroRatedAppRules();

            // Enter critical section
        	synchronized(this)
        	{
        		// Lookup and load happen under this object's lock so two threads missing at once
        		// do not both query and overwrite the entry.
        		zeroRatedAppRules = zeroRatedAppRuleInfoMap.get(planConfig);
            	if (zeroRatedAppRules == null)
        		{
					QueryBuilder<ZeroRatedAppRule, Integer> queryBuilder = getHelper().getZeroRatedAppRuleDao().queryBuilder();
					queryBuilder.where().in("plan_config_id", planConfig);
					zeroRatedAppRules = queryBuilder.query();
					
					// The same list object is handed to every later caller until the entry is
					// removed by refreshZeroRatedAppRulesMap.
					zeroRatedAppRuleInfoMap.put(planConfig, zeroRatedAppRules);
        			
        			Logger.format("<--> fetchAllZeroRatedAppRulesForPlanConfig(planConfig [%d] > [%d])", planConfig.getId(), zeroRatedAppRules.size());	
        		}        		
        	}
			// Leave critical section
        }
        catch (SQLException e){
        	// On failure a fresh empty list is returned and the map is left unchanged, so the next
        	// call tries the query again.
        	zeroRatedAppRules = new ArrayList<ZeroRatedAppRule>();
            Logger.logFault("PersistentStoreManager", Logger.format("<--> fetchAllZeroRatedAppRulesForPlanConfig(SQLException [%s])", e.getMessage()));
        }
        catch (Exception e){
        	zeroRatedAppRules = new ArrayList<ZeroRatedAppRule>();
            Logger.logFault("PersistentStoreManager", Logger.format("<--> fetchAllZeroRatedAppRulesForPlanConfig(error [%s])", e.getMessage()));
        }
        
        return zeroRatedAppRules;	
	}
	
    /**
     * Updates a zero-rated app rule and reloads its plan's cached list.
     */
    public final boolean updateZeroRatedApp(ZeroRatedAppRule zeroRatedAppRule)
    {
    	boolean success = false;
        try{
        	PlanConfig planConfig = zeroRatedAppRule.getPlanConfig();
        	int rowsChanged = getHelper().getZeroRatedAppRuleDao().update(zeroRatedAppRule);
            success = (rowsChanged == 1);

            refreshZeroRatedAppRulesMap(planConfig);
            Logger.format("<--> updateZeroRatedApp(%s)", zeroRatedAppRule.getApp());
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> updateZeroRatedApp(error [%s])", e.getMessage()));
        }

        return success;
    }
    
	/**
	 * Deletes a zero-rated app rule and reloads its plan's cached list.
	 */
	public final boolean deleteZeroRatedApp(ZeroRatedAppRule zeroRatedAppRule)
	{
		boolean success = false;
        try{	
        	PlanConfig planConfig = zeroRatedAppRule.getPlanConfig();
        	int rowsChanged = getHelper().getZeroRatedAppRuleDao().delete(zeroRatedAppRule);
            success = (rowsChanged == 1);

            refreshZeroRatedAppRulesMap(planConfig);
            Logger.format("<--> deleteZeroRatedApp(%s)", zeroRatedAppRule.getApp());
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> deleteZeroRatedApp(%s, error [%s])", 
            		zeroRatedAppRule.getApp(), e.getMessage()));
        }

        return success;
	}
	
	/**
	 * Deletes all zero-rated app rules of a plan in one transaction and reloads its cache inside
	 * that transaction.
	 */
	@Override
    public final boolean deleteZeroRatedAppRulesForPlanConfig(final PlanConfig planConfig){
        boolean success = false;
        try{
        	// Wipe zero-rated app rules within a transaction
        	success = TransactionManager.callInTransaction(getHelper().getConnectionSource(), new Callable<Boolean>(){
        		@Override
				public Boolean call() throws Exception {
    				Dao<ZeroRatedAppRule, Integer> zeroRatedAppRuleDao = getHelper().getZeroRatedAppRuleDao();

                    // Delete the zero-rated app rules of the plan
        			DeleteBuilder<ZeroRatedAppRule, Integer> deleteZeroRatedAppRulesDb = zeroRatedAppRuleDao.deleteBuilder();
        			deleteZeroRatedAppRulesDb.where().eq("plan_config_id", planConfig);
        			deleteZeroRatedAppRulesDb.delete();
        			
        			// Called inside the transaction, so the reload reads the table after the
        			// delete and caches an empty list for the plan.
        			refreshZeroRatedAppRulesMap(planConfig);
                    return true;     			
        		}
            });
        }
        catch (Exception e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> deleteZeroRatedAppRulesForPlanConfig(error [%s])", e.getMessage()));
        }
        
        return success;        
	 }
	
	/**
	 * Joins the plans' ids with commas, e.g. plans 3, 7 and 9 give "3,7,9"; an empty list gives an
	 * empty string.
	 */
	private static String joinPlanConfigIds(List<PlanConfig> planConfigs)
	{
		List<Integer> planConfigIds = new ArrayList<Integer>();
		for (PlanConfig planConfig : planConfigs)
		{
			planConfigIds.add(planConfig.getId());
		}
		return StringUtils.join(planConfigIds, ",");
	}

    /**
     * Wraps the ids in a parenthesised IN test, e.g. "(u.plan_config_id IN (3,7,9))"; an empty
     * list leaves the parentheses of IN empty.
     */
    private static String buildPlanConfigInClause(String columnName, List<PlanConfig> planConfigs){
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("(");
        queryBuilder.append(columnName);
        queryBuilder.append(" IN (");
        queryBuilder.append(joinPlanConfigIds(planConfigs));
        queryBuilder.append("))");

        return queryBuilder.toString();
    }
    
 	/**
 	 * Builds the per-app data usage query: one row per app uid with summed ingress and egress
 	 * within the half-open range and chosen filter.
 	 */
 	private static String buildAppUsageQuery(long startDate, long endDate, List<PlanConfig> planConfigs, UsageFilterEnum usageFilter){
    	StringBuilder usageBuilder = new StringBuilder();
        // Column order is relied on by fetchAppDataUsage: ingress at 0, egress at 1, app version
        // id at 2; MAX(av.id) picks one version to represent all versions of an app.
        usageBuilder.append("SELECT SUM(u.ingress_usage) as ingress, SUM(u.egress_usage) as egress, MAX(av.id) as app_version_id, MAX(a.display_name) as display_name, a.uid as uid ");
        usageBuilder.append("FROM usage as u ");
        usageBuilder.append("LEFT JOIN app_version as av on u.app_version_id=av.id ");
        usageBuilder.append("LEFT JOIN app as a on av.app_id=a.id ");
        // The category is compared by enum ordinal, so reordering UsageCategoryEnum changes which
        // stored rows match.
        usageBuilder.append("WHERE u.usage_category = ").append(UsageCategoryEnum.Data.ordinal());
        usageBuilder.append(" AND u.app_version_id IS NOT NULL ");
        usageBuilder.append("AND u.timestamp >= ").append(startDate);
        usageBuilder.append(" AND u.timestamp < ").append(endDate);
        usageBuilder.append(" AND ").append(buildPlanConfigInClause("u.plan_config_id", planConfigs));
        usageBuilder.append(buildFilterClause(usageFilter));
        // Grouping by uid merges versions and packages that share a uid into one row.
        usageBuilder.append(" GROUP BY uid");

        return usageBuilder.toString();
    }
    
    /**
     * Same per-app query as buildAppUsageQuery, limited to uids below the pseudo-app base value
     * and to the three apps with the largest total usage.
     */
    private static String buildAppUsageByUidQuery(long startDate, long endDate, List<PlanConfig> planConfigs, UsageFilterEnum usageFilter){
    	StringBuilder usageBuilder = new StringBuilder();
        usageBuilder.append("SELECT SUM(u.ingress_usage) as ingress, SUM(u.egress_usage) as egress, MAX(av.id) as app_version_id, MAX(a.display_name) as display_name, a.uid as uid ");
        usageBuilder.append("FROM usage as u ");
        usageBuilder.append("LEFT JOIN app_version as av on u.app_version_id=av.id ");
        usageBuilder.append("LEFT JOIN app as a on av.app_id=a.id ");
        usageBuilder.append("WHERE u.usage_category = ").append(UsageCategoryEnum.Data.ordinal());
        usageBuilder.append(" AND u.app_version_id IS NOT NULL ");
        // The bound comes from SuperApps.getPseudoAppBaseUid() and is written into the SQL text
        // when the query is built.
        usageBuilder.append("AND uid < ").append(SuperApps.getPseudoAppBaseUid());
        usageBuilder.append(" AND u.timestamp >= ").append(startDate);
        usageBuilder.append(" AND u.timestamp < ").append(endDate);
        usageBuilder.append(" AND ").append(buildPlanConfigInClause("u.plan_config_id", planConfigs));
        usageBuilder.append(buildFilterClause(usageFilter));
        usageBuilder.append(" GROUP BY uid ");
        // Sorted by ingress plus egress descending before the limit, so the three largest totals
        // are returned in that order.
        usageBuilder.append("ORDER BY SUM(u.ingress_usage) + SUM(u.egress_usage) DESC ");
        usageBuilder.append(" LIMIT ");
        usageBuilder.append(3);
        usageBuilder.append(" ");
        return usageBuilder.toString();
    }

    /**
     * Builds the total usage query for the given category in the half-open range: one row with
     * summed ingress and egress.
     */
    private static String buildUsageQuery(long startDate, long endDate, List<PlanConfig> planConfigs, UsageFilterEnum usageFilter, UsageCategoryEnum usageCategory){
        StringBuilder usageBuilder = new StringBuilder();
        usageBuilder.append("SELECT ");
        if (UsageCategoryEnum.Voice.equals(usageCategory)){
        	// Each row is divided by 60 and rounded up before summing: 61 gives 2, 60 gives 1, 0
        	// gives 0; for integer values this matches a ceiling because the smallest non-zero
        	// fraction is 1/60, above 0.01.
        	usageBuilder.append("SUM(CAST(u.ingress_usage / 60.0 + 0.99 as integer)) as ingress, ");
            usageBuilder.append("SUM(CAST(u.egress_usage / 60.0 + 0.99 as integer)) as egress ");
        }
        else{
        	usageBuilder.append("SUM(u.ingress_usage) as ingress, ");
            usageBuilder.append("SUM(u.egress_usage) as egress ");
        }

        usageBuilder.append("FROM ");
        usageBuilder.append("usage as u ");
        // Message totals combine the Mms and Sms categories, and no usage filter is applied to
        // them.
        if (usageCategory == UsageCategoryEnum.Message){
            usageBuilder.append("WHERE (u.usage_category = ");
            usageBuilder.append(UsageCategoryEnum.Mms.ordinal());
            usageBuilder.append(" OR u.usage_category = ");
            usageBuilder.append(UsageCategoryEnum.Sms.ordinal());
            usageBuilder.append(")");
        }
        else{
            usageBuilder.append("WHERE u.usage_category = ");
            usageBuilder.append(usageCategory.ordinal());
            // The filter clause applies only to single-category queries.
            usageBuilder.append(buildFilterClause(usageFilter));
        }

        // Start inclusive, end exclusive, matching the other range queries in this class.
        usageBuilder.append(" AND u.timestamp >= ");
        usageBuilder.append(startDate);
        usageBuilder.append(" AND u.timestamp < ");
        usageBuilder.append(endDate);
        usageBuilder.append(" AND ");
        usageBuilder.append(buildPlanConfigInClause("u.plan_config_id", planConfigs));

        return usageBuilder.toString();
    }
    
    /**
     * Builds the location usage query: data rows with a real location and an app version, grouped
     * by location and, unless groupByDayOnly, also by app version.
     */
    private static String buildLocationUsageQuery(long startDate, long endDate, List<PlanConfig> planConfigs,
            boolean groupByDayOnly, UsageFilterEnum usageFilter){
    	StringBuilder usageBuilder = new StringBuilder();
        usageBuilder.append("SELECT ");
        usageBuilder.append("SUM(u.ingress_usage), ");
        usageBuilder.append("SUM(u.egress_usage), ");
        usageBuilder.append("u.app_version_id, ");
        usageBuilder.append("u.location_id ");
        usageBuilder.append("FROM ");
        usageBuilder.append("usage as u ");
        usageBuilder.append("WHERE u.usage_category = ");
        usageBuilder.append(UsageCategoryEnum.Data.ordinal());
        usageBuilder.append(" AND u.app_version_id IS NOT NULL");
        usageBuilder.append(" AND u.location_id IS NOT NULL");
        // -1 is excluded along with null, so rows stored with -1 as their location never appear in
        // region results.
        usageBuilder.append(" AND u.location_id != -1");
        usageBuilder.append(" AND u.timestamp >= ");
        usageBuilder.append(startDate);
        usageBuilder.append(" AND u.timestamp < ");
        usageBuilder.append(endDate);
        usageBuilder.append(" AND ");
        usageBuilder.append(buildPlanConfigInClause("u.plan_config_id", planConfigs));
        usageBuilder.append(buildFilterClause(usageFilter));
        // Grouping by location alone gives one row per location; adding app_version_id splits each
        // location by app version.
        usageBuilder.append(" GROUP BY u.location_id");
        if (!groupByDayOnly){
            usageBuilder.append(", u.app_version_id");
        }

        return usageBuilder.toString();
    }
    
    /**
     * Returns an extra AND condition on u.flags for the filter, or an empty string for All; a null
     * filter throws NullPointerException at the switch.
     */
    private static String buildFilterClause(final UsageFilterEnum usageFilter)
    {
    	String filterClause = "";
    	// Each case tests bits of u.flags with bitwise AND against fixed values; All adds nothing
    	// to the query.
    	switch (usageFilter)
    	{
    		case ZeroRatedOnly:
    			// The values are written into the SQL as plain decimal numbers by
    			// StringFormatUtil.format.
    			filterClause = StringFormatUtil.format(" AND (u.flags & %d <> 0 OR (u.flags & %d <> 0 AND (u.flags & %d = 0 OR u.flags & %d <> 0)))", (byte) 32, (byte) 8, (byte) 16, (byte) 64);
    			break;
    		case NonZeroRatedOnly:
    			filterClause = StringFormatUtil.format(" AND (u.flags & %d = 0 OR (u.flags & %d <> 0 AND u.flags & %d <> 0))", 40, (byte) 8, (byte) 16);
    			break;
    		case NonZeroRatedWithUsagePermission:
    			filterClause = StringFormatUtil.format(" AND (u.flags & %d = 0 OR u.flags & %d = %d)", 56, 104, (byte) 64);
    			break;
    		case All:
    			filterClause = "";
    			break;
    	}
    	
    	return filterClause;
    }
    
    /**
     * Runs one of the per-app queries and turns each row into a Usage tagged with the range start,
     * the first plan and the app version found by id.
     */
    private List<Usage> fetchAppDataUsage(final long startDate, final long endDate, final List<PlanConfig> planConfigs,
            boolean groupByDayOnly, final UsageFilterEnum usageFilter){
        List<Usage> usageInstances = new ArrayList<Usage>();
        try{
        	// groupByDayOnly selects the top-three query; otherwise all apps with usage in the
        	// range are returned.
        	String usageQuery = groupByDayOnly ?
       			 buildAppUsageByUidQuery(startDate, endDate, planConfigs, usageFilter) :
                 buildAppUsageQuery(startDate, endDate, planConfigs, usageFilter);

        	GenericRawResults<Usage> queryResults = getHelper().getUsageDao().queryRaw(usageQuery, new RawRowMapper<Usage>(){
                @Override
                public Usage mapRow(String[] columnNames, String[] resultColumns) throws SQLException{
                    Usage usage = new Usage();
                    usage.setUsageTimestamp(new Date(startDate));
                    usage.setUsageCategory(UsageCategoryEnum.Data);
                    usage.setPlanConfig((planConfigs.size() > 0) ? planConfigs.get(0) : null);
                    // One queryForId per row; column 2 is the MAX(av.id) chosen per uid group.
                    usage.setAppVersion(getHelper().getAppVersionDao().queryForId(Integer.valueOf(resultColumns[2])));
                    usage.setIngressUsage(Long.valueOf(resultColumns[0]));
                    usage.setEgressUsage(Long.valueOf(resultColumns[1]));

                    return usage;
                }
            });

            usageInstances.addAll(queryResults.getResults());
            Logger.format("<--> fetchAppDataUsage(%d,%d,%s => [%d]", startDate, endDate, joinPlanConfigIds(planConfigs), 
            		usageInstances.size());
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> fetchAppDataUsage(error [%s])", e.getMessage()));
        }


        return usageInstances;
    }

    /**
     * Offset from UTC in milliseconds at the given instant, including daylight saving when it is
     * in effect then.
     */
    private static long getTimezoneOffset(long date){
    	final TimeZone tz = TimeZone.getDefault();
        return tz.getOffset(date);
    }
    
    /**
     * Converts an interval type and count to a fixed length in milliseconds, e.g. Daily with 2
     * gives 2 × 86,400,000 = 172,800,000.
     */
    private static long intervalToMillis(final IntervalTypeEnum intervalType, final int intervalDuration){
        long intervalBoundary;
        switch (intervalType){
            case Hourly:
                intervalBoundary = DateUtils.MILLISECONDS_IN_HOUR * intervalDuration;
                break;
            case Daily:
                intervalBoundary = DateUtils.MILLISECONDS_IN_DAY * intervalDuration;
                break;
            case Weekly:
                // 604,800,000 is 7 × 86,400,000, the length of a seven-day week in milliseconds.
                intervalBoundary = 604800000L * intervalDuration;
                break;
            default:
                // Monthly and any other type fall here, since months have no fixed millisecond
                // length.
                throw new IllegalArgumentException("Invalid interval type");
        }

        return intervalBoundary;
    }
    
    /**
     * Builds the bucketed query: each row's timestamp is pulled back to the start of its
     * local-time bucket, and ingress and egress are summed per bucket.
     */
    private static String buildBucketedQuery(long startDate, long endDate, List<PlanConfig> planConfigs, long timezoneOffset, long intervalBoundary, final UsageFilterEnum usageFilter){
        StringBuilder usageBuilder = new StringBuilder();
        usageBuilder.append("SELECT ");
        // The doubled %% becomes the SQL modulo operator. Trace for a daily bucket at UTC+1:
        // offset 3,600,000, timestamp 90,000,000; (90,000,000 + 3,600,000) mod 86,400,000 =
        // 7,200,000, so the bucket starts at 82,800,000, which is local midnight.
        usageBuilder.append(StringFormatUtil.format("(u.timestamp - ((u.timestamp + %d)  %% %d)) as clamped_timestamp, ", timezoneOffset, intervalBoundary));
        usageBuilder.append("SUM(u.ingress_usage) as ingress, SUM(u.egress_usage) as egress ");
        usageBuilder.append("FROM ");
        usageBuilder.append("usage as u ");
        usageBuilder.append("WHERE u.usage_category = ");
        usageBuilder.append(UsageCategoryEnum.Data.ordinal());
        usageBuilder.append(" AND u.timestamp >= ");
        usageBuilder.append(startDate);
        usageBuilder.append(" AND u.timestamp < ");
        usageBuilder.append(endDate);
        usageBuilder.append(" AND ");
        usageBuilder.append(buildPlanConfigInClause("u.plan_config_id", planConfigs));
        usageBuilder.append(buildFilterClause(usageFilter));
        usageBuilder.append(" GROUP BY clamped_timestamp");

        return usageBuilder.toString();
    }

    /**
     * Formats only the cause chain, starting below the exception itself; an exception without a
     * cause gives an empty string.
     */
    private String getCauseMessage(SQLException e){
        return formatCause(e.getCause());
    }
    
    /**
     * Recursive: each level adds "[message]" then the rest of the chain, e.g. causes with messages
     * "a" and "b" give "[a][b]".
     */
    private String formatCause(Throwable throwable){
        StringBuilder builder = new StringBuilder();
        Throwable t = throwable;
        if (t != null){
            builder.append(String.format("[%s]%s", t.getMessage(), formatCause(t.getCause())));
        }

        return builder.toString();
    }
    
    /**
     * Drops the plan's cached zero-rated rule list under the lock, then reloads it so the next
     * reader finds the current rows.
     */
    private void refreshZeroRatedAppRulesMap(PlanConfig planConfig){
        new StringBuilder("refreshZeroRatedAppRulesMapForPlanConfig planConfig: ").append(planConfig);
        final Map<PlanConfig, List<ZeroRatedAppRule>> zeroRatedAppRuleInfoMap = databaseHelper.getZeroRatedAppRules();
        // Enter critical section
        synchronized(this){	
        	// Removal is done under the same lock fetchZeroRatedAppRules uses, so a concurrent
        	// load cannot put a stale list back in between.
        	if (zeroRatedAppRuleInfoMap.get(planConfig) != null){
        		zeroRatedAppRuleInfoMap.remove(planConfig);
        	}
        }
        // Leave critical section
        fetchZeroRatedAppRules(planConfig);
    }
    
    /**
     * Inserts a zero-rated time slot and reloads its plan's cached slot list.
     */
    public final boolean createZeroRatedTimeSlot(ZeroRatedTimeSlot newZeroRatedTimeSlot){
    	boolean success = false;
        try{
			PlanConfig planConfig = newZeroRatedTimeSlot.getPlanConfig();

			int rowsChanged = getHelper().getZeroRatedTimeSlotDao().create(newZeroRatedTimeSlot);
			success = (rowsChanged == 1);

            refreshZeroRatedTimeSlotMap(planConfig);
            Logger.format("<--> createZeroRatedTimeSlot(%s)", newZeroRatedTimeSlot.toString());
        }
        catch (SQLException e){
            Logger.format("<--> createZeroRatedTimeSlot(error [%s])", e.getMessage());
        }
        
        return success;
    }
    
    /**
     * Updates a zero-rated time slot and reloads its plan's cached slot list.
     */
    public final boolean updateZeroRatedTimeSlot(ZeroRatedTimeSlot zeroRatedTimeSlot){
    	boolean success = false;
        try{
        	PlanConfig planConfig = zeroRatedTimeSlot.getPlanConfig();
        	int rowsChanged = getHelper().getZeroRatedTimeSlotDao().update(zeroRatedTimeSlot);
            success = (rowsChanged == 1);

            refreshZeroRatedTimeSlotMap(planConfig);
            Logger.format("<--> updateZeroRatedTimeSlot(%s)", zeroRatedTimeSlot.toString());
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> updateZeroRatedTimeSlot(error [%s])", e.getMessage()));
        }

        return success;
    }
    
	/**
	 * Deletes a zero-rated time slot and reloads its plan's cached slot list.
	 */
	public final boolean deleteZeroRatedTimeSlot(ZeroRatedTimeSlot zeroRatedTimeSlot){
		boolean success = false;
        try{	
        	PlanConfig planConfig = zeroRatedTimeSlot.getPlanConfig();
        	int rowsChanged = getHelper().getZeroRatedTimeSlotDao().delete(zeroRatedTimeSlot);
            success = (rowsChanged == 1);

            refreshZeroRatedTimeSlotMap(planConfig);
            Logger.format("<--> deleteZeroRatedTimeSlot(%s)", zeroRatedTimeSlot.toString());
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> deleteZeroRatedTimeSlot(error [%s])", e.getMessage()));
        }

        return success;
	}
	
	/**
	 * Deletes all time slots of a plan in one transaction and reloads its cache inside that
	 * transaction, which caches an empty list.
	 */
	@Override
    public final boolean deleteZeroRatedTimeSlotsForPlanConfig(final PlanConfig planConfig){
        boolean success = false;
        try{
        	// Wipe zero-rated time slots within a transaction
        	success = TransactionManager.callInTransaction(getHelper().getConnectionSource(), new Callable<Boolean>(){
        		@Override
				public Boolean call() throws Exception {
    				Dao<ZeroRatedTimeSlot, Integer> zeroRatedTimeSlotDao = getHelper().getZeroRatedTimeSlotDao();

                    // Delete the time slots of the plan
        			DeleteBuilder<ZeroRatedTimeSlot, Integer> deleteZeroRatedTimeSlotsDb = zeroRatedTimeSlotDao.deleteBuilder();
        			deleteZeroRatedTimeSlotsDb.where().eq("plan_config_id", planConfig);
        			deleteZeroRatedTimeSlotsDb.delete();
        			
        			refreshZeroRatedTimeSlotMap(planConfig);
                    return true;     			
        		}
            });
        }
        catch (Exception e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> wipeZeroRatedTimeSlotsForPlanConfig(error [%s])", e.getMessage()));
        }
        
        return success;        
	 }

	/**
	 * Deletes every usage row of the plan and clears the helper's caches so cached totals for the
	 * plan are not returned afterwards; true whenever the delete ran.
	 */
	@Override
	public final boolean deletePlanConfigUsage(PlanConfig planConfig){
		boolean success = false;
		try{
			DeleteBuilder<Usage, Integer> deleteBuilder = getHelper().getUsageDao().deleteBuilder();
			deleteBuilder.where().eq("plan_config_id", planConfig);
			int rowsChanged = deleteBuilder.delete();
			success = true;
			// Without this, fetchTotalUsage could still answer from cached totals built on the
			// deleted rows.
			getHelper().clearCaches();

			Logger.format("<--> deletePlanConfigUsage(%d)", rowsChanged);
		}
		catch (SQLException e){
			Logger.logFault("PersistentStoreManager", Logger.format("<--> deletePlanConfigUsage(error [%s])", e.getMessage()));
		}

		return success;
	}

	/**
	 * Deletes a plan with its alert rules, zero-rated app rules and time slots in one transaction,
	 * then notifies plan listeners; true only when exactly one plan row was removed.
	 */
	@Override
	public final boolean deletePlanConfig(final PlanConfig planConfig){
		boolean success = false;
		try{
			success = TransactionManager.callInTransaction(getHelper().getConnectionSource(), new Callable<Boolean>(){
				@Override
				public Boolean call() throws Exception {
					// Rules are read and deleted one by one through deleteAlertRule, so each
					// rule's triggered alerts go too and listeners hear about each rule.
					for (AlertRule alertRule : fetchAlertRulesForPlanConfig(planConfig)) {
						deleteAlertRule(alertRule);
					}
					deleteZeroRatedAppRulesForPlanConfig(planConfig);
					deleteZeroRatedTimeSlotsForPlanConfig(planConfig);
					return getHelper().getPlanConfigDao().delete(planConfig) == 1;
				}
			});
			// Called after the transaction, whatever the delete count was, as long as no exception
			// escaped.
			getHelper().notifyPlanConfigChanged(planConfig);
		}
		catch (SQLException e){
			Logger.logFault("PersistentStoreManager", Logger.format("<--> deletePlanConfig(error [%s])", e.getMessage()));
		}

		return success;
	}

	/**
	 * Returns the plan's zero-rated time slots from the helper-owned cache, loading them on a
	 * miss; an empty list on failure, which is not cached.
	 */
	@Override
	public final List<ZeroRatedTimeSlot> fetchZeroRatedTimeSlots(PlanConfig planConfig)
	{
    	List<ZeroRatedTimeSlot> zeroRatedTimeSlots = null;
    	
        try{	
        	
            new StringBuilder("fetchAllZeroRatedTimeSlotsForPlanConfig. PlanConfig: ").append(planConfig);
        	final Map<PlanConfig, List<ZeroRatedTimeSlot>> zeroRatedTimeSlotInfoMap = databaseHelper.getZeroRatedTimeSlots();

            // Enter critical section
        	synchronized(this)
        	{
        		zeroRatedTimeSlots = zeroRatedTimeSlotInfoMap.get(planConfig);
            	if (zeroRatedTimeSlots == null)
        		{
					QueryBuilder<ZeroRatedTimeSlot, Integer> queryBuilder = getHelper().getZeroRatedTimeSlotDao().queryBuilder();
					queryBuilder.where().in("plan_config_id", planConfig);
					// Rows are loaded in descending id order, and the cached list keeps that
					// order.
					queryBuilder.orderBy("id", false);
					zeroRatedTimeSlots = queryBuilder.query();

					zeroRatedTimeSlotInfoMap.put(planConfig, zeroRatedTimeSlots);

        			Logger.format("<--> fetchAllZeroRatedTimeSlotsForPlanConfig(planConfig [%d] > [%d])", planConfig.getId(), zeroRatedTimeSlots.size());	
        		}        		
        	}
			// Leave critical section
        }
        catch (SQLException e){
        	zeroRatedTimeSlots = new ArrayList<ZeroRatedTimeSlot>();
            Logger.logFault("PersistentStoreManager", Logger.format("<--> fetchAllZeroRatedTimeSlotsForPlanConfig(SQLException [%s])", e.getMessage()));
        }
        catch (Exception e){
        	zeroRatedTimeSlots = new ArrayList<ZeroRatedTimeSlot>();
            Logger.logFault("PersistentStoreManager", Logger.format("<--> fetchAllZeroRatedTimeSlotsForPlanConfig(error [%s])", e.getMessage()));
        }
        
        return zeroRatedTimeSlots;	
	}
	
    /**
     * Drops the plan's cached slot list under the lock, then reloads it outside the lock through
     * fetchZeroRatedTimeSlots.
     */
    private void refreshZeroRatedTimeSlotMap(PlanConfig planConfig){
        new StringBuilder("refreshZeroRatedTimeSlotMapForPlanConfig planConfig: ").append(planConfig);
        final Map<PlanConfig, List<ZeroRatedTimeSlot>> zeroRatedTimeSlotInfoMap = databaseHelper.getZeroRatedTimeSlots();
        // Enter critical section
        synchronized(this){	
        	if (zeroRatedTimeSlotInfoMap.get(planConfig) != null){
        		zeroRatedTimeSlotInfoMap.remove(planConfig);
        	}
        }
        // Leave critical section
        fetchZeroRatedTimeSlots(planConfig);
    }
    
    /**
     * Inserts a widget configuration; true only for exactly one created row.
     */
    public final boolean addWidgetConfig(WidgetConfig widgetConfig)
    {
    	boolean success = false;
        try{
		    int rowsChanged = getHelper().getWidgetConfigDao().create(widgetConfig);
			success = (rowsChanged == 1);
	
	        Logger.format("<--> addWidgetConfig(%s)", widgetConfig.toString());
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> addWidgetConfig(error [%s])", e.getMessage()));
        }
        
        return success;
    }
    
    /**
     * Updates every column of a widget configuration by id; true only when exactly one row
     * changed.
     */
    @Override
    public final boolean updateWidgetConfig(WidgetConfig widgetConfig)
    {
    	boolean success = false;
        try{
        	int rowsChanged = getHelper().getWidgetConfigDao().update(widgetConfig);
            success = (rowsChanged == 1);
            
            Logger.format("<--> updateWidgetConfig(%s)", widgetConfig.toString());
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> updateWidgetConfig(error [%s])", e.getMessage()));
        }

        return success;
    }
    
    /**
     * Writes only the width and height columns of the row with this id, leaving the rest of the
     * stored configuration untouched.
     */
    @Override
    public final boolean updateWidgetConfigSize(WidgetConfig widgetConfig)
    {
    	boolean success = false;
        try{
        	UpdateBuilder<WidgetConfig, Integer> updateBuilder = getHelper().getWidgetConfigDao().updateBuilder();
        	updateBuilder.where().eq("id", widgetConfig.getId());
        	// Both column updates belong to the same UPDATE statement, applied together by
        	// update() below.
        	updateBuilder.updateColumnValue("width", widgetConfig.getWidth());
        	updateBuilder.updateColumnValue("height", widgetConfig.getHeight());
        	
            int rowsChanged = updateBuilder.update();
            success = (rowsChanged == 1);
            
            Logger.format("<--> updateWidgetConfig(%s)", widgetConfig.toString());
        }
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> updateWidgetConfig(error [%s])", e.getMessage()));
        }

        return success;
    }
    
    /**
     * Deletes the given configurations by id; true only when every one of them removed a row.
     */
    @Override
    public final boolean deleteWidgetConfigs(final List<WidgetConfig> widgetConfigs){
        boolean success = false;
        try{
        	int rowsChanged = getHelper().getWidgetConfigDao().delete(widgetConfigs);
            success = (rowsChanged == widgetConfigs.size());        
            Logger.format("<--> deleteWidgetConfigs(%s)", widgetConfigs.size());
        }
        catch (SQLException e){
        	Logger.logFault("PersistentStoreManager", Logger.format("<--> deleteWidgetConfigs(error [%s])", e.getMessage()));
        }
        
        return success;
    }
    
    /**
     * Returns every widget configuration, or an empty list on failure.
     */
    @Override
    public final List<WidgetConfig> fetchAllWidgetConfigs(){
        List<WidgetConfig> widgetConfigs = new ArrayList<WidgetConfig>();
        
        try{
        	widgetConfigs = getHelper().getWidgetConfigDao().queryForAll();
            Logger.format("<--> fetchAllWidgetConfigs(%d)", widgetConfigs.size());
        }
        catch (SQLException e){
            widgetConfigs = new ArrayList<WidgetConfig>();
            Logger.logFault("PersistentStoreManager", Logger.format("<--> fetchAllWidgetConfigs(SQLException [%s])", e.getMessage()));
        }
        
        return widgetConfigs;
    }
    
    /**
     * Loads a widget configuration by id; null both when no row has this id and when the query
     * fails.
     */
    @Override
    public final WidgetConfig fetchWidgetConfigById(int widgetId)
    {
   	    WidgetConfig widgetConfig = null;
        
        // Logged before the lookup, so the line appears even when the query fails.
        Logger.format("--> fetchAllWidgetConfigs(%d)", widgetId);
    	
        try{
        	widgetConfig = getHelper().getWidgetConfigDao().queryForId(widgetId);
        }
        catch (SQLException e){
            widgetConfig = null;
       }
        
        return widgetConfig;
    }

	/**
	 * Returns the smallest end_time among usage stats of the given plans, or the epoch when the
	 * list is null or empty, no rows match, or the query fails.
	 */
	@Override
	public final Date fetchEarliestUsageStatDate(List<PlanConfig> planConfigs)
	{
		long earliestEndTime = 0;
        try{
        	Dao usageStatDao = getHelper().getUsageStatDao();
            QueryBuilder usageStatBuilder = usageStatDao.queryBuilder();
            
            // Skip the query when there are no plan configs
            if (planConfigs != null && planConfigs.size() > 0)
            {
	        	// Applied only when there are plans, so a null or empty list never reaches the
	        	// query.
	        	usageStatBuilder.where().in("plan_config_id", planConfigs);
	            usageStatBuilder.selectRaw("MIN(end_time)");
	            
	            GenericRawResults<String[]> queryResults = usageStatDao.queryRaw(usageStatBuilder.prepareStatementString());
	
	            String[] resultColumns = queryResults.getFirstResult();
	            if (resultColumns != null && resultColumns[0] != null){
	            	earliestEndTime = Long.parseLong(resultColumns[0]);
	            }
	
	            Logger.format("<--> fetchEarliestUsageStatDate(%s => [%d])", "end_time", earliestEndTime);
            }
        } 
        catch (SQLException e){
            Logger.logFault("PersistentStoreManager", Logger.format("<--> fetchEarliestUsageStatDate(error [%s])", e.getMessage()));
        }
        
        // Zero becomes the epoch date, the same value used for "none found" and for errors.
        return new Date(earliestEndTime);
	}
}
