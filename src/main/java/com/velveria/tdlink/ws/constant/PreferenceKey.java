/*
 * Names the keys under which settings are stored as shared preferences; each value is the same
 * text as its constant name. Stored data are found only through that text, so changing a value
 * orphans whatever users already saved under the old one. Most keys have a same-named default in
 * PreferenceDefaultValue. The demo date keys and DONT_ASK have none, so readers of those must
 * supply their own fallback.
 */
package com.velveria.tdlink.ws.constant;

/**
 * Class defines the constants of shared preference
 */
public class PreferenceKey {

    // key to check is need to init setting data
    public static final String NEED_INIT = "NEED_INIT";

    // key to save last upload time
    public static final String LAST_UPLOAD_TIME = "LAST_UPLOAD_TIME";

    // key to save demo mode
    public static final String DEMO_MODE = "DEMO_MODE";

    // key to save auto upload
    public static final String AUTO_UPLOAD = "AUTO_UPLOAD";

    // key to save height
    public static final String HEIGHT = "HEIGHT";

    // key to save height ImageView X Position
    public static final String HEIGHT_X_POSITION = "HEIGHT_X_POSITION";

    /**
     * Same text as the conf_name that DbConst.DEFAULT_SETTING_SQL seeds into the setting table, as
     * are HEIGHT, GENDER_TYPE and WEIGHT_UNIT. The seeded row holds 0, while
     * PreferenceDefaultValue.WEIGHT_TARGET is 72f.
     */
    public static final String WEIGHT_TARGET = "WEIGHT_TARGET";

    // key to save age
    public static final String AGE = "AGE";

    // key to save user no
    public static final String USER_NO = "USER_NO";

    // key to save current device type
    public static final String DEVICE_TYPE = "DEVICE_TYPE";

    // key to save current device ID
    public static final String DEVICE_ID = "DEVICE_ID";

    // key to save current paired ble device address
    public static final String BLE_PAIRED_METER_ADDR_ = "BLE_PAIRED_METER_ADDR_";

    // key to save current paired ble device name
    public static final String BLE_PAIRED_METER_NAME_ = "BLE_PAIRED_METER_NAME_";

    // key to save telehealth Group ID setting
    public static final String GROUP_ID = "GROUP_ID";

    // key to save telehealth Patient ID setting
    public static final String PATIENT_ID = "PATIENT_ID";

    // key to save telehealth First Name setting
    public static final String FIRST_NAME = "FIRST_NAME";

    // key to save telehealth Last Name setting
    public static final String LAST_NAME = "LAST_NAME";

    public static final String DEMO_CREATE_DATE = "DEMO_CREATE_DATE";
    public static final String DEMO_UPDATED_DATE = "DEMO_UPDATED_DATE";

    // glucose unit
    public static final String GLUCOSE_UNIT = "GLUCOSE_UNIT";

    // pressure unit
    public static final String PRESSURE_UNIT = "PRESSURE_UNIT";

    // weight unit
    public static final String WEIGHT_UNIT = "WEIGHT_UNIT";

    // gender type
    public static final String GENDER_TYPE = "GENDER_TYPE";

    // ac target low
    public static final String AC_TARGET_LOW = "AC_TARGET_LOW";

    // ac target high
    public static final String AC_TARGET_HIGH = "AC_TARGET_HIGH";

    // pc target low
    public static final String PC_TARGET_LOW = "PC_TARGET_LOW";

    // pc target high
    public static final String PC_TARGET_HIGH = "PC_TARGET_HIGH";

    // gen target low
    public static final String GEN_TARGET_LOW = "GEN_TARGET_LOW";

    // gen target high
    public static final String GEN_TARGET_HIGH = "GEN_TARGET_HIGH";

    // sys target low
    public static final String SYS_TARGET_LOW = "SYS_TARGET_LOW";

    // sys target high
    public static final String SYS_TARGET_HIGH = "SYS_TARGET_HIGH";

    // dia target low
    public static final String DIA_TARGET_LOW = "DIA_TARGET_LOW";

    // dia target high
    public static final String DIA_TARGET_HIGH = "DIA_TARGET_HIGH";

    /**
     * The defaults for the three birthday keys are the boxed Integers 1978, 0 and 20 in
     * PreferenceDefaultValue.
     */
    public static final String BIRTHDAY_YEAR = "BIRTHDAY_YEAR";

    public static final String BIRTHDAY_MONTH = "BIRTHDAY_MONTH";

    public static final String BIRTHDAY_DAY = "BIRTHDAY_DAY";

    public static final String DONT_ASK = "DONT_ASK";

    /**
     * The defaults for these three are the false flag IS_CUSTOM_TELEHEALTH_URL plus the string
     * defaults TELEHEALTH_SITE_NAME and TELEHEALTH_URL in PreferenceDefaultValue.
     */
    public static final String IS_CUSTOM_TELEHEALTH_URL = "IS_CUSTOM_TELEHEALTH_URL";

    public static final String TELEHEALTH_SITE_NAME = "TELEHEALTH_SITE_NAME";

    public static final String TELEHEALTH_URL = "TELEHEALTH_URL";
}
