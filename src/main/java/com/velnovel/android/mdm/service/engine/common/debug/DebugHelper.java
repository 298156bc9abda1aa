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
import java.util.Calendar;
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
        // 2,400,000 bytes over 24 hourly rows gives 100,000 bytes per row.
        generateData(2400000L, 0, 0, 0, 1, false);
    }

    public final void generateNormal() {
        // 168,000,000 bytes over 168 rows gives 1,000,000 bytes per row.
        generateData(168000000L, 0, 0, 0, 7, false);
    }

    public final void generateHeavy() {
        // 5,760,000,000 bytes over 720 rows gives 8,000,000 bytes per row.
        generateData(5760000000L, 0, 0, 0, 30, false);
    }

    public final void generateHistory(boolean mobile) {
        // 900,000,000 bytes over 2,160 rows gives 416,666 per row, with the 1,440 remainder in the
        // last row (418,106).
        generateData(900000000L, 0, 0, 0, 90, false);
    }

    /** The values of DebugDataGenerationActivity's command, in its order after the days (voice in seconds). */
    public final void generateCustomUsage(long domesticBytes, long roamingBytes, int days, int voiceSeconds, int roamingVoiceSeconds,
                                          int longDistanceSeconds, int texts, int roamingTexts, int longDistanceTexts,
                                          boolean startToday) {
        // Long-distance calls and texts are counted as domestic; the voice values are already in
        // seconds, whereas generateData takes minutes.
        generate(domesticBytes, roamingBytes, voiceSeconds + longDistanceSeconds, roamingVoiceSeconds,
                texts + longDistanceTexts, roamingTexts, days, startToday);
    }

    /**
     * DebugAutomationDataGenerationActivity's values: data (bytes) and call minutes, domestic on the
     * mobile plan and roaming on the roaming plan, spread over the given days, then completion is
     * reported to the callback.
     */
    public final void generateData(long domesticBytes, long roamingBytes, int domesticMinutes, int roamingMinutes,
                                   int days, boolean startToday) {
        // Minutes are converted to seconds as longs; no texts are generated on this path.
        generate(domesticBytes, roamingBytes, domesticMinutes * 60L, roamingMinutes * 60L, 0, 0, days, startToday);
        // The no-argument constructor leaves callback null, so nothing is reported.
        if (callback != null) {
            try {
                callback.onDebugGenerateDataComplete(AutomationTaskEnum.GenerateDebugData);
            } catch (RemoteException e) {
                Logger.logFault("DebugHelper", e.getMessage());
            }
        }
    }

    /** One row an hour over the days, ending now, or starting at today's midnight when startToday. */
    private static void generate(long domesticBytes, long roamingBytes, long domesticSeconds, long roamingSeconds,
                                 long domesticTexts, long roamingTexts, int days, boolean startToday) {
        // Zero or negative days still give one day of rows.
        int hours = Math.max(1, days) * 24;
        Calendar start = Calendar.getInstance();
        if (startToday) {
            // Rows then run forward from midnight, so with more than one day most of them lie in
            // the future.
            start.set(Calendar.HOUR_OF_DAY, 0);
            start.set(Calendar.MINUTE, 0);
            start.set(Calendar.SECOND, 0);
        } else {
            // Steps back hours - 1 so the last row carries the current time. Example: one day
            // starts 23 hours ago. The minutes and seconds of now are kept.
            start.add(Calendar.HOUR_OF_DAY, 1 - hours);
        }
        PlanConfig mobile = null;
        PlanConfig roaming = null;
        // Only the first plan of each mode gets rows; if a mode has no plan, its usage is skipped.
        for (PlanConfig plan : PersistentStoreManager.getInstance().fetchAllPlans()) {
            if (plan.getPlanModeType() == PlanModeTypeEnum.Mobile && mobile == null) mobile = plan;
            if (plan.getPlanModeType() == PlanModeTypeEnum.Roaming && roaming == null) roaming = plan;
        }
        spread(mobile, UsageCategoryEnum.Data, domesticBytes, start.getTimeInMillis(), hours);
        spread(mobile, UsageCategoryEnum.Voice, domesticSeconds, start.getTimeInMillis(), hours);
        spread(mobile, UsageCategoryEnum.Sms, domesticTexts, start.getTimeInMillis(), hours);
        spread(roaming, UsageCategoryEnum.Data, roamingBytes, start.getTimeInMillis(), hours);
        spread(roaming, UsageCategoryEnum.Voice, roamingSeconds, start.getTimeInMillis(), hours);
        spread(roaming, UsageCategoryEnum.Sms, roamingTexts, start.getTimeInMillis(), hours);
    }

    /** The amount in equal hourly rows (the remainder in the last), stored on the plan. */
    private static void spread(PlanConfig plan, UsageCategoryEnum category, long amount, long start, int hours) {
        // Nothing is written for an amount of 0 or less.
        if (plan == null || amount <= 0) return;
        for (int i = 0; i < hours; i++) {
            Usage usage = new Usage();
            usage.setPlanConfig(plan);
            usage.setUsageCategory(category);
            usage.setUsageTimestamp(new Date(start + i * HOUR));
            // The remainder goes into the last row, so the rows add up to exactly the amount.
            usage.setIngressUsage(amount / hours + (i == hours - 1 ? amount % hours : 0));
            PersistentStoreManager.getInstance().createUsage(usage);
        }
    }

    public static List<String> listFileNames(File directory) {
        List<String> names = new ArrayList<String>();
        File[] files = directory.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read.
        if (files != null) {
            for (File file : files) {
                names.add(file.getName());
            }
        }
        return names;
    }

    public static void sendDebugCommand(Context context, String secureCode, int commandId) {
        Intent intent = new Intent(context.getPackageName() + ".DEBUG_COMMANDS");
        // Limits delivery to this app's own receivers.
        intent.setPackage(context.getPackageName());
        intent.putExtra("secure_code", secureCode);
        intent.putExtra("debug_cmd_id", commandId);
        context.sendBroadcast(intent);
    }
}
