/*
 * Reads every row of tele_health_system_url into TeleHealthSystemUrl objects, with no filter or
 * ordering, and turns the integer encryption column into a boolean.
 */
package com.velveria.tdlink.ws.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velveria.tdlink.ws.model.TeleHealthSystemUrl;

import java.util.ArrayList;
import java.util.List;

public class TeleHealthSystemURLDao extends AbstractDao {

	public TeleHealthSystemURLDao(SQLiteDatabase db) {
		super(db, "tele_health_system_url");
	}

	/**
	 * Get all tele health system information.
	 * 
	 * @return The tele health system URLs.
	 */
	public List<TeleHealthSystemUrl> findTeleHealthInfo() {
		List<String> columns = new ArrayList<String>();
		columns.add("_id");
		columns.add("site_name");
		columns.add("url");
		columns.add("encryption");
		columns.add("encryption_key");

		String column = convertColumns(columns);
		String sql = " SELECT " + column;
		sql += " FROM tele_health_system_url WHERE 1 = 1 ";

		// The query has no placeholders, so no arguments are passed.
		Cursor cursor = findByRawQuery(sql, null);
		List<TeleHealthSystemUrl> teleHealthSystemUrls = new ArrayList<TeleHealthSystemUrl>();

		while (cursor.moveToNext()) {
			TeleHealthSystemUrl teleHealthSystemUrl = new TeleHealthSystemUrl();

			teleHealthSystemUrl.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
			teleHealthSystemUrl.setSiteName(cursor.getString(cursor
					.getColumnIndexOrThrow("site_name")));
			teleHealthSystemUrl.setUrl(cursor.getString(cursor.getColumnIndexOrThrow("url")));

			// Only a stored 1 means encrypted; 0 or any other number gives false.
			boolean encryption = cursor.getInt(cursor.getColumnIndexOrThrow("encryption")) == 1;
			teleHealthSystemUrl.setEncryption(encryption);
			// encryption_key is read as raw bytes and set as is, whether or not encryption is on.
			teleHealthSystemUrl.setEncryptionKey(cursor.getBlob(cursor
					.getColumnIndexOrThrow("encryption_key")));
			teleHealthSystemUrls.add(teleHealthSystemUrl);
		}

		cursor.close();
		return teleHealthSystemUrls;
	}
}
