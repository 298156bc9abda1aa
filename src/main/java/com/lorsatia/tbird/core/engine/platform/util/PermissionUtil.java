package com.lorsatia.tbird.core.engine.platform.util;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;

import com.lorsatia.tbird.core.engine.persistentStore.entities.Permission;
import com.lorsatia.tbird.core.engine.persistentStore.entities.PermissionStates;

/**
 * Reads the app-op mode of each {@link Permission} for this app.
 */
public final class PermissionUtil {

    public static PermissionStates getPermissionResult(Context context) {
        PermissionStates states = new PermissionStates();
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        for (Permission permission : Permission.values()) {
            int mode = AppOpsManager.MODE_ERRORED;
            try {
                mode = appOps.checkOpNoThrow(permission.getPermission(), Process.myUid(), context.getPackageName());
            } catch (Exception e) {
                DebugLog.reportError("PermissionUtil", e.toString());
            }
            states.setState(permission, mode);
        }
        return states;
    }
}
