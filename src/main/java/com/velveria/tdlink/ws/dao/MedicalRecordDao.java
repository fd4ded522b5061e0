/*
 * Reads and writes medical_record rows through AbstractDao's raw query, insert, update and delete
 * helpers. Each query method builds its filter with where(), which appends placeholders and fills
 * the argument list in matching order. It then passes the SQL and that list to findMedicalRecords,
 * or to its own count or join query. readMedicalRecord maps rows back to MedicalRecord by column
 * name, so every SELECT must expose the names it reads. insertMedicalRecords runs repeated
 * insertMedicalRecord calls inside one transaction on mDb.
 */
package com.velveria.tdlink.ws.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.velveria.tdlink.ws.model.MedicalRecord;
import com.velveria.tdlink.ws.model.MeterProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Demo and real records share the medical_record table and are told apart by isdemo. Every query
 * filters on isdemo; a null or empty type or date drops that filter. Lists come newest first.
 */
public class MedicalRecordDao extends AbstractDao {

	/**
	 * Column list shared by the record queries. readMedicalRecord looks up each of these names
	 * with getColumnIndexOrThrow, so a column removed here makes reading throw.
	 */
	private static final String COLUMNS = "_id, m_type, m_datetime, value_1, value_2, value_3, "
			+ "value_4, value_5, measure_slot, meter_profile_id, raw_data, rec_status, data_sys_id, "
			+ "extension_id, isdemo";

	public MedicalRecordDao(SQLiteDatabase db) {
		super(db, "medical_record");
	}

	/**
	 * Builds " WHERE ..." with the isdemo filter and the optional type and date filters, and adds
	 * their arguments in order.
	 */
	private String where(String measureType, String startDate, String endDate, boolean isDemo,
			List<String> selectionArgs) {
		// The isdemo placeholder always comes first, so its argument is added first. Each later
		// clause adds its argument right after its placeholder, which keeps the two in step.
		// Example: real data with type "1" and only startDate "5000" gives " WHERE isdemo = ? AND
		// m_type = ? AND m_datetime >= ? " with arguments ["0", "1", "5000"].
		StringBuilder sql = new StringBuilder(" WHERE isdemo = ? ");
		selectionArgs.add(isDemo ? "1" : "0");

		if (!TextUtils.isEmpty(measureType)) {
			sql.append(" AND m_type = ? ");
			selectionArgs.add(measureType);
		}
		if (!TextUtils.isEmpty(startDate)) {
			sql.append(" AND m_datetime >= ? ");
			selectionArgs.add(startDate);
		}
		// Both date bounds are inclusive. DateUtils.getDayEndToStringObj yields a day's last
		// millisecond, and with <= that keeps the whole end day.
		if (!TextUtils.isEmpty(endDate)) {
			sql.append(" AND m_datetime <= ? ");
			selectionArgs.add(endDate);
		}
		return sql.toString();
	}

	/**
	 * Runs the SELECT with the given WHERE and ORDER BY tail and maps every row. No match gives an
	 * empty list, never null.
	 */
	private List<MedicalRecord> findMedicalRecords(String whereAndOrder, List<String> selectionArgs) {
		Cursor cursor = findByRawQuery(" SELECT " + COLUMNS + " FROM medical_record" + whereAndOrder,
				selectionArgs);
		List<MedicalRecord> medicalRecords = new ArrayList<MedicalRecord>();

		while (cursor.moveToNext()) {
			medicalRecords.add(readMedicalRecord(cursor));
		}

		cursor.close();
		return medicalRecords;
	}

	/**
	 * Reads the row at the cursor's current position by column name, so the order of columns in
	 * the query does not matter. findNotUploadedMedicalRecord reuses it on joined rows, where
	 * medical_record.* supplies the same names.
	 */
	private MedicalRecord readMedicalRecord(Cursor cursor) {
		MedicalRecord medicalRecord = new MedicalRecord();

		medicalRecord.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
		medicalRecord.setMeasurementType(cursor.getInt(cursor.getColumnIndexOrThrow("m_type")));
		medicalRecord.setMeasureDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")));
		medicalRecord.setValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("value_1")));
		medicalRecord.setValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("value_2")));
		medicalRecord.setValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("value_3")));
		medicalRecord.setValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("value_4")));
		medicalRecord.setValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("value_5")));
		medicalRecord.setMeasureSlot(cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")));
		medicalRecord.setMeterProfileId(cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id")));
		medicalRecord.setRawData(cursor.getString(cursor.getColumnIndexOrThrow("raw_data")));
		medicalRecord.setRecStatus(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")));
		medicalRecord.setDataSysId(cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id")));
		medicalRecord.setExtensionId(cursor.getInt(cursor.getColumnIndexOrThrow("extension_id")));
		medicalRecord.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow("isdemo")));

		return medicalRecord;
	}

	/**
	 * Null dates drop both date filters, so this lists every record of the type for the demo flag,
	 * newest first.
	 */
	public List<MedicalRecord> findMedicalRecordByMeasureType(String measureType, boolean isDemo) {
		return findMedicalRecordByMTypeAndStartDateAndEndDate(measureType, null, null, isDemo);
	}

	public List<MedicalRecord> findMedicalRecordByMTypeAndStartDateAndEndDate(String measureType,
			String startDate, String endDate, boolean isDemo) {
		List<String> selectionArgs = new ArrayList<String>();
		String where = where(measureType, startDate, endDate, isDemo, selectionArgs);
		return findMedicalRecords(where + " ORDER BY m_datetime DESC ", selectionArgs);
	}

	/**
	 * The latest record, as a list of at most one.
	 */
	public List<MedicalRecord> findLastestMedicalRecordByMeasureType(String measureType,
			boolean isDemo) {
		return findLastestMedicalRecordByMeasureType(measureType, null, null, isDemo);
	}

	public List<MedicalRecord> findLastestMedicalRecordByMeasureType(String measureType,
			String startDate, String endDate, boolean isDemo) {
		List<String> selectionArgs = new ArrayList<String>();
		String where = where(measureType, startDate, endDate, isDemo, selectionArgs);
		// LIMIT 1 after the descending sort keeps only the newest row. With no match the list is
		// empty.
		return findMedicalRecords(where + " ORDER BY m_datetime DESC LIMIT 1 ", selectionArgs);
	}

	/**
	 * Null when no record of that id and demo flag exists.
	 */
	public MedicalRecord findMedicalRecordByMedicalRecordId(String medicalRecordId, boolean isDemo) {
		List<String> selectionArgs = new ArrayList<String>();
		// With all filters null, where() yields only the isdemo clause. The _id clause is appended
		// after it, and its argument goes in second to match.
		String where = where(null, null, null, isDemo, selectionArgs) + " AND _id = ? ";
		selectionArgs.add(medicalRecordId);
		List<MedicalRecord> medicalRecords = findMedicalRecords(where, selectionArgs);
		return medicalRecords.isEmpty() ? null : medicalRecords.get(0);
	}

	public int findMedicalRecordCountByMTypeAndStartDateAndEndDate(String measureType,
			String startDate, String endDate, boolean isDemo) {
		List<String> selectionArgs = new ArrayList<String>();
		String where = where(measureType, startDate, endDate, isDemo, selectionArgs);
		Cursor cursor = findByRawQuery(" SELECT COUNT(*) AS _count FROM medical_record" + where,
				selectionArgs);

		// COUNT(*) always returns exactly one row, so moveToFirst needs no check, and no match
		// gives 0.
		cursor.moveToFirst();
		int totalCount = cursor.getInt(cursor.getColumnIndexOrThrow("_count"));
		cursor.close();

		return totalCount;
	}

	/**
	 * Records not uploaded yet (rec_status other than 1), oldest first, each as
	 * { MedicalRecord, MeterProfile } with the profile null where none is stored.
	 */
	public List<Object[]> findNotUploadedMedicalRecord(boolean isDemo) {
		List<String> selectionArgs = new ArrayList<String>();
		// The demo flag picks both the isdemo value and the joined table: demo_meter_profile for
		// demo data, meter_profile otherwise. The LEFT JOIN keeps records whose meter_profile_id
		// matches no profile. ORDER BY with no direction sorts ascending.
		String where = where(null, null, null, isDemo, selectionArgs) + " AND rec_status <> 1 ";
		Cursor cursor = findByRawQuery(" SELECT medical_record.*, device_type, device_id, device_mac"
				+ " FROM medical_record LEFT JOIN " + (isDemo ? "demo_meter_profile" : "meter_profile")
				+ " profile ON profile._id = meter_profile_id" + where + " ORDER BY m_datetime ",
				selectionArgs);
		List<Object[]> records = new ArrayList<Object[]>();

		while (cursor.moveToNext()) {
			MeterProfile meterProfile = null;
			// device_mac is null when no profile row joined, or when the joined row has no MAC,
			// and either case gives a null profile. The profile id comes from the record's
			// meter_profile_id column.
			if (!cursor.isNull(cursor.getColumnIndexOrThrow("device_mac"))) {
				meterProfile = new MeterProfile();
				meterProfile.setId(cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id")));
				meterProfile.setDeviceType(cursor.getString(cursor.getColumnIndexOrThrow("device_type")));
				meterProfile.setDeviceId(cursor.getString(cursor.getColumnIndexOrThrow("device_id")));
				meterProfile.setDeviceMac(cursor.getString(cursor.getColumnIndexOrThrow("device_mac")));
			}
			records.add(new Object[] { readMedicalRecord(cursor), meterProfile });
		}

		cursor.close();
		return records;
	}

	/**
	 * Writes rec_status and data_sys_id, matched by _id.
	 */
	public void updateMedicalRecordRecStatus(MedicalRecord medicalRecord) {
		Map<String, Object> updatedFieldMap = new HashMap<String, Object>();
		Map<String, String> whereConditionMap = new HashMap<String, String>();

		updatedFieldMap.put("rec_status", medicalRecord.getRecStatus());
		updatedFieldMap.put("data_sys_id", medicalRecord.getDataSysId());
		// The where map holds strings, so the int id is passed as text. Only the row with that _id
		// changes.
		whereConditionMap.put("_id", String.valueOf(medicalRecord.getId()));

		update(updatedFieldMap, whereConditionMap);
	}

	public void updateMedicalRecordValue3(MedicalRecord medicalRecord) {
		Map<String, Object> updatedFieldMap = new HashMap<String, Object>();
		Map<String, String> whereConditionMap = new HashMap<String, String>();

		// Only value_3 is written; every other column keeps its stored value.
		updatedFieldMap.put("value_3", medicalRecord.getValue3());
		whereConditionMap.put("_id", String.valueOf(medicalRecord.getId()));

		update(updatedFieldMap, whereConditionMap);
	}

	/**
	 * Copies every column but _id from the model, isdemo included, so the caller decides whether
	 * the row is demo or real data.
	 */
	public void insertMedicalRecord(MedicalRecord medicalRecord) {
		Map<String, Object> fieldDataMap = new HashMap<String, Object>();

		// _id is not put, so the database supplies it.
		fieldDataMap.put("m_type", medicalRecord.getMeasurementType());
		fieldDataMap.put("m_datetime", medicalRecord.getMeasureDateTime());
		fieldDataMap.put("value_1", medicalRecord.getValue1());
		fieldDataMap.put("value_2", medicalRecord.getValue2());
		fieldDataMap.put("value_3", medicalRecord.getValue3());
		fieldDataMap.put("value_4", medicalRecord.getValue4());
		fieldDataMap.put("value_5", medicalRecord.getValue5());
		fieldDataMap.put("measure_slot", medicalRecord.getMeasureSlot());
		fieldDataMap.put("meter_profile_id", medicalRecord.getMeterProfileId());
		fieldDataMap.put("raw_data", medicalRecord.getRawData());
		fieldDataMap.put("rec_status", medicalRecord.getRecStatus());
		fieldDataMap.put("data_sys_id", medicalRecord.getDataSysId());
		fieldDataMap.put("extension_id", medicalRecord.getExtensionId());
		fieldDataMap.put("isdemo", medicalRecord.getIsDemo());
		insert(fieldDataMap);
	}

	/**
	 * All records are stored in one transaction, or none are.
	 */
	public void insertMedicalRecords(List<MedicalRecord> medicalRecords) {
		try {
			mDb.beginTransaction();

			for (MedicalRecord medicalRecord : medicalRecords) {
				insertMedicalRecord(medicalRecord);
			}

			// Reached only if every insert returned. An exception skips this line, and
			// endTransaction in finally then rolls back all rows inserted so far.
			mDb.setTransactionSuccessful();

		} finally {
			mDb.endTransaction();
		}
	}

	/**
	 * Deletes only rows with the given isdemo value.
	 */
	public void deleteAllRecord(boolean isDemo) {
		Map<String, String> whereConditionMap = new HashMap<String, String>();

		// Uses the same "1"/"0" strings that where() binds, so this deletes exactly the set the
		// queries see for this flag.
		whereConditionMap.put("isdemo", isDemo ? "1" : "0");
		delete(whereConditionMap);
	}
}
