/*
 * Gives the value to use for each preference when nothing has been stored yet, paired by constant
 * name with PreferenceKey. HEIGHT, GENDER_TYPE and WEIGHT_UNIT are also written into the setting
 * table by DbConst.DEFAULT_SETTING_SQL. The unit and gender defaults are the string "0" rather
 * than a number, so they suit string preferences.
 */
package com.velveria.tdlink.ws.constant;

/**
 * Class defines the default values of shared preference
 */
public class PreferenceDefaultValue {

    // height
    public static final int HEIGHT = 170;

    // weight target
    public static final float WEIGHT_TARGET = 72f;

    // current age
    public static final int AGE = 0;

    public static final int USER_NO = 0;

    // flag to check is need to init setting data
    public static final boolean NEED_INIT = true;

    // flag to check is enabled to use demo mode
    public static final boolean DEMO_MODE = false;

    // flag to check is enabled to auto upload
    public static final boolean AUTO_UPLOAD = false;

    // flag to check is asked checking to delete demo data
    public static final boolean IS_DIFF_PROFILE = true;

    // glucose unit
    public static final String GLUCOSE_UNIT = "0";

    // pressure unit
    public static final String PRESSURE_UNIT = "0";

    // weight unit
    public static final String WEIGHT_UNIT = "0";

    // gender type
    public static final String GENDER_TYPE = "0";

    // ac target low
    public static final Integer AC_TARGET_LOW = 70;

    // ac target high
    public static final Integer AC_TARGET_HIGH = 100;

    // pc target low
    public static final Integer PC_TARGET_LOW = 70;

    // pc target high
    public static final Integer PC_TARGET_HIGH = 140;

    // gen target low
    public static final Integer GEN_TARGET_LOW = 70;

    // gen target high
    public static final Integer GEN_TARGET_HIGH = 100;

    // sys target low
    public static final Integer SYS_TARGET_LOW = 90;

    // sys target high
    public static final Integer SYS_TARGET_HIGH = 119;

    // dia target low
    public static final Integer DIA_TARGET_LOW = 60;

    // dia target high
    public static final Integer DIA_TARGET_HIGH = 79;

    /**
     * These Integer constants are boxed, so unlike the int, boolean and String ones they are not
     * compile-time constants and are not inlined into callers. A change here takes effect without
     * recompiling the code that reads them.
     */
    public static final Integer BIRTHDAY_YEAR = 1978;

    public static final Integer BIRTHDAY_MONTH = 0;

    public static final Integer BIRTHDAY_DAY = 20;

    public static final boolean IS_CUSTOM_TELEHEALTH_URL = false;

    public static final String TELEHEALTH_SITE_NAME = "";

    public static final String TELEHEALTH_URL = "";
}
