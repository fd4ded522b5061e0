/*
 * Robolectric tests of the storage layer under the screens: default settings and their update,
 * typed shared preferences, creating and clearing demo data, importing scale readings, and
 * averaging readings over the chart's time scales. Each test builds the services it needs on the
 * shared db(); the boolean given to each service and query is the demo flag, and the tests check
 * that demo and real records never show up in each other's results. Readings reach the table
 * either through ImportService, which needs a meter profile stored first and takes the user from
 * the reading's frame, or straight through MedicalRecordDao. Results are read back newest first.
 */
package com.velveria.tdlink.ws.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeasurementType;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.WeightScaleRecord;
import com.velveria.tdlink.ws.AppTestBase;
import com.velveria.tdlink.ws.constant.DbConst;
import com.velveria.tdlink.ws.constant.TDLinkConst;
import com.velveria.tdlink.ws.constant.TDLinkEnum.ScaleDay;
import com.velveria.tdlink.ws.model.MedicalRecord;
import com.velveria.tdlink.ws.model.Target;
import com.velveria.tdlink.ws.model.TeleHealthSystemUrl;
import com.velveria.tdlink.ws.util.SharePreferencesUtils;
import com.velveria.tdlink.ws.vo.MedicalRecordVO;
import com.velveria.tdlink.ws.vo.WeightRecordVO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All tests start from the database that AppTestBase provides; readings are dated relative to the
 * current time.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest extends AppTestBase {

    /**
     * Milliseconds in a day.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Test
    public void newDatabaseHoldsTheDefaultSettingsAndTheSites() {
        SettingService settingService = new SettingService(db(), false);
        List<String> keys = Arrays.asList("HEIGHT", "GENDER_TYPE", "WEIGHT_UNIT", "WEIGHT_TARGET");

        // A new database holds the defaults: HEIGHT as the Integer 170, GENDER_TYPE and
        // WEIGHT_UNIT as the string "0", and WEIGHT_TARGET as the Integer 0, so a Float 0f would
        // not pass here.
        Map<String, Object> settings = settingService.findSettings(keys, -1);
        assertEquals(170, settings.get("HEIGHT"));
        assertEquals("0", settings.get("GENDER_TYPE"));
        assertEquals("0", settings.get("WEIGHT_UNIT"));
        assertEquals(0, settings.get("WEIGHT_TARGET"));

        Map<String, Object> update = new HashMap<>();
        update.put("HEIGHT", 182);
        update.put("WEIGHT_UNIT", "1");
        // Only the keys in the map change; GENDER_TYPE and WEIGHT_TARGET keep their defaults.
        settingService.updateSettingConfig(update);
        settings = settingService.findSettings(keys, -1);
        assertEquals(182, settings.get("HEIGHT"));
        assertEquals("1", settings.get("WEIGHT_UNIT"));

        // Of the stored sites, the list offered is the last one only.
        List<TeleHealthSystemUrl> sites = settingService.findForaCareTeleHealthServiceList(context());
        assertEquals(1, sites.size());
        // The one site offered is the last entry of TELE_HEALTH_URLS.
        assertEquals(DbConst.TELE_HEALTH_URLS[DbConst.TELE_HEALTH_URLS.length - 1], sites.get(0).getUrl());
    }

    @Test
    public void preferencesKeepTheirTypeAndANullLeavesTheStoredValue() {
        SharePreferencesUtils.setValueToSharedPreferences(context(), "WEIGHT_TARGET", 65.5f);
        // Writing null does not remove the key: the 65.5f stays, the default 72f is not used, and
        // the key is still reported as present.
        SharePreferencesUtils.setValueToSharedPreferences(context(), "WEIGHT_TARGET", null);
        assertEquals(65.5f, SharePreferencesUtils.getValueFromSharedPreferences(context(), "WEIGHT_TARGET", 72f));
        // HEIGHT was not written in this test, so the default 170 comes back.
        assertEquals(170, SharePreferencesUtils.getValueFromSharedPreferences(context(), "HEIGHT", 170));
        assertTrue(SharePreferencesUtils.checkSharedPreferencesKey(context(), "WEIGHT_TARGET"));
    }

    @Test
    public void demoDataIsStoredReadBackNewestFirstAndCleared() {
        // The demo BMI is taken from this height: 180 is used below as 1.8 m.
        SharePreferencesUtils.setValueToSharedPreferences(context(), "HEIGHT", 180);
        SettingService settingService = new SettingService(db(), true);
        DataService dataService = new DataService(db(), true);
        TargetService targetService = new TargetService(db(), true);

        // With the demo flag on all three services, everything created here is marked as demo
        // data.
        settingService.createDemoData(context());

        List<MedicalRecordVO> weights = dataService.findMedicalRecordByMeasureType(MeasurementType.BodyWeight, true);
        int last = TDLinkConst.DEMO_WEIGHT_VALUES.length - 1;
        assertEquals(TDLinkConst.DEMO_WEIGHT_VALUES.length, weights.size());
        WeightRecordVO newest = (WeightRecordVO) weights.get(0);
        assertEquals(TDLinkConst.DEMO_WEIGHT_VALUES[last], newest.getWeight(), 0.001);
        // The BMI is rounded to one decimal; for a weight of 72 it is 72 / 3.24 = 22.22, times 10
        // rounded is 222, giving 22.2.
        double bmi = Math.round(TDLinkConst.DEMO_WEIGHT_VALUES[last] / (1.8 * 1.8) * 10) / 10.0;
        assertEquals(bmi, newest.getBMI(), 0.001);
        // Readings come back newest first, and one comes back for each entry of
        // DEMO_WEIGHT_VALUES.
        assertTrue(newest.getMeasureDate().after(weights.get(1).getMeasureDate()));
        // No demo reading counts as a real one.
        assertEquals(0, dataService.findMedicalRecordCountByMeasureType(MeasurementType.BodyWeight, false));

        Target current = targetService.findLastTarget(true);
        // DEMO_TARGET_VALUES[1] is the open target (end 0) and [0] the one before it.
        assertEquals(TDLinkConst.DEMO_TARGET_VALUES[1], current.getValue(), 0.001);
        assertEquals(0, current.getEndDateTime());
        assertEquals(TDLinkConst.DEMO_TARGET_VALUES[0], targetService.findLast2Target(true).getValue(), 0.001);

        // Clearing removes both the demo readings and the demo targets.
        settingService.clearDemoData(context(), true);
        assertEquals(0, dataService.findMedicalRecordCount(true));
        assertEquals(0, targetService.findTargetCount(true));
    }

    @Test
    public void importedReadingsComeBackWithTheirValuesFilteredByDateAndDemoFlag() {
        ImportService importService = new ImportService(db(), false, context());
        DataService dataService = new DataService(db(), false);
        // importMedicalRecords is given the profile found by this address, so the profile must be
        // stored before the import.
        importService.insertMeterProfile("00:11:22:33:44:55", "2551", "scale");
        long now = System.currentTimeMillis();
        List<AbstractRecord> readings = new ArrayList<>();
        // Three days of readings with users 1, 2 and 1, so the user can be checked on the newest
        // two.
        readings.add(reading(now - 2 * DAY, 71.5, 20.1, 22.1, 1));
        readings.add(reading(now - DAY, 71.0, 19.8, 21.9, 2));
        readings.add(reading(now, 70.4, 19.5, 21.7, 1));

        importService.importMedicalRecords(readings,
                importService.findImportMeterProfile("00:11:22:33:44:55"), false);

        List<MedicalRecord> records = dataService.findMedicalRecordByType(MeasurementType.BodyWeight, false);
        assertEquals(3, records.size());
        MedicalRecord newest = records.get(0);
        assertEquals(70.4, newest.getValue1(), 0.001);
        assertEquals(19.5, newest.getValue2(), 0.001);
        assertEquals(21.7, newest.getValue3(), 0.001);
        // The extension id is the user taken from the reading's frame: 1 for the newest, 2 for
        // yesterday's.
        assertEquals(1, newest.getExtensionId());
        assertEquals(2, records.get(1).getExtensionId());
        assertEquals(0, newest.getRecStatus());

        Date yesterday = new Date(now - DAY);
        // With yesterday as both bounds, only yesterday's 71.0 comes back, not the readings a day
        // either side.
        List<MedicalRecordVO> oneDay = dataService.findMedicalRecordByMeasureType(
                MeasurementType.BodyWeight, yesterday, yesterday, false);
        assertEquals(1, oneDay.size());
        assertEquals(71.0, ((WeightRecordVO) oneDay.get(0)).getWeight(), 0.001);
        // The same readings are not returned when asking for demo data.
        assertTrue(dataService.findMedicalRecordByMeasureType(MeasurementType.BodyWeight, true).isEmpty());
        // An empty address finds no profile and gives null.
        assertNull(importService.findImportMeterProfile(""));
    }

    @Test
    public void averagesGroupReadingsByTheScalesWindow() {
        // HEIGHT 170 is used for the averaged BMI in value3: 71 / (1.7 * 1.7) = 71 / 2.89 = 24.57,
        // rounded to 24.6.
        SharePreferencesUtils.setValueToSharedPreferences(context(), "HEIGHT", 170);
        DataService dataService = new DataService(db(), false);
        Calendar day0 = Calendar.getInstance();
        // Twenty days back at 8 o'clock, so the reading an hour later still falls on the same day
        // and the latest one, 15 days on, is still in the past.
        day0.add(Calendar.DATE, -20);
        day0.set(Calendar.HOUR_OF_DAY, 8);
        long start = day0.getTimeInMillis();
        List<MedicalRecord> records = new ArrayList<>();
        long[] times = { start, start + 3600000L, start + 2 * DAY, start + 5 * DAY, start + 6 * DAY, start + 15 * DAY };
        double[] weights = { 70, 72, 74, 76, 78, 80 };
        for (int i = 0; i < times.length; i++) {
            MedicalRecord record = new MedicalRecord();
            record.setMeasurementType(MeasurementType.BodyWeight.getValue());
            record.setMeasureDateTime(times[i]);
            record.setValue1(weights[i]);
            records.add(record);
        }
        // Stored straight through the DAO with only the weight set, so no meter profile is needed
        // and the BMI has to come from the averaging.
        new com.velveria.tdlink.ws.dao.MedicalRecordDao(db()).insertMedicalRecords(records);

        List<MedicalRecord> month = dataService.findAvgMedicalRecordByDate(context(), ScaleDay.Month,
                MeasurementType.BodyWeight, null, null, false);
        // Month makes four groups, newest first: 80 alone; 76 and 78 (days 5 and 6) giving 77; 74
        // alone; and 70 and 72, an hour apart, giving 71.
        assertEquals(4, month.size());
        // Newest group first; a group is dated at its newest reading, a lone reading at its own.
        assertEquals(80, month.get(0).getValue1(), 0.001);
        assertEquals(times[5], month.get(0).getMeasureDateTime());
        assertEquals(77, month.get(1).getValue1(), 0.001);
        assertEquals(times[4], month.get(1).getMeasureDateTime());
        assertEquals(74, month.get(2).getValue1(), 0.001);
        assertEquals(times[2], month.get(2).getMeasureDateTime());
        assertEquals(71, month.get(3).getValue1(), 0.001);
        assertEquals(24.6, month.get(3).getValue3(), 0.001);

        List<MedicalRecord> month6 = dataService.findAvgMedicalRecordByDate(context(), ScaleDay.Month6,
                MeasurementType.BodyWeight, null, null, false);
        // Month6 makes three groups; the oldest holds 70, 72 and 74 from the first two days,
        // averaging 72.
        assertEquals(3, month6.size());
        assertEquals(72, month6.get(2).getValue1(), 0.001);

        List<MedicalRecord> year = dataService.findAvgMedicalRecordByDate(context(), ScaleDay.Year,
                MeasurementType.BodyWeight, null, null, false);
        // Year makes two groups; the oldest holds the first five readings, 70 to 78, averaging 74,
        // and 80 stands alone.
        assertEquals(2, year.size());
        assertEquals(74, year.get(1).getValue1(), 0.001);

        // Week gives six results: every reading on its own, even the two an hour apart.
        assertEquals(6, dataService.findAvgMedicalRecordByDate(context(), ScaleDay.Week,
                MeasurementType.BodyWeight, null, null, false).size());
    }

    /**
     * A scale's reading as one frame: header, 29 payload values with the user at index 7, tail.
     */
    private static WeightScaleRecord reading(long time, double weight, double bf, double bmi, int user) {
        int[] frame = new int[31];
        frame[0] = 0x51;
        // The user goes at frame index 8, which is index 7 of the payload after the one header
        // value; the import returns it as the record's extension id.
        frame[8] = user;
        frame[30] = 0xA5;
        return new WeightScaleRecord(Arrays.asList(frame), new Date(time), weight, bf, bmi, false);
    }
}
