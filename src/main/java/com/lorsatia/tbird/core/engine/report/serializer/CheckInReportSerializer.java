/*
 * Builds and tracks the check-in report, type 0. shouldCompress loads the pending check-ins from
 * the store during buildReport. That same list is then written as XML rows, summarised in a
 * request header and updated by the send callbacks, so buildReport has to run before any of them.
 * The callbacks move each check-in to Sending, then to Sent with a response time or back to
 * Pending, saving each one. They also keep the failure counter and last response code in the
 * store.
 */
package com.lorsatia.tbird.core.engine.report.serializer;

import com.lorsatia.tbird.core.common.entities.EventType;
import com.lorsatia.tbird.core.engine.report.Reporter;
import com.lorsatia.tbird.core.engine.persistentStore.entities.MobileSubscriber;
import com.lorsatia.tbird.core.engine.persistentStore.entities.ReporterCheckIn;
import com.lorsatia.tbird.core.engine.platform.util.DateUtils;
import com.lorsatia.tbird.core.engine.platform.util.DebugLog;
import com.lorsatia.tbird.core.engine.platform.util.RequestHeaders;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.xmlpull.v1.XmlSerializer;

public final class CheckInReportSerializer extends BaseReportSerializer {
    private static final String TAG = "CheckInReportSerializer";
    private static final String TABLE = "table";
    private List<ReporterCheckIn> pendingEvents;

    CheckInReportSerializer(Reporter scheduler) {
        super(scheduler);
    }

    @Override
    public final int getReportType() {
        return 0;
    }

    @Override
    public final String getReportName() {
        return "checkin";
    }

    @Override
    public final String getReportFileName() {
        return "last_checkin.zlib";
    }

    @Override
    protected final boolean shouldCompress() {
        // Only serialize check-ins if there are events to report.
        pendingEvents = store.listPendingCheckIns();

        // An empty list makes buildReport return false, so no check-in report is built.
        return pendingEvents.size() > 0;
    }

    @Override
    protected final void writeContent(XmlSerializer serializer) throws IOException {
        DebugLog.debug(TAG, "--> generateXmlContent()");
        writeCheckInTable(serializer);
        DebugLog.debug(TAG, "<-- generateXmlContent()");
    }

    @Override
    public final void onStart() {
        DebugLog.debug(TAG, "--> onStart()");
        markEvents("Sending", null);
        // The failure count goes up before sending and is reset only in the successful response
        // path, so a send that never completes stays counted as a failure.
        incrementFailureCount();
        DebugLog.debug(TAG, "<-- onStart()");
    }

    @Override
    public final boolean onResponse(ServerResponseParser parser) {
        DebugLog.debug(TAG, DebugLog.format("--> onSuccess(statusCode [%d], xmlResponse [%s]",
                parser.getResponseCode(), parser.getContent()));

        // A response that arrives still counts as a failure when the parser rejects it; the
        // check-ins then return to Pending for a later report.
        boolean success = parser.parse(store);

        if (success) {
            markEvents("Sent", DateUtils.utcNow());
            // Both times come from the time cached during the build, in the base class's UTC
            // pattern, not the time the response arrived.
            recordCheckinReportTime();
            recordCheckinSuccessTime();
            resetFailureCount();
            store.updateSetting("engine_start_since_last_checkin_count", "0");
        } else {
            markEvents("Pending", null);
        }

        // Recorded on both paths; the base class stores a code of 0 as 999.
        setResponseCode(parser.getResponseCode());

        DebugLog.debug(TAG, DebugLog.format("<-- onSuccess(%s)", String.valueOf(success)));
        return success;
    }

    @Override
    public final void onErrorResponse(ServerResponseParser parser) {
        DebugLog.debug(TAG, DebugLog.format("--> onFailure(statusCode [%d], xmlResponse [%s]",
                parser.getResponseCode(), parser.getContent()));

        markEvents("Pending", null);
        setResponseCode(parser.getResponseCode());
        DebugLog.debug(TAG, "<-- onFailure()");
    }

    @Override
    public final Map<String, String> getHeaders() {
        // Lists each distinct event id once, in ascending order, between # signs: reasons with ids
        // 3, 1 and 3 give #1#3#, and an empty list gives #.
        Map<String, String> map = super.getHeaders();
        String checkinString;
        Set<Integer> events = new TreeSet<>();

        for (ReporterCheckIn checkIn : pendingEvents) {
            events.add(EventType.idForName(checkIn.getReason()));
        }

        StringBuilder checkinBuilder = new StringBuilder();
        checkinBuilder.append("#");

        for (Integer s : events) {
            checkinBuilder.append(String.valueOf(s)).append("#");
        }

        checkinString = checkinBuilder.toString();
        map.put(RequestHeaders.checkinsHeader, checkinString);
        return map;
    }

    private void writeCheckInTable(XmlSerializer serializer) throws IOException {
        String TABLE_ATTR = "checkin";

        startTagWithTable(serializer, TABLE, TABLE_ATTR);

        // Writes one c row per pending check-in. MCC and MNC fall back to -1 when the check-in has
        // no subscriber or the subscriber has no network. osversion comes from the check-in, while
        // hardwareid, manufacturer and model come from the reporter.
        for (ReporterCheckIn checkIn : pendingEvents) {
            MobileSubscriber mobileSubscriber = checkIn.getMobileSubscriber();

            startTag(serializer, "c");
            writeAttribute(serializer, "datetime_t", DateUtils.formatUtc(checkIn.getTimestamp()));
            writeIntAttribute(serializer, ATTR_REASON, EventType.idForName(checkIn.getReason()));

            writeAttribute(serializer, CAT_SIM_MCC, valueOrMinusOne(mobileSubscriber == null ? null :
                    mobileSubscriber.getMobileNetwork()));
            writeAttribute(serializer, CAT_SIM_MNC, secondValueOrMinusOne(mobileSubscriber == null ? null :
                    mobileSubscriber.getMobileNetwork()));
            writeValueElement(serializer, "hardwareid");
            writeAttribute(serializer, "osversion", checkIn.getOsVersion());
            writeAttribute(serializer, "sub_sha256", "U/A");
            writeValueElement(serializer, "manufacturer");
            writeValueElement(serializer, "model");
            endTag(serializer, "c");
        }

        endTag(serializer, TABLE);
        DebugLog.debug(TAG, "<--> generateCheckInTableElement()");
    }

    /**
     * Saves each check-in even when only its status changes; a null date keeps any response
     * timestamp it already had.
     */
    private void markEvents(String statusFlag, Date dateSent) {
        for (ReporterCheckIn checkIn : pendingEvents) {
            checkIn.setStatus(statusFlag);

            if (dateSent != null) {
                checkIn.setResponseTimestamp(dateSent);
            }

            store.saveCheckIn(checkIn);
        }
    }

    private void recordCheckinReportTime() {
        store.updateSetting("last_checkin_report_time", formatCurrentTime());
    }

    private void recordCheckinSuccessTime() {
        store.updateSetting("last_checkin_success_time", formatCurrentTime());
    }
}
