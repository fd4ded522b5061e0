/*
 * Names the setting table and its columns: a configuration name, a value type, and separate value
 * columns conf_int_value, conf_str_value, conf_ft_value and conf_byte_value.
 */
package com.velveria.tdlink.ws.db.schema;

import android.provider.BaseColumns;

public final class SettingTable implements BaseColumns {
    private SettingTable() {}

    public static final String TABLE_NAME = "setting";
    public static final String DEFAULT_SORT_ORDER = "_id ASC";

    public static final String CONF_NAME = "conf_name";
    public static final String CONF_VALUE_TYPE = "conf_value_type";		
    public static final String CONF_INT_VALUE = "conf_int_value";
    public static final String CONF_STR_VALUE = "conf_str_value";	
    public static final String CONF_FT_VALUE = "conf_ft_value";
    public static final String CONF_BYTE_VALUE = "conf_byte_value";



}
