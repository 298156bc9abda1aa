package com.velnovel.android.mdm.service.engine.common.debug;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.velnovel.android.mdm.common.sdk.ICallback;
import com.velnovel.android.mdm.common.sdk.entities.AutomationTaskEnum;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.Usage;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.service.engine.persistentStore.PersistentStoreManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Debug-build data generator: writes synthetic usage rows into the store so the screens have data
 * to show, and sends debug commands to the engine.
 */
public class DebugHelper {
    private static final long HOUR = 3600000L;
    private final ICallback callback;

    public DebugHelper() {
        this(null, null);
    }

    public DebugHelper(ICallback callback, String[] packageNames) {
        this.callback = callback;
    }

    public final void generateDefault() {
        generateData(24, 60, 24, 0, 100000, false);
    }

    public final void generateNormal() {
        generateData(24 * 7, 30, 24 * 14, 0, 500000, false);
    }

    public final void generateHeavy() {
        generateData(24 * 30, 15, 24 * 120, 0, 2000000, false);
    }

    public final void generateHistory(boolean mobile) {
        generateData(24 * 90, 24 * 60, 90, 0, 10000000, false);
    }

    /** Mobile and Wi-Fi usage spread over the given number of days ({@code days} is the first value). */
    public final void generateCustomUsage(long days, long mobileBytes, int roamingBytes, int voice, int roamingVoice,
                                          int longDistance, int texts, int roamingTexts, int longDistanceTexts,
                                          boolean startToday) {
        long loops = Math.max(1, days) * 24;
        generateData(startToday ? 0 : loops, 60, (int) loops, 0, (int) Math.max(1, mobileBytes / loops), false);
    }

    /**
     * Inserts minLoops + incLoops usage rows on the mobile plan, one every incrementMins minutes from
     * startHours ago, each of insertRate bytes, then reports completion to the callback.
     */
    public final void generateData(long startHours, long incrementMins, int minLoops, int incLoops, int insertRate,
                                   boolean stopSource) {
        PersistentStoreManager store = PersistentStoreManager.getInstance();
        PlanConfig plan = null;
        for (PlanConfig candidate : store.fetchAllPlans2()) {
            if (plan == null || candidate.getPlanModeType() == PlanModeTypeEnum.Mobile) {
                plan = candidate;
            }
        }
        if (plan != null) {
            long time = System.currentTimeMillis() - startHours * HOUR;
            for (int i = 0; i < minLoops + incLoops; i++, time += incrementMins * 60000L) {
                Usage usage = new Usage();
                usage.setPlanConfig(plan);
                usage.setUsageCategory(UsageCategoryEnum.Data);
                usage.setUsageTimestamp(new Date(time));
                usage.setIngressUsage(insertRate);
                store.createUsage2(usage);
            }
        }
        if (callback != null) {
            try {
                callback.onDebugGenerateDataComplete(AutomationTaskEnum.GenerateDebugData);
            } catch (RemoteException e) {
                Logger.logFault("DebugHelper", e.getMessage());
            }
        }
    }

    public static List<String> listFileNames(File directory) {
        List<String> names = new ArrayList<String>();
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                names.add(file.getName());
            }
        }
        return names;
    }

    public static void sendDebugCommand(Context context, String secureCode, int commandId) {
        Intent intent = new Intent(context.getPackageName() + ".DEBUG_COMMANDS");
        intent.putExtra("secure_code", secureCode);
        intent.putExtra("debug_cmd_id", commandId);
        context.sendBroadcast(intent);
    }
}
