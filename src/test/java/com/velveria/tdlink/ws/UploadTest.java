/*
 * Tests uploads through UploadActivity to a local TeleHealthServer. Setup points the app's custom
 * URL at the server's free port, answers binds to UploadRecordService with a real instance, and
 * imports three weights under one meter profile, so each test starts with three readings that are
 * not yet uploaded. upload() runs the activity until it shows an alert and keeps that alert;
 * closeAlertAndReturn() must follow, to press OK and consume the intent back to TDLinkActivity.
 * Teardown stops the server and resets the service's static bind flag.
 */
package com.velveria.tdlink.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeasurementType;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.WeightScaleRecord;
import com.velveria.tdlink.ws.model.MedicalRecord;
import com.velveria.tdlink.ws.service.DataService;
import com.velveria.tdlink.ws.service.ImportService;
import com.velveria.tdlink.ws.util.SharePreferencesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import telehealth.TeleHealthServer;

/**
 * Uploads as the Setting tab's Upload button starts them, to the telehealth stand-in on
 * 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTest extends AppTestBase {

    private static final long DAY = 24 * 60 * 60 * 1000L;

    private TeleHealthServer mServer;

    @Before
    public void storeThreeReadingsAndPointAtTheServer() throws Exception {
        // Port 0 picks a free port; "200" is the code the server answers with until setAnswerCode
        // changes it.
        mServer = new TeleHealthServer(0, "200");
        SharePreferencesUtils.setValueToSharedPreferences(context(), "IS_CUSTOM_TELEHEALTH_URL", true);
        SharePreferencesUtils.setValueToSharedPreferences(context(), "TELEHEALTH_URL",
                "http://127.0.0.1:" + mServer.getPort() + "/DeliverData/GatewayAPI.aspx");
        // From here on, binds to UploadRecordService get this instance's binder.
        UploadRecordService service = Robolectric.buildService(UploadRecordService.class).create().get();
        answerBind(UploadRecordService.class, service.onBind(null));

        ImportService importService = new ImportService(db(), false, context());
        // The profile the readings are imported under, looked up again by the same MAC just below.
        importService.insertMeterProfile("00:11:22:33:44:55", "Body Scale", "00:11:22:33:44:55");
        long now = System.currentTimeMillis();
        List<AbstractRecord> readings = new ArrayList<>();
        // Readings from two days ago, one day ago and now; they start with status 0, as the
        // failure test confirms.
        readings.add(reading(now - 2 * DAY, 71.5));
        readings.add(reading(now - DAY, 71.0));
        readings.add(reading(now, 70.4));
        importService.importMedicalRecords(readings,
                importService.findImportMeterProfile("00:11:22:33:44:55"), false);
    }

    @After
    public void stopTheServer() {
        mServer.stop();
        UploadRecordService.sBound = false;
    }

    @Test
    public void theUploadButtonSendsTheReadingsOnceAndMarksThemUploaded() throws Exception {
        assertEquals(getString(R.string.upload_message_upload_successful), upload());
        // The upload service's static state after a successful run.
        assertEquals(10, UploadRecordService.sLastState);
        closeAlertAndReturn();

        List<Map<String, String>> received = mServer.getReceived();
        // Sent oldest first: the first entry is the 71.5 kg reading from two days ago and the
        // third is the 70.4 kg one from now.
        assertEquals(3, received.size());
        assertEquals("71.5", received.get(0).get("Weight"));
        assertEquals("70.4", received.get(2).get("Weight"));
        assertEquals("8", received.get(0).get("DataType"));
        assertEquals("00:11:22:33:44:55", received.get(0).get("DeviceMac"));
        for (MedicalRecord record : weights()) {
            assertEquals(1, record.getRecStatus());
            assertTrue(record.getDataSysId().startsWith("DS"));
        }
        // weights() is newest first, so this is the 70.4 kg reading, the third one sent.
        assertEquals("DS3", weights().get(0).getDataSysId());
        assertTrue((Long) SharePreferencesUtils.getValueFromSharedPreferences(context(), "LAST_UPLOAD_TIME", 0L) > 0);

        // A second run finds nothing left to send, so the server still holds three.
        assertEquals(getString(R.string.upload_message_no_record_to_upload), upload());
        closeAlertAndReturn();
        assertEquals(3, mServer.getReceived().size());
    }

    @Test
    public void aServerWithNoAccountOrNoServerLeavesTheReadingsNotUploaded() throws Exception {
        // The server now answers with "2002", which leads to the no-mapping message.
        mServer.setAnswerCode("2002");
        assertEquals(getString(R.string.upload_message_no_mapping_result), upload());
        closeAlertAndReturn();

        // With the server stopped, the connection itself fails.
        mServer.stop();
        assertEquals(getString(R.string.upload_message_connection_fail), upload());
        closeAlertAndReturn();

        for (MedicalRecord record : weights()) {
            assertEquals(0, record.getRecStatus());
        }
        // The time stays at the 0L default, so neither failed run counts as an upload.
        assertEquals(0L, SharePreferencesUtils.getValueFromSharedPreferences(context(), "LAST_UPLOAD_TIME", 0L));
    }

    /**
     * The alert from the last upload(), kept for closeAlertAndReturn to press.
     */
    private AlertDialog mAlert;

    /**
     * Starts UploadActivity as the Upload button does and gives the message of the alert it ends in.
     */
    private String upload() throws Exception {
        Intent intent = new Intent(context(), UploadActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        Robolectric.buildActivity(UploadActivity.class, intent).setup();
        AlertDialog[] alert = new AlertDialog[1];
        String message = showingAlert(alert);
        mAlert = alert[0];
        return message;
    }

    private void closeAlertAndReturn() throws Exception {
        mAlert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        nextStartedActivity(TDLinkActivity.class);
    }

    private String getString(int id) {
        return context().getString(id);
    }

    private List<MedicalRecord> weights() {
        return new DataService(db(), false).findMedicalRecordByType(MeasurementType.BodyWeight, false);
    }

    /**
     * An all-zero 31-value frame with body fat fixed at 20.0 and BMI at 22.0; only time and weight
     * vary.
     */
    private static WeightScaleRecord reading(long time, double weight) {
        return new WeightScaleRecord(Arrays.asList(new int[31]), new Date(time), weight, 20.0, 22.0, false);
    }
}
