/*
 * Robolectric tests of the Target tab, all set up with a 70 kg target started ten days ago and
 * real readings of 80 and 76 kg from five days and one day ago. openTheTab switches mMain to the
 * tab, keeps its view in mView and lets the delayed wheel placement run; unlock, wheel and text
 * then act on that view, so they need openTheTab first. The tests unlock the wheel through its
 * prompt, turn it and check what is shown, then check what is stored through TargetService and the
 * preferences, or what happens when the tab is left with an unsaved target. The static
 * TargetFragment.mCreateNewTarget request is set by some tests and cleared after each one.
 */
package com.velveria.tdlink.ws.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.WeightScaleRecord;
import com.velveria.tdlink.ws.AppTestBase;
import com.velveria.tdlink.ws.R;
import com.velveria.tdlink.ws.TDLinkActivity;
import com.velveria.tdlink.ws.model.Target;
import com.velveria.tdlink.ws.service.ImportService;
import com.velveria.tdlink.ws.service.SettingService;
import com.velveria.tdlink.ws.service.TargetService;
import com.velveria.tdlink.ws.util.SharePreferencesUtils;
import com.velveria.tdlink.ws.widget.wheel.RotateWheel;

import org.junit.After;
import org.junit.Before;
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
 * The Target tab: a target of 70 kg set ten days ago, and readings of 80 and 76 kg since.
 */
@RunWith(RobolectricTestRunner.class)
public class TargetTest extends AppTestBase {

    /**
     * Milliseconds in a day, used to date the target and the readings relative to now.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private ActivityController<TDLinkActivity> mMain;
    private View mView;
    private long mStart;

    @Before
    public void storeATargetAndReadings() {
        long now = System.currentTimeMillis();
        // Ten days ago, so both readings fall after the target's start.
        mStart = now - 10 * DAY;
        Target target = new Target();
        target.setStartDateTime(mStart);
        target.setValue(70);
        targets().insertTarget(target);
        ImportService importService = new ImportService(db(), false, context());
        importService.insertMeterProfile("00:11:22:33:44:55", "Body Scale", "00:11:22:33:44:55");
        List<AbstractRecord> readings = new ArrayList<>();
        // The older reading, 80 kg, is the one shown as the start weight; the newer one, 76 kg,
        // gives the difference from the target.
        readings.add(new WeightScaleRecord(Arrays.asList(new int[31]), new Date(now - 5 * DAY), 80.0, 20.0, 27.7, false));
        readings.add(new WeightScaleRecord(Arrays.asList(new int[31]), new Date(now - DAY), 76.0, 20.0, 26.3, false));
        importService.importMedicalRecords(readings,
                importService.findImportMeterProfile("00:11:22:33:44:55"), false);
        // Built only after the data is stored, so the tab reads it when it first opens.
        mMain = Robolectric.buildActivity(TDLinkActivity.class).setup();
    }

    @After
    public void forgetTheRequest() {
        // A static request survives the test; it is reset so that the next test opens the tab
        // without one.
        TargetFragment.mCreateNewTarget = 0;
    }

    @Test
    public void theTabShowsTheTargetTheStartAndLatestWeightsAndTheFigure() {
        openTheTab();
        // The wheel's figure and the end value both show the 70 target, in kg since no unit was
        // set.
        assertEquals("70.0", text(R.id.tv_weight));
        assertEquals("kg", text(R.id.tv_weight_unit));
        assertEquals("70.0", text(R.id.tv_target_end));
        assertEquals("80.0", text(R.id.tv_target_start));
        // The latest reading minus the target: 76 - 70 gives "+6.0 kg".
        assertEquals("+6.0 kg", text(R.id.tv_target_diff));
        assertEquals(View.VISIBLE, mView.findViewById(R.id.pv_person).getVisibility());
        // The wheel starts locked; it must be unlocked through the prompt before it can be turned.
        assertTrue(wheel().isLocked());
    }

    @Test
    public void unlockingTurningAndLockingStoresANewTargetFromNow() throws Exception {
        openTheTab();
        unlock();
        // Turning 21 moves the shown target from 70.0 to 59.0 kg.
        turn(wheel(), 21);
        assertEquals("59.0", text(R.id.tv_weight));
        // Drawn again after the turn, the arrow still stands off its resting place.
        View arrow = mView.findViewById(R.id.iv_arrow);
        Transformation drawn = new Transformation();
        // The animation is sampled a second after now, past its end, and the arrow's centre is
        // mapped through it; a shift of more than 10 px means the last frame leaves the arrow
        // turned rather than back at rest.
        arrow.getAnimation().getTransformation(AnimationUtils.currentAnimationTimeMillis() + 1000, drawn);
        float[] centre = { arrow.getWidth() / 2f, arrow.getHeight() / 2f };
        drawn.getMatrix().mapPoints(centre);
        assertTrue(Math.hypot(centre[0] - arrow.getWidth() / 2f, centre[1] - arrow.getHeight() / 2f) > 10);
        // One second early, so a start time taken in the same second as the tap still passes.
        long before = System.currentTimeMillis() - 1000;
        // Tapping the lock again, while unlocked, saves the new target.
        mView.findViewById(R.id.iv_weight_lock).performClick();
        idle();

        Target last = targets().findLastTarget(false);
        assertEquals(59, last.getValue(), 0.001);
        assertTrue(last.getStartDateTime() >= before);
        // An end of 0 marks the open target; the earlier one is closed at the new target's start.
        assertEquals(0, last.getEndDateTime());
        Target previous = targets().findLast2Target(false);
        assertEquals(70, previous.getValue(), 0.001);
        assertEquals(last.getStartDateTime(), previous.getEndDateTime());
        // Stored as a Float in the preferences and in the settings, so comparing with 59f also
        // checks the type.
        assertEquals(59f, SharePreferencesUtils.getValueFromSharedPreferences(context(), "WEIGHT_TARGET", 0f));
        assertEquals(59f, new SettingService(db(), false)
                .findSettings(Arrays.asList("WEIGHT_TARGET"), 2).get("WEIGHT_TARGET"));
        assertTrue(wheel().isLocked());
    }

    @Test
    public void aNewTargetRequestOpensTheWheelUnlockedOrStartsABalanceTarget() {
        // Request 1 opens the tab with the wheel already unlocked but stores nothing yet, so there
        // is still only the one target.
        TargetFragment.mCreateNewTarget = 1;
        openTheTab();
        assertFalse(wheel().isLocked());
        assertEquals("1", mView.findViewById(R.id.iv_weight_lock).getTag().toString());
        assertEquals(1, targets().findTargetCount(false));

        // The tab is left and opened again so that request 2 is handled on the next opening.
        mMain.get().changeTab(TDLinkActivity.TAB_DATA);
        idle();
        TargetFragment.mCreateNewTarget = 2;
        openTheTab();
        // Request 2 stores a new target of -1 in front of the 70 one, shows rl_bottom2 and clears
        // the request back to 0.
        assertEquals(-1, targets().findLastTarget(false).getValue(), 0.001);
        assertEquals(70, targets().findLast2Target(false).getValue(), 0.001);
        assertEquals(View.VISIBLE, mView.findViewById(R.id.rl_bottom2).getVisibility());
        assertEquals(0, TargetFragment.mCreateNewTarget);
    }

    @Test
    public void leavingWithAnUnsavedTargetAsksAndYesStoresItInTheChosenUnit() throws Exception {
        // WEIGHT_UNIT "1" switches the tab to pounds: the same turn of 21 now reads 129.8 lb.
        SharePreferencesUtils.setValueToSharedPreferences(context(), "WEIGHT_UNIT", "1");
        openTheTab();
        assertEquals("lb", text(R.id.tv_weight_unit));
        unlock();
        turn(wheel(), 21);
        assertEquals("129.8", text(R.id.tv_weight));
        mMain.get().changeTab(TDLinkActivity.TAB_DATA);
        AlertDialog[] alert = new AlertDialog[1];
        // Leaving with an unsaved target shows an alert and keeps the target tab current until it
        // is answered.
        assertEquals(context().getString(R.string.saveandleave), showingAlert(alert));
        assertEquals(TDLinkActivity.TAB_TARGET, mMain.get().getTabBar().getCurrentTabTag());
        // The neutral button leaves for the data tab without storing, so the count stays at 1.
        alert[0].getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(TDLinkActivity.TAB_DATA, mMain.get().getTabBar().getCurrentTabTag());
        assertEquals(1, targets().findTargetCount(false));

        openTheTab();
        unlock();
        turn(wheel(), 21);
        mMain.get().changeTab(TDLinkActivity.TAB_DATA);
        showingAlert(alert);
        // This time the positive button is pressed: the tab is left and the new target is stored.
        alert[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(TDLinkActivity.TAB_DATA, mMain.get().getTabBar().getCurrentTabTag());
        // Derived as in the wizard test: the angle for 70 mirrored as 360 minus it, plus the 21
        // turned, mapped back through getWeight; the stored value must match it to 0.01.
        float expected = TargetFragment.getWeight(false, 360 - TargetFragment.getDegree(false, 70) + 21);
        assertEquals(expected, targets().findLastTarget(false).getValue(), 0.01);
    }

    // ------------------------------------------------------------------ helpers

    private void openTheTab() {
        mMain.get().changeTab(TDLinkActivity.TAB_TARGET);
        idle();
        // The tab's fragment is found by its tab tag; its view holds the wheel and the texts the
        // tests read.
        mView = mMain.get().getSupportFragmentManager().findFragmentByTag(TDLinkActivity.TAB_TARGET).getView();
        // The wheel is put at the target after half a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void unlock() throws Exception {
        // Tapping the locked lock first shows a wait prompt; its positive button must be pressed
        // before the wheel can turn.
        mView.findViewById(R.id.iv_weight_lock).performClick();
        AlertDialog[] prompt = new AlertDialog[1];
        assertEquals(context().getString(R.string.target_set_wait_prompt), showingAlert(prompt));
        prompt[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private RotateWheel wheel() {
        return (RotateWheel) mView.findViewById(R.id.iv_circle);
    }

    private String text(int id) {
        return ((TextView) mView.findViewById(id)).getText().toString();
    }

    private TargetService targets() {
        return new TargetService(db(), false);
    }
}
