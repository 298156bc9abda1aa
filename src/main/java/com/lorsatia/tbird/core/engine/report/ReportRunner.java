package com.lorsatia.tbird.core.engine.report;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.lorsatia.tbird.core.common.entities.Configuration;
import com.lorsatia.tbird.core.engine.EngineContext;
import com.lorsatia.tbird.core.engine.constants.EngineConstants;
import com.lorsatia.tbird.core.engine.http.ResponseHandler;
import com.lorsatia.tbird.core.engine.http.UrlRequests;
import com.lorsatia.tbird.core.engine.persistentStore.DataStore;
import com.lorsatia.tbird.core.engine.platform.util.AndroidUtil;
import com.lorsatia.tbird.core.engine.platform.util.DebugLog;
import com.lorsatia.tbird.core.engine.report.serializer.ReportFactory;
import com.lorsatia.tbird.core.engine.report.serializer.ReportSerializer;
import com.lorsatia.tbird.core.engine.report.serializer.ServerResponseParser;

import java.io.DataInputStream;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One report run of the engine: sends the pending check-ins, then the usage since the last usage
 * report unless ReportScheduler postpones it or a retry is not yet due. Each report is built by
 * ReportFactory and posted to the configured reporting server.
 */
public final class ReportRunner implements Reporter {
    private static final String TAG = "ReportRunner";
    private final EngineContext engine;
    private final DataStore store;
    private final Configuration config;

    public ReportRunner(EngineContext engine) {
        this.engine = engine;
        this.store = engine.getPersistentStore();
        this.config = engine.getConfiguration();
    }

    public void run() {
        ReportScheduler scheduler = new ReportScheduler(engine);
        Date now = new Date();

        scheduler.recordCheckinAttempt();
        send(ReportFactory.buildReport(0, this, store, scheduler.getLastCheckinReportTime(), now));

        boolean retryPending = scheduler.getNextRetryInterval() > 0;
        // The usage report is postponed with no Wi-Fi and the last report under a day ago.
        if (!scheduler.isUsageReportPostponed() && (!retryPending || scheduler.isRetryDue())) {
            scheduler.setReportPostponed(false);
            Date end = scheduler.getLastUsageReportEndTime();
            scheduler.recordReportAttempt();
            ReportSerializer usage = ReportFactory.buildReport(1, this, store,
                    scheduler.getLastUsageReportTime(), end == null ? now : end);
            if (usage != null) {
                scheduler.scheduleNextRetry(send(usage));
            }
        }
    }

    /** Posts a built report and waits for the answer; true when the server took it. */
    private boolean send(final ReportSerializer report) {
        if (report == null) {
            return false;
        }
        final boolean[] result = new boolean[1];
        final CountDownLatch done = new CountDownLatch(1);
        DataInputStream body = report.openReportStream();
        if (body == null) {
            return false;
        }
        report.onStart();
        UrlRequests.post(EngineConstants.httpsScheme, config.getReportingServer(), EngineConstants.mdmXmlPostPath,
                config.getReportingPort(), body, (int) report.getReportSize(), config.getApiAppId(), null,
                report.getHeaders(), new ResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, byte[] responseBody) {
                        result[0] = report.onResponse(new ServerResponseParser(statusCode, responseBody));
                        done.countDown();
                    }

                    @Override
                    public void onFailure(int statusCode, byte[] responseBody) {
                        report.onErrorResponse(new ServerResponseParser(statusCode, responseBody));
                        done.countDown();
                    }
                });
        try {
            done.await(UrlRequests.longTimeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            DebugLog.reportError(TAG, "Interrupted while sending " + report.getReportName());
        }
        return result[0];
    }

    @Override
    public Context getContext() {
        return engine.getContext();
    }

    @Override
    public boolean isInterrupted() {
        return engine.isInterrupted();
    }

    @Override
    public String getDeviceValue(String name) {
        switch (name) {
            case "protocol":
                return "1";
            case "guid":
                return store.getString("guid", "");
            case "osversion":
                return AndroidUtil.getOsVersion();
            case "mdmversion":
                return config.getSdkVersion();
            case "brandedversion":
                return AndroidUtil.getVersionName(getContext());
            case "ostypeid":
                return "2";
            case "manufacturer":
                return Build.MANUFACTURER;
            case "model":
                return Build.MODEL;
            case "screen_size":
                DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
                return metrics.widthPixels + "x" + metrics.heightPixels;
            default:
                // Device identifiers (imei, deviceid, hardwareid, mac_addr, advertisingid) are not read.
                return "U/A";
        }
    }
}
