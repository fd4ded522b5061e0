/*
 * Reads and writes rows of the medical_record_note table, where each note belongs to a medical
 * record id and carries an isdemo flag of 1 or 0. Deletes go through the base class, which turns
 * each map entry into an "AND column = ?" term. The two finders build raw SQL by hand with the
 * same "1 = 1" prefix so that optional filters can be appended. Notes are mapped to and from
 * MedicalRecordNote objects column by column, and each cursor opened here is closed before the
 * method returns.
 */
package com.velveria.tdlink.ws.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.velveria.tdlink.ws.model.MedicalRecordNote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MedicalRecordNoteDao extends AbstractDao {

	public MedicalRecordNoteDao(SQLiteDatabase db) {
		super(db, "medical_record_note");
	}

	/**
	 * Deletes the note whose _id equals id. A null or empty id leaves the map empty and skips the
	 * delete entirely, so nothing is removed rather than every row.
	 */
	public void deleteMedicalRecordNote(String id) {
		Map<String, String> whereConditionMap = new HashMap<String, String>();

		if (!TextUtils.isEmpty(id)) {
			whereConditionMap.put("_id", id);
			delete(whereConditionMap);
		}
	}

	/**
	 * Removes every note of one medical record, matched on medical_record_id. An empty id does
	 * nothing.
	 */
	public void deleteMedicalRecord(String id) {
		Map<String, String> whereConditionMap = new HashMap<String, String>();

		if (!TextUtils.isEmpty(id)) {
			whereConditionMap.put("medical_record_id", id);
			delete(whereConditionMap);
		}
	}

	public void deleteAllDemoRecord() {
		Map<String, String> whereConditionMap = new HashMap<String, String>();

		// Only remove the demo data from the table.
		whereConditionMap.put("isdemo", "1");
		delete(whereConditionMap);
	}

	/**
	 * Clears either the demo rows (isDemo true, matched as "1") or the non-demo rows (matched as
	 * "0"), never both.
	 */
	public void deleteAllRecord(boolean isDemo) {
		Map<String, String> whereConditionMap = new HashMap<String, String>();

		whereConditionMap.put("isdemo", isDemo ? "1" : "0");
		delete(whereConditionMap);
	}

	/**
	 * With medicalRecordId "7" and isDemo false, the query ends "WHERE 1 = 1 AND medical_record_id
	 * = ? AND isdemo = ?" with the arguments ["7", "0"]. An empty id drops the record filter and
	 * returns all notes of that demo state, in no stated order.
	 */
	public List<MedicalRecordNote> findMedicalRecordNoteByMedicalRecordId(String medicalRecordId, boolean isDemo) {
		List<String> selectionArgs = new ArrayList<String>();
		List<String> columns = new ArrayList<String>();

		// Set the queried columns.
		columns.add("_id");
		columns.add("medical_record_id");
		columns.add("category");
		columns.add("content");
		columns.add("isdemo");
		String column = convertColumns(columns);

		// Setup the raw query SQL string.
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT " + column);
		sql.append(" FROM medical_record_note");
		sql.append(" WHERE 1 = 1 ");

		if (!TextUtils.isEmpty(medicalRecordId)) {
			sql.append(" AND medical_record_id = ? ");
			selectionArgs.add(medicalRecordId);
		}

		sql.append(" AND isdemo = ? ");
		selectionArgs.add(isDemo ? "1" : "0");

		Cursor cursor = findByRawQuery(sql.toString(), selectionArgs);
		List<MedicalRecordNote> medicalRecordNotes = new ArrayList<MedicalRecordNote>();

		while (cursor.moveToNext()) {
			MedicalRecordNote medicalRecordNote = new MedicalRecordNote();

			medicalRecordNote.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
			medicalRecordNote.setMedicalRecordId(cursor.getInt(cursor
					.getColumnIndexOrThrow("medical_record_id")));
			medicalRecordNote.setCategory(cursor.getInt(cursor.getColumnIndexOrThrow("category")));
			medicalRecordNote.setContent(cursor.getString(cursor.getColumnIndexOrThrow("content")));
			medicalRecordNote.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow("isdemo")));
			medicalRecordNotes.add(medicalRecordNote);
		}

		cursor.close();
		return medicalRecordNotes;
	}

	public int findMedicalRecordNoteCountByMedicalRecordId(String medicalRecordId, boolean isDemo) {
		List<String> selectionArgs = new ArrayList<String>();

		// Setup the raw query SQL string.
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT COUNT(*) AS _count");
		sql.append(" FROM medical_record_note");
		sql.append(" WHERE 1 = 1 ");

		if (!TextUtils.isEmpty(medicalRecordId)) {
			sql.append(" AND medical_record_id = ? ");
			selectionArgs.add(medicalRecordId);
		}

		sql.append(" AND isdemo = ? ");
		selectionArgs.add(isDemo ? "1" : "0");

		Cursor cursor = findByRawQuery(sql.toString(), selectionArgs);
		int totalCount = 0;

		// COUNT(*) always yields exactly one row, so moving to the first row needs no empty check.
		cursor.moveToFirst();
		totalCount = cursor.getInt(cursor.getColumnIndexOrThrow("_count"));
		cursor.close();

		return totalCount;
	}

	public void insertMedicalRecordNote(MedicalRecordNote medicalRecordNote) {
		Map<String, Object> fieldDataMap = new HashMap<String, Object>();

		// No _id is put, so the inserted row's _id is left to the table. insertOrThrow in the base
		// class raises an exception on failure instead of returning -1.
		fieldDataMap.put("medical_record_id", medicalRecordNote.getMedicalRecordId());
		fieldDataMap.put("category", medicalRecordNote.getCategory());
		fieldDataMap.put("content", medicalRecordNote.getContent());
		fieldDataMap.put("isdemo", medicalRecordNote.getIsDemo());
		insert(fieldDataMap);
	}
}
