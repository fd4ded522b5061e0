/*
 * On creation, loads the body-weight records and targets, and precomputes per target the records
 * in its date range, their mean value and four averaged windows (week, month, six months, year).
 * Index i of mRecordsList, mAvgs and mAvgRecordsList always refers to target i of mTargets.
 * Subclasses can call init(true) to reload only when demo mode or the target count has changed,
 * and read the results through the getters. Static helpers format a weight value as text in kg or
 * lb.
 */
package com.velveria.tdlink.ws.fragment;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.GenderType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeasurementType;
import com.velveria.tdlink.ws.constant.TDLinkEnum.ScaleDay;
import com.velveria.tdlink.ws.constant.TDLinkEnum.WeightUnit;
import com.velveria.tdlink.ws.model.MedicalRecord;
import com.velveria.tdlink.ws.model.Target;
import com.velveria.tdlink.ws.service.DataService;
import com.velveria.tdlink.ws.service.TargetService;
import com.velveria.tdlink.ws.util.DateUtils;
import com.velveria.tdlink.ws.util.DbHelper;
import com.velveria.tdlink.ws.util.MathUtils;
import com.velveria.tdlink.ws.util.MedicalRecordUtils;
import com.velveria.tdlink.ws.util.SharePreferencesUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class DataPagerBase extends Fragment {
	
	protected List<MedicalRecord> mRecords;
	protected List<Float> mAvgs;
	protected boolean mIsDemo;
	protected DataService mDataService;
	protected TargetService mTargetService;
	protected List<List<MedicalRecord>> mRecordsList;
	protected List<List<List<MedicalRecord>>> mAvgRecordsList;
	protected double mMoistureContent;
	protected double mMuscleRatio;
	protected double mSkeletonWeight;
	protected int mAge;
	protected int mHeight;
	protected GenderType mGender;
	protected int mBmr;
	protected int mUser;
	protected WeightUnit mUnit;
	protected List<Target> mTargets;
	
	
	protected Locale mLocale;
	
	private DbHelper mDbHelper;
	private SQLiteDatabase mDb;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		// setInstance must run before init, because init queries mTargetService before it rebuilds
		// the services itself.
		setInstance();
		init(false);
	}

	private void setInstance() {
		mIsDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "DEMO_MODE", false).toString());
		mDbHelper = DbHelper.getDbHelper(this.getActivity());
		mDb = mDbHelper.openDb();
		mDataService = DataService.newInstance(mDb, mIsDemo);
		mTargetService = TargetService.newInstance(mDb, mIsDemo);
	}
	
	/**
	 * Arithmetic mean of value1 over the records, or 0 for a null or empty list. For example,
	 * values 70.0 and 72.0 give 71.0.
	 */
	private float calculateAvg (List<MedicalRecord> records) {
		float avg = 0;
		if (records == null || records.size() <= 0) {
			return avg;
		}
		
		for (MedicalRecord record : records) {			
			avg += record.getValue1();
		}
		avg = avg / records.size();
		return avg;
	}
	
	/**
	 * With onlyIfChanged true, mTargets must already be loaded. A change to the targets that keeps
	 * their count the same is not detected.
	 */
	protected void init (boolean onlyIfChanged) {
		mLocale = getResources().getConfiguration().locale;
		mUnit = WeightUnit.kg;
		if (SharePreferencesUtils.checkSharedPreferencesKey(this.getActivity(), "WEIGHT_UNIT")) {
			String strUnit = String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(this.getActivity(), "WEIGHT_UNIT", ""));
			// Any stored unit other than "0" selects pounds. Without the key, the unit stays kg.
			if (!"0".equals(strUnit)) {
				mUnit = WeightUnit.lb;
			} else {
				mUnit = WeightUnit.kg;
			}
		}
		
		// Reload only on first call, or when demo mode or the number of targets changed
		boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "DEMO_MODE", false).toString());
		// Uses the demo flag from the last load, so it counts targets in the same data set that
		// mTargets came from.
		List<Target> currentTargets = mTargetService.findTarget(null, null, mIsDemo);
		if (onlyIfChanged && mIsDemo == isDemo && currentTargets.size() == mTargets.size()) {
			return;
		}
		
		// Rebuilds the database handle and services so they pick up a changed demo flag before
		// reloading.
		setInstance();
		
		mTargets = mTargetService.findTarget(null, null, mIsDemo);
		mRecords = mDataService.findMedicalRecordByType(MeasurementType.BodyWeight, mIsDemo);
		
		// Fresh lists are built on each reload. References that the getters returned earlier keep
		// the old data.
		mAvgs = new ArrayList<Float>();
		mRecordsList = new ArrayList<List<MedicalRecord>>();
		mAvgRecordsList = new ArrayList<List<List<MedicalRecord>>>();
		if (mTargets != null && mTargets.size() > 0) {
			Calendar startCal = Calendar.getInstance();
			Calendar endCal = Calendar.getInstance();
			for (int i = 0; i < mTargets.size(); i++) {
				startCal.setTimeInMillis(mTargets.get(i).getStartDateTime());
				// A zero end time means the target is still open. Its range query then gets a null
				// end, and the averaged windows are measured back from now.
				if (mTargets.get(i).getEndDateTime() != 0) {
					endCal.setTimeInMillis(mTargets.get(i).getEndDateTime());
				} else {
					endCal = Calendar.getInstance();
				}
				List<MedicalRecord> medicalRecords = mDataService.findMedicalRecordByDate(MeasurementType.BodyWeight, startCal.getTime(), mTargets.get(i).getEndDateTime() != 0 ? endCal.getTime() : null, mIsDemo);
				mRecordsList.add(medicalRecords);
				// Mean of this target's records, or 0 when it has none.
				mAvgs.add(calculateAvg(medicalRecords));
				
				
				List<List<MedicalRecord>> medicalRecordsList = new ArrayList<List<MedicalRecord>>();
				
				// Same four windows as in DataPager: one week, one month, six months and one year
				// back from the start of endCal's day.
				startCal.setTime(DateUtils.getDayBeginToDateObj(endCal.getTime()));
				startCal.add(Calendar.DATE, -7);
				medicalRecords = mDataService.findAvgMedicalRecordByDate(getActivity(), ScaleDay.Week, MeasurementType.BodyWeight, startCal.getTime(), mTargets.get(i).getEndDateTime() != 0 ? endCal.getTime() : null, mIsDemo);
				medicalRecordsList.add(medicalRecords);
				
				startCal.setTime(DateUtils.getDayBeginToDateObj(endCal.getTime()));
				startCal.add(Calendar.MONTH, -1);
				medicalRecords = mDataService.findAvgMedicalRecordByDate(getActivity(), ScaleDay.Month, MeasurementType.BodyWeight, startCal.getTime(), mTargets.get(i).getEndDateTime() != 0 ? endCal.getTime() : null, mIsDemo);
				medicalRecordsList.add(medicalRecords);
				
				startCal.setTime(DateUtils.getDayBeginToDateObj(endCal.getTime()));
				startCal.add(Calendar.MONTH, -6);
				medicalRecords = mDataService.findAvgMedicalRecordByDate(getActivity(), ScaleDay.Month6, MeasurementType.BodyWeight, startCal.getTime(), mTargets.get(i).getEndDateTime() != 0 ? endCal.getTime() : null, mIsDemo);
				medicalRecordsList.add(medicalRecords);
				
				startCal.setTime(DateUtils.getDayBeginToDateObj(endCal.getTime()));
				startCal.add(Calendar.YEAR, -1);
				medicalRecords = mDataService.findAvgMedicalRecordByDate(getActivity(), ScaleDay.Year, MeasurementType.BodyWeight, startCal.getTime(), mTargets.get(i).getEndDateTime() != 0 ? endCal.getTime() : null, mIsDemo);
				medicalRecordsList.add(medicalRecords);
				
				mAvgRecordsList.add(medicalRecordsList);
			}
		}
	}
	
	protected List<Target> getTargets () {
		return mTargets;
	}
	
	protected List<Float> getAvgs () {
		return mAvgs;
	}
	
	/**
	 * kg values are formatted with the pattern "##0.0". lb values are converted from kg first and
	 * formatted with "#0.0".
	 */
	public static String defineWSRecordText(WeightUnit unit, double value) {	
		String recordText = "";
		switch (unit) {
		case kg:
			recordText = MathUtils.convertValueToString(value, "##0.0");
			break;
		case lb:
			recordText = MathUtils.convertValueToString(MedicalRecordUtils.convertKgToLb(value), "#0.0");
			break;
		}
		return recordText;
	}
	
	/**
	 * Only BodyWeight has a text form; every other measurement type returns an empty string.
	 */
	public static String defineRecordText(WeightUnit unit, MeasurementType type, double value) {	
		String recordText = "";
		switch (type) {
		case BodyWeight:
			recordText = defineWSRecordText(unit, value);
			break;
		default:
			break;
		}
		return recordText;		
	}
	
	/**
	 * Returns the list built by the last init, not a copy.
	 */
	public List<List<MedicalRecord>> getRecordsList () {
		return mRecordsList;
	}
	
	public List<List<List<MedicalRecord>>> getAvgRecordsList () {
		return mAvgRecordsList;
	}
}
