package com.lorsatia.tbird.core.engine.report.serializer;

import android.database.Cursor;

import com.lorsatia.tbird.core.engine.persistentStore.PersistentStoreManager;
import com.lorsatia.tbird.core.engine.platform.util.DateUtils;
import com.lorsatia.tbird.core.engine.platform.util.DebugLog;
import com.lorsatia.tbird.core.engine.report.Reporter;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.util.Date;

/**
 * Usage report (type 1): the usage rows stored between the report's start and end, each in a u row
 * of the usage table with its app and networks.
 */
public final class UsageReportSerializer extends BaseReportSerializer {
    private static final String TAG = "UsageReportSerializer";
    private static final String USAGE_SQL = "select u.timestamp, u.time_zone_offset, u.ingress_usage, u.egress_usage,"
            + " u.flags, u.backfill_period, u.radio_access_technology, a.package_name, a.uid, av.version_string,"
            + " pc.plan_mode_type, pc.is_roaming, mn.mcc, mn.mnc, wn.ssid"
            + " from usage u left join app_version av on u.app_version_id = av.id left join app a on av.app_id = a.id"
            + " left join plan_config pc on u.plan_config_id = pc.id left join mobile_network mn on u.mobile_network_id = mn.id"
            + " left join wifi_network wn on u.wifi_network_id = wn.id"
            + " where u.timestamp >= ? and u.timestamp < ? order by u.timestamp, u.id";
    private Cursor rows;

    UsageReportSerializer(Reporter scheduler) {
        super(scheduler);
    }

    @Override
    public final int getReportType() {
        return 1;
    }

    @Override
    public final String getReportName() {
        return "usage";
    }

    @Override
    public final String getReportFileName() {
        return "last_usage.zlib";
    }

    @Override
    protected final boolean shouldCompress() {
        if (rows != null) {
            rows.close();
        }
        rows = PersistentStoreManager.getInstance().getDatabase().getReadableDatabaseWrapper().rawQuery(USAGE_SQL,
                new String[]{String.valueOf(startDate.getTime()), String.valueOf(endDate.getTime())});
        return rows.getCount() > 0;
    }

    @Override
    protected final void writeContent(XmlSerializer serializer) throws IOException {
        startTagWithTable(serializer, "table", "usage");
        try {
            for (rows.moveToPosition(-1); rows.moveToNext(); ) {
                startTag(serializer, "u");
                writeDateAttribute(serializer, "datetime_t", new Date(rows.getLong(0)));
                writeIntAttribute(serializer, "tz_offset", rows.getInt(1));
                writeLongAttribute(serializer, "rx", rows.getLong(2));
                writeLongAttribute(serializer, "tx", rows.getLong(3));
                writeLongAttribute(serializer, "flags", rows.getLong(4));
                writeIntAttribute(serializer, "backfill", rows.getInt(5));
                writeIntAttribute(serializer, "rat", rows.getInt(6));
                writeAttribute(serializer, "package", rows.getString(7));
                writeIntAttribute(serializer, "uid", rows.getInt(8));
                writeAttribute(serializer, "version", rows.getString(9));
                writeAttribute(serializer, "plan_mode", rows.getString(10));
                writeIntAttribute(serializer, "roaming", rows.getInt(11));
                writeAttribute(serializer, "mcc", rows.isNull(12) ? "-1" : rows.getString(12));
                writeAttribute(serializer, "mnc", rows.isNull(13) ? "-1" : rows.getString(13));
                writeAttribute(serializer, "ssid", rows.getString(14));
                endTag(serializer, "u");
            }
        } finally {
            rows.close();
            rows = null;
        }
        endTag(serializer, "table");
    }

    /** Counts a failure up front; a later success resets the count. */
    @Override
    public final void onStart() {
        incrementFailureCount();
    }

    @Override
    public final boolean onResponse(ServerResponseParser parser) {
        DebugLog.debug(TAG, DebugLog.format("--> onSuccess(statusCode [%d])", parser.getResponseCode()));
        boolean success = parser.parse(store);
        if (success) {
            // The next report starts where this one ended.
            store.updateSetting("last_usage_report_time", DateUtils.formatUtc(endDate));
            store.updateSetting("last_report_success_time", formatCurrentTime());
            store.updateSetting("engine_start_since_last_report_count", "0");
            resetFailureCount();
        }
        setResponseCode(parser.getResponseCode());
        return success;
    }

    @Override
    public final void onErrorResponse(ServerResponseParser parser) {
        DebugLog.debug(TAG, DebugLog.format("--> onFailure(statusCode [%d])", parser.getResponseCode()));
        setResponseCode(parser.getResponseCode());
    }
}
