/*
 * Receives engine events from the DataManager service through the IEngineEventListener binder
 * interface and relays each one as a Message to a Handler, by default the shared AsyncHandler.
 * Every method puts the code of its AsyncMessageEnum constant in Message.what and any event data
 * in Message.obj, and leaves arg1 at zero. While AsyncHandler is paused, these events are
 * therefore dropped unless a sender sets arg1 to MESSAGE_IGNORE_PAUSE. A few methods also log the
 * call before posting.
 */
package com.velnovel.android.mdm.common.sdk.implementation;

import android.os.Handler;
import android.os.Message;

import com.velnovel.android.mdm.common.sdk.IEngineEventListener;
import com.velnovel.android.mdm.common.sdk.entities.AppPermissionStates;
import com.velnovel.android.mdm.common.sdk.entities.AutomationTaskEnum;
import com.velnovel.android.mdm.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.mdm.common.sdk.enums.AsyncMessageEnum;
import com.velnovel.android.mdm.common.util.Logger;

/**
 * This class implements the IEngineEventListener AIDL interface which is used to send asynchronous
 * event notifications from the DataManager Service to any of its bound clients. The events are
 * sent as messages to a handler.
 */
public class EngineEventListener extends IEngineEventListener.Stub {

    //---------------------------------------------
    // Constants
    //---------------------------------------------
	/**
	 * This message code serves to bypass the paused state of an AsyncHandler.
	 */
	public static final int MESSAGE_IGNORE_PAUSE = 1;
	
    //---------------------------------------------
    // Private Members
    //---------------------------------------------
    /**
     * Handler which can send event notifications received from the DataManager Service to the Activity.
     */
    private Handler mHandler = null;
    
    private static final String TAG = "EngineEventListener";

    /**
     * Static instance of the EngineEventListener to implement the Singleton pattern.
     */
    private static volatile EngineEventListener mInstance = null;

    //---------------------------------------------
    // Private Interface
    //---------------------------------------------
    private EngineEventListener() {
        // Shares the AsyncHandler singleton with Callback, so engine events and query results
        // arrive on one handler in the order they were posted.
        mHandler = AsyncHandler.getInstance();
    }

    //---------------------------------------------
    // Public Interface
    //---------------------------------------------
    public static EngineEventListener getInstance() {
        // Double-checked locking on the volatile field ensures a single instance. Constructing it
        // also creates AsyncHandler if that does not exist yet.
        if (mInstance == null) {
            synchronized (EngineEventListener.class) {
                if (mInstance == null) {
                    mInstance = new EngineEventListener();
                }
            }
        }
        return mInstance;
    }

    //------------------------------------------------------
    // Setters
    //------------------------------------------------------
    public EngineEventListener setHandler(Handler pHandler) {
        // Returns this for chaining. Events already posted stay with the old handler, and a null
        // handler makes the next event throw NullPointerException.
        mHandler = pHandler;
        return this;
    }
    
    //------------------------------------------------------
    // IEngineEvent Implementation
    //------------------------------------------------------
    @Override
    public void onEngineStateChanged(boolean pRunning)
    {
        Logger.format("--> onEngineStateChanged(%s)", String.valueOf(pRunning));
        
        try
        {
            // Boxed to Boolean because AsyncHandler unboxes Message.obj with a Boolean cast.
            Message _message = mHandler.obtainMessage(AsyncMessageEnum.EngineStateChanged.toMessageCode(), (Boolean) pRunning);
            mHandler.sendMessage(_message);
        } finally { }
    }

    @Override
    public void onDatabaseAvailable()
    {
    	Logger.format("--> onDatabaseAvailable()");
        
        try
        {
        	// No payload: Message.obj stays null, and AsyncHandler only calls onDatabaseAvailable.
        	Message _message = mHandler.obtainMessage(AsyncMessageEnum.DatabaseAvailable.toMessageCode());
            mHandler.sendMessage(_message);
        } finally { }
    }

    @Override
    public void onDatabaseMigrationProgress(int currentRow) {
        Logger.format("--> onDatabaseMigrationProgress(%d)", currentRow);

        try
        {
            // obtainMessage(int, Object) autoboxes the int to Integer, which matches the Integer
            // cast in AsyncHandler.
            Message _message = mHandler.obtainMessage(AsyncMessageEnum.DatabaseMigrationProgress.toMessageCode(), currentRow);
            mHandler.sendMessage(_message);
        } finally { }
    }

    @Override
    public void onAlertsTriggered()
    {
        // The finally block is empty, so an exception from obtaining or sending the message goes
        // back to the binder caller.
        try
        {
            Message _message = mHandler.obtainMessage(AsyncMessageEnum.AlertsTriggered.toMessageCode());
            mHandler.sendMessage(_message);
        } finally { }
    }
    
    @Override
    public void onUsageUpdated()
    {
        try
        {
            Message _message = mHandler.obtainMessage(AsyncMessageEnum.UsageUpdated.toMessageCode());
            mHandler.sendMessage(_message);
        } finally { }
    }
    
    @Override
    public void onConfigurationChanged()
	{
    	try {
            // ConfigurationChanged here is the message constant, unrelated to
            // IntentTypeEnum.ConfigurationChanged.
            Message _message = mHandler.obtainMessage(AsyncMessageEnum.ConfigurationChanged.toMessageCode());
            mHandler.sendMessage(_message);
    	} finally {}
	}

    @Override
    public void onSharedPlanUsageUpdated(ServerResponseCodeEnum responseCode) {
        try
        {
            // Carries only the server response code, which AsyncHandler passes to
            // onSharedPlanUsageUpdated.
            Message _message = mHandler.obtainMessage(AsyncMessageEnum.SharedPlanUsageUpdated.toMessageCode(), responseCode);
            mHandler.sendMessage(_message);
        } finally { }
    }

    @Override
    public void onSharedPlanGroupDetailsUpdated(ServerResponseCodeEnum responseCode) {
        try
        {
            Message _message = mHandler.obtainMessage(AsyncMessageEnum.SharedPlanGroupDetailsUpdated.toMessageCode(), responseCode);
            mHandler.sendMessage(_message);
        } finally { }
    }

    @Override
    public void onLocationSettingsChanged(boolean isLocationEnabled) {
		try
        {
            // Autoboxed to Boolean, the type AsyncHandler casts back to.
            Message _message = mHandler.obtainMessage(AsyncMessageEnum.LocationSettingsChanged.toMessageCode(), isLocationEnabled);
            mHandler.sendMessage(_message);
        } finally { }
	}

    @Override
    public void onAppOpsModeChanged(AppPermissionStates appPermissionStates)
    {
        try
        {
            // The AppPermissionStates object goes through unchanged to the activity's
            // onAppOpsModeChanged.
            Message _message = mHandler.obtainMessage(AsyncMessageEnum.AppOpsModeChanged.toMessageCode(), appPermissionStates);
            mHandler.sendMessage(_message);
        } finally { }
    }

    @Override
    public void onAutomationHelper(AutomationTaskEnum ate)
    {
    	Logger.format("onAutomationHelper(%s)", ate);
        try
        {
            // The AutomationTaskEnum is logged above and then posted as the payload.
            Message _message = mHandler.obtainMessage(AsyncMessageEnum.AutomationHelper.toMessageCode(), ate);
            mHandler.sendMessage(_message);
        } finally { }
    }

    @Override
    public void onPersistentStoreReady()
    {
        try
        {
            // Posted with no payload. AsyncHandler has no case for PersistentStoreReady, so with
            // the default handler the message is logged as unknown.
            Message _message = mHandler.obtainMessage(AsyncMessageEnum.PersistentStoreReady.toMessageCode());
            mHandler.sendMessage(_message);
        } finally { }
    }
}
