/*
 * Keeps one DbHelper per process, built on the application Context so a passed Activity is not
 * held. openDb hands out one cached writable connection and reopens it only after it has been
 * closed. SQLiteOpenHelper calls onCreate for a new database, and onUpgrade when
 * DbConst.DATABASE_VERSION is above the stored version. Both paths seed tele_health_system_url
 * through insertTeleHealthSystemUrls.
 */
package com.velveria.tdlink.ws.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velveria.tdlink.ws.constant.DbConst;

/**
 * Opens the app's one database; every service shares the same open connection.
 */
public class DbHelper extends SQLiteOpenHelper {

    private static DbHelper sDbHelper;

    private SQLiteDatabase mDb;

    public static synchronized DbHelper getDbHelper(Context context) {
        if (sDbHelper == null) {
            sDbHelper = new DbHelper(context.getApplicationContext());
        }
        return sDbHelper;
    }

    private DbHelper(Context context) {
        super(context, DbConst.DATABASE_NAME, null, DbConst.DATABASE_VERSION);
    }

    public synchronized SQLiteDatabase openDb() {
        // synchronized, so two threads cannot both open a connection; a handle that has been
        // closed is replaced.
        if (mDb == null || !mDb.isOpen()) {
            mDb = getWritableDatabase();
        }
        return mDb;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String sql : DbConst.CREATE_TABLES_SQL) {
            db.execSQL(sql);
        }
        // execSQL runs one statement only, so each INSERT is run by itself.
        for (String sql : DbConst.DEFAULT_SETTING_SQL.split(";")) {
            if (sql.trim().length() > 0) {
                db.execSQL(sql);
            }
        }
        insertTeleHealthSystemUrls(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only databases below version 2 run these scripts, so a database created at version 2 or
        // later is not seeded twice.
        if (oldVersion < 2) {
            db.execSQL(DbConst.UPGRADE_V2_SQL_SCRIPTS);
            db.execSQL(DbConst.UPGRADE_TELE_HEALTH_SQL_SCRIPTS);
            insertTeleHealthSystemUrls(db);
        }
    }

    private void insertTeleHealthSystemUrls(SQLiteDatabase db) {
        // Reads the four DbConst arrays in step by index, so they must be the same length.
        // insertOrThrow throws on a failed row, which fails the create or upgrade.
        for (int i = 0; i < DbConst.TELE_HEALTH_SITE_NAMES.length; i++) {
            ContentValues values = new ContentValues();
            values.put("site_name", DbConst.TELE_HEALTH_SITE_NAMES[i]);
            values.put("url", DbConst.TELE_HEALTH_URLS[i]);
            values.put("encryption", DbConst.TELE_HEALTH_ENCRYPTIONS[i]);
            values.put("encryption_key", DbConst.TELE_HEALTH_ENCRYPTION_KEYS.get(i));
            db.insertOrThrow("tele_health_system_url", null, values);
        }
    }
}
