/*
 * Drives imports end to end under Robolectric. Setup builds TDLinkActivity, runs the monitor
 * service that its start asked for, and answers binds to the monitor and import services with real
 * instances. It then waits until the monitor's connection reports state 1. Each test then has a
 * scale call in, or picks one from the paired list, runs the ImportActivity that follows, and
 * reads the stored weights back through DataService. The scale lists in AndroidBluetoothConnection
 * and the services' static flags are shared across tests, so teardown destroys the monitor first
 * and then empties them.
 */
package com.velveria.tdlink.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection.Scale;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeasurementType;
import com.velveria.pclinklibrary.meter.record.WeightScaleRecord;
import com.velveria.tdlink.ws.model.MedicalRecord;
import com.velveria.tdlink.ws.service.DataService;
import com.velveria.tdlink.ws.util.SharePreferencesUtils;
import com.velveria.tdlink.ws.view.ListViewDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import telehealth.TeleHealthServer;

/**
 * Imports as a user starts them: TDLinkActivity resumed starts the meter monitor, and a scale
 * calls the phone or is picked from the paired list. Robolectric, the host, is told which
 * service instance answers each bind.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportTest extends AppTestBase {

    /**
     * Milliseconds in a day, used to space readings: 2 * DAY back is two days before now.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private static final String SCALE_MAC = "00:11:22:33:44:55";

    private BluetoothAdapter mAdapter;
    private ActivityController<TDLinkActivity> mMain;
    private ServiceController<MonitorMeterConnectionService> mMonitorController;
    private MonitorMeterConnectionService mMonitor;
    /**
     * Paired devices in the order the shadow adapter hands them back, which fixes the list row
     * each scale lands on.
     */
    private final List<BluetoothDevice> mPaired = new ArrayList<>();

    @Before
    public void startTheApp() throws Exception {
        // Granted before the activity is built, so the app's Bluetooth calls during setup are not
        // refused.
        shadowOf(context()).grantPermissions("android.permission.BLUETOOTH_CONNECT",
                "android.permission.BLUETOOTH_SCAN");
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter must report enabled for the monitor to reach its listening state; one test
        // turns it off to get the Bluetooth-off alert.
        shadowOf(mAdapter).setEnabled(true);
        mMain = Robolectric.buildActivity(TDLinkActivity.class).setup();

        // Robolectric only records service starts, so the intent the activity sent is taken from
        // the queue and the monitor is built and started from it by hand; the assertion fails if
        // the first start was for another service.
        Intent started = shadowOf(context()).getNextStartedService();
        assertEquals(MonitorMeterConnectionService.class.getName(), started.getComponent().getClassName());
        mMonitorController = Robolectric.buildService(MonitorMeterConnectionService.class, started)
                .create().startCommand(0, 1);
        mMonitor = mMonitorController.get();
        // From here on, binds to the monitor get this instance's binder, so activities that bind
        // to it reach the same connection the test checks.
        answerBind(MonitorMeterConnectionService.class, mMonitor.onBind(started));
        ImportMeterRecordService importService = Robolectric.buildService(ImportMeterRecordService.class).create().get();
        // The import service is built fresh and bound the same way; its static sBound and
        // sLastState are reset in teardown.
        answerBind(ImportMeterRecordService.class, importService.onBind(null));
        // A real-time wait rather than a looper idle: the state is polled every 10 ms, and the
        // test fails if no connection reports state 1 within 5 seconds.
        long until = System.currentTimeMillis() + 5000;
        while (mMonitor.getMeterConnection() == null || mMonitor.getMeterConnection().getState() != 1) {
            assertTrue("the monitor listens", System.currentTimeMillis() < until);
            Thread.sleep(10);
        }
    }

    @After
    public void forgetTheScales() throws Exception {
        // The monitor stops listening for good: its Bluetooth receiver would restart it.
        mMonitorController.destroy();
        // Closes whatever the connection still holds after the service is gone, since the next
        // test's monitor opens its own.
        mMonitor.getMeterConnection().disconnect();
        // These static lists live on between tests, so a scale in range or calling from one test
        // would show up in the next. Reflection reaches the fields by name, and each list is
        // cleared in place.
        for (String name : new String[] { "sScalesInRange", "sScalesCalling", "sListening" }) {
            Field field = AndroidBluetoothConnection.class.getDeclaredField(name);
            field.setAccessible(true);
            ((List<?>) field.get(null)).clear();
        }
        // Static flags set during an import, put back to their start values so the next import
        // does not begin from this one's state.
        ImportMeterRecordService.sBound = false;
        ImportMeterRecordService.sLastState = 0;
        MonitorMeterConnectionService.mWSRecord = null;
    }

    @Test
    public void aScaleThatCallsIsImportedAndOnlyItsNewReadingsNextTime() throws Exception {
        // Readings from user 1, 2 and 1, taken two days, one day and an hour ago; weights()
        // returns them newest first, so index 0 is the 70.4 kg reading and index 1 is the user 2
        // one.
        long now = System.currentTimeMillis();
        Scale scale = scale("Body Scale", SCALE_MAC, true,
                reading(now - 2 * DAY, 71.5, 20.1, 22.1, 1),
                reading(now - DAY, 71.0, 19.8, 21.9, 2),
                reading(now - 3600000L, 70.4, 19.5, 21.7, 1));

        // Moved off the Data tab first, so the later tab check proves that the returned intent
        // switched it back.
        mMain.get().getTabBar().setCurrentTabByTag(TDLinkActivity.TAB_SETTING);
        AndroidBluetoothConnection.callFromScale(scale);
        // The call makes the app start ImportActivity; runImport runs it and returns the intent it
        // starts back to TDLinkActivity, which carries the last state and the back-from-import
        // flag.
        Intent back = runImport(nextStartedActivity(ImportActivity.class));
        assertEquals(16, back.getIntExtra("IMPORT_LAST_STATE", 0));
        assertTrue(back.getBooleanExtra("BACK_FROM_IMPORT_ACTIVITY", false));
        // The intent is delivered to the running activity as a new intent, which is what brings
        // the Data tab up.
        mMain.newIntent(back);
        assertEquals(TDLinkActivity.TAB_DATA, mMain.get().getTabBar().getCurrentTabTag());

        List<MedicalRecord> records = weights();
        assertEquals(3, records.size());
        assertEquals(70.4, records.get(0).getValue1(), 0.001);
        assertEquals(19.5, records.get(0).getValue2(), 0.001);
        assertEquals(21.7, records.get(0).getValue3(), 0.001);
        // The extension id follows the user written into the frame: the middle reading belongs to
        // user 2.
        assertEquals(2, records.get(1).getExtensionId());

        // The Scale holds this same mutable list, so the next call offers the three old readings
        // plus this one; only the new one is stored, which makes 4.
        scale.getRecords().add(reading(now, 70.1, 19.4, 21.6, 1));
        AndroidBluetoothConnection.callFromScale(scale);
        runImport(nextStartedActivity(ImportActivity.class));
        records = weights();
        assertEquals(4, records.size());
        assertEquals(70.1, records.get(0).getValue1(), 0.001);

        // A third call with nothing new: the activity is kept so its message can be read, and it
        // still goes back to TDLinkActivity.
        AndroidBluetoothConnection.callFromScale(scale);
        ActivityController<ImportActivity> importing = importActivity(nextStartedActivity(ImportActivity.class));
        nextStartedActivity(TDLinkActivity.class);
        TextView description = (TextView) importing.get().findViewById(R.id.tv_process_description);
        assertEquals(context().getString(R.string.import_successful_no_record_to_import),
                description.getText().toString());
        assertEquals(4, weights().size());
    }

    @Test
    public void withAutoUploadOnAnImportsReadingsReachTheServerWithNoScreen() throws Exception {
        // Port 0 makes the server pick a free port, which getPort reads back for the URL; the
        // second argument is the code it answers with.
        TeleHealthServer server = new TeleHealthServer(0, "200");
        try {
            // Auto upload is on and the URL points at the local server, so the import itself must
            // start the upload.
            SharePreferencesUtils.setValueToSharedPreferences(context(), "AUTO_UPLOAD", true);
            SharePreferencesUtils.setValueToSharedPreferences(context(), "TELEHEALTH_URL",
                    "http://127.0.0.1:" + server.getPort() + "/DeliverData/GatewayAPI.aspx");
            long now = System.currentTimeMillis();
            AndroidBluetoothConnection.callFromScale(scale("Body Scale", SCALE_MAC, true,
                    reading(now - DAY, 71.0, 19.8, 21.9, 1), reading(now, 70.4, 19.5, 21.7, 1)));
            runImport(nextStartedActivity(ImportActivity.class));

            // Started services are queued in order; entries before the upload service are skipped,
            // and the upload service is then run by hand, as the monitor is in setup.
            Intent upload = shadowOf(context()).getNextStartedService();
            while (!upload.getComponent().getClassName().equals(UploadRecordService.class.getName())) {
                upload = shadowOf(context()).getNextStartedService();
            }
            Robolectric.buildService(UploadRecordService.class, upload).create().startCommand(0, 1);
            long until = System.currentTimeMillis() + 10000;
            // Polls in real time for up to 10 seconds until the upload service's static state
            // reaches 10, the value UploadTest sees after a successful upload.
            while (UploadRecordService.sLastState != 10) {
                assertTrue(System.currentTimeMillis() < until);
                Thread.sleep(10);
            }
            assertEquals(2, server.getReceived().size());
            assertEquals(1, weights().get(0).getRecStatus());
            // Nothing was started after the import's return to the main activity, so the upload
            // ran with no screen.
            assertTrue(shadowOf(context()).getNextStartedActivity() == null);
        } finally {
            // Runs even when an assertion fails, so the port is released and the static state does
            // not carry into other tests.
            server.stop();
            UploadRecordService.sLastState = 0;
        }
    }

    @Test
    public void aKnvScaleHandsItsReadingThroughTheDetectCallback() throws Exception {
        long now = System.currentTimeMillis();
        // Two frames make up this reading; the stored raw data is expected to be both arrays in
        // order, each value written in decimal and joined by commas, so 0x05 and 0xDC appear as 5
        // and 220.
        int[] profile = { 3, 1, 35, 172 };
        int[] body = { 0, 0, 0, 0, 0x05, 0xDC, 0x01, 0xF4, 0x01, 0x90, 0x7B };
        // Unlike the one-frame readings that reading() builds, this one is built with its last
        // flag set to true.
        WeightScaleRecord reading = new WeightScaleRecord(new ArrayList<>(Arrays.asList(profile, body)),
                new Date(now), 68.2, 18.0, 23.1, true);
        Scale scale = scale("KNV V125", SCALE_MAC, true, reading);

        AndroidBluetoothConnection.callFromScale(scale);
        Intent importIntent = nextStartedActivity(ImportActivity.class);
        assertTrue(importIntent.getBooleanExtra("IS_KNV", false));
        runImport(importIntent);

        List<MedicalRecord> records = weights();
        assertEquals(1, records.size());
        assertEquals(68.2, records.get(0).getValue1(), 0.001);
        assertEquals(1, records.get(0).getMeasureSlot());
        assertEquals(3, records.get(0).getExtensionId());
        assertEquals("3,1,35,172,0,0,0,0,5,220,1,244,1,144,123", records.get(0).getRawData());
    }

    @Test
    public void aPairedScalePickedFromTheListIsImported() throws Exception {
        long now = System.currentTimeMillis();
        // Four devices are paired: two scales, a headset and one with no name; only the two scales
        // are put in range.
        Scale other = scale("Body Scale 2", "00:11:22:33:44:66", true, reading(now - DAY, 80.0, 25.0, 26.0, 1));
        scale("Headset", "00:11:22:33:44:77", true);
        scale(null, "00:11:22:33:44:88", true);
        Scale picked = scale("Body Scale", SCALE_MAC, true, reading(now, 69.9, 19.0, 21.5, 1));
        AndroidBluetoothConnection.putScaleInRange(other);
        AndroidBluetoothConnection.putScaleInRange(picked);

        // The dialog is built on the main activity. The loop idles the main looper and polls for
        // up to 5 seconds until the latest dialog shows its list with an adapter set.
        new ListViewDialog(mMain.get()).show();
        ListView rows = null;
        long until = System.currentTimeMillis() + 5000;
        while (rows == null || rows.getAdapter() == null) {
            assertTrue(System.currentTimeMillis() < until);
            shadowOf(Looper.getMainLooper()).idle();
            android.app.Dialog shown = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            rows = shown == null ? null : (ListView) shown.findViewById(R.id.lv_content);
            Thread.sleep(10);
        }
        // The headset and a device whose name is not known are paired too, but only the scales
        // are offered.
        assertEquals(2, rows.getAdapter().getCount());
        // The list is expected to keep the paired order, so SCALE_MAC's row is 0 if it comes
        // before the other scale in mPaired and 1 otherwise.
        int row = mPaired.indexOf(findPaired(SCALE_MAC)) < mPaired.indexOf(findPaired("00:11:22:33:44:66")) ? 0 : 1;
        rows.performItemClick(rows.getChildAt(row), row, row);

        Intent importIntent = nextStartedActivity(ImportActivity.class);
        assertEquals(SCALE_MAC, importIntent.getStringExtra("METER_MAC_ADDRESS"));
        // The default is true, so only an extra that is set to false passes: a picked scale is not
        // imported in listen mode.
        assertFalse(importIntent.getBooleanExtra("START_IMPORT_BY_LISTEN_MODE", true));
        runImport(importIntent);
        List<MedicalRecord> records = weights();
        assertEquals(1, records.size());
        assertEquals(69.9, records.get(0).getValue1(), 0.001);
    }

    @Test
    public void importingWithBluetoothOffOrFromAnUnpairedScaleEndsInAnAlert() throws Exception {
        // Not paired, so no bonded device has this MAC; the import ends in the pairing alert and
        // returns state 2.
        Scale unpaired = scale("Body Scale", SCALE_MAC, false, reading(System.currentTimeMillis(), 70, 20, 22, 1));
        AndroidBluetoothConnection.callFromScale(unpaired);
        Intent back = runImport(nextStartedActivity(ImportActivity.class),
                R.string.bluetooth_need_to_pair);
        assertEquals(2, back.getIntExtra("IMPORT_LAST_STATE", 0));

        // This scale is paired, so the next failure comes from the adapter being off, not from
        // pairing.
        scale("Body Scale 2", "00:11:22:33:44:66", true);
        shadowOf(mAdapter).setEnabled(false);
        mMain.get().OnManualImportClicked("00:11:22:33:44:66");
        runImport(nextStartedActivity(ImportActivity.class), R.string.import_failed_confirm_bluetooth_turned_on);

        assertTrue(weights().isEmpty());
    }

    @Test
    public void onAPhoneWithoutBluetoothTheMonitorStartsAndStops() {
        // With Bluetooth unsupported, building and destroying the monitor must not throw; nothing
        // else is checked.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Robolectric.buildService(MonitorMeterConnectionService.class).create().destroy();
    }

    // ------------------------------------------------------------------ helpers

    private Scale scale(String name, String mac, boolean paired, WeightScaleRecord... readings) {
        // Pairing replaces the shadow's bonded set with every device paired so far plus this one,
        // then refills mPaired from the adapter so its order matches what the app reads. An
        // unpaired scale only gets a Scale object, and the name may be null.
        if (paired) {
            BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
            shadowOf(device).setName(name);
            mPaired.add(device);
            shadowOf(mAdapter).setBondedDevices(new HashSet<>(mPaired));
            mPaired.clear();
            mPaired.addAll(mAdapter.getBondedDevices());
        }
        // The readings go into a new ArrayList, so a test can later add to them through
        // getRecords().
        return new Scale(name, mac, new ArrayList<>(Arrays.asList(readings)));
    }

    /**
     * A linear search by MAC that returns null when no paired device has it, which makes indexOf
     * give -1.
     */
    private BluetoothDevice findPaired(String mac) {
        for (BluetoothDevice device : mPaired) {
            if (device.getAddress().equals(mac)) {
                return device;
            }
        }
        return null;
    }

    /**
     * A scale's reading as one frame: header, 29 payload values with the user at index 7, tail.
     */
    private static WeightScaleRecord reading(long time, double weight, double bf, double bmi, int user) {
        // 31 zeros; index 8 is payload index 7 once the header takes index 0.
        int[] frame = new int[31];
        frame[8] = user;
        return new WeightScaleRecord(new ArrayList<>(Arrays.asList(frame)), new Date(time), weight, bf, bmi, false);
    }

    /**
     * The stored body weights, newest first as the assertions rely on.
     */
    private List<MedicalRecord> weights() {
        return new DataService(db(), false).findMedicalRecordByType(MeasurementType.BodyWeight, false);
    }

    private ActivityController<ImportActivity> importActivity(Intent intent) {
        // setup runs create, start and resume, and the import runs during these.
        return Robolectric.buildActivity(ImportActivity.class, intent).setup();
    }

    /**
     * The import is expected to end by starting TDLinkActivity; that intent is returned so its
     * extras can be read.
     */
    private Intent runImport(Intent importIntent) throws Exception {
        importActivity(importIntent);
        return nextStartedActivity(TDLinkActivity.class);
    }

    /**
     * Runs an import that ends in an alert with this message, and presses its OK.
     */
    private Intent runImport(Intent importIntent, int messageId) throws Exception {
        importActivity(importIntent);
        // A one-slot array lets showingAlert hand back the dialog as well as return its message.
        AlertDialog[] alert = new AlertDialog[1];
        assertEquals(context().getString(messageId), showingAlert(alert));
        // Pressing OK is what sends the activity back to the main screen.
        alert[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return nextStartedActivity(TDLinkActivity.class);
    }
}
