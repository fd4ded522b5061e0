/*
 * Robolectric tests drive the History tab of TDLinkActivity against a database that is seeded
 * again before every test with three targets and five weight readings. The seeding writes targets
 * through TargetService and readings through ImportService, then builds the activity and switches
 * to the history tab. Each test then reads the tab's views, clicks rows, turns the wheel or
 * rotates the screen through configurationChange. Each of these steps is followed by settle(), so
 * that posted and delayed main-looper work runs before anything is asserted. All times are offsets
 * from mNow, which is read once, so the expected period strings match the stored dates.
 */
package com.velveria.tdlink.ws.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.WeightScaleRecord;
import com.velveria.tdlink.ws.AppTestBase;
import com.velveria.tdlink.ws.R;
import com.velveria.tdlink.ws.TDLinkActivity;
import com.velveria.tdlink.ws.model.Target;
import com.velveria.tdlink.ws.service.ImportService;
import com.velveria.tdlink.ws.service.TargetService;
import com.velveria.tdlink.ws.util.DateUtils;
import com.velveria.tdlink.ws.view.HistoryChart;
import com.velveria.tdlink.ws.widget.wheel.BigRotateWheel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The History tab over three targets: 75 kg, reached (60 to 30 days ago); a balance target (30 to
 * 10 days ago) with readings of 74 and 76 kg; and the current 70 kg target.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends AppTestBase {

    /**
     * Milliseconds in a day, as a long: 60 * DAY is 5,184,000,000, which would overflow an int
     * product.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * Rebuilt by openTheHistoryTab, which tests that re-seed the database call again.
     */
    private ActivityController<TDLinkActivity> mMain;
    private long mNow;

    @Before
    public void storeThreeTargetsAndTheirReadings() {
        mNow = System.currentTimeMillis();
        // Readings fall into targets by date: 80 kg (50 days ago) and 74.5 kg (35 days ago) fall
        // in this one, 74 and 76 kg in the next one, and 73 kg (5 days ago) in the current one.
        target(mNow - 60 * DAY, mNow - 30 * DAY, 75);
        target(mNow - 30 * DAY, mNow - 10 * DAY, -1);
        // The current target is stored with an end of 0.
        target(mNow - 10 * DAY, 0, 70);
        ImportService importService = new ImportService(db(), false, context());
        // The meter profile must exist first, because the import is given the profile that
        // findImportMeterProfile returns for this address.
        importService.insertMeterProfile("00:11:22:33:44:55", "Body Scale", "00:11:22:33:44:55");
        List<AbstractRecord> readings = new ArrayList<>();
        for (double[] reading : new double[][] { { 50, 80 }, { 35, 74.5 }, { 25, 74 }, { 15, 76 }, { 5, 73 } }) {
            // The day offset is cast to long before it is multiplied by DAY; each reading is given
            // 20.0 and 24.0 as its further values.
            readings.add(new WeightScaleRecord(Arrays.asList(new int[31]), new Date(mNow - (long) reading[0] * DAY),
                    reading[1], 20.0, 24.0, false));
        }
        importService.importMedicalRecords(readings, importService.findImportMeterProfile("00:11:22:33:44:55"), false);
        openTheHistoryTab();
    }

    @Test
    public void thePastTargetsAreListedNewestFirstAndSelectingOneTurnsTheWheel() {
        View history = tab();
        ListView list = (ListView) history.findViewById(R.id.lv);
        // Rows list the past targets newest first; the period text is built with the same
        // DateUtils call that the row uses.
        assertEquals(period(mNow - 30 * DAY, mNow - 10 * DAY), text(list.getChildAt(0), R.id.tv_date));
        assertEquals(period(mNow - 60 * DAY, mNow - 30 * DAY), text(list.getChildAt(1), R.id.tv_date));
        // The adapter reports 10 rows, more than the two past targets; row 2 is a blank row, as
        // aWheelTurnedByHandGoesBackToTheSelectedRow relies on.
        assertEquals(10, list.getAdapter().getCount());

        // The balance target is selected: its highest and lowest readings, and their average.
        assertEquals("74.0 kg", text(history, R.id.tv_orig));
        assertEquals("76.0 kg", text(history, R.id.tv_final));
        // 75.0 is the mean of 74 and 76.
        assertEquals("75.0 kg", text(history, R.id.tv_prog));

        // Row 1 is the 75 kg target that ran from 60 to 30 days ago.
        list.getChildAt(1).performClick();
        settle();
        assertEquals("75.0 kg", text(history, R.id.tv_value));
        assertEquals("80.0 kg", text(history, R.id.tv_orig));
        assertEquals("74.5 kg", text(history, R.id.tv_final));
        // The change is 74.5 − 80 = −5.5 kg over the target's 30 days.
        assertEquals("-5.5 kg/30 days", text(history, R.id.tv_prog));
        BigRotateWheel wheel = (BigRotateWheel) history.findViewById(R.id.iv_circle);
        // The wheel is expected at 360 minus TargetFragment's degree for 75, within 0.01.
        assertEquals(360 - TargetFragment.getDegree(true, 75), wheel.getCurrentDegree(), 0.01);
    }

    @Test
    public void landscapeShowsTheChartOfTheSelectedTargetAtEachScale() throws Exception {
        // Rotating to landscape adds HistoryLandFragment, which opens on the target already
        // selected (the balance one).
        orient("+land");
        HistoryLandFragment land = (HistoryLandFragment) mMain.get().getSupportFragmentManager()
                .findFragmentByTag(HistoryLandFragment.TAG);
        View view = land.getView();
        assertEquals(period(mNow - 30 * DAY, mNow - 10 * DAY), text(view, R.id.tv_date));
        assertEquals("75.0 kg", text(view, R.id.tv_prog));

        HistoryFragment history = (HistoryFragment) mMain.get().getSupportFragmentManager()
                .findFragmentByTag(TDLinkActivity.TAB_HISTORY);
        HistoryChart chart = (HistoryChart) view.findViewById(R.id.hchart);
        // The chart's target must share its start time with the second entry of HistoryFragment's
        // target list.
        assertEquals(history.getTargets().get(1).getStartDateTime(), chart.getTarget().getStartDateTime());
        int[] tabs = { R.id.tv_week, R.id.tv_month, R.id.tv_month6, R.id.tv_year };
        for (int scale = 0; scale < tabs.length; scale++) {
            // For the month scale, week is clicked first, so the month click comes from another
            // scale; every other scale is clicked twice.
            view.findViewById(tabs[scale] == R.id.tv_month ? R.id.tv_week : tabs[scale]).performClick();
            view.findViewById(tabs[scale]).performClick();
            // The chart's private mRecordPoints, read by reflection, must hold as many points as
            // the averaged records of target 1 at this scale index.
            assertEquals(history.getAvgRecordsList().get(1).get(scale).size(), ((List<?>) field(chart, "mRecordPoints")).size());
            assertTrue((Float) field(chart, "mTargetStartPos") < (Float) field(chart, "mTargetEndPos"));
        }
        // The week scale holds the target's last week only: the reading of 15 days ago.
        assertEquals(1, history.getAvgRecordsList().get(1).get(0).size());
        view.findViewById(R.id.tv_week).performClick();
        // Scrolling the chart's scroll view to x = 50 must move the x-axis scroll view by the same
        // amount.
        view.findViewById(R.id.hsv).scrollTo(50, 0);
        assertEquals(50, view.findViewById(R.id.hsv_xaxis).getScrollX());

        orient("+port");
        // Going back to portrait removes the landscape fragment.
        assertNull(mMain.get().getSupportFragmentManager().findFragmentByTag(HistoryLandFragment.TAG));
    }

    @Test
    public void landscapeOnTheDataTabShowsTheCurrentTarget() {
        // Rotating from the Data tab, rather than from History, shows the current 70 kg target.
        mMain.get().changeTab(TDLinkActivity.TAB_DATA);
        settle();
        orient("+land");
        View view = ((HistoryLandFragment) mMain.get().getSupportFragmentManager()
                .findFragmentByTag(HistoryLandFragment.TAG)).getView();
        // The last reading is 73 kg against the 70 kg target: 3.0 kg above it, shown as −3.0.
        assertEquals("-3.0 kg to reach", text(view, R.id.tv_prog));
        assertEquals("73.0 kg", text(view, R.id.tv_final));
        assertEquals(70, ((HistoryChart) view.findViewById(R.id.hchart)).getTarget().getValue(), 0.001);
    }

    @Test
    public void aWheelTurnedByHandGoesBackToTheSelectedRow() {
        ListView list = (ListView) tab().findViewById(R.id.lv);
        BigRotateWheel wheel = (BigRotateWheel) tab().findViewById(R.id.iv_circle);
        list.getChildAt(1).performClick();
        settle();
        // turn is called with 40; after settling, the wheel must snap back to the selected row's
        // angle.
        turn(wheel, 40);
        settle();
        assertEquals(360 - TargetFragment.getDegree(true, 75), wheel.getCurrentDegree(), 0.01);

        // A blank row below the past targets (off the screen here) goes back to the angle for 0.
        list.getAdapter().getView(2, null, list).performClick();
        settle();
        turn(wheel, 40);
        settle();
        // Modulo 360 accepts a rest angle of either 0 or 360.
        assertEquals(0, wheel.getCurrentDegree() % 360, 0.01);
    }

    @Test
    public void landscapeWithOnlyTheCurrentTargetLeavesTheTabAsItWas() {
        // Only the current target is left; the activity is rebuilt because the one built before
        // the test loaded the old data.
        new TargetService(db(), false).deleteAll(false);
        target(mNow - 10 * DAY, 0, 70);
        openTheHistoryTab();
        View shown = tab();
        orient("+land");
        assertNull(mMain.get().getSupportFragmentManager().findFragmentByTag(HistoryLandFragment.TAG));
        orient("+port");
        // assertSame proves the history view object was kept, not rebuilt, across both rotations.
        assertSame(shown, tab());
    }

    @Test
    public void landscapeOverAPastTargetWithoutReadingsShowsNoChart() {
        new TargetService(db(), false).deleteAll(false);
        // No seeded reading is 100 to 90 days old, so this past target has no data to chart.
        target(mNow - 100 * DAY, mNow - 90 * DAY, 60);
        target(mNow - 90 * DAY, 0, 70);
        openTheHistoryTab();
        orient("+land");
        assertNull(mMain.get().getSupportFragmentManager().findFragmentByTag(HistoryLandFragment.TAG));
    }

    // ------------------------------------------------------------------ helpers

    private void target(long start, long end, double value) {
        Target target = new Target();
        target.setStartDateTime(start);
        target.setEndDateTime(end);
        target.setValue(value);
        // A fresh TargetService on the shared test database is used for each insert; an end of 0
        // is how these tests mark the open target.
        new TargetService(db(), false).insertTarget(target);
    }

    private View tab() {
        // Fails with a NullPointerException if no fragment carries the history tag.
        return mMain.get().getSupportFragmentManager().findFragmentByTag(TDLinkActivity.TAB_HISTORY).getView();
    }

    private void openTheHistoryTab() {
        // setup() takes the activity through create, start, resume and visible before the tab is
        // changed.
        mMain = Robolectric.buildActivity(TDLinkActivity.class).setup();
        mMain.get().changeTab(TDLinkActivity.TAB_HISTORY);
        settle();
    }

    private void orient(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        // The new qualifiers take effect only once the controller passes the resulting
        // configuration to the activity.
        mMain.configurationChange(context().getResources().getConfiguration());
        settle();
    }

    private void settle() {
        idle();
        // After the queued tasks, the main looper clock is moved on one second, so delayed posts
        // such as wheel animations also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private String period(long start, long end) {
        // Start and end are formatted alike and joined with " - ", the form the row and landscape
        // date views are compared with.
        return DateUtils.getDateString(context(), Locale.getDefault(), new Date(start), false, false) + " - "
                + DateUtils.getDateString(context(), Locale.getDefault(), new Date(end), false, false);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's own class, so the field must be declared on
        // that exact class.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
