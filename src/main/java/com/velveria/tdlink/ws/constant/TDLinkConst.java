/*
 * Constant tables: demo weight readings and demo targets, each stored as parallel arrays, plus
 * fixed axis labels. The demo weight arrays hold 25 entries each and the target arrays 2 each;
 * arrays in a group must keep the same length, because one index picks one entry from each.
 */
package com.velveria.tdlink.ws.constant;

/**
 * The demo mode's readings and targets, and the fixed chart axis labels.
 */
public class TDLinkConst {

    /**
     * Demo weights: day numbers, ascending; the last one falls on yesterday. Times are "HH:mm:ss"
     * and weights kg, matched by index.
     */
    public static final int[] DEMO_WEIGHT_DAYS = {
            1, 2, 3, 5, 6, 7, 8, 9, 11, 12, 13, 14, 15, 17, 18, 19, 20, 21, 23, 24, 25, 26, 27, 29, 30
    };
    /**
     * Example: index 0 is day 1 at 07:10:05, weighing 78.2 kg.
     */
    public static final String[] DEMO_WEIGHT_TIMES = {
            "07:10:05", "07:25:40", "07:05:12", "07:30:00", "07:15:33", "07:20:18", "07:08:45",
            "07:12:09", "07:40:27", "07:03:51", "07:22:16", "07:18:02", "07:35:44", "07:06:29",
            "07:14:58", "07:28:36", "07:09:13", "07:31:07", "07:17:49", "07:04:25", "07:26:11",
            "07:11:38", "07:19:54", "07:07:20", "07:23:03"
    };
    /**
     * Index-matched with the days and times above; the values fall from 78.2 to 73.1.
     */
    public static final float[] DEMO_WEIGHT_VALUES = {
            78.2f, 78.0f, 77.9f, 77.5f, 77.6f, 77.2f, 77.0f, 76.8f, 76.5f, 76.6f, 76.1f, 75.9f,
            75.7f, 75.4f, 75.5f, 75.0f, 74.8f, 74.6f, 74.3f, 74.4f, 74.0f, 73.8f, 73.6f, 73.3f, 73.1f
    };

    /**
     * Demo targets: start and end day numbers on the same scale as the last end day, which falls
     * on yesterday. An end time of "" leaves the target open: the current one. A value of -1
     * would mark a balance target.
     */
    public static final int[] DEMO_TARGET_START_DAYS = { 1, 16 };
    /**
     * The first target covers days 1 to 15, and the second starts on day 16.
     */
    public static final int[] DEMO_TARGET_END_DAYS = { 15, 31 };
    public static final String[] DEMO_TARGET_START_TIMES = { "00:00:00", "00:00:00" };
    /**
     * The first target closes at 23:59:59 on its end day; the second is left open.
     */
    public static final String[] DEMO_TARGET_END_TIMES = { "23:59:59", "" };
    /**
     * The target value for each of the two periods, matched by index.
     */
    public static final float[] DEMO_TARGET_VALUES = { 76f, 72f };

    /**
     * Weight axis labels in kg, ascending, for a chart with no readings.
     */
    public static final int[] WeightYAxis = { 40, 50, 60, 70, 80, 90, 100, 110, 120, 130 };

    /**
     * Systolic and diastolic axis labels in mmHg, strictly increasing.
     */
    public static final int[] SYS_AXIS_LABEL = { 90, 120, 140, 160 };
    /**
     * Four labels, one for each systolic label.
     */
    public static final int[] DIA_AXIS_LABEL = { 60, 80, 90, 100 };
}
