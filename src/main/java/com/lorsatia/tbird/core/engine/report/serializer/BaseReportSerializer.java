/*
 * Base for reports sent as zlib-compressed XML. buildReport stores the data store and date range,
 * asks the subclass through shouldCompress whether there is anything to send, and then writes the
 * document to a temporary file in the app cache directory. The document is an mdmserver root
 * holding device values from the reporter, an id element with timestamps, a device table with
 * diagnostic counters read from the store, and the subclass content from writeContent. The
 * temporary file is kept only after a complete, uninterrupted build, and openReportStream,
 * getReportSize and backupReport read it. Failure counts and response codes use keys chosen by
 * getReportType, where 1 is the usage report and 0 the check-in report.
 */
package com.lorsatia.tbird.core.engine.report.serializer;

import android.os.Environment;
import android.util.Xml;

import com.lorsatia.tbird.core.common.entities.ConfigurationException;
import com.lorsatia.tbird.core.common.util.PermissionsUtil;
import com.lorsatia.tbird.core.common.util.StringUtils;
import com.lorsatia.tbird.core.engine.report.Reporter;
import com.lorsatia.tbird.core.engine.contract.Interruptible;
import com.lorsatia.tbird.core.engine.persistentStore.DataStore;
import com.lorsatia.tbird.core.engine.persistentStore.entities.MobileNetwork;
import com.lorsatia.tbird.core.engine.platform.util.AndroidUtil;
import com.lorsatia.tbird.core.engine.platform.util.DateUtils;
import com.lorsatia.tbird.core.engine.platform.util.DebugLog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.DeflaterOutputStream;

import org.xmlpull.v1.XmlSerializer;

public abstract class BaseReportSerializer implements ReportSerializer {
    private static final String TAG = "BaseReportSerializer";
    private static final String TABLE = "table";
    static final String ATTR_REASON = "reason";
    static final String CAT_SIM_MCC = "sim_mcc";
    static final String CAT_SIM_MNC = "sim_mnc";

    private Reporter scheduler;
    /**
     * Set by buildReport; methods that read settings through it need buildReport to have run
     * first.
     */
    DataStore store;
    Date startDate;
    Date endDate;
    private File tempFile;
    private DateFormat dateFormat;
    /**
     * Captured on first use and then reused. Because the build is normally the first use, later
     * formatted current times, including ones stored after the server response, show the build
     * time.
     */
    private Date currentTime;
    /**
     * Read from last_command_response_time just before serialization; when parseUtc yields null,
     * the lastupdate attribute is left out.
     */
    private Date lastResponseTime;

    BaseReportSerializer(Reporter scheduler) {
        this.scheduler = scheduler;
    }

    // Checks whether report generation was interrupted.
    final boolean isReportDue() {
        // True when the reporter reports an interruption; the build then skips the subclass
        // content and fails.
        return scheduler.isInterrupted();
    }

    final Interruptible isInterrupted() {
        return scheduler;
    }

    final String formatEndDate() {
        return getDateFormat().format(endDate);
    }

    final String formatCurrentTime() {
        return getDateFormat().format(getCurrentTime());
    }

    private String formatLastResponseTime() {
        if (lastResponseTime == null) {
            return null;
        } else {
            return getDateFormat().format(lastResponseTime);
        }
    }

    private DateFormat getDateFormat() {
        if (null == dateFormat) {
            // Uses UTC and an English locale so the output does not depend on device settings;
            // milliseconds use a single S field.
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.ENGLISH);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        return dateFormat;
    }

    private Date getCurrentTime() {
        if (null == currentTime) {
            currentTime = new Date();
        }

        return currentTime;
    }

    /**
     * Removes any leftover temporary file when the serializer is garbage collected.
     */
    @Override
    protected void finalize() throws Throwable {
        deleteTempFile();
    }

    @Override
    public int getReportType() {
        throw new RuntimeException("Abstract base class");
    }

    @Override
    public String getReportName() {
        return null;
    }

    @Override
    public final boolean buildReport(DataStore store, Date startDate, Date endDate) {
        initReport(store, startDate, endDate);

        if (!shouldCompress()) {
            return false;
        }

        loadLastResponseTime();
        return serializeCompressedXmlToTempFile();
    }

    @Override
    public final DataInputStream openReportStream() {
        try {
            // Null when no report file exists, that is before a successful build or after a failed
            // one.
            if (tempFile == null) {
                return null;
            }
            return new DataInputStream(new FileInputStream(tempFile));
        } catch (FileNotFoundException e) {
            DebugLog.reportError(TAG, DebugLog.format("Could not find XML report file: [%s]", e.getMessage()));
            return null;
        }
    }

    @Override
    public final long getReportSize() {
        return (tempFile != null) ? tempFile.length() : 0;
    }

    @Override
    public void onStart() {
        throw new RuntimeException("Abstract base class");
    }

    @Override
    public boolean onResponse(ServerResponseParser parser) {
        throw new RuntimeException("Abstract base class");
    }

    @Override
    public void onErrorResponse(ServerResponseParser parser) {
        throw new RuntimeException("Abstract base class");
    }

    @Override
    public final void backupReport() {
        // Copies the built report into mdm/backup under the app files directory, with the current
        // milliseconds as a prefix so each backup gets its own name.
        File file = new File(scheduler.getContext().getFilesDir(), "mdm/backup/");
        file.mkdirs();

        file = new File(file, System.currentTimeMillis() + "-" + getReportFileName());
        AndroidUtil.copyFile(tempFile, file);
    }

    @Override
    public Map<String, String> getHeaders() {
        return new HashMap<String, String>();
    }

    @Override
    public final int getFailureCount() {
        // Report types other than 0 and 1 return 0.
        switch (getReportType()) {
            case 1:
                return store.getInt("usage_report_failure_count", 0);

            case 0:
                return store.getInt("checkin_report_failure_count", 0);

            default:
                return 0;
        }
    }

    protected abstract void writeContent(XmlSerializer serializer) throws IOException, ConfigurationException;

    /**
     * Writes -1 in place of the MCC when no network is known; the next method does the same for
     * the MNC.
     */
    protected static String valueOrMinusOne(MobileNetwork mobileNetwork) {
        return (mobileNetwork == null) ? "-1" : mobileNetwork.getMcc();
    }

    protected static String secondValueOrMinusOne(MobileNetwork mobileNetwork) {
        return (mobileNetwork == null) ? "-1" : mobileNetwork.getMnc();
    }

    protected abstract boolean shouldCompress();

    protected abstract String getReportFileName();

    private void initReport(DataStore store, Date startDate, Date endDate) {
        this.store = store;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    private void loadLastResponseTime() {
        lastResponseTime = DateUtils.parseUtc(store.getString("last_command_response_time", ""));
    }

    private boolean serializeCompressedXmlToTempFile() {
        DebugLog.debug(TAG, DebugLog.format("--> serializeXmlToTemporaryFile(%d,%d)",
                (startDate == null) ? -1 : startDate.getTime(),
                (endDate == null) ? -1 : endDate.getTime()));

        boolean success = false;
        try {
            // Interruption is checked twice: before the content, to skip writing it, and after
            // closing, so an interruption during the content also fails the build.
            XmlSerializer serializer = Xml.newSerializer();

            createTempFile();
            // Data flows from the XML serializer to a UTF-8 writer, then a deflater, then the temp
            // file. Closing the deflater writes its final block, so the file is a complete
            // compressed stream only after close.
            FileOutputStream out = new FileOutputStream(tempFile);
            DeflaterOutputStream compressOut = new DeflaterOutputStream(out);
            serializer.setOutput(new OutputStreamWriter(compressOut, "UTF-8"));

            serializer.startDocument("UTF-8", true);
            startMdmServerElement(serializer);
            // lastupdate is left out when there is no stored response time; utctime and
            // currentupdate both get the same cached current time.
            generateIdElement(serializer, formatLastResponseTime(), formatCurrentTime());
            generateDeviceElement(serializer);
            if (!isReportDue()) {
                writeContent(serializer);
            }

            endMdmServerElement(serializer);
            serializer.endDocument();
            compressOut.flush();
            compressOut.close();

            // A ConfigurationException from writeContent is logged as a stopped build and any
            // other exception as an error. Both leave success false.
            success = !isReportDue();

        } catch (ConfigurationException e) {
            // Thrown during content serialization when report creation is stopped
            DebugLog.warn(TAG, DebugLog.format("Stopped creating %s report [%s]", getReportType(), e.getMessage()));

        } catch (Exception e) {
            DebugLog.reportError(TAG, DebugLog.format("Error creating %s report [%s]", getReportType(), e.getMessage()));
        } finally {
            // The temporary file is kept only for a completed report
            if (!success) {
                deleteTempFile();
            }
            DebugLog.debug(TAG, "<-- serializeXmlToTemporaryFile()");
        }

        return success;
    }

    private void createTempFile() throws IOException {
        deleteTempFile();
        // Any earlier file is deleted first, so one serializer holds at most one temporary file.
        tempFile = File.createTempFile("mdm_report", "zlib", scheduler.getContext().getCacheDir());
    }

    private void deleteTempFile() {
        if (null != tempFile) {
            tempFile.delete();
            tempFile = null;
        }
    }

    private void startMdmServerElement(XmlSerializer serializer) throws IOException {
        final String PROTOCOL = "protocol";

        serializer.startTag("", "mdmserver");
        // Like every writeValueElement call, the protocol attribute takes its value from the
        // reporter's device values.
        writeValueElement(serializer, PROTOCOL);
        DebugLog.debug(TAG, "<--> startMdmServerElement()");
    }

    private static void endMdmServerElement(XmlSerializer serializer) throws IOException {
        serializer.endTag("", "mdmserver");
        DebugLog.debug(TAG, "<--> endMdmServerElement()");
    }

    private void generateIdElement(XmlSerializer serializer, String lastResponseTime, String nowTime) throws IOException {
        final String TAG_ELEMENT = "id";
        final String ATTRIBUTE_LAST_UPDATE = "lastupdate";
        final String ATTRIBUTE_UTC_TIME = "utctime";
        final String ATTRIBUTE_CURRENT_UPDATE = "currentupdate";

        serializer.startTag("", TAG_ELEMENT);

        writeValueElement(serializer, "guid");
        writeValueElement(serializer, "osversion");
        writeValueElement(serializer, "mdmversion");
        writeValueElement(serializer, "brandedversion");
        writeValueElement(serializer, "ostypeid");

        if (!StringUtils.isEmpty(lastResponseTime)) {
            writeAttribute(serializer, ATTRIBUTE_LAST_UPDATE, lastResponseTime);
        }

        writeAttribute(serializer, ATTRIBUTE_UTC_TIME, nowTime);
        writeAttribute(serializer, ATTRIBUTE_CURRENT_UPDATE, nowTime);

        serializer.endTag("", TAG_ELEMENT);
        DebugLog.debug(TAG, "<--> generateIdElement()");
    }

    private void generateDeviceElement(XmlSerializer serializer) throws IOException {
        final String TABLE_ATTR = "device";

        startTagWithTable(serializer, TABLE, TABLE_ATTR);
        startTag(serializer, "d");
        // The device table always has exactly one row, with id 1.
        writeAttribute(serializer, "id", "1");

        writeValueElement(serializer, "imei");
        writeValueElement(serializer, "deviceid");
        writeValueElement(serializer, "hardwareid");
        writeValueElement(serializer, "manufacturer");
        writeValueElement(serializer, "model");
        writeValueElement(serializer, "screen_size");
        writeValueElement(serializer, "mac_addr");
        writeValueElement(serializer, "advertisingid");

        setDiagnosticsAttributes(serializer);

        endTag(serializer, "d");
        endTag(serializer, TABLE);
        DebugLog.debug(TAG, "<--> generateDeviceElement()");
    }

    static void startTag(XmlSerializer serializer, String tagName) throws IOException {
        startTagWithTable(serializer, tagName, null);
    }

    static void startTagWithTable(XmlSerializer serializer, String tagName, String tableConstant)
            throws IOException {
        serializer.startTag("", tagName);

        if (tableConstant != null) {
            writeAttribute(serializer, TABLE, tableConstant);
        }
    }

    static void endTag(XmlSerializer serializer, String tagName) throws IOException {
        serializer.endTag("", tagName);
    }

    /**
     * Writes an attribute named after the key, with the reporter's value; a null value becomes an
     * empty string.
     */
    final void writeValueElement(XmlSerializer serializer, String attributeName) throws IOException {
        String value = scheduler.getDeviceValue(attributeName);
        writeAttribute(serializer, attributeName, value);
    }

    static void writeIntAttribute(XmlSerializer serializer, String attributeName, int value)
            throws IOException {
        writeAttribute(serializer, attributeName, String.valueOf(value));
    }

    static void writeLongAttribute(XmlSerializer serializer, String attributeName, long value)
            throws IOException {
        writeAttribute(serializer, attributeName, String.valueOf(value));
    }

    static void writeDoubleAttribute(XmlSerializer serializer, String attributeName, double value)
            throws IOException {
        writeAttribute(serializer, attributeName, String.valueOf(value));
    }

    static void writeDateAttribute(XmlSerializer serializer, String attributeName, Date value)
            throws IOException {
        writeAttribute(serializer, attributeName, DateUtils.formatUtc(value));
    }

    static void writeAttribute(XmlSerializer serializer, String attributeName, String value)
            throws IOException {
        writeAttributeOrDefault(serializer, attributeName, value, "");
    }

    /**
     * A null value becomes the default, or an empty string if the default is null too. Control
     * characters are stripped before writing. If the serializer rejects the value, the default is
     * written unstripped instead, and a failure there propagates as an exception.
     */
    static void writeAttributeOrDefault(XmlSerializer serializer, String attributeName, String value,
                                        String defaultValue) throws IOException {
        if (value == null) {
            value = defaultValue == null ? "" : defaultValue;
        }
        try {
            serializer.attribute("", attributeName, StringUtils.stripControlChars(value));
        } catch (Exception e) {
            // If writing the value fails, the default value is written instead.
            DebugLog.reportError(TAG, "Caught an exception when trying to attribute " + attributeName + " with value " + value);
            serializer.attribute("", attributeName, defaultValue);
        }
    }

    /**
     * Reads, increments and writes the counter for this report type; types other than 0 and 1 are
     * left untouched.
     */
    final void incrementFailureCount() {
        int failureCount = getFailureCount();

        switch (getReportType()) {
            case 1:
                store.updateSetting("usage_report_failure_count", String.valueOf(failureCount + 1));
                break;

            case 0:
                store.updateSetting("checkin_report_failure_count", String.valueOf(failureCount + 1));
                break;
        }
    }

    final void resetFailureCount() {
        switch (getReportType()) {
            case 1:
                store.updateSetting("usage_report_failure_count", "0");
                break;

            case 0:
                store.updateSetting("checkin_report_failure_count", "0");
                break;
        }
    }

    /**
     * Start and end times are written only for usage reports. report_failure_count reads the usage
     * counter whatever the report type, and missing counters or codes are written as -1.
     */
    private void setDiagnosticsAttributes(XmlSerializer serializer) throws IOException {
        if (getReportType() == 1) {
            writeDateAttribute(serializer, "report_start_time", startDate);
            writeDateAttribute(serializer, "report_end_time", endDate);
        }

        String lastResponseCode = store.getString("last_report_response_code", "-1");
        long now = System.currentTimeMillis();
        // The attempt age is written as -1 while no report response code is stored, even if an
        // attempt time exists.
        boolean hasResponse = !StringUtils.equalsNullSafe(lastResponseCode, "-1");

        writeLongAttribute(serializer, "time_since_last_successful_report",
                secondsSinceStored("last_report_success_time", now));
        writeLongAttribute(serializer, "time_since_last_report_attempt",
                !hasResponse ? -1 : secondsSinceStored("last_report_attempt_time", now));
        writeAttribute(serializer, "report_failure_count",
                store.getString("usage_report_failure_count", "-1"));
        writeAttribute(serializer, "engine_start_count_since_last_report",
                store.getString("engine_start_since_last_report_count", "-1"));
        writeAttribute(serializer, "last_report_response_code", lastResponseCode);

        writeLongAttribute(serializer, "time_since_last_successful_checkin",
                secondsSinceStored("last_checkin_success_time", now));
        writeLongAttribute(serializer, "time_since_last_checkin_attempt",
                secondsSinceStored("last_checkin_attempt_time", now));
        writeAttribute(serializer, "checkin_failure_count",
                store.getString("checkin_report_failure_count", "-1"));
        writeAttribute(serializer, "engine_start_count_since_last_checkin",
                store.getString("engine_start_since_last_checkin_count", "-1"));
        writeAttribute(serializer, "last_checkin_response_code",
                store.getString("last_checkin_response_code", "-1"));

        writeLongAttribute(serializer, "time_since_opt_in", secondsSinceStored("last_opt_in_time", now));
        writeLongAttribute(serializer, "permissions_bitmask", PermissionsUtil.getPermissionMask(scheduler.getContext()));
        DebugLog.debug(TAG, "<--> setDiagnosticsAttributes()");
    }

    /**
     * Gives whole seconds from the stored UTC time to now, truncated: a time 90500 ms ago gives
     * 90. A missing or unparsable value gives -1, and a stored time after now gives a negative
     * number.
     */
    private long secondsSinceStored(String key, long now) {
        String timeString = store.getString(key, "");

        if (StringUtils.isEmpty(timeString)) {
            // Never
            return -1;
        }

        Date time = DateUtils.parseUtc(timeString);

        if (time == null) {
            // Unparsable date time value
            return -1;
        }

        return (now - time.getTime()) / 1000;
    }


    /**
     * A code of 0 is stored as 999. Usage reports (type 1) use the report key and every other type
     * uses the check-in key.
     */
    final void setResponseCode(int responseCode) {
        if (responseCode == 0) {
            responseCode = 999;
        }
        if (getReportType() == 1) {
            store.updateSetting("last_report_response_code", String.valueOf(responseCode));
        } else {
            store.updateSetting("last_checkin_response_code", String.valueOf(responseCode));
        }
    }
}
