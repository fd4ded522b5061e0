/*
 * Gives Robolectric tests a common setup and teardown. After each test the database helper is
 * closed, and static singleton fields are set to null by reflection, so the next test builds fresh
 * ones. Helpers run the main looper until a condition, a started activity or an alert appears,
 * failing after ten seconds. Other helpers send touch input to a rotating wheel and to a height
 * picker.
 */
package com.velveria.tdlink.ws;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.velveria.tdlink.ws.service.AnalysisService;
import com.velveria.tdlink.ws.service.DataService;
import com.velveria.tdlink.ws.service.SettingService;
import com.velveria.tdlink.ws.service.TargetService;
import com.velveria.tdlink.ws.util.DbHelper;
import com.velveria.tdlink.ws.util.SharePreferencesUtils;
import com.velveria.tdlink.ws.widget.wheel.RotateWheel;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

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

    /**
     * The first-run wizard has been done, unless a test asks for it again.
     */
    @Before
    public void theWizardIsDone() {
        SharePreferencesUtils.setValueToSharedPreferences(context(), "NEED_INIT", false);
    }

    @After
    public void dropSingletons() throws Exception {
        // Closed before its field is cleared, so this test's database is not left open when the
        // next test makes a new helper.
        DbHelper.getDbHelper(context()).close();
        clear(DbHelper.class, "sDbHelper");
        clear(DataService.class, "sDataService");
        clear(SettingService.class, "sSettingService");
        clear(TargetService.class, "sService");
        clear(AnalysisService.class, "sAnalysisService");
        // The broadcast manager's static instance is cleared too, so receivers registered in one
        // test do not hear the next.
        clear(LocalBroadcastManager.class, "mInstance");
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
            // Each call takes one started intent off the queue, so intents for other activity
            // types started earlier are dropped here.
            Intent intent = shadowOf(context()).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(type.getName())) {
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
        idleUntil("an alert shows", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The array works as an out-parameter, giving the caller the dialog itself as well as the
        // returned message.
        shown[0] = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(shown[0]).getMessage().toString();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until this holds, while other threads work.
     */
    protected static void idleUntil(String what, BooleanSupplier done) throws InterruptedException {
        long until = System.currentTimeMillis() + 10000;
        // Idles before the first check and after each failed one, so work posted by other threads
        // runs before the condition is tested again.
        for (idle(); !done.getAsBoolean(); idle()) {
            assertTrue(what, System.currentTimeMillis() < until);
            Thread.sleep(10);
        }
    }

    /**
     * Drags a finger clockwise round the wheel by this many degrees, from twelve o'clock.
     */
    protected static void turn(RotateWheel wheel, double degrees) {
        // The finger stays on a circle of a third of the width around the centre; for 90 degrees
        // it moves from straight above the centre to straight right of it.
        float cx = wheel.getWidth() / 2f, cy = wheel.getHeight() / 2f, r = wheel.getWidth() / 3f;
        float x = cx + r * (float) Math.sin(Math.toRadians(degrees));
        float y = cy - r * (float) Math.cos(Math.toRadians(degrees));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cx, cy - r, 0));
        // Only one MOVE is sent, so RotateWheel folds the whole jump. A turn over 180 degrees goes
        // backwards; 270, for example, turns by -90.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * Scrolls a height picker so that the mark this many 6dp steps from its start (a cm, or an
     * inch on the ft/in scale) is in the middle of the visible strip, and lets go.
     */
    protected void scrollHeightPicker(View picker, int stripWidth, int steps) {
        float dp = context().getResources().getDisplayMetrics().density;
        // Steps times 6dp, minus half of the strip width less 16dp, plus 1 px. At density 1, 10
        // steps in a 216 px strip scroll to 60 - 100 + 1 = -39.
        picker.scrollTo((int) (steps * 6 * dp) - (stripWidth - (int) (16 * dp)) / 2 + 1, 0);
        // The UP lets the picker settle; one second of looper time runs its delayed work.
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The fields are static, so the instance argument is null; a renamed field fails here with
        // NoSuchFieldException.
        field.set(null, null);
    }
}
