/*
 * Names the target table, sorted by _id descending by default, with a value column, start and end
 * datetimes, and an isdemo flag.
 */
package com.velveria.tdlink.ws.db.schema;

import android.provider.BaseColumns;

public final class TargetTable implements BaseColumns {

    private TargetTable() {
    }

    public static final String TABLE_NAME = "target";

    public static final String DEFAULT_SORT_ORDER = "_id DESC ";

    public static final String VALUE = "value";
    public static final String START_DATETIME = "start_datetime";
    public static final String END_DATETIME = "end_datetime";
	public static final String ISDEMO = "isdemo";

}
