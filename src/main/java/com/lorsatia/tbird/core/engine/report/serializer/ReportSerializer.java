package com.lorsatia.tbird.core.engine.report.serializer;

import com.lorsatia.tbird.core.engine.persistentStore.DataStore;

import java.io.DataInputStream;
import java.util.Date;
import java.util.Map;

/**
 * Lifecycle: buildReport, then openReportStream and getReportSize, then onStart before sending,
 * then onResponse or onErrorResponse.
 */
public interface ReportSerializer {

    /**
     * Returns false when there is nothing to send or the build failed.
     */
    boolean buildReport(DataStore store, Date startDate, Date endDate);

    int getReportType();

    String getReportName();

    DataInputStream openReportStream();

    long getReportSize();

    void onStart();

    boolean onResponse(ServerResponseParser parser);

    void onErrorResponse(ServerResponseParser parser);

    // Stores a local copy of the report.
    void backupReport();

    Map<String, String> getHeaders();

    // Returns the stored failure count of the report, or 0 if unknown.
    int getFailureCount();
}
