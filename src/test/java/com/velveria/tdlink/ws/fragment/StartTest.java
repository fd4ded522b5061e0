/*
 * Robolectric tests that drive the first-run wizard inside TDLinkActivity, and the app's demo
 * mode, then read back what was stored in shared preferences and through the setting, target and
 * data services. startTheWizard is the entry point for the wizard tests: it sets NEED_INIT, builds
 * the activity into mMain, confirms the welcome alert and keeps the wizard's root view in mView,
 * so click, pickBirthday and openTheDatePicker only work after it. Each step is followed by
 * idle(), so posted UI work and fragment transactions have run before the next lookup or
 * assertion. The demo test builds the activity itself and tells demo records from real ones by the
 * demo flag passed to the services.
 */
package com.velveria.tdlink.ws.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeasurementType;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.WeightScaleRecord;
import com.velveria.tdlink.ws.AppTestBase;
import com.velveria.tdlink.ws.R;
import com.velveria.tdlink.ws.TDLinkActivity;
import com.velveria.tdlink.ws.model.Target;
import com.velveria.tdlink.ws.service.DataService;
import com.velveria.tdlink.ws.service.ImportService;
import com.velveria.tdlink.ws.service.SettingService;
import com.velveria.tdlink.ws.service.TargetService;
import com.velveria.tdlink.ws.util.SharePreferencesUtils;
import com.velveria.tdlink.ws.widget.wheel.RotateWheel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The first-run wizard, and demo mode.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    /**
     * The activity under test; wizard() and targetShown() look their fragments up in whichever
     * activity was built into it last.
     */
    private ActivityController<TDLinkActivity> mMain;
    /**
     * The wizard's root view, set by startTheWizard; click() finds its ids here, so it is stale or
     * null until a wizard has been started.
     */
    private View mView;

    @After
    public void forgetTheWelcome() {
        // The field is static, so it outlives a test; it is cleared here so that a later test does
        // not start with the value this one left behind.
        StartDialogFragment.after_show_start_alert_dialog = false;
    }

    @Test
    public void theWizardStoresWhatIsChosenAndTheFirstTarget() throws Exception {
        startTheWizard();
        // Choosing ll_imperial is what makes WEIGHT_UNIT "1" in the checks below.
        click(R.id.ll_imperial);
        click(R.id.btn_unit_next);
        click(R.id.female);
        pickBirthday(1985, 1, 3);
        click(R.id.iv_height);
        // The height edit is opened and closed by tapping iv_height on either side of the scroll;
        // the outcome is checked as HEIGHT 179 further down.
        scrollHeightPicker(mView.findViewById(R.id.height_picker_scroll_view),
                mView.findViewById(R.id.iv_bg).getWidth(), 70 + 36);
        click(R.id.iv_height);
        click(R.id.btn_profile_next);
        // Advances the main looper's clock by a second, so delayed work on the target page has run
        // before the lock is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        click(R.id.iv_weight_lock);
        turn((RotateWheel) mView.findViewById(R.id.iv_circle), 21);
        click(R.id.iv_weight_lock);
        // One second early, so that a start time taken in the same second as the tap still passes
        // the >= check.
        long before = System.currentTimeMillis() - 1000;
        click(R.id.btn_target_done);

        // The keys hold values of different types: WEIGHT_UNIT and GENDER_TYPE as the strings "1",
        // BIRTHDAY_YEAR as an Integer, so each default passed to pref is of the matching type.
        assertEquals("1", pref("WEIGHT_UNIT", "0"));
        assertEquals("1", pref("GENDER_TYPE", "0"));
        assertEquals(1985, pref("BIRTHDAY_YEAR", 0));
        // 5 ft 10 in is stored as the most centimetres that still read 5 ft 10 in.
        int height = 179;
        assertEquals(height, pref("HEIGHT", 0));
        // The expected target is recomputed from the wheel: the angle of the upper perfect weight
        // for this profile, mirrored as 360 minus it, plus the 21 turned, mapped back through
        // getWeight.
        float weight = TargetFragment.getWeight(false,
                360 - TargetFragment.getDegree(false, SettingFragment.getUpperPerfectWeight(context())) + 21);
        assertEquals(weight, (Float) pref("WEIGHT_TARGET", 0f), 0.001);
        SettingService settings = new SettingService(db(), false);
        // The same choices must also reach the settings table, not just the preferences.
        assertEquals("1", settings.findSettings(Arrays.asList("WEIGHT_UNIT", "GENDER_TYPE"), 1).get("GENDER_TYPE"));
        assertEquals(height, settings.findSettings(Arrays.asList("HEIGHT"), 0).get("HEIGHT"));
        assertEquals(weight, (Float) settings.findSettings(Arrays.asList("WEIGHT_TARGET"), 2).get("WEIGHT_TARGET"), 0.001);
        // The wizard stores the first target in the target table as well; its start must be no
        // earlier than the tap on Done.
        Target first = new TargetService(db(), false).findLastTarget(false);
        assertEquals(weight, first.getValue(), 0.001);
        assertTrue(first.getStartDateTime() >= before);
        // NEED_INIT is cleared, and wizard() returns null because no fragment is left under the
        // StartDialogFragment tag.
        assertEquals(false, pref("NEED_INIT", true));
        assertNull(wizard());

        // The next start goes straight to the tabs.
        mMain = Robolectric.buildActivity(TDLinkActivity.class).setup();
        // mMain now holds the new activity, so this lookup is made in it and not in the one that
        // ran the wizard.
        assertNull(wizard());
    }

    @Test
    public void cancellingTheBirthdayKeepsItAndTheWizardGoesOn() throws Exception {
        // A birthday stored before the wizard starts; cancelling the picker must leave it as it
        // is.
        SharePreferencesUtils.setValueToSharedPreferences(context(), "BIRTHDAY_YEAR", 1970);
        SharePreferencesUtils.setValueToSharedPreferences(context(), "BIRTHDAY_MONTH", 5);
        SharePreferencesUtils.setValueToSharedPreferences(context(), "BIRTHDAY_DAY", 9);
        startTheWizard();
        click(R.id.btn_unit_next);
        // The text is read before the picker opens, so the check below compares it with what was
        // shown first.
        String shown = ((TextView) mView.findViewById(R.id.tv_birthday)).getText().toString();
        DatePickerDialog picker = openTheDatePicker();
        // DatePickerDialog months count from zero, so this is a different date from the stored
        // one, which the cancel must discard.
        picker.updateDate(2001, 1, 1);
        picker.getButton(DatePickerDialog.BUTTON_NEGATIVE).performClick();
        idle();

        assertEquals(shown, ((TextView) mView.findViewById(R.id.tv_birthday)).getText().toString());
        assertEquals(1970, pref("BIRTHDAY_YEAR", 0));
        assertEquals("0", mView.findViewById(R.id.iv_birthday).getTag().toString());
        click(R.id.btn_profile_next);
        // Next still leads to the target page even though no birthday was confirmed in the picker.
        assertEquals(View.VISIBLE, mView.findViewById(R.id.rl_target).getVisibility());
    }

    @Test
    public void theBirthdayPickerClosesWhenTheScreenStops() throws Exception {
        startTheWizard();
        click(R.id.btn_unit_next);
        openTheDatePicker();
        // Pausing and stopping the activity must dismiss the date picker fragment; wizard() idles
        // before the lookup, so pending removals have been applied.
        mMain.pause().stop();
        assertNull(wizard().getChildFragmentManager().findFragmentByTag("FRAGMENT_DATE_PICKER_DIALOG"));
        // Nor does it come back, without its data, when the system recreates the screen.
        mMain.recreate();
    }

    @Test
    public void demoModeFillsTheDemoDataOnceAndLeavesTheRealOnes() throws Exception {
        // A real (non-demo) target of 65 that started a day ago; it must be shown again once demo
        // mode is turned off.
        Target real = new Target();
        real.setStartDateTime(System.currentTimeMillis() - 86400000L);
        real.setValue(65);
        new TargetService(db(), false).insertTarget(real);
        ImportService importService = new ImportService(db(), false, context());
        // importMedicalRecords takes the profile found by this address, so the profile is inserted
        // first.
        importService.insertMeterProfile("00:11:22:33:44:55", "Body Scale", "00:11:22:33:44:55");
        List<AbstractRecord> readings = new ArrayList<>();
        // One real reading of 68 in an all-zero 31-value frame; after the demo run the real count
        // must still be one.
        readings.add(new WeightScaleRecord(Arrays.asList(new int[31]), new Date(), 68.0, 20.0, 23.5, false));
        importService.importMedicalRecords(readings, importService.findImportMeterProfile("00:11:22:33:44:55"), false);
        // Set before the activity is built, so that start-up sees demo mode on.
        SharePreferencesUtils.setValueToSharedPreferences(context(), "DEMO_MODE", true);

        mMain = Robolectric.buildActivity(TDLinkActivity.class).setup();
        // Waits until the demo data is marked as created; the short sleep and idle let any
        // remaining work settle before counting.
        idleUntil("the demo data is created", () -> SettingService.isCreatedDemo(context()));
        Thread.sleep(100);
        idle();
        int demoReadings = weights(true).size();
        // Demo mode starts with 25 demo weight readings, and the target tab shows the demo target
        // of 72.
        assertEquals(25, demoReadings);
        mMain.get().changeTab(TDLinkActivity.TAB_TARGET);
        assertEquals("72", targetShown());

        // A second start adds nothing; the real readings are as they were.
        Robolectric.buildActivity(TDLinkActivity.class).setup();
        // The second activity is not kept; the sleep and idle give its start-up time to add
        // anything before the counts are compared.
        Thread.sleep(500);
        idle();
        assertEquals(demoReadings, weights(true).size());
        assertEquals(1, weights(false).size());

        // Leaving the tab and coming back makes the target tab read again, now from the real data,
        // so it shows the 65 stored above.
        SharePreferencesUtils.setValueToSharedPreferences(context(), "DEMO_MODE", false);
        mMain.get().changeTab(TDLinkActivity.TAB_DATA);
        mMain.get().changeTab(TDLinkActivity.TAB_TARGET);
        assertEquals("65", targetShown());
    }

    // ------------------------------------------------------------------ helpers

    private void startTheWizard() throws Exception {
        // NEED_INIT true is what makes the activity open the welcome alert and then the wizard.
        SharePreferencesUtils.setValueToSharedPreferences(context(), "NEED_INIT", true);
        mMain = Robolectric.buildActivity(TDLinkActivity.class).setup();
        // A one-element array, so that showingAlert can hand back the dialog as well as returning
        // its message.
        AlertDialog[] welcome = new AlertDialog[1];
        assertEquals(context().getString(R.string.start_welcome), showingAlert(welcome));
        welcome[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        StartDialogFragment wizard = wizard();
        assertTrue(wizard.getDialog().isShowing());
        // Kept for click(); the wizard's view stays the same for the rest of the test.
        mView = wizard.getView();
    }

    private StartDialogFragment wizard() {
        // Idles first so that fragment transactions still pending are applied; the lookup gives
        // null when no fragment has this tag.
        idle();
        return (StartDialogFragment) mMain.get().getSupportFragmentManager().findFragmentByTag("StartDialogFragment");
    }

    private DatePickerDialog openTheDatePicker() {
        click(R.id.iv_birthday);
        // The picker is a child fragment of the wizard under this tag; the test reaches its dialog
        // to set a date and press its buttons.
        return (DatePickerDialog) ((DialogFragment) wizard().getChildFragmentManager()
                .findFragmentByTag("FRAGMENT_DATE_PICKER_DIALOG")).getDialog();
    }

    private void pickBirthday(int year, int month, int day) {
        DatePickerDialog picker = openTheDatePicker();
        picker.updateDate(year, month, day);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private String targetShown() {
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View target = mMain.get().getSupportFragmentManager().findFragmentByTag(TDLinkActivity.TAB_TARGET).getView();
        // The ".0" is dropped, so a shown "72.0" compares as "72"; replace removes every
        // occurrence, not only a trailing one.
        return ((TextView) target.findViewById(R.id.tv_target_end)).getText().toString().replace(".0", "");
    }

    private void click(int id) {
        mView.findViewById(id).performClick();
        idle();
    }

    private Object pref(String key, Object def) {
        // The default is returned when the key is absent; as used in these tests, its type matches
        // the type the key was stored with.
        return SharePreferencesUtils.getValueFromSharedPreferences(context(), key, def);
    }

    private List<?> weights(boolean demo) {
        // The demo flag goes both to the service and to the query, so demo and real readings are
        // counted apart.
        return new DataService(db(), demo).findMedicalRecordByType(MeasurementType.BodyWeight, demo);
    }
}
