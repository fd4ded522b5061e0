/*
 * Tests the Data tab over weights stored directly through ImportService. Each test stores readings
 * under one meter profile, builds TDLinkActivity and idles the main looper. It then reads the page
 * on show, the calendar child fragment or the dialogs by view id. The pager holds a blank page 0
 * and then one page per reading, oldest first, so with three readings the newest is page 3.
 * openTheTab must run before page() or openTheCalendar(), because it sets mMain and mPager.
 */
package com.velveria.tdlink.ws.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeasurementType;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.WeightScaleRecord;
import com.velveria.tdlink.ws.AppTestBase;
import com.velveria.tdlink.ws.R;
import com.velveria.tdlink.ws.TDLinkActivity;
import com.velveria.tdlink.ws.model.MedicalRecord;
import com.velveria.tdlink.ws.model.Target;
import com.velveria.tdlink.ws.service.DataService;
import com.velveria.tdlink.ws.service.ImportService;
import com.velveria.tdlink.ws.service.TargetService;
import com.velveria.tdlink.ws.util.DateUtils;
import com.velveria.tdlink.ws.util.SharePreferencesUtils;
import com.velveria.tdlink.ws.view.HViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The Data tab over readings from the scale.
 */
@RunWith(RobolectricTestRunner.class)
public class DataTest extends AppTestBase {

    private static final long DAY = 24 * 60 * 60 * 1000L;

    private ActivityController<TDLinkActivity> mMain;
    private HViewPager mPager;

    @After
    public void forgetTheImport() {
        // These flags are static and outlive the activity; they are reset so the next test's tab
        // does not start in the after-import state.
        DataFragment.BackFromImport = false;
        TargetFragment.mCreateNewTarget = 0;
    }

    @Test
    public void theTabOpensOnTheNewestReadingAndSwipesToTheOlderOnes() {
        // Calendar months count from 0, so month 10 is November: the readings are at 08:30 on 3,
        // 10 and 20 November 2026.
        long[] times = { time(2026, 10, 3), time(2026, 10, 10), time(2026, 10, 20) };
        store(reading(times[0], 71.5, 22.1), reading(times[1], 71.0, 21.9), reading(times[2], 70.4, 21.7));
        openTheTab();

        assertEquals(3, mPager.getCurrentItem());
        View page = page();
        assertEquals("70.4", text(page, R.id.tv_value));
        assertEquals("kg", text(page, R.id.tv_unit));
        assertEquals("BMI 21.7", text(page, R.id.tv_bmi));
        // The date and time text come from DateUtils in the default locale, so the expected
        // strings are built the same way rather than written out.
        assertEquals(DateUtils.getDateString(context(), Locale.getDefault(), new Date(times[2]), false, false),
                text(page, R.id.tv_date));
        assertEquals(DateUtils.getTimeString(context(), new Date(times[2])), text(page, R.id.tv_time));
        // The pie has a drawable only after the half-second delay that openTheTab waits out.
        assertNotNull(((ImageView) page.findViewById(R.id.iv_pie)).getDrawable());

        // Each setCurrentItem is followed by an idle, so the page's views are filled before they
        // are read.
        mPager.setCurrentItem(2);
        idle();
        assertEquals("71.0", text(page(), R.id.tv_value));
        mPager.setCurrentItem(1);
        idle();
        assertEquals("71.5", text(page(), R.id.tv_value));
        // The blank page before the oldest reading turns back to it.
        mPager.setCurrentItem(0);
        idle();
        assertEquals(1, mPager.getCurrentItem());
    }

    @Test
    public void theCalendarOpensOnTheReadingsMonthAndPicksADay() {
        // Readings on 28 October and on 3 and 20 November; the calendar opens on November, the
        // month of the newest reading.
        long[] times = { time(2026, 9, 28), time(2026, 10, 3), time(2026, 10, 20) };
        store(reading(times[0], 72.0, 22.2), reading(times[1], 71.5, 22.1), reading(times[2], 70.4, 21.7));
        openTheTab();
        View view = openTheCalendar();
        assertEquals(DateUtils.getYearMonthString(context(), Locale.getDefault(), new Date(times[2])),
                text(view, R.id.tv_date));
        // November 2026 starts on a Sunday: its first row shows October 26 to 31, the 28th
        // with a reading. The 3rd is picked.
        List<TextView> days = daysWithReadings((TableLayout) view.findViewById(R.id.tl_cal));
        // Three marked days: 28 October counts because it sits in November's first row.
        assertEquals(3, days.size());
        assertEquals("28", days.get(0).getText().toString());
        assertEquals("3", days.get(1).getText().toString());
        days.get(1).performClick();
        idle();
        // Picking the 3rd moves the pager to the middle reading's page.
        assertEquals(2, mPager.getCurrentItem());
        assertEquals("71.5", text(page(), R.id.tv_value));
    }

    @Test
    public void theCalendarArrowsReachTheOldestReadingsMonthAndBackToThisOne() {
        // The older reading is on the last day of last month, later in its day than the
        // newer one, at the start of this month.
        Calendar thisMonth = Calendar.getInstance();
        // Midnight at the start of today, then the day set to 1, gives midnight on the first of
        // this month; one second earlier is 23:59:59 on the last day of last month.
        thisMonth.setTime(DateUtils.getDayBeginToDateObj(thisMonth.getTime()));
        thisMonth.set(Calendar.DAY_OF_MONTH, 1);
        long lastOfLastMonth = thisMonth.getTimeInMillis() - 1000;
        store(reading(lastOfLastMonth, 71.0, 21.9), reading(thisMonth.getTimeInMillis(), 70.4, 21.7));
        openTheTab();
        String shownNow = DateUtils.getYearMonthString(context(), Locale.getDefault(), thisMonth.getTime());
        String shownBefore = DateUtils.getYearMonthString(context(), Locale.getDefault(), new Date(lastOfLastMonth));

        // The calendar opens on this month, the newest reading's month, and the left arrow moves
        // it to last month.
        View view = openTheCalendar();
        view.findViewById(R.id.ib_left).performClick();
        assertEquals(shownBefore, text(view, R.id.tv_date));
        view.findViewById(R.id.ib_exit).performClick();
        idle();

        // On the older reading's page, the calendar opens on that reading's month instead, and the
        // right arrow goes forward to this one.
        mPager.setCurrentItem(1);
        idle();
        view = openTheCalendar();
        assertEquals(shownBefore, text(view, R.id.tv_date));
        view.findViewById(R.id.ib_right).performClick();
        assertEquals(shownNow, text(view, R.id.tv_date));
    }

    @Test
    public void theTabComesBackWhenTheSystemRecreatesTheScreen() {
        store(reading(time(2026, 10, 20), 70.4, 21.7));
        openTheTab();
        mMain.recreate();
        idle();
        // The pager is looked up again because recreate replaced the activity and its views.
        mPager = (HViewPager) mMain.get().findViewById(R.id.pager);
        assertEquals("70.4", text(page(), R.id.tv_value));
    }

    @Test
    public void aNoteIsStoredWhenTheFieldIsLeftAndClearingItRemovesIt() {
        store(reading(time(2026, 10, 20), 70.4, 21.7));
        MedicalRecord record = weights().get(0);
        // Status 1 is stored first, so the change that editing the note makes can be seen.
        record.setRecStatus(1);
        new DataService(db(), false).updateMedicalRecordRecStatus(record);
        openTheTab();

        TextView notes = (TextView) page().findViewById(R.id.lv_notes);
        // The note is saved when focus leaves the field, so focus is given, the text is set and
        // then focus is taken away.
        notes.requestFocus();
        notes.setText("after a run");
        notes.clearFocus();
        DataService data = new DataService(db(), false);
        assertEquals("after a run", data.findMedicalRecordNoteToString(record.getId(), false));
        // Storing a note changes the record's status from 1 to 2.
        assertEquals(2, weights().get(0).getRecStatus());

        notes.requestFocus();
        // Leaving the field empty removes the stored note rather than saving an empty one.
        notes.setText("");
        notes.clearFocus();
        assertEquals(0, data.findMedicalRecordNoteCount(record.getId(), false));
    }

    @Test
    public void anImportThatReachesTheTargetAsksForTheProfileThenOffersANewTarget() throws Exception {
        long now = System.currentTimeMillis();
        Target target = new Target();
        // A 70 kg target set ten days ago, which the 69.5 kg reading from an hour ago reaches.
        target.setStartDateTime(now - 10 * DAY);
        target.setValue(70);
        new TargetService(db(), false).insertTarget(target);
        // The scale's user 2 is a man of 40, 175 cm tall.
        int[] raw = new int[31];
        raw[8] = 2;
        raw[9] = 1;
        raw[10] = 175;
        raw[13] = 40;
        store(reading(now - 5 * DAY, 80.0, 26.1),
                new WeightScaleRecord(Arrays.asList(raw), new Date(now - 3600000L), 69.5, 20.0, 22.7, false));
        // The gender stored before the import differs from what the yes answer leaves behind
        // ("0"), together with the height, age and user number taken from the newest frame.
        SharePreferencesUtils.setValueToSharedPreferences(context(), "GENDER_TYPE", "1");

        // The same extra that ImportActivity puts on its way back, so the main activity acts as it
        // does after an import.
        Intent back = new Intent(context(), TDLinkActivity.class);
        back.putExtra("BACK_FROM_IMPORT_ACTIVITY", true);
        mMain = Robolectric.buildActivity(TDLinkActivity.class, back).setup();
        idle();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(context().getString(R.string.update_new_profile), text(ask.getWindow().getDecorView(), R.id.tvContent1));
        ask.findViewById(R.id.btn_yes).performClick();
        idle();
        assertEquals("0", SharePreferencesUtils.getValueFromSharedPreferences(context(), "GENDER_TYPE", ""));
        assertEquals(175, SharePreferencesUtils.getValueFromSharedPreferences(context(), "HEIGHT", 0));
        assertEquals(40, SharePreferencesUtils.getValueFromSharedPreferences(context(), "AGE", 0));
        assertEquals(2, SharePreferencesUtils.getValueFromSharedPreferences(context(), "USER_NO", 0));

        // The record animation plays; a tap ends it and the achieved dialog offers a new target.
        Dialog animation = ShadowDialog.getLatestDialog();
        // After the profile dialog closes, the animation dialog is the latest one; a tap on its
        // root ends it.
        animation.findViewById(R.id.root).performClick();
        idle();
        Dialog achieved = ShadowDialog.getLatestDialog();
        assertEquals(context().getString(R.string.achieved_record), text(achieved.getWindow().getDecorView(), R.id.tvContent1));
        achieved.findViewById(R.id.btn_yes).performClick();
        idle();
        assertEquals(TDLinkActivity.TAB_TARGET, mMain.get().getTabBar().getCurrentTabTag());
        View targetTab = mMain.get().getSupportFragmentManager().findFragmentByTag(TDLinkActivity.TAB_TARGET).getView();
        assertEquals("1", targetTab.findViewById(R.id.iv_weight_lock).getTag().toString());
    }

    @Test
    public void theRecordDialogShowsTimeWeightBmiAndUploadState() {
        long time = time(2026, 10, 20);
        store(reading(time, 70.4, 21.7));
        mMain = Robolectric.buildActivity(TDLinkActivity.class).setup();
        // Shown directly by record id, without a tap on a reading.
        WeightRecordDialogFragmet.newInstance(weights().get(0).getId())
                .show(mMain.get().getSupportFragmentManager(), "RECORD");
        idle();
        View view = ((WeightRecordDialogFragmet) mMain.get().getSupportFragmentManager().findFragmentByTag("RECORD")).getView();
        assertEquals(DateUtils.getDateString(context(), Locale.getDefault(), new Date(time), true, false),
                text(view, R.id.measure_time));
        assertEquals("70.4", text(view, R.id.measure_result));
        assertEquals("kg", text(view, R.id.measure_result_unit));
        assertEquals("21.7", text(view, R.id.bmi_result));
        // The record was never uploaded, so the dialog shows the not-uploaded text.
        assertEquals(context().getString(R.string.not_upload), text(view, R.id.upload_message));
    }

    // ------------------------------------------------------------------ helpers

    private void openTheTab() {
        // setup runs create, start and resume, and idle then runs what they posted.
        mMain = Robolectric.buildActivity(TDLinkActivity.class).setup();
        idle();
        mPager = (HViewPager) mMain.get().findViewById(R.id.pager);
        // The wheel and the pie are put at the reading after half a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Opens the calendar from the page on show, and gives its view.
     */
    private View openTheCalendar() {
        page().findViewById(R.id.ib_date).performClick();
        idle();
        DataCalFragment calendar = null;
        // The calendar sits in the child manager of one of the Data tab fragment's child
        // fragments, so each one is searched, and the last match is kept.
        for (Fragment fragment : mMain.get().getSupportFragmentManager().findFragmentByTag(TDLinkActivity.TAB_DATA)
                .getChildFragmentManager().getFragments()) {
            if (fragment != null && fragment.getChildFragmentManager().findFragmentByTag("DataCalFragment") != null) {
                calendar = (DataCalFragment) fragment.getChildFragmentManager().findFragmentByTag("DataCalFragment");
            }
        }
        return calendar.getView();
    }

    /**
     * The page on show: its notes field is tagged with its position.
     */
    private View page() {
        // The notes field is tagged with NOTES plus its page position, so its parent is the page
        // on show.
        return (View) mPager.findViewWithTag(DataFragment.NOTES + mPager.getCurrentItem()).getParent();
    }

    private static List<TextView> daysWithReadings(TableLayout table) {
        List<TextView> days = new ArrayList<>();
        // Row 0 is skipped. In each later row, every cell's fifth child is the day number, and a
        // day with readings carries a List as its tag.
        for (int row = 1; row < table.getChildCount(); row++) {
            ViewGroup cells = (ViewGroup) table.getChildAt(row);
            for (int col = 0; col < cells.getChildCount(); col++) {
                TextView day = (TextView) ((ViewGroup) cells.getChildAt(col)).getChildAt(4);
                if (day.getTag() instanceof List) {
                    days.add(day);
                }
            }
        }
        return days;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static long time(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        // Fixed at 08:30:00 local time with milliseconds zeroed, so the same arguments always give
        // the same instant.
        cal.set(year, month, day, 8, 30, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    private static WeightScaleRecord reading(long time, double weight, double bmi) {
        // An all-zero frame with body fat fixed at 20.0; only time, weight and BMI vary.
        return new WeightScaleRecord(Arrays.asList(new int[31]), new Date(time), weight, 20.0, bmi, false);
    }

    private void store(WeightScaleRecord... readings) {
        ImportService importService = new ImportService(db(), false, context());
        // Each call inserts the profile again, then imports every reading under the profile found
        // by that MAC.
        importService.insertMeterProfile("00:11:22:33:44:55", "Body Scale", "00:11:22:33:44:55");
        List<AbstractRecord> records = new ArrayList<>(Arrays.asList(readings));
        importService.importMedicalRecords(records, importService.findImportMeterProfile("00:11:22:33:44:55"), false);
    }

    private List<MedicalRecord> weights() {
        // Newest first, so index 0 is the latest reading.
        return new DataService(db(), false).findMedicalRecordByType(MeasurementType.BodyWeight, false);
    }
}
