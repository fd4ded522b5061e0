/*
 * Shows one weight target's history full screen in landscape: a header with date range, original
 * and latest weights and progress, plus a horizontally scrolling chart with separate X and Y axis
 * views. The data comes from the parent given to newInstance, either a HistoryFragment (its
 * adapter's selected position) or a DataPager (always index 0). onCreateView binds views, wires
 * listeners and fills the header, but the charts get their data only after the global layout
 * listener sees a measured scroll view width. It then simulates a tap on the month button. From
 * then on the scale buttons switch all three chart views together, and the two scroll views mirror
 * each other.
 */
package com.velveria.tdlink.ws.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveria.interfaces.ScrollViewListener;
import com.velveria.tdlink.ws.R;
import com.velveria.tdlink.ws.constant.TDLinkEnum;
import com.velveria.tdlink.ws.model.MedicalRecord;
import com.velveria.tdlink.ws.model.Target;
import com.velveria.tdlink.ws.util.DateUtils;
import com.velveria.tdlink.ws.util.MedicalRecordUtils;
import com.velveria.tdlink.ws.util.SharePreferencesUtils;
import com.velveria.tdlink.ws.view.HScrollView;
import com.velveria.tdlink.ws.view.HistoryChart;
import com.velveria.tdlink.ws.view.HistoryXAxisChart;
import com.velveria.tdlink.ws.view.HistoryYAxisChart;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class HistoryLandFragment extends FullScreenDialogFragmentBase {
	public static final String TAG = "HistoryLandFragment";
	/**
	 * Held as Object and checked with instanceof; for any other type the header keeps its
	 * placeholder texts and no chart data is set.
	 */
	private Object mParent;
	private TextView mTvDate, mTvOrigTitle, mTvAvgTitle, mTvFinalTitle, mTvOrig, mTvFinal, mTvProg, mTvWeek, mTvMonth, mTvMonth6, mTvYear;
	private TextView mTvUnit;
	private ImageView mIvOrig, mIvAvgTitle;
	/**
	 * The highlighted scale button; null until the first click, which the layout listener triggers
	 * on the month button.
	 */
	private View mPrevSel;
	/**
	 * Unit for every weight string and for the chart and Y axis; chosen in init from preferences.
	 */
	private TDLinkEnum.WeightUnit mUnit;
	
	private HScrollView mHSView, mHSXAxisView;
	private HistoryChart mHChart;
    private HistoryXAxisChart mHXAxisChart;
    private HistoryYAxisChart mHYAxisChart;
    private RelativeLayout mRoot;
    
	/**
	 * The parent is kept in a field, not in the arguments Bundle.
	 */
	public static HistoryLandFragment newInstance(Object parent) {
		HistoryLandFragment f = new HistoryLandFragment();
		f.mParent = parent;
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// attachToRoot is false because the dialog attaches the returned view itself.
		View view = inflater.inflate(R.layout.history_land, container, false);
		// findViews must run first, since setListeners and init dereference every view field it
		// assigns.
		findViews(view);
		setListeners();
		init();
		return view;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Close the landscape view when rotated back to portrait
		if (Configuration.ORIENTATION_PORTRAIT == newConfig.orientation) {
			// dismissAllowingStateLoss does not throw if the state has already been saved, which
			// can be the case during a configuration change.
			dismissAllowingStateLoss();
		}
	}

	private void findViews(View view) {
		mRoot = (RelativeLayout)view.findViewById(R.id.root);
		mTvWeek = (TextView) view.findViewById(R.id.tv_week);
		mTvMonth = (TextView) view.findViewById(R.id.tv_month);
		mTvMonth6 = (TextView) view.findViewById(R.id.tv_month6);
		mTvYear = (TextView) view.findViewById(R.id.tv_year);
		mIvOrig = (ImageView) view.findViewById(R.id.iv_orig);
		mTvDate = (TextView) view.findViewById(R.id.tv_date);
		mTvOrig = (TextView) view.findViewById(R.id.tv_orig);
		mTvFinal = (TextView) view.findViewById(R.id.tv_final);
		mTvProg = (TextView) view.findViewById(R.id.tv_prog);
		mIvAvgTitle = (ImageView) view.findViewById(R.id.iv_avg_title);
		mTvOrigTitle = (TextView) view.findViewById(R.id.tv_orig_title);
		mTvFinalTitle = (TextView) view.findViewById(R.id.tv_final_title);
		mTvAvgTitle = (TextView) view.findViewById(R.id.tv_avg_title);
		mTvUnit = (TextView) view.findViewById(R.id.tv_unit);

		mHSView = (HScrollView) view.findViewById(R.id.hsv);
        mHChart = (HistoryChart) view.findViewById(R.id.hchart);
        
        mHSXAxisView = (HScrollView) view.findViewById(R.id.hsv_xaxis);
        mHXAxisChart = (HistoryXAxisChart) view.findViewById(R.id.h_xaxis_chart);
        mHYAxisChart = (HistoryYAxisChart) view.findViewById(R.id.h_yaxis_chart);
	}

	private void setListeners() {
		// The listener stays registered until the chart's scroll view reports a non-zero width,
		// then removes itself.
		mRoot.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
		mTvWeek.setOnClickListener(mOnClickListener);
		mTvMonth.setOnClickListener(mOnClickListener);
		mTvMonth6.setOnClickListener(mOnClickListener);
		mTvYear.setOnClickListener(mOnClickListener);
		mHSView.setScrollViewListener(mScrollViewListener);
        mHSXAxisView.setScrollViewListener(mScrollViewListener);
        mHChart.setAfterUpdateTarget(mAfterUpdateTarget);
	}
	
	private void init() {
		// Starts as kg; if the WEIGHT_UNIT preference exists and its string form is anything other
		// than "0", lb is used instead.
		mUnit = TDLinkEnum.WeightUnit.kg;
		mTvUnit.setText(R.string.kg);
		if (SharePreferencesUtils.checkSharedPreferencesKey(
            	getActivity(), "WEIGHT_UNIT")) {
        	String strUnit = String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
            		getActivity(), "WEIGHT_UNIT", ""));
        	if (!"0".equals(strUnit)) {
        		mUnit = TDLinkEnum.WeightUnit.lb;
        		mTvUnit.setText(R.string.lb);
        	}
        }
		
		// Placeholder header values; they remain as shown when mParent is neither handled type.
		mIvOrig.setImageResource(R.drawable.rotate90_block2_success);
		mTvDate.setText("");
		mTvOrig.setText(R.string.no_value);
		mTvFinal.setText(R.string.no_value);
		mTvProg.setText(R.string.no_value);
		
		mTvOrigTitle.setText(R.string.original);
		mTvFinalTitle.setText(R.string.final1);
    	mTvAvgTitle.setVisibility(View.GONE);
    	mIvAvgTitle.setVisibility(View.INVISIBLE);
		if (mParent instanceof HistoryFragment) {
			HistoryFragment frag = (HistoryFragment)mParent;
			HistoryFragment.historyAdapter adapter = frag.getAdapter();
			int selPos = adapter.getSelPos();
			// The adapter position is shifted up by one before indexing targets, record lists and
			// averages.
			selPos++;
			if (selPos != -1) {
				Locale locale = getResources().getConfiguration().locale;
				Calendar startCal = Calendar.getInstance();
				// endCal keeps the current time when the target has no end time (0), so an open
				// target's day count runs up to today.
				Calendar endCal = Calendar.getInstance();
		        startCal.setTimeInMillis(frag.getTargets().get(selPos).getStartDateTime());
		        if (0 != frag.getTargets().get(selPos).getEndDateTime()) {
		        	endCal.setTimeInMillis(frag.getTargets().get(selPos).getEndDateTime());
		        }
		        String startDateStr = DateUtils.getDateString(
						getActivity(), locale, startCal.getTime(), false, false);
		        if (0 != frag.getTargets().get(selPos).getEndDateTime()) {
		        	String endDateStr = DateUtils.getDateString(
	        				getActivity(), locale, endCal.getTime(), false, false);
		        	// Closed targets show "start - end"; open ones show "start - " with nothing
		        	// after the dash.
		        	mTvDate.setText(String.format("%s - %s", startDateStr, endDateStr));
		        } else {
		        	mTvDate.setText(String.format("%s - ", startDateStr));
		        }
		        // Element 0 is used as the final value and the last element as the original, so
		        // diff is final minus original: original 80.0 and final 78.5 give -1.5. At least
		        // one record is required, since get(size - 1) on an empty list throws.
		        float diff = (float) (frag.getRecordsList().get(selPos).get(0).getValue1() - 
    					frag.getRecordsList().get(selPos).get(frag.getRecordsList().get(selPos).size() - 1).getValue1());
		        long diffDays = DateUtils.calculateDifferenceDays(startCal.getTime(), endCal.getTime());
		        // A target value of -1 switches to the max/min layout, shows the average row and
		        // puts the average weight into the progress text instead of the change.
		        if (-1 == frag.getTargets().get(selPos).getValue()) {
		        	mIvOrig.setImageResource(R.drawable.rotate90_block2_balance);
		        	mTvOrigTitle.setText(R.string.max);
		    		mTvFinalTitle.setText(R.string.min);
		    		mTvAvgTitle.setVisibility(View.VISIBLE);
		        	mIvAvgTitle.setVisibility(View.VISIBLE);
		        	mTvProg.setText(String.format("%s %s", 
		    				MedicalRecordUtils.getWeightValue(frag.getAvgs().get(selPos), mUnit, getResources()),
	    					(TDLinkEnum.WeightUnit.kg == mUnit)? getString(R.string.kg) : getString(R.string.lb)));
		        } else {
		        	mTvOrigTitle.setText(R.string.original);
		    		mTvFinalTitle.setText(R.string.final1);
		        	mTvAvgTitle.setVisibility(View.GONE);
		        	mIvAvgTitle.setVisibility(View.INVISIBLE);
		        	boolean success = false;
			        // firstValue is the oldest record as ordered here, lastValue the newest (index
			        // 0).
			        double firstValue = frag.getRecordsList().get(selPos).get(frag.getRecordsList().get(selPos).size() - 1).getValue1();
			        double lastValue = frag.getRecordsList().get(selPos).get(0).getValue1();
			        // Starting above the target counts as success once the newest value is at or
			        // below it; otherwise success needs the newest value at or above it. With
			        // target 70 and first 75, a newest value of 69.8 succeeds and 71 fails.
			        if (firstValue > frag.getTargets().get(selPos).getValue()) {
			        	if (lastValue <= frag.getTargets().get(selPos).getValue()) {
			        		success = true;
				        }
			        } else {
			        	if (lastValue >= frag.getTargets().get(selPos).getValue()) {
				        	success = true;
				        }
			        }
			        if (success) {
			        	mIvOrig.setImageResource(R.drawable.rotate90_block2_success);
			        } else {
			        	mIvOrig.setImageResource(R.drawable.rotate90_block2_fail);
			        }
		        	// Builds "<sign><change> <unit>/<days> <days text>"; "+" is added only for a
		        	// positive diff, so no change and losses get no sign here.
		        	mTvProg.setText(String.format("%s%s %s/%d %s", 
		    				(diff > 0)? "+" : "", 
		    				MedicalRecordUtils.getWeightValue(diff, mUnit, getResources()),
		    				(TDLinkEnum.WeightUnit.kg == mUnit)? getString(R.string.kg) : getString(R.string.lb),
		    				diffDays, getString(R.string.days)));
		        }
		        // Original is the last list element and final is element 0, matching the order
		        // used for diff above.
		        mTvOrig.setText(String.format("%s %s", 
		    			MedicalRecordUtils.getWeightValue(frag.getRecordsList().get(selPos).get(frag.getRecordsList().get(selPos).size() - 1).getValue1(), mUnit, getResources()),
		    			(TDLinkEnum.WeightUnit.kg == mUnit)? getString(R.string.kg) : getString(R.string.lb)));
		        mTvFinal.setText(String.format("%s %s", 
		    			MedicalRecordUtils.getWeightValue(frag.getRecordsList().get(selPos).get(0).getValue1(), mUnit, getResources()),
		    			(TDLinkEnum.WeightUnit.kg == mUnit)? getString(R.string.kg) : getString(R.string.lb)));
			}
		} else if (mParent instanceof DataPager) {
			DataPager frag = (DataPager)mParent;
			// A DataPager always shows its first target, so the -1 check below always passes.
			int selPos = 0;
			if (selPos != -1) {
				Locale locale = getResources().getConfiguration().locale;
				Calendar startCal = Calendar.getInstance();
				Calendar endCal = Calendar.getInstance();
		        startCal.setTimeInMillis(frag.getTargets().get(selPos).getStartDateTime());
		        if (0 != frag.getTargets().get(selPos).getEndDateTime()) {
		        	endCal.setTimeInMillis(frag.getTargets().get(selPos).getEndDateTime());
		        }
		        String startDateStr = DateUtils.getDateString(
						getActivity(), locale, startCal.getTime(), false, false);
		        // Only the start date is shown here, without a range.
		        mTvDate.setText(startDateStr);
		        mIvOrig.setImageResource(R.drawable.rotate90_block2_doing);
	        	// Remaining distance is target minus newest record, or target minus 0 when there
	        	// are no records: target 70 and newest 72.5 give -2.5, shown without "+".
	        	float diff = (float) (frag.getTargets().get(selPos).getValue() - 
	        			((frag.getRecordsList().get(selPos).size() == 0)? 
	            				0.0f : frag.getRecordsList().get(selPos).get(0).getValue1()));
		        String progStr = String.format(
		        		getString(R.string.to_reach), 
		        		(diff > 0)? "+" : "", 
						MedicalRecordUtils.getWeightValue(diff, mUnit, getResources()),
						(TDLinkEnum.WeightUnit.kg == mUnit)? getString(R.string.kg) : getString(R.string.lb));
		        mTvProg.setText(progStr);
		        // With an empty list the no_value text is still followed by the unit string.
		        mTvOrig.setText(
	        			String.format(
	        					"%s %s", 
		            			(frag.getRecordsList().get(selPos).size() == 0)? 
		            					getString(R.string.no_value) : 
		            				MedicalRecordUtils.getWeightValue(frag.getRecordsList().get(selPos).get(frag.getRecordsList().get(selPos).size() - 1).getValue1(), mUnit, getResources()), 
		            			    (TDLinkEnum.WeightUnit.kg == mUnit)? getString(R.string.kg) : getString(R.string.lb))
		        );
		        mTvFinal.setText(
	        			String.format("%s %s", 
		            			(frag.getRecordsList().get(selPos).size() == 0)? 
		            					getString(R.string.no_value) : 
		            				MedicalRecordUtils.getWeightValue(frag.getRecordsList().get(selPos).get(0).getValue1(), mUnit, getResources()), 
		            			    (TDLinkEnum.WeightUnit.kg == mUnit)? getString(R.string.kg) : getString(R.string.lb)));
			}
		}
	}
	
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			// Waits for a measured width because setWidthInOnePage needs real pixel widths;
			// removing the listener stops later layout passes from resetting the chart data.
			if (mHSView != null && mHSView.getWidth() > 0) {
				ViewTreeObserver obs = mRoot.getViewTreeObserver();
	            obs.removeGlobalOnLayoutListener(mGlobalLayoutListener);
	            
	            if (mParent instanceof HistoryFragment) {
	            	HistoryFragment frag = (HistoryFragment)mParent;
	            	HistoryFragment.historyAdapter adapter = frag.getAdapter();
	            	int selPos = adapter.getSelPos();
		        	// Same one-step shift as in init, so header and chart read the same target.
		        	selPos++;
					mHChart.setUnit(mUnit);
					// The charts take the averaged record list, while the header above uses the
					// raw records list.
					mHChart.setData(frag.getTargets().get(selPos), frag.getAvgRecordsList().get(selPos));
					mHChart.setWidthInOnePage(mHSView.getWidth());
					mHXAxisChart.setData(frag.getTargets().get(selPos), frag.getAvgRecordsList().get(selPos));
					mHXAxisChart.setWidthInOnePage(mHSXAxisView.getWidth());
					mHYAxisChart.setUnit(mUnit);
					mHYAxisChart.setData(frag.getAvgRecordsList().get(selPos));
	            } else if (mParent instanceof DataPager) {
	            	DataPager frag = (DataPager)mParent;
		        	int selPos = 0;
					mHChart.setUnit(mUnit);
					mHChart.setData(frag.getTargets().get(selPos), frag.getAvgRecordsList().get(selPos));
					mHChart.setWidthInOnePage(mHSView.getWidth());
					mHXAxisChart.setData(frag.getTargets().get(selPos), frag.getAvgRecordsList().get(selPos));
					mHXAxisChart.setWidthInOnePage(mHSXAxisView.getWidth());
					mHYAxisChart.setUnit(mUnit);
					mHYAxisChart.setData(frag.getAvgRecordsList().get(selPos));
	            }
	            // Triggers the click handler once the data is in place, highlighting the month
	            // button and applying the month scale to all three charts.
	            mTvMonth.performClick();
			}	
		}
	};
	
	private HistoryChart.AfterUpdateTarget mAfterUpdateTarget = new HistoryChart.AfterUpdateTarget() {
		@Override
		public void xPosChanged(float xPos) {
            // Converts the chart's x position to an offset from the axis scroll view's left edge:
            // xPos 500 with left 40 scrolls to 460.
            int posLen = (int)xPos - mHSXAxisView.getLeft();
            mHSXAxisView.smoothScrollTo(posLen, 0);
		}
    };
    
    private ScrollViewListener mScrollViewListener = new ScrollViewListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning false leaves touch events unconsumed, so the scroll views keep scrolling
			// normally.
			return false;
		}
		
		@Override
		public void onScrollChanged(View view, int x, int y, int oldx, int oldy) {
			// Each scroll view copies its position to the other. View.scrollTo reports a scroll
			// change only when the position really changes, so the echo ends once both hold the
			// same offset.
			switch (view.getId()) {
			case R.id.hsv_xaxis:
				mHSView.scrollTo(x, y);
				break;
			case R.id.hsv:
				mHSXAxisView.scrollTo(x, y);
				break;
			}
        }
	};
	
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A second click on the highlighted button does nothing; the scale changes only when
			// another button is picked.
			if (mPrevSel == null || mPrevSel.getId() != v.getId()) {
				if (mPrevSel != null) {
					mPrevSel.setBackgroundResource(android.R.color.transparent);
				}
				v.setBackgroundResource(R.drawable.rotate90_selected);
				mPrevSel = v;
				
				switch (v.getId()) {
				case R.id.tv_week:
					mHChart.setScaleDay(TDLinkEnum.ScaleDay.Week);
					mHXAxisChart.setScaleDay(TDLinkEnum.ScaleDay.Week);
					// The Y axis also takes the chart's current target when it rescales.
					mHYAxisChart.setScaleDay(TDLinkEnum.ScaleDay.Week, mHChart.getTarget());
					break;
				// Any id without a case of its own also gets the month scale.
				case R.id.tv_month:
				default:
					mHChart.setScaleDay(TDLinkEnum.ScaleDay.Month);
					mHXAxisChart.setScaleDay(TDLinkEnum.ScaleDay.Month);
					mHYAxisChart.setScaleDay(TDLinkEnum.ScaleDay.Month, mHChart.getTarget());
					break;
				case R.id.tv_month6:
					mHChart.setScaleDay(TDLinkEnum.ScaleDay.Month6);
					mHXAxisChart.setScaleDay(TDLinkEnum.ScaleDay.Month6);
					mHYAxisChart.setScaleDay(TDLinkEnum.ScaleDay.Month6, mHChart.getTarget());
					break;
				case R.id.tv_year:
					mHChart.setScaleDay(TDLinkEnum.ScaleDay.Year);
					mHXAxisChart.setScaleDay(TDLinkEnum.ScaleDay.Year);
					mHYAxisChart.setScaleDay(TDLinkEnum.ScaleDay.Year, mHChart.getTarget());
					break;
				}
			}
		}
	};
}
