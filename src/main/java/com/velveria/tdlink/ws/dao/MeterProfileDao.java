/*
 * Stores meter profiles in one of two tables, demo_meter_profile or meter_profile, chosen once by
 * the constructor flag. The chosen name becomes mTableName for the base class's insert, update and
 * delete. The raw SELECTs here repeat the same choice through mIsDemo, so one instance's queries
 * and writes stay on one table. A profile is looked up by device MAC, inserted with its device
 * fields, and later updated only in its last_import blob.
 */
package com.velveria.tdlink.ws.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.velveria.tdlink.ws.model.MeterProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeterProfileDao extends AbstractDao {

	private boolean mIsDemo;

	public MeterProfileDao(SQLiteDatabase db, boolean isDemo) {
		super(db, isDemo ? "demo_meter_profile" : "meter_profile");
		mIsDemo = isDemo;
	}

	/**
	 * Unlike the instance's own table, the table cleared here is picked by the argument, so a demo
	 * instance can empty the real table, and the reverse.
	 */
	public void deleteAll(boolean isDemo) {
		deleteAll(isDemo ? "demo_meter_profile" : "meter_profile");
	}

	/**
	 * Returns only the first matching row, or null when none match. With an empty MAC there is no
	 * filter, and the first row of the whole table comes back.
	 */
	public MeterProfile findMeterProfileByDeviceMac(String deviceMac) {
		List<String> columns = new ArrayList<String>();
		List<String> selectionArgs = new ArrayList<String>();

		// Set the queried columns.
		columns.add("_id");
		columns.add("device_id");
		columns.add("device_mac");
		columns.add("device_type");
		columns.add("last_import");
		String column = convertColumns(columns);

		// Setup the raw query SQL string.
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT " + column);
		sql.append(" FROM " + (mIsDemo ? "demo_meter_profile" : "meter_profile"));
		sql.append(" WHERE 1 = 1 ");

		if (!TextUtils.isEmpty(deviceMac)) {
			sql.append(" AND device_mac = ? ");
			selectionArgs.add(deviceMac);
		}

		Cursor cursor = findByRawQuery(sql.toString(), selectionArgs);
		MeterProfile meterProfile = null;

		cursor.moveToFirst();

		// moveToFirst on an empty result leaves nothing to read, so this count check is what
		// guards the column reads below.
		if (cursor.getCount() > 0) {
			meterProfile = new MeterProfile();
			meterProfile.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
			meterProfile.setDeviceId(cursor.getString(cursor.getColumnIndexOrThrow("device_id")));
			meterProfile.setDeviceMac(cursor.getString(cursor.getColumnIndexOrThrow("device_mac")));
			meterProfile.setDeviceType(cursor.getString(cursor.getColumnIndexOrThrow("device_type")));
			meterProfile.setLastImport(cursor.getBlob(cursor.getColumnIndexOrThrow("last_import")));
		}

		cursor.close();
		return meterProfile;
	}

	public int findMeterProfileCountByDeviceMac(String macAddress) {
		List<String> columns = new ArrayList<String>();
		List<String> selectionArgs = new ArrayList<String>();

		// Set the queried columns.
		columns.add(" COUNT(*) AS _count");
		// A one-element list gets no separating comma, so the select list is just the COUNT
		// expression.
		String column = convertColumns(columns);

		// Setup the raw query SQL string.
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT " + column);
		sql.append(" FROM " + (mIsDemo ? "demo_meter_profile" : "meter_profile"));
		sql.append(" WHERE 1 = 1 ");

		if (!TextUtils.isEmpty(macAddress)) {
			sql.append(" AND device_mac = ? ");
			selectionArgs.add(macAddress);
		}

		Cursor cursor = findByRawQuery(sql.toString(), selectionArgs);
		int meterCount = 0;

		cursor.moveToFirst();

		if (cursor.getCount() > 0) {
			meterCount = cursor.getInt(cursor.getColumnIndexOrThrow("_count"));
		}

		cursor.close();
		return meterCount;
	}

	public void insertMeterProfile(MeterProfile meterProfile) {
		Map<String, Object> fieldDataMap = new HashMap<String, Object>();

		fieldDataMap.put("device_id", meterProfile.getDeviceId());
		fieldDataMap.put("device_mac", meterProfile.getDeviceMac());
		fieldDataMap.put("device_type", meterProfile.getDeviceType());
		fieldDataMap.put("last_import", meterProfile.getLastImport());

		insert(fieldDataMap);
	}

	/**
	 * Only last_import is written, on the row whose _id matches the profile's id as text; for
	 * example, id 5 becomes the argument "5".
	 */
	public void updateMeterProfile(MeterProfile meterProfile) {
		Map<String, Object> fieldDataMap = new HashMap<String, Object>();
		Map<String, String> whereConditionMap = new HashMap<String, String>();

		fieldDataMap.put("last_import", meterProfile.getLastImport());
		whereConditionMap.put("_id", String.valueOf(meterProfile.getId()));

		update(fieldDataMap, whereConditionMap);
	}
}
