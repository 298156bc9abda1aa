package com.velnovel.android.mdm.service.engine.persistentStore.legacy;

import android.database.Cursor;

import com.velnovel.android.mdm.common.sdk.entities.MobileNetwork;
import com.velnovel.android.mdm.common.util.DateUtils;
import com.velnovel.android.mdm.service.engine.persistentStore.entities.UpgradeMapping;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Cursor helpers shared by the readers of the legacy mbm.db tables.
 */
abstract class LegacyController {

    /** Between the key prefix and the legacy id in an UpgradeMapping key, e.g. "location_id:7". */
    static final String KEY_SEPARATOR = ":";

    /**
     * Mappings must be written and looked up through this so the keys match.
     */
    static String mappingKey(String keyPrefix, long legacyId) {
        return keyPrefix + KEY_SEPARATOR + legacyId;
    }

    /**
     * A column missing from the cursor has no entry here, so callers that unbox its index throw
     * NullPointerException.
     */
    static Map<String, Integer> buildColumnIndex(Cursor cursor) {
        Map<String, Integer> columns = new HashMap<String, Integer>();
        for (String name : cursor.getColumnNames()) {
            columns.put(name, cursor.getColumnIndex(name));
        }
        return columns;
    }

    /**
     * A mapping keyed by the row's legacy id. The mapped id is read from mappedIdColumn when one is
     * given, otherwise it is filled in once the entity has its new id.
     */
    static UpgradeMapping readUpgradeMapping(Cursor cursor, Map<String, Integer> columns, String keyPrefix,
                                             String idColumn, String mappedIdColumn) {
        UpgradeMapping mapping = new UpgradeMapping();
        mapping.setLegacyKey(mappingKey(keyPrefix, cursor.getLong(columns.get(idColumn))));
        if (mappedIdColumn != null) {
            mapping.setMappedId(cursor.getInt(columns.get(mappedIdColumn)));
        }
        return mapping;
    }

    static MobileNetwork readMobileNetwork(Cursor cursor, Map<String, Integer> columns, String mccColumn, String mncColumn) {
        MobileNetwork mobileNetwork = new MobileNetwork();
        mobileNetwork.setMcc(cursor.getString(columns.get(mccColumn)));
        mobileNetwork.setMnc(cursor.getString(columns.get(mncColumn)));
        return mobileNetwork;
    }

    /**
     * Only "true" in any case or "1" is true; null and everything else is false.
     */
    static boolean parseBoolean(String value) {
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    /**
     * Null stays null rather than reaching the parser.
     */
    static Date parseDate(String value) {
        return value == null ? null : DateUtils.parseTimestamp(value);
    }
}
