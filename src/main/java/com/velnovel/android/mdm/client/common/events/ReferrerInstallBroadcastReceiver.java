/*
 * Saves the referrer string from an install-referrer broadcast. onReceive maps the action to
 * IntentTypeEnum and passes the intent extras to handleInstallReferrer only for InstallReferrer.
 * That method writes the "referrer" extra into the private "mdm_preferences" file under the key
 * "install_referrer".
 */
package com.velnovel.android.mdm.client.common.events;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.velnovel.android.mdm.common.sdk.enums.IntentTypeEnum;
import com.velnovel.android.mdm.common.util.Logger;

/**
 * Stores the install referrer delivered with the install referrer broadcast.
 */
public class ReferrerInstallBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        IntentTypeEnum intentTypeEnum = IntentTypeEnum.fromAction(action);
        Logger.format("--> onReceive [%s => %s]", action, intent.toString());

        if (intentTypeEnum == IntentTypeEnum.InstallReferrer)
        {
            handleInstallReferrer(context, intent.getExtras());
        }
    }

    @SuppressLint("CommitPrefEdits")
    private static void handleInstallReferrer(Context context, Bundle data)
    {
        // Nothing is written when the intent has no extras or lacks the "referrer" key, so any
        // value stored earlier is kept.
        if (data != null && data.containsKey("referrer"))
        {
            String referrer = data.getString("referrer");
            Logger.format("%s => [%s]", "referrer", referrer);
            SharedPreferences sharedPreferences = context.getSharedPreferences("mdm_preferences",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("install_referrer", referrer);

            // commit() writes synchronously on the calling thread, so the value is on disk by the
            // time onReceive returns.
            editor.commit();
        }
    }
}
