package com.velveria.tdlink.ws;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.velveria.tdlink.ws.service.AnalysisService;
import com.velveria.tdlink.ws.service.DataService;
import com.velveria.tdlink.ws.service.SettingService;
import com.velveria.tdlink.ws.service.TargetService;
import com.velveria.tdlink.ws.util.DbHelper;

import org.junit.After;

import java.lang.reflect.Field;

/**
 * Each test runs on a new application, so the process-wide singletons of the one before are
 * dropped after it.
 */
public abstract class AppTestBase {

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected SQLiteDatabase db() {
        return DbHelper.getDbHelper(context()).openDb();
    }

    @After
    public void dropSingletons() throws Exception {
        DbHelper.getDbHelper(context()).close();
        clear(DbHelper.class, "sDbHelper");
        clear(DataService.class, "sDataService");
        clear(SettingService.class, "sSettingService");
        clear(TargetService.class, "sService");
        clear(AnalysisService.class, "sAnalysisService");
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
