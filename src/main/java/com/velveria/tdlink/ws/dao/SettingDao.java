/*
 * Keeps named settings in the setting table, where conf_value_type tells which of the four typed
 * value columns holds a setting's value. All settings are read in one unfiltered query. Inserts
 * write every value column, while updates write only the column picked by the type and match rows
 * by conf_name. Both writes apply a whole list inside one transaction, so a failure partway
 * through leaves none of that list applied.
 */
package com.velveria.tdlink.ws.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velveria.tdlink.ws.model.Setting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingDao extends AbstractDao {

	public SettingDao(SQLiteDatabase db) {
		super(db, "setting");
	}

	public List<Setting> findAllSetting() {
		List<String> columns = new ArrayList<String>();

		columns.add("conf_name");
		columns.add("conf_value_type");
		columns.add("conf_byte_value");
		columns.add("conf_ft_value");
		columns.add("conf_int_value");
		columns.add("conf_str_value");

		String column = convertColumns(columns);
		String sql = " SELECT " + column;
		sql += " FROM setting WHERE 1 = 1 ";

		// Null arguments are passed because the query has no placeholders.
		Cursor cursor = findByRawQuery(sql, null);
		List<Setting> settings = new ArrayList<Setting>();

		while (cursor.moveToNext()) {
			Setting setting = new Setting();

			setting.setConfName(cursor.getString(cursor.getColumnIndexOrThrow("conf_name")));
			setting.setConfValueType(cursor.getInt(cursor.getColumnIndexOrThrow("conf_value_type")));
			setting.setConfByteValue(cursor.getBlob(cursor.getColumnIndexOrThrow("conf_byte_value")));
			setting.setConfIntValue(cursor.getInt(cursor.getColumnIndexOrThrow("conf_int_value")));
			setting.setConfFtValue(cursor.getFloat(cursor.getColumnIndexOrThrow("conf_ft_value")));
			setting.setConfStrValue(cursor.getString(cursor.getColumnIndexOrThrow("conf_str_value")));
			settings.add(setting);
		}

		cursor.close();
		return settings;
	}

	public void insertSettingRecords(List<Setting> settings) {
		try {
			// endTransaction in the finally block commits only if setTransactionSuccessful was
			// reached. An insertOrThrow failure on any setting skips that call and rolls back
			// every row already inserted in this loop.
			mDb.beginTransaction();

			Map<String, Object> fieldDataMap = null;

			for (Setting setting : settings) {
				fieldDataMap = new HashMap<String, Object>();

				fieldDataMap.put("conf_byte_value", setting.getConfByteValue());
				fieldDataMap.put("conf_ft_value", setting.getConfFtValue());
				fieldDataMap.put("conf_int_value", setting.getConfIntValue());
				fieldDataMap.put("conf_name", setting.getConfName());
				fieldDataMap.put("conf_str_value", setting.getConfStrValue());
				fieldDataMap.put("conf_value_type", setting.getConfValueType());
				insert(fieldDataMap);
			}

			mDb.setTransactionSuccessful();

		} finally {
			mDb.endTransaction();
		}
	}

	public void updateSetting(List<Setting> settings) {
		try {
			mDb.beginTransaction();

			Map<String, Object> fieldDataMap = null;
			Map<String, String> whereConditionMap = null;

			for (Setting setting : settings) {
				fieldDataMap = new HashMap<String, Object>();

				// Type 0 writes conf_int_value, 1 writes conf_str_value, 2 writes conf_ft_value
				// and 3 writes conf_byte_value. Any other type leaves the map empty, which
				// Android's update rejects with IllegalArgumentException, rolling back the whole
				// list.
				switch (setting.getConfValueType()) {
				case 0:// Int
					fieldDataMap.put("conf_int_value", setting.getConfIntValue());
					break;
				case 1:// String
					fieldDataMap.put("conf_str_value", setting.getConfStrValue());
					break;
				case 2:// Float
					fieldDataMap.put("conf_ft_value", setting.getConfFtValue());
					break;
				case 3:// Byte Array
					fieldDataMap.put("conf_byte_value", setting.getConfByteValue());
					break;
				default:
					break;
				}

				whereConditionMap = new HashMap<String, String>();
				// Rows are matched by conf_name, so every row sharing that name receives the new
				// value.
				whereConditionMap.put("conf_name", setting.getConfName());
				update(fieldDataMap, whereConditionMap);
			}

			mDb.setTransactionSuccessful();

		} finally {
			mDb.endTransaction();
		}
	}
}
