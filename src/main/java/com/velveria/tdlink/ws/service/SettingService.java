/*
 * Manages app settings and demo data over one SQLite database, through DAOs that the constructor
 * builds together. Settings move both ways. updateSettingConfig writes a preference-style map into
 * setting rows tagged 0 for int, 1 for string and 2 for float. The find methods and
 * updateSettingConfigToPreference read those rows back (type 3 for byte as well) into maps and
 * shared preferences. Demo weight records and targets are built from TDLinkConst tables with dates
 * counted back from today, and the DEMO_UPDATED_DATE preference guards their creation;
 * clearDemoData resets that preference to -1.
 */
package com.velveria.tdlink.ws.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.tdlink.ws.constant.DbConst;
import com.velveria.tdlink.ws.constant.PreferenceDefaultValue;
import com.velveria.tdlink.ws.constant.TDLinkConst;
import com.velveria.tdlink.ws.dao.MedicalRecordDao;
import com.velveria.tdlink.ws.dao.MedicalRecordNoteDao;
import com.velveria.tdlink.ws.dao.MeterProfileDao;
import com.velveria.tdlink.ws.dao.SettingDao;
import com.velveria.tdlink.ws.dao.TargetDao;
import com.velveria.tdlink.ws.dao.TeleHealthSystemURLDao;
import com.velveria.tdlink.ws.model.MedicalRecord;
import com.velveria.tdlink.ws.model.Setting;
import com.velveria.tdlink.ws.model.Target;
import com.velveria.tdlink.ws.model.TeleHealthSystemUrl;
import com.velveria.tdlink.ws.util.MedicalRecordUtils;
import com.velveria.tdlink.ws.util.SharePreferencesUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SettingService {
    private static SettingService sSettingService;

    /**
     * Set only by createDemoData and clearDemoData; insertWeightDemoRecord reads it to compute
     * BMI, so it must be assigned before demo records are built.
     */
    private Context mContext;
    private SettingDao mSettingDao;
    private TeleHealthSystemURLDao mTeleHealthSystemURLDao;
    private MedicalRecordDao mMedicalRecordDao;
    private MedicalRecordNoteDao mMedicalRecordNoteDao;
    private TargetDao mTargetDao;
    private MeterProfileDao mMeterProfileDao;

    /**
     * Creates the shared instance lazily under the class lock; once it exists, this returns the
     * first instance and later db and isDemo arguments have no effect.
     */
    public static synchronized SettingService newInstance(SQLiteDatabase db, boolean isDemo){
        if(sSettingService == null){
            sSettingService = new SettingService(db, isDemo);
        }

        return sSettingService;
    }

    public SettingService(SQLiteDatabase db, boolean isDemo){
        mSettingDao = new SettingDao(db);
        mTeleHealthSystemURLDao = new TeleHealthSystemURLDao(db);
        mMedicalRecordDao = new MedicalRecordDao(db);
        mMedicalRecordNoteDao = new MedicalRecordNoteDao(db);
        mTargetDao = new TargetDao(db);
        // Only the meter profile DAO receives the demo flag at construction; the other DAOs take
        // it on each call.
        mMeterProfileDao = new MeterProfileDao(db, isDemo);
    }

    public void createDemoData(Context context){
        mContext = context;

        // Demo rows are inserted only while the DEMO_UPDATED_DATE preference still holds -1, with
        // weight records going in before targets, each as one batch.
        boolean isCreatedDemo = isCreatedDemo(context);
        if(!isCreatedDemo){
            insertWeightDemoRecord();
            insertTarget();
        }
    }

    public void clearDemoData(Context context, boolean isDemo){
        mContext = context;

        // Resetting the flag to -1 makes isCreatedDemo false, so a later createDemoData inserts
        // the demo rows again.
        if(isDemo) SharePreferencesUtils.setValueToSharedPreferences(mContext, "DEMO_UPDATED_DATE", -1L);

        // Notes go first, then records, targets and meter profiles, each filtered by isDemo; the
        // settings table is emptied whatever isDemo is.
        mMedicalRecordNoteDao.deleteAllRecord(isDemo);
        mMedicalRecordDao.deleteAllRecord(isDemo);
        mTargetDao.deleteAll(isDemo);
        mMeterProfileDao.deleteAll(isDemo);
        mSettingDao.deleteAll();
    }

    public static boolean isCreatedDemo(Context context){
        // The stored value is turned into text and parsed, so any numeric preference type works; a
        // non-numeric value would make Long.valueOf throw NumberFormatException.
        long millis = Long.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(context, "DEMO_UPDATED_DATE", -1L).toString());

        return millis != -1L;
    }

    public int findMedicalRecordCount(boolean isDemo){
        return mMedicalRecordDao.findMedicalRecordCountByMTypeAndStartDateAndEndDate(null, null, null, isDemo);
    }

    private void insertWeightDemoRecord() {
        List<MedicalRecord> medicalRecords = new ArrayList<>();

        // Builds one BodyWeight record per DEMO_WEIGHT_DAYS entry, reading DEMO_WEIGHT_TIMES and
        // DEMO_WEIGHT_VALUES at the same index, so both must be at least as long; an empty table
        // gives an empty batch.
        for (int i = 0; i < TDLinkConst.DEMO_WEIGHT_DAYS.length; ++i){
            // Pauses 100 ms before items 0, 10, 20 and so on; an interrupted sleep is ignored and
            // the loop continues.
            if(i % 10 == 0){
                try {
                    Thread.sleep(100);
                }catch(Exception e){
                }
            }

            MedicalRecord medicalRecord = new MedicalRecord();
            Calendar calendar = Calendar.getInstance();
            // Offsets count back from today so that the last table entry lands one day ago: with
            // days {1, 5, 10}, index 0 gives 10 - 1 + 1 = 10 days ago and index 2 gives 1 day ago.
            int days = TDLinkConst.DEMO_WEIGHT_DAYS[TDLinkConst.DEMO_WEIGHT_DAYS.length - 1] - TDLinkConst.DEMO_WEIGHT_DAYS[i] + 1;
            calendar.add(Calendar.DATE, -days);

            // The time string is read at fixed positions as HH:mm:ss, so "07:30:15" sets 7, 30 and
            // 15; a shorter string throws StringIndexOutOfBoundsException.
            String time = TDLinkConst.DEMO_WEIGHT_TIMES[i];
            calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(time.substring(0, 2)));
            calendar.set(Calendar.MINUTE, Integer.valueOf(time.substring(3, 5)));
            calendar.set(Calendar.SECOND, Integer.valueOf(time.substring(6, 8)));
            // Zeroed so the timestamp doesn't carry the current time's milliseconds from
            // Calendar.getInstance.
            calendar.set(Calendar.MILLISECOND, 0);

            medicalRecord.setMeasurementType(PCLinkLibraryEnum.MeasurementType.BodyWeight.getValue());
            medicalRecord.setMeasureDateTime(calendar.getTimeInMillis());
            medicalRecord.setValue1(TDLinkConst.DEMO_WEIGHT_VALUES[i]);
            medicalRecord.setValue2(0.0);
            // Value3 holds the BMI derived from this weight through mContext.
            medicalRecord.setValue3(MedicalRecordUtils.calculateBmi(mContext, TDLinkConst.DEMO_WEIGHT_VALUES[i]));
            medicalRecord.setValue4(0.0);
            medicalRecord.setMeterProfileId(0);
            medicalRecord.setRecStatus(1);
            medicalRecord.setIsDemo(1);

            medicalRecords.add(medicalRecord);
        }

        mMedicalRecordDao.insertMedicalRecords(medicalRecords);
    }

    private void insertTarget() {
        List<Target> targets = new ArrayList<>();

        // Builds one target per DEMO_TARGET_START_DAYS entry; the end-day, both time and the value
        // tables are read at the same index and must be at least as long.
        for (int i = 0; i < TDLinkConst.DEMO_TARGET_START_DAYS.length; ++i) {
            if(i % 10 == 0){
                try {
                    Thread.sleep(100);
                }catch(Exception e){
                }
            }

            Target target = new Target();
            Calendar startCal = Calendar.getInstance();
            Calendar endCal = Calendar.getInstance();

            // Both offsets use the last DEMO_TARGET_END_DAYS entry as the reference: if it is 30,
            // a start day of 10 gives 30 - 10 + 1 = 21 days ago and an end day of 20 gives 11 days
            // ago.
            int startDay = TDLinkConst.DEMO_TARGET_END_DAYS[TDLinkConst.DEMO_TARGET_END_DAYS.length - 1] - TDLinkConst.DEMO_TARGET_START_DAYS[i] + 1;
            int endDay = TDLinkConst.DEMO_TARGET_END_DAYS[TDLinkConst.DEMO_TARGET_END_DAYS.length - 1] - TDLinkConst.DEMO_TARGET_END_DAYS[i] + 1;

            startCal.add(Calendar.DATE, -startDay);
            endCal.add(Calendar.DATE, -endDay);

            String startTime = TDLinkConst.DEMO_TARGET_START_TIMES[i];
            String endTime = TDLinkConst.DEMO_TARGET_END_TIMES[i];

            startCal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(startTime.substring(0, 2)));
            startCal.set(Calendar.MINUTE, Integer.valueOf(startTime.substring(3, 5)));
            startCal.set(Calendar.SECOND, Integer.valueOf(startTime.substring(6, 8)));
            startCal.set(Calendar.MILLISECOND, 0);

            target.setStartDateTime(startCal.getTimeInMillis());

            // A null or empty end time leaves the end date unset on the target; the start time is
            // always parsed.
            if(!TextUtils.isEmpty(endTime)) {
                endCal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(endTime.substring(0, 2)));
                endCal.set(Calendar.MINUTE, Integer.valueOf(endTime.substring(3, 5)));
                endCal.set(Calendar.SECOND, Integer.valueOf(endTime.substring(6, 8)));
                endCal.set(Calendar.MILLISECOND, 0);

                target.setEndDateTime(endCal.getTimeInMillis());
            }

            target.setValue(TDLinkConst.DEMO_TARGET_VALUES[i]);
            target.setIsDemo(1);
            targets.add(target);
        }

        mTargetDao.insertTargets(targets);
    }

    /**
     * Update System Setting Configuration of SQLITE
     *
     * @param updateSharedPreferenceMap
     */
    public void updateSettingConfig(Map<String, ?> updateSharedPreferenceMap){
        List<Setting> settings = new ArrayList<>();
        Set<String> keySet = updateSharedPreferenceMap.keySet();
        Setting setting;

        // Each entry becomes one Setting whose type code picks the column: Boolean (true as 1,
        // false as 0) and Integer go to the int column as 0, String as 1, Float as 2. Any other
        // type, including null, still adds a setting that carries only its name.
        for(String key : keySet){
            Object o = updateSharedPreferenceMap.get(key);
            setting = new Setting();
            setting.setConfName(key);

            if(o instanceof Boolean){
                setting.setConfValueType(0);
                setting.setConfIntValue(((boolean) o) ? 1 : 0);
            }
            else if(o instanceof Integer){
                setting.setConfValueType(0);
                setting.setConfIntValue((int) o);
            }
            else if(o instanceof String){
                setting.setConfValueType(1);
                setting.setConfStrValue((String) o);
            }else if(o instanceof Float){
                setting.setConfValueType(2);
                setting.setConfFtValue((Float) o);
            }

            settings.add(setting);
        }

        //Update System Setting Configuration of SQLITE
        mSettingDao.updateSetting(settings);
    }

    /**
     * Update System Setting Configuration of SQLITE to Preference
     *
     * @param context
     */
    public void updateSettingConfigToPreference(Context context){
        List<String> keys = new ArrayList<>();
        keys.add("GENDER_TYPE");
        keys.add("WEIGHT_UNIT");

        // Forcing type 1 reads the string column; a key with no row yields null from get, and that
        // null is passed on to the preference call as is.
        Map<String, Object> tmpMap = findSettings(keys, 1);

        SharePreferencesUtils.setValueToSharedPreferences(context, "GENDER_TYPE", tmpMap.get("GENDER_TYPE"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "WEIGHT_UNIT", tmpMap.get("WEIGHT_UNIT"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "FIRST_NAME", tmpMap.get("FIRST_NAME"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "LAST_NAME", tmpMap.get("LAST_NAME"));

        // The same key list is reused: after clearing it holds the four numeric keys, and both
        // later lookups run against it.
        keys.clear();
        keys.add("USER_NO");
        keys.add("AGE");
        keys.add("HEIGHT");
        keys.add("WEIGHT_TARGET");

        tmpMap.clear();
        // Type 0 forces the int column.
        tmpMap = findSettings(keys, 0);

        SharePreferencesUtils.setValueToSharedPreferences(context, "USER_NO", tmpMap.get("USER_NO"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "AGE", tmpMap.get("AGE"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "HEIGHT", tmpMap.get("HEIGHT"));

        // The target is a float setting, so WEIGHT_TARGET is read from the float column.
        tmpMap = findSettings(keys, 2);

        //Initialize The Weight Value If It Is Null
        if(tmpMap.get("WEIGHT_TARGET") == null){
            SharePreferencesUtils.setValueToSharedPreferences(context, "WEIGHT_TARGET", PreferenceDefaultValue.WEIGHT_TARGET);
        }
        //Use & Refresh the User's Weight Target Value In System Setting as SharedPreference Values If It's Greater Than 0
        else if(Float.valueOf(tmpMap.get("WEIGHT_TARGET").toString()) > 0){
            SharePreferencesUtils.setValueToSharedPreferences(context, "WEIGHT_TARGET", tmpMap.get("WEIGHT_TARGET"));
        }
    }

    /**
     * Find All the System Setting & User Profile Configurations of SQLITE
     *
     * @return
     */
    public Map<String, Object> findAllSettingAndUserProfileConfig(){
        List<Setting> settings = mSettingDao.findAllSetting();
        Map<String, Object> sharedPreferencesMap = new HashMap<>();
        Object o;

        // Each row is read by its own value type, and a type outside 0 to 3 keeps the bare Object
        // placeholder; rows sharing a name overwrite each other in the map, so the last one the
        // DAO returns wins.
        for(Setting setting : settings){
            o = new Object();

            switch (setting.getConfValueType()){
                case 0:
                    o = setting.getConfIntValue();
                    break;
                case 1:
                    o = setting.getConfStrValue();
                    break;
                case 2:
                    o = setting.getConfFtValue();
                    break;
                case 3:
                    o = setting.getConfByteValue();
                    break;
                default:
                    break;
            }

            sharedPreferencesMap.put(setting.getConfName(), o);
        }

        return sharedPreferencesMap;
    }

    /**
     * Find The Configuration Data By The Specific Key Values
     *
     * @param keys
     * @param configType
     * @return
     */
    public Map<String, Object> findSettings(List<String> keys, int configType){
        // A configType of 0 to 3 forces that column for every key, and -1 uses each row's own
        // type. Keys with no row are absent from the map, so get returns null for them.
        List<Setting> settings = mSettingDao.findAllSetting();
        Map<String, Object> sharedPreferencesMap = new HashMap<>();
        Object o;

        for(Setting setting : settings){
            // Every row is loaded and then filtered against keys, so requested keys without a row
            // are just skipped; among duplicate names the last matching row wins, and a type
            // outside 0 to 3 stores the placeholder Object.
            if(keys.contains(setting.getConfName())){
                // -1 reads each setting by its own value type
                int valueType = configType == -1 ? setting.getConfValueType() : configType;
                o = new Object();

                switch (valueType){
                    case 0:
                        o = setting.getConfIntValue();
                        break;
                    case 1:
                        o = setting.getConfStrValue();
                        break;
                    case 2:
                        o = setting.getConfFtValue();
                        break;
                    case 3:
                        o = setting.getConfByteValue();
                        break;
                    default:
                        break;
                }

                sharedPreferencesMap.put(setting.getConfName(), o);
            }
        }

        return sharedPreferencesMap;
    }

    public List<TeleHealthSystemUrl> findForaCareTeleHealthServiceList(Context context){
        List<TeleHealthSystemUrl> teleHealthSystemUrls = mTeleHealthSystemURLDao.findTeleHealthInfo();
        String siteName;

       // Uses an explicit iterator so entries can be removed in place without a
       // ConcurrentModificationException. Only entries whose site name equals the last
       // TELE_HEALTH_SITE_NAMES entry remain, both compared in lower case under Locale.US. The
       // same list is returned.
       for(Iterator<TeleHealthSystemUrl> teleHealthSystemUrlIterator = teleHealthSystemUrls.iterator(); teleHealthSystemUrlIterator.hasNext();){
            TeleHealthSystemUrl teleHealthSystemUrl = teleHealthSystemUrlIterator.next();
            siteName = teleHealthSystemUrl.getSiteName().toLowerCase(Locale.US);

            if(!DbConst.TELE_HEALTH_SITE_NAMES[DbConst.TELE_HEALTH_SITE_NAMES.length - 1].toLowerCase(Locale.US).equals(siteName)){
                teleHealthSystemUrlIterator.remove();
            }
        }

        return teleHealthSystemUrls;
    }
}
