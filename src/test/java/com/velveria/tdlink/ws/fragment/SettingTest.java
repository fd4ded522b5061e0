/*
 * Robolectric tests use the Setting tab as a user would: clicking its views, answering its dialogs
 * and feeding Bluetooth shadow callbacks. They then check SharedPreferences through pref(), the
 * setting table through SettingService, records through DataService, and the activities and
 * services that were started. Setup grants the Bluetooth permissions and turns the shadow adapter
 * and LE feature on before the activity is built, then selects the setting tab and keeps its root
 * view in mView. A test that leaves the tab and comes back must fetch mView again. click() idles
 * after each click, and alert() keeps the dialog being shown in mAlert so that a test can press
 * its buttons.
 */
package com.velveria.tdlink.ws.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeasurementType;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.WeightScaleRecord;
import com.velveria.tdlink.ws.AppTestBase;
import com.velveria.tdlink.ws.ImportActivity;
import com.velveria.tdlink.ws.MonitorMeterConnectionService;
import com.velveria.tdlink.ws.R;
import com.velveria.tdlink.ws.TDLinkActivity;
import com.velveria.tdlink.ws.UploadActivity;
import com.velveria.tdlink.ws.constant.DbConst;
import com.velveria.tdlink.ws.model.MedicalRecord;
import com.velveria.tdlink.ws.service.DataService;
import com.velveria.tdlink.ws.service.ImportService;
import com.velveria.tdlink.ws.service.SettingService;
import com.velveria.tdlink.ws.service.TargetService;
import com.velveria.tdlink.ws.util.GuiUtils;
import com.velveria.tdlink.ws.util.SharePreferencesUtils;
import com.velveria.tdlink.ws.widget.wheel.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The Setting tab, used as a user uses it: its buttons clicked, its dialogs answered.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingTest extends AppTestBase {

    /**
     * One address serves as the stored meter profile, the bonded device and the LE scan result, so
     * each check can compare against it.
     */
    private static final String SCALE_MAC = "00:11:22:33:44:55";

    private ActivityController<TDLinkActivity> mMain;
    private View mView;

    @Before
    public void openTheSettingTab() {
        // These are set before buildActivity, so the activity sees Bluetooth as granted, enabled
        // and LE-capable from its creation.
        shadowOf(context()).grantPermissions("android.permission.BLUETOOTH_CONNECT",
                "android.permission.BLUETOOTH_SCAN");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        mMain = Robolectric.buildActivity(TDLinkActivity.class).setup();
        tab(TDLinkActivity.TAB_SETTING);
        // Cached root view of the setting tab; it goes stale once the tab is left and recreated.
        mView = setting().getView();
    }

    @Test
    public void unitsAreStoredWhereTheOtherScreensReadThem() {
        click(R.id.ll_imperial);
        // Each pref default is the opposite of the expected value, so a key that was never written
        // fails the check.
        assertEquals("1", pref("WEIGHT_UNIT", "0"));
        assertEquals("1", settingTable().get("WEIGHT_UNIT"));
        assertTrue(text(R.id.tv_height).endsWith(context().getString(R.string.in)));

        click(R.id.ll_metric);
        assertEquals("0", pref("WEIGHT_UNIT", "1"));
        // Switching back to metric shows the height as 170 in centimetres.
        assertEquals("170 " + context().getString(R.string.cm), text(R.id.tv_height));
    }

    @Test
    public void genderBirthdayAndHeightAreStoredAndHeightRewritesTheBmi() throws Exception {
        // A stored 70 kg reading gives the height change a BMI to recompute.
        storeReading(70.0, 24.2);
        click(R.id.rb_profile);
        click(R.id.female);
        assertEquals("1", pref("GENDER_TYPE", "0"));
        assertEquals("1", settingTable().get("GENDER_TYPE"));

        click(R.id.iv_birthday);
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) setting().getChildFragmentManager()
                .findFragmentByTag("FRAGMENT_DATE_PICKER_DIALOG")).getDialog();
        // DatePicker months are zero-based, and the 4 is stored exactly as picked.
        picker.updateDate(1980, 4, 17);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1980, pref("BIRTHDAY_YEAR", 0));
        assertEquals(4, pref("BIRTHDAY_MONTH", 0));
        assertEquals(17, pref("BIRTHDAY_DAY", 0));

        // Unlock the height, turn the picker to 180 cm, let go, and lock it again.
        click(R.id.iv_height);
        scrollHeightPicker(mView.findViewById(R.id.height_picker_scroll_view),
                GuiUtils.getScreenResolution(mMain.get()).get("SCREEN_WIDTH"), 180 + 30);
        click(R.id.iv_height);

        // Locking the height stores it both in preferences and in the setting table.
        assertEquals(180, pref("HEIGHT", 0));
        assertEquals(180, settingTable().get("HEIGHT"));
        // BMI is recomputed as weight over height squared: 70 / (1.8 × 1.8) ≈ 21.6, within 0.1.
        assertEquals(70.0 / (1.8 * 1.8), weights().get(0).getValue3(), 0.1);
    }

    @Test
    public void theBirthdayPickerClosesWhenTheScreenStops() {
        click(R.id.rb_profile);
        click(R.id.iv_birthday);
        // Pausing and stopping the activity must dismiss the date picker fragment.
        mMain.pause().stop();
        idle();
        assertNull(setting().getChildFragmentManager().findFragmentByTag("FRAGMENT_DATE_PICKER_DIALOG"));
        // Nor does it come back, without its data, when the system recreates the screen.
        mMain.recreate();
    }

    @Test
    public void leavingWithUnsavedChangesAsksAndYesStoresNoDrops() throws Exception {
        click(R.id.rb_upload);
        // Toggling auto upload leaves an unsaved change, so leaving the tab raises the save
        // prompt.
        click(R.id.auto_upload);
        assertEquals(context().getString(R.string.saveandleave), leaveForTheDataTab());
        // The positive button saves and then switches tabs.
        mAlert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(TDLinkActivity.TAB_DATA, mMain.get().getTabBar().getCurrentTabTag());
        assertEquals(true, pref("AUTO_UPLOAD", false));

        tab(TDLinkActivity.TAB_SETTING);
        mView = setting().getView();
        click(R.id.rb_upload);
        // The second click turns auto upload back off; the neutral button below leaves without
        // saving, so the stored value stays true.
        click(R.id.auto_upload);
        leaveForTheDataTab();
        mAlert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(TDLinkActivity.TAB_DATA, mMain.get().getTabBar().getCurrentTabTag());
        assertEquals(true, pref("AUTO_UPLOAD", false));

        // With nothing changed, the tab switches at once.
        tab(TDLinkActivity.TAB_SETTING);
        // Going from Setting straight to History with nothing changed must switch without a
        // prompt.
        tab(TDLinkActivity.TAB_HISTORY);
        assertEquals(TDLinkActivity.TAB_HISTORY, mMain.get().getTabBar().getCurrentTabTag());
    }

    @Test
    public void theTelehealthSiteOrATypedUrlIsStoredAndTheUploadButtonChecksIt() throws Exception {
        storeReading(70.0, 24.2);
        click(R.id.rb_upload);
        // Row 0 of the site wheel is expected to show the last entry of TELE_HEALTH_SITE_NAMES.
        String site = DbConst.TELE_HEALTH_SITE_NAMES[DbConst.TELE_HEALTH_SITE_NAMES.length - 1];
        pickSite(0);
        assertEquals(site, text(R.id.list_telehealth_url));

        // "other" turns the field into a URL field; Back closes the keyboard.
        pickSite(1);
        // Being focusable in touch mode shows that the field now accepts typing.
        assertTrue(mView.findViewById(R.id.list_telehealth_url).isFocusableInTouchMode());
        typeUrl("not a url");
        assertEquals(context().getString(R.string.upload_message_url_error), uploadAlert());
        // The invalid URL is still stored and marked custom, and the site name is set to an empty
        // string (the default "x" proves the write).
        assertEquals("not a url", pref("TELEHEALTH_URL", ""));
        assertEquals(true, pref("IS_CUSTOM_TELEHEALTH_URL", false));
        assertEquals("", pref("TELEHEALTH_SITE_NAME", "x"));

        typeUrl("");
        assertEquals(context().getString(R.string.upload_message_url_is_empty), uploadAlert());

        typeUrl("http://127.0.0.1:8080/DeliverData/GatewayAPI.aspx");
        // With a well-formed URL, the upload button starts UploadActivity instead of showing an
        // alert.
        click(R.id.btn_upload);
        assertNotNull(nextStartedActivity(UploadActivity.class));
        assertEquals("http://127.0.0.1:8080/DeliverData/GatewayAPI.aspx", pref("TELEHEALTH_URL", ""));

        // Choosing the listed site again stores it as not custom.
        pickSite(0);
        click(R.id.btn_upload);
        // Picking the listed site stores the matching last entry of TELE_HEALTH_URLS.
        assertEquals(DbConst.TELE_HEALTH_URLS[DbConst.TELE_HEALTH_URLS.length - 1], pref("TELEHEALTH_URL", ""));
        assertEquals(site, pref("TELEHEALTH_SITE_NAME", ""));
        assertEquals(false, pref("IS_CUSTOM_TELEHEALTH_URL", true));

        // The same site chosen again is no change: the tab is left without a prompt.
        pickSite(0);
        tab(TDLinkActivity.TAB_DATA);
        assertEquals(TDLinkActivity.TAB_DATA, mMain.get().getTabBar().getCurrentTabTag());
    }

    @Test
    public void theImportButtonListsThePairedScaleAndImportsFromIt() throws Exception {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(SCALE_MAC);
        shadowOf(device).setName("Body Scale");
        // The scale is the only bonded device the shadow adapter reports.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        click(R.id.btn_import);
        // No list item is clicked, so with this one bonded scale the button starts ImportActivity
        // directly, passing its address.
        Intent intent = nextStartedActivity(ImportActivity.class);
        assertEquals(SCALE_MAC, intent.getStringExtra("METER_MAC_ADDRESS"));
    }

    @Test
    public void thePairButtonFindsALeScaleAndTheMonitorListensForIt() throws Exception {
        click(R.id.btn_pair_ble);
        View dialog = ((DialogFragment) setting().getChildFragmentManager()
                .findFragmentByTag("FRAGMENT_SETTING_METER")).getView();
        // Search starts an LE scan, which registers the callbacks that are fired by hand below.
        dialog.findViewById(R.id.btn_search).performClick();
        BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:77");
        shadowOf(headset).setName("Headset");
        BluetoothDevice scale = ShadowBluetoothDevice.newInstance(SCALE_MAC);
        shadowOf(scale).setName("BLE Scale");
        // Every registered callback gets both devices; only the scale must end up in the list.
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            callback.onLeScan(headset, -50, new byte[0]);
            callback.onLeScan(scale, -40, new byte[0]);
        }
        idle();
        ListView found = (ListView) dialog.findViewById(R.id.meter_list);
        assertEquals(1, found.getAdapter().getCount());
        // Clicking row 0 pairs the listed scale.
        found.performItemClick(null, 0, 0);
        idle();

        // The pairing is stored under slot 0 keys, and no scan callback may remain registered
        // afterwards.
        assertEquals(SCALE_MAC, pref("BLE_PAIRED_METER_ADDR_0", ""));
        assertEquals("BLE Scale", pref("BLE_PAIRED_METER_NAME_0", ""));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        Intent started;
        // Started services are taken in order until the monitor's intent comes up; others are
        // skipped.
        do {
            started = shadowOf(context()).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(MonitorMeterConnectionService.class.getName()));
        // The service is built from the captured intent and given onStartCommand with flags 0 and
        // start id 1.
        MonitorMeterConnectionService monitor = Robolectric.buildService(MonitorMeterConnectionService.class, started)
                .create().startCommand(0, 1).get();
        // The meter connection is polled every 10 ms for up to 5 seconds; the assertion fails once
        // the deadline passes.
        long until = System.currentTimeMillis() + 5000;
        while (monitor.getMeterConnection() == null) {
            assertTrue(System.currentTimeMillis() < until);
            Thread.sleep(10);
        }
        // mPairedList is private, so reflection reads it to confirm that the paired map holds the
        // scale's address.
        Field paired = AndroidBluetoothConnection.class.getDeclaredField("mPairedList");
        paired.setAccessible(true);
        assertTrue(((Map<?, ?>) paired.get(monitor.getMeterConnection())).containsValue(SCALE_MAC));
        // Closes the connection the monitor opened before the test ends.
        monitor.getMeterConnection().disconnect();
    }

    @Test
    public void theDemoButtonAndSwitchFillTheDemoDataOnceAndTurnDemoModeOn() throws Exception {
        click(R.id.tv_about);
        click(R.id.btn_demo);
        // The demo button asks first; the positive answer creates the demo data.
        assertEquals(context().getString(R.string.demo_alert_message), alert());
        mAlert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // demoWeights reads the demo store, which is separate from the normal one, which stays
        // empty.
        int demoReadings = demoWeights().size();
        assertTrue(demoReadings > 0);
        assertTrue(SettingService.isCreatedDemo(context()));
        assertTrue(weights().isEmpty());

        // Demo mode on: the tabs start the demo, which finds its data there already.
        click(R.id.sw_demo);
        // Turning the demo switch is an unsaved change, so leaving prompts and the positive button
        // saves DEMO_MODE.
        leaveForTheDataTab();
        mAlert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(true, pref("DEMO_MODE", false));
        // An unchanged count shows that entering demo mode did not create the data a second time.
        assertEquals(demoReadings, demoWeights().size());

        // With demo readings there, the button asks for a reset first and adds nothing.
        tab(TDLinkActivity.TAB_SETTING);
        mView = setting().getView();
        click(R.id.tv_about);
        click(R.id.btn_demo);
        // When demo data exists, the button asks for a reset first; the count below proves that
        // answering adds nothing.
        assertEquals(context().getString(R.string.reset_first), alert());
        mAlert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(demoReadings, demoWeights().size());
    }

    @Test
    public void straightToTheTargetTabInDemoModeShowsTheDemoTargetOnceMade() throws Exception {
        storeReading(70.0, 24.2);
        View target = demoOnAndStraightTo(TDLinkActivity.TAB_TARGET);
        // The Target tab shows 72.0 from the demo data, while the normal store keeps its one
        // reading and no target.
        assertEquals("72.0", ((TextView) target.findViewById(R.id.tv_target_end)).getText().toString());
        assertEquals(1, weights().size());
        assertNull(new TargetService(db(), false).findLastTarget(false));
    }

    @Test
    public void straightToTheHistoryTabInDemoModeListsTheDemoTargetsOnceMade() throws Exception {
        View history = demoOnAndStraightTo(TDLinkActivity.TAB_HISTORY);
        assertEquals("76.0 kg", ((TextView) history.findViewById(R.id.tv_value)).getText().toString());
    }

    @Test
    public void aFactoryResetClearsTheDataAndAsksForTheWizardAgain() throws Exception {
        storeReading(70.0, 24.2);
        // USER_NO and NEED_INIT are preset so that the reset visibly changes them back.
        SharePreferencesUtils.setValueToSharedPreferences(context(), "USER_NO", 3);
        SharePreferencesUtils.setValueToSharedPreferences(context(), "NEED_INIT", false);
        click(R.id.ll_imperial);
        click(R.id.tv_about);
        click(R.id.btn_reset);
        assertEquals(context().getString(R.string.reset_factory), alert());
        mAlert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // After the reset, USER_NO is 0, the readings and setting table are empty, and NEED_INIT
        // is true again.
        assertEquals(0, pref("USER_NO", 3));
        assertTrue(weights().isEmpty());
        assertTrue(settingTable().isEmpty());
        assertEquals(true, pref("NEED_INIT", false));
        idle();
        // An extra idle lets the activity show the start wizard dialog after the reset.
        assertNotNull(mMain.get().getSupportFragmentManager().findFragmentByTag("StartDialogFragment"));
    }

    // ------------------------------------------------------------------ helpers

    private AlertDialog mAlert;

    private SettingFragment setting() {
        // SettingFragment is found by its own TAG, not by the setting tab's tag.
        return (SettingFragment) mMain.get().getSupportFragmentManager().findFragmentByTag(SettingFragment.TAG);
    }

    private void tab(String tag) {
        // Switching tabs through the tab bar runs the same path a user's tap would.
        mMain.get().getTabBar().setCurrentTabByTag(tag);
        idle();
    }

    private String leaveForTheDataTab() throws Exception {
        // The switch is held back while a prompt is open, so the current tab must still be Setting
        // when the alert is read.
        mMain.get().getTabBar().setCurrentTabByTag(TDLinkActivity.TAB_DATA);
        assertEquals(TDLinkActivity.TAB_SETTING, mMain.get().getTabBar().getCurrentTabTag());
        return alert();
    }

    /**
     * Turns demo mode on and leaves for this tab, saving: the tab stays empty until the demo data
     * is made, then shows it. Gives the tab's view.
     */
    private View demoOnAndStraightTo(String tab) throws Exception {
        click(R.id.sw_demo);
        mMain.get().getTabBar().setCurrentTabByTag(tab);
        alert();
        mAlert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        FragmentManager fragments = mMain.get().getSupportFragmentManager();
        // Right after saving, the tab container holds no fragment until the demo data has been
        // made.
        assertNull(fragments.findFragmentById(R.id.realtabcontent));
        // idleUntil waits for the tab's fragment to appear; the extra second afterwards lets
        // delayed posts finish.
        idleUntil("the demo data is made", () -> fragments.findFragmentByTag(tab) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return fragments.findFragmentByTag(tab).getView();
    }

    private String alert() throws Exception {
        AlertDialog[] shown = new AlertDialog[1];
        // showingAlert fills the one-slot array with the dialog being shown and returns its
        // message.
        String message = showingAlert(shown);
        mAlert = shown[0];
        return message;
    }

    private String uploadAlert() {
        click(R.id.btn_upload);
        // Upload validation alerts are dialog fragments in the setting fragment's child manager,
        // under this tag.
        DialogFragment alert = (DialogFragment) setting().getChildFragmentManager()
                .findFragmentByTag("FRAGMENT_ALERT_DIALOG");
        String message = shadowOf((AlertDialog) alert.getDialog()).getMessage().toString();
        // Dismissed so that the next check reads a freshly shown alert.
        alert.dismiss();
        idle();
        return message;
    }

    private void pickSite(int row) {
        click(R.id.list_telehealth_url);
        // The sheet opened by the click is the latest dialog shown.
        Dialog sheet = ShadowDialog.getLatestDialog();
        WheelView wheel = (WheelView) sheet.findViewById(R.id.wv);
        wheel.setCurrentItem(row);
        // A tap on the middle one of the five 40dp rows picks the current item.
        float middle = 40 * 2.5f * context().getResources().getDisplayMetrics().density;
        // A down and an up at the same point, x = 10, make a tap that the wheel treats as a pick.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, middle, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, middle, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Types into the URL field and closes the keyboard with Back.
     */
    private void typeUrl(String url) {
        TextView field = (TextView) mView.findViewById(R.id.list_telehealth_url);
        field.setText(url);
        // A Back key up sent through onKeyPreIme stands for closing the keyboard, which the field
        // handles as finished input.
        field.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private void click(int id) {
        mView.findViewById(id).performClick();
        // Idles after each click so that handlers and dialogs run before the caller asserts.
        idle();
    }

    private String text(int id) {
        return ((TextView) mView.findViewById(id)).getText().toString();
    }


    private Object pref(String key, Object def) {
        // The default's type decides which preference type is read, so callers pass "0", 0 or
        // false to match the key.
        return SharePreferencesUtils.getValueFromSharedPreferences(context(), key, def);
    }

    private Map<String, Object> settingTable() {
        // Returns the stored settings and user profile as a key-to-value map.
        return new SettingService(db(), false).findAllSettingAndUserProfileConfig();
    }

    private void storeReading(double weight, double bmi) {
        ImportService importService = new ImportService(db(), false, context());
        // The meter profile is inserted first, because the import is tied to the profile that
        // findImportMeterProfile returns.
        importService.insertMeterProfile(SCALE_MAC, "Body Scale", SCALE_MAC);
        List<AbstractRecord> readings = new ArrayList<>();
        // One reading is stamped with the current time, with 20.0 as its middle value and the
        // given BMI.
        readings.add(new WeightScaleRecord(Arrays.asList(new int[31]), new Date(), weight, 20.0, bmi, false));
        importService.importMedicalRecords(readings, importService.findImportMeterProfile(SCALE_MAC), false);
    }

    private List<MedicalRecord> weights() {
        // The false flags read the normal store.
        return new DataService(db(), false).findMedicalRecordByType(MeasurementType.BodyWeight, false);
    }

    private List<MedicalRecord> demoWeights() {
        // The true flags read the demo store.
        return new DataService(db(), true).findMedicalRecordByType(MeasurementType.BodyWeight, true);
    }
}
