/*
 * Builds a bottom dialog once, on the first tap, and reuses it on later taps. Each opening lets
 * the listener refresh the value, reloads the site names from settings, appends "other" and
 * selects the entry matching the value. A tap on an item reports its text and then dismisses the
 * dialog. The dismissal reports null as well, so each pick produces two onResult calls.
 */
package com.velveria.tdlink.ws.widget.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.velveria.tdlink.ws.R;
import com.velveria.tdlink.ws.constant.TDLinkEnum;
import com.velveria.tdlink.ws.model.TeleHealthSystemUrl;
import com.velveria.tdlink.ws.service.SettingService;
import com.velveria.tdlink.ws.util.DbHelper;
import com.velveria.tdlink.ws.util.SharePreferencesUtils;
import com.velveria.tdlink.ws.widget.edittext.AEditText;
import com.velveria.tdlink.ws.widget.wheel.OnWheelClickedListener;
import com.velveria.tdlink.ws.widget.wheel.WheelView;
import com.velveria.tdlink.ws.widget.wheel.adapter.AbstractWheelTextAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * AEditText used as a button that opens a bottom wheel of the telehealth site names and "other".
 * While it is focusable (after "other") it is a plain field for typing a URL.
 */
public class TeleHealthWheelButton extends AEditText {
	private Dialog dialog;
	private ResultListener mResult;
	private WheelView mPicker;
	private String mValue;

	public interface ResultListener {
		void onUpdateCurrentValue(TeleHealthWheelButton ctrl);
		void onResult(TeleHealthWheelButton ctrl, String value);
	}

	private OnWheelClickedListener mPickerOnWheelClickedListener = new OnWheelClickedListener() {
		public void onItemClicked(WheelView wheel, int itemIndex) {
			if (mResult != null) {
				mResult.onResult(TeleHealthWheelButton.this, ((SiteAdapter) wheel.getViewAdapter()).getItemText(itemIndex).toString());
			}
			// Dismissing reports a null value, which the listener passes over.
			dialog.dismiss();
		}
	};

	private DialogInterface.OnDismissListener dialogOnDismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			if (mResult != null) {
				mResult.onResult(TeleHealthWheelButton.this, null);
			}
		}
	};

	private OnClickListener mOnClickListener = new OnClickListener() {
		public void onClick(View v) {
			// Checked on every tap, so turning focusable-in-touch-mode back off brings the wheel
			// back.
			if (!isFocusableInTouchMode()) {
				showActionSheet(v);
			}
		}
	};

	public TeleHealthWheelButton(Context context) {
		super(context);
		init();
	}

	public TeleHealthWheelButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TeleHealthWheelButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Not focusable by default, so a tap runs the click listener instead of raising the
		// keyboard.
		setFocusable(false);
		setFocusableInTouchMode(false);
		setOnClickListener(mOnClickListener);
	}

	public void setOnResultListener(ResultListener listener) {
		mResult = listener;
	}

	/**
	 * The value the wheel opens on: a site name, or anything else for "other".
	 */
	public void setValue(String value) {
		mValue = value;
	}

	/**
	 * Does nothing before the first tap, since no dialog exists yet; otherwise the dismissal also
	 * sends the null onResult.
	 */
	public void DismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	private void showActionSheet(View v) {
		if (dialog == null) {
			dialog = new Dialog(v.getContext(), R.style.Theme_ActionSheet);
			dialog.setContentView(R.layout.actionsheet_wheel);
			dialog.setOnDismissListener(dialogOnDismissListener);
			dialog.setCanceledOnTouchOutside(true);
		}
		if (mResult != null) {
			// Runs before the list is built, so a setValue call made by the listener is what the
			// index search below uses.
			mResult.onUpdateCurrentValue(this);
		}

		boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
				getContext(), "DEMO_MODE", false).toString());
		List<String> names = new ArrayList<String>();
		// The list is read again on every opening, with the DEMO_MODE flag (false by default)
		// passed to SettingService.
		for (TeleHealthSystemUrl url : SettingService.newInstance(DbHelper.getDbHelper(getContext()).openDb(), isDemo)
				.findForaCareTeleHealthServiceList(getContext())) {
			names.add(url.getSiteName());
		}
		String other = getContext().getString(R.string.other);
		names.add(other);

		mPicker = (WheelView) dialog.findViewById(R.id.wv);
		mPicker.setTextAlign(TDLinkEnum.Alignment.Center);
		mPicker.setViewAdapter(new SiteAdapter(getContext(), names));
		mPicker.setVisibleItems(5);
		int index = 0;
		// "other" is always last. An empty or null value selects the first site, and any other
		// value starts at "other" and moves to a matching name, ignoring case. For example, with
		// [A, B, other], the value "b" gives 1 and "x" gives 2. If names repeat, the last match
		// wins.
		if (mValue != null && mValue.length() > 0) {
			index = names.size() - 1;
			for (int i = 0; i < names.size() - 1; i++) {
				if (names.get(i).equalsIgnoreCase(mValue)) {
					index = i;
				}
			}
		}
		mPicker.setCurrentItem(index);
		// The dialog and its wheel are reused, so without this check each opening would add the
		// listener again and report each pick more than once.
		if (mPicker.getClickingListeners().size() <= 0) {
			mPicker.addClickingListener(mPickerOnWheelClickedListener);
		}

		// The animation is set before show; the bottom gravity and full width are set after it.
		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogGrowBottom;
		dialog.show();
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * A new adapter is made on each opening, and setViewAdapter resets the wheel to item 0 before
	 * setCurrentItem runs.
	 */
	private class SiteAdapter extends AbstractWheelTextAdapter {
		private List<String> mValues;

		public SiteAdapter(Context context, List<String> values) {
			// Passing 0 as the text resource and then setting tv_content makes getItem look up the
			// text view inside the inflated row.
			super(context, R.layout.note_wheel_widget_item, 0);
			mValues = values;
			setItemTextResource(R.id.tv_content);
		}

		public int getItemsCount() {
			return mValues.size();
		}

		protected CharSequence getItemText(int index) {
			return mValues.get(index);
		}
	}
}
