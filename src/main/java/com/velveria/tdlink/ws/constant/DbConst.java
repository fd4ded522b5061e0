/*
 * Holds the SQL text and seed data for the app's SQLite database: its name and version, one create
 * statement per table, upgrade scripts, default setting rows, and four parallel arrays describing
 * built-in TeleHealth systems. Nothing here runs SQL; whichever code executes these strings
 * decides their order. Every create statement uses IF NOT EXISTS, so running the array again
 * leaves existing tables and rows untouched. UPGRADE_V2_SQL_SCRIPTS adds extension_id without the
 * NOT NULL DEFAULT 1 of the create script, so rows present before that upgrade hold NULL there
 * while fresh databases hold 1.
 */
package com.velveria.tdlink.ws.constant;

import java.util.Arrays;
import java.util.List;

/**
 * medical_record links a reading to a profile through meter_profile_id with no foreign key
 * declared, so deleting a profile leaves its records behind. setting keeps one row per conf_name
 * (UNIQUE), and conf_value_type says which typed column holds the value. DEFAULT_SETTING_SQL pairs
 * 0 with conf_int_value and 1 with conf_str_value, and SQLite's INTEGER affinity stores its quoted
 * numbers as integers. Running it again on the same table fails on the UNIQUE name. The
 * tele_health_system_url definition is written twice, here and in UPGRADE_TELE_HEALTH_SQL_SCRIPTS,
 * so a column change must go into both.
 */
public class DbConst {

    // indicates the database name
    public static final String DATABASE_NAME = "TDLinkWS.db";

    // indicates the database version
    public static final int DATABASE_VERSION = 2;

    // indicates the script to create table
    public static final String[] CREATE_TABLES_SQL = {

            // medical_record table
            " CREATE TABLE IF NOT EXISTS medical_record ( "
                    + "_id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, "               // id
                    + "m_type INTEGER          NOT NULL DEFAULT 0, "                                // type
                    + "m_datetime INTEGER          NOT NULL, "                                          // datetime
                    + "value_1 REAL             NOT NULL DEFAULT 0, "                                 // value 1
                    + "value_2 REAL             NOT NULL DEFAULT 0, "                                 // value 2
                    + "value_3 REAL             NOT NULL DEFAULT 0, "                                 // value 3
                    + "value_4 REAL             NOT NULL DEFAULT 0, "                                 // value 4
                    + "value_5 REAL             DEFAULT 0, "                                         // value 5
                    + "measure_slot INTEGER, "                                                              // measureSlot
                    + "meter_profile_id INTEGER          NOT NULL, "                                  // device id
                    + "raw_data TEXT, "                                                                  // raw data
                    + "rec_status INTEGER          NOT NULL DEFAULT 0, "                                 // status
                    + "data_sys_id TEXT, "
                    + "extension_id INTEGER          NOT NULL DEFAULT 1, "                                // extension ID
                    + "isdemo INTEGER          NOT NULL DEFAULT 0 "                                 // is demo
                    + ");                      ",

            // target table
            " CREATE TABLE IF NOT EXISTS target ( "
                    + "_id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, "             // id
                    + "start_datetime INTEGER          NOT NULL, "                                        // start date
                    + "end_datetime INTEGER          NOT NULL, "                                          // end date
                    + "value REAL             NOT NULL DEFAULT 0, "                                 // target value
                    + "isdemo INTEGER          NOT NULL DEFAULT 0 "                                 // is demo
                    + ");                      ",

            // setting table
            " CREATE TABLE IF NOT EXISTS setting ( "
                    + "_id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, "             // id
                    + "conf_name TEXT             NOT NULL UNIQUE, "                                    // conf name
                    + "conf_value_type INTEGER          NOT NULL, "                                         // conf value type
                    + "conf_int_value INTEGER, "                                                                                // int value
                    + "conf_str_value TEXT, "                                                                                      // string value
                    + "conf_ft_value REAL, "                                                                                    // float value
                    + "conf_byte_value BLOB "                                                                                      // byte value
                    + ");                                                      ",

            // meter_profile table
            " CREATE TABLE IF NOT EXISTS meter_profile ( "
                    + "_id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, "             // id
                    + "device_type TEXT             NOT NULL, "                                    // device name
                    + "device_id TEXT             NOT NULL, "                                          // user id for this device
                    + "device_mac TEXT             NOT NULL UNIQUE, "                                  // mac address for device
                    + "last_import BLOB "                                                                // last import data
                    + ");                                                      ",

            // meter_profile table of demo mode
            " CREATE TABLE IF NOT EXISTS demo_meter_profile ( "
                    + "_id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, "                   // id
                    + "device_type TEXT             NOT NULL, "                                                                             // device name
                    + "device_id TEXT             NOT NULL, "                                                                             // user id for this device
                    + "device_mac TEXT             NOT NULL UNIQUE, "                                                                     // mac address for device
                    + "last_import BLOB "                                                                                               // last import data
                    + ");                                                      ",

            // medical_record_note table
            " CREATE TABLE IF NOT EXISTS medical_record_note ( "
                    + "_id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, "                // id
                    + "medical_record_id INTEGER          NOT NULL, "
                    + "category INTEGER          NOT NULL, "
                    + "content TEXT             NOT NULL, "
                    + "isdemo INTEGER          NOT NULL DEFAULT 0 "                                // is demo
                    + ");                      ",

            // tele_health_system_url table
            " CREATE TABLE IF NOT EXISTS tele_health_system_url ( "
                    + "_id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, "                // id
                    + "site_name TEXT             NOT NULL, "                                                     // Site Name
                    + "url TEXT             NOT NULL, "                                                     // URL
                    + "encryption INTEGER          NOT NULL DEFAULT 1, "                               // encryption flag
                    + "encryption_key BLOB "                                                                       // encryption key
                    + ");",
    };

    // indicates the script to upgrade the database to version 2
    public static final String UPGRADE_V2_SQL_SCRIPTS =
            " ALTER TABLE medical_record ADD extension_id INTEGER;"
                    ;

    // indicates the script to create the tele health system url table
    public static final String UPGRADE_TELE_HEALTH_SQL_SCRIPTS =
            " CREATE TABLE IF NOT EXISTS tele_health_system_url ( " +
                    "_id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +                 // id
                    "site_name TEXT             NOT NULL, " +                                                // Site Name
                    "url TEXT             NOT NULL, " +                                                      // URL
                    "encryption INTEGER          NOT NULL DEFAULT 1, " +                                     // encryption flag
                    "encryption_key BLOB " +                                                                    // encryption key
                    ");";

    // default setting value
    public static final String DEFAULT_SETTING_SQL =
            " INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  "
                    + "VALUES(  'HEIGHT', 0, '" + PreferenceDefaultValue.HEIGHT + "');" +

                    " INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  "
                    + "VALUES('GENDER_TYPE', 1, '" + PreferenceDefaultValue.GENDER_TYPE + "');" +

                    " INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  "
                    + "VALUES('WEIGHT_UNIT', 1, '" + PreferenceDefaultValue.WEIGHT_UNIT + "');" +

                    " INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  "
                    + "VALUES('WEIGHT_TARGET', 0, '0');"
                    ;

    /**
     * Encryption flags, encryption keys, site names and upload URLs of the
     * built-in TeleHealth systems, matched by index
     */
    public static final int[] TELE_HEALTH_ENCRYPTIONS = {1, 1, 0, 1, 1, 0, 0, 0};
    /**
     * Entry i pairs with TELE_HEALTH_ENCRYPTIONS[i]: a flag of 1 has key bytes and a flag of 0 has
     * null. This matches the table, whose encryption_key column is nullable and whose encryption
     * flag defaults to 1. Entries 1 and 3 hold the same bytes. Each key is its literal encoded
     * with the platform default charset. Arrays.asList gives a fixed-size list that accepts the
     * nulls: set works, but add or remove throws UnsupportedOperationException.
     */
    public static final List<byte[]> TELE_HEALTH_ENCRYPTION_KEYS = Arrays.asList(
            "TELEHEALTH_KEY_A".getBytes(),
            "TELEHEALTH_KEY_B".getBytes(),
            null,
            "TELEHEALTH_KEY_B".getBytes(),
            "TELEHEALTH_KEY_C".getBytes(),
            null,
            null,
            null
    );
    /**
     * Display names for the same eight systems. All four arrays must keep the same length and
     * order, because a system is identified only by its shared index. Inserting a name without
     * matching entries in the other arrays moves every later system onto the wrong URL and key.
     * Nothing checks the lengths at run time, so a caller that indexes past a shorter array gets
     * ArrayIndexOutOfBoundsException.
     */
    public static final String[] TELE_HEALTH_SITE_NAMES = {
            "ExampleCare US",
            "ExampleCare Suisse",
            "ExampleCare China",
            "test_site",
            "ExampleCare Taiwan",
            "ExampleCare Taiwan 2",
            "ExampleCare Taiwan 3",
            "DemoBrand demo site"
    };
    /**
     * Upload endpoint for the system at the same index; the entries whose flag is 0 (indexes 2, 5,
     * 6 and 7) have no key to go with their URL. Indexes 5 and 6 end in GetGatewayData.aspx while
     * the others end in GatewayAPI.aspx, so code that builds requests cannot assume one path for
     * every system.
     */
    public static final String[] TELE_HEALTH_URLS = {
            "http://telehealth.examplecare-us.example/DeliverData/GatewayAPI.aspx",
            "http://telehealth.examplecare-ch.example/DeliverData/GatewayAPI.aspx" ,
            "http://203.0.113.10/DeliverData/GatewayAPI.aspx" ,
            "http://203.0.113.20/ForaTest/DeliverData/GatewayAPI.aspx",
            "http://telehealth.examplecare-tw.example/DeliverData/GatewayAPI.aspx",
            "http://www.exampledevice.example/DeliverData/GetGatewayData.aspx",
            "http://www.exampledevice.example/mmhtsc/DeliverData/GetGatewayData.aspx",
            "http://203.0.113.20/demo/DeliverData/GatewayAPI.aspx"
    };
}
