package com.velveria.tdlink.ws.widget.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.velveria.tdlink.ws.R;
import com.velveria.tdlink.ws.constant.TDLinkEnum;
import com.velveria.tdlink.ws.util.MathUtils;
import com.velveria.tdlink.ws.util.MedicalRecordUtils;
import com.velveria.tdlink.ws.widget.wheel.OnWheelClickedListener;
import com.velveria.tdlink.ws.widget.wheel.OnWheelScrollListener;
import com.velveria.tdlink.ws.widget.wheel.WheelView;
import com.velveria.tdlink.ws.widget.wheel.adapter.AbstractWheelTextAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * <h1>BPWheelButton.java</h1> <br>
 * Display two WheelView (wv_1, wv_2) to set each value<br>
 *
 * @className com.velveria.tdlink.ws.widget.actionsheet.BPWheelButton
 */

public class BPWheelButton extends EditText {
	/** The target value to be set (Start value) */
	private static int WHEEL_TARGET_MIN_VALUE = 80;
	/** The target value to be set (End value) */
	private static int WHEEL_TARGET_MAX_VALUE = 300;
	/** Value span (Interval value) */
	private static final int WHEEL_TARGET_VALUE_INTERVAL = 10;
	
	private double mCurrentMinValue;
	private double mCurrentMaxValue;
	private boolean mIsKpa;
	
	private double mTargetMinValue;
	private double mTargetMaxValue;
	private double mTargetValueInterval;
	
	private WheelView mPicker;
	private WheelView mPicker2;
	private ResultListener mResult;
	private Dialog dialog;
	private List<String> mmhgList;
	private List<String> kpaList;
	
	public BPWheelButton(Context context) {
		super(context);
		
		// A non-focusable EditText never starts editing, so a tap reaches the click listener and
		// opens the sheet.
		setFocusable(false);
		setFocusableInTouchMode(false);
		setOnClickListener(mOnClickListener);
		
		bpWheelBtn = this;
	}
	
	public BPWheelButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setFocusable(false);
		setFocusableInTouchMode(false);
		setOnClickListener(mOnClickListener);
		
		bpWheelBtn = this;
	}
	
	public BPWheelButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		setFocusable(false);
		setFocusableInTouchMode(false);
		setOnClickListener(mOnClickListener);
		
		bpWheelBtn = this;
	}
	
	public void setOnResultListener(ResultListener result) {
		mResult = result;
	}
	
	public void DismissDialog() {
		if (dialog != null)
			dialog.dismiss();
	}
	
	private BPWheelButton bpWheelBtn;
	
	/**
	 * The point of this function is that the Wheel value (include min & max), <br>
	 * and according to isKpa to display the correct Wheel value. <br>
	 * 
	 * @note Important !!! <br>
	 *       The upper wheel shows an exclusive limit ("less than"), <br>
	 *       so the max value is increased by 1
	 * @param isKpa
	 *           - TRUE = change to kpa, FALSE = mmHg
	 * @param isDia
	 *           - TRUE = DIA, FALSE = SYS
	 * 
	 * */
	public void setCurrentValues(double minValue, double maxValue, boolean isKpa, boolean isDia) {
		mIsKpa = isKpa;
		
		mCurrentMinValue = minValue;
		// The upper wheel reads as "less than", so a stored max of 139 is kept as 140 to select
		// the "140" item. The click handler subtracts the 1 again.
		mCurrentMaxValue = maxValue + 1;
		
		if (isKpa) {
			mCurrentMinValue = MedicalRecordUtils.convertMmhgToKpa(mCurrentMinValue);
			mCurrentMaxValue = MedicalRecordUtils.convertMmhgToKpa(mCurrentMaxValue);
		}
		
		/* ========== Convert Wheel Target Value ========== */
		if (isDia)
		{
			// These fields are static, so the range picked here applies to every instance.
			// initValueList reads them when the sheet next opens.
			WHEEL_TARGET_MIN_VALUE = 50;
			WHEEL_TARGET_MAX_VALUE = 270;
		} else {
			WHEEL_TARGET_MIN_VALUE = 80;
			WHEEL_TARGET_MAX_VALUE = 300;
		}
		
		mTargetMinValue = WHEEL_TARGET_MIN_VALUE;
		mTargetMaxValue = WHEEL_TARGET_MAX_VALUE;
		mTargetValueInterval = WHEEL_TARGET_VALUE_INTERVAL;
		
		if (mIsKpa) {
			mTargetMinValue = MedicalRecordUtils.convertMmhgToKpa(mTargetMinValue);
			mTargetMaxValue = MedicalRecordUtils.convertMmhgToKpa(mTargetMaxValue);
			mTargetValueInterval = MedicalRecordUtils.convertMmhgToKpa(mTargetValueInterval);
		}
	}
	
	private OnClickListener mOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			showActionSheet(v);
		}
	};
	
	private void showActionSheet(View v) {
		
		// The dialog and its wheels are created once and reused on later opens.
		if (dialog == null) {
			dialog = new Dialog(v.getContext(), R.style.Theme_ActionSheet);
			dialog.setContentView(R.layout.actionsheet_wheel_2);
			dialog.setOnDismissListener(dialogOnDismissListener);
			dialog.setCanceledOnTouchOutside(true);
		}
		
		// Gives the listener a chance to call setCurrentValues before the wheels are rebuilt.
		if (mResult != null)
			mResult.onUpdateCurrentValue(bpWheelBtn);
		
		if ((mPicker != null) && (mPicker2 != null))
		{
			// Clearing the adapters makes initPicker2 preselect from mCurrentMaxValue rather than
			// from the last selection.
			mPicker.setViewAdapter(null);
			mPicker2.setViewAdapter(null);
		}
		
		initPicker();
		
		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogGrowBottom;
		dialog.show();
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
	private void initPicker() {
		mPicker = (WheelView) dialog.findViewById(R.id.wv_1);
		mPicker.setCenterRectText(getContext().getResources().getString(R.string.min), (int) getTextSize());
		mPicker.setTextAlign(TDLinkEnum.Alignment.Right);
		
		/* ========== Initial the mmHg & kPa List ========== */
		initValueList();
		
		// The lower wheel starts at list index 0 and drops the last value, so an upper value above
		// it always exists. A lower wheel position therefore equals its index in the full list.
		BPAdapter pickerAdapter = newWheelPicker(mIsKpa ? kpaList : mmhgList, 0, true);
		mPicker.setViewAdapter(pickerAdapter);
		mPicker.setVisibleItems(5);
		mPicker.setCurrentItem(0);
		
		if (pickerAdapter.getItemsCount() > 0)
		{
			// The current min is preselected only if it is within range and matches a list entry
			// exactly. Otherwise the first item stays selected.
			if (mCurrentMinValue >= mTargetMinValue) {
				// The format must match initValueList's formatting, because matching is done by
				// string equality.
				String strCurrentMinValue = MathUtils.convertValueToString(mCurrentMinValue, (mIsKpa ? "#0.0" : "###"));
				if (pickerAdapter.indexOf(strCurrentMinValue) != -1)
					mPicker.setCurrentItem(pickerAdapter.indexOf(strCurrentMinValue));
			}
			
			int pos = mPicker.getCurrentItem();
            // Uses the full list directly because the lower wheel's positions equal full-list
            // indexes.
            initPicker2(mIsKpa ? MathUtils.convertStringToValue(kpaList.get(pos)) : MathUtils.convertStringToValue(mmhgList.get(pos)));
		}
		
		// The wheels are reused, so listeners are attached only on the first open to avoid
		// duplicates.
		if (mPicker.getClickingListeners().size() <= 0) {
			mPicker.addClickingListener(mPickerOnWheelClickedListener);
			mPicker.addScrollingListener(mPickerOnWheelScrollListener);
		}
	}
	
	private void initPicker2(double pickerSelValue) {
		mPicker2 = (WheelView) dialog.findViewById(R.id.wv_2);
		mPicker2.setCenterRectText(getContext().getResources().getString(R.string.less_than), (int) getTextSize());
		mPicker2.setTextAlign(TDLinkEnum.Alignment.Right);
		
		String strOldPicker2Value;
		// Keeps the previous upper selection when the wheel is rebuilt after a lower-wheel scroll.
		// With no adapter yet, the current max is used instead.
		BPAdapter pickerAdapter = (BPAdapter) mPicker2.getViewAdapter();
		if (pickerAdapter != null)
			strOldPicker2Value = pickerAdapter.getItemText(mPicker2.getCurrentItem()).toString();
		else
			strOldPicker2Value = MathUtils.convertValueToString(mCurrentMaxValue, mIsKpa ? "#0.0" : "###");
		
		pickerAdapter = newWheelPicker(mIsKpa ? kpaList : mmhgList, pickerSelValue, false);
		mPicker2.setViewAdapter(pickerAdapter);
		mPicker2.setVisibleItems(5);
		mPicker2.setCurrentItem(0);
		
		if (pickerAdapter.getItemsCount() > 0) {
			if (pickerAdapter.indexOf(strOldPicker2Value) != -1)
				mPicker2.setCurrentItem(pickerAdapter.indexOf(strOldPicker2Value));
		}
		
		if (mPicker2.getClickingListeners().size() <= 0) {
			mPicker2.addClickingListener(mPickerOnWheelClickedListener);
			mPicker2.addScrollingListener(mPickerOnWheelScrollListener);
		}
	}
	
	private BPAdapter newWheelPicker(List<String> values, double minValue, boolean killLastItem) {
		List<String> newValues = new ArrayList<String>();
		int pos = -1;
		
		// The upper wheel starts just after the selected lower value. If minValue is 0 or is not
		// found, indexOf or the initial value gives -1, so the whole list is used.
		if (minValue > 0)
		{
			pos = values.indexOf(MathUtils.convertValueToString(minValue, mIsKpa ? "#0.0" : "###"));
		}
		
		// With killLastItem true the final value is dropped. An empty or one-item list gives an
		// empty adapter.
		int size = killLastItem ? values.size() - 1 : values.size();
		for (++pos; pos < size; ++pos)
		{
			newValues.add(values.get(pos));
		}
		
		return new BPAdapter(getContext(), newValues);
	}
	
	private void initValueList() {
		mmhgList = new ArrayList<String>();
		kpaList = new ArrayList<String>();
		
		// The bounds are inclusive with a step of 10. SYS gives 80..300 and DIA gives 50..270, 23
		// entries each.
		for (int i = WHEEL_TARGET_MIN_VALUE; i <= WHEEL_TARGET_MAX_VALUE; i += WHEEL_TARGET_VALUE_INTERVAL)
		{
			mmhgList.add(MathUtils.convertValueToString(i, "###"));
			kpaList.add(MathUtils.convertValueToString(MedicalRecordUtils.convertMmhgToKpa(i), "#0.0"));
		}
	}
	
	// OnWheelClickedListener
	private OnWheelClickedListener mPickerOnWheelClickedListener = new OnWheelClickedListener() {
		
		@Override
		public void onItemClicked(WheelView wheel, int itemIndex) {
			
			/* Ignore clicks that are not on any item */
			if (itemIndex < wheel.getViewAdapter().getItemsCount())
			{
				/**
				 * @note Important !!!
				 *       Before click event, current wheel display value
				 * */
				double oldValue;
				if (wheel.getId() == R.id.wv_1)
					oldValue = mCurrentMinValue;
				else
					oldValue = mCurrentMaxValue;
				// The other wheel may have been scrolled to a new value before this click.
				WheelView other = wheel.getId() == R.id.wv_1 ? mPicker2 : mPicker;
				double otherOldValue = wheel.getId() == R.id.wv_1 ? mCurrentMaxValue : mCurrentMinValue;
				
				BPAdapter adapter = (BPAdapter) wheel.getViewAdapter();
				double currentValue = MathUtils.convertStringToValue(adapter.getItemText(itemIndex).toString());
				double otherValue = MathUtils.convertStringToValue(((BPAdapter) other.getViewAdapter()).getItemText(other.getCurrentItem()).toString());
				
				// Clicking the already-current value, with the other wheel unchanged too, only
				// dismisses, with no result reported.
				if (currentValue != oldValue || otherValue != otherOldValue) {
					BPAdapter pickerAdapter = (BPAdapter) mPicker.getViewAdapter();
					BPAdapter pickerAdapter2 = (BPAdapter) mPicker2.getViewAdapter();
					
					if (mResult != null)
					{
						/**
						 * @note Important !!!
						 *       After click event, wheel display value (WV_SEL)
						 * */
						double WV_1_sel_value = MathUtils.convertStringToValue(pickerAdapter.getItemText(mPicker.getCurrentItem()).toString());
						double WV_2_sel_value = MathUtils.convertStringToValue(pickerAdapter2.getItemText(mPicker2.getCurrentItem()).toString());
						
						// Both selections are located in the full lists by their formatted text,
						// so the formats must match initValueList.
						int lower = !mIsKpa ? mmhgList.indexOf(MathUtils.convertValueToString(WV_1_sel_value, "###")) : kpaList.indexOf(MathUtils.convertValueToString(WV_1_sel_value, "#0.0"));
						int upper = !mIsKpa ? mmhgList.indexOf(MathUtils.convertValueToString(WV_2_sel_value, "###")) : kpaList.indexOf(MathUtils.convertValueToString(WV_2_sel_value, "#0.0"));
						
						/**
						 * @note Important !!!
						 *       The upper wheel value is exclusive, <br>
						 *       so the reported upper mmHg value is one less and its kPa value is converted from it
						 * */
						double mmHg_lower = Integer.valueOf(mmhgList.get(lower));
						// Undoes the exclusive upper bound. For example, "less than 140" is
						// reported as 139 mmHg, and its kPa value is converted from 139.
						double mmHg_upper = Integer.valueOf(mmhgList.get(upper)) - 1;
						
						// The lower kPa value comes from the list text, already rounded to one
						// decimal. The upper one is converted from the adjusted mmHg value.
						double kPa_lower = MathUtils.convertStringToValue(kpaList.get(lower));
						double kPa_upper = MedicalRecordUtils.convertMmhgToKpa(mmHg_upper);
						
						mResult.onResult(bpWheelBtn, (int) mmHg_lower, (int) mmHg_upper, kPa_lower, kPa_upper);
					}
				}
				
				// Dismissing triggers dialogOnDismissListener, so every result is followed by
				// onResult with all zeros.
				dialog.dismiss();
			}
		}
	};
	
	/**
	 * Wheel scrolled - Scrolling Finished
	 * When the lower wheel changes, rebuild the upper wheel so it only offers values above the new lower value
	 */
	private OnWheelScrollListener mPickerOnWheelScrollListener = new OnWheelScrollListener() {
		
		@Override
		public void onScrollingStarted(WheelView picker) {
			/* Nothing */
		}
		
		@Override
		public void onScrollingFinished(WheelView wheel) {
			if (wheel.getId() == R.id.wv_1)
			{
				// The wheel position maps straight into the full list because the lower wheel
				// starts at index 0.
				double currentValue = mIsKpa ? MathUtils.convertStringToValue(kpaList.get(wheel.getCurrentItem())) : MathUtils.convertStringToValue(mmhgList.get(wheel.getCurrentItem()));
				initPicker2(currentValue);
			}
		}
	};
	
	private DialogInterface.OnDismissListener dialogOnDismissListener = new DialogInterface.OnDismissListener() {
		
		/* Whenever the dialog is dismissed, call the interface with zero values */
		@Override
		public void onDismiss(DialogInterface dialog) {
			// This runs on every dismissal, including outside touches and closes after a real
			// result.
			if (mResult != null)
				mResult.onResult(bpWheelBtn, 0, 0, 0, 0);
		}
	};
	
	/**
	 * Adapter for the value wheels.
	 */
	private class BPAdapter extends AbstractWheelTextAdapter {
		private List<String> mValues;
		
		/**
		 * Constructor.
		 */
		public BPAdapter(Context context, List<String> values) {
			super(context, R.layout.note_wheel_widget_item, 0);
			
			mValues = values;
			setItemTextResource(R.id.tv_content);
		}
		
		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			View view = super.getItem(index, cachedView, parent);
			
			return view;
		}
		
		@Override
		public int getItemsCount() {
			return mValues.size();
		}
		
		@Override
		protected CharSequence getItemText(int index) {
			return mValues.get(index);
		}
		
		public int indexOf(String value) {
			return mValues.indexOf(value);
		}
	}
	
	
	public interface ResultListener {
		/**
		 * Wheel item clicked - When user has respond
		 * */
		void onResult(BPWheelButton bpWheelBtn, int min, int max, double minKpa, double maxKpa);
		/**
		 * Update current min/max value
		 * */
		void onUpdateCurrentValue(BPWheelButton bpWheelBtn);
	}
	
}
