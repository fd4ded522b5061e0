/*
 * Shows the user's body-weight target as a rotating dial and moves it between locked and unlocked
 * states, saving a new target row whenever a changed value is locked in. Turning the wheel fires
 * RotateWheelListener callbacks, which convert degrees to a weight in kg with getWeight, store it
 * under "WEIGHT_TARGET" in mMap and refresh the texts, the person view, the arrow and the pie.
 * mBackupMap keeps the last saved value, so isModify, reverseData and the leave-page dialog can
 * detect or undo unsaved edits. Views must be bound and initValue must run before any callback,
 * because those callbacks read mMap, mRecords and mTarget.
 */
package com.velveria.tdlink.ws.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.velveria.interfaces.RotateWheelListener;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.tdlink.ws.ImportActivity;
import com.velveria.tdlink.ws.R;
import com.velveria.tdlink.ws.TDLinkActivity;
import com.velveria.tdlink.ws.constant.PreferenceDefaultValue;
import com.velveria.tdlink.ws.constant.TDLinkEnum;
import com.velveria.tdlink.ws.constant.TDLinkEnum.WeightUnit;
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
import com.velveria.tdlink.ws.view.AlongCircleImage;
import com.velveria.tdlink.ws.view.PersonView2;
import com.velveria.tdlink.ws.widget.wheel.RotateWheel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class TargetFragment extends Fragment implements RotateWheelListener
{
	public static final String TAG = "TargetFragment";

	/**
	 * Static, so it is shared by every instance; onCreateView reads it once and resets it to 0
	 * right away.
	 */
	public static int mCreateNewTarget = 0; // 0: no, 1: edit, 2: new

	private boolean mIsDemo;
	private RotateWheel mRWCircle;
	private ImageView mIVPie;

	private TextView mTVDate;
	private TextView mTVWeight;
	private TextView mTVWeightUnit;
	private TextView mTVTargetStart;
	private TextView mTVTargetStartUnit;
	private TextView mTVTargetEnd;
	private TextView mTVTargetEndUnit;
	private TextView mTVTargetDiff;
	private TextView mTvTarget;
	private TextView mTvTargetUnit;
	private ImageView mIVWeightLock;

	// mountain
	private ImageView mIVMountain;
	private ImageView mIVPoint;
	private PersonView2 mPvPerson;

	// seesaw
	private ImageView mIvTriangle;
	private ImageView mIvSeesaw;
	private ImageView mIvPerson;
	private ImageView mIvValue;
	private ImageView mIvFlag;
	private TextView mTvValue;
	private ImageView mIvLeft;
	private ImageView mIvRight;

	// lock, unlock arrow
	private RelativeLayout mRlBottom;
	private RelativeLayout mRlBottom2;
	private ImageView mIvArrow;
	/**
	 * Set lazily in updateArrow once the wheel and arrow have been measured; 0 means not yet
	 * known.
	 */
	private int mIvArrowRadius;
	private AlongCircleImage mAnimArrow;

	/**
	 * Working copy of the edited target under the key "WEIGHT_TARGET", always stored in kg.
	 */
	private HashMap<String, Object> mMap;
	/**
	 * Snapshot of mMap taken by backupData; a difference between the two maps means an unsaved
	 * edit.
	 */
	private HashMap<String, Object> mBackupMap;

	private DbHelper mDbHelper;
	private SQLiteDatabase mDb;
	private DataService mDataService;
	private TargetService mTargetService;
	private SettingService mSettingService;

	private List<MedicalRecord> mRecords;
	private TDLinkEnum.WeightUnit mWeightUnit;

	private Target mTarget;
	/**
	 * Non-null only while the latest target has value -1; its value is then shown on the dial in
	 * place of the latest one. saveValue clears it.
	 */
	private Target mPrevTarget;
	private Bitmap mPieImage;

	/**
	 * True while the leave-page dialog is open or a tab switch is being made from it.
	 */
	public boolean mAfterShowAlertDialogFlag;

	/**
	 * Wheel degree when a drag starts; onRotateFinish compares it with the end degree to choose
	 * the spin direction.
	 */
	private float mLockedAngree;
	/**
	 * Set by resetTargetPos so that the next onRotateChanged or afterSetInitDegree skips its
	 * weight update and only clears the flag.
	 */
	private boolean mResetFlag;

	private AlertDialog mAlertDialog;

	/**
	 * Opens the database and builds the services before any view exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setInstance();
	}

	/**
	 * Builds the view, then applies the one-shot request in mCreateNewTarget: 1 opens the dial for
	 * editing, 2 starts a fresh target with no value.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.target, container, false);

		// The demo flag may have changed since onCreate, so the services are rebuilt to read the
		// matching data.
		boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "DEMO_MODE", false).toString());
		if (mIsDemo != isDemo) {
			setInstance();
		}

		findViews(view);
		setListeners();
		initValue();
		// The backup must follow initValue so that the freshly loaded value counts as unmodified.
		backupData();

		// Edit mode unlocks the dial the same way the OK button in showTargetAlertDialog does.
		if (mCreateNewTarget == 1) {
			mCreateNewTarget = 0;

			mIVWeightLock.setTag(1);
			mIVWeightLock.setImageResource(R.drawable.common_unlock);
			mRWCircle.setScrollingEnabled(true);
			mRWCircle.setLocked(false);
			setWeightText(mWeightUnit == WeightUnit.kg, false);
		}
		else {
			mRWCircle.setScrollingEnabled(false);

			if (mCreateNewTarget == 2) {
				mCreateNewTarget = 0;

				// Only when no earlier target is held yet; otherwise the current target already
				// has value -1.
				if (mPrevTarget == null) {
					Calendar cal = Calendar.getInstance();
					cal.set(Calendar.MILLISECOND, 0);

					// Milliseconds are zeroed so that the end of the old target and the start of
					// the new one hold the same value.
					mTarget.setEndDateTime(cal.getTimeInMillis());
					mTargetService.updateTarget(mTarget);

					// The closed target is kept so the dial keeps showing its value while the new
					// one has none.
					mPrevTarget = new Target(mTarget);

					// The id is reset before the insert, and the row is read back afterwards so
					// that mTarget holds what was stored.
					mTarget.setId(0);
					mTarget.setStartDateTime(cal.getTimeInMillis());
					mTarget.setEndDateTime(0);
					mTarget.setValue(-1);
					mTargetService.insertTarget(mTarget);
					// Reloads the weight records because the start date has just moved to now.
					mTarget = mTargetService.findLastTarget(mIsDemo);

					initMountain();
				}
			}
		}

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Closes the date picker, stops the arrow animation, and dismisses the leave-page dialog only
	 * while an import has started.
	 */
	@Override
	public void onStop() {
		super.onStop();

		GuiUtils.dismissDialogFragment(getFragmentManager(), "FRAGMENT_DATE_PICKER_DIALOG");

		if (ImportActivity.sStartImport) {
			if (mAlertDialog != null) {
				mAlertDialog.dismiss();
			}
		}

		if (mIvArrow != null) {
			mIvArrow.clearAnimation();

			if (mAnimArrow != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					mIvArrow.animate().cancel();
				}
			}
		}
	}

	/**
	 * Releases the person view, the wheel and the pie bitmap; the seesaw views animate only when
	 * the target value is -1, so only then are their animations stopped.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if(mPvPerson != null) {
			mPvPerson.destroy();
			mPvPerson = null;
		}

		if (mTarget != null) {
			if (mTarget.getValue() == -1) {
				mIvSeesaw.clearAnimation();
				mIvPerson.clearAnimation();
				mIvValue.clearAnimation();
				mTvValue.clearAnimation();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					mIvSeesaw.animate().cancel();
					mIvPerson.animate().cancel();
					mIvValue.animate().cancel();
					mTvValue.animate().cancel();
				}
			}
		}

		if (mIVPie != null) {
			mIVPie.clearAnimation();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				mIVPie.animate().cancel();
			}
		}

		if (mRWCircle != null) {
			mRWCircle.clearAnimation();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				mRWCircle.animate().cancel();
			}
			mRWCircle.onDestroy();
			mRWCircle = null;
		}

		if (mPieImage != null) {
			mPieImage.recycle();
			mPieImage = null;
		}
	}

	// RotateWheel
	@Override
	public void onRotateStart(float currentDegree) {
		// Remembers where the drag began for onRotateFinish.
		mLockedAngree = currentDegree;
	}

	/**
	 * Spins the wheel and the pie by the gap between the end degree and the degree of the stored
	 * target. Example in kg: value 60 gives getDegree 120, so old is 240; an end degree of 250
	 * gives diff 10, and a drag that began at 245 spins by -10.
	 */
	@Override
	public void onRotateFinish(float currentDegree) {
		if (mRWCircle != null)
		{
			// new Target: get prev target value
			float value = (float) ((mPrevTarget != null)?mPrevTarget.getValue():mTarget.getValue());

			// calc start degree
			float old = 360 - getDegree(mWeightUnit == WeightUnit.kg, value);
			// diff is reduced modulo 360 so that the spin is at most one turn.
			float diff = currentDegree - old;
			if (diff < 0)
				diff = 360 - diff;
			diff = diff % 360;

			if (mLockedAngree < currentDegree) {
				mRWCircle.spinView(0, -diff);
				spinPie(-diff);
			}
			else {
				mRWCircle.spinView(0, diff);
				spinPie(diff);
			}
		}
	}

	/**
	 * Called while the wheel turns; it updates the weight only when the wheel is unlocked, and
	 * always redraws the pie.
	 */
	@Override
	public void onRotateChanged(float currentDegree) {

		if (!mResetFlag) {
			if (!mRWCircle.isLocked()) {
				float weight = getWeight(mWeightUnit == WeightUnit.kg, currentDegree);
				mMap.put("WEIGHT_TARGET", weight);

				setWeightText(mWeightUnit == WeightUnit.kg, false);
			}
		}
		else
		{
			mResetFlag = false;
		}
		drawPie();
	}

	/**
	 * Called once setInitDegree has placed the wheel. When unlocked it stores the weight and
	 * refreshes with parse true, then locks the wheel again if the lock icon says locked.
	 */
	@Override
	public void afterSetInitDegree(float currentDegree) {

		if (!mResetFlag) {
			if (mRWCircle.isLocked()) {
				mLockedAngree = 0;
			}
			else {
				float weight = getWeight(mWeightUnit == WeightUnit.kg, currentDegree);
				mMap.put("WEIGHT_TARGET", weight);

				setWeightText(mWeightUnit == WeightUnit.kg, true);

				// A tag of "0" means locked and "1" means unlocked, both here and in every other
				// check of this tag.
				if (mIVWeightLock.getTag().toString().equals("0")) {
					mRWCircle.setLocked(true);
				}
			}
		}
		else
		{
			mResetFlag = false;
		}
		// Turns the pie by the same degree so it lines up with the wheel.
		spinPie(currentDegree);
	}

	/**
	 * Redraws the arc between the lower and upper weights from the settings, relative to the
	 * wheel's current degree; nothing is drawn until the ImageView has a width.
	 */
	public void drawPie() {
		if (mIVPie.getWidth() > 0) {
			float p_upper = SettingFragment.getUpperPerfectWeight(getActivity());
			float p_lower = SettingFragment.getLowerPerfectWeight(getActivity());

			float start;
			float end;
			float current = mRWCircle.getCurrentDegree();

			// pie: 必需從 12 點處為 0 度
			float upper = getDegree(mWeightUnit == WeightUnit.kg, p_upper);
			float lower = getDegree(mWeightUnit == WeightUnit.kg, p_lower);

			// 圓弧從零度開始
			start = 360 - upper + 90; // upper
			start = start % 360;
			end = 360 - lower + 90; // lower
			end = end % 360;

			// sweep from upper to lower
			float sweep = end - start;
			// With the wheel at 0, start is 0 - 306 = -306, which becomes 54; end then works out
			// to 38, because start cancels out.
			start = current - start;
			if (start < 0)
				start = 360 + start;
			end = start + sweep - start;

			// The previous bitmap is recycled before a new one is made for the same view.
			if (mPieImage != null) {
				if (!mPieImage.isRecycled()) {
					mPieImage.recycle();
				}
			}
			mPieImage = PieUtils.drawPie(getActivity(), mIVPie.getWidth(), start, end);
			mIVPie.setImageBitmap(mPieImage);
		}
	}

	/**
	 * Runs a one-second linear rotation about the pie's centre; the end pose is not kept, and
	 * onAnimationEnd redraws the pie at the wheel's final degree.
	 */
	private void spinPie(float degree) {
		RotateAnimation rotateAnimation = new RotateAnimation(0, degree, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		rotateAnimation.setDuration(1000);
		rotateAnimation.setFillAfter(false);
		mIVPie.startAnimation(rotateAnimation);
		rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				drawPie();
			}
		});
	}

	/**
	 * Works out the seesaw figure's end point and tilt as a two-item list: a PointF and the
	 * degree, boxed as an Integer. xInterval is pixels per kg across twice the gap between weight
	 * and firstWeight. Example: seesaw minus person width 200, weight 60 and first 70 give
	 * xInterval 10; last 65 gives progress 5, so x is 50.
	 */
	private List<Object> getAdjacent(int degree, float weight, float firstWeight, float lastWeight) {
		List<Object> objs = new ArrayList<Object>();

		float x; // 人偏移的 x 座標
		float hypotenuse; // 斜邊
		float opposite; // 對邊
		float weightDiff; // 與目標值的差距
		float xInterval; // 橫座標的間隔
		float result;
		int width = 0;

		PointF point = new PointF(-1, -1);

		// -1 means no record; such bounds count as 0 in the arithmetic.
		if (firstWeight == -1) {
			firstWeight = 0;
		}
		weightDiff = Math.abs(weight - firstWeight) * 2;

		width = mIvSeesaw.getWidth() - mIvPerson.getWidth();
		xInterval = (float) width / weightDiff;

		if (lastWeight == -1) {
			lastWeight = 0;
		}

		// Elephant and feather swap sides depending on whether the target lies at or below the
		// first weight; result is the progress from the first weight towards the target, floored
		// at 0.
		if (weight <= firstWeight) {
			mIvLeft.setImageResource(R.drawable.target_elephant);
			mIvRight.setImageResource(R.drawable.target_feather);
			result = firstWeight - lastWeight;
		}
		else {
			mIvLeft.setImageResource(R.drawable.target_feather);
			mIvRight.setImageResource(R.drawable.target_elephant);
			result = lastWeight - firstWeight;
		}

		if (result < 0) {
			result = 0;
		}
		x = Math.abs(result) * xInterval;

		// Left half: the figure sits above the raised end, and the tilt is negated.
		if (x <= width / 2) {
			// calc y1
			hypotenuse = (float) ((width / 2 - x) / Math.cos(degree));
			opposite = (float) (hypotenuse * Math.sin(degree));
			if (x > 0) {
				point.y = -opposite - (width / 2 - x) / width * mIvSeesaw.getHeight();
				degree = -degree;

				// half
				if (x == width / 2) {
					x = width / 2;
					point.y = 0;
					degree = 0;
				}
			}
			else {
				point.y = -opposite - mIvSeesaw.getHeight();
				degree = -degree;
			}
			point.x = x;

			objs.add(point);
			objs.add(degree);

		}
		else {
			// calc y2
			if (x > width) {
				x = width;
			}
			hypotenuse = (float) ((width - x) / Math.cos(degree));
			opposite = (float) (hypotenuse * Math.sin(degree));
			if (opposite == 0) {
				// point.y still holds its initial -1 here, so the result is -1 minus half the
				// seesaw height.
				point.y -= mIvSeesaw.getHeight() / 2;
			}
			else {
				point.y = opposite + (width - x) / (width / 2) * mIvSeesaw.getHeight();
			}
			point.x = x;

			objs.add(point);
			objs.add(degree);
		}

		return objs;
	}

	/**
	 * Tilts the seesaw by degree over one second; the figure moves to point while rotating, and
	 * the value marker and text follow it only when show is true. fillAfter keeps each final pose.
	 */
	private void drawSeesaw(float degree, PointF point, boolean show) {
		// value
		TranslateAnimation translateAnimation2 = new TranslateAnimation(
			Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -(mIvValue.getWidth() / 2) + (mIvPerson.getWidth() / 2),
			Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
		translateAnimation2.setInterpolator(new LinearInterpolator());
		translateAnimation2.setDuration(0);
		translateAnimation2.setFillAfter(true);

		// seesaw
		RotateAnimation rotateAnimation1 = new RotateAnimation(0, degree, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation1.setInterpolator(new LinearInterpolator());
		rotateAnimation1.setDuration(1000);
		rotateAnimation1.setFillAfter(true);

		// person
		RotateAnimation rotateAnimation2 = new RotateAnimation(0, degree, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation2.setInterpolator(new LinearInterpolator());
		rotateAnimation2.setDuration(1000);
		rotateAnimation2.setFillAfter(true);

		// Shared by the figure and the value marker, so both end at the same offset.
		TranslateAnimation translateAnimation = new TranslateAnimation(
			Animation.ABSOLUTE, 0, Animation.ABSOLUTE, point.x,
			Animation.ABSOLUTE, 0, Animation.ABSOLUTE, point.y);
		translateAnimation.setInterpolator(new LinearInterpolator());
		translateAnimation.setDuration(1000);
		translateAnimation.setFillAfter(true);

		// AnimationSet
		AnimationSet animationSet = new AnimationSet(false);
		// AnimationSet(false) lets each child keep its own linear interpolator.
		animationSet.addAnimation(translateAnimation);
		animationSet.addAnimation(rotateAnimation2);
		animationSet.setFillAfter(true);

		// Animation
		mIvSeesaw.startAnimation(rotateAnimation1);
		// When show is true, translateAnimation2 first shifts the marker with zero duration so it
		// is centred over the figure before moving with it.
		mIvPerson.startAnimation(animationSet);

		if (show)
		{
			// AnimationSet
			AnimationSet animationSet2 = new AnimationSet(false);
			animationSet2.addAnimation(translateAnimation2);
			animationSet2.addAnimation(translateAnimation);
			animationSet2.addAnimation(rotateAnimation2);
			animationSet2.setFillAfter(true);

			mIvValue.startAnimation(animationSet2);
			mTvValue.startAnimation(animationSet2);
		}
	}

	public static TargetFragment newInstance() {
		return new TargetFragment();
	}

	/**
	 * Reads the demo flag and opens the database; each service is bound to that flag, so a change
	 * to the flag needs this method to run again.
	 */
	private void setInstance() {
		mIsDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "DEMO_MODE", false).toString());
		mDbHelper = DbHelper.getDbHelper(getActivity());
		mDb = mDbHelper.openDb();
		mDataService = DataService.newInstance(mDb, mIsDemo);
		mTargetService = TargetService.newInstance(mDb, mIsDemo);
		mSettingService = SettingService.newInstance(mDb, mIsDemo);
	}

	private void findViews(View root) {
		mTVDate = (TextView) root.findViewById(R.id.tv_start_date);
		mRWCircle = (RotateWheel) root.findViewById(R.id.iv_circle);
		mIVPie = (ImageView) root.findViewById(R.id.iv_pie);
		mTVWeight = (TextView) root.findViewById(R.id.tv_weight);
		mTVWeightUnit = (TextView) root.findViewById(R.id.tv_weight_unit);
		mIVWeightLock = (ImageView) root.findViewById(R.id.iv_weight_lock);
		mIVMountain = (ImageView) root.findViewById(R.id.iv_mountain);
		mIVPoint = (ImageView) root.findViewById(R.id.iv_point);

		mPvPerson = (PersonView2) root.findViewById(R.id.pv_person);

		mTVTargetStart = (TextView) root.findViewById(R.id.tv_target_start);
		mTVTargetStartUnit = (TextView) root.findViewById(R.id.tv_target_start_unit);
		mTVTargetEnd = (TextView) root.findViewById(R.id.tv_target_end);
		mTVTargetEndUnit = (TextView) root.findViewById(R.id.tv_target_end_unit);
		mTVTargetDiff = (TextView) root.findViewById(R.id.tv_target_diff);
		mRlBottom = (RelativeLayout) root.findViewById(R.id.rl_bottom);
		mRlBottom2 = (RelativeLayout) root.findViewById(R.id.rl_bottom2);
		mTvTarget = (TextView) root.findViewById(R.id.tv_target);
		mTvTargetUnit = (TextView) root.findViewById(R.id.tv_target_unit);

		mIvTriangle = (ImageView) root.findViewById(R.id.iv_triangle);
		mIvSeesaw = (ImageView) root.findViewById(R.id.iv_seesaw);
		mIvPerson = (ImageView) root.findViewById(R.id.iv_person);
		mIvValue = (ImageView) root.findViewById(R.id.iv_value);
		mIvFlag = (ImageView) root.findViewById(R.id.iv_flag);
		mTvValue = (TextView) root.findViewById(R.id.tv_value);

		mIvLeft = (ImageView) root.findViewById(R.id.iv_left);
		mIvRight = (ImageView) root.findViewById(R.id.iv_right);

		mIvArrow = (ImageView) root.findViewById(R.id.iv_arrow);
	}

	private void setListeners() {
		mIVWeightLock.setOnClickListener(mWeightOnClickListener);
		mRWCircle.setRotateWheelListener(this);
	}

	/**
	 * The order matters: mMap must exist before initTarget stores the weight, and initMountain
	 * needs the mTarget loaded by initTarget.
	 */
	private void initValue() {
		mMap = new HashMap<String, Object>();
		initUnit();
		initTarget();
		initMountain();
	}

	/**
	 * Loads body-weight records from the target's start date onward, with no end date;
	 * setWeightText takes element 0 as lastWeight and the final element as firstWeight.
	 */
	private void initMountain() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(mTarget.getStartDateTime());
		mRecords = mDataService.findMedicalRecordByDate(PCLinkLibraryEnum.MeasurementType.BodyWeight, cal.getTime(), null, mIsDemo);
	}

	/**
	 * Any stored unit other than "0" selects lb; without the key the unit stays kg.
	 */
	private void initUnit() {
		mWeightUnit = WeightUnit.kg;
		if (SharePreferencesUtils.checkSharedPreferencesKey(getActivity(), "WEIGHT_UNIT")) {
			String strUnit = String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "WEIGHT_UNIT", ""));
			if (!"0".equals(strUnit)) {
				mWeightUnit = WeightUnit.lb;
			}
		}

		// The reset is posted before initTarget posts setInitDegree with the same 500 ms delay.
		mRWCircle.setImageResource(R.drawable.target_circle);
		resetTargetPos();

		if (mWeightUnit == WeightUnit.lb) {
			mRWCircle.setImageResource(R.drawable.target_circle_inch);
			mRWCircle.refreshImage(0); // invalidate
		}
	}

	/**
	 * Flags the next wheel callback as a reset, then resets the wheel degree after 500 ms if the
	 * view still exists.
	 */
	private void resetTargetPos() {
		mResetFlag = true;
		mRWCircle.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mRWCircle != null)
					mRWCircle.resetDegree();
			}
		}, 500);
	}

	/**
	 * Loads the latest target; when its value is -1, the one before it supplies the value shown on
	 * the dial.
	 */
	private void initTarget() {
		mTarget = mTargetService.findLastTarget(mIsDemo);
		if (mTarget.getValue() == -1) {
			mPrevTarget = mTargetService.findLast2Target(mIsDemo);
		}

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(mTarget.getStartDateTime());

		mTVDate.setText(DateUtils.getDateString(getActivity(), getResources().getConfiguration().locale, cal.getTime(), false, false));

		// new Target: get prev target value
		final float weight = (float) ((mPrevTarget != null)?mPrevTarget.getValue():mTarget.getValue());
		mMap.put("WEIGHT_TARGET", weight);

		// Delayed by 500 ms and checked for null, because the fragment may be destroyed before the
		// runnable runs.
		mRWCircle.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mRWCircle != null) {
					float degree = getDegree(mWeightUnit == WeightUnit.kg, weight);
					// The wheel turns the opposite way, so the degree is mirrored. Example in kg:
					// 60 gives 120, set as 240; getWeight(true, 240) = (360 - 240) / 2 gives 60
					// again.
					degree = (360 - degree) % 360;
					mRWCircle.setInitDegree(degree);
				}
			}
		}, 500);
	}

	/**
	 * Stops any arrow animation and, only while unlocked, moves the arrow along the wheel's rim by
	 * the gap between the saved and current weights.
	 */
	private void updateArrow(float weight) {
		mIvArrow.setVisibility(View.INVISIBLE);
		mIvArrow.clearAnimation();
		if (mAnimArrow != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				mIvArrow.animate().cancel();
			}
		}

		if (mIVWeightLock.getTag().toString().equals("1")) {
			if (mIvArrowRadius == 0) {
				// Half of the wheel width plus the arrow width; this stays 0 until both views are
				// measured, so nothing moves before layout.
				mIvArrowRadius = (mRWCircle.getWidth() + mIvArrow.getWidth()) / 2;
			}
			if (mIvArrowRadius > 0) {
				if (mIVWeightLock.getTag().toString().equals("1")) {
					final float old_weight = Float.valueOf(mBackupMap.get("WEIGHT_TARGET").toString());

					// The animation is built once and then reused with a new offset; a zero
					// duration together with fillAfter places the arrow at once.
					if (old_weight != weight) {
						if (mAnimArrow == null) {
							mAnimArrow = new AlongCircleImage(mIvArrow,
								mIvArrowRadius, 180, old_weight - weight, 90, 0);
						}
						else {
							mAnimArrow.setCurrentUnit(old_weight - weight);
						}
						mAnimArrow.setDuration(0);
						mAnimArrow.setFillAfter(true);

						mIvArrow.startAnimation(mAnimArrow);
					}
				}
			}
		}
	}

	/**
	 * Height from the preferences, divided by 100, squared, times 24.9 and rounded to a whole
	 * number. Example: 170 gives 2.89 * 24.9 = 71.96, which rounds to 72.
	 */
	public static float getUpperPerfectWeight(Context context) {
		 int height = (Integer) SharePreferencesUtils.getValueFromSharedPreferences(context, "HEIGHT", PreferenceDefaultValue.HEIGHT);
		 return (float) MathUtils.round(((Math.pow((double) height / 100, 2.0) * 24.9)), 0); // 四捨五入到整數
	 }

	/**
	 * Same formula with 18.5. Example: 170 gives 53.465, which rounds to 53.
	 */
	public static float getLowerPerfectWeight(Context context) {
		 int height = (Integer) SharePreferencesUtils.getValueFromSharedPreferences(context, "HEIGHT", PreferenceDefaultValue.HEIGHT);
		 return (float) MathUtils.round(((Math.pow((double) height / 100, 2.0) * 18.5)), 0); // 四捨五入到整數
	 }

	/**
	 * Converts kg to wheel degrees: 2 degrees per kg, or, in lb mode, 0.9 degrees per lb after
	 * conversion. Example: 60 kg gives 120 degrees.
	 */
	public static float getDegree(boolean bMetric, float weight) {
		float degree;

		if (bMetric) {
			degree =  (weight * 2);
		}
		else {
			degree =  (float) MedicalRecordUtils.convertKgToLb(weight) * 0.9f;
		}

		return degree;
	}

	/**
	 * Inverse of getDegree; the result is always in kg. Positive degrees are measured back from
	 * 360, and negative ones use their absolute value.
	 */
	public static float getWeight(boolean bMetric, float degree) {
		float weight;

		if (bMetric) {
			if (degree > 0) {
				// The int cast drops the fraction, so kg targets are whole numbers. Example: 241
				// degrees gives 59.5, which is stored as 59.
				weight = (int) ((360 - degree) / 2);
			}
			else {
				weight = Math.abs((int) (degree / 2));
			}
		}
		else {
			if (degree > 0) {
				// 1.1111112 undoes the 0.9 factor of getDegree. Example: 270 degrees gives 100 lb
				// before conversion to kg, and this value is not truncated.
				weight = (360 - degree) * 1.1111112f;
			}
			else {
				weight = Math.abs(degree * 1.1111112f);
			}

			weight = (float) MedicalRecordUtils.convertLbToKg(weight);
		}

		return weight;
	}

	/**
	 * The lock icon toggles the state: when locked it asks first and unlocks on OK; when unlocked
	 * it locks, saves and refreshes.
	 */
	private View.OnClickListener mWeightOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.iv_weight_lock:
					if (mIVWeightLock.getTag().toString().equals("0")) {
						showTargetAlertDialog(getString(R.string.target_set_wait_prompt));
					}
					else {
						mIVWeightLock.setTag(0);
						mIVWeightLock.setImageResource(R.drawable.common_lock);
						mRWCircle.setScrollingEnabled(false);
						mRWCircle.setLocked(true);

						saveValue();
						setWeightText(mWeightUnit == WeightUnit.kg, false);
					}
					break;
			}
		}
	};

	/**
	 * Writes a new target row only when the value differs from the one shown; the preference,
	 * backup and setting config are updated in every case.
	 */
	private void saveValue()
	{
		// compare
		float weight = (float) ((mPrevTarget != null)?mPrevTarget.getValue():mTarget.getValue());
		// Float.valueOf on toString accepts whatever boxed number the map holds; the comparison is
		// exact.
		if (Float.valueOf(mMap.get("WEIGHT_TARGET").toString()) != weight) {
			// insert new target
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.MILLISECOND, 0);

			// Closes the current target at the same zeroed time at which the new one starts.
			mTarget.setEndDateTime(cal.getTimeInMillis());
			mTargetService.updateTarget(mTarget);
			// The same object is reused for the insert, with its id reset; reading back the latest
			// target afterwards gives the stored row.
			mTarget.setId(0);
			mTarget.setStartDateTime(cal.getTimeInMillis());
			mTarget.setEndDateTime(0);
			mTarget.setValue(Float.valueOf(mMap.get("WEIGHT_TARGET").toString()));
			mTargetService.insertTarget(mTarget);
			mTarget = mTargetService.findLastTarget(mIsDemo);

			if (mPrevTarget != null) {
				mPrevTarget = null;
			}

			// A newly set target clears the "DONT_ASK" preference.
			SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "DONT_ASK", false);

			initMountain();
		}

		// Runs after a possible insert, so the backup equals the saved value and isModify returns
		// false.
		SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "WEIGHT_TARGET", mMap.get("WEIGHT_TARGET"));
		backupData();

		HashMap<String, Float> tmpMap = new HashMap<String, Float>();
		tmpMap.put("WEIGHT_TARGET", Float.valueOf(mMap.get("WEIGHT_TARGET").toString()));
		mSettingService.updateSettingConfig(tmpMap);
	}

	/**
	 * Copies the working value into the backup; if there is no working map, the backup is dropped
	 * as well.
	 */
	private void backupData() {
		if (mMap != null) {
			if (mBackupMap == null)  {
				mBackupMap = new HashMap<String, Object>();
			}

			mBackupMap.put("WEIGHT_TARGET", mMap.get("WEIGHT_TARGET"));
		}
		else {
			mBackupMap = null;
		}
	}

	/**
	 * Undoes an unsaved edit by turning the wheel by the degree of the gap and then restoring the
	 * backed-up value.
	 */
	private void reverseData() {
		if (mBackupMap != null) {
			if (mMap == null)  {
				mMap = new HashMap<String, Object>();
			}

			if (mBackupMap.get("WEIGHT_TARGET") != null) {
				float backup_weight = Float.valueOf(mBackupMap.get("WEIGHT_TARGET").toString());
				float weight = Float.valueOf(mMap.get("WEIGHT_TARGET").toString());

				// Example in kg: working 65 and backup 60 give getDegree(5) = 10, so
				// rotateView(10) is called.
				float degree = getDegree(mWeightUnit == WeightUnit.kg, weight - backup_weight);
				mRWCircle.rotateView(degree);

				mMap.put("WEIGHT_TARGET", mBackupMap.get("WEIGHT_TARGET"));
			}
		}
		else {
			mMap = null;
		}
	}

	/**
	 * Refreshes every label, the person view and the arrow from the working weight, then picks the
	 * seesaw layout or the person layout. parse is true only when called from afterSetInitDegree.
	 */
	private void setWeightText(boolean bMetric, boolean parse) {
		if (mMap.get("WEIGHT_TARGET") != null) {
			float weight = Float.valueOf(mMap.get("WEIGHT_TARGET").toString());

			// -1 marks that there is no record.
			float firstWeight = -1;
			float lastWeight = -1;
			if (mRecords.size() > 0) {
				firstWeight = (float) mRecords.get(mRecords.size() - 1).getValue1();
				lastWeight =  (float) mRecords.get(0).getValue1();
			}

			String strTargetDiff = "";
			boolean showDiff = false;
			boolean movePerson = false;
			boolean showLine = false;
			boolean locked = false;

			// Right after the initial placement, a locked dial shows the full state, with the
			// difference, the line and the moved person.
			if (parse) {
				if (mIVWeightLock.getTag().toString().equals("0")) {
					showDiff = true;
					showLine = true;
					movePerson = true;
					locked = true;
				}
			}
			else {
				// Outside that placement, both ends are the latest reading, so the start label
				// shows the latest weight.
				if (isModify()) {
					showDiff = true;
					showLine = true;
				}
				else if (mIVWeightLock.getTag().toString().equals("0")) {
					showLine = true;
				}

				firstWeight = lastWeight;
			}

			String strLastWeight = "";
			if (bMetric) { // 公制
				mTVWeightUnit.setText(R.string.kg);
				mTVTargetStartUnit.setText(R.string.kg);
				mTVTargetEndUnit.setText(R.string.kg);
				mTvTargetUnit.setText(R.string.kg);

				// last
				if (lastWeight == -1) {
					strLastWeight = "";
				}
				else {
					strLastWeight = String.format("%s %s",
						MedicalRecordUtils.getWeightValue(lastWeight, WeightUnit.kg, getResources(), "#0.0"),
						getString(R.string.kg));
				}

				// diff
				if (lastWeight == -1) {
					strTargetDiff = "";
				}
				else {
					// A positive difference gets a "+" prefix. Example: last 70 and target 65 give
					// "+5.0 kg".
					float diff = lastWeight - weight;
					strTargetDiff = String.format("%s%s %s",
						diff > 0 ? "+" : "",
						MedicalRecordUtils.getWeightValue((lastWeight - weight), WeightUnit.kg, getResources(), "#0.0"),
							getString(R.string.kg));
				}

				mTVWeight.setText(MedicalRecordUtils.getWeightValue(weight, WeightUnit.kg, getResources(), "#0.0"));
				mTVTargetEnd.setText(MedicalRecordUtils.getWeightValue(weight, WeightUnit.kg, getResources(), "#0.0"));
				mTVTargetStart.setText(MedicalRecordUtils.getWeightValue((firstWeight == -1)? weight : firstWeight, WeightUnit.kg, getResources(), "#0.0"));
				mTvTarget.setText(MedicalRecordUtils.getWeightValue(weight, WeightUnit.kg, getResources(), "#0.0"));
			}
			else { // 英制
				mTVWeightUnit.setText(R.string.lb);
				mTVTargetStartUnit.setText(R.string.lb);
				mTVTargetEndUnit.setText(R.string.lb);
				mTvTargetUnit.setText(R.string.lb);

				// last
				if (lastWeight == -1) {
					strLastWeight = "";
				}
				else {
					strLastWeight = String.format("%s %s",
						MedicalRecordUtils.getWeightValue(lastWeight, WeightUnit.lb, getResources(), "##0.0"),
						getString(R.string.lb));
				}

				// diff
				if (lastWeight == -1) {
					strTargetDiff = "";
				}
				else {
					float diff = lastWeight - weight;
					strTargetDiff = String.format("%s%s %s",
						diff > 0 ? "+" : "",
						MedicalRecordUtils.getWeightValue((lastWeight - weight), WeightUnit.lb, getResources(), "##0.0"),
							getString(R.string.lb));
				}

				mTVWeight.setText(MedicalRecordUtils.getWeightValue(weight, WeightUnit.lb, getResources(), "##0.0"));
				mTVTargetEnd.setText(MedicalRecordUtils.getWeightValue(weight, WeightUnit.lb, getResources(), "##0.0"));
				mTVTargetStart.setText(MedicalRecordUtils.getWeightValue((firstWeight == -1)? weight : firstWeight, WeightUnit.lb, getResources(), "##0.0"));
				mTvTarget.setText(MedicalRecordUtils.getWeightValue(weight, WeightUnit.lb, getResources(), "##0.0"));
			}
			mTvValue.setText(strLastWeight);
			if (!showDiff) {
				strTargetDiff = "";
			}
			mTVTargetDiff.setText(strTargetDiff);
			mPvPerson.setData(weight, firstWeight, lastWeight, strLastWeight, showLine, movePerson, locked);
			updateArrow(weight);

			// True when the latest reading has passed the stored target as seen from the first
			// reading. Example: first 80, target 70 and last 68 give true.
			boolean bOverTarget = false;
			if (firstWeight > mTarget.getValue()) {
				if (lastWeight < mTarget.getValue()) {
					bOverTarget = true;
				}
			}
			else {
				if (lastWeight > mTarget.getValue()) {
					bOverTarget = true;
				}
			}

			// The seesaw layout is used only while locked and the latest target value is -1; in
			// every other case the person view is shown.
			if (mIVWeightLock.getTag().toString().equals("0") && mTarget.getValue() == -1) {
				mTVTargetDiff.setVisibility(View.INVISIBLE);
				mRlBottom.setVisibility(View.INVISIBLE);
				mRlBottom2.setVisibility(View.VISIBLE);
				mPvPerson.setVisibility(View.INVISIBLE);

				mIvTriangle.setVisibility(View.VISIBLE);
				mIvSeesaw.setVisibility(View.VISIBLE);
				mIvPerson.setVisibility(View.VISIBLE);
				mIvLeft.setVisibility(View.VISIBLE);
				mIvRight.setVisibility(View.VISIBLE);

				if (lastWeight == -1) {
					mIvValue.setVisibility(View.INVISIBLE);
					mTvValue.setVisibility(View.INVISIBLE);
				}
				else {
					mIvValue.setVisibility(View.VISIBLE);
					mTvValue.setVisibility(View.VISIBLE);
				}

				// The tilt angle is 3. Once the target has been passed, the target value replaces
				// the latest reading as the end point.
				List<Object> objs = getAdjacent(3, weight, firstWeight, bOverTarget?(float) mTarget.getValue():lastWeight);
				if (objs.size() == 2) {
					PointF point = (PointF) objs.get(0);
					// The degree comes back from getAdjacent as an autoboxed int, so this cast
					// matches it.
					int degree = (Integer) objs.get(1);

					if ((point.x != -1) && (point.y != -1)) {
						drawSeesaw(degree, point, lastWeight != -1);
					}
				}
			}
			else {
				mTVTargetDiff.setVisibility(View.VISIBLE);
				mRlBottom.setVisibility(View.VISIBLE);
				mRlBottom2.setVisibility(View.INVISIBLE);
				mPvPerson.setVisibility(View.VISIBLE);

				mIvTriangle.setVisibility(View.INVISIBLE);
				mIvSeesaw.setVisibility(View.INVISIBLE);
				mIvPerson.setVisibility(View.INVISIBLE);
				mIvValue.setVisibility(View.INVISIBLE);
				mTvValue.setVisibility(View.INVISIBLE);
				mIvLeft.setVisibility(View.INVISIBLE);
				mIvRight.setVisibility(View.INVISIBLE);

				// The flag is hidden once the target has been passed.
				mIvFlag.setVisibility(bOverTarget?View.INVISIBLE:View.VISIBLE);
				if (mTarget.getValue() == -1) {
					mIvSeesaw.clearAnimation();
					mIvPerson.clearAnimation();
					mIvValue.clearAnimation();
					mTvValue.clearAnimation();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						mIvSeesaw.animate().cancel();
						mIvPerson.animate().cancel();
						mIvValue.animate().cancel();
						mTvValue.animate().cancel();
					}
				}
			}
		}
	}

	/**
	 * Returns true when the page may be left right away. With unsaved edits it shows the save
	 * dialog and returns false, and that dialog does the navigation.
	 */
	public boolean onBackPressed(final TDLinkEnum.LeavePageState state, final Object param) {
		boolean result = true;

		if (isModify()) {
			result = false;
			showAlertDialog(state, getString(R.string.saveandleave), param);
		}
		else {
			// With nothing to save, a tab change is completed directly, as if "no" had been
			// chosen.
			if (state == TDLinkEnum.LeavePageState.Tab) {
				afterShowAlertDialog(state, R.string.no, param);
			}
		}
		return result;
	}

	/**
	 * Compares the boxed values with equals; this relies on backupData having filled mBackupMap
	 * after initValue.
	 */
	public boolean isModify() {
		if (mMap != null) {
			if (mBackupMap.get("WEIGHT_TARGET") != null) {
				return !mBackupMap.get("WEIGHT_TARGET").equals(mMap.get("WEIGHT_TARGET"));
			}
			else
				return false;
		}
		else {
			return (mBackupMap != null);
		}
	}

	/**
	 * Asks before unlocking; only OK unlocks, and closing the dialog any other way leaves the dial
	 * locked.
	 */
	private void showTargetAlertDialog(String message)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		AlertDialog dialog = alert.setMessage(message)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					mIVWeightLock.setTag(1);
					mIVWeightLock.setImageResource(R.drawable.common_unlock);
					mRWCircle.setScrollingEnabled(true);
					mRWCircle.setLocked(false);
					setWeightText(mWeightUnit == WeightUnit.kg, false);
				}
		}).create();

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.show();
	}

	/**
	 * Yes saves and then leaves, no restores the saved value and then leaves, and cancel stays on
	 * this page.
	 */
	private void showAlertDialog(final TDLinkEnum.LeavePageState state, String message, final Object param) {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setTitle(R.string.tab_setting)
			.setMessage(message)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					saveValue();

					afterShowAlertDialog(state, R.string.yes, param);
					mAfterShowAlertDialogFlag = false;
				}
		});

		alert.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mAfterShowAlertDialogFlag = false;
					}
		});

		alert.setNeutralButton(R.string.no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						reverseData();

						afterShowAlertDialog(state, R.string.no, param);
						mAfterShowAlertDialogFlag = false;
					}
		});

		// Raised before showing, and cleared by each of the three buttons.
		mAfterShowAlertDialogFlag = true;
		// Not cancelable, so the dialog can only close through a button or through dismissal in
		// onStop.
		alert.setCancelable(false);
		mAlertDialog = alert.show();
	}

	/**
	 * Only tab changes are handled here; param's text is the tag of the tab to open.
	 */
	private void afterShowAlertDialog(TDLinkEnum.LeavePageState state, int clickedId, Object param) {
		switch(state) {
			case Tab:
				TDLinkActivity activity = (TDLinkActivity) getActivity();
				TabHost tabHost = activity.getTabBar();
				if (tabHost != null) {
					// A cancel returns to the target tab.
					if (clickedId == R.string.cancel) {
						tabHost.setCurrentTabByTag("TAB_TARGET");
					}
					else {
						// The flag is raised only for the duration of the tab switch.
						mAfterShowAlertDialogFlag = true;
						tabHost.setCurrentTabByTag(param.toString());
						mAfterShowAlertDialogFlag = false;
					}
				}
				break;
			default :
				break;
		}
	}
}
