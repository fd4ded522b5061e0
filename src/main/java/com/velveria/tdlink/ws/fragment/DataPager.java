/*
 * Hosts a horizontal pager of body-weight records with a blank page at each end, and serves the
 * record, note-count, target and averaged-record data that its pages read back from it.
 * onCreateView opens the database and services first, then binds the pager and builds the adapter
 * from the loaded records, so the data getters depend on that order. Records are loaded once per
 * view creation, while note counts, targets and both per-target lists are built on first request
 * and cached in fields. Page changes push selection off the blank edge pages and clear focus from
 * a page's notes field while scrolling.
 */
package com.velveria.tdlink.ws.fragment;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeasurementType;
import com.velveria.tdlink.ws.R;
import com.velveria.tdlink.ws.constant.TDLinkEnum.ScaleDay;
import com.velveria.tdlink.ws.model.MedicalRecord;
import com.velveria.tdlink.ws.model.Target;
import com.velveria.tdlink.ws.service.DataService;
import com.velveria.tdlink.ws.service.TargetService;
import com.velveria.tdlink.ws.util.DateUtils;
import com.velveria.tdlink.ws.util.DbHelper;
import com.velveria.tdlink.ws.util.SharePreferencesUtils;
import com.velveria.tdlink.ws.view.HViewPager;
import com.velveria.tdlink.ws.widget.edittext.LinedEditText;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DataPager extends Fragment {
	
	public static final String TAG = "DataPager";
	private HViewPager mPager;
	private DataPagerAdapter mAdapter;
	private List<MedicalRecord> mRecords;
	private List<List<MedicalRecord>> mRecordsList;
	private List<Target> mTargets;
	private List<List<List<MedicalRecord>>> mAvgRecordsList;
	private List<Integer> mNoteCounts;
	private boolean mIsDemo;
	private DbHelper mDbHelper;
	private SQLiteDatabase mDb;
	private DataService mDataService;
	protected TargetService mTargetService;

	public static DataPager newInstance() {
		return new DataPager();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.data_pager, container, false);
		
		// Must run before setViewPager, which queries mDataService for the records that size the
		// adapter.
		setInstance();
		
		findViews(view);
		setListeners();
		setViewPager();
		return view;
	}
	
	private void findViews (View view) {
		mPager = (HViewPager) view.findViewById(R.id.pager);
	}
	
	private void setListeners () {
		mPager.setOnPageChangeListener(mPagerOnPageChangeListener);
	}
	
	private void setViewPager () {
		mRecords = mDataService.findMedicalRecordByType(MeasurementType.BodyWeight, mIsDemo);
		// One extra empty page on each side of the records
		int pages = mRecords == null ? 0 : mRecords.size();
		pages += 2;
		
		mAdapter = new DataPagerAdapter(getChildFragmentManager(), pages);
		mPager.setAdapter(mAdapter);
		// Opens on the last record page: with 5 records there are 7 pages (0 to 6) and page 5 is
		// shown. With no records there are 2 blank pages and page 0 is shown.
		mPager.setCurrentItem(mAdapter.getCount() - 2);
	}
	
	/**
	 * FragmentStatePagerAdapter saves the state of pages that leave range instead of keeping their
	 * fragments, so pages are rebuilt through getItem when they come back.
	 */
	private class DataPagerAdapter extends FragmentStatePagerAdapter {
		private static final String TAG = "DataPagerAdapter";
		private int mPages;
		
		public DataPagerAdapter(FragmentManager fm, int pages) {
			super(fm);
			this.mPages = pages;
		}

		@Override
		public int getCount() {
			return this.mPages;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			
			// Positions 0 and mPages-1 yield blank fragments. Every other position gets a
			// DataFragment built from this pager, its position and the record count.
			if (position == getCount() - 1 || position == 0) {
				fragment = EmptyFragment.newInstance();
			} else {
				// mPages - 2 is the number of records, because two of the pages are blank.
				fragment = DataFragment.newInstance(DataPager.this, position, mPages - 2);
			}
			
			return fragment;
		}
		
	}
	
	private OnPageChangeListener mPagerOnPageChangeListener = new OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			int pages = mPager.getAdapter().getCount();
			// Looks up the notes view by a tag formed from "Notes" and the page position, so a
			// page only responds if it tagged its field that way. A view that is not found is
			// skipped.
			if (pages > 2 && position != 0 && position != pages - 1) {
				LinedEditText notes = (LinedEditText) mPager.findViewWithTag("Notes" + position);
				if (notes != null) {					
					notes.clearFocus();
				}
			}
		}

		@Override
		public void onPageSelected(int position) {
			// Keep the empty edge pages from staying selected
			int pages = mPager.getAdapter().getCount();
			// With only the two blank pages there is nowhere to move, so no redirect is made.
			// Otherwise selecting page 0 jumps to page 1, and selecting the last page jumps to the
			// one before it.
			if (pages > 2) {
				if (position == 0) {
					mPager.setCurrentItem(position + 1);
				} else if (position == pages - 1) {
					mPager.setCurrentItem(position - 1);
				}
			}
		}
		
	};
	
	private void setInstance () {
		// Boolean.valueOf on the stored value's string form turns demo mode on only for "true",
		// ignoring case. The default is false.
		mIsDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "DEMO_MODE", false).toString());
		mDbHelper = DbHelper.getDbHelper(this.getActivity());
		// Both services are built on this one open database handle and carry the demo flag read
		// above.
		mDb = mDbHelper.openDb();
		mDataService = DataService.newInstance(mDb, mIsDemo);
		mTargetService = TargetService.newInstance(mDb, mIsDemo);
	}
	
	public HViewPager getPager () {
		return mPager;
	}
	
	public List<MedicalRecord> getRecords () {
		return mRecords;
	}
	
	/**
	 * On first call, builds one note count per record with one query each and caches them in
	 * record order. Returns null while mRecords is null.
	 */
	public List<Integer> getNoteCounts () {
		if (mNoteCounts == null && mRecords != null) {
			mNoteCounts = new ArrayList<Integer>();
			for (MedicalRecord rec : mRecords) {				
				mNoteCounts.add(mDataService.findMedicalRecordNoteCount(rec.getId(), mIsDemo));
			}
		}
		return mNoteCounts;
	}
	
	/**
	 * Returns false and stores nothing when position lies outside the cached counts. For example,
	 * with 3 records, position 3 is rejected.
	 */
	public boolean setNoteCount (int position, int count) {
		boolean changed = false;
		if (getNoteCounts().size() > position) {
			mNoteCounts.set(position, count);
			changed = true;
		}

		return changed;
	}
	
	/**
	 * Indexes mRecords directly, so an index outside the list throws.
	 */
	public MedicalRecord getRecord (int position) {
		return mRecords.get(position);
	}
	
	/**
	 * Loads all targets once, with no filter arguments, and caches them.
	 */
	public List<Target> getTargets (){
		if (mTargets == null) {
			mTargets = mTargetService.findTarget(null, null, mIsDemo);
		}
		
		return mTargets;
	}
	
	/**
	 * Reads mTargets directly rather than through getTargets. If the targets were not loaded yet,
	 * this caches an empty list and keeps returning it.
	 */
	public List<List<MedicalRecord>> getRecordsList () {
		if (mRecordsList == null) {
			mRecordsList = new ArrayList<List<MedicalRecord>>();
			
			if (mTargets != null && mTargets.size() > 0) {
				Calendar startCal = Calendar.getInstance();
				Calendar endCal = Calendar.getInstance();
				for (int i = 0; i < mTargets.size(); i++) {
					startCal.setTimeInMillis(mTargets.get(i).getStartDateTime());
					// A zero end time marks an open target. Its query then gets a null end, and
					// endCal is not used for that target.
					if (mTargets.get(i).getEndDateTime() != 0) {
						endCal.setTimeInMillis(mTargets.get(i).getEndDateTime());
					}
					List<MedicalRecord> medicalRecords = mDataService.findMedicalRecordByDate(MeasurementType.BodyWeight, startCal.getTime(), mTargets.get(i).getEndDateTime() != 0 ? endCal.getTime() : null, mIsDemo);
					mRecordsList.add(medicalRecords);
				}
			}
		}
		
		return mRecordsList;
	}
	
	/**
	 * For each target in target order, produces four averaged lists: week, month, six months and
	 * year. Like getRecordsList, it needs getTargets to have run first, or it caches an empty
	 * list.
	 */
	public List<List<List<MedicalRecord>>> getAvgRecordsList () {
		if (mAvgRecordsList == null) {
			mAvgRecordsList = new ArrayList<List<List<MedicalRecord>>>();
			
			if (mTargets != null && mTargets.size() > 0) {
				Calendar startCal = Calendar.getInstance();
				Calendar endCal = Calendar.getInstance();
				for (int i = 0; i < mTargets.size(); i++) {
					startCal.setTimeInMillis(mTargets.get(i).getStartDateTime());
					if (mTargets.get(i).getEndDateTime() != 0) {
						endCal.setTimeInMillis(mTargets.get(i).getEndDateTime());
					} else {
						// An open target measures its windows back from the current time, though
						// its queries still get a null end.
						endCal = Calendar.getInstance();
					}
					List<List<MedicalRecord>> medicalRecordsList = new ArrayList<List<MedicalRecord>>();
					List<MedicalRecord> medicalRecords = null;					
					
					// Overwrites the target start. Each window runs back from the start of
					// endCal's day, e.g. an end at 15:30 gives a start at 00:00 seven days
					// earlier.
					startCal.setTime(DateUtils.getDayBeginToDateObj(endCal.getTime()));
					startCal.add(Calendar.DATE, -7);
					medicalRecords = mDataService.findAvgMedicalRecordByDate(getActivity(), ScaleDay.Week, MeasurementType.BodyWeight, startCal.getTime(), mTargets.get(i).getEndDateTime() != 0 ? endCal.getTime() : null, mIsDemo);
					medicalRecordsList.add(medicalRecords);
					
					startCal.setTime(DateUtils.getDayBeginToDateObj(endCal.getTime()));
					// Each window restarts from the start of endCal's day, so the windows overlap
					// rather than chain. The month window starts one calendar month before that
					// day's 00:00, and the year window one year before it.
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
		
		return mAvgRecordsList;
	}
}
