/*
 * Holds the table name, default sort order and column names for notes attached to medical records;
 * the _id column comes from BaseColumns.
 */
package com.velveria.tdlink.ws.db.schema;

import android.provider.BaseColumns;

public final class MedicalRecordNoteTable implements BaseColumns {

    private MedicalRecordNoteTable() {
    }

    public static final String TABLE_NAME = "medical_record_note";
    public static final String DEFAULT_SORT_ORDER = "_id ASC";

    public static final String MEDICAL_RECORD_ID = "medical_record_id";

    public static final String CATEGORY = "category";

    public static final String CONTENT = "content";

	public static final String ISDEMO="isdemo";
}
