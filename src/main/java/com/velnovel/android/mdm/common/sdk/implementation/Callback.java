/*
 * Receives asynchronous query results from the DataManager service through the ICallback binder
 * interface and forwards each one to a Handler as a Message. Each method puts the result into
 * Message.obj and the code of the matching AsyncMessageEnum constant into Message.what, then sends
 * the message. Results that arrive on binder threads are therefore handled on the handler's
 * thread. The handler defaults to the AsyncHandler singleton and can be swapped with setHandler.
 */
package com.velnovel.android.mdm.common.sdk.implementation;

import android.os.Handler;
import android.os.Message;

import com.velnovel.android.mdm.common.sdk.ICallback;
import com.velnovel.android.mdm.common.sdk.entities.AutomationTaskEnum;
import com.velnovel.android.mdm.common.sdk.entities.ImportExportResponse;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanResponse;
import com.velnovel.android.mdm.common.sdk.entities.TimestampResponse;
import com.velnovel.android.mdm.common.sdk.entities.TriggeredAlert;
import com.velnovel.android.mdm.common.sdk.entities.UsageResponse;
import com.velnovel.android.mdm.common.sdk.enums.AsyncMessageEnum;

import java.util.List;
import java.util.Locale;

/**
 * This class implements the ICallback AIDL interface which is used to return asynchronous data
 * from the DataManager Service.
 */
public class Callback extends ICallback.Stub {

    //---------------------------------------------
    // Private Members
    //---------------------------------------------
    /**
     * Handler which can return data received from the DataManager Service to the Activity.
     */
    private Handler mHandler = null;
    
    private static final String TAG = "CallbackImpl";

    /**
     * Static instance of the Callback to implement the Singleton pattern.
     */
    private static volatile Callback sInstance = null;

    //---------------------------------------------
    // Private Interface
    //---------------------------------------------
    private Callback() {
        // Created with the shared AsyncHandler, so both binders feed the same handler unless
        // setHandler replaces it.
        mHandler = AsyncHandler.getInstance();
    }

    //---------------------------------------------
    // Public Interface
    //---------------------------------------------
    public static Callback getInstance() {
        // Double-checked locking on the volatile field gives one instance even when several
        // threads make the first call at once.
        if (sInstance == null) {
            synchronized (Callback.class) {
                if (sInstance == null) {
                    sInstance = new Callback();
                }
            }
        }
        return sInstance;
    }

    //------------------------------------------------------
    // Setters
    //------------------------------------------------------
    public Callback setHandler(Handler pHandler) {
        // Returns this for chaining. Later messages go to the new handler, and a null handler
        // makes the next callback throw NullPointerException from obtainMessage.
        mHandler = pHandler;
        return this;
    }
    
    public Handler getHandler() {
    	return mHandler;
    }

    //------------------------------------------------------
    // ICallback Implementation
    //------------------------------------------------------

    @Override
    public void onCheckedDatabaseConnection(boolean pConnected)
    {
        // The finally block is empty, so exceptions from obtaining or sending the message reach
        // the binder caller. The other methods follow the same shape.
        try
        {
            // The boolean is boxed, and AsyncHandler reads it back through toString and
            // parseBoolean.
            Message _message = mHandler.obtainMessage(AsyncMessageEnum.CheckedDatabaseConnection.toMessageCode(), (Boolean) pConnected);
            mHandler.sendMessage(_message);
        }
        finally { }
    }

    @Override
    public void onFetchedAllTriggeredAlerts(List<TriggeredAlert> pAlerts)
    {
        try {
            // The list is passed as received. AsyncHandler copies it and keeps only the
            // TriggeredAlert elements.
            Message _message = mHandler.obtainMessage(AsyncMessageEnum.FetchedAllTriggeredAlerts.toMessageCode(), pAlerts);
            mHandler.sendMessage(_message);
        } finally { }
    }

    @Override
    public void onFetchedAllTriggeredAlertsForPlan(List<TriggeredAlert> pAlerts)
    {
        try {
            Message _message = mHandler.obtainMessage(AsyncMessageEnum.FetchedAllTriggeredAlertsForPlan.toMessageCode(), pAlerts);
            mHandler.sendMessage(_message);
        } finally { }
    }
    
    @Override
    public void onFetchedRawUsage(UsageResponse pResponse)
    {
        try {
            // The four usage methods share the UsageResponse payload and differ only in message
            // code, which tells the handler which activity method to call.
            Message _message = mHandler.obtainMessage(AsyncMessageEnum.FetchedRawUsage.toMessageCode(), pResponse);
            mHandler.sendMessage(_message);
        } finally { }
    }
    
    @Override
    public void onFetchedUsage(UsageResponse pResponse)
    {
        try {
            Message _message = mHandler.obtainMessage(AsyncMessageEnum.FetchedUsage.toMessageCode(), pResponse);
            mHandler.sendMessage(_message);
        } finally { }
    }
    
    @Override
    public void onFetchedUsageInRegion(UsageResponse pResponse)
    {
        try {
            Message _message = mHandler.obtainMessage(AsyncMessageEnum.FetchedUsageInRegion.toMessageCode(), pResponse);
            mHandler.sendMessage(_message);
        } finally { }
    }
    
    @Override
    public void onFetchedTotalUsage(UsageResponse pResponse)
    {
        try {
            Message _message = mHandler.obtainMessage(AsyncMessageEnum.FetchedTotalUsage.toMessageCode(), pResponse);
            mHandler.sendMessage(_message);
        } finally { }
    }
    
    @Override
    public void onFetchedEarliestUsageDate(TimestampResponse pResponse)
    {
        try {
            // Posted with the TimestampResponse unchanged; AsyncHandler casts it straight back.
            Message _message = mHandler.obtainMessage(AsyncMessageEnum.FetchedEarliestUsageDate.toMessageCode(), pResponse);
            mHandler.sendMessage(_message);
        } finally { }
    }
    
    @Override
    public void onExportedDatabase(ImportExportResponse pResponse)
    {
        try {
            // Export and import both carry an ImportExportResponse and are told apart only by
            // their codes.
            Message _message = mHandler.obtainMessage(AsyncMessageEnum.ExportedDatabase.toMessageCode(), pResponse);
            mHandler.sendMessage(_message);
        } finally { }
    }
    
    @Override
    public void onImportedDatabase(ImportExportResponse pResponse)
    {
        try {
            Message _message = mHandler.obtainMessage(AsyncMessageEnum.ImportedDatabase.toMessageCode(), pResponse);
            mHandler.sendMessage(_message);
        } finally { }
    }

    @Override
    public void onSharedPlanResponse(SharedPlanResponse pSharedPlanResponse)
    {
        try {
            // Uses the enum constant SharedPlanResponse, whose name matches the payload class
            // imported above.
            Message _message = mHandler.obtainMessage(AsyncMessageEnum.SharedPlanResponse.toMessageCode(), pSharedPlanResponse);
            mHandler.sendMessage(_message);
        } finally { }
    }

    @Override
    public void onFetchedDatabaseExtract(String databaseExtractJson)
    {
    	try {
            // The extract arrives as a String and is forwarded without parsing.
            Message _message = mHandler.obtainMessage(AsyncMessageEnum.FetchedDatabaseExtract.toMessageCode(), databaseExtractJson);
            mHandler.sendMessage(_message);
        }
    	finally {}
    }

    @Override
    public void onFetchedDebugPackage(String debugPackageJson)
    {
    	try {
            // Like the extract, the debug package String is forwarded unchanged for the activity
            // to read.
            Message _message = mHandler.obtainMessage(AsyncMessageEnum.FetchedDebugPackage.toMessageCode(), debugPackageJson);
            mHandler.sendMessage(_message);
        }
    	finally {}
    }

    @Override
    public void onDebugGenerateDataComplete(AutomationTaskEnum ate) {
        try {
            // Reported under the DataGenerationComplete code, which AsyncHandler maps back to
            // onDebugGenerateDataComplete.
            Message _message = mHandler.obtainMessage(AsyncMessageEnum.DataGenerationComplete.toMessageCode(), ate);
            mHandler.sendMessage(_message);
        } finally {}
    }

    @Override
    public void onCheckedNewVersionNotification(boolean show) {
        String format = "--> onCheckedNewVersionNotification(%s)";
        String showString = Boolean.toString(show);
        String message = String.format(Locale.CANADA, format, showString);
        try {
            // The boolean is boxed into Message.obj. AsyncHandler has no case for
            // CheckVersionUpdateNotification, so with the default handler this message is only
            // logged as a warning.
            Message _message = mHandler.obtainMessage(AsyncMessageEnum.CheckVersionUpdateNotification.toMessageCode(), show);
            mHandler.sendMessage(_message);
        } finally {}
    }
}
