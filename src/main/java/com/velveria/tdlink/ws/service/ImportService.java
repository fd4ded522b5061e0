/*
 * Turns records read from a meter into MedicalRecord rows and keeps one meter profile per device
 * MAC string. A caller finds or creates the profile by MAC, then passes it with the meter's
 * records to importMedicalRecords, which converts and inserts each one, and can store the profile
 * through updateMeterProfile. The profile DAO gets isDemo at construction, while the record demo
 * flag is set on each import call.
 */
package com.velveria.tdlink.ws.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.WeightScaleRecord;
import com.velveria.tdlink.ws.constant.TDLinkEnum;
import com.velveria.tdlink.ws.dao.MedicalRecordDao;
import com.velveria.tdlink.ws.dao.MeterProfileDao;
import com.velveria.tdlink.ws.model.MedicalRecord;
import com.velveria.tdlink.ws.model.MeterProfile;

import java.util.ArrayList;
import java.util.List;

public class ImportService {
    private MeterProfileDao mMeterProfileDao;
    private MedicalRecordDao mMedicalRecordDao;
    private Context mContext;
    
    public ImportService(SQLiteDatabase db, boolean isDemo, Context context) {
        mMeterProfileDao = new MeterProfileDao(db, isDemo);
        mMedicalRecordDao = new MedicalRecordDao(db);
        mContext = context;
    }

    /**
     * Returns null without querying when the MAC string is null or empty.
     */
    public MeterProfile findImportMeterProfile(String macAddress) {
        MeterProfile meterProfile = null;
        if (!TextUtils.isEmpty(macAddress)) {
            meterProfile = mMeterProfileDao.findMeterProfileByDeviceMac(macAddress);
        }
        return meterProfile;
    }
    
    public int findMeterProfileCount(String macAddress) {
        return mMeterProfileDao.findMeterProfileCountByDeviceMac(macAddress);
    }

    /**
     * Inserts records from the last index to the first and skips null entries. meterProfile must
     * be non-null, since each conversion reads its id. The result is ImportSuccess for any list,
     * an empty one included.
     */
    public TDLinkEnum.ImportStatus importMedicalRecords(List<AbstractRecord> meterRecords,
            MeterProfile meterProfile, boolean isDemo) {
        TDLinkEnum.ImportStatus status = TDLinkEnum.ImportStatus.NoNeedImport;
        AbstractRecord meterRecord = null;
        MedicalRecord medicalRecord = null;
        for (int recordIndex = meterRecords.size() - 1; recordIndex >= 0; recordIndex--) {
            meterRecord = meterRecords.get(recordIndex);
            if (meterRecord != null) {
                medicalRecord = convertToMedicalRecord(meterProfile, meterRecord);
                medicalRecord.setIsDemo(isDemo ? 1 : 0);
                mMedicalRecordDao.insertMedicalRecord(medicalRecord);
            }
        }
        return TDLinkEnum.ImportStatus.ImportSuccess;
    }

    /**
     * Inserts only when no profile has this MAC yet, so repeated calls for one device leave a
     * single row; lastImport is not set here.
     */
    public void insertMeterProfile(String macAddress, String deviceType, String deviceId) {
        int meterCount = mMeterProfileDao.findMeterProfileCountByDeviceMac(macAddress);
        if (meterCount == 0) {
            MeterProfile meterProfile = new MeterProfile();
            meterProfile.setDeviceType(deviceType);
            meterProfile.setDeviceId(deviceId);
            meterProfile.setDeviceMac(macAddress);
            mMeterProfileDao.insertMeterProfile(meterProfile);
        }
    }
    
    /**
     * Writes only profiles whose lastImport is set; others are left unchanged.
     */
    public void updateMeterProfile(MeterProfile meterProfile) {
        if (meterProfile != null && meterProfile.getLastImport() != null) {
            mMeterProfileDao.updateMeterProfile(meterProfile);
        }
    }

    /**
     * Every record gets the profile id, raw data text from the meter record and status 0. Only a
     * WeightScaleRecord also gets its time, the BodyWeight type, weight in value1, bf in value2,
     * BMI in value3 and an extension id.
     */
    private MedicalRecord convertToMedicalRecord(MeterProfile meterProfile,
            AbstractRecord meterRecord) {
        MedicalRecord medicalRecord = new MedicalRecord();
        medicalRecord.setMeterProfileId(meterProfile.getId());
        medicalRecord.setRawData(meterRecord.trimVelveriaBusHeaderAndTailFromrawRxCmdListAndConvertToString());
        medicalRecord.setRecStatus(0);
 
        if (meterRecord instanceof WeightScaleRecord) {
            medicalRecord.setMeasureDateTime(((WeightScaleRecord) meterRecord).getMeasureTime()
                    .getTime());
            medicalRecord.setMeasurementType(PCLinkLibraryEnum.MeasurementType.BodyWeight.getValue());
            medicalRecord.setValue1(((WeightScaleRecord) meterRecord).getWeight());
            medicalRecord.setValue2(((WeightScaleRecord) meterRecord).getBf());
            medicalRecord.setValue3(((WeightScaleRecord) meterRecord).getBmi());
            
            int user = 0;
            // Here the first two raw command arrays are joined, the first followed by the second,
            // so lengths 3 and 2 give 5 with the second's items at 3 and 4. The user comes from
            // the first item of the first array, and the joined array replaces the raw data text.
            // The list must hold at least two arrays.
            if(((WeightScaleRecord) meterRecord).IsKnv())
            {
                int[] rawData33 = ((WeightScaleRecord) meterRecord).getRawRxCmdList().get(0);
                int[] rawData55 = ((WeightScaleRecord) meterRecord).getRawRxCmdList().get(1);
                int[] rawData = new int[rawData33.length+rawData55.length];
                int i=0;
                for(i=0;i<rawData33.length;i++)
                {
                    rawData[i] = rawData33[i];
                }
                for(int j=0;j<rawData55.length;j++)
                {
                    rawData[i] = rawData55[j];
                    i++;
                }
                user =  rawData33[0];
                medicalRecord.setRawData(((WeightScaleRecord) meterRecord).convertRawRxCmdToFormatString(rawData));
                medicalRecord.setMeasureSlot(1);
                medicalRecord.setValue3(((WeightScaleRecord) meterRecord).getBmi());
            }
            else
            {
                // Otherwise the raw data text must be comma-separated integers with at least eight
                // items. The eighth, at index 7, is the user, and a non-numeric item makes
                // Integer.valueOf throw.
                String[] strs = medicalRecord.getRawData().split(",");
                List<Integer> data = new ArrayList<>();
                for (int i = 0; i < strs.length; i++)
                    data.add(Integer.valueOf(strs[i]));

                user =  data.get(7);
                // The profile's device type must be non-null here; the string "2551" sets value5
                // to -1.0.
                if(meterProfile.getDeviceType().equals("2551")){
                    medicalRecord.setValue5(-1.0);
                }
            }
            
            medicalRecord.setExtensionId(user);
        }
        return medicalRecord;
    }
}
