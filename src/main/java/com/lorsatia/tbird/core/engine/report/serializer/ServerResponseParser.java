package com.lorsatia.tbird.core.engine.report.serializer;

import android.util.Xml;

import com.lorsatia.tbird.core.engine.persistentStore.DataStore;
import com.lorsatia.tbird.core.engine.platform.util.DateUtils;
import com.lorsatia.tbird.core.engine.platform.util.DebugLog;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.Date;

/**
 * The report server's answer: its status code and body. The body is the server's XML
 * (root mdmserver); its setting elements (key, value) are stored.
 */
public final class ServerResponseParser {
    private final int responseCode;
    private final String content;

    public ServerResponseParser(int responseCode, byte[] content) {
        this.responseCode = responseCode;
        this.content = content == null ? "" : new String(content);
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getContent() {
        return content;
    }

    /** True when the body is the server's XML; its settings and the response time are then stored. */
    public boolean parse(DataStore store) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(content));
            boolean root = false;
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                if (!root) {
                    if (!"mdmserver".equals(parser.getName())) {
                        return false;
                    }
                    root = true;
                } else if ("setting".equals(parser.getName())) {
                    store.updateSetting(parser.getAttributeValue(null, "key"), parser.getAttributeValue(null, "value"));
                }
            }
            if (root) {
                store.updateSetting("last_command_response_time", DateUtils.formatUtc(new Date()));
            }
            return root;
        } catch (Exception e) {
            DebugLog.reportError("ServerResponseParser", e.toString());
            return false;
        }
    }
}
