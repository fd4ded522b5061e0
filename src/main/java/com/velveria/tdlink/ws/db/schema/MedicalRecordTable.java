/*
 * Names the medical_record table and its columns for the database layer: the owning meter profile,
 * the measurement type and time, a measure slot, five value columns, raw data, a record status,
 * extension and data system ids, and an isdemo flag. By default rows sort by _id in descending
 * order.
 */
package com.velveria.tdlink.ws.db.schema;

import android.provider.BaseColumns;

public final class MedicalRecordTable implements BaseColumns {

    private MedicalRecordTable() {
    }

    public static final String TABLE_NAME = "medical_record";
    public static final String DEFAULT_SORT_ORDER = "_id DESC ";

    public static final String METER_PROFILE_ID = "meter_profile_id";

    public static final String M_TYPE = "m_type";

    public static final String M_DATETIME = "m_datetime";

    public static final String MEASURE_SLOT = "measure_slot";

    /**
     * The five value columns are generic slots named only by position.
     */
    public static final String VALUE_1 = "value_1";

    public static final String VALUE_2 = "value_2";

    public static final String VALUE_3 = "value_3";

    public static final String VALUE_4 = "value_4";

    public static final String VALUE_5 = "value_5";

    public static final String RAW_DATA = "raw_data";

    public static final String REC_STATUS = "rec_status";

    public static final String EXTENSION_ID = "extension_id";

    public static final String DATA_SYS_ID  = "data_sys_id";

	public static final String ISDEMO = "isdemo";
}
