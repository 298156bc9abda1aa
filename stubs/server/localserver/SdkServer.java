package localserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Stands in for the servers of the data-collection SDK (com.lorsatia.tbird): the report upload
 * (POST mdmserver/xmlpost, a zlib-deflated XML report with root element "mdmserver", sent by
 * core/engine/http/UrlRequests) and the consent sync (POST 2018-05-01/consent_status, JSON
 * {did, country, consent{app, intelligence}}, sent by DataConsentHelper through SsUrlRequests).
 * Reports are inflated, checked and counted; the last consent per device is kept.
 */
final class SdkServer {

    private final List<String> reports = new ArrayList<>();
    private final Map<String, String> consents = new HashMap<>();
    private int consentCount;

    synchronized void reset() {
        reports.clear();
        consents.clear();
        consentCount = 0;
    }

    synchronized List<String> reports() {
        return new ArrayList<>(reports);
    }

    synchronized String consent(String did) {
        return consents.get(did);
    }

    synchronized int consentCount() {
        return consentCount;
    }

    synchronized LocalServer.Reply handle(LocalServer.Request r) {
        if (!r.method.equals("POST")) {
            return LocalServer.Reply.status(405);
        }
        return r.route.equals("xmlpost") ? report(r) : consent(r);
    }

    private LocalServer.Reply report(LocalServer.Request r) {
        String xml;
        Document document;
        try {
            xml = new String(inflate(r.body, "deflate".equalsIgnoreCase(r.headers.getFirst("Content-Encoding"))),
                    StandardCharsets.UTF_8);
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return LocalServer.Reply.status(400);
        }
        if (!"mdmserver".equals(document.getDocumentElement().getTagName())) {
            return LocalServer.Reply.status(400);
        }
        reports.add(xml);
        return new LocalServer.Reply(200, "application/xml; charset=utf-8",
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?><mdmserver><response code=\"200\" received=\""
                        + reports.size() + "\"/></mdmserver>");
    }

    private LocalServer.Reply consent(LocalServer.Request r) {
        JsonElement body;
        try {
            body = JsonParser.parseString(r.text());
        } catch (RuntimeException e) {
            return LocalServer.Reply.status(400);
        }
        if (!body.isJsonObject() || !body.getAsJsonObject().has("did")
                || !body.getAsJsonObject().has("consent") || !body.getAsJsonObject().get("consent").isJsonObject()) {
            return LocalServer.Reply.status(400);
        }
        consents.put(body.getAsJsonObject().get("did").getAsString(), body.toString());
        consentCount++;
        return LocalServer.Reply.json(200, "{}");
    }

    /** zlib (or raw deflate) when the body says it is deflated, else as sent. */
    private static byte[] inflate(byte[] body, boolean deflated) throws IOException {
        if (!deflated) {
            return body;
        }
        try {
            return LocalServer.readAll(new InflaterInputStream(new ByteArrayInputStream(body)));
        } catch (IOException e) {
            return LocalServer.readAll(new InflaterInputStream(new ByteArrayInputStream(body), new Inflater(true)));
        }
    }
}
