/*
 * Wraps the medical record and note DAOs for the app's queries over one shared SQLiteDatabase. A
 * MeasurementType becomes its numeric value as text, and Date bounds become DateUtils day strings;
 * the DAO runs the query, and the VO variants map each record. findMedicalRecordByDate and
 * convertToAvgRecord merge records close in time into averaged body-weight points. Notes are added
 * one at a time and read back either as a list padded to four slots or as one CRLF-joined string.
 */
package com.velveria.tdlink.ws.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeasurementType;
import com.velveria.tdlink.ws.constant.TDLinkEnum.NoteCategory;
import com.velveria.tdlink.ws.constant.TDLinkEnum.ScaleDay;
import com.velveria.tdlink.ws.dao.MedicalRecordDao;
import com.velveria.tdlink.ws.dao.MedicalRecordNoteDao;
import com.velveria.tdlink.ws.model.MedicalRecord;
import com.velveria.tdlink.ws.model.MedicalRecordNote;
import com.velveria.tdlink.ws.util.DateUtils;
import com.velveria.tdlink.ws.util.MedicalRecordUtils;
import com.velveria.tdlink.ws.vo.MedicalRecordNoteVO;
import com.velveria.tdlink.ws.vo.MedicalRecordVO;
import com.velveria.tdlink.ws.vo.WeightRecordVO;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class DataService {

    private MedicalRecordDao mMedicalRecordDao;
    private MedicalRecordNoteDao mMedicalRecordNoteDao;

    private static DataService sDataService = null;

    /**
     * Creates the shared instance on the first call only; later calls return that same instance
     * and ignore their db and isDemo arguments. Being synchronized, two threads racing on the
     * first call cannot build two instances. The constructor stays public, so calling it directly
     * gives a separate instance with its own DAOs.
     */
    public static synchronized DataService newInstance(SQLiteDatabase db, boolean isDemo) {
        if (sDataService == null) {
            sDataService = new DataService(db, isDemo);
        }
        return sDataService;
    }

    public DataService(SQLiteDatabase db, boolean isDemo) {
        mMedicalRecordDao = new MedicalRecordDao(db);
        mMedicalRecordNoteDao = new MedicalRecordNoteDao(db);
    }

    /**
     * A null measureMType reaches the DAO as null; otherwise the enum's numeric value goes as
     * text, so 8 becomes "8". Each record is mapped by convertToMedicalRecordVO, so records of
     * other types come back as null entries in the list.
     */
    public List<MedicalRecordVO> findLastestMedicalRecordByMeasureType(
            MeasurementType measureMType, boolean isDemo) {
        String measureType = measureMType == null ? null : String.valueOf(measureMType.getValue());
        List<MedicalRecord> medicalRecords = mMedicalRecordDao
                .findLastestMedicalRecordByMeasureType(measureType, isDemo);
        List<MedicalRecordVO> medicalRecordVOs = convertToVO(medicalRecords);
        return medicalRecordVOs;
    }

    /**
     * startDate goes through DateUtils.getDayBeginToStringObj and endDate through
     * getDayEndToStringObj; a null bound is sent as an empty string, not as null.
     */
    public List<MedicalRecordVO> findLastestMedicalRecordByMeasureType(
            MeasurementType measureMType, Date startDate, Date endDate, boolean isDemo) {
        String measureType = measureMType == null ? null : String.valueOf(measureMType.getValue());
        String measureStartDate = startDate == null ? "" : DateUtils
                .getDayBeginToStringObj(startDate);
        String measureEndDate = endDate == null ? "" : DateUtils.getDayEndToStringObj(endDate);
        List<MedicalRecord> medicalRecords = mMedicalRecordDao
                .findLastestMedicalRecordByMeasureType(measureType, measureStartDate,
                        measureEndDate, isDemo);
        List<MedicalRecordVO> medicalRecordVOs = convertToVO(medicalRecords);
        return medicalRecordVOs;
    }

    public List<MedicalRecordVO> findMedicalRecordByMeasureType(MeasurementType measureMType,
            boolean isDemo) {
        String measureType = measureMType == null ? null : String.valueOf(measureMType.getValue());
        List<MedicalRecord> medicalRecords = mMedicalRecordDao.findMedicalRecordByMeasureType(
                measureType, isDemo);
        List<MedicalRecordVO> medicalRecordVOs = convertToVO(medicalRecords);
        return medicalRecordVOs;
    }

    public int findMedicalRecordNoteCount(int medicalRecordId, boolean isDemo) {
        return mMedicalRecordNoteDao.findMedicalRecordNoteCountByMedicalRecordId(
                String.valueOf(medicalRecordId), isDemo);
    }

    public void deleteMedicalRecordNote(int medicalRecordNoteId) {
        mMedicalRecordNoteDao.deleteMedicalRecordNote(String.valueOf(medicalRecordNoteId));
    }

    public void deleteMedicalRecord(int medicalRecordId) {
        mMedicalRecordNoteDao.deleteMedicalRecord(String.valueOf(medicalRecordId));
    }

    /**
     * Bounds are converted as in the ranged latest-record query, but the DAO call is
     * findMedicalRecordByMTypeAndStartDateAndEndDate.
     */
    public List<MedicalRecordVO> findMedicalRecordByMeasureType(MeasurementType measureMType,
            Date startDate, Date endDate, boolean isDemo) {
        String measureType = measureMType == null ? null : String.valueOf(measureMType.getValue());
        String measureStartDate = startDate == null ? "" : DateUtils
                .getDayBeginToStringObj(startDate);
        String measureEndDate = endDate == null ? "" : DateUtils.getDayEndToStringObj(endDate);
        List<MedicalRecord> medicalRecords = mMedicalRecordDao
                .findMedicalRecordByMTypeAndStartDateAndEndDate(measureType, measureStartDate,
                        measureEndDate, isDemo);
        List<MedicalRecordVO> medicalRecordVOs = convertToVO(medicalRecords);
        return medicalRecordVOs;
    }

    /**
     * Looks the record up by id and maps it; a record whose type is not 8 maps to null.
     */
    public MedicalRecordVO findMedicalRecordVOByMedicalRecordId(int id, boolean isDemo) {
        MedicalRecord medicalRecord = mMedicalRecordDao.findMedicalRecordByMedicalRecordId(
                String.valueOf(id), isDemo);
        return convertToMedicalRecordVO(medicalRecord);
    }

    /**
     * Same lookup as above, but returns the MedicalRecord model itself without VO mapping.
     */
    public MedicalRecord findMedicalRecordByMedicalRecordId(int medicalRecordId, boolean isDemo) {
        MedicalRecord medicalRecord = mMedicalRecordDao.findMedicalRecordByMedicalRecordId(
                String.valueOf(medicalRecordId), isDemo);
        return medicalRecord;
    }

    public List<MedicalRecord> findMedicalRecord(boolean isDemo) {
        List<MedicalRecord> records = mMedicalRecordDao.findMedicalRecordByMeasureType(null, isDemo);
        return records;
    }

    public List<MedicalRecord> findMedicalRecordByType(MeasurementType measureMType, boolean isDemo) {
        String measureType = measureMType == null ? null : String.valueOf(measureMType.getValue());
        List<MedicalRecord> records = mMedicalRecordDao
                .findMedicalRecordByMeasureType(measureType, isDemo);
        return records;
    }

    /**
     * Unlike the other ranged queries, the bounds go to the DAO as epoch milliseconds in decimal
     * text from getTime(), not as day strings; a null bound becomes an empty string.
     */
    public List<MedicalRecord> findMedicalRecordByDate(MeasurementType measureMType, Date startDate,
            Date endDate, boolean isDemo) {
        String measureType = measureMType == null ? null : String.valueOf(measureMType.getValue());
        String measureStartDate = startDate == null ? "" : String.valueOf(startDate.getTime());
        String measureEndDate = endDate == null ? "" : String.valueOf(endDate.getTime());
        List<MedicalRecord> medicalRecords = mMedicalRecordDao
                .findMedicalRecordByMTypeAndStartDateAndEndDate(measureType, measureStartDate,
                        measureEndDate, isDemo);
        return medicalRecords;
    }

    /**
     * Loads the range with findMedicalRecordByDate, then merges nearby records through
     * convertToAvgRecord. The ScaleDay sets the merge window in days: Month 1, Month6 3, Year 9.
     * Any other ScaleDay leaves it at 0, and the records come back unmerged.
     */
    public List<MedicalRecord> findAvgMedicalRecordByDate(Context context, ScaleDay scaleDay,
            MeasurementType measureMType, Date startDate, Date endDate, boolean isDemo) {
        List<MedicalRecord> records = findMedicalRecordByDate(measureMType, startDate, endDate,
                isDemo);
        int avgDay = 0;
        switch (scaleDay) {
        case Month:
            avgDay = 1;
            break;
        case Month6:
            avgDay = 3;
            break;
        case Year:
            avgDay = 9;
            break;
        }
        List<MedicalRecord> avgRecords = convertToAvgRecord(context, records, avgDay);
        return avgRecords;
    }

    /**
     * Walks records from the last index to the first. Each group gathers consecutive records whose
     * absolute day difference from the group's first record, per
     * DateUtils.calculateDifferenceDays, is at most avgDay. A group becomes one BodyWeight record:
     * value1 is the mean of value1, and value3 is the BMI of that mean. It takes the time of the
     * group's last-added record and the profile, status and demo flag of its first. Inserting each
     * result at index 0 keeps the output in the input's index order.
     */
    private List<MedicalRecord> convertToAvgRecord(Context context, List<MedicalRecord> records,
            int avgDay) {
        // Stays null for null input, so callers get either null or a list.
        List<MedicalRecord> medicalRecords = null;
        if (records != null) {
            medicalRecords = new ArrayList<MedicalRecord>();
            // With no window, or with one record or none, there is nothing to merge, so the input
            // is copied as is.
            if (avgDay > 0 && records.size() > 1) {
                Calendar cal = null;
                Calendar calAvgEnd = null;
                MedicalRecord record = null;
                MedicalRecord avgRecord = null;
                List<MedicalRecord> avgRecords = new ArrayList<MedicalRecord>();

                double avg = 0f;
                double bmi = 0;
                // Example with avgDay 3 and indices 0 to 3 on days 1, 2, 5 and 9. The walk starts
                // at day 9; day 5 is 4 away, so {day 9} is emitted. Day 5 starts a group, day 2 is
                // 3 away and joins, and day 1 is 4 away and closes {day 5, day 2}, stamped day 2.
                // Day 1 then stands alone. The output reads day 1, day 2, day 9.
                for (int i = records.size() - 1; i >= 0; i--) {
                    avgRecords.clear();
                    record = records.get(i);
                    avgRecords.add(record);

                    cal = Calendar.getInstance();
                    cal.setTimeInMillis(record.getMeasureDateTime());

                    calAvgEnd = Calendar.getInstance();
                    // Copies the time instead of sharing cal, because calAvgEnd moves as records
                    // join while cal must keep the group's start for the distance test.
                    calAvgEnd.setTime(cal.getTime());
                    // group the following records lying within avgDay days of the group's first record
                    for (i--; i >= 0; i--) {
                        MedicalRecord record2 = records.get(i);

                        Calendar cal2 = Calendar.getInstance();
                        cal2.setTimeInMillis(record2.getMeasureDateTime());
                        long diffDay = Math.abs(DateUtils.calculateDifferenceDays(cal.getTime(),
                                cal2.getTime()));
                        // Distance is measured from the group's first record, not the previous
                        // one, so a chain of records one day apart still splits once it drifts
                        // past avgDay.
                        if (diffDay > avgDay) {
                            // Steps i back so that, after the outer loop's decrement, this record
                            // starts the next group instead of being skipped.
                            i++;
                            avg = 0;
                            for (MedicalRecord groupRecord : avgRecords) {
                                avg += groupRecord.getValue1();
                            }

                            avg /= avgRecords.size();
                            // BMI is recomputed from the averaged weight through
                            // MedicalRecordUtils, not averaged from stored BMI values.
                            bmi = MedicalRecordUtils.calculateBmi(context, (float) avg);

                            avgRecord = new MedicalRecord();
                            avgRecord.setMeasurementType(MeasurementType.BodyWeight.getValue());
                            avgRecord.setMeasureDateTime(calAvgEnd.getTimeInMillis());
                            avgRecord.setValue1(avg);
                            avgRecord.setValue2(0f);
                            avgRecord.setValue3(bmi);
                            avgRecord.setValue4(0f);
                            avgRecord.setMeterProfileId(record.getMeterProfileId());
                            avgRecord.setRecStatus(record.getRecStatus());
                            avgRecord.setIsDemo(record.getIsDemo());
                            medicalRecords.add(0, avgRecord);
                            // Clearing before the break makes the check after the inner loop skip,
                            // so this group is not emitted a second time.
                            avgRecords.clear();
                            break;
                        }
                        avgRecords.add(record2);
                        calAvgEnd.setTime(cal2.getTime());
                    }
                    // Non-empty here only when the inner loop ran out of records, which closes the
                    // final group, including a last record standing alone.
                    if (avgRecords.size() > 0) {
                        avg = 0;
                        for (MedicalRecord groupRecord : avgRecords) {
                            avg += groupRecord.getValue1();
                        }

                        avg /= avgRecords.size();
                        bmi = MedicalRecordUtils.calculateBmi(context, (float) avg);

                        avgRecord = new MedicalRecord();
                        avgRecord.setMeasurementType(MeasurementType.BodyWeight.getValue());
                        avgRecord.setMeasureDateTime(calAvgEnd.getTimeInMillis());
                        avgRecord.setValue1(avg);
                        avgRecord.setValue2(0f);
                        avgRecord.setValue3(bmi);
                        avgRecord.setValue4(0f);
                        avgRecord.setMeterProfileId(record.getMeterProfileId());
                        avgRecord.setRecStatus(record.getRecStatus());
                        avgRecord.setIsDemo(record.getIsDemo());
                        medicalRecords.add(0, avgRecord);
                        avgRecords.clear();
                    }
                }
            } else {
                medicalRecords.addAll(records);
            }
        }
        return medicalRecords;
    }

    public int findMedicalRecordCount(boolean isDemo) {
        // Counts all records by passing null for type and for both bounds, whereas the ranged
        // count below sends empty strings for missing dates.
        return mMedicalRecordDao.findMedicalRecordCountByMTypeAndStartDateAndEndDate(null, null,
                null, isDemo);
    }

    public int findMedicalRecordCountByMeasureType(MeasurementType measureMType, boolean isDemo) {
        String measureType = measureMType == null ? null : String.valueOf(measureMType.getValue());
        return mMedicalRecordDao.findMedicalRecordCountByMTypeAndStartDateAndEndDate(measureType,
                null, null, isDemo);
    }

    /**
     * Converts bounds the same way as the ranged findMedicalRecordByMeasureType: day-begin and
     * day-end strings, or an empty string for a null bound.
     */
    public int findMedicalRecordCountByMeasureType(MeasurementType measureMType, Date startDate,
            Date endDate, boolean isDemo) {
        String measureStartDate = startDate == null ? "" : DateUtils
                .getDayBeginToStringObj(startDate);
        String measureEndDate = endDate == null ? "" : DateUtils.getDayEndToStringObj(endDate);
        String measureType = measureMType == null ? null : String.valueOf(measureMType.getValue());
        return mMedicalRecordDao.findMedicalRecordCountByMTypeAndStartDateAndEndDate(measureType,
                measureStartDate, measureEndDate, isDemo);
    }

    public void updateMedicalRecordRecStatus(MedicalRecord medicalRecord) {
        mMedicalRecordDao.updateMedicalRecordRecStatus(medicalRecord);
    }

    /**
     * Only a measurement type of 8 produces a VO; any other type returns null.
     */
    private MedicalRecordVO convertToMedicalRecordVO(MedicalRecord medicalRecord) {
        MedicalRecordVO medicalRecordVO = null;
        switch (medicalRecord.getMeasurementType()) {
        // body weight
        case 8:
            medicalRecordVO = new WeightRecordVO();
            medicalRecordVO.setMedicalRecordId(medicalRecord.getId());
            medicalRecordVO.setMeasureDate(new Date(medicalRecord.getMeasureDateTime()));
            medicalRecordVO.setRecStatus(medicalRecord.getRecStatus());
            medicalRecordVO.setDataSysId(medicalRecord.getDataSysId());

            ((WeightRecordVO) medicalRecordVO).setWeight(medicalRecord.getValue1());
            ((WeightRecordVO) medicalRecordVO).setBMI(medicalRecord.getValue3());
            break;
        }

        return medicalRecordVO;
    }

    private List<MedicalRecordVO> convertToVO(List<MedicalRecord> medicalRecords) {
        List<MedicalRecordVO> medicalRecordVOs = new ArrayList<MedicalRecordVO>();
        for (MedicalRecord medicalRecord : medicalRecords) {
            medicalRecordVOs.add(convertToMedicalRecordVO(medicalRecord));
        }
        return medicalRecordVOs;
    }

    /**
     * Stores the category as its enum value and the demo flag as 1 or 0; noteCategory must be
     * non-null.
     */
    public void insertNote(int medicalRecordId, NoteCategory noteCategory, String noteContent,
            boolean isDemo) {
        MedicalRecordNote medicalRecordNote = new MedicalRecordNote();
        medicalRecordNote.setMedicalRecordId(medicalRecordId);
        medicalRecordNote.setCategory(noteCategory.getValue());
        medicalRecordNote.setContent(noteContent);
        medicalRecordNote.setIsDemo(isDemo ? 1 : 0);
        mMedicalRecordNoteDao.insertMedicalRecordNote(medicalRecordNote);
    }

    /**
     * Joins note contents with CRLF in list order and stops at the first null entry. The nulls
     * padded in by findMedicalRecordNote end the join, so a record with no notes gives an empty
     * string.
     */
    public String findMedicalRecordNoteToString(int medicalRecordId, boolean isDemo) {
        List<MedicalRecordNoteVO> medicalRecordNoteVOs = findMedicalRecordNote(medicalRecordId,
                isDemo);
        StringBuilder sb = new StringBuilder();
        if (!medicalRecordNoteVOs.isEmpty()) {
            Iterator<MedicalRecordNoteVO> iter = medicalRecordNoteVOs.iterator();
            MedicalRecordNoteVO vo = null;
            if (iter.hasNext()) {
                vo = iter.next();
                if (vo == null) {
                    return sb.toString();
                }
            }
            sb.append(vo.getContent());
            while (iter.hasNext()) {
                MedicalRecordNoteVO vo1 = iter.next();
                if (vo1 == null) {
                    return sb.toString();
                }
                sb.append("\r\n");
                sb.append(vo1.getContent());
            }
            return sb.toString();
        } else {
            return sb.toString();
        }
    }

    /**
     * Maps category codes 1 to 4 to Diet, Exercise, InsulinAndPill and Medication, and any other
     * code to Other, then pads with nulls up to four entries. Example: two notes give size 4 with
     * the last two null. Five notes give size 5 with no padding, since the pad count is then
     * negative.
     */
    public List<MedicalRecordNoteVO> findMedicalRecordNote(int medicalRecordId, boolean isDemo) {
        List<MedicalRecordNote> medicalRecordNotes = mMedicalRecordNoteDao
                .findMedicalRecordNoteByMedicalRecordId(String.valueOf(medicalRecordId), isDemo);
        List<MedicalRecordNoteVO> medicalRecordNoteVOs = new ArrayList<MedicalRecordNoteVO>();
        for (MedicalRecordNote medicalRecordNote : medicalRecordNotes) {
            MedicalRecordNoteVO medicalRecordNoteVo = new MedicalRecordNoteVO();
            medicalRecordNoteVo.setMedicalRecordNoteId(medicalRecordNote.getId());
            switch (medicalRecordNote.getCategory()) {
            case 1:
                medicalRecordNoteVo.setNoteCategory(NoteCategory.Diet);
                break;
            case 2:
                medicalRecordNoteVo.setNoteCategory(NoteCategory.Exercise);
                break;
            case 3:
                medicalRecordNoteVo.setNoteCategory(NoteCategory.InsulinAndPill);
                break;
            case 4:
                medicalRecordNoteVo.setNoteCategory(NoteCategory.Medication);
                break;
            default:
                medicalRecordNoteVo.setNoteCategory(NoteCategory.Other);
                break;
            }
            medicalRecordNoteVo.setContent(medicalRecordNote.getContent());
            medicalRecordNoteVOs.add(medicalRecordNoteVo);
        }

        int emptyNoteCount = 4 - medicalRecordNoteVOs.size();
        for (int i = 0; i < emptyNoteCount; i++) {
            medicalRecordNoteVOs.add(null);
        }
        return medicalRecordNoteVOs;
    }
}
