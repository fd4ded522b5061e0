/*
 * Runs the settings screen, which has three panels (units, profile and upload) that the radio
 * group mRGCategory switches between. Edits collect in the working map mMap, and mBackupMap holds
 * a snapshot of the values last saved. isModify compares the two, and a difference makes a panel
 * switch or a leave request first show the save prompt from showAlertDialog. saveValue writes mMap
 * to shared preferences and SettingService and then refreshes the snapshot. Height is picked on a
 * horizontal ruler: setHeightPicker builds it, onScrollChanged and handleStop turn a scroll offset
 * into centimetres or feet and inches, and calculateHeightScrollPos does the reverse. Birthday
 * edits go through DatePickerFragment, which writes into mMap and posts messages to
 * ChangeBirthDayHandler.
 */
package com.velveria.tdlink.ws.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velveria.interfaces.ScrollViewListener;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.tdlink.ws.ImportActivity;
import com.velveria.tdlink.ws.R;
import com.velveria.tdlink.ws.TDLinkActivity;
import com.velveria.tdlink.ws.UploadActivity;
import com.velveria.tdlink.ws.constant.DbConst;
import com.velveria.tdlink.ws.constant.PreferenceDefaultValue;
import com.velveria.tdlink.ws.constant.TDLinkEnum;
import com.velveria.tdlink.ws.dao.MedicalRecordDao;
import com.velveria.tdlink.ws.dialog.MeterPreferenceDialog;
import com.velveria.tdlink.ws.model.MedicalRecord;
import com.velveria.tdlink.ws.model.TeleHealthSystemUrl;
import com.velveria.tdlink.ws.service.DataService;
import com.velveria.tdlink.ws.service.SettingService;
import com.velveria.tdlink.ws.util.DateUtils;
import com.velveria.tdlink.ws.util.DbHelper;
import com.velveria.tdlink.ws.util.GuiUtils;
import com.velveria.tdlink.ws.util.InternetUtils;
import com.velveria.tdlink.ws.util.MathUtils;
import com.velveria.tdlink.ws.util.MedicalRecordUtils;
import com.velveria.tdlink.ws.util.SharePreferencesUtils;
import com.velveria.tdlink.ws.view.HeightPickerScrollView;
import com.velveria.tdlink.ws.view.ListViewDialog;
import com.velveria.tdlink.ws.widget.actionsheet.TeleHealthWheelButton;
import com.velveria.tdlink.ws.widget.edittext.AEditText;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SettingFragment extends Fragment {
	/**
	 * Tag that the upload button's error path passes to findFragmentByTag on the activity's
	 * support fragment manager, so it must match the tag this fragment is added under.
	 */
	public static final String TAG = "SettingFragment";
	
	/**
	 * Message codes for ChangeBirthDayHandler: DatePickerFragment sends CHANGE after it writes a
	 * picked date into the shared map, and sends CLOSE from its onStop so the birthday icon is
	 * locked again.
	 */
	public static final int MESSAGE_CHANGE_BIRTHDAY = 1;
	public static final int MESSAGE_CLOSE_BIRTHDAY = 2;	
	
	private RadioGroup mRGCategory;
	private RelativeLayout mRLUnit, mRLProfile, mRLUpload;
	
	private LinearLayout mLLMetric, mLLImperial, mLLReset;
	private RadioGroup mRGGender;
	private Button mBtnReset, mBtnDemo, mBtnImport, mBtnPair, mBtnUpload;
	private TextView mTVAbout,  mTvUser;
	private TeleHealthWheelButton mTeleHealth;
	private TextView mTVBirthday, mTVHeight, mTVUploadStatus;
	private ImageView mIVBirthday, mIVHeight;
	private RelativeLayout mRLHeightPicker;
	private HeightPickerScrollView mSVHeightPicker;
	private ToggleButton mSWDemo, mSWUpload; 
	
	/**
	 * Chooses the metric or imperial maths in the height scroll listener; initUnit and
	 * postLLUnitOnClickListener set it.
	 */
	private TDLinkEnum.WeightUnit mWeightUnit;
	/**
	 * Id of the panel button that was checked before the current change. It starts at 0, so the
	 * first check takes the default branch, which hides the unit panel before the new panel is
	 * shown.
	 */
	private int mRGCategoryPrevId;
	/**
	 * Paint at 16sp, used only to measure ruler label widths so each label can be centred on its
	 * tick.
	 */
	private Paint mTextPaint;
	private Locale mLocale;
	private ChangeBirthDayHandler mChangeBirthDayHandler;
	/**
	 * Only the "SCREEN_WIDTH" entry is read; it is the base for every scroll-to-height conversion.
	 */
	private HashMap<String, Integer> mScreenResolutionMap;
	
	/**
	 * mMap holds the values on screen and mBackupMap the last saved ones, both keyed by the same
	 * names as the shared preferences. The backupXxx methods copy groups of keys from mMap to
	 * mBackupMap, and reverseData copies them back.
	 */
	private HashMap<String, Object> mMap, mBackupMap;
	
	private MeterPreferenceDialog meterDialog;
	private ListViewDialog listviewDialog;
	
	private MedicalRecordDao mMedicalRecordDao;
	
	private SQLiteDatabase mDb;
	private DbHelper mDbHelper;
	private DataService mDataService;
	private SettingService mSettingService;
	
	private List<TeleHealthSystemUrl> mTeleHealthSystemUrls;
	private AlertDialog mAlertDialog;
	/**
	 * Set true when the leave prompt is shown and cleared by each of its buttons;
	 * afterShowAlertDialog also holds it true around a tab switch. It is public, so code outside
	 * this class can read it.
	 */
	public boolean mAfterShowAlertDialogFlag;
	private AlertDialog mResetAlertDialog;
	
	/**
	 * setInstance must run first, because mSettingService is used further down to load the
	 * telehealth site list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		
		setInstance();
		
		mTextPaint = new Paint();
		mTextPaint.setTextSize(GuiUtils.convertTypeValueToPixel(getActivity(), 16, TypedValue.COMPLEX_UNIT_SP)); 
		mLocale = getResources().getConfiguration().locale;
		
		mChangeBirthDayHandler = new ChangeBirthDayHandler(this);
		
		mScreenResolutionMap = GuiUtils.getScreenResolution(getActivity()); 
		
		// Predefined telehealth sites, used to map a site name to its URL and back in the upload
		// panel.
		mTeleHealthSystemUrls = 
				mSettingService.findForaCareTeleHealthServiceList(
						getActivity());
	}   

	/**
	 * The order matters: views must be found before listeners are attached, and listeners are
	 * attached before initValue, so the checks initValue makes may already fire them. initValue
	 * fills mMap, and the four backups then copy the same values into mBackupMap, so isModify
	 * reports false until the user edits something.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View view = inflater.inflate(R.layout.setting, container, false);
		
		findViews(view);
		setListeners(); 
		initValue();
		
		backupForUnit();
		backupForGender();
		backupBirthDay();
		backupUpload();
		
		// The ruler starts locked; tapping the height icon unlocks it (the tag goes from 0 to 1).
		mSVHeightPicker.setScrollingEnabled(false);
		return view;
	}
 
	/**
	 * Refreshes the last-upload label and forces the units panel on every start. Checking rb_unit
	 * goes through mRGCategoryListener, so leaving profile or upload with unsaved edits shows the
	 * save prompt. Pairing is disabled on devices without Bluetooth LE.
	 */
	@Override
	public void onStart() {
		super.onStart(); 
		
		updateLastUploadedTime();
		
		mRGCategory.check(R.id.rb_unit);
		 
		if (!this.getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
			mBtnPair.setEnabled(false);
	 
	}

	/**
	 * Dismisses every dialog this fragment opened so none outlives its view, and restores the tab
	 * bar, the pan input mode and the third tab's focusability, which the about toggle may have
	 * changed.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		//close reset dialog
		if(mResetAlertDialog!=null && mResetAlertDialog.isShowing()){
			mResetAlertDialog.dismiss();
			mResetAlertDialog = null;
		}
		
		
		GuiUtils.dismissDialogFragment(getChildFragmentManager(), "FRAGMENT_DATE_PICKER_DIALOG");
		
		mTeleHealth.DismissDialog();
		
		if (listviewDialog != null)
			listviewDialog.dismiss();
		
		// The leave prompt is dismissed here only while an import is running, and its flag is
		// reset with it.
		if (ImportActivity.sStartImport && mAlertDialog != null) {
			mAlertDialog.dismiss();
			mAlertDialog = null;
			mAfterShowAlertDialogFlag = false;
		}
		
		((TDLinkActivity)getActivity()).setTabBarVisible(View.VISIBLE);
		((TDLinkActivity)getActivity()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		((TDLinkActivity)getActivity()).getTabBar().getTabWidget().getChildAt(2).setFocusable(true);
	}
	
	public static SettingFragment newInstance() {
		return new SettingFragment();
	}
	
	/**
	 * Reads the demo flag once. The DB-backed services and the DAO are all built on the same open
	 * database with that flag, so later demo toggles do not rebuild them.
	 */
	private void setInstance(){
		boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
				getActivity(), 
				"DEMO_MODE", 
				false).toString());
		
		mDbHelper = DbHelper.getDbHelper(
				this.getActivity() );
		
		mDb = mDbHelper.openDb();
		
		mDataService = DataService.newInstance(
				mDb, 
				isDemo); 
		
		mSettingService = SettingService.newInstance(
				mDb,
				isDemo);
		
		mMedicalRecordDao = new MedicalRecordDao(
				mDb);
	} 
	
	private void findViews(View view) {
		mRGCategory = (RadioGroup) view.findViewById(R.id.rg_tab);
		mRLUnit = (RelativeLayout) view.findViewById(R.id.rl_unit);
		mRLProfile = (RelativeLayout) view.findViewById(R.id.rl_profile);
		mRLUpload = (RelativeLayout) view.findViewById(R.id.rl_upload);
		
		mSWDemo = (ToggleButton) view.findViewById(R.id.sw_demo); 
		mLLMetric = (LinearLayout) view.findViewById(R.id.ll_metric);
		mLLImperial = (LinearLayout) view.findViewById(R.id.ll_imperial);
		mTVAbout = (TextView) view.findViewById(R.id.tv_about);
		mLLReset = (LinearLayout) view.findViewById(R.id.ll_reset);
		mBtnReset = (Button) view.findViewById(R.id.btn_reset);
		mBtnDemo = (Button) view.findViewById(R.id.btn_demo);
		mTvUser = (TextView) view.findViewById(R.id.tv_user);
		mRGGender = (RadioGroup) view.findViewById(R.id.rg_gender);
		mTVBirthday = (TextView) view.findViewById(R.id.tv_birthday);
		mIVBirthday = (ImageView) view.findViewById(R.id.iv_birthday);
		mTVHeight = (TextView) view.findViewById(R.id.tv_height);
		mIVHeight = (ImageView) view.findViewById(R.id.iv_height);
		mRLHeightPicker = (RelativeLayout) view.findViewById(R.id.height_picker_layout);
		mSVHeightPicker = (HeightPickerScrollView) view.findViewById(R.id.height_picker_scroll_view);
		// The ruler also starts disabled; scrolling is switched separately through
		// setScrollingEnabled.
		mSVHeightPicker.setEnabled(false);
		
		mBtnPair = (Button) view.findViewById(R.id.btn_pair_ble);
		mTeleHealth = (TeleHealthWheelButton) view.findViewById(R.id.list_telehealth_url); 
		mSWUpload = (ToggleButton) view.findViewById(R.id.auto_upload);
		mBtnUpload = (Button) view.findViewById(R.id.btn_upload);	
		mBtnImport = (Button) view.findViewById(R.id.btn_import);
		
		mTVUploadStatus = (TextView) view.findViewById(R.id.tv_upload_status);
	}
	
	private void setListeners() {
		mRGCategory.setOnCheckedChangeListener(mRGCategoryListener);
		mLLMetric.setOnClickListener(mLLUnitOnClickListener);
		mLLImperial.setOnClickListener(mLLUnitOnClickListener);
		mTVAbout.setOnClickListener(mAboutOnClickListener);
		mBtnReset.setOnClickListener(mAboutOnClickListener);
		mBtnDemo.setOnClickListener(mAboutOnClickListener);
		mRGGender.setOnCheckedChangeListener(mRGGenderListener);
		mIVBirthday.setOnClickListener(mProfileOnClickListener);
		mIVHeight.setOnClickListener(mProfileOnClickListener);
		mSVHeightPicker.setScrollViewListener(mSVListener);
		mTeleHealth.setOnResultListener(mTeleHealthOnResultListener);
		mTeleHealth.setOnEditTextImeBackListener(mTeleHealthAEditTextListener);
		mBtnUpload.setOnClickListener(mBtnUploadOnClickListener);
		mBtnImport.setOnClickListener(mBtnImportOnClickListener);
		mBtnPair.setOnClickListener(mBtnPairOnClickListener);
	}
	
	/**
	 * Works in two phases: hide the panel recorded in mRGCategoryPrevId, then show the panel for
	 * checkedId. Leaving profile or upload with unsaved changes cancels the switch instead: the
	 * old button is checked again and the save prompt is shown with the requested id as its
	 * parameter. The CurrentTab branch of afterShowAlertDialog later checks that id again.
	 */
	private OnCheckedChangeListener mRGCategoryListener =
			new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					switch (mRGCategoryPrevId) {
					default:
						mRLUnit.setVisibility(View.INVISIBLE);
						break;
					case R.id.rb_profile:
						if(isModify()){
							// The listener is detached while the old button is checked again, so
							// the check does not re-enter this method and the prompt is not shown
							// twice.
							mRGCategory.setOnCheckedChangeListener(null);
							mRGCategory.check(R.id.rb_profile);
							mRGCategory.setOnCheckedChangeListener(mRGCategoryListener);
							showAlertDialog(TDLinkEnum.LeavePageState.CurrentTab, getString(R.string.saveandleave), checkedId);
							return;
						}

						// Leaving profile locks the ruler again if it was unlocked; the tag is set
						// as an int but read through toString, so "1" means unlocked.
						if(mSVHeightPicker.getTag().toString().equals("1")){
							mSVHeightPicker.setTag(0);
							mIVHeight.setImageResource(R.drawable.common_lock);
							mSVHeightPicker.setScrollingEnabled(false);
						}                            


						// Scrolls the ruler back to the height-0 position while the profile panel
						// is hidden.
						initHeightPickerScrollPosition();             
						mRLProfile.setVisibility(View.INVISIBLE);
						break;
					case R.id.rb_upload: 
						if(isModify()){
							mRGCategory.setOnCheckedChangeListener(null);
							mRGCategory.check(R.id.rb_upload);
							mRGCategory.setOnCheckedChangeListener(mRGCategoryListener);
							showAlertDialog(TDLinkEnum.LeavePageState.CurrentTab, getString(R.string.saveandleave), checkedId);
							return;
						}

						mRLUpload.setVisibility(View.INVISIBLE);
						break;
					}

					switch (checkedId) {
					default:
						mRLUnit.setVisibility(View.VISIBLE);
						break;
					// Each time profile is entered, height is reloaded from preferences and
					// snapshotted, so unsaved ruler moves from an earlier visit do not count as
					// changes.
					case R.id.rb_profile:
						mRLProfile.setVisibility(View.VISIBLE);
						initHeight();
						backupHeight();
						break;
					case R.id.rb_upload:
						mRLUpload.setVisibility(View.VISIBLE);
						break;
					}
					// Only reached when the switch actually happens; the early returns above leave
					// the previous id in place.
					mRGCategoryPrevId = checkedId;
				}
			};
			
	private OnClickListener mLLUnitOnClickListener =
			new OnClickListener() {
				@Override
				public void onClick(View v) {
					postLLUnitOnClickListener(v, false);
				}
			};
	
	/**
	 * The about text toggles the reset area and switches the window to resize input mode, making
	 * the third tab unfocusable while the area is open. Reset asks for confirmation. Demo checks
	 * for existing weight records first.
	 */
	private OnClickListener mAboutOnClickListener =
			new OnClickListener() {
				@Override
				public void onClick(View v) {
					final boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
							getActivity(), 
							"DEMO_MODE", 
							false).toString());
					
					switch (v.getId()) {
					case R.id.tv_about:
						if (mLLReset.getVisibility() != View.VISIBLE){
							mLLReset.setVisibility(View.VISIBLE);
							((TDLinkActivity)getActivity()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
							((TDLinkActivity)getActivity()).getTabBar().getTabWidget().getChildAt(2).setFocusable(false);
						}
						else{
							mLLReset.setVisibility(View.INVISIBLE);
							((TDLinkActivity)getActivity()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
							((TDLinkActivity)getActivity()).getTabBar().getTabWidget().getChildAt(2).setFocusable(true);
						}
						break;
					case R.id.btn_reset:
						showResetAlertDialog(v, getString(R.string.reset_factory), true) ;
						
						break;
					case R.id.btn_demo:
						
						// When weight records exist, the dialog has only Yes, and Yes creates no
						// demo data in that case, so the dialog only informs.
						if(mDataService.findMedicalRecordCountByMeasureType(PCLinkLibraryEnum.MeasurementType.BodyWeight, isDemo) > 0){
							showResetAlertDialog(v, getString(R.string.reset_first), false);
						}
						else{
							showResetAlertDialog(v, getString(R.string.demo_alert_message), true) ;
						} 
						break;
					}
				}
			};
			
	/**
	 * Updates the height label live while scrolling, and detects when the fling stops by polling
	 * the scroll position after the finger lifts.
	 */
	private ScrollViewListener mSVListener = new ScrollViewListener() {
		// Scroll X seen at the previous poll; an equal reading at the next poll means scrolling
		// has stopped.
		private int lastX = 0;
		// Message code that tags the polling messages sent to this listener's handler.
		private int touchEventId = -9983761;
		 
		// polls the scroll position until scrolling has stopped
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				View scroller = (View) msg.obj;
				if (msg.what == touchEventId) {
					// Example: readings of 640 then 640 call handleStop; 640 then 700 stores 700
					// and checks again 200 ms later.
					if (lastX == scroller.getScrollX()) {
						handleStop(scroller);
					} else {
						handler.sendMessageDelayed(
								handler.obtainMessage(touchEventId, scroller), 200);
						lastX = scroller.getScrollX();
					}
				}
			}
		};

		// pos is the content x under the centre of the visible width (screen width minus 16dp).
		// Metric uses 6dp per cm (60dp per 10 cm) and imperial uses 72dp per foot, i.e. 6dp per
		// inch. The ruler's zero label sits 30 cm (or 36 inches) from the left, hence the offsets.
		// Example at density 1, width 376: x=1000 gives pos 1188, so 198 - 30 = 168 cm.
		public void onScrollChanged(View view, int x, int y, int oldx, int oldy) {
			int width = mScreenResolutionMap.get("SCREEN_WIDTH"); 

			int padding = (int) GuiUtils.convertTypeValueToPixel(getActivity(), 16, TypedValue.COMPLEX_UNIT_DIP);

			width -= padding;

			int pos = x + width / 2;
			boolean isMetric = mWeightUnit == TDLinkEnum.WeightUnit.kg;

			String text = null;
			if (isMetric) {
				float oneCmPixel = GuiUtils.convertTypeValueToPixel(getActivity(), 60, TypedValue.COMPLEX_UNIT_DIP) / 10;            

				int height = (int) (pos / oneCmPixel) - 30;
				text = height + " " + getString(R.string.cm);           
			} else {
				float oneFt = GuiUtils.convertTypeValueToPixel(getActivity(), 72, TypedValue.COMPLEX_UNIT_DIP);
				float oneIn = oneFt / 12;

				// Imperial example at density 1: pos 636 gives 8 ft and 60/6 = 10 in, so 106 - 36
				// = 70 inches, shown as 5 ft 10 in.
				int ft = (int) (pos / oneFt);
				int in = (int) ((pos % oneFt) / oneIn);

				int height = (ft * 12) + in - 36;
				ft = height / 12;
				in = height % 12;

				text = ft + " " + getString(R.string.ft) + " " + in + " " + getString(R.string.in);
			}
			mTVHeight.setText(text); 

		}  

		// When the finger lifts, polling starts after 5 ms. Returning false leaves the touch to
		// the scroll view itself, so the fling still runs.
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				handler.sendMessageDelayed(
						handler.obtainMessage(touchEventId, v), 5);
			}
			return false;
		}	

		// reads the height at the stop position and clamps it to the allowed range
		private void handleStop(Object view) {
			HeightPickerScrollView scroller = 
					(HeightPickerScrollView) view;
			int width = mScreenResolutionMap.get("SCREEN_WIDTH");
			int padding = (int) GuiUtils.convertTypeValueToPixel(getActivity(), 16, TypedValue.COMPLEX_UNIT_DIP);

			width -= padding;

			int pos = scroller.getScrollX() + width / 2;
 
			int height = 0;
			boolean isMetric = mWeightUnit == TDLinkEnum.WeightUnit.kg;
			// Imperial: the stop position becomes total inches above the ruler's zero, converted
			// to centimetres with 0 feet and all the inches, since HEIGHT is always stored in cm.
			if (!isMetric) {
				float oneFt = GuiUtils.convertTypeValueToPixel(getActivity(), 72, TypedValue.COMPLEX_UNIT_DIP);
				float oneIn = oneFt / 12;

				int ft = (int) (pos / oneFt);
				int in = (int) ((pos % oneFt) / oneIn);
				int inches = (ft * 12) + in - 36;
				ft = 0;

				height = (int) MathUtils.convertImperialToMetric(ft, inches); 
				// Steps height up by at most 3 cm while convertMetricToImperial(height + i) still
				// gives the same feet and inches as the picker.
				for (int i = 1; i <= 3; i++) {
					HashMap<String, Integer> heightMap = MathUtils.convertMetricToImperial(height + i);
					if (!heightMap.get("FT").equals(inches / 12) ||
							!heightMap.get("IN").equals(inches % 12)) {
						break;
					}
					height += 1;
				}
				
			
				// Above 88 inches (7 ft 4 in), height is set to the cm value for 7 ft 4 in, raised
				// the same way as above, and the ruler scrolls back to it.
				if (inches > 88) {
					height = (int) MathUtils.convertImperialToMetric(7, 4);
						for (int i = 1; i <= 3; i++) {
							HashMap<String, Integer> heightMap = MathUtils.convertMetricToImperial(height + i);
							if (!heightMap.get("FT").equals(7) ||
									!heightMap.get("IN").equals(4)) {
								break;
							}
							height += 1;
					}
					int scrollPos = calculateHeightScrollPos(height, isMetric);
					mSVHeightPicker.smoothScrollTo(scrollPos, 0);
				} else if (inches < 1) {
					int scrollPos = calculateHeightScrollPos(3, isMetric);
					mSVHeightPicker.smoothScrollTo(scrollPos, 0);
					height = 3;
				}

			} else {
				float oneCmPixel = GuiUtils.convertTypeValueToPixel(getActivity(), 60, TypedValue.COMPLEX_UNIT_DIP) / 10;            
				// Metric heights are clamped to 3 to 225 cm, and the ruler scrolls back to the
				// clamped value. Example: stopping at 240 cm scrolls to 225 and stores 225.
				height = (int) (pos / oneCmPixel) - 30;                
				
				if (height > 225) {
					int scrollPos = calculateHeightScrollPos(225, isMetric);
					mSVHeightPicker.smoothScrollTo(scrollPos, 0);
					height = 225;
				} else if (height < 3) {
					int scrollPos = calculateHeightScrollPos(3, isMetric);
					mSVHeightPicker.smoothScrollTo(scrollPos, 0);
					height = 3;
				}
				
			}
			// Only HEIGHT changes here; it is saved when the lock icon is tapped, at the save
			// prompt, or when a birthday change triggers a save.
			mMap.put("HEIGHT", height);
		}
	};
	
	/**
	 * A gender change is written to preferences and SettingService at once, without the save
	 * prompt. An id other than male or female leaves the map as it is but still saves it.
	 */
	private OnCheckedChangeListener mRGGenderListener =
			new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					switch (checkedId) {
					case R.id.male:
						mMap.put("GENDER_TYPE", 
								"0");
						break;
					case R.id.female:
						mMap.put("GENDER_TYPE", 
								"1");
						break;
					}
					
					saveValueForGender();
				}
			};
			
	/**
	 * The birthday icon opens the date picker only when its tag reads "0"; the height icon toggles
	 * the ruler lock. After either, any difference from the snapshot is saved and snapshotted, so
	 * locking the ruler again commits the picked height.
	 */
	private OnClickListener mProfileOnClickListener =
			new OnClickListener() { 
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.iv_birthday:
						
						if (mIVBirthday.getTag().toString().equals("0")) {
							mIVBirthday.setImageResource(R.drawable.common_unlock);
							DialogFragment fragment = DatePickerFragment.newInstance(
									mChangeBirthDayHandler, 
									mMap); 
							fragment.show(
									getChildFragmentManager(),
									"FRAGMENT_DATE_PICKER_DIALOG");   
						}
						break; 
					case R.id.iv_height:
						if (mSVHeightPicker.getTag().toString().equals("0")) {
							mSVHeightPicker.setTag(1);
							mIVHeight.setImageResource(R.drawable.common_unlock);
							mSVHeightPicker.setScrollingEnabled(true);
	
						} else {
							mSVHeightPicker.setTag(0);
							mIVHeight.setImageResource(R.drawable.common_lock);
							mSVHeightPicker.setScrollingEnabled(false);                                    
							
						}
											
			
						break;
					}
					if (isModify()) {
						saveValue();
						backupBirthDay();
						backupHeight();
					}
				}
			};
	
	/**
	 * Handles a pick from the telehealth wheel. A predefined site shows its name and stores the
	 * matching URL as a non-custom URL. "Other" turns the field into a free-text editor.
	 */
	private TeleHealthWheelButton.ResultListener mTeleHealthOnResultListener =
			new TeleHealthWheelButton.ResultListener() {
				@Override
				public void onUpdateCurrentValue(TeleHealthWheelButton ctrl) {
					mTeleHealth.setValue(mTeleHealth.getText().toString());
				}

				@Override
				public void onResult(TeleHealthWheelButton ctrl, String value) {
					if (ctrl == null || value == null) {
						return;
					}
					
					if(!value.equals(getActivity().getResources().getString(R.string.other))){
						mTeleHealth.setText(value);
						
						// The match ignores case. The value is lower-cased on each pass, so if no
						// site matches, the lower-cased name is stored as the URL.
						for(TeleHealthSystemUrl teleHealthSystemUrl : mTeleHealthSystemUrls){
							value = value.toLowerCase(Locale.US);
							
							if(value.equals(teleHealthSystemUrl.getSiteName().toLowerCase(Locale.US))){
								value = teleHealthSystemUrl.getUrl();
								break;
							}
						}
						mMap.put("TELEHEALTH_URL", value);
						mMap.put("IS_CUSTOM_TELEHEALTH_URL", "0");
						// The site name is first matched against the known names using the
						// displayed text; failing that, it is looked up by URL.
						String siteName = getSiteShortName(ctrl.getText().toString());
						
						if(TextUtils.isEmpty(siteName)){
							siteName = getSiteName(value);
						}
						mMap.put("TELEHEALTH_SITE_NAME", siteName);
						
						mSWUpload.setEnabled(mTeleHealth.getText().length() > 0);
					} else{
						// "Other" disables auto upload, makes the field editable and clears it if
						// the previous value was a preset. After 200 ms it sends a synthetic
						// down/up touch at (0,0) to the field.
						mSWUpload.setEnabled(false);
						ctrl.setFocusable(true);
						ctrl.setFocusableInTouchMode(true);
						if (mMap.get("IS_CUSTOM_TELEHEALTH_URL") == "0")
							ctrl.setText(""); 
						
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() { 
								mTeleHealth.dispatchTouchEvent(MotionEvent.obtain( 
										SystemClock.uptimeMillis(),
										SystemClock.uptimeMillis(), 
										MotionEvent.ACTION_DOWN, 0, 0, 0));
								mTeleHealth.dispatchTouchEvent(MotionEvent.obtain( 
										SystemClock.uptimeMillis(),
										SystemClock.uptimeMillis(), 
										MotionEvent.ACTION_UP, 0, 0, 0));
							}
						}, 200);
					} 
				}
			}; 
			
	/**
	 * Runs when editing ends with the back key, and is also called directly to commit pending
	 * text. The typed text becomes a custom URL, and a site name is derived from it where it
	 * matches a known name or URL. Empty text forces auto upload off and leaves the switch
	 * disabled.
	 */
	private AEditText.AEditTextListener mTeleHealthAEditTextListener =
			new AEditText.AEditTextListener() {
				@Override
				public void onImeBack(AEditText ctrl, String text) {
					((TDLinkActivity)getActivity()).setTabBarVisible(View.VISIBLE);
					
					ctrl.setFocusable(false);
					ctrl.setFocusableInTouchMode(false);
					
					GuiUtils.setKeypadVisibility(getActivity(), ctrl, View.INVISIBLE);
					
					text = ctrl.getText().toString();
					mMap.put("TELEHEALTH_URL", text); 
					mMap.put("IS_CUSTOM_TELEHEALTH_URL", "1");
					String siteName = getSiteShortName(text);
					if(TextUtils.isEmpty(siteName)){
						siteName = getSiteName(text);
					}
					mMap.put("TELEHEALTH_SITE_NAME", siteName);
					
					if (text.length() > 0) {
						mSWUpload.setEnabled(true);
					} else {
						mMap.put("AUTO_UPLOAD", false);
						mSWUpload.setEnabled(true);
						mSWUpload.setChecked(false);
						mSWUpload.setEnabled(false);
					}									
				}
			};
	
	/**
	 * Commits any pending URL edit, resets the last upload time if the site changed, and saves
	 * unsaved values. It then checks, in order: online, URL not blank, records waiting to upload,
	 * URL valid. The first failure's message is shown in a dialog; with none, UploadActivity
	 * starts.
	 */
	private OnClickListener mBtnUploadOnClickListener =
			new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mTeleHealth.isFocused())
						mTeleHealthAEditTextListener.onImeBack(mTeleHealth, mTeleHealth.getText().toString());
					
					updateTimeWhenUrlChanged();
					
					if(isModify()){
						saveValue();
						backupUpload(); 
					}
					
					TDLinkEnum.UploadParamErrorCode errorCode = TDLinkEnum.UploadParamErrorCode.NoError;
					if (!InternetUtils.isOnLine(getActivity())) {
						errorCode = TDLinkEnum.UploadParamErrorCode.NoInternet;                
					} else {
						String url =  mMap.get("TELEHEALTH_URL").toString();

						if (TextUtils.isEmpty(url.trim()) ) {
							errorCode = TDLinkEnum.UploadParamErrorCode.UnknownURL; 
						} else {
							final boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
									getActivity(), 
									"DEMO_MODE", 
									false).toString());
							List<Object[]> uploadRecords = mMedicalRecordDao.findNotUploadedMedicalRecord(isDemo);
							if (uploadRecords.size() == 0) {
								errorCode = TDLinkEnum.UploadParamErrorCode.NoUploadRecord;
							} else if (!isValidURL(url)) {
								errorCode = TDLinkEnum.UploadParamErrorCode.InvalidURL; 
							}                    
						}
					}

					String message = "";                
					switch (errorCode) {
					case UnknownURL:
						message = getActivity().getString(R.string.upload_message_url_is_empty);
						break;
					case InvalidURL:
						message = getActivity().getString(R.string.upload_message_url_error);
						break;
					case NoInternet:
						message = getActivity().getString(R.string.connet_to_internet);
						break;
					case NoUploadRecord:
						message = getString(R.string.upload_message_no_record_to_upload);
						break;                
					}

					if (TextUtils.isEmpty(message)) {
						Intent i = new Intent(getActivity(), UploadActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);  
						getActivity().startActivity(i);
					} else {            
						Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(TAG);						
						FragmentManager fm = fragment.getChildFragmentManager();
						DialogFragment dialogFragment = 
								AlertDialogFragment.newInstance(message);
						String tag = "FRAGMENT_ALERT_DIALOG";						

						dialogFragment.show(
								fm, 
								tag);
					
						// Every error path resets the last upload time to 0, so the status label
						// reads "no uploads" the next time it is refreshed.
						SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "LAST_UPLOAD_TIME", 0L);
					}
				}
			};
			
	public static boolean isValidURL(String siteName) {
		if (siteName == null || siteName.length() == 0)
			return false;
		return Patterns.WEB_URL.matcher(siteName).matches();
	}
	
	/**
	 * Saves unsaved changes before opening the import list. The dialog is kept in a field so
	 * onStop can dismiss it.
	 */
	private OnClickListener mBtnImportOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			
			if(isModify()){
				saveValue();
				backupUpload();			
			}
			
			listviewDialog = new ListViewDialog(getActivity());
		    listviewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		    listviewDialog.show();
		}
	};
	
	private OnClickListener mBtnPairOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The pairing dialog is a child fragment under tag "FRAGMENT_SETTING_METER".
			meterDialog = MeterPreferenceDialog.newInstance();
			meterDialog.show(getChildFragmentManager(), "FRAGMENT_SETTING_METER");
		}
	};
	
	/**
	 * Applies a unit button: sets mWeightUnit, the button backgrounds and WEIGHT_UNIT (0 is kg, 1
	 * is lb). The ruler is then rebuilt in the new unit and scrolled to the stored height. When
	 * calledByInit is true, nothing is saved.
	 */
	private void postLLUnitOnClickListener(View v, boolean calledByInit) {
		boolean isMetric = false;
		switch (v.getId()) {
		case R.id.ll_metric:
			isMetric = true;
			mWeightUnit = TDLinkEnum.WeightUnit.kg;
			mLLMetric.setBackgroundResource(R.drawable.unit_button_metric_selected);
			mLLImperial.setBackgroundResource(R.drawable.unit_button_metric_unselected);
			mMap.put("WEIGHT_UNIT", 0);
			break;
		case R.id.ll_imperial:
			isMetric = false;
			mWeightUnit = TDLinkEnum.WeightUnit.lb;
			mLLMetric.setBackgroundResource(R.drawable.unit_button_metric_unselected);
			mLLImperial.setBackgroundResource(R.drawable.unit_button_metric_selected); 
			mMap.put("WEIGHT_UNIT", 1);  
			break;
		}
		
		// Both scroll updates are posted to the ruler; the reset to height 0 is queued first, so
		// the scroll to the stored height runs after it.
		initHeightPickerScrollPosition();
		if (!calledByInit) { 
			saveValueForUnit();
		}
		setHeightText(isMetric);
		setHeightPicker(isMetric);             
		setHeightPickerScrollPosition(true, isMetric);
	}
	
	/**
	 * Builds a fresh mMap from preferences each time the view is created. initUpload relies on
	 * mTeleHealthSystemUrls loaded in onCreate.
	 */
	private void initValue() {
		mMap = new HashMap<String, Object>();
		
		initAbout();
		initUnit(true);
		initUserNo(); 
		initGenderType();
		initBirthday();
		initHeight(); 
		initUpload();
	} 
	
	private void initAbout() {
		mTVAbout.setText(getCopyRightInformation());
	}
	
	/**
	 * Loads the demo flag and the unit into the map and the views. Only unit 1 (imperial) goes
	 * through the button path, which redraws the ruler; with calledByInit false, as from the
	 * prompt's No button, that path also saves the unit.
	 */
	private void initUnit(boolean calledByInit) {
		final boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
				getActivity(), 
				"DEMO_MODE", 
				false).toString());
		
		mMap.put("DEMO_MODE", isDemo);
		
		mSWDemo.setChecked(isDemo);
		
		final int unit = Integer.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
				getActivity(), 
				"WEIGHT_UNIT", 
				"0").toString());
		
		mMap.put("WEIGHT_UNIT", unit);
		
		mWeightUnit = (unit == 0 ? 
				TDLinkEnum.WeightUnit.kg : 
					TDLinkEnum.WeightUnit.lb);
	
		if (unit == 1) {        	     			
			postLLUnitOnClickListener(mLLImperial, calledByInit);		
		}        
	}
	
	/**
	 * Shows the user number with a leading '#', e.g. 3 becomes "#3".
	 */
	private void initUserNo(){
		final int user_no =  Integer.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
				getActivity(), 
				"USER_NO", 
				0).toString());
		
		mTvUser.setText("#" + String.format("%d", user_no));
		
		mMap.put("USER_NO", user_no);
	}
	
	/**
	 * Any stored value other than "0" counts as female. The gender listener is already attached,
	 * so a check that changes the selection also saves the gender.
	 */
	private void initGenderType() {
		final boolean isMale = (SharePreferencesUtils.getValueFromSharedPreferences(
				getActivity(), 
				"GENDER_TYPE", 
				"0").toString().equals("0"));

		if (isMale) {
			mRGGender.check(R.id.male);
		} else {
			mRGGender.check(R.id.female);
		}
		mMap.put("GENDER_TYPE", 
				(isMale? "0" : "1"));
	}
	
	/**
	 * A year above 0 uses the stored date; otherwise today's date is shown and put in the map.
	 * Months are zero-based as in Calendar, so stored 1980/0/15 is 15 January 1980.
	 */
	private void initBirthday() {
		int byear = ((Integer) SharePreferencesUtils.getValueFromSharedPreferences(
				getActivity(), 
				"BIRTHDAY_YEAR", 
				PreferenceDefaultValue.BIRTHDAY_YEAR)).intValue();
		
		int bmonth = ((Integer) SharePreferencesUtils.getValueFromSharedPreferences(
				getActivity(), 
				"BIRTHDAY_MONTH", 
				PreferenceDefaultValue.BIRTHDAY_MONTH)).intValue();
		
		int bday = ((Integer) SharePreferencesUtils.getValueFromSharedPreferences(
				getActivity(), 
				"BIRTHDAY_DAY", 
				PreferenceDefaultValue.BIRTHDAY_DAY)).intValue(); 
		Calendar c = Calendar.getInstance();
		if (byear > 0) {
			c.set(Calendar.YEAR, byear);
			c.set(Calendar.MONTH, bmonth);
			c.set(Calendar.DAY_OF_MONTH, bday);
		}
		
		mTVBirthday.setText(DateUtils.getDateString(
				getActivity(), 
				mLocale, 
				c.getTime(), 
				false,
				false));
		
		mMap.put("BIRTHDAY_YEAR", 
				c.get(Calendar.YEAR));
		
		mMap.put("BIRTHDAY_MONTH", 
				c.get(Calendar.MONTH));
		
		mMap.put("BIRTHDAY_DAY", 
				c.get(Calendar.DAY_OF_MONTH));
	}
	
	/**
	 * HEIGHT is always kept in centimetres, and the unit only changes how it is shown. The unit
	 * comes from preferences ("0" is metric); the scroll offset is computed from the height,
	 * stored, and applied after layout.
	 */
	private void initHeight() {
		boolean isMetric = String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
				getActivity(), 
				"WEIGHT_UNIT", 
				"0")).equals("0");     
		
		int height = (Integer) SharePreferencesUtils.getValueFromSharedPreferences(
				getActivity(), 
				"HEIGHT", 
				PreferenceDefaultValue.HEIGHT);
		
		int scrollPos = calculateHeightScrollPos(height, isMetric);
		
		mMap.put("WEIGHT_UNIT", 
				(isMetric? 0 : 1)  );
		mMap.put("HEIGHT", 
				height);
		
		mMap.put("HEIGHT_X_POSITION", scrollPos);
		
		setHeightText(isMetric);
		setHeightPicker(isMetric);
		setHeightPickerScrollPosition(true, isMetric);
	}

	/**
	 * Loads the telehealth settings into the map and fills the wheel field: a custom URL is shown
	 * as typed, and otherwise the site name is shown, or looked up from the URL in the system
	 * list. The upload switch is enabled only when the field has text.
	 */
	private void initUpload() {
		String teleHealthUrl = SharePreferencesUtils.getValueFromSharedPreferences(
				getActivity(), 
				"TELEHEALTH_URL", 
				"").toString();
		
		String siteName = SharePreferencesUtils.getValueFromSharedPreferences(
				getActivity(), 
				"TELEHEALTH_SITE_NAME", 
				"").toString();
		
		boolean isCustomUrl = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
				getActivity(), 
				"IS_CUSTOM_TELEHEALTH_URL", 
				false).toString());

		boolean autoUpload = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
				getActivity(), 
				"AUTO_UPLOAD", 
				false).toString());
		
		
		// no site chosen yet: fall back to the last predefined site
		if(!isCustomUrl && TextUtils.isEmpty(teleHealthUrl)){
			teleHealthUrl = DbConst.TELE_HEALTH_URLS[DbConst.TELE_HEALTH_URLS.length - 1];
			siteName = DbConst.TELE_HEALTH_SITE_NAMES[DbConst.TELE_HEALTH_URLS.length - 1];
			SharePreferencesUtils.setValueToSharedPreferences(
					getActivity(),
					"TELEHEALTH_URL",
					teleHealthUrl);
			SharePreferencesUtils.setValueToSharedPreferences(
					getActivity(),
					"TELEHEALTH_SITE_NAME",
					siteName);
		}

		mMap.put("TELEHEALTH_URL", teleHealthUrl);
		mMap.put("TELEHEALTH_SITE_NAME", siteName);
		mMap.put("IS_CUSTOM_TELEHEALTH_URL", (isCustomUrl ? "1" : "0"));
		mMap.put("AUTO_UPLOAD", autoUpload);

		mSWUpload.setChecked(autoUpload);
		
		// The field is cleared first so a value from before is not kept when nothing below sets
		// the text.
		if(!TextUtils.isEmpty(mTeleHealth.getText()))
			mTeleHealth.setText("");
	
		
		if(isCustomUrl){
			if(!TextUtils.isEmpty(teleHealthUrl))
				mTeleHealth.setText(teleHealthUrl);
		}
		else{ 
			if(TextUtils.isEmpty(siteName)){
				for(TeleHealthSystemUrl teleHealthSystemUrl : mTeleHealthSystemUrls){
					if(!teleHealthUrl.toLowerCase(Locale.US)
							.equals(teleHealthSystemUrl.getUrl().toLowerCase(Locale.US))){
						continue;
					}
					mTeleHealth.setText(teleHealthSystemUrl.getSiteName());
					break;
				}
			} 
			else{
				mTeleHealth.setText(siteName);
			}
		}
		
		mSWUpload.setEnabled(mTeleHealth.getText().length() > 0);
	}
	
	/**
	 * Writes the unit as a string, the weight target (which may be absent) and the demo flag. It
	 * snapshots the unit group and pushes the unit to SettingService; the target is pushed as a
	 * float only when present.
	 */
	private void saveValueForUnit() {
		SharePreferencesUtils.setValueToSharedPreferences(
				getActivity(), 
				"WEIGHT_UNIT", 
				mMap.get("WEIGHT_UNIT").toString());
		SharePreferencesUtils.setValueToSharedPreferences(
				getActivity(), 
				"WEIGHT_TARGET", 
				mMap.get("WEIGHT_TARGET"));
		
		boolean isDemo = Boolean.valueOf(mMap.get("DEMO_MODE").toString());
		
		SharePreferencesUtils.setValueToSharedPreferences(
				getActivity(), 
				"DEMO_MODE", 
				isDemo);
		
		backupForUnit();
		
		HashMap<String, String> tmpMap = new HashMap<String, String>();
		
		tmpMap.put("WEIGHT_UNIT", 
				mMap.get("WEIGHT_UNIT").toString());
		
		mSettingService.updateSettingConfig(tmpMap);
		
		if(mMap.get("WEIGHT_TARGET") != null)
		{
			HashMap<String, Float> tmpMap2 = new HashMap<String, Float>(); 
			
			tmpMap2.put("WEIGHT_TARGET",
					Float.valueOf(mMap.get("WEIGHT_TARGET").toString()));
			
			mSettingService.updateSettingConfig(tmpMap2);
		}
	}
	
	/**
	 * Saves gender to preferences and SettingService right away and snapshots it with the user
	 * number.
	 */
	private void saveValueForGender() {
		SharePreferencesUtils.setValueToSharedPreferences(
				getActivity(),
				"GENDER_TYPE",
				mMap.get("GENDER_TYPE").toString());
		
		backupForGender();
		
		HashMap<String, String> tmpMap = new HashMap<String, String>();
		
		tmpMap.put("GENDER_TYPE", 
				mMap.get("GENDER_TYPE").toString());
		
		
		mSettingService.updateSettingConfig(tmpMap);
	}
	
	/**
	 * Writes every map value to preferences and then snapshots all groups. The URL and the site
	 * name are written only when they differ from the snapshot, so this must run before the
	 * backups; each such change also resets LAST_UPLOAD_TIME to 0. Weight-record BMI is then
	 * recomputed and height is pushed to SettingService.
	 */
	private void saveValue() {
		SharePreferencesUtils.setValueToSharedPreferences(
				getActivity(), 
				"DEMO_MODE", 
				mMap.get("DEMO_MODE"));
		
		SharePreferencesUtils.setValueToSharedPreferences(
				getActivity(), 
				"USER_NO", 
				mMap.get("USER_NO"));
		
		SharePreferencesUtils.setValueToSharedPreferences(
				getActivity(), 
				"BIRTHDAY_YEAR", 
				mMap.get("BIRTHDAY_YEAR"));
		
		SharePreferencesUtils.setValueToSharedPreferences(
				getActivity(), 
				"BIRTHDAY_MONTH", 
				mMap.get("BIRTHDAY_MONTH"));
		
		SharePreferencesUtils.setValueToSharedPreferences(
				getActivity(), 
				"BIRTHDAY_DAY", 
				mMap.get("BIRTHDAY_DAY"));
		
		SharePreferencesUtils.setValueToSharedPreferences(
				getActivity(), 
				"HEIGHT", 
				mMap.get("HEIGHT"));
		
		SharePreferencesUtils.setValueToSharedPreferences(
				getActivity(), 
				"HEIGHT_X_POSITION", 
				mMap.get("HEIGHT_X_POSITION"));
		
		// Comparing against the snapshot lets an unchanged URL keep its last upload time.
		if(!mMap.get("TELEHEALTH_URL").toString().equals(
				mBackupMap.get("TELEHEALTH_URL").toString())){
			SharePreferencesUtils.setValueToSharedPreferences(
					getActivity(), 
					"LAST_UPLOAD_TIME", 
					0L);
			SharePreferencesUtils.setValueToSharedPreferences(
				getActivity(), 
				"TELEHEALTH_URL", 
				mMap.get("TELEHEALTH_URL").toString());
		}
		
		if(!mMap.get("TELEHEALTH_SITE_NAME").toString().equals(
				mBackupMap.get("TELEHEALTH_SITE_NAME").toString())){
			SharePreferencesUtils.setValueToSharedPreferences(
					getActivity(), 
					"LAST_UPLOAD_TIME", 
					0L);
			SharePreferencesUtils.setValueToSharedPreferences(
				getActivity(), 
				"TELEHEALTH_SITE_NAME", 
				mMap.get("TELEHEALTH_SITE_NAME").toString());
		}
		
		SharePreferencesUtils.setValueToSharedPreferences(
				getActivity(), 
				"AUTO_UPLOAD", 
				Boolean.valueOf(mMap.get("AUTO_UPLOAD").toString()).booleanValue());
				
		SharePreferencesUtils.setValueToSharedPreferences(
				getActivity(), 
				"IS_CUSTOM_TELEHEALTH_URL", 
				(mMap.get("IS_CUSTOM_TELEHEALTH_URL").toString() == "1" ? true : false));
		
		backupForUnit();
		backupBirthDay();
		backupHeight();
		backupUpload();
		
		updateAllWeightBMI(getActivity(), mMedicalRecordDao);
		
		HashMap<String, Integer> tmpMap2 = new HashMap<String, Integer>(); 
		
		tmpMap2.put("HEIGHT", 
				Integer.valueOf(mMap.get("HEIGHT").toString()));
		
		mSettingService.updateSettingConfig(tmpMap2);
	}
	
	/**
	 * Each backup method copies its own keys into the snapshot, creating the snapshot if needed.
	 * If mMap is null, the whole snapshot is dropped, and isModify then reports no change.
	 */
	private void backupForUnit() {
		if (mMap != null) {
			if (mBackupMap == null) {
				mBackupMap = new HashMap<String, Object>();
			}
			mBackupMap.put("WEIGHT_UNIT", mMap.get("WEIGHT_UNIT"));
			mBackupMap.put("WEIGHT_TARGET", mMap.get("WEIGHT_TARGET"));
			mBackupMap.put("DEMO_MODE", mMap.get("DEMO_MODE"));
		} else {
			mBackupMap = null;
		} 
	}
	
	/**
	 * Snapshots user number and gender together; saveValueForGender calls it after each gender
	 * write.
	 */
	private void backupForGender() {
		if (mMap != null) {
			if (mBackupMap == null) {
				mBackupMap = new HashMap<String, Object>();
			}
			mBackupMap.put("USER_NO", mMap.get("USER_NO"));   
			mBackupMap.put("GENDER_TYPE", mMap.get("GENDER_TYPE"));
		} else {
			mBackupMap = null;
		}
	}
	
	/**
	 * Snapshots the three birthday parts, so later birthday edits can be compared against them.
	 */
	private void backupBirthDay() {
		if (mMap != null) {
			if (mBackupMap == null) {
				mBackupMap = new HashMap<String, Object>();
			}
			mBackupMap.put("BIRTHDAY_YEAR", mMap.get("BIRTHDAY_YEAR"));
			mBackupMap.put("BIRTHDAY_MONTH", mMap.get("BIRTHDAY_MONTH"));
			mBackupMap.put("BIRTHDAY_DAY", mMap.get("BIRTHDAY_DAY"));  
		} else {
			mBackupMap = null; 
		}
	}
	
	/**
	 * Snapshots height and its scroll offset. Entering the profile panel also calls this, so
	 * comparisons start from the stored height.
	 */
	private void backupHeight() {
		if (mMap != null) {
			if (mBackupMap == null) {
				mBackupMap = new HashMap<String, Object>();
			}
			mBackupMap.put("HEIGHT", mMap.get("HEIGHT"));
			mBackupMap.put("HEIGHT_X_POSITION", mMap.get("HEIGHT_X_POSITION"));
			
		} else {
			mBackupMap = null;
			
		}
	}

	/**
	 * Snapshots the four upload keys. After this, isModify sees no upload change until the field
	 * or the switch changes.
	 */
	private void backupUpload() {
		if (mMap != null) {
			if (mBackupMap == null) {
				mBackupMap = new HashMap<String, Object>();
			}
			
			mBackupMap.put("TELEHEALTH_URL", mMap.get("TELEHEALTH_URL"));			
			mBackupMap.put("TELEHEALTH_SITE_NAME", mMap.get("TELEHEALTH_SITE_NAME"));
			mBackupMap.put("AUTO_UPLOAD", mMap.get("AUTO_UPLOAD"));
			mBackupMap.put("IS_CUSTOM_TELEHEALTH_URL", mMap.get("IS_CUSTOM_TELEHEALTH_URL"));
		} else {
			mBackupMap = null;
			
		}
	}
	
	/**
	 * Used by the prompt's No button to drop unsaved edits: map values come back from the snapshot
	 * and the demo switch is reset. Unit, target and gender are not restored here; they are saved
	 * as soon as they change.
	 */
	private void reverseData() {
		if (mBackupMap != null) {
			if (mMap == null) {
				mMap = new HashMap<String, Object>();
			}
			mSWDemo.setChecked(Boolean.valueOf(mBackupMap.get("DEMO_MODE").toString())); 
			mMap.put("DEMO_MODE", mBackupMap.get("DEMO_MODE"));
			mMap.put("BIRTHDAY_YEAR", mBackupMap.get("BIRTHDAY_YEAR"));
			mMap.put("BIRTHDAY_MONTH", mBackupMap.get("BIRTHDAY_MONTH"));
			mMap.put("BIRTHDAY_DAY", mBackupMap.get("BIRTHDAY_DAY"));
			mMap.put("HEIGHT", mBackupMap.get("HEIGHT"));
			mMap.put("HEIGHT_X_POSITION", mBackupMap.get("HEIGHT_X_POSITION"));
			mMap.put("USER_NO", mBackupMap.get("USER_NO"));
			mMap.put("TELEHEALTH_URL", mBackupMap.get("TELEHEALTH_URL"));
			mMap.put("TELEHEALTH_SITE_NAME", mBackupMap.get("TELEHEALTH_SITE_NAME"));
			mMap.put("AUTO_UPLOAD", mBackupMap.get("AUTO_UPLOAD"));			            
			mMap.put("IS_CUSTOM_TELEHEALTH_URL", mBackupMap.get("IS_CUSTOM_TELEHEALTH_URL"));			            
		} else {
			mMap = null;
			
		}
	}

	private String getCopyRightInformation() {
		Locale locale = getActivity().getResources().getConfiguration().locale;
		final Calendar calendar = Calendar.getInstance();
		final String year = String.valueOf(calendar.get(Calendar.YEAR));
		String text = String.format(getActivity().getString(R.string.copyright), year, getCurrentVersionName(), getCurrentVersionCode());       

		Spanned styledText = Html.fromHtml(text);
		return styledText.toString();
	}
	
	/**
	 * Returns "" if the package is not found.
	 */
	private String getCurrentVersionName() {
		final PackageManager packageManager = getActivity().getPackageManager();
		final String packageName = getActivity().getPackageName();
		String versionName = "";
		try {
			PackageInfo info = packageManager.getPackageInfo(packageName, 0);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {   
		}        
		return versionName;
	}
	
	/**
	 * Returns -1 if the package is not found.
	 */
	private int getCurrentVersionCode() { 
		final PackageManager packageManager = getActivity().getPackageManager();
		final String packageName = getActivity().getPackageName();
		int versionCode = -1;
		try {
			PackageInfo info = packageManager.getPackageInfo(packageName, 0);
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {   
		}        
		return versionCode;
	} 
	
	private void setHeightText(boolean isMetric) {      
		if (mMap.get("HEIGHT") != null) {
			int height = Integer.valueOf(mMap.get("HEIGHT").toString()); 

			String text = "";
			if (!isMetric) {            
				HashMap<String, Integer> heightMap = MathUtils.convertMetricToImperial(height);
				text = String.valueOf(heightMap.get("FT")) + 
						" " + getString(R.string.ft)
						+ " " + String.valueOf(heightMap.get("IN"))
						+ " " + getString(R.string.in);
			} else {
				text = height + " " + getString(R.string.cm);
			}   
			mTVHeight.setText(text);
		}
	}
	
	/**
	 * Rebuilds the ruler: a unit background, a minimum width of 30 units and 29 labels, each
	 * centred on its tick at i units. Ticks 1 and 2 have no text, and tick 3 shows 0. After that,
	 * labels step by 10 cm or by 1 ft, e.g. metric tick 5 reads 20 and the last tick, 29, reads
	 * 260.
	 */
	private void setHeightPicker(boolean isMetric) {          
		int widthUnitPixel;

		int backgroundResId;
		if (isMetric) {
			backgroundResId = R.drawable.bg_weight_unit_cm;   
			widthUnitPixel = (int) GuiUtils.convertTypeValueToPixel(getActivity(), 60, TypedValue.COMPLEX_UNIT_DIP);
		} else {
			backgroundResId = R.drawable.bg_weight_unit_ft;
			widthUnitPixel = (int) GuiUtils.convertTypeValueToPixel(getActivity(), 72, TypedValue.COMPLEX_UNIT_DIP);
		}
		
		mRLHeightPicker.setBackgroundResource(backgroundResId);
		mRLHeightPicker.setMinimumWidth(widthUnitPixel * 30);
		mRLHeightPicker.removeAllViews();		

		for (int i =  1; i < 30; i++) {    
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( 
					ViewGroup.LayoutParams.WRAP_CONTENT, 
					ViewGroup.LayoutParams.MATCH_PARENT);
			lp.topMargin = (int) GuiUtils.convertTypeValueToPixel(getActivity(), 20, TypedValue.COMPLEX_UNIT_DIP);

			int textWidth;
			int height = 0;
			if (isMetric) {                
				// The widths are estimates ("0", "100", "0" or "00") used only to centre each
				// label by half its width.
				if (i == 3) {
					textWidth = (int) GuiUtils.calTextWidth("0", mTextPaint);
				} else {
					textWidth = (int)GuiUtils.calTextWidth("100", mTextPaint);
				}
				
				lp.leftMargin = ( i == 1 ? widthUnitPixel - textWidth / 2 : widthUnitPixel * i - textWidth / 2);
				if ( i > 3) height = ( i - 3) * 10;
			} else { 
				if ( i < 10) {
					textWidth = (int)GuiUtils.calTextWidth("0", mTextPaint);
				} else {
					textWidth = (int)GuiUtils.calTextWidth("00", mTextPaint);
				} 
				
				lp.leftMargin = ( i == 1 ? widthUnitPixel - textWidth / 2 : widthUnitPixel * i - textWidth / 2);
				if ( i > 3) height = i - 3;
			}

			TextView tmpView = new TextView(getActivity());
			if(i > 2) tmpView.setText("" + height);
			tmpView.setTextColor(Color.WHITE);
			tmpView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			mRLHeightPicker.addView(tmpView, lp);
		}
	}
	
	/**
	 * Posted so it runs after layout, then scrolls to the height-0 position in the unit read from
	 * preferences.
	 */
	private void initHeightPickerScrollPosition() {
		final boolean isMetric = String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
				getActivity(), 
				"WEIGHT_UNIT", 
				"0")).equals("0"); 
		mSVHeightPicker.post(new Runnable() {  
			@Override 
			public void run() {
				int scrollPos = calculateHeightScrollPos(0, isMetric);
				mSVHeightPicker.smoothScrollTo(scrollPos, 0); 
			}
		});
	}
	
	/**
	 * With unitChanged, the offset is recomputed from HEIGHT in the given unit; otherwise the
	 * stored offset is reused. Either way the result is written back to HEIGHT_X_POSITION. Nothing
	 * happens if no offset is stored.
	 */
	private void setHeightPickerScrollPosition(final boolean unitChanged, final boolean isMetric) {
		if (mMap.get("HEIGHT_X_POSITION") != null) {    
			mSVHeightPicker.post(new Runnable() {
				@Override 
				public void run() {  
					int scrollPosition = 
							Integer.valueOf(mMap.get("HEIGHT_X_POSITION").toString()); 

					if (unitChanged) {
						int height = Integer.valueOf(mMap.get("HEIGHT").toString());
						scrollPosition = calculateHeightScrollPos(height, isMetric);
						
					}
					
					mMap.put("HEIGHT_X_POSITION", scrollPosition);          
					mSVHeightPicker.smoothScrollTo(scrollPosition, 0); 
				}
			});
		}
	}   
	
	/**
	 * Reverse of the scroll listener's formulas: puts the given centimetre height under the centre
	 * of the visible width. Metric example at density 1, width 376: 170 cm gives 200 × 6 - 188 =
	 * 1012. Imperial: 5 ft 10 in becomes 70 + 36 = 106 inches, or 8 ft 10 in, giving 576 + 60 -
	 * 188 = 448.
	 */
	private int calculateHeightScrollPos(int height, boolean isMetric) {
		int width = mScreenResolutionMap.get("SCREEN_WIDTH");
		int padding = (int) GuiUtils.convertTypeValueToPixel(getActivity(), 16, TypedValue.COMPLEX_UNIT_DIP);
		width -= padding;

		int scrollPos;
		if (isMetric) {
			float oneCmPixel = GuiUtils.convertTypeValueToPixel(getActivity(), 60, TypedValue.COMPLEX_UNIT_DIP) / 10;
			scrollPos = (int) (((height + 30) * oneCmPixel) - (width / 2));
		} else {
			float oneFt = GuiUtils.convertTypeValueToPixel(getActivity(), 72, TypedValue.COMPLEX_UNIT_DIP);
			float oneIn = oneFt / 12;
			HashMap<String, Integer> heightMap = MathUtils.convertMetricToImperial(height);
			int inches = (heightMap.get("FT") * 12) + heightMap.get("IN") + 36;
			int ft = inches / 12;
			int in = inches % 12;
			scrollPos = (int) ((ft * oneFt) + (in * oneIn) - (width / 2));
			
		}
		return scrollPos;
	}
	
	/**
	 * For each body-weight record in the current demo or live mode, recomputes BMI from the weight
	 * in value1 via MedicalRecordUtils. Only records whose value3 is above 0 are updated and
	 * written back; the rest are left as they are.
	 */
	public static void updateAllWeightBMI(Context context, MedicalRecordDao medicalRecordDao) {
		final boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
				context, 
				"DEMO_MODE", 
				false).toString());
						
		final List<MedicalRecord> records = medicalRecordDao.findMedicalRecordByMeasureType(
				String.valueOf(PCLinkLibraryEnum.MeasurementType.BodyWeight.getValue()), 
				isDemo); 
		
		for (MedicalRecord vo :  records) {
			double bmi = MedicalRecordUtils.calculateBmi(context, (float) vo.getValue1());
			if (vo.getValue3() > 0) {
				vo.setValue3(bmi);	
				medicalRecordDao.updateMedicalRecordValue3(vo);
			}
		}
	}
	
	private void updateLastUploadedTime() {
		long lastUploadTime = Long.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
				getActivity(), 
				"LAST_UPLOAD_TIME", 
				0L).toString());

		Calendar cal = Calendar.getInstance();  
		// 0 means no upload is recorded, and the label says so; otherwise it shows the upload date
		// with time.
		if (lastUploadTime != 0) {
			cal.setTimeInMillis(lastUploadTime);
			mTVUploadStatus.setText(getActivity().getResources().getString(R.string.last_upload_time) + " " +
					DateUtils.getDateString(
							getActivity(), 
							getActivity().getResources().getConfiguration().locale, 
							cal.getTime(),
							true,
							false));
		} else { 
			mTVUploadStatus.setText(getActivity().getResources().getString(R.string.no_upload_records));
		}
	}
	
	/**
	 * Looks up the site name of the snapshot URL in the system list. If the field still shows that
	 * name, the last upload time is kept; otherwise it is reset to 0, and written only when it was
	 * not already 0. A snapshot URL that is not a system site never matches, so the time is reset.
	 */
	private void updateTimeWhenUrlChanged(){
		
		String lastUploadUrl = mBackupMap.get("TELEHEALTH_URL").toString();
		String selUploadUrl = mTeleHealth.getText().toString();
		long lastUploadTime = Long.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
				getActivity(), 
				"LAST_UPLOAD_TIME", 
				0L).toString());
		String lastUploadSiteName = "";
		for(TeleHealthSystemUrl teleHealthSystemUrl : mTeleHealthSystemUrls){
			if(lastUploadUrl.equalsIgnoreCase(teleHealthSystemUrl.getUrl())){
				lastUploadSiteName = teleHealthSystemUrl.getSiteName();
				break;
			}
		}
		
		if(lastUploadSiteName.length() > 0 && lastUploadSiteName.equalsIgnoreCase(selUploadUrl)){
			return;	
		}
		
		if(lastUploadTime != 0){
			lastUploadTime = 0L;
			SharePreferencesUtils.setValueToSharedPreferences(
					getActivity(), 
					"LAST_UPLOAD_TIME", 
					lastUploadTime);
		}
	}
	
	
	
	/**
	 * Uses the stored target when the key exists, and otherwise the upper healthy weight.
	 */
	public static float getWeightTarget(Context context) {
		float weight = 0;

		if (SharePreferencesUtils.checkSharedPreferencesKey(
				context, 
				"WEIGHT_TARGET")) {
			weight = Float.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
					context, 
					"WEIGHT_TARGET", 
					PreferenceDefaultValue.WEIGHT_TARGET).toString());
		} else { 
			weight = getUpperPerfectWeight(context);
		}
		return weight;
	}

	/**
	 * Weight at a BMI of 24.9 for the stored height in cm, rounded to 0 places. Example: 170 cm
	 * gives 24.9 × 2.89 = 71.961, so about 72.
	 */
	public static float getUpperPerfectWeight(Context context) {
		int height = ((Integer) SharePreferencesUtils.getValueFromSharedPreferences(
				context, 
				"HEIGHT", 
				PreferenceDefaultValue.HEIGHT)).intValue();

		float value = (float) MathUtils.round(24.9 * Math.pow((double)height / 100, 2), 0); 

		return value;
	}

	/**
	 * Weight at a BMI of 18.5 for the stored height. Example: 170 cm gives 18.5 × 2.89 = 53.465,
	 * so about 53.
	 */
	public static float getLowerPerfectWeight(Context context) {
		int height = ((Integer) SharePreferencesUtils.getValueFromSharedPreferences(
				context, 
				"HEIGHT", 
				PreferenceDefaultValue.HEIGHT
				)).intValue();
 
		float value = (float) MathUtils.round(18.5 * Math.pow((double)height / 100, 2), 0);
		
		return value;
	}
	
	/**
	 * Returns false when unsaved changes open the prompt, in which case the caller should not
	 * leave yet. With no changes, a Tab leave is carried out here directly, and true is returned.
	 */
	public boolean onBackPressed(TDLinkEnum.LeavePageState state, Object param) {
		boolean ret = true;                

		if (isModify()) {
			showAlertDialog(state, getString(R.string.saveandleave), param);
			ret = false;
		} else {            
			if (state == TDLinkEnum.LeavePageState.Tab) {
				afterShowAlertDialog(state, R.string.no, param);
			}        
		}
		return ret;
	}
	
	/**
	 * True means there are unsaved edits. Birthday and height (if a height is snapshotted) are
	 * compared first. Then, as side effects, a pending URL edit is committed, custom URL text is
	 * synced, and both switches are read into the map before the upload and demo keys are
	 * compared. A null map with a snapshot present counts as modified.
	 */
	public boolean isModify() {
		boolean ret = true;

		if (mMap != null) {
			// Values are compared with equals on boxed objects, so an Integer and a String holding
			// the same digits count as different.
			if (!mBackupMap.get("BIRTHDAY_YEAR").equals(mMap.get("BIRTHDAY_YEAR")) ||
					!mBackupMap.get("BIRTHDAY_MONTH").equals(mMap.get("BIRTHDAY_MONTH")) ||
					!mBackupMap.get("BIRTHDAY_DAY").equals(mMap.get("BIRTHDAY_DAY"))                    
					) { 
				return ret; 
			}
			
			if (mBackupMap.get("HEIGHT") != null &&
					!mBackupMap.get("HEIGHT").equals(mMap.get("HEIGHT"))) {
				return ret;
			}
			
			if(mTeleHealth != null && mTeleHealth.isFocused())
				mTeleHealthAEditTextListener.onImeBack(mTeleHealth, mTeleHealth.getText().toString());
			if(mMap.get("IS_CUSTOM_TELEHEALTH_URL") == "1" && 
				!mMap.get("TELEHEALTH_URL").equals(mTeleHealth.getText().toString()))
				mMap.put("TELEHEALTH_URL", mTeleHealth.getText().toString()); 

			mMap.put("AUTO_UPLOAD", mSWUpload.isChecked());
			mMap.put("DEMO_MODE", mSWDemo.isChecked());

			if (!mBackupMap.get("TELEHEALTH_URL").equals(mMap.get("TELEHEALTH_URL")) ||   
					!mBackupMap.get("TELEHEALTH_SITE_NAME").equals(mMap.get("TELEHEALTH_SITE_NAME")) ||
					!mBackupMap.get("AUTO_UPLOAD").equals(mMap.get("AUTO_UPLOAD")) ||
					!mBackupMap.get("IS_CUSTOM_TELEHEALTH_URL").equals(mMap.get("IS_CUSTOM_TELEHEALTH_URL")) ||
					!mBackupMap.get("DEMO_MODE").equals(mMap.get("DEMO_MODE"))
					) {
				return ret;
			}
			
		} else if (mBackupMap == null) {
			
		} else {
			return ret;
		}
		return false; 
	}
	
	/**
	 * Static handler with a weak reference, so a pending message does not keep the fragment alive.
	 * Messages that arrive after the fragment is gone are ignored.
	 */
	private static class ChangeBirthDayHandler extends Handler {
		private final WeakReference<SettingFragment> mFragment;

		public ChangeBirthDayHandler(SettingFragment fragment) {
			mFragment = new WeakReference<SettingFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			SettingFragment fragment = mFragment.get();
			if (fragment != null) {
				switch (msg.what) {
				case MESSAGE_CHANGE_BIRTHDAY:
					// The date was already written into the shared map by
					// DatePickerFragment.onDateSet; here it is only read back to update the label
					// and then saved if it changed.
					int year = Integer.valueOf(fragment.mMap.get("BIRTHDAY_YEAR").toString());
					int month = Integer.valueOf(fragment.mMap.get("BIRTHDAY_MONTH").toString());
					int day = Integer.valueOf(fragment.mMap.get("BIRTHDAY_DAY").toString());
					
					Calendar c = Calendar.getInstance();
					c.set(Calendar.YEAR, year);
					c.set(Calendar.MONTH, month);
					c.set(Calendar.DAY_OF_MONTH, day);

					fragment.mTVBirthday.setText(DateUtils.getDateString(
							fragment.getActivity(), 
							fragment.mLocale, 
							c.getTime(),
							false,
							false));
                                        if (fragment.isModify()) {
                                            fragment.saveValue();
                                            fragment.backupBirthDay();
                                            fragment.backupHeight();
                                        }
					break;
				case MESSAGE_CLOSE_BIRTHDAY:
					fragment.mIVBirthday.setImageResource(R.drawable.common_lock);
					break;
				}
			}
		}
	}
	
	/**
	 * Gets the handler and the fragment's own map directly rather than through arguments, so dates
	 * chosen here land in the same map isModify compares.
	 */
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
		private Handler mChangeDateHandler;
		private HashMap<String, Object> mMap;
		
		public static DatePickerFragment newInstance(Handler handler, HashMap<String, Object> map) {
			DatePickerFragment fragment = new DatePickerFragment();
			fragment.mChangeDateHandler = handler;
			fragment.mMap = map;
			
			return fragment;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The dialog opens on the date held in the map, with a zero-based month.
			int year = Integer.valueOf( 
					mMap.get("BIRTHDAY_YEAR").toString());
			
			int month = Integer.valueOf( 
					mMap.get("BIRTHDAY_MONTH").toString());
			
			int day = Integer.valueOf( 
					mMap.get("BIRTHDAY_DAY").toString());
			
			return new DatePickerDialog(
					getActivity(), 
					this, 
					year, 
					month, 
					day); 
		}
		
		@Override
		public void onStop() {
			super.onStop();
			
			// Sent whenever the dialog stops, whether a date was picked or not, so the birthday
			// icon is always locked again.
			mChangeDateHandler.sendEmptyMessage(MESSAGE_CLOSE_BIRTHDAY);
		}
		
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			mMap.put("BIRTHDAY_YEAR", 
					year);
			mMap.put("BIRTHDAY_MONTH", 
					month);
			mMap.put("BIRTHDAY_DAY", 
					day);
						
			mChangeDateHandler.sendEmptyMessage(MESSAGE_CHANGE_BIRTHDAY);  
		}
	} 
	
	/**
	 * The message travels in the arguments bundle under "MESSAGE" and is read back in onCreate.
	 * The only button, OK, just closes the dialog.
	 */
	public static class AlertDialogFragment extends DialogFragment {
		private String mMessage;

		public static AlertDialogFragment newInstance(String message) {
			AlertDialogFragment f = new AlertDialogFragment();
			Bundle args = new Bundle();
			args.putSerializable("MESSAGE", message);
			f.setArguments(args);
			return f;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			mMessage = getArguments().getString("MESSAGE");
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					getActivity()); 

			builder.setTitle(R.string.data_upload)
			.setMessage(mMessage)               
			.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});                
			return builder.create();
		}
	}
	
	/**
	 * Returns the known site name that matches the input ignoring case, in the stored spelling, or
	 * "" when the input is empty or has no match.
	 */
	private String getSiteShortName(final String name){
		String siteName = "";
		if(!TextUtils.isEmpty(name)){
			for(int i = 0; i < DbConst.TELE_HEALTH_SITE_NAMES.length; i++){
				if(name.equalsIgnoreCase(DbConst.TELE_HEALTH_SITE_NAMES[i])){
					siteName = DbConst.TELE_HEALTH_SITE_NAMES[i];
					break;
				}
			}
		}
		return siteName;
	}
	
	/**
	 * Returns the site name at the same index as the URL that matches ignoring case, or "" when
	 * there is no match.
	 */
	private String getSiteName(final String url){
		String siteName = "";
		if(!TextUtils.isEmpty(url)){
			for(int i = 0; i < DbConst.TELE_HEALTH_URLS.length; i++){
				if(url.equalsIgnoreCase(DbConst.TELE_HEALTH_URLS[i])){
					siteName = DbConst.TELE_HEALTH_SITE_NAMES[i];
					break;
				}
			}
		}
		return siteName;
	}
	
	/**
	 * Confirms a reset or a demo action. Yes on reset clears the group id, the patient id and the
	 * user number and clears data through SettingService. In demo mode it also turns demo off in
	 * the switch, the map, the snapshot and preferences, so isModify sees no change, before the
	 * activity shows its start dialog again.
	 */
	private void showResetAlertDialog(final View view, String message, final boolean showNoButton) { 
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()); 

		builder.setTitle(R.string.confirm)
		.setMessage(message)               
		.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				final TDLinkActivity activity = (TDLinkActivity) getActivity();
				final boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
						activity, 
						"DEMO_MODE", 
						false).toString());
				
				if (view.getId() == mBtnReset.getId()) {
					//Reset Factory Setting
					SharePreferencesUtils.setValueToSharedPreferences( 
							getActivity(), 
							"GROUP_ID", 
							"");
					SharePreferencesUtils.setValueToSharedPreferences( 
							getActivity(), 
							"PATIENT_ID",
							""); 
					SharePreferencesUtils.setValueToSharedPreferences( 
							getActivity(), 
							"USER_NO", 
							0);           

					mSettingService.clearDemoData(
							getActivity(), 
							isDemo);

					if (isDemo) {
						mSWDemo.setChecked(false);  

						mMap.put("DEMO_MODE", false);
						mBackupMap.put("DEMO_MODE", false); 

						SharePreferencesUtils.setValueToSharedPreferences( 
								getActivity(), 
								"DEMO_MODE",
								false);
					}

					activity.ReShowStartDialog(); 
				} else if (view.getId() == mBtnDemo
						.getId()) {
					// With showNoButton false (weight records exist), Yes does nothing for the
					// demo button.
					if (showNoButton) {
						//Create Demo Data
						mSettingService.createDemoData(getActivity());
						SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "DEMO_UPDATED_DATE",
								Calendar.getInstance().getTimeInMillis());
						 
					}                    
				}
				
			}
		});

		if (showNoButton) {
			builder.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		}

		// Kept in a field so onStop can dismiss it.
		mResetAlertDialog = builder.create();  
		mResetAlertDialog.show();
	}
	
	/**
	 * Yes saves and continues to the requested destination. Cancel stays on the page. No restores
	 * the snapshot, reloads the unit, birthday, height and upload views from preferences,
	 * continues, and locks the ruler again.
	 */
	private void showAlertDialog(final TDLinkEnum.LeavePageState state,
			final String message, final Object param) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		int titleResId = R.string.tab_setting;         

		builder.setTitle(titleResId)
		.setMessage(message)
		.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				saveValue();
				
				afterShowAlertDialog(state, R.string.yes, param);
                mAfterShowAlertDialogFlag = false;
			}
		});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
                mAfterShowAlertDialogFlag = false;
			}
		});
		builder.setNeutralButton(R.string.no,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				reverseData();
				initUnit(false); 
				initBirthday();
				initHeight();
				initUpload();
				
				afterShowAlertDialog(state, R.string.no, param);
                mAfterShowAlertDialogFlag = false;
                
                if(mSVHeightPicker.getTag().toString().equals("1")){
					mSVHeightPicker.setTag(0);
					mIVHeight.setImageResource(R.drawable.common_lock);
					mSVHeightPicker.setScrollingEnabled(false);
				}
			}
		});

		mAfterShowAlertDialogFlag = true;
		mAlertDialog = builder.show();
	}

	/**
	 * Carries out the requested leave. Back calls the activity's back handling and returns the
	 * panel to units. Tab switches to the tab named by param, or back to the settings tab on
	 * Cancel. CurrentTab checks the panel id in param; since the values now match the snapshot,
	 * the category listener lets that switch through.
	 */
	private void afterShowAlertDialog(TDLinkEnum.LeavePageState state, int clickedId, Object param) {
		switch (state) {
		case Back:
			getActivity().onBackPressed();
			
			if (mRGCategoryPrevId != R.id.rb_unit) {
				mRGCategoryListener.onCheckedChanged(
						mRGCategory, 
						R.id.rb_unit); 
			}
			break;
		case Tab:
			final TDLinkActivity activity = (TDLinkActivity) getActivity();
			final TabHost tabHost = activity.getTabBar();

			if (tabHost != null) {
				if (clickedId == R.string.cancel) {
					tabHost.setCurrentTabByTag("TAB_SETTING");
				} else {
                    // The flag is held true only for the duration of the tab switch call.
                    mAfterShowAlertDialogFlag = true;
					tabHost.setCurrentTabByTag(param.toString());
                    mAfterShowAlertDialogFlag = false;
				}
			}
			break;
		case CurrentTab:
			mRGCategory.check((Integer)param);
			break;
		}
	}
}
