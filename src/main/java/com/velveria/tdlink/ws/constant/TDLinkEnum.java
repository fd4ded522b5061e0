/*
 * Groups the app's small enums as nested types. Only NoteCategory and UploadStatusEnum carry
 * explicit codes through getValue, and those codes stay fixed when constants are reordered. The
 * rest are identified only by name and ordinal, so reordering or renaming them changes anything
 * derived from those.
 */
package com.velveria.tdlink.ws.constant;

/**
 * Class defines essential enums of TDLink app
 */
public class TDLinkEnum {

    //Define the PressureUnit types.
    public enum PressureUnit {
        mmHg, //mmHg
        Kpa, //Kpa
    }

    //Define the GlucoseUnit types.
    public enum GlucoseUnit {
        /**
         * TargetValueWheelPickerAdapter switches on these two constants to pick its display
         * pattern; a new constant would leave the format passed to its constructor in place.
         */
        mgdL, //mgdL
        mmolL, //mmolL
    }

    //Define the WeightUnit types.
    public enum WeightUnit {
        kg, //kg
        lb, //lb
    }

    public enum SlotType {
        All,
        Gen,
        AC,
        PC,
    }

    //Define the PressureType types.
    public enum PressureType {
        Sys,
        Dia,
        Pulse,
    }

    //Define the Alignment types.
    public enum Alignment {
        Left,
        Center,
        Right,
    }

    public enum ImportStatus {
        ImportSuccess,
        NoNeedImport,
        ImportFail,
    }

    public enum UploadParamErrorCode {
        UnknownURL,
        InvalidURL,
        NoError,
        NoInternet,
        NoUploadRecord,
    }

    public enum LeavePageState {
        Back,
        Tab,
        CurrentTab,
    }

    public enum TargetSettingType {
        BG,
        BP,
        Weight,
    }

    public enum ScaleDay {
        Week,
        Month,
        Month6,
        Year,
    }

    public enum NoteCategory {
        Diet(1),
        Exercise(2),
        InsulinAndPill(3),
        Medication(4),
        Other(5);

        private final int mValue;

        /**
         * Codes run from 1 to 5, one above each constant's ordinal in the current order.
         */
        NoteCategory(int value) {
            this.mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum UploadStatusEnum {
        Successful("200"),
        DiarySuccessful("2000"),
        NoMappingAccount("2002"),
        AlreadyExistRecord("2003"),
        MeasureDateFormatInvaild("2004"),
        RecordContentFormatError("400"),
        RecordContentFail("4001"),
        DataTypeInvaild("4004"),
        ParsingContentFail("4005"),
        ParamsEmpty("4006"),
        NeedParams("4007"),
        DecryptionFail("4008"),
        OtherError("4010"),
        ServerFail("500");

        private final String mValue;

        /**
         * Codes are strings of three or four digits, compared through getValue. This enum has no
         * lookup from a code back to a constant, so callers must search values() themselves.
         */
        UploadStatusEnum(String value) {
            this.mValue = value;
        }

        public String getValue() {
            return mValue;
        }

    }

}
