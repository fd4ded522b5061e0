package com.velveria.tdlink.ws.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;
import java.util.Map;

/**
 * Base Data Access Object implementation, which is
 * declaring all operations on the database table.
 *
 */
public abstract class AbstractDao {

    /**
     * Every inherited helper except deleteAll(String) works on this table.
     */
    protected final String mTableName;

    protected SQLiteDatabase mDb;

	/**
	 * The caller supplies the database; this class never opens or closes it.
	 */
	public AbstractDao(SQLiteDatabase db, String table) {
		mDb = db;
		mTableName = table;
	}

    /**
     * Delete all rows in the table <code>mTableName</code>.
     */
    public void deleteAll() {
        mDb.delete(mTableName, null, null);
    }

    /**
     * Delete all rows in the table <code>tableName</code>.
     *
     * @param tableName The table's name.
     */
    public void deleteAll(String tableName) {
        // Unlike deleteAll(), this clears whatever table is named, not mTableName, so subclasses
        // can reach a sibling table.
        mDb.delete(tableName, null, null);
    }

    /**
     * Only the listed types are copied. A value of any other type is skipped, so its column is
     * left out of the insert or update. A null value is stored as SQL NULL.
     */
    private ContentValues convertFieldValueToContentValues(Map<String, Object> fieldValueMap) {
        ContentValues values = new ContentValues();

        for (String fieldName : fieldValueMap.keySet()) {
            Object fieldValue = fieldValueMap.get(fieldName);

            if (fieldValue == null) {
                values.putNull(fieldName);
            } else if (fieldValue instanceof Integer) {
                values.put(fieldName, (Integer) fieldValue);
            } else if (fieldValue instanceof Long) {
                values.put(fieldName, (Long) fieldValue);
            } else if (fieldValue instanceof String) {
                values.put(fieldName, (String) fieldValue);
            } else if (fieldValue instanceof Float) {
                values.put(fieldName, (Float) fieldValue);
            } else if (fieldValue instanceof byte[]) {
                values.put(fieldName, (byte[]) fieldValue);
            } else if (fieldValue instanceof Short) {
                values.put(fieldName, (Short) fieldValue);
            } else if (fieldValue instanceof Byte) {
                values.put(fieldName, (Byte) fieldValue);
            } else if (fieldValue instanceof Boolean) {
                values.put(fieldName, (Boolean) fieldValue);
            } else if (fieldValue instanceof Double) {
                values.put(fieldName, (Double) fieldValue);
            }
        }

        return values;
    }

    /**
     * Appends one "AND key = ?" per entry to whereClause and returns the values in the same
     * iteration order, so each ? lines up with its argument. Keys become SQL text, so they must be
     * column names.
     */
    private String[] convertToWhereClauseAndWhereArgs(Map<String, String> whereConditionMap,
            StringBuilder whereClause) {
        String[] whereArgs = new String[whereConditionMap.size()];

        // The always-true term lets every condition start with AND. With an empty map the clause
        // matches every row.
        whereClause.append(" 1 = 1 ");

        int i = 0;
        for (String fieldName : whereConditionMap.keySet()) {
            whereClause.append(" AND " + fieldName + " = ? ");
            whereArgs[i] = whereConditionMap.get(fieldName);
            i++;
        }

        return whereArgs;
    }

    /**
     * Convert the selected columns to a comma-separated string.
     *
     * @param columns The selected columns.
     * @return The comma-separated string.
     */
    protected String convertColumns(List<String> columns) {
        // Example: [_id, url] gives "_id, url". An empty list gives an empty string.
        String columnList = "";
        int i = 0;

        for (int length = columns.size(); i < length; i++) {
            String column = columns.get(i);

            columnList += column;

            if (i < length - 1) {
                columnList += ", ";
            }
        }

        return columnList;
    }

    /**
     * Delete row(s) that match the <code>where</code> clause.
     *
     * @param whereConditionMap The <code>where</code> clause for deletion.
     * @return The number of row(s) deleted.
     */
    protected int delete(Map<String, String> whereConditionMap) {
        StringBuilder whereClause = new StringBuilder();
        // An empty map deletes every row in the table.
        String[] whereArgs = convertToWhereClauseAndWhereArgs(whereConditionMap, whereClause);

        return mDb.delete(mTableName, whereClause.toString(), whereArgs);
    }

    /**
     * Delete row(s) that match the <code>where</code> clause.
     *
     * @param whereClause The <code>where</code> clause for deletion.
     * @param whereArgs The where arguments for deletion.
     * @return The number of row(s) deleted.
     */
    protected int delete(String whereClause, String[] whereArgs) {
        return mDb.delete(mTableName, whereClause, whereArgs);
    }

    /**
     * Run the given SQL query, returning a <code>Cursor</code> over the result
     * set.
     *
     * @param sql The SQL query.
     * @param selectionArgs The selection arguments.
     * @return A <code>Cursor</code> object, which is positioned before the first
     *         entry.
     */
    protected Cursor findByRawQuery(String sql, List<String> selectionArgs) {
        // A null list sends no arguments, so the SQL must then contain no ?.
        return mDb.rawQuery(sql, selectionArgs == null ? null : selectionArgs.toArray(new String[0]));
    }

    /**
     * Insert a row into this table.
     *
     * @param fieldDataMap A <code>Map</code> that contains the fields and their
     *            values to be insert; the first fields is the key, and the
     *            second is the value.
     * @return the row ID of the newly inserted row
     */
    protected long insert(Map<String, Object> fieldDataMap) {
        ContentValues values = convertFieldValueToContentValues(fieldDataMap);
        // Throws SQLException on failure instead of returning -1, so a surrounding transaction is
        // abandoned.
        return mDb.insertOrThrow(mTableName, null, values);
    }

    /**
     * Update row(s) that match the <code>where</code> clause.
     *
     * @param updatedFieldMap A <code>Map</code> that contains the fields and
     *            their values to be update; the first fields is the key, and
     *            the second is the value.
     * @param whereConditionMap The <code>where</code> clause for update.
     * @return The number of row(s) updated.
     */
    protected int update(Map<String, Object> updatedFieldMap, Map<String, String> whereConditionMap) {
        ContentValues values = convertFieldValueToContentValues(updatedFieldMap);
        StringBuilder whereClause = new StringBuilder();
        String[] whereArgs = convertToWhereClauseAndWhereArgs(whereConditionMap, whereClause);

        // An empty condition map updates every row.
        return mDb.update(mTableName, values, whereClause.toString(), whereArgs);
    }
}
