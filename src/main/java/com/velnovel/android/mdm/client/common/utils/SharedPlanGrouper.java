/*
 * Groups devices into lists keyed by the display name of each device's shared plan user, keeping
 * input order within each list. Devices whose display name is null are left out, and key order in
 * the returned HashMap is unspecified.
 */
package com.velnovel.android.mdm.client.common.utils;

import com.velnovel.android.mdm.common.sdk.entities.SharedPlanDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class SharedPlanGrouper {

    public static HashMap<String, List<SharedPlanDevice>> groupDevicesByUser(List<SharedPlanDevice> devices) {

        HashMap<String, List<SharedPlanDevice>> groupedMap = new HashMap<>();

        for (SharedPlanDevice device : devices) {

            String email = device.getSharedPlanUser().getDisplayName();

            if (email != null) {

                // The first device for a name creates its list; later devices with the same name
                // are appended to it.
                if (groupedMap.get(email) == null) {
                    groupedMap.put(email, new ArrayList<SharedPlanDevice>());
                }

                groupedMap.get(email).add(device);
            }
        }
        return groupedMap;
    }
}
