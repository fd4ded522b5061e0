/*
 * Runs a three-step setup dialog for weight unit, then profile (gender, birthday, height), then
 * weight target, stepped through with next and previous buttons. Edits collect in mMap under the
 * same keys the shared preferences use, while mBackupMap holds the last saved snapshot; isModify
 * compares the two, and before a step is left an alert offers to save, discard or stay. Unit and
 * gender are written as soon as they change, whereas birthday, height and target are written by
 * saveValue, which also updates the setting service and recomputes BMI for every stored weight
 * record. Height is picked on a horizontal scroll ruler whose pixel scale converts to centimetres
 * or to feet and inches, and the target on a rotating wheel whose angle converts to a weight and
 * steers a pie overlay. Finishing stores a new Target and notifies the listener given to
 * newInstance.
 */
package com.velveria.tdlink.ws.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveria.interfaces.RotateWheelListener;
import com.velveria.interfaces.ScrollViewListener;
import com.velveria.interfaces.StartDialogFragmentListener;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.tdlink.ws.R;
import com.velveria.tdlink.ws.constant.PreferenceDefaultValue;
import com.velveria.tdlink.ws.constant.TDLinkEnum;
import com.velveria.tdlink.ws.dao.MedicalRecordDao;
import com.velveria.tdlink.ws.model.MedicalRecord;
import com.velveria.tdlink.ws.model.Target;
import com.velveria.tdlink.ws.service.DataService;
import com.velveria.tdlink.ws.service.SettingService;
import com.velveria.tdlink.ws.service.TargetService;
import com.velveria.tdlink.ws.util.DateUtils;
import com.velveria.tdlink.ws.util.DbHelper;
import com.velveria.tdlink.ws.util.GuiUtils;
import com.velveria.tdlink.ws.util.MathUtils;
import com.velveria.tdlink.ws.util.MedicalRecordUtils;
import com.velveria.tdlink.ws.util.PieUtils;
import com.velveria.tdlink.ws.util.SharePreferencesUtils;
import com.velveria.tdlink.ws.view.HeightPickerScrollView;
import com.velveria.tdlink.ws.widget.wheel.RotateWheel;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class StartDialogFragment extends FullScreenDialogFragmentBase implements RotateWheelListener
{
  /**
   * Process-wide flag, set when the welcome dialog's start button is pressed; while it is true,
   * onStart no longer shows the welcome message, also for later instances of this fragment.
   */
  public static boolean after_show_start_alert_dialog = false;
  /**
   * Codes posted by DatePickerFragment to ChangeBirthDayHandler: the first after a date is set,
   * the second when the picker stops, which puts the birthday lock icon back.
   */
  public static final int MESSAGE_CHANGE_BIRTHDAY = 1;
  public static final int MESSAGE_CLOSE_BIRTHDAY = 2;
  /**
   * Paint sized to 16sp, the same size as the ruler labels, so setHeightPicker can measure label
   * text and center each label on its tick.
   */
  private Paint mTextPaint;
  private ImageButton mBtnUnitNext, mBtnProfilePrev, mBtnProfileNext, mBtnTargetPrev;
  private Button mBtnTargetDone;
  private ImageView mIVBG, mIVTargetBG, mIVUnit, mIVProfile, mIVTarget, mIVUnitArrow, mIVProfileArrow, mIVTargetArrow, mIVHeight, mIVBirthday,
      mIVWeightLock;
  private LinearLayout mLLMetric, mLLImperial;
  private RadioGroup mRGGender;
  private RelativeLayout mRLUnit, mRLProfile, mRLTarget, mRLHeightPicker;
  private TextView mTVDate, mTvUser, mTVHeight, mTVBirthday, mTVWeight, mTVWeightUnit;
  private HeightPickerScrollView mSVHeightPicker;
  private Animation mAnim;
  /**
   * Step currently shown, as iv_profile, iv_target or iv_unit; it starts at 0, which
   * mCategoryListener handles like the unit step through its default case.
   */
  private int mCategoryPrevId;
  /**
   * mMap holds the values being edited, keyed like the shared preferences; mBackupMap holds the
   * values last saved, and isModify compares birthday, height and target between them.
   */
  private HashMap<String, Object> mMap, mBackupMap;
  private StartDialogFragmentListener mHandler;
  private ChangeBirthDayHandler mChangeBirthDayHandler;
  private Locale mLocale;
  private HashMap<String, Integer> mScreenResolutionMap;
  private TDLinkEnum.WeightUnit mWeightUnit;
  private AlertDialog mAlertDialog, mStartAlertDialog;
  /**
   * True while the save-or-leave alert is open; each of its three buttons sets it back to false.
   */
  public boolean mAfterShowAlertDialogFlag;
  private DataService mDataService;
  private MedicalRecordDao mMedicalRecordDao;
  private SettingService mSettingService;
  private TargetService mTargetService;
  private DbHelper mDbHelper;
  private SQLiteDatabase mDb;
  private RotateWheel mRWCircle;
  private ImageView mIVPie;
  private Bitmap mPieImage;
  /**
   * Wheel angle reported by onRotateStart; onRotateFinish compares the final angle with it to pick
   * the spin direction, and afterSetInitDegree zeroes it while the wheel is locked.
   */
  private float mLockedAngree;
  /**
   * Set by resetTargetPos so that the next onRotateChanged or afterSetInitDegree does not write a
   * weight derived from the wheel angle; that callback clears it again.
   */
  private boolean mResetFlag;

  /**
   * The listener lives in a plain field, not in the arguments bundle, so a fragment the system
   * recreates through its no-argument constructor has none.
   */
  public static StartDialogFragment newInstance(StartDialogFragmentListener handler)
  {
    StartDialogFragment f = new StartDialogFragment();
    f.mHandler = handler;
    return f;
  }

  /**
   * Receives date-picker results on the main thread; the weak reference keeps a queued message
   * from holding the fragment alive, and a message that arrives after the fragment is gone is
   * dropped.
   */
  static private class ChangeBirthDayHandler extends Handler
  {
    private final WeakReference<StartDialogFragment> mFragment;

    public ChangeBirthDayHandler(StartDialogFragment fragment)
    {
      mFragment = new WeakReference<StartDialogFragment>(fragment);
    }

    @Override
    public void handleMessage(Message msg)
    {
      StartDialogFragment fragment = mFragment.get();
      if (fragment != null) {
        switch (msg.what) {
          case MESSAGE_CHANGE_BIRTHDAY:
            // The picker wrote year, month and day into this fragment's own map, so they are read
            // back from it; month is zero-based, as Calendar and DatePickerDialog both use it.
            int year = Integer.valueOf(fragment.mMap.get("BIRTHDAY_YEAR").toString());
            int month = Integer.valueOf(fragment.mMap.get("BIRTHDAY_MONTH").toString());
            int day = Integer.valueOf(fragment.mMap.get("BIRTHDAY_DAY").toString());

            Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, month);
            c.set(Calendar.DATE, day);
            fragment.mTVBirthday.setText(DateUtils.getDateString(fragment.getActivity(), fragment.mLocale, c.getTime(), false, false));

            // A new date that differs from the snapshot is committed at once, and the snapshot is
            // refreshed so isModify turns false again.
            if (fragment.isModify()) {
              fragment.saveValue();
              fragment.backupBirthDay();
              fragment.backupHeight();
            }
          break;
          case MESSAGE_CLOSE_BIRTHDAY:
            // Arrives whenever the picker stops, with or without a chosen date, so the icon shown
            // unlocked while picking goes back to locked.
            fragment.mIVBirthday.setImageResource(R.drawable.common_lock);
          break;
        }
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Opens the database and builds the services first; saveValue, the unit and gender saves and
    // updateAllWeightBMI all use them later.
    setInstance();

    mTextPaint = new Paint();
    mTextPaint.setTextSize(GuiUtils.convertTypeValueToPixel(getActivity(), 16, TypedValue.COMPLEX_UNIT_SP));

    mLocale = getResources().getConfiguration().locale;
    mChangeBirthDayHandler = new ChangeBirthDayHandler(this);

    mScreenResolutionMap = GuiUtils.getScreenResolution(getActivity());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);

    View view = inflater.inflate(R.layout.start, container, false);

    findViews(view);
    // Listeners are attached before initValue because initUnit may call the unit click listener
    // directly and the radio check in initGenderType can fire the gender listener.
    setListeners();
    initValue();
    // The snapshot is taken only after initValue has filled mMap; with mMap still null every
    // backup method sets mBackupMap to null instead.
    backupForUnit();
    backupForGender();
    backupBirthDay();
    backupHeight();
    // The height ruler and the target wheel start locked; only their lock icons unlock them.
    mSVHeightPicker.setScrollingEnabled(false);
    mRWCircle.setScrollingEnabled(false);

    // The twinkling icon marks the current step; each step change in mCategoryListener moves the
    // animation to the next step's icon.
    mAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.twinkle);
    mIVUnit.startAnimation(mAnim);

    return view;
  }

  @Override
  public void onStart()
  {
    super.onStart();

    // The welcome message reappears on each start until its start button has been pressed once.
    if (!after_show_start_alert_dialog) {
      showStartAlertDialog(getString(R.string.start_welcome));
    }
  }

  @Override
  public void onStop()
  {
    super.onStop();

    // An open welcome dialog or birthday picker is closed when the fragment stops; if start was
    // never pressed the static flag stays false and the welcome shows again on the next onStart.
    if (mStartAlertDialog != null && mStartAlertDialog.isShowing()) {
      mStartAlertDialog.dismiss();
    }
    GuiUtils.dismissDialogFragment(getChildFragmentManager(), "FRAGMENT_DATE_PICKER_DIALOG");
  }

  @Override
  public void onDestroyView()
  {
    super.onDestroyView();

    // Releases the wheel and sets mRWCircle to null, which is why the delayed runnables and
    // onRotateFinish check it before use.
    if (mRWCircle != null) {
      mRWCircle.clearAnimation();
      // animate() is not available on the oldest platform levels, so the cancel is guarded by the
      // SDK level.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        mRWCircle.animate().cancel();
      }
      mRWCircle.setImageBitmap(null);
      mRWCircle.onDestroy();
      mRWCircle = null;            
    }
    
    if (mPieImage != null) {
      // Frees the bitmap's memory now rather than waiting for garbage collection.
      mPieImage.recycle();
      mPieImage = null;
    }
  }

  @Override
  public void onRotateStart(float angle)
  {
    mLockedAngree = angle;
  }

  @Override
  public void onRotateFinish(float angle)
  {
    // Measures how far the wheel stands from the angle of the target returned by
    // SettingFragment.getWeightTarget, wraps the gap into 0..360 with the modulo, and spins wheel
    // and pie by it. Example: if getDegree gives 90, startAngle is 270; a drag from 250 ending at
    // 300 gives diff 30, and since 250 < 300 both spin by -30.
    if (mRWCircle != null) {
      float weight = SettingFragment.getWeightTarget(getActivity());
      float startAngle = 360 - TargetFragment.getDegree(mWeightUnit == TDLinkEnum.WeightUnit.kg, weight);
      float diff = angle - startAngle;
      if (diff < 0) {
        diff = 360 - diff;
      }
      diff = diff % 360;
      if (mLockedAngree < angle) {
        mRWCircle.spinView(0, -diff);
        spinPie(-diff);
      }
      else {
        mRWCircle.spinView(0, diff);
        spinPie(diff);
      }
    }
  }

  @Override
  public void onRotateChanged(float angle)
  {
    // While unlocked, each angle change becomes the new target weight through
    // TargetFragment.getWeight and is shown at once; a pending reset uses up this one callback
    // instead, so the reset movement leaves the target alone.
    if (!mResetFlag) {
      if (!mRWCircle.isLocked()) {
        float weight = TargetFragment.getWeight(mWeightUnit == TDLinkEnum.WeightUnit.kg, angle);
        mMap.put("WEIGHT_TARGET", weight);
        setWeightText(mWeightUnit == TDLinkEnum.WeightUnit.kg);
      }
    }
    else {
      mResetFlag = false;
    }

    // The pie is redrawn on every change, locked or not, so its arc follows the wheel's current
    // degree.
    drawPie();
  }

  @Override
  public void afterSetInitDegree(float angle)
  {
    // After the wheel is placed, a locked wheel only clears the start angle; an unlocked one turns
    // the angle into the target weight and locks itself again if the lock icon's tag still reads
    // "0".
    if (!mResetFlag) {
      if (mRWCircle.isLocked()) {
        mLockedAngree = 0;
      }
      else {
        float weight = TargetFragment.getWeight(mWeightUnit == TDLinkEnum.WeightUnit.kg, angle);
        mMap.put("WEIGHT_TARGET", weight);
        setWeightText(mWeightUnit == TDLinkEnum.WeightUnit.kg);

        if (mIVWeightLock.getTag().toString().equals("0")) {
          mRWCircle.setLocked(true);
        }
      }
    }
    else {
      mResetFlag = false;
    }
    // Rotates the pie overlay by the same angle; the end handler in spinPie then redraws the arc.
    spinPie(angle);
  }

  private void drawPie()
  {
    // Skipped until the pie view has been laid out, since its width sets the size of the drawn
    // bitmap.
    if (mIVPie.getWidth() > 0) {
      float weightHigh = SettingFragment.getUpperPerfectWeight(getActivity());
      float weightLow = SettingFragment.getLowerPerfectWeight(getActivity());
      float currentAngle = mRWCircle.getCurrentDegree();

      // Turns the upper and lower perfect weights into wheel degrees, then into drawing angles by
      // mirroring and adding 90 modulo 360; a degree of 30 gives (360 - 30 + 90) % 360 = 60.
      float startAngle = TargetFragment.getDegree(mWeightUnit == TDLinkEnum.WeightUnit.kg, weightHigh);
      float endAngle = TargetFragment.getDegree(mWeightUnit == TDLinkEnum.WeightUnit.kg, weightLow);
      startAngle = (360 - startAngle + 90) % 360;
      endAngle = (360 - endAngle + 90) % 360;

      float defaultAngle = endAngle - startAngle;
      // Makes the start angle relative to the wheel's current degree and wraps a negative result
      // into 0..360: current 20 with start 60 gives 20 - 60 = -40, so 320.
      startAngle = (currentAngle - startAngle >= 0) ? currentAngle - startAngle : 360 + (currentAngle - startAngle);
      endAngle = startAngle + defaultAngle - startAngle;

      // The previous bitmap is recycled before a new one replaces it, because this runs on every
      // wheel movement and at the end of every pie spin.
      if (mPieImage != null && !mPieImage.isRecycled()) {
        mPieImage.recycle();
      }

      mPieImage = PieUtils.drawPie(getActivity(), mIVPie.getWidth(), startAngle, endAngle);
      mIVPie.setImageBitmap(mPieImage);
    }
  }
  
  /**
   * Spins the pie image around its own center for one second at constant speed; with fill-after
   * off the view returns to its unrotated state at the end, and the end handler then draws a fresh
   * pie for the wheel's new degree.
   */
  private void spinPie(float degree) {
    RotateAnimation rotateAnimation = new RotateAnimation(0, degree,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f);
    rotateAnimation.setInterpolator(new LinearInterpolator());
    rotateAnimation.setDuration(1000);
    rotateAnimation.setFillAfter(false);
    mIVPie.startAnimation(rotateAnimation);
    
    rotateAnimation.setAnimationListener(new Animation.AnimationListener() {

      @Override
      public void onAnimationEnd(Animation animation) {
        drawPie();
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }

      @Override
      public void onAnimationStart(Animation animation) {
      }
    });
  }

  /**
   * Creates the fragment without a listener; mHandler stays null, so finishing stores the target
   * but notifies no one.
   */
  public static StartDialogFragment newInstance()
  {
    return new StartDialogFragment();
  }

  private void setInstance()
  {
    // The demo flag is read from preferences through its text form and passed to every service;
    // all of them share the one database handle opened here.
    boolean isDemo = Boolean
        .valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "DEMO_MODE", false)
            .toString());
    mDbHelper = DbHelper.getDbHelper(getActivity());
    mDb = mDbHelper.openDb();

    mDataService = DataService.newInstance(mDb, isDemo);
    mSettingService = SettingService.newInstance(mDb, isDemo);
    mMedicalRecordDao = new MedicalRecordDao(mDb);
    mTargetService = TargetService.newInstance(mDb, isDemo);
  }

  private void findViews(View view)
  {
    mRLUnit = (RelativeLayout) view.findViewById(R.id.rl_unit);
    mRLProfile = (RelativeLayout) view.findViewById(R.id.rl_profile);
    mRLTarget = (RelativeLayout) view.findViewById(R.id.rl_target);

    mIVBG = (ImageView) view.findViewById(R.id.iv_bg);
    mIVTargetBG = (ImageView) view.findViewById(R.id.iv_target_bg);
    mIVUnit = (ImageView) view.findViewById(R.id.iv_unit);
    mIVProfile = (ImageView) view.findViewById(R.id.iv_profile);
    mIVTarget = (ImageView) view.findViewById(R.id.iv_target);

    mIVUnitArrow = (ImageView) view.findViewById(R.id.iv_unit_arrow);
    mIVProfileArrow = (ImageView) view.findViewById(R.id.iv_profile_arrow);
    mIVTargetArrow = (ImageView) view.findViewById(R.id.iv_target_arrow);

    mLLMetric = (LinearLayout) view.findViewById(R.id.ll_metric);
    mLLImperial = (LinearLayout) view.findViewById(R.id.ll_imperial);
    mBtnUnitNext = (ImageButton) view.findViewById(R.id.btn_unit_next);

    mTvUser = (TextView) view.findViewById(R.id.tv_user);
    mRGGender = (RadioGroup) view.findViewById(R.id.rg_gender);
    mTVBirthday = (TextView) view.findViewById(R.id.tv_birthday);
    mIVBirthday = (ImageView) view.findViewById(R.id.iv_birthday);
    mTVHeight = (TextView) view.findViewById(R.id.tv_height);
    mIVHeight = (ImageView) view.findViewById(R.id.iv_height);
    mRLHeightPicker = (RelativeLayout) view.findViewById(R.id.height_picker_layout);
    mSVHeightPicker = (HeightPickerScrollView) view.findViewById(R.id.height_picker_scroll_view);
    // The ruler view starts disabled as well as not scrollable.
    mSVHeightPicker.setEnabled(false);
    mBtnProfilePrev = (ImageButton) view.findViewById(R.id.btn_profile_prev);
    mBtnProfileNext = (ImageButton) view.findViewById(R.id.btn_profile_next);

    mTVDate = (TextView) view.findViewById(R.id.tv_start_date);
    mBtnTargetPrev = (ImageButton) view.findViewById(R.id.btn_target_prev);
    mBtnTargetDone = (Button) view.findViewById(R.id.btn_target_done);
    mRWCircle = (RotateWheel) view.findViewById(R.id.iv_circle);
    mIVPie = (ImageView) view.findViewById(R.id.iv_pie);
    mTVWeight = (TextView) view.findViewById(R.id.tv_weight);
    mTVWeightUnit = (TextView) view.findViewById(R.id.tv_weight_unit);
    mIVWeightLock = (ImageView) view.findViewById(R.id.iv_weight_lock);
  }

  private void setListeners()
  {
    // All five step buttons share one listener, which branches first on the step being left and
    // then on the button pressed.
    mBtnUnitNext.setOnClickListener(mCategoryListener);
    mBtnProfilePrev.setOnClickListener(mCategoryListener);
    mBtnProfileNext.setOnClickListener(mCategoryListener);
    mBtnTargetPrev.setOnClickListener(mCategoryListener);
    mBtnTargetDone.setOnClickListener(mCategoryListener);

    mLLMetric.setOnClickListener(mLLUnitOnClickListener);
    mLLImperial.setOnClickListener(mLLUnitOnClickListener);

    mRGGender.setOnCheckedChangeListener(mRGGenderListener);

    mIVBirthday.setOnClickListener(mProfileOnClickListener);
    mIVHeight.setOnClickListener(mProfileOnClickListener);

    mSVHeightPicker.setScrollViewListener(mSVListener);

    mIVWeightLock.setOnClickListener(mWeightOnClickListener);
    mRWCircle.setRotateWheelListener(this);
  }

  private void initValue()
  {
    // A new map is created on each view creation; unit, user number, gender and birthday are
    // filled here, while height and target are filled later when their steps open.
    mMap = new HashMap<String, Object>();
    initUnit();
    initGenderType();
    initBirthday();
  }

  private void initUnit()
  {
    // Metric is the default; a stored unit other than "0" switches to imperial by calling the
    // imperial button's handler, which also resets the wheel, saves the unit and rebuilds the
    // ruler.
    mWeightUnit = TDLinkEnum.WeightUnit.kg;
    mMap.put("WEIGHT_UNIT", 0);
    if (mMap.get("WEIGHT_UNIT") != null) {
      mRWCircle.setImageResource(R.drawable.target_circle);

      if (SharePreferencesUtils.checkSharedPreferencesKey(getActivity(), "WEIGHT_UNIT")) {
        String strUnit = String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "WEIGHT_UNIT", ""));
        if (!"0".equals(strUnit)) {
          mLLUnitOnClickListener.onClick(mLLImperial);
        }
      }
    }
  }

  private void initGenderType()
  {
    // USER_NO defaults to 0 and is shown as "#n"; it goes into the map before the radio button is
    // checked, because a check that changes the selection fires mRGGenderListener, whose save
    // reads USER_NO.
    int user = Integer.valueOf(
        SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "USER_NO", 0).toString());
    mTvUser.setText(String.format("#%d", user));
    mMap.put("USER_NO", user);

    // Any stored gender other than "0" is treated as female and stored in the map as 1.
    boolean isMale = SharePreferencesUtils
        .getValueFromSharedPreferences(getActivity(), "GENDER_TYPE", "0").toString().equals("0");
    if (isMale) {
      mRGGender.check(R.id.male);
    }
    else {
      mRGGender.check(R.id.female);
    }
    mMap.put("GENDER_TYPE", isMale ? 0 : 1);
  }

  private void initBirthday()
  {
    // The casts require these preferences to hold integers; saveValue writes the map's Integer
    // values back, which keeps that true.
    int y = (Integer) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "BIRTHDAY_YEAR",
        PreferenceDefaultValue.BIRTHDAY_YEAR);
    int m = (Integer) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "BIRTHDAY_MONTH",
        PreferenceDefaultValue.BIRTHDAY_MONTH);
    int d = (Integer) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "BIRTHDAY_DAY",
        PreferenceDefaultValue.BIRTHDAY_DAY);

    Calendar c = Calendar.getInstance();
    // A stored year of 0 or below leaves the calendar at today, so no birthday shows the current
    // date; the map always receives the date that is shown.
    if (y > 0) {
      c.set(Calendar.YEAR, y);
      c.set(Calendar.MONTH, m);
      c.set(Calendar.DATE, d);
    }
    mTVBirthday.setText(DateUtils.getDateString(getActivity(), mLocale, c.getTime(), false, false));

    mMap.put("BIRTHDAY_YEAR", c.get(Calendar.YEAR));
    mMap.put("BIRTHDAY_MONTH", c.get(Calendar.MONTH));
    mMap.put("BIRTHDAY_DAY", c.get(Calendar.DATE));
  }

  /**
   * Rebuilds the height step from preferences: the stored unit and height set the text and the
   * ruler, and the scroll position is recomputed in a posted runnable, because
   * calculateHeightScrollPos reads mIVBG's width, which is 0 before layout.
   */
  private void initHeight()
  {
    boolean isMetric = String
        .valueOf(
            SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "WEIGHT_UNIT", "0"))
        .equals("0");
    int height = (Integer) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "HEIGHT", PreferenceDefaultValue.HEIGHT);
    int xPos = calculateHeightScrollPos(height, isMetric);

    // Keeps WEIGHT_UNIT in the map in step with the stored unit.
    mMap.put("WEIGHT_UNIT", isMetric ? 0 : 1);
    mMap.put("HEIGHT", height);
    mMap.put("HEIGHT_X_POSITION", xPos);
    setHeightText(isMetric);
    setHeightPicker(isMetric);
    setHeightPickerScrollPosition(true, isMetric);
  }

  private void resetTargetPos()
  {
    // The flag is raised before the delayed reset, so the wheel callback triggered by resetDegree
    // half a second later leaves the target weight unchanged.
    mResetFlag = true;
    mRWCircle.postDelayed(new Runnable() {

      @Override
      public void run()
      {
        if (mRWCircle != null) {
          mRWCircle.resetDegree();
        }
      }
    }, 500);
  }

  private void initTarget()
  {
    float weight = SettingFragment.getWeightTarget(getActivity());
    mMap.put("WEIGHT_TARGET", weight);

    // The wheel is placed after 500 ms and its callbacks then convert the angle back to a weight;
    // a degree d becomes (360 - d) % 360, so 90 gives 270 and 0 stays 0.
    mRWCircle.postDelayed(new Runnable() {

      @Override
      public void run()
      {
        if (mRWCircle != null) {
          float degree = TargetFragment.getDegree(mWeightUnit == TDLinkEnum.WeightUnit.kg, weight);
          mRWCircle.setInitDegree((360 - degree) % 360);
        }
      }
    }, 500);

    Calendar cal = Calendar.getInstance();
    // Today's date is shown as the start date of the target that the done button will store.
    mTVDate.setText(DateUtils.getDateString(getActivity(), getResources().getConfiguration().locale, cal.getTime(), false, false));
  }

  private void saveValueForUnit()
  {
    // Unit changes are committed at once: to preferences, to the snapshot, and to the setting
    // service, which receives the unit as text and the target as a float in separate maps.
    SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "WEIGHT_UNIT", mMap.get("WEIGHT_UNIT")
        .toString());
    SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "WEIGHT_TARGET",
        mMap.get("WEIGHT_TARGET"));

    backupForUnit();

    HashMap<String, String> tmpMap = new HashMap<String, String>();
    tmpMap.put("WEIGHT_UNIT", mMap.get("WEIGHT_UNIT").toString());
    mSettingService.updateSettingConfig(tmpMap);

    if (mMap.get("WEIGHT_TARGET") != null) {
      HashMap<String, Float> tmpMap2 = new HashMap<String, Float>();
      tmpMap2.put("WEIGHT_TARGET", Float.valueOf(mMap.get("WEIGHT_TARGET").toString()));
      mSettingService.updateSettingConfig(tmpMap2);
    }
  }

  private void saveValueForGender()
  {
    // Gender and user number are committed at once and are not part of isModify; only the gender
    // goes to the setting service.
    SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "USER_NO", mMap.get("USER_NO"));
    SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "GENDER_TYPE",
        mMap.get("GENDER_TYPE").toString());
    backupForGender();

    HashMap<String, String> tmpMap = new HashMap<String, String>();
    tmpMap.put("GENDER_TYPE", mMap.get("GENDER_TYPE").toString());
    mSettingService.updateSettingConfig(tmpMap);
  }

  private void saveValue()
  {
    // Commits birthday, height, ruler position and target to preferences, refreshes the snapshot,
    // recomputes BMI of all weight records after the new values are stored, then sends height and
    // target to the setting service.
    SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "BIRTHDAY_YEAR",
        mMap.get("BIRTHDAY_YEAR"));
    SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "BIRTHDAY_MONTH",
        mMap.get("BIRTHDAY_MONTH"));
    SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "BIRTHDAY_DAY",
        mMap.get("BIRTHDAY_DAY"));
    SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "HEIGHT", mMap.get("HEIGHT"));
    SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "HEIGHT_X_POSITION",
        mMap.get("HEIGHT_X_POSITION"));
    // The target can still be absent before the wheel or the target step has set it; it is then
    // skipped here and in the service update below.
    if (mMap.get("WEIGHT_TARGET") != null) {
      SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "WEIGHT_TARGET",
          mMap.get("WEIGHT_TARGET"));
    }

    backupBirthDay();
    backupHeight();
    backupTarget();
    updateAllWeightBMI();

    HashMap<String, Integer> tmpMap2 = new HashMap<String, Integer>();
    tmpMap2.put("HEIGHT", Integer.valueOf(mMap.get("HEIGHT").toString()));
    mSettingService.updateSettingConfig(tmpMap2);

    if (mMap.get("WEIGHT_TARGET") != null) {
      HashMap<String, Float> tmpMap3 = new HashMap<String, Float>();
      tmpMap3.put("WEIGHT_TARGET", Float.valueOf(mMap.get("WEIGHT_TARGET").toString()));
      mSettingService.updateSettingConfig(tmpMap3);
    }
  }

  private void backupForUnit()
  {
    // Copies unit and target into the snapshot, creating it on first use; with no map the snapshot
    // is dropped.
    if (mMap != null) {
      if (mBackupMap == null) {
        mBackupMap = new HashMap<String, Object>();
      }
      mBackupMap.put("WEIGHT_UNIT", mMap.get("WEIGHT_UNIT"));
      mBackupMap.put("WEIGHT_TARGET", mMap.get("WEIGHT_TARGET"));
    }
    else {
      mBackupMap = null;
    }
  }

  private void backupForGender()
  {
    // Same pattern as backupForUnit, for gender and user number.
    if (mMap != null) {
      if (mBackupMap == null) {
        mBackupMap = new HashMap<String, Object>();
      }
      mBackupMap.put("GENDER_TYPE", mMap.get("GENDER_TYPE"));
      mBackupMap.put("USER_NO", mMap.get("USER_NO"));
    }
    else {
      mBackupMap = null;
    }
  }

  private void backupBirthDay()
  {
    // Same pattern, for the three birthday fields.
    if (mMap != null) {
      if (mBackupMap == null) {
        mBackupMap = new HashMap<String, Object>();
      }
      mBackupMap.put("BIRTHDAY_YEAR", mMap.get("BIRTHDAY_YEAR"));
      mBackupMap.put("BIRTHDAY_MONTH", mMap.get("BIRTHDAY_MONTH"));
      mBackupMap.put("BIRTHDAY_DAY", mMap.get("BIRTHDAY_DAY"));
    }
    else {
      mBackupMap = null;
    }
  }

  private void backupHeight()
  {
    // Same pattern, for height in centimetres and the ruler's scroll offset.
    if (mMap != null) {
      if (mBackupMap == null) {
        mBackupMap = new HashMap<String, Object>();
      }
      mBackupMap.put("HEIGHT", mMap.get("HEIGHT"));
      mBackupMap.put("HEIGHT_X_POSITION", mMap.get("HEIGHT_X_POSITION"));
    }
    else {
      mBackupMap = null;
    }
  }

  private void backupTarget()
  {
    // Same pattern, for the target weight alone.
    if (mMap != null) {
      if (mBackupMap == null) {
        mBackupMap = new HashMap<String, Object>();
      }
      mBackupMap.put("WEIGHT_TARGET", mMap.get("WEIGHT_TARGET"));
    }
    else {
      mBackupMap = null;
    }
  }

  private void reverseData()
  {
    // Restores birthday, height and ruler offset from the snapshot; with no snapshot the edit map
    // is dropped as well.
    if (mBackupMap != null) {
      if (mMap == null) {
        mMap = new HashMap<String, Object>();
      }
      mMap.put("BIRTHDAY_YEAR", mBackupMap.get("BIRTHDAY_YEAR"));
      mMap.put("BIRTHDAY_MONTH", mBackupMap.get("BIRTHDAY_MONTH"));
      mMap.put("BIRTHDAY_DAY", mBackupMap.get("BIRTHDAY_DAY"));
      mMap.put("HEIGHT", mBackupMap.get("HEIGHT"));
      mMap.put("HEIGHT_X_POSITION", mBackupMap.get("HEIGHT_X_POSITION"));
      if (mBackupMap.get("WEIGHT_TARGET") != null) {
        float backup_weight = Float.valueOf(mBackupMap.get("WEIGHT_TARGET").toString());
        float weight = Float.valueOf(mMap.get("WEIGHT_TARGET").toString());
        // The wheel is rotated by the degree TargetFragment.getDegree gives for the gap between
        // edited and saved weight, so that its angle lines up with the restored target; an edit
        // from 60 to 65 rotates by the degree for 5.
        float degree = TargetFragment.getDegree(mWeightUnit == TDLinkEnum.WeightUnit.kg, weight - backup_weight);
        mRWCircle.rotateView(degree);
        mMap.put("WEIGHT_TARGET", backup_weight);
      }
    }
    else {
      mMap = null;
    }
  }

  private void setHeightText(boolean isMetric)
  {
    // Height is always held in centimetres; for imperial, MathUtils splits it into FT and IN for
    // the label.
    if (mMap.get("HEIGHT") != null) {
      int height = Integer.valueOf(mMap.get("HEIGHT").toString());
      String text;
      if (!isMetric) {
        HashMap<String, Integer> heightMap = MathUtils.convertMetricToImperial(height);
        text =
            String.valueOf(heightMap.get("FT")) + " " + getString(R.string.ft) + " " + String.valueOf(heightMap.get("IN")) + " "
                + getString(R.string.in);
      }
      else {
        text = height + " " + getString(R.string.cm);
      }
      mTVHeight.setText(text);
    }
  }

  private void setHeightPicker(boolean isMetric)
  {
    // labelValue holds the numeric label for each tick.
    int i, labelValue = 3, resId, widthUnitPixel;
    TextView tmpView;
    RelativeLayout.LayoutParams lp;

    if (isMetric) {
      resId = R.drawable.bg_weight_unit_cm;
      widthUnitPixel = (int) GuiUtils.convertTypeValueToPixel(getActivity(), 60, TypedValue.COMPLEX_UNIT_DIP);
    }
    else {
      resId = R.drawable.bg_weight_unit_ft;
      widthUnitPixel = (int) GuiUtils.convertTypeValueToPixel(getActivity(), 72, TypedValue.COMPLEX_UNIT_DIP);
    }

    mRLHeightPicker.setBackgroundResource(resId);
    mRLHeightPicker.setMinimumWidth(widthUnitPixel * 30);
    // Old labels are removed so that a unit switch does not stack two scales.
    mRLHeightPicker.removeAllViews();

    for (i = 1; i < 30; i++) {
      int leftMargin = 0;
      lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
      lp.topMargin = (int) GuiUtils.convertTypeValueToPixel(getActivity(), 20, TypedValue.COMPLEX_UNIT_DIP);
      if (isMetric) {
        int textWidth;
        if (i == 3) {
          textWidth = (int) GuiUtils.calTextWidth("0", mTextPaint);
        }
        else {
          textWidth = (int) GuiUtils.calTextWidth("100", mTextPaint);
        }
        leftMargin = (i == 1) ? widthUnitPixel - (textWidth / 2) : ((widthUnitPixel * i) - (textWidth / 2));
        labelValue = (i > 3) ? (i - 3) * 10 : 0;
      }
      else {
        int textWidth;
        if (i < 10) {
          textWidth = (int) GuiUtils.calTextWidth("0", mTextPaint);
        }
        else {
          textWidth = (int) GuiUtils.calTextWidth("00", mTextPaint);
        }
        leftMargin = (i == 1) ? widthUnitPixel - (textWidth / 2) : ((widthUnitPixel * i) - (textWidth / 2));
        labelValue = (i > 3) ? (i - 3) : 0;
      }
      lp.leftMargin = leftMargin;

      tmpView = new TextView(getActivity());
      // Units 1 and 2 get empty views, leaving the ruler blank before the zero mark.
      if (i > 2) {
        tmpView.setText(labelValue + "");
      }
      tmpView.setTextColor(Color.WHITE);
      tmpView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
      mRLHeightPicker.addView(tmpView, lp);
    }
  }

  private void initHeightPickerScrollPosition()
  {
    // Scrolls the ruler so the mark for height 0 sits in the middle; the unit is read from
    // preferences before the runnable is posted.
    final boolean isMetric =
        String.valueOf(
            SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "WEIGHT_UNIT", "0")).equals(
            "0");
    mSVHeightPicker.post(new Runnable() {
      @Override
      public void run()
      {
        int xPos = calculateHeightScrollPos(0, isMetric);
        mSVHeightPicker.smoothScrollTo(xPos, 0);
      }
    });
  }

  private void setHeightPickerScrollPosition(final boolean unitChanged, final boolean isMetric)
  {
    // After a unit change the stored pixel offset no longer fits the new scale, so it is
    // recomputed from the height in centimetres; either way the offset is stored back and scrolled
    // to once layout has run.
    if (mMap.get("HEIGHT_X_POSITION") != null) {
      mSVHeightPicker.post(new Runnable() {
        @Override
        public void run()
        {
          int xPos = Integer.valueOf(mMap.get("HEIGHT_X_POSITION").toString());
          if (unitChanged) {
            int height = Integer.valueOf(mMap.get("HEIGHT").toString());
            xPos = calculateHeightScrollPos(height, isMetric);
          }
          mMap.put("HEIGHT_X_POSITION", xPos);
          mSVHeightPicker.smoothScrollTo(xPos, 0);
        }
      });
    }
  }

  private void setWeightText(boolean isMetric)
  {
    // The unit label is set even when no target exists yet; the number is formatted with the
    // pattern "###" for kg and "##0.0" for lb.
    if (isMetric) {
      mTVWeightUnit.setText(R.string.kg);
    }
    else {
      mTVWeightUnit.setText(R.string.lb);
    }

    if (mMap.get("WEIGHT_TARGET") != null) {
      float weight = Float.valueOf(mMap.get("WEIGHT_TARGET").toString());
      if (isMetric) {
        mTVWeight.setText(MedicalRecordUtils.getWeightValue(weight, TDLinkEnum.WeightUnit.kg, getResources(), "###"));
      }
      else {
        mTVWeight.setText(MedicalRecordUtils.getWeightValue(weight, TDLinkEnum.WeightUnit.lb, getResources(), "##0.0"));
      }
    }
  }

  /**
   * Returns the scroll offset that puts a height in the middle of the visible width, mIVBG's width
   * less 16dp. Metric: one cm is 6dp, offset by 30 cm of blank units, so at density 1 with width
   * 344, 170 cm gives (170 + 30) * 6 - 172 = 1028. Imperial: a height MathUtils gives as 5 ft 7 in
   * becomes 67 + 36 = 103 inches, 8 ft 7 in, so 8 * 72 + 7 * 6 - 172 = 446.
   */
  private int calculateHeightScrollPos(int height, boolean isMetric)
  {
    int xPos;
    int width = mIVBG.getWidth();
    int padding = (int) GuiUtils.convertTypeValueToPixel(getActivity(), 16, TypedValue.COMPLEX_UNIT_DIP);
    width = width - padding;

    if (isMetric) {
      float oneCmPixel = GuiUtils.convertTypeValueToPixel(getActivity(), 60, TypedValue.COMPLEX_UNIT_DIP) / 10;

      xPos = (int) ((height + 30) * oneCmPixel - width / 2);
    }
    else {
      float oneFt = GuiUtils.convertTypeValueToPixel(getActivity(), 72, TypedValue.COMPLEX_UNIT_DIP);
      float oneIn = oneFt / 12;

      HashMap<String, Integer> heightMap = MathUtils.convertMetricToImperial(height);
      int inches = heightMap.get("FT") * 12 + heightMap.get("IN") + 36;

      int ft = inches / 12;
      int in = inches % 12;

      xPos = (int) (ft * oneFt + in * oneIn - width / 2);
    }

    return xPos;
  }

  private void updateAllWeightBMI()
  {
    // Fetches every body-weight record for the current demo flag and rewrites value3 with the BMI
    // computed from its value1, so stored BMIs follow a changed height.
    boolean isDemo =
        Boolean.valueOf(
            SharePreferencesUtils
                .getValueFromSharedPreferences(getActivity(), "DEMO_MODE", false).toString());
    List<MedicalRecord> records =
        mMedicalRecordDao.findMedicalRecordByMeasureType(String.valueOf(PCLinkLibraryEnum.MeasurementType.BodyWeight.getValue()), isDemo);
    for (MedicalRecord vo : records) {
      double bmi = MedicalRecordUtils.calculateBmi(getActivity(), (float) vo.getValue1());
      vo.setValue3(bmi);
      mMedicalRecordDao.updateMedicalRecordValue3(vo);
    }
  }

  public boolean onBackPressed(TDLinkEnum.LeavePageState state, Object param)
  {
    // Returns true when nothing is unsaved; otherwise it returns false and opens the save-or-leave
    // alert, which hands state and param on to afterShowAlertDialog.
    boolean canLeave = true;
    if (isModify()) {
      canLeave = false;
      showAlertDialog(state, getString(R.string.saveandleave), param);
    }
    return canLeave;
  }
  
  public boolean isModify() {
    // Unsaved means birthday or height differ from the snapshot, or a saved target exists and
    // differs from the edited one; with mMap null it reports a change exactly when a snapshot
    // still exists.
    return mMap != null ? 
        (!mBackupMap.get("BIRTHDAY_YEAR").equals(mMap.get("BIRTHDAY_YEAR")) || !mBackupMap.get("BIRTHDAY_MONTH").equals(mMap.get("BIRTHDAY_MONTH"))
            || !mBackupMap.get("BIRTHDAY_DAY").equals(mMap.get("BIRTHDAY_DAY")) || !mBackupMap.get("HEIGHT").equals(mMap.get("HEIGHT")) || mBackupMap
            .get("WEIGHT_TARGET") != null
            && !mBackupMap.get("WEIGHT_TARGET").equals(mMap.get("WEIGHT_TARGET")))
        : mBackupMap != null;
  }

  private void showStartAlertDialog(String message)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    mStartAlertDialog = builder.setMessage(message).setPositiveButton(R.string.start, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id)
      {
        after_show_start_alert_dialog = true;
      }
    }).create();
    // The dialog cannot be cancelled, so only its start button closes it, and that button sets the
    // static flag.
    mStartAlertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    mStartAlertDialog.setCancelable(false);
    mStartAlertDialog.show();
  }
  
  private void showAlertDialog(final TDLinkEnum.LeavePageState state, String message, final Object param)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    builder.setTitle(R.string.tab_setting).setMessage(message).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id)
      {
        // Yes commits the edits and then replays the navigation that opened the alert.
        saveValue();
        backupBirthDay();
        backupHeight();
        backupTarget();
        afterShowAlertDialog(state, R.string.yes, param);
        mAfterShowAlertDialogFlag = false;
      }
    });
    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id)
      {
        // Cancel only closes the alert; the step stays open with the edits still in the map.
        mAfterShowAlertDialogFlag = false;
      }
    });
    builder.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id)
      {
        // No discards: the map is restored from the snapshot, birthday and height are reloaded
        // from preferences, and an unlocked ruler or wheel is locked again before the navigation
        // is replayed.
        reverseData();
        initBirthday();
        initHeight();

        if (mSVHeightPicker.getTag().toString().equals("1")) {
          mSVHeightPicker.setTag(0);
          mIVHeight.setImageResource(R.drawable.common_lock);
          mSVHeightPicker.setScrollingEnabled(false);
          mRWCircle.setLocked(true);
        }

        if (mIVWeightLock.getTag().toString().equals("1")) {
          mIVWeightLock.setTag(0);
          mIVWeightLock.setImageResource(R.drawable.common_lock);
          mRWCircle.setScrollingEnabled(false);
          mRWCircle.setLocked(true);
        }
        
        afterShowAlertDialog(state, R.string.no, param);
        mAfterShowAlertDialogFlag = false;
      }
    });

    mAfterShowAlertDialogFlag = true;
    builder.setCancelable(false);
    mAlertDialog = builder.show();
  }
  
  private void afterShowAlertDialog(final TDLinkEnum.LeavePageState state, int clickedId, final Object param) {
    // Only navigation inside this dialog is replayed; param carries the id of the step button that
    // was pressed, and done is replayed only after yes, so discarding never stores a target.
    if (state == TDLinkEnum.LeavePageState.CurrentTab) {
      int resId = Integer.valueOf(param.toString());
      switch (resId) {
        case R.id.btn_profile_prev:
          mCategoryListener.onClick(mBtnProfilePrev);
        break;
        case R.id.btn_profile_next:
          mCategoryListener.onClick(mBtnProfileNext);
        break;
        case R.id.btn_target_prev:
          mCategoryListener.onClick(mBtnTargetPrev);
        break;
        case R.id.btn_target_done:
        {
          if (clickedId == R.string.yes) {
            mCategoryListener.onClick(mBtnTargetDone);
          }
        }
        break;
      }
    }    
  }
  
  /**
   * First leaves the current step: with unsaved changes it shows the alert, passing the pressed
   * button's id, and stops; otherwise it relocks that step's control and hides its panel. It then
   * shows the step picked by the button.
   */
  private View.OnClickListener mCategoryListener = new View.OnClickListener() {

    @Override
    public void onClick(View v)
    {
      switch (mCategoryPrevId) {
        case R.id.iv_profile:
          if (isModify()) {
            showAlertDialog(TDLinkEnum.LeavePageState.CurrentTab, getString(R.string.saveandleave), v.getId());
            return ;
          }
          else {
            if (mSVHeightPicker.getTag().toString().equals("1")) {
              mSVHeightPicker.setTag(0);
              mIVHeight.setImageResource(R.drawable.common_lock);
              mSVHeightPicker.setScrollingEnabled(false);
              mRWCircle.setLocked(true);
            }
          }
          // Leaving the profile step scrolls the ruler back to the zero mark.
          initHeightPickerScrollPosition();
          mIVBG.setVisibility(View.INVISIBLE);
          mRLProfile.setVisibility(View.INVISIBLE);
        break;
        case R.id.iv_target:
          if (isModify()) {
            showAlertDialog(TDLinkEnum.LeavePageState.CurrentTab, getString(R.string.saveandleave), v.getId());
            return ;
          }
          else {
            if (mIVWeightLock.getTag().toString().equals("1")) {
              mIVWeightLock.setTag(0);
              mIVWeightLock.setImageResource(R.drawable.common_lock);
              mRWCircle.setScrollingEnabled(false);
              mRWCircle.setLocked(true);
            }
          }
          
          // Going back from the target step resets the wheel; done leaves it in place, since the
          // target is stored right after.
          if (v.getId() != R.id.btn_target_done) {
            resetTargetPos();
          }
          mIVTargetBG.setVisibility(View.INVISIBLE);
          mRLTarget.setVisibility(View.INVISIBLE);
        break;
        default:
          mIVBG.setVisibility(View.INVISIBLE);
          mRLUnit.setVisibility(View.INVISIBLE);
        break;
      }

      switch (v.getId()) {
        case R.id.btn_unit_next:
          mIVUnit.setAnimation(null);
          mIVProfile.startAnimation(mAnim);
          mCategoryPrevId = R.id.iv_profile;

          mIVBG.setVisibility(View.VISIBLE);
          mRLProfile.setVisibility(View.VISIBLE);
          mIVProfile.setVisibility(View.VISIBLE);

          mIVProfileArrow.setVisibility(View.VISIBLE);
          mIVUnitArrow.setVisibility(View.INVISIBLE);

          // Entering the profile step loads height from preferences and snapshots it at once, so
          // isModify starts false.
          initHeight();
          backupHeight();
        break;
        case R.id.btn_profile_prev:
          mIVProfile.setAnimation(null);
          mIVUnit.startAnimation(mAnim);
          mCategoryPrevId = R.id.iv_unit;

          mIVBG.setVisibility(View.VISIBLE);
          mRLUnit.setVisibility(View.VISIBLE);

          mIVUnitArrow.setVisibility(View.VISIBLE);
          mIVProfile.setVisibility(View.INVISIBLE);
          mIVProfileArrow.setVisibility(View.INVISIBLE);
        break;
        case R.id.btn_profile_next:
          mIVProfile.setAnimation(null);
          mIVTarget.startAnimation(mAnim);
          mCategoryPrevId = R.id.iv_target;

          mIVTargetBG.setVisibility(View.VISIBLE);
          mRLTarget.setVisibility(View.VISIBLE);
          mIVTarget.setVisibility(View.VISIBLE);

          mIVTargetArrow.setVisibility(View.VISIBLE);
          mIVUnitArrow.setVisibility(View.INVISIBLE);
          mIVProfileArrow.setVisibility(View.INVISIBLE);

          // Entering the target step loads the target from settings and snapshots it, so isModify
          // starts false.
          initTarget();
          backupTarget();
        break;
        case R.id.btn_target_prev:
          mIVTarget.setAnimation(null);
          mIVProfile.startAnimation(mAnim);
          mCategoryPrevId = R.id.iv_profile;

          mIVBG.setVisibility(View.VISIBLE);
          mRLProfile.setVisibility(View.VISIBLE);
          mIVProfileArrow.setVisibility(View.VISIBLE);

          mIVTarget.setVisibility(View.INVISIBLE);
          mIVTargetArrow.setVisibility(View.INVISIBLE);
          initHeight();
          backupHeight();
        break;
        case R.id.btn_target_done:
          Calendar cal = Calendar.getInstance();
          // Milliseconds are cleared so the stored start time falls on a whole second.
          cal.set(Calendar.MILLISECOND, 0);
          
          Target target = new Target();
          target.setStartDateTime(cal.getTimeInMillis());
          // Relies on WEIGHT_TARGET being in the map, which initTarget puts there when the target
          // step opens.
          target.setValue(Float.valueOf(mMap.get("WEIGHT_TARGET").toString()));
          mTargetService.insertTarget(target);
          // Pending profile or target edits are committed before the listener hears that setup is
          // finished.
          if (isModify()) {
            saveValue();
            backupBirthDay();
            backupHeight();
            backupTarget();
          }
          if (mHandler != null) {
            mHandler.onSettingCompleted();
          }
        break;
      }
    }
  };

  private View.OnClickListener mLLUnitOnClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v)
    {
      // Switching unit swaps the wheel image and the button backgrounds, and keeps mWeightUnit and
      // the map's 0 or 1 in step.
      boolean isMetric = false;
      switch (v.getId()) {
        case R.id.ll_metric:
          isMetric = true;
          mWeightUnit = TDLinkEnum.WeightUnit.kg;
          mLLMetric.setBackgroundResource(R.drawable.unit_button_metric_selected);
          mLLImperial.setBackgroundResource(R.drawable.unit_button_metric_unselected);

          mMap.put("WEIGHT_UNIT", 0);
          mRWCircle.setImageResource(R.drawable.target_circle);
        break;
        case R.id.ll_imperial:
          isMetric = false;
          mWeightUnit = TDLinkEnum.WeightUnit.lb;
          mLLMetric.setBackgroundResource(R.drawable.unit_button_metric_unselected);
          mLLImperial.setBackgroundResource(R.drawable.unit_button_metric_selected);

          mMap.put("WEIGHT_UNIT", 1);
          mRWCircle.setImageResource(R.drawable.target_circle_inch);
        break;
      }
      // After a switch the wheel is reset, the unit is saved and the ruler rebuilt for the new
      // scale; setHeightPickerScrollPosition posts its runnable after
      // initHeightPickerScrollPosition, so its recomputed offset is scrolled to last.
      resetTargetPos();
      initHeightPickerScrollPosition();
      saveValueForUnit();
      setHeightText(isMetric);
      setHeightPicker(isMetric);
      setHeightPickerScrollPosition(true, isMetric);
      setWeightText(isMetric);
    }
  };

  /**
   * Tracks ruler scrolling: the height text updates live while scrolling, and after the finger
   * lifts the handler polls until the scroll stops, then clamps and stores the height.
   */
  private ScrollViewListener mSVListener = new ScrollViewListener() {
    private int lastX = 0;
    // Message code marking the stop-polling messages; handleMessage ignores any other code.
    private int touchEventId = -9983761;
    Handler handler = new Handler() {
      @Override
      public void handleMessage(Message msg)
      {
        super.handleMessage(msg);
        View scroller = (View) msg.obj;
        // A stop is seen when scrollX is the same as at the previous poll; while the scroll keeps
        // moving it polls again every 200 ms.
        if (msg.what == touchEventId) {
          if (lastX == scroller.getScrollX()) {
            handleStop(scroller);
          }
          else {
            handler.sendMessageDelayed(handler.obtainMessage(touchEventId, scroller), 200);
            lastX = scroller.getScrollX();
          }
        }
      }
    };

    @Override
    public void onScrollChanged(View view, int x, int y, int oldx, int oldy)
    {
      int xPos;
      int width = mIVBG.getWidth();
      int padding = (int) GuiUtils.convertTypeValueToPixel(getActivity(), 16, TypedValue.COMPLEX_UNIT_DIP);
      width = width - padding;

      // Shows the value under the middle of the visible width, the inverse of
      // calculateHeightScrollPos: at density 1 with width 344, x = 1028 gives 1200 px and 1200 / 6
      // - 30 = 170 cm. Only the text changes here; the map is written in handleStop.
      xPos = x + (width / 2);
      boolean isMetric = mWeightUnit == TDLinkEnum.WeightUnit.kg;

      String text;
      if (isMetric) {
        float oneCmPixel = GuiUtils.convertTypeValueToPixel(getActivity(), 60, TypedValue.COMPLEX_UNIT_DIP) / 10;
        int height = (int) (xPos / oneCmPixel) - 30;
        text = height + " " + getString(R.string.cm);
      }
      else {
        float oneFt = GuiUtils.convertTypeValueToPixel(getActivity(), 72, TypedValue.COMPLEX_UNIT_DIP);
        float oneIn = oneFt / 12;

        // Feet and leftover inches are read from the pixel position and 36 inches are taken off: a
        // center of 618 px gives 8 ft 7 in, 103 - 36 = 67 inches, shown as 5 ft 7 in.
        int ft = (int) (xPos / oneFt);
        int in = (int) ((xPos % oneFt) / oneIn);

        int inches = ft * 12 + in - 36;

        ft = inches / 12;
        in = inches % 12;
        text = ft + " " + getString(R.string.ft) + " " + in + " " + getString(R.string.in);
      }
      mTVHeight.setText(text);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
      // Returning false leaves the touch to the scroll view; the release only starts the stop
      // polling.
      if (event.getAction() == MotionEvent.ACTION_UP) {
        handler.sendMessageDelayed(handler.obtainMessage(touchEventId, v), 5);
      }
      return false;
    }

    private void handleStop(Object view)
    {
      int height;
      int xPos;
      int width = mIVBG.getWidth();
      int padding = (int) GuiUtils.convertTypeValueToPixel(getActivity(), 16, TypedValue.COMPLEX_UNIT_DIP);
      width = width - padding;

      HeightPickerScrollView scroller = (HeightPickerScrollView) view;
      xPos = scroller.getScrollX() + (width / 2);
      boolean isMetric = mWeightUnit == TDLinkEnum.WeightUnit.kg;

      if (isMetric) {
        float oneCmPixel = GuiUtils.convertTypeValueToPixel(getActivity(), 60, TypedValue.COMPLEX_UNIT_DIP) / 10;
        height = (int) (xPos / oneCmPixel) - 30;
        // Metric heights are clamped to 3..225 cm, and the ruler scrolls back to the limit.
        if (height > 225) {
          height = 225;
          xPos = calculateHeightScrollPos(height, isMetric);
          mSVHeightPicker.smoothScrollTo(xPos, 0);
        }
        else if (height < 3) {
          height = 3;
          xPos = calculateHeightScrollPos(height, isMetric);
          mSVHeightPicker.smoothScrollTo(xPos, 0);
        }
      }
      else {
        float oneFt = GuiUtils.convertTypeValueToPixel(getActivity(), 72, TypedValue.COMPLEX_UNIT_DIP);
        float oneIn = oneFt / 12;
        int ft = (int) (xPos / oneFt);
        int in = (int) ((xPos % oneFt) / oneIn);
        int inches = ft * 12 + in - 36;
        // height is taken from the total inch count
        height = (int) MathUtils.convertImperialToMetric(0, inches);
        // The converted centimetre value can map back to another inch; the loop probes up to three
        // larger values and raises height while the probe still converts to the same feet and
        // inches.
        for (int i = 1; i <= 3; i++) {
          HashMap<String, Integer> heightMap = MathUtils.convertMetricToImperial(height + i);
          if (heightMap.get("FT").equals(inches / 12) && heightMap.get("IN").equals(inches % 12)) {
            height++;
          }
          else {
            break;
          }
        }

        // Above 88 inches, 7 ft 4 in, height becomes the centimetre value for 7 ft 4 in with the
        // same probing, and below 1 inch it becomes 3 cm; in both cases the ruler scrolls back.
        if (inches > 88) {
          height = (int) MathUtils.convertImperialToMetric(7, 4);
          for (int i = 1; i <= 3; i++) {
            HashMap<String, Integer> heightMap = MathUtils.convertMetricToImperial(height + i);
            if (heightMap.get("FT").equals(7) && heightMap.get("IN").equals(4)) {
              height++;
            }
            else {
              break;
            }
          }
          xPos = calculateHeightScrollPos(height, isMetric);
          mSVHeightPicker.smoothScrollTo(xPos, 0);
        }
        else if (inches < 1) {
          height = 3;
          xPos = calculateHeightScrollPos(height, isMetric);
          mSVHeightPicker.smoothScrollTo(xPos, 0);
        }
      }
      // Only the map is updated; the height is committed when a lock click or the alert calls
      // saveValue.
      mMap.put("HEIGHT", height);
    }
  };

  private RadioGroup.OnCheckedChangeListener mRGGenderListener = new RadioGroup.OnCheckedChangeListener() {
    public void onCheckedChanged(RadioGroup group, int checkedId)
    {
      // Gender is saved on every change and never waits for the alert.
      switch (checkedId) {
        case R.id.male:
          mMap.put("GENDER_TYPE", 0);
        break;
        case R.id.female:
          mMap.put("GENDER_TYPE", 1);
        break;
      }
      saveValueForGender();
    }
  };

  private View.OnClickListener mProfileOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v)
    {
      switch (v.getId()) {
        case R.id.iv_birthday:
          // The picker opens only while the birthday tag reads "0"; the icon shows unlocked
          // meanwhile and MESSAGE_CLOSE_BIRTHDAY locks it again.
          if (mIVBirthday.getTag().toString().equals("0")) {
            mIVBirthday.setImageResource(R.drawable.common_unlock);
            DialogFragment fragment = DatePickerFragment.newInstance(mChangeBirthDayHandler, mMap);
            fragment.show(getChildFragmentManager(), "FRAGMENT_DATE_PICKER_DIALOG");
          }
        break;
        case R.id.iv_height:
          // The tag, "0" or "1", records the ruler's lock state and is also read by the step
          // listener and the alert.
          if (mSVHeightPicker.getTag().toString().equals("0")) {
            mSVHeightPicker.setTag(1);
            mIVHeight.setImageResource(R.drawable.common_unlock);
            mSVHeightPicker.setScrollingEnabled(true);
          }
          else {
            mSVHeightPicker.setTag(0);
            mIVHeight.setImageResource(R.drawable.common_lock);
            mSVHeightPicker.setScrollingEnabled(false);
          }
        break;
      }

      // Locking the ruler after a scroll commits the new height here.
      if (isModify()) {
        saveValue();
        backupBirthDay();
        backupHeight();
      }      
    }
  };

  private View.OnClickListener mWeightOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v)
    {
      switch (v.getId()) {
        case R.id.iv_weight_lock:
          // The tag, "0" or "1", records the wheel's lock state, and afterSetInitDegree and the
          // step listener read it as well.
          if (mIVWeightLock.getTag().toString().equals("0")) {
            mIVWeightLock.setTag(1);
            mIVWeightLock.setImageResource(R.drawable.common_unlock);
            mRWCircle.setScrollingEnabled(true);
            mRWCircle.setLocked(false);
          }
          else {
            mIVWeightLock.setTag(0);
            mIVWeightLock.setImageResource(R.drawable.common_lock);
            mRWCircle.setScrollingEnabled(false);
            mRWCircle.setLocked(true);
          }
        break;
      }
      
      // Locking the wheel after turning it commits the new target here.
      if (isModify()) {
        saveValue();
        backupTarget();
      }
    }
  };

  /**
   * The message travels in the arguments bundle, so it survives recreation of the fragment; the OK
   * button only closes the dialog.
   */
  public static class AlertDialogFragment extends DialogFragment
  {
    private String mMessage;

    public static AlertDialogFragment newInstance(String message)
    {
      AlertDialogFragment f = new AlertDialogFragment();
      // Supply message input as an argument.
      Bundle args = new Bundle();
      args.putSerializable("MESSAGE", message);
      f.setArguments(args);

      return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      mMessage = getArguments().getString("MESSAGE");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

      builder.setTitle(R.string.data_upload).setMessage(mMessage).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id)
        {

        }
      });

      return builder.create();
    }
  }

  /**
   * Handler and map arrive as fields rather than arguments; the map is the caller's own object, so
   * onDateSet writes straight into the edit map of StartDialogFragment.
   */
  public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener
  {
    private Handler mChangeDateHandler;
    private HashMap<String, Object> mMap;
    
    public static DatePickerFragment newInstance(Handler handler, HashMap<String, Object> map)
    {
      DatePickerFragment fragment = new DatePickerFragment();

      fragment.mChangeDateHandler = handler;
      fragment.mMap = map;
      return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
      // Opens on the date currently held in the shared map.
      int year = Integer.valueOf(mMap.get("BIRTHDAY_YEAR").toString());
      int month = Integer.valueOf(mMap.get("BIRTHDAY_MONTH").toString());
      int day = Integer.valueOf(mMap.get("BIRTHDAY_DAY").toString());

      return new DatePickerDialog(getActivity(), this, year, month, day);
    }
    
    @Override
    public void onStop()
    {
      super.onStop();
      mChangeDateHandler.sendEmptyMessage(MESSAGE_CLOSE_BIRTHDAY);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day)
    {
      // The date is written before the message is sent, so the handler reads the new values from
      // the shared map.
      mMap.put("BIRTHDAY_YEAR", year);
      mMap.put("BIRTHDAY_MONTH", month);
      mMap.put("BIRTHDAY_DAY", day);
      mChangeDateHandler.sendEmptyMessage(MESSAGE_CHANGE_BIRTHDAY);
    }
  }
}
