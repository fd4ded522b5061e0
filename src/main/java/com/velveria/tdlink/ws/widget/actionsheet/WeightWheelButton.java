/*
 * Turns a non-editable text field into a tap target that opens a bottom-sheet dialog with a wheel
 * of weights from 1 to 180 kg, or the same weights converted to pounds. A tap calls
 * showActionSheet, which first lets the ResultListener refresh the current value, then rebuilds
 * the kg and lb string lists and the wheel adapter and preselects the current value. Clicking a
 * wheel item that differs from the current value reports the paired kg and lb values through
 * ResultListener, and the sheet then closes. The dismiss listener reports 0 and 0 on every
 * dismissal. The kg and lb lists are filled in one loop, so one index names the same weight in
 * both units.
 */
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
import com.velveria.tdlink.ws.widget.wheel.WheelView;
import com.velveria.tdlink.ws.widget.wheel.adapter.AbstractWheelTextAdapter;

import java.util.ArrayList;
import java.util.List;

public class WeightWheelButton extends EditText {
	private static final int WHEEL_TARGET_MIN_VALUE = 1;
	private static final int WHEEL_TARGET_MAX_VALUE = 180;
	private static final int WHEEL_TARGET_VALUE_INTERVAL = 1;
	
	/**
	 * Created on the first tap and reused for every later tap; its content view holds the wheel
	 * that initPicker looks up.
	 */
	private Dialog dialog;
	private ResultListener mResult;
	
	private WheelView mPicker;
	
	/**
	 * Parallel lists: index i holds weight i+1 kg in kgList and that weight converted to lb in
	 * lbList, both formatted with "###".
	 */
	private List<String> kgList;
	private List<String> lbList;

	/**
	 * Current value in the unit given by mIsLb; initPicker matches its decimal string against the
	 * wheel items to preselect one.
	 */
	private int mCurrentMinValue;
	private boolean mIsLb;
	private int mTargetMinValue;
	private int mTargetMaxValue;
	private int mTargetValueInterval;
	
	public interface ResultListener {
		void onResult(WeightWheelButton button, int kgValue, int lbValue);
		void onUpdateCurrentValue(WeightWheelButton button);
	}
	
	private OnWheelClickedListener mPickerOnWheelClickedListener = new OnWheelClickedListener() {
		public void onItemClicked(WheelView wheel, int itemIndex) {
			if (itemIndex < wheel.getViewAdapter().getItemsCount()) {
				int oldValue = mCurrentMinValue;
				WeightAdapter adapter = (WeightAdapter)wheel.getViewAdapter();
				// Item texts are whole numbers formatted with "###", so Integer.valueOf parses
				// them; clicking "70" gives 70.
				int currentValue = Integer.valueOf(adapter.getItemText(itemIndex).toString());
				
				if (currentValue != oldValue) {
					//Get Value
					WeightAdapter pickerAdapter = (WeightAdapter)mPicker.getViewAdapter();
					if (mResult != null) {
						int result;
						// Reads the text of the wheel's current item, reformats it and looks it up
						// in the list of the shown unit; that index then picks the paired kg and
						// lb strings, e.g. 70 kg sits at index 69 in both lists.
						double selectedValue = MathUtils.convertStringToValue(pickerAdapter.getItemText(mPicker.getCurrentItem()).toString());
						if(!mIsLb){
							result = kgList.indexOf(MathUtils.convertValueToString(selectedValue, "###"));
						}else {
							result = lbList.indexOf(MathUtils.convertValueToString(selectedValue, "###"));
						}
						mResult.onResult(weightWheelBtn, Integer.valueOf(kgList.get(result)), Integer.valueOf(lbList.get(result)));
					}
				}
				// Closes the sheet even when the clicked value equals the current one, which also
				// fires the dismiss listener.
				dialog.dismiss();
			}
		}
	};
	
	
	private WeightWheelButton weightWheelBtn;
	
	private DialogInterface.OnDismissListener dialogOnDismissListener = new DialogInterface.OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {
			// Runs on every dismissal, including outside touches, DismissDialog and after a
			// selection, passing 0 for both values.
			if (mResult != null) {
				mResult.onResult(weightWheelBtn, 0,0);
			}
		}
		
	};
	
	private OnClickListener mOnClickListener = new OnClickListener() {
		
		public void onClick(View v) {
			showActionSheet(v);
			
		}
	};
	
	public WeightWheelButton(Context context) {
		super(context);
		// With focus off, the field cannot be typed into and a tap goes to mOnClickListener.
		setFocusable(false);
	    setFocusableInTouchMode(false);
		setOnClickListener(mOnClickListener);
		// Lets the anonymous listeners hand this button to ResultListener.
		weightWheelBtn = this;
	}
	
	public WeightWheelButton(Context context,AttributeSet attrs) {
		super(context,attrs);
		setFocusable(false);
	    setFocusableInTouchMode(false);
		setOnClickListener(mOnClickListener);
		weightWheelBtn = this;
	}
	
	public WeightWheelButton(Context context,AttributeSet attrs,int defStyle) {
		super(context,attrs,defStyle);
		setFocusable(false);
	    setFocusableInTouchMode(false);
		setOnClickListener(mOnClickListener);
		weightWheelBtn = this;
	}
	
	public void setOnResultListener(ResultListener listener) {
		mResult = listener;
	}
	
	public void DismissDialog(){ 
		if(dialog!= null){
			dialog.dismiss();
		}
	}
	
	/**
	 * minValue must be in the unit chosen by isLb, since it is later matched against that unit's
	 * item strings.
	 */
	public void setCurrentValues(int minValue, boolean isLb) {
		mCurrentMinValue = minValue;
		mIsLb = isLb;
		mTargetMinValue = WHEEL_TARGET_MIN_VALUE;
		mTargetMaxValue = WHEEL_TARGET_MAX_VALUE;
		mTargetValueInterval = WHEEL_TARGET_VALUE_INTERVAL;
		
		if (mIsLb) {
			// In lb mode the bounds become their lb equivalents cast to int, so the check in
			// initPicker compares pound values.
			mTargetMinValue = (int) MedicalRecordUtils.convertKgToLb(mTargetMinValue);
			mTargetMaxValue = (int) MedicalRecordUtils.convertKgToLb(mTargetMaxValue);
			mTargetValueInterval = (int) MedicalRecordUtils.convertKgToLb(mTargetValueInterval);
		}
	}
	
	/**
	 * value is a kg weight from 1 to 180; for lb it indexes a freshly built lb list at value-1, so
	 * 1 reads index 0 and 180 reads index 179.
	 */
	public static String convertValueToString(int value, boolean isLb){
		String result;
		if(isLb){
			List<String> list = new ArrayList<String>();
			for (int i = WHEEL_TARGET_MIN_VALUE; i <= WHEEL_TARGET_MAX_VALUE; i++) {
				list.add(MathUtils.convertValueToString(MedicalRecordUtils.convertKgToLb(i), "###"));
			}
			result = list.get(value-1);
		}else {
			result = String.valueOf(value);
		}
		return result;
	}
	
	private void showActionSheet(View v) {
		if (dialog == null) {
			dialog = new Dialog(v.getContext(), R.style.Theme_ActionSheet);
			dialog.setContentView(R.layout.actionsheet_wheel);
			dialog.setOnDismissListener(dialogOnDismissListener);
			dialog.setCanceledOnTouchOutside(true);
		}
		
		// Runs before initPicker so values the listener sets, e.g. through setCurrentValues, are
		// the ones the wheel is built from.
		if (mResult != null) {
			mResult.onUpdateCurrentValue(weightWheelBtn);
		}
		
		if (mPicker != null) {
			// Detaches the previous adapter before a new one is built.
			mPicker.setViewAdapter(null);
		}
		
		initPicker();
		
		// The animation style is set before show; gravity and full-width layout are applied to the
		// window after show.
		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogGrowBottom;
		dialog.show();
		dialog.getWindow().setGravity(Gravity.BOTTOM);  
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);  
	}
	
	private void initPicker() {
		List<String> list = null;
		double minValue = 0.0d;
		
		//Initial Results
		mPicker = (WheelView)dialog.findViewById(R.id.wv);
		mPicker.setTextAlign(TDLinkEnum.Alignment.Center);
		
		//Create Values List
		initValueList();
		
		//newWheelPicker
		WeightAdapter adapter = null;
		if(mIsLb){
			list = lbList;
		}else {
			list = kgList;
		}
		// minValue is 0.0 here, so pos stays -1 and newWheelPicker copies the whole list from
		// index 0.
		adapter = newWheelPicker(list, minValue, false);
		
		//Set to mPicker
		mPicker.setViewAdapter(adapter);
		mPicker.setVisibleItems(5);
		// Starts on the first item; it moves only if the current value is found.
		mPicker.setCurrentItem(0);
		
		//Initial Value
		if (adapter.getItemsCount() > 0) {
			if (mCurrentMinValue >= mTargetMinValue) {
				String result = String.valueOf(mCurrentMinValue);
				// Exact string match; a value with no item, such as 0, leaves the wheel on its
				// first item.
				if (adapter.indexOf(result) != -1) {
					mPicker.setCurrentItem(adapter.indexOf(result));
				}
			}
		}
		
		//Set Listeners
		if (mPicker.getClickingListeners().size() <= 0) {
			mPicker.addClickingListener(mPickerOnWheelClickedListener);
		}

	}

	private WeightAdapter newWheelPicker(List<String> values, double minValue, boolean killLastItem) {
		List<String> newValues = new ArrayList<String>();
		int pos = -1;
		if (minValue > 0.0d) {
			// Copying starts after the minimum's position, so the minimum itself is left out; with
			// killLastItem the final element is dropped too, e.g. 180 items copy indices pos+1 to
			// 178.
			pos = values.indexOf(MathUtils.convertValueToString(minValue, mIsLb ? "#0.0" : "###"));
		}
		
		int size = killLastItem ? values.size() - 1 : values.size();
		for(int i = pos + 1; i < size; i++) {
			newValues.add(values.get(i));
		}
		
		return new WeightAdapter(getContext(), newValues);
	}
	
	private void initValueList() {
        kgList = new ArrayList<String>();
        lbList = new ArrayList<String>();
        // Both lists come from the same i, keeping each index aligned across kg and lb.
        for (int i = WHEEL_TARGET_MIN_VALUE; i <= WHEEL_TARGET_MAX_VALUE; i++) {
            kgList.add(MathUtils.convertValueToString(i, "###"));
            lbList.add(MathUtils.convertValueToString(MedicalRecordUtils.convertKgToLb(i) , "###"));
        }
	}
	
    private class WeightAdapter extends AbstractWheelTextAdapter {
        private List<String> mValues;

        public WeightAdapter(Context context, List<String> values) {
            super(context, R.layout.note_wheel_widget_item, 0);
            mValues = values;
            setItemTextResource(R.id.tv_content);
        }

        public View getItem(int index, View convertView, ViewGroup parent) {
            View newConvertView = super.getItem(index, convertView, parent);
            
            return newConvertView;
        }
        
        public int getItemsCount() {
            return mValues.size();
        }

        protected CharSequence getItemText(int index) {
            return mValues.get(index);
        }
        
        /**
         * Exact string comparison; returns -1 when absent.
         */
        public int indexOf(String value) {
        	return mValues.indexOf(value);
        }
    }
}
