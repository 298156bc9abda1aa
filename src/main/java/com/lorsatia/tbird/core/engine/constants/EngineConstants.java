/*
 * Shared constants. storeVersion and the two scheme strings are copied once when this class is
 * initialised, so later assignments to the non-final HttpUrlTask scheme fields are not seen here.
 */
package com.lorsatia.tbird.core.engine.constants;

import com.lorsatia.tbird.core.engine.persistentStore.DbVersion;
import com.lorsatia.tbird.core.engine.http.HttpUrlTask;

public final class EngineConstants {
    public static final int storeVersion = DbVersion.latest();
    public static final byte[] emptyBody = {};
    public static String mdmXmlPostPath = "mdmserver/xmlpost";
    public static String emptyValue = "";
    public static String httpsScheme = HttpUrlTask.httpsScheme;
    public static String httpScheme = HttpUrlTask.httpScheme;
}
