package com.lorsatia.tbird.core.engine.persistentStore.mapping;

import java.lang.reflect.Field;

/**
 * A helper class to store information relevant to a Column.
 */
public final class ColumnInfo {
    public Field field;
    public boolean nullable;
    public boolean primaryKey;
    public String columnName;
    // Type code: 0 VARCHAR, 1 TEXT, 2 TINYINT, 3/4/6 BIGINT, 5 INTEGER, 7 REAL, 8 unresolved
    int type = 8;
    boolean persisted;

    ColumnInfo(final Field field, final String columnName) {
        this.field = field;
        this.columnName = columnName;
    }
}
