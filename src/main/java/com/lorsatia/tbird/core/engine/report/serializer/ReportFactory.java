/*
 * Creates the serializer for a report type, 0 for check-in and 1 for usage, and builds it at once.
 * The caller gets null for an unknown type or when the build returns false, and otherwise a
 * serializer whose report file is ready. The elapsed time is logged either way.
 */
package com.lorsatia.tbird.core.engine.report.serializer;

import com.lorsatia.tbird.core.engine.report.Reporter;
import com.lorsatia.tbird.core.engine.persistentStore.DataStore;
import com.lorsatia.tbird.core.engine.platform.util.DebugLog;

import java.util.Date;

public final class ReportFactory {
    private static final String TAG = "ReportFactory";

    public static ReportSerializer buildReport(int reportType, Reporter scheduler,
                                              DataStore store, Date startDate, Date endDate) {
        DebugLog.info(TAG, DebugLog.format("--> buildReport(type: %d)", reportType));
        long startTime = System.currentTimeMillis();

        ReportSerializer report = null;

        switch (reportType) {
            case 0:
                report = new CheckInReportSerializer(scheduler);
                break;

            case 1:
                report = new UsageReportSerializer(scheduler);
                break;
            default:
                DebugLog.reportError(TAG, "We shouldn't be here! reportType: " + reportType);
        }

        // buildReport returns false when there is nothing to send, the build was interrupted or
        // serialization failed, so a null result always means there is no report to send.
        if (report != null && !report.buildReport(store, startDate, endDate)) {
            // No report needs to be sent.
            report = null;
        }

        if (report != null) {
            DebugLog.info(TAG, DebugLog.format("<-- buildReport(type: %d, Report built in %d ms)", reportType,
                    System.currentTimeMillis() - startTime));
        } else {
            DebugLog.info(TAG, DebugLog.format("<-- buildReport(type: %d, No report built in %d ms)", reportType,
                    System.currentTimeMillis() - startTime));
        }

        return report;
    }
}
