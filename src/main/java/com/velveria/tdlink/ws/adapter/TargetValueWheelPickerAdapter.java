/*
 * Supplies a wheel picker with an evenly spaced ladder of integer values, running from a minimum
 * to a maximum, and the text shown for each value. All constructors pass their arguments down to
 * the five-argument one. That constructor stores the range and step, reads the glucose unit
 * setting once, and picks the display pattern from it. The stored values stay integers:
 * getItemText turns an index into a value through getItemValue and converts it to mmol/L, for
 * display only, when that unit is set.
 */
package com.velveria.tdlink.ws.adapter;

import android.content.Context;

import com.velveria.tdlink.ws.constant.TDLinkEnum;
import com.velveria.tdlink.ws.util.MathUtils;
import com.velveria.tdlink.ws.util.MedicalRecordUtils;
import com.velveria.tdlink.ws.widget.wheel.adapter.AbstractWheelTextAdapter;

public class TargetValueWheelPickerAdapter extends AbstractWheelTextAdapter {

    /**
     * The default max value of ladder
     */
    public static final int DEFAULT_MAX_VALUE = 9;

    /**
     * The default min value of ladder
     */
    private static final int DEFAULT_MIN_VALUE = 0;

    /**
     * The default interval between values
     */
    private static final int INTERVAL = 1;

    /**
     * The min value of ladder
     */
    private int mMinValue;

    /**
     * The max value of ladder
     */
    private int mMaxValue;

    /**
     * The interval between values
     */
    private int mInterval;

    /**
     * The format to display items
     */
    private String mFormat;

    /**
     * The glucose unit setting
     */
    private TDLinkEnum.GlucoseUnit mGlucoseUnit;

    /**
     * Constructor
     */
    public TargetValueWheelPickerAdapter(Context context) {
        this(context, DEFAULT_MIN_VALUE, DEFAULT_MAX_VALUE);
    }

    /**
     * Constructor
     *
     * @param context  the current context
     * @param minValue the wheel min value
     * @param maxValue the wheel max value
     */
    public TargetValueWheelPickerAdapter(Context context, int minValue, int maxValue) {
        this(context, minValue, maxValue, INTERVAL);
    }

    /**
     * Constructor
     *
     * @param context  the current context
     * @param minValue the wheel min value
     * @param maxValue the wheel max value
     * @param interval the interval between values
     */
    public TargetValueWheelPickerAdapter(Context context, int minValue, int maxValue, int interval) {
        this(context, minValue, maxValue, interval, null);
    }

    /**
     * Constructor
     *
     * @param context  the current context
     * @param minValue the wheel min value
     * @param maxValue the wheel max value
     * @param interval the interval between values
     * @param format   the format string
     */
    public TargetValueWheelPickerAdapter(Context context, int minValue, int maxValue, int interval, String format) {
        super(context);

        mMinValue = minValue;
        mMaxValue = maxValue;
        mInterval = interval;

        // The switch below replaces this whenever the unit is mgdL or mmolL, the only two
        // GlucoseUnit constants.
        mFormat = format;

        mGlucoseUnit = MedicalRecordUtils.getGlucoseUnitSetting(context);

        switch (mGlucoseUnit) {
            case mgdL: {
                mFormat = "###";
                break;
            }
            case mmolL: {
                mFormat = "#0.0";
                break;
            }
        }
    }

    @Override
    public int getItemsCount() {

        // Integer division truncates, so a max that whole steps never reach is dropped: 0 to 10
        // step 3 gives 10/3+1 = 4 items (0, 3, 6, 9), and the defaults 0 to 9 step 1 give 10
        // items. An interval of zero throws ArithmeticException.
        return (mMaxValue - mMinValue) / mInterval + 1;

    }

    @Override
    public CharSequence getItemText(int index) {
        String result = null;

        // An index outside 0..count-1 skips this block and the method returns null.
        if (index >= 0 && index < getItemsCount()) {
            double value = getItemValue(index);

            // Values are kept in mg/dL, and only the displayed text is converted; the #0.0 pattern
            // then shows it with one decimal.
            if (mGlucoseUnit.equals(TDLinkEnum.GlucoseUnit.mmolL)) {
                value = MedicalRecordUtils.convertMgdlToMmol(value);
            }

            result = MathUtils.convertValueToString(value, mFormat);
        }
        return result;
    }

    /**
     * Gets the value of the item at the given index
     *
     * @param index the item index
     * @return the item value
     */
    public int getItemValue(int index) {
        // There is no bounds check here: with min 70 and interval 5, index 2 gives 80, and an
        // index past the count still returns a value beyond max.
        return mMinValue + mInterval * index;
    }
}
