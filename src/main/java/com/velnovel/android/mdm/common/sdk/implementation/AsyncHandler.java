/*
 * Receives the messages that the callback and engine-event binders post, and delivers each one on
 * this handler's thread to the single registered activity interface. handleMessage turns
 * Message.what back into an AsyncMessageEnum, casts Message.obj to the payload type that kind
 * carries, and calls the matching activity method. Delivery needs an activity to be set, a known
 * code, and either the unpaused state or arg1 equal to EngineEventListener.MESSAGE_IGNORE_PAUSE;
 * any other message is dropped, not queued. The instance starts paused, so both setActivity and
 * setPaused(false) must happen before ordinary messages reach the activity.
 */
package com.velnovel.android.mdm.common.sdk.implementation;

import android.os.Handler;
import android.os.Message;

import com.velnovel.android.mdm.common.sdk.entities.AppPermissionStates;
import com.velnovel.android.mdm.common.sdk.entities.AutomationTaskEnum;
import com.velnovel.android.mdm.common.sdk.entities.ImportExportResponse;
import com.velnovel.android.mdm.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanResponse;
import com.velnovel.android.mdm.common.sdk.entities.TimestampResponse;
import com.velnovel.android.mdm.common.sdk.entities.TriggeredAlert;
import com.velnovel.android.mdm.common.sdk.entities.UsageResponse;
import com.velnovel.android.mdm.common.sdk.enums.AsyncMessageEnum;
import com.velnovel.android.mdm.common.sdk.interfaces.IDataManagerServiceActivity;
import com.velnovel.android.mdm.common.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This class is an implementation of a Handler which implements the handleMessage interface
 * and is used to receive and process asynchronous messages received from the DataManager
 * Service.
 */
public class AsyncHandler extends Handler {

    //---------------------------------------------
    // Private Members
    //---------------------------------------------
    private IDataManagerServiceActivity mActivity = null;

    /**
     * Starts true, so nothing reaches the activity until setPaused(false) is called. Messages that
     * arrive while paused are lost rather than replayed later.
     */
    private boolean mPaused = true;
    
    private static final String TAG = "AsyncHandler";

    /**
     * Static instance of the AsyncHandler to implement the Singleton pattern.
     */
    private static volatile AsyncHandler mInstance = null;

    //---------------------------------------------
    // Private Interface
    //---------------------------------------------
    private AsyncHandler() {}

    //---------------------------------------------
    // Public Interface
    //---------------------------------------------
    public static AsyncHandler getInstance() {
        // Double-checked locking on the volatile field makes concurrent first calls share one
        // instance. The no-argument Handler constructor binds the handler to the Looper of
        // whichever thread runs it first, which may be during Callback or EngineEventListener
        // construction, and it fails if that thread has no Looper.
        if (mInstance == null) {
            synchronized (AsyncHandler.class) {
                if (mInstance == null) {
                    mInstance = new AsyncHandler();
                }
            }
        }
        return mInstance;
    }

    //------------------------------------------------------
    // Getters / Setters
    //------------------------------------------------------
    public void setActivity(IDataManagerServiceActivity pActivity) {
        // Replaces any earlier activity. Passing null makes handleMessage discard every message.
        mActivity = pActivity;
    }
    
    public IDataManagerServiceActivity getActivity() {
    	return mActivity;
    }
    
    /**
     * Pausing only gates delivery in handleMessage; it does not stop senders from posting.
     */
    public void setPaused(boolean pPaused) {
    	mPaused = pPaused;
    }
    
    public boolean getIsPaused() {
    	return mPaused;
    }
    
    //------------------------------------------------------
    // Generic Method for Copying Typed Lists
    //------------------------------------------------------
    private static List<TriggeredAlert> copyTriggeredAlertList(List<?> inList) {
        List<TriggeredAlert> ret = new ArrayList<>();
        for (Object item : inList) {
            if (item instanceof TriggeredAlert) {
                ret.add((TriggeredAlert) item);
            }
        }
        return ret;
    }

    //------------------------------------------------------
    // Message Handler
    //------------------------------------------------------
    @Override
    public void handleMessage(Message pMessage) {
    	new StringBuilder("--> handleMessage(").append(pMessage.what).append(")");

        // Unrecognised codes, such as 0, become null and are ignored without any log.
        AsyncMessageEnum _messageType = AsyncMessageEnum.fromMessageCode(pMessage.what);
        // Callback and EngineEventListener build their messages with obtainMessage(what, obj),
        // which leaves arg1 at zero, so their messages obey the paused flag.
        if (mActivity != null && _messageType != null && (!mPaused || pMessage.arg1 == EngineEventListener.MESSAGE_IGNORE_PAUSE)) {
            try {
                switch (_messageType) {
                case FetchedAllTriggeredAlerts: {
                    // Message.obj is expected to be a List. Any other type, or null, raises an
                    // exception that is caught below.
                    List<TriggeredAlert> _list = copyTriggeredAlertList((List<?>) pMessage.obj);
                    mActivity.onFetchedAllTriggeredAlerts(_list);
                    break;
                }
                case FetchedAllTriggeredAlertsForPlan: {
                    List<TriggeredAlert> _list = copyTriggeredAlertList((List<?>) pMessage.obj);
                    mActivity.onFetchedAllTriggeredAlertsForPlan(_list);
                    break;
                }
                case FetchedRawUsage: {
                    UsageResponse _response = (UsageResponse) pMessage.obj;
                    mActivity.onFetchedRawUsage(_response);
                    break;
                }
                case FetchedUsage: {
                    UsageResponse _response = (UsageResponse) pMessage.obj;
                    mActivity.onFetchedUsage(_response);
                    break;
                }
                case FetchedUsageInRegion: {
                    UsageResponse _response = (UsageResponse) pMessage.obj;
                    mActivity.onFetchedUsageInRegion(_response);
                    break;
                }
                case FetchedTotalUsage: {
                    UsageResponse _response = (UsageResponse) pMessage.obj;
                    mActivity.onFetchedTotalUsage(_response);
                    break;
                }
                case FetchedEarliestUsageDate: {
                    TimestampResponse _response = (TimestampResponse) pMessage.obj;
                    mActivity.onFetchedEarliestUsageDate(_response);
                    break;
                }
                case CheckedDatabaseConnection: {
                    // Goes through toString, so either a Boolean or a string works. Only text
                    // equal to "true", ignoring case, gives true; anything else gives false, and a
                    // null payload throws.
                    Boolean _connected = Boolean.parseBoolean(pMessage.obj.toString());
                    mActivity.onCheckedDatabaseConnection(_connected);
                    break;
                }
                case ExportedDatabase: {
                    ImportExportResponse _response = (ImportExportResponse) pMessage.obj;
                    mActivity.onExportedDatabase(_response);
                    break;
                }
                case ImportedDatabase: {
                    ImportExportResponse _response = (ImportExportResponse) pMessage.obj;
                    mActivity.onImportedDatabase(_response);
                    break;
                }
                case LocationSettingsChanged: {
                    // Unboxing a null or non-Boolean payload throws, and the exception is caught
                    // below.
                    boolean isLocationEnabled = (Boolean) pMessage.obj;
                    mActivity.onLocationSettingsChanged(isLocationEnabled);
                    break;
                }
                case EngineStateChanged: {
                    boolean _running = (Boolean) pMessage.obj;
                    mActivity.onEngineStateChanged(_running);
                    break;
                }
                case DatabaseAvailable:
                    mActivity.onDatabaseAvailable();
                    break;
                case DatabaseMigrationProgress: {
                    // The listener posts the row count as a boxed Integer, which is unboxed here.
                    int _currentRow = (Integer) pMessage.obj;
                    mActivity.onDatabaseMigrationProgress(_currentRow);
                    break;
                }
                case AlertsTriggered:
                    mActivity.onAlertsTriggered();
                    break;
                case UsageUpdated:
                    mActivity.onUsageUpdated();
                    break;
                case ConfigurationChanged:
                    mActivity.onConfigurationChanged();
                    break;
                case SharedPlanResponse: {
                    // The case label is the enum constant, while the cast names the entities class
                    // imported above.
                    SharedPlanResponse _response = (SharedPlanResponse) pMessage.obj;
                    mActivity.onSharedPlanResponse(_response);
                    break;
                }
                case SharedPlanUsageUpdated: {
                    // Both shared-plan update kinds carry only a ServerResponseCodeEnum, not plan
                    // data.
                    ServerResponseCodeEnum _responseCode = (ServerResponseCodeEnum) pMessage.obj;
                    mActivity.onSharedPlanUsageUpdated(_responseCode);
                    break;
                }
                case SharedPlanGroupDetailsUpdated: {
                    ServerResponseCodeEnum _responseCode = (ServerResponseCodeEnum) pMessage.obj;
                    mActivity.onSharedPlanGroupDetailsUpdated(_responseCode);
                    break;
                }
                case FetchedDatabaseExtract: {
                    String response = (String) pMessage.obj;
                    mActivity.onFetchedDatabaseExtract(response);
                    break;
                }
                case FetchedDebugPackage: {
                    String response = (String) pMessage.obj;
                    mActivity.onFetchedDebugPackage(response);
                    break;
                }
                case AppOpsModeChanged: {
                    AppPermissionStates _response = (AppPermissionStates) pMessage.obj;
                    mActivity.onAppOpsModeChanged(_response);
                    break;
                }
                case AutomationHelper: {
                    AutomationTaskEnum _response = (AutomationTaskEnum) pMessage.obj;
                    mActivity.onAutomationHelper(_response);
                    break;
                }
                // A DataGenerationComplete message is delivered to the activity's
                // onDebugGenerateDataComplete method.
                case DataGenerationComplete: {
                    AutomationTaskEnum _response = (AutomationTaskEnum) pMessage.obj;
                    mActivity.onDebugGenerateDataComplete(_response);
                    break;
                }
                // Enum constants with no case here, such as PersistentStoreReady and
                // CheckVersionUpdateNotification, end up in this warning and never reach the
                // activity.
                default:
                    Logger.logWarning("AsyncHandler", "Unknown message [" + pMessage.what + "]");
                    break;
                }
            }
            catch (Exception e) {
                // Any exception from a cast, a null payload or the activity callback itself is
                // logged and swallowed, so the Looper keeps running. _messageType is non-null here
                // because of the guard above.
                Logger.logFault("AsyncHandler", String.format(Locale.getDefault(),
                		"Caught an exception while handling a %s message: %s",
                        _messageType.name(), e.getMessage()));
            }
        }
    }
}
