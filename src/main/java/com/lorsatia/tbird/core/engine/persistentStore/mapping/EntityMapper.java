/*
 * Builds a column mapping for an annotated class by reflection in the constructor, then uses it to
 * generate CREATE TABLE SQL, to copy a Cursor row into an instance, and to turn an instance into
 * ContentValues. The constructor fills columns and tableName, and every other method only reads
 * them, so all output follows the same column order. Each column's type code chooses both its SQL
 * type and the Cursor or ContentValues accessor, while persisted decides whether the column is
 * read and written at all.
 */
package com.lorsatia.tbird.core.engine.persistentStore.mapping;

import android.content.ContentValues;
import android.database.Cursor;

import com.lorsatia.tbird.core.engine.persistentStore.annotations.Column;
import com.lorsatia.tbird.core.engine.persistentStore.annotations.TableName;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the annotations of the business objects and returns Schema creation SQL.
 */
public final class EntityMapper<T> {
    private ColumnInfo[] columns;

    /*
     * Name of the table
     */
    private String tableName;

    public EntityMapper(Class<T> taskType) {
        if (taskType.isAnnotationPresent(TableName.class)) {
            TableName table = taskType.getAnnotation(TableName.class);
            tableName = table.name();
        }

        // Create a list of all column names from this object
        List<ColumnInfo> column_name_list = new ArrayList<ColumnInfo>();
        for (Field f : taskType.getDeclaredFields()) {
            if (f.isAnnotationPresent(Column.class)) {
                Column column = f.getAnnotation(Column.class);
                // Lets the later Field get and set calls reach private fields.
                f.setAccessible(true);
                ColumnInfo ci = new ColumnInfo(f, column.name());

                ci.nullable = column.nullable();
                ci.persisted = true;
                ci.primaryKey = column.primaryKey();

                // The branches run in order, so a primary key wins over foreignKey and an explicit
                // type. Foreign-key and explicitly typed columns are marked not persisted: they
                // appear in CREATE TABLE but are skipped by readFromCursorWithPrefix and
                // toContentValues.
                if (ci.primaryKey) {
                    ci.type = 5;
                } else if (column.foreignKey()) {
                    ci.persisted = false;
                    ci.type = 5;
                } else if (column.type() != 8) {
                    ci.persisted = false;
                    ci.type = column.type();
                } else if (f.getType().equals(boolean.class)) {
                    ci.type = 2;
                } else if (f.getType().equals(int.class)) {
                    ci.type = 5;
                } else if (f.getType().equals(String.class)) {
                    ci.type = 0;
                } else if (f.getType().equals(long.class)) {
                    ci.type = 6;
                } else if (f.getType().equals(float.class)) {
                    ci.type = 7;
                }
                column_name_list.add(ci);
            }
        }
        columns = column_name_list.toArray(new ColumnInfo[column_name_list.size()]);
    }

    /**
     * Returns the CREATE TABLE statement.
     */
    public final String createTableSql() {
        StringBuilder sb = new StringBuilder("CREATE TABLE ");
        sb.append(tableName);
        sb.append(" (");
        // Set only for the first column so that no leading comma is written.
        boolean first_index = true;

        for (ColumnInfo ci : columns) {
            String column_def_string = "";

            // A primary key always becomes an autoincrement INTEGER whatever its type code. A type
            // with no case, such as 8, leaves the definition empty.
            if (ci.primaryKey) {
                column_def_string = "INTEGER PRIMARY KEY AUTOINCREMENT";
            } else {

                switch (ci.type) {
                    case 5:
                        column_def_string = "INTEGER";
                        break;

                    case 7:
                        column_def_string = "REAL";
                        break;

                    case 1:
                        column_def_string = "TEXT";
                        break;

                    case 0:
                        column_def_string = "VARCHAR";
                        break;

                    case 6:
                    case 3:
                    case 4:
                        column_def_string = "BIGINT";
                        break;

                    case 2:
                        column_def_string = "TINYINT";
                        break;
                }
            }

            // For example, a non-nullable int field named count yields "count INTEGER NOT NULL".
            if (!ci.nullable) {
                column_def_string += " NOT NULL";
            }

            if (first_index) {
                sb.append(ci.columnName);
                sb.append(" ");
                sb.append(column_def_string);
                first_index = false;
            } else {
                sb.append(", ");
                sb.append(ci.columnName);
                sb.append(" ");
                sb.append(column_def_string);
            }
        }

        sb.append(" )");
        return sb.toString();
    }


    /**
     * Same order as columns, including columns that are not persisted.
     */
    public final String[] getColumnNames() {
        String[] result = new String[columns.length];

        for (int i = 0; i < columns.length; i++) {
            result[i] = columns[i].columnName;
        }

        return result;
    }

    public final void readFromCursor(T pojo, Cursor cursor) {
        readFromCursorWithPrefix(pojo, cursor, false);
    }

    public final void readFromCursorWithPrefix(T pojo, Cursor cursor, boolean withPrefix) {
        try {
            // With a prefix, columns are looked up as table_column; for example, table
            // Transmission and column id give "Transmission_id".
            String prefix = withPrefix ? tableName + "_" : "";
            for (ColumnInfo ci : columns) {
                if (ci.persisted) {
                    String column = prefix + ci.columnName;
                    int index = cursor.getColumnIndex(column);
                    // A NULL value leaves the field as it already is on the pojo.
                    if (cursor.isNull(index)) {
                        continue;
                    }

                    switch (ci.type) {

                        case 0:
                        case 1:
                            ci.field.set(pojo, cursor.getString(index));
                            break;

                        case 2:
                            // Only the value 1 reads as true; any other integer reads as false.
                            ci.field.setBoolean(pojo, (cursor.getInt(index) == 1));
                            break;

                        case 5:
                            ci.field.setInt(pojo, cursor.getInt(index));
                            break;

                        case 6:
                        case 3:
                        case 4:
                            ci.field.setLong(pojo, cursor.getLong(index));
                            break;

                        case 7:
                            ci.field.setFloat(pojo, cursor.getFloat(index));
                            break;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends the loop. Fields set before it keep their new values, later ones
            // are left untouched, and the caller is not told.
            e.printStackTrace();
        }
    }

    public final ContentValues toContentValues(T pojo) {
        try {
            ContentValues cv = new ContentValues();
            for (ColumnInfo ci : columns) {
                // The primary key is left out so that the database assigns it through
                // AUTOINCREMENT on insert.
                if (ci.persisted && ci.primaryKey == false) {
                    switch (ci.type) {

                        case 0:
                        case 1:
                            cv.put(ci.columnName, (String) ci.field.get(pojo));
                            break;

                        case 2:
                            cv.put(ci.columnName, ci.field.getBoolean(pojo));
                            break;

                        case 5:
                            cv.put(ci.columnName, ci.field.getInt(pojo));
                            break;

                        case 6:
                        case 3:
                        case 4:
                            cv.put(ci.columnName, ci.field.getLong(pojo));
                            break;

                        case 7:
                            cv.put(ci.columnName, ci.field.getFloat(pojo));
                            break;
                    }
                }
            }
            return cv;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // Reached only after an IllegalAccessException, so callers get null rather than partly
        // filled values.
        return null;
    }
}
