/*
 * Turns blood-pressure rows from MedicalRecordDao into BPRecordVO objects for the charts. The
 * single instance holds one DAO on the database passed to the first newInstance call; later calls
 * return it as it is. Date bounds are widened to whole days by DateUtils and sent as
 * epoch-millisecond strings, so the DAO's inclusive comparisons take in both end days completely.
 */
package com.velveria.tdlink.ws.service;

import android.database.sqlite.SQLiteDatabase;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeasurementType;
import com.velveria.tdlink.ws.dao.MedicalRecordDao;
import com.velveria.tdlink.ws.model.MedicalRecord;
import com.velveria.tdlink.ws.util.DateUtils;
import com.velveria.tdlink.ws.vo.BPRecordVO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reads records for the trend charts.
 */
public class AnalysisService {
    /**
     * Created on the first newInstance call, under the class lock.
     */
    private static AnalysisService sAnalysisService;

    private MedicalRecordDao mMedicalRecordDao;

    /**
     * Only the first call builds the instance; each query takes its own demo flag.
     */
    public static synchronized AnalysisService newInstance(SQLiteDatabase db, boolean isDemo) {
        if (sAnalysisService == null) {
            sAnalysisService = new AnalysisService(db);
        }
        return sAnalysisService;
    }

    private AnalysisService(SQLiteDatabase db) {
        mMedicalRecordDao = new MedicalRecordDao(db);
    }

    /**
     * Blood pressure records of the days from startDate to endDate, newest first: value 1 holds
     * the systolic and value 2 the diastolic pressure.
     */
    public List<BPRecordVO> findPressureRecords(Date startDate, Date endDate, boolean isDemo) {
        // The type filter is the BloodPressure enum value as a decimal string. Example: a
        // startDate and endDate on the same day select that day from 00:00:00.000 to 23:59:59.999.
        List<MedicalRecord> medicalRecords = mMedicalRecordDao
                .findMedicalRecordByMTypeAndStartDateAndEndDate(
                        String.valueOf(MeasurementType.BloodPressure.getValue()),
                        DateUtils.getDayBeginToStringObj(startDate),
                        DateUtils.getDayEndToStringObj(endDate), isDemo);
        List<BPRecordVO> bpRecordVOs = new ArrayList<BPRecordVO>();

        for (MedicalRecord medicalRecord : medicalRecords) {
            BPRecordVO bpRecordVO = new BPRecordVO();
            bpRecordVO.setMedicalRecordId(medicalRecord.getId());
            // m_datetime holds epoch milliseconds, the unit Date(long) takes.
            bpRecordVO.setMeasureDate(new Date(medicalRecord.getMeasureDateTime()));
            bpRecordVO.setRecStatus(medicalRecord.getRecStatus());
            bpRecordVO.setDataSysId(medicalRecord.getDataSysId());
            bpRecordVO.setSystolic(medicalRecord.getValue1());
            bpRecordVO.setDiastolic(medicalRecord.getValue2());
            bpRecordVOs.add(bpRecordVO);
        }

        return bpRecordVOs;
    }
}
