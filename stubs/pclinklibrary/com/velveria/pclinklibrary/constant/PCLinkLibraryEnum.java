/*
 * Stand-in for the meter maker's library, which can't be had here: only the enums and values
 * that this app uses.
 */
package com.velveria.pclinklibrary.constant;

public class PCLinkLibraryEnum {

    // The kind of reading a record holds; the value is stored in medical_record.m_type.
    public enum MeasurementType {
        BloodPressure(2),
        BodyWeight(8);

        private final int mValue;

        MeasurementType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum GenderType {
        Female,
        Male,
    }

    public enum BloodGlucoseType {
        General,
        AC,
        PC,
        QC,
    }

    public enum User {
    }
}
