/*
 * Manages rows of the target table, each holding a value over a start and end time plus an isdemo
 * flag of 1 or 0. The count and list queries share one filter: always the demo flag, plus a lower
 * bound on start_datetime and an upper bound on end_datetime, each added only when its string is
 * non-empty. Inserts go one row at a time or as a list in a single transaction. Updates rewrite
 * the time span and value by _id, and deletes clear one demo state at a time.
 */
package com.velveria.tdlink.ws.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.velveria.tdlink.ws.model.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TargetDao extends AbstractDao {

	public TargetDao(SQLiteDatabase db) {
		super(db, "target");
	}

	/**
	 * This order only sets the select list; rows are read by column name, not by position.
	 */
	private List<String> setAllColumns() {
		List<String> columns = new ArrayList<String>();

		columns.add("_id");
		columns.add("start_datetime");
		columns.add("end_datetime");
		columns.add("value");
		columns.add("isdemo");

		return columns;
	}

	/**
	 * Counts a target only when it lies wholly inside the range: start_datetime at or after
	 * startDate and end_datetime at or before endDate. With both dates empty, only the demo flag
	 * filters.
	 */
	public int findTargetCount(String startDate, String endDate, boolean isDemo) {
		List<String> selectionArgs = new ArrayList<String>();

		// Setup the raw query SQL string.
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT COUNT(*) AS _count");
		sql.append(" FROM target");
		sql.append(" WHERE 1 = 1 ");

		sql.append(" AND isdemo = ? ");
		selectionArgs.add(isDemo ? "1" : "0");

		if (!TextUtils.isEmpty(startDate)) {
			sql.append(" AND start_datetime >= ? ");
			selectionArgs.add(startDate);
		}

		if (!TextUtils.isEmpty(endDate)) {
			sql.append(" AND end_datetime <= ? ");
			selectionArgs.add(endDate);
		}

		Cursor cursor = findByRawQuery(sql.toString(), selectionArgs);
		int totalCount = 0;

		// COUNT(*) yields one row even when nothing matches, so reading it without an empty check
		// gives 0 in that case.
		cursor.moveToFirst();
		totalCount = cursor.getInt(cursor.getColumnIndexOrThrow("_count"));
		cursor.close();

		return totalCount;
	}

	public List<Target> findTarget(String startDate, String endDate, boolean isDemo) {
		List<String> selectionArgs = new ArrayList<String>();
		List<String> columns = setAllColumns();
		String column = convertColumns(columns);

		// Setup the raw query SQL string.
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT " + column);
		sql.append(" FROM target");
		sql.append(" WHERE 1 = 1 ");

		sql.append(" AND isdemo = ? ");
		selectionArgs.add(isDemo ? "1" : "0");

		if (!TextUtils.isEmpty(startDate)) {
			sql.append(" AND start_datetime >= ? ");
			selectionArgs.add(startDate);
		}

		if (!TextUtils.isEmpty(endDate)) {
			sql.append(" AND end_datetime <= ? ");
			selectionArgs.add(endDate);
		}

		// Newest start time comes first.
		sql.append(" ORDER BY start_datetime DESC ");

		Cursor cursor = findByRawQuery(sql.toString(), selectionArgs);
		List<Target> targets = new ArrayList<Target>();

		while (cursor.moveToNext()) {
			Target target = new Target();

			target.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
			target.setStartDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("start_datetime")));
			target.setEndDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("end_datetime")));
			target.setValue(cursor.getDouble(cursor.getColumnIndexOrThrow("value")));
			target.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow("isdemo")));
			targets.add(target);
		}

		cursor.close();
		return targets;
	}

	public void insertTarget(Target target) {
		HashMap<String, Object> fieldDataMap = new HashMap<String, Object>();

		fieldDataMap.put("start_datetime", target.getStartDateTime());
		fieldDataMap.put("end_datetime", target.getEndDateTime());
		fieldDataMap.put("value", target.getValue());
		fieldDataMap.put("isdemo", target.getIsDemo());
		insert(fieldDataMap);
	}

	/**
	 * Each insertTarget uses insertOrThrow, so one failing row throws out of the loop before
	 * setTransactionSuccessful is reached. endTransaction then rolls back all rows inserted in
	 * this call.
	 */
	public void insertTargets(List<Target> targets) {
		try {
			mDb.beginTransaction();

			for (Target target : targets) {
				insertTarget(target);
			}

			mDb.setTransactionSuccessful();

		} finally {
			mDb.endTransaction();
		}
	}

	/**
	 * isdemo is not written, so a target keeps the demo state it was inserted with.
	 */
	public void updateTarget(Target target) {
		Map<String, Object> updatedFieldMap = new HashMap<String, Object>();
		Map<String, String> whereConditionMap = new HashMap<String, String>();

		updatedFieldMap.put("start_datetime", target.getStartDateTime());
		updatedFieldMap.put("end_datetime", target.getEndDateTime());
		updatedFieldMap.put("value", target.getValue());
		whereConditionMap.put("_id", String.valueOf(target.getId()));

		update(updatedFieldMap, whereConditionMap);
	}

	/**
	 * Unlike the base deleteAll methods, which empty a whole table, this deletes only the target
	 * rows of one demo state.
	 */
	public void deleteAll(boolean isDemo) {
		Map<String, String> whereConditionMap = new HashMap<String, String>();

		whereConditionMap.put("isdemo", isDemo ? "1" : "0");
		delete(whereConditionMap);
	}
}
