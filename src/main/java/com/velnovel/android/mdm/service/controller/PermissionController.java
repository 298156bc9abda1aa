/*
 * Reacts to permission grant results by prompting the monitors that depend on them. For each
 * permission name that maps to a known AppPermission it refreshes the network context monitor,
 * updates the location monitor, or logs a warning for unhandled permissions. Monitors are fetched
 * from the EngineContext passed to the constructor on every call, with the result of getMonitor
 * cast to the expected monitor class.
 */
package com.velnovel.android.mdm.service.controller;

import android.content.pm.PackageManager;
import android.os.Build;

import com.velnovel.android.mdm.common.sdk.entities.AppPermission;
import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.service.engine.common.interfaces.EngineContext;
import com.velnovel.android.mdm.service.engine.common.types.MonitorType;
import com.velnovel.android.mdm.service.engine.monitor.location.LocationMonitor;
import com.velnovel.android.mdm.service.engine.monitor.networkContext.NetworkContextMonitor;

import java.util.Locale;

/**
 * Encapsulates permission logic.
 */

public final class PermissionController {

    private final EngineContext monitorProvider;

    public PermissionController(EngineContext provider) {
        monitorProvider = provider;
    }

    public void handlePermissionChange(String[] permissions, int[] grantResults) {
        // permissions and grantResults are read at the same index, so grantResults must be at
        // least as long as permissions, or an ArrayIndexOutOfBoundsException is thrown; names with
        // no AppPermission are skipped.
        for (int i = 0; i < permissions.length; i++) {
            AppPermission appPermission = AppPermission.fromPermissionName(permissions[i]);
            if (appPermission != null) {
                boolean granted = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
                String.format("handlePermissionStatusChange(%s, %s)",
                        appPermission.getPermissionName(), granted);
                switch (appPermission) {
                    case ReadPhoneState:
                        refreshNetworkContext();
                        // Build.VERSION_CODES.O is API level 26; without this break,
                        // ReadPhoneState would reach the location update at every API level.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            break;
                        }
                        // Below O the location state is updated as well.
                    case FineLocation:
                        updateLocation(granted);
                        break;
                    default:
                        Logger.logWarning("PermissionsController", String.format(Locale.US,
                                "Can't handle permission: %s with status: %s", appPermission.getPermissionName(),
                                (granted) ? "granted" : "denied"));
                }
            }
        }
    }

    private void refreshNetworkContext() {
        NetworkContextMonitor networkContextMonitor = (NetworkContextMonitor)
                monitorProvider.getMonitor(MonitorType.NetworkContextMonitor);
        // Posts message code 2 with no payload; how it is handled is up to the monitor's own
        // message handling.
        networkContextMonitor.postEmptyMessage(2);
    }

    private void updateLocation(boolean granted) {
        LocationMonitor locationMonitor = (LocationMonitor)
                monitorProvider.getMonitor(MonitorType.LocationMonitor);
        // The location state is updated whether the permission was granted or denied, while
        // message 8 is posted only on a grant.
        locationMonitor.updateLocationState();
        if (granted) {
            locationMonitor.postEmptyMessage(8);
        }
    }
}
