/*
 * Static helpers for showing numbers and converting heights between feet and inches and
 * centimetres at 2.54 cm per inch, rounding to whole units in each direction.
 */
package com.velveria.tdlink.ws.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;

/**
 * Number formatting, rounding and height conversion.
 */
public class MathUtils {

    private static final double CM_PER_INCH = 2.54;

    /**
     * Formats with the pattern and a '.' separator, so the text parses back as a number.
     */
    public static String convertValueToString(double value, String pattern) {
        return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    public static double convertStringToValue(String value) {
        return Double.parseDouble(value);
    }

    /**
     * Rounds half up to the given number of decimals.
     */
    public static double round(double value, int scale) {
        // Going through Double.toString uses the short decimal text rather than the double's exact
        // binary value. Example: 2.675 to 2 places gives 2.68, where new BigDecimal(2.675) would
        // give 2.67.
        return new BigDecimal(Double.toString(value)).setScale(scale, BigDecimal.ROUND_HALF_UP)
                .doubleValue();
    }

    public static double convertImperialToMetric(int feet, int inches) {
        // Example: 5 ft 7 in is 67 in, times 2.54 is 170.18, which rounds to 170.
        return Math.round((feet * 12 + inches) * CM_PER_INCH);
    }

    /**
     * Centimetres to whole feet ("FT") and inches ("IN").
     */
    public static HashMap<String, Integer> convertMetricToImperial(int cm) {
        // Example: 170 cm / 2.54 = 66.93, which rounds to 67 in, giving FT 5 and IN 7.
        int inches = (int) Math.round(cm / CM_PER_INCH);
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        map.put("FT", inches / 12);
        map.put("IN", inches % 12);
        return map;
    }
}
