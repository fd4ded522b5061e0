package com.velveria.tdlink.ws;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.velveria.tdlink.ws.service.AnalysisService;
import com.velveria.tdlink.ws.service.DataService;
import com.velveria.tdlink.ws.service.SettingService;
import com.velveria.tdlink.ws.service.TargetService;
import com.velveria.tdlink.ws.util.DbHelper;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.junit.After;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test runs on a new application, so the process-wide singletons of the one before are
 * dropped after it.
 */
public abstract class AppTestBase {

    protected Application context() {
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

    /**
     * Robolectric, the host, answers a bind of this service with this binder; as on Android, an
     * unbind does not call the client's onServiceDisconnected.
     */
    protected void answerBind(Class<?> service, IBinder binder) {
        ComponentName name = new ComponentName(context(), service);
        shadowOf(context()).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(context())
                .setComponentNameAndServiceForBindServiceForIntent(new Intent(context(), service), name, binder);
    }

    /**
     * Runs the main looper until an activity of this type is started, and gives its intent.
     */
    protected Intent nextStartedActivity(Class<?> type) throws Exception {
        long until = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(context()).getNextStartedActivity();
            if (intent != null && intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
            assertTrue("started " + type.getSimpleName(), System.currentTimeMillis() < until);
            Thread.sleep(10);
        }
    }

    /**
     * Runs the main looper until an alert shows, and gives its message.
     */
    protected String showingAlert(AlertDialog[] shown) throws Exception {
        long until = System.currentTimeMillis() + 10000;
        AlertDialog alert = null;
        while (alert == null || !alert.isShowing()) {
            assertTrue("an alert shows", System.currentTimeMillis() < until);
            shadowOf(Looper.getMainLooper()).idle();
            alert = ShadowAlertDialog.getLatestAlertDialog();
            Thread.sleep(10);
        }
        shown[0] = alert;
        return shadowOf(alert).getMessage().toString();
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
