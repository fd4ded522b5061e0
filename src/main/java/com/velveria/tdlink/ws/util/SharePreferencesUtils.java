/*
 * Wraps the default SharedPreferences so callers pass and receive plain Objects. The setter picks
 * the typed put from the value's runtime type and stores anything else as its toString text. The
 * getter reads through getAll, so a value comes back in the type it was written with, and callers
 * cast or convert it, as MeterPreferenceDialog does with toString.
 */
package com.velveria.tdlink.ws.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's preferences, each value in its own boxed type.
 */
public class SharePreferencesUtils {

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The stored value as it was stored (Integer, Long, Float, Boolean or String), or defValue
     * when the key is absent.
     */
    public static Object getValueFromSharedPreferences(Context context, String key, Object defValue) {
        // getAll means the caller need not name a type. A key stored with a different type than
        // expected comes back in the stored type and is not converted.
        Object value = getPreferences(context).getAll().get(key);
        return value == null ? defValue : value;
    }

    /**
     * Stores the value by its type. A null value leaves what is stored alone.
     */
    public static void setValueToSharedPreferences(Context context, String key, Object value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value != null) {
            editor.putString(key, value.toString());
        }
        // commit writes synchronously and blocks the calling thread until it finishes; a null
        // value still commits an empty edit.
        editor.commit();
    }

    public static boolean checkSharedPreferencesKey(Context context, String key) {
        // True whenever the key exists, whatever type its value has.
        return getPreferences(context).contains(key);
    }
}
