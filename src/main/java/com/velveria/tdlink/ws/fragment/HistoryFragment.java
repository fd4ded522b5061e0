/*
 * Shows a history of weight targets as a list next to a rotating wheel and a pie overlay, and
 * fills summary fields for the selected target. The list adapter drives the display: binding the
 * selected row sets the value, original, final and progress texts and turns the wheel and pie to
 * that target's angle. Wheel callbacks snap the wheel to the selected target after a drag and
 * redraw the pie while it turns. A one-time global layout pass sets the wheel's touch area, may
 * show a swipe hint and may start the permission check. onDestroy stops the wheel's animations and
 * recycles the pie bitmap, and delayed tasks check for a null wheel afterwards.
 */
package com.velveria.tdlink.ws.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveria.interfaces.RotateWheelListener;
import com.velveria.tdlink.ws.R;
import com.velveria.tdlink.ws.TDLinkActivity;
import com.velveria.tdlink.ws.constant.TDLinkEnum;
import com.velveria.tdlink.ws.model.MedicalRecord;
import com.velveria.tdlink.ws.model.Target;
import com.velveria.tdlink.ws.util.DateUtils;
import com.velveria.tdlink.ws.util.GuiUtils;
import com.velveria.tdlink.ws.util.MedicalRecordUtils;
import com.velveria.tdlink.ws.util.PieUtils;
import com.velveria.tdlink.ws.widget.wheel.BigRotateWheel;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class HistoryFragment extends DataPagerBase implements
		RotateWheelListener {

	public static final String TAG = "HistoryFragment";

	private RelativeLayout mRoot;
	private RelativeLayout mSwipeTip;
	private LinearLayout mLlBottom;
	private LinearLayout mLlTarget;
	private LinearLayout mLlOrig;

	private TextView mTvDate;
	private TextView mTvValue;
	private TextView mTvOrigTitle;
	private TextView mTvOrig;
	private TextView mTvFinalTitle;
	private TextView mTvFinal;
	private TextView mTvProgressTitle;
	private TextView mTvProgress;
	private ListView mLv;
	private BigRotateWheel mRWheel;
	private ImageView mIVPie;
	/**
	 * Wheel degree saved when a drag starts; onRotateFinish compares it with the end degree to
	 * choose the snap direction.
	 */
	private float mLockedAngree;
	/**
	 * Pie bitmap held by this fragment; it is recycled before each redraw and in onDestroy.
	 */
	private Bitmap mPieImage;

	private historyAdapter mAdapter;
	/**
	 * Set from configuration changes; when true, the swipe hint is not shown.
	 */
	private boolean isLandscape;

	public static HistoryFragment newInstance(int position, int totalCnt) {
		return new HistoryFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// findViews, setListeners and then init must run in this order: the listeners and init use
		// the views that findViews looks up.
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(
				R.layout.history, container, false);

		findViews(view);
		setListeners();
		init();

		return view;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		int orientation = newConfig.orientation;
		// In landscape only the flag changes; in portrait the wheel is also reset to its starting
		// degree.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isLandscape = true;
		}
		else {
			isLandscape = false;
			mRWheel.resetDegree();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mRWheel != null) {
			// Reset the animation that applied to the wheel.
			mRWheel.clearAnimation();
			// The wheel's property animator is cancelled only on API level 14 and above.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				mRWheel.animate().cancel();
			}

			// Release the wheel image.
			mRWheel.setImageBitmap(null);

			// mRWheel is set to null so delayed tasks posted by resetTargetPos and getView skip
			// their work.
			mRWheel.onDestroy();
			mRWheel = null;
		}

		if (mPieImage != null) {
			mPieImage.recycle();
			mPieImage = null;

		}
	}

	@Override
	public void onRotateStart(float currentDegree) {
		mLockedAngree = currentDegree;
	}

	@Override
	public void onRotateFinish(float currentDegree) {
		if (mRWheel != null) {
			Target target = mAdapter.getTarget(mAdapter.getSelPos());
			// A target value of -1 has no angle of its own, so the row after it is used, as
			// getView does. A blank row, or -1 on the last row, turns to the angle for 0.
			if (target != null && target.getValue() == -1) {
				target = mAdapter.getTarget(mAdapter.getSelPos() + 1);
			}

			float f = target != null ? (float) target.getValue() : 0;
			float degree = 360 - TargetFragment.getDegree(mUnit == TDLinkEnum.WeightUnit.kg, f);
			float diff = currentDegree - degree;
			if (diff < 0) {
				diff = 360 - diff;
			}
			diff = diff % 360;

			// If the wheel ended past where the drag began, it is spun back by the negative diff;
			// otherwise it is spun forward. The pie gets the same turn so both stay aligned.
			if (mLockedAngree < currentDegree) {
				mRWheel.spinView(0, -diff);
				spinPie(-diff);
			}
			else {
				mRWheel.spinView(0, diff);
				spinPie(diff);
			}
		}
	}

	@Override
	public void onRotateChanged(float currentDegree) {
		// The pie is redrawn on each step so its start angle follows the wheel's current degree.
		drawPie();
	}

	@Override
	public void afterSetInitDegree(float degree) {
		// On the first call the wheel is not yet locked, so it is disabled and locked; on later
		// calls only the saved start degree is cleared to 0.
		if (mRWheel.isLocked()) {
			mLockedAngree = 0;
		}
		else {
			mRWheel.setEnabled(false);
			mRWheel.setLocked(true);
		}
	}

	private void drawPie() {
		// Nothing is drawn before the pie view has been laid out, since its width sets the bitmap
		// size.
		if (mIVPie.getWidth() > 0) {
			// The perfect-weight range from settings is turned into wheel degrees for both bounds.
			float upper = SettingFragment.getUpperPerfectWeight(getActivity());
			float lower = SettingFragment.getLowerPerfectWeight(getActivity());
			float currentAngree = mRWheel.getCurrentDegree();
			float upperAngree = TargetFragment.getDegree(mUnit == TDLinkEnum.WeightUnit.kg, upper);
			float lowerAngree = TargetFragment.getDegree(mUnit == TDLinkEnum.WeightUnit.kg, lower);

			// Convert the wheel degrees to pie angles.
			upperAngree = (360 - upperAngree + 90) % 360;
			// x is the pie-angle gap between the converted lower and upper bounds. Example: if the
			// upper bound maps to 100 wheel degrees and the lower to 80, upper becomes
			// (360-100+90)%360 = 350 and x = (360-80+90)%360 - 350 = 10 - 350 = -340.
			float x = (360 - lowerAngree + 90) % 360 - upperAngree;

			// The start angle is the wheel degree measured from the upper bound, wrapped into 0 to
			// 360; for example current 20 and upper 350 gives -330, which becomes 30.
			float start = currentAngree - upperAngree;
			if (start < 0) {
				start = 360 + start;
			}

			// The sweep works out to x, because start is added and then taken away.
			float sweep = start + x - start;

			// The previous bitmap is recycled before the new one replaces it, so only one pie
			// bitmap is held at a time.
			if (mPieImage != null && !mPieImage.isRecycled()) {
				mPieImage.recycle();
			}
			mPieImage = PieUtils.drawPie(getActivity(), mIVPie.getWidth(), start, sweep);
			mIVPie.setImageBitmap(mPieImage);
		}
	}

	private void spinPie(float degree) {
		// The pie view turns about its own centre by the given degrees.
		RotateAnimation rotateAnimation = new RotateAnimation(0f, degree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		rotateAnimation.setDuration(1000L);
		// With fillAfter false the view returns to its drawn position when the turn ends, and
		// onAnimationEnd then draws a fresh pie for the wheel's new degree.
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

	private Animation getVerticalSlideAnimation(View view, int fromYPosition,
			int toYPosition, int duration, int startOffset) {
		// Only the vertical position moves, in absolute pixels from fromYPosition to toYPosition.
		TranslateAnimation slide = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.ABSOLUTE, fromYPosition, Animation.ABSOLUTE,
				toYPosition);

		slide.setDuration(duration);
		slide.setInterpolator(new AccelerateInterpolator());
		slide.setStartOffset(startOffset);
		// One reversed repeat makes the hint slide in and then slide back out before it is hidden.
		slide.setRepeatCount(1);
		slide.setRepeatMode(Animation.REVERSE);

		slide.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				try {
					Thread.sleep(1000L);
				}
				catch (InterruptedException e) {
				}
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The hint is hidden once both passes are done.
				mSwipeTip.setVisibility(View.INVISIBLE);
			}
		});

		return slide;
	}

	private void findViews(View v) {
		mRoot = (RelativeLayout) v.findViewById(R.id.root);
		mLlBottom = (LinearLayout) v.findViewById(R.id.ll_bottom);
		mLlTarget = (LinearLayout) v.findViewById(R.id.ll_target);
		mLlOrig = (LinearLayout) v.findViewById(R.id.ll_orig);

		mTvDate = (TextView) v.findViewById(R.id.tv_date);
		mTvValue = (TextView) v.findViewById(R.id.tv_value);
		mTvOrigTitle = (TextView) v.findViewById(R.id.tv_orig_title);
		mTvOrig = (TextView) v.findViewById(R.id.tv_orig);
		mTvFinalTitle = (TextView) v.findViewById(R.id.tv_final_title);
		mTvFinal = (TextView) v.findViewById(R.id.tv_final);
		mTvProgressTitle = (TextView) v.findViewById(R.id.tv_prog_title);
		mTvProgress = (TextView) v.findViewById(R.id.tv_prog);

		mLv = (ListView) v.findViewById(R.id.lv);
		mRWheel = (BigRotateWheel) v.findViewById(R.id.iv_circle);
		mIVPie = (ImageView) v.findViewById(R.id.iv_pie);
	}

	private void setListeners() {
		// Layout work that needs measured view sizes waits for this listener, which removes itself
		// after its first useful pass.
		mRoot.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
		mRWheel.setRotateWheelListener(this);
	}

	private void init() {
		super.init(true);

		// The default wheel image is set first; resetTargetPos only posts a delayed reset, so the
		// lb image below is in place before that reset runs.
		mRWheel.setImageResource(R.drawable.history_circle);
		resetTargetPos();

		// Pound users get a different wheel face, refreshed at degree 0.
		if (mUnit == TDLinkEnum.WeightUnit.lb) {
			mRWheel.setImageResource(R.drawable.history_circle_inch);
			mRWheel.refreshImage(0);
		}


		// Placeholder texts show until a row with records is selected.
		mTvOrig.setText(R.string.no_value);
		mTvFinal.setText(R.string.no_value);
		mTvProgress.setText(R.string.no_value);
		mTvValue.setText(String.format("%s %s",
				"0",
				mUnit == TDLinkEnum.WeightUnit.kg ? getString(R.string.kg) : getString(R.string.lb)));

		// The first entry of the shared targets and records lists is left out of the adapter, so
		// adapter row n matches index n+1 of those lists. With one target or none, the adapter
		// gets null lists and shows only blank rows.
		mAdapter = new historyAdapter(getActivity(),
				mTargets.size() > 1 ? mTargets.subList(1, mTargets.size()) : null,
				mTargets.size() > 1 ? mRecordsList.subList(1, mTargets.size()) : null);

		mLv.setAdapter(mAdapter);
	}

	private void resetTargetPos() {
		// The reset waits 500 ms, and the null check covers the fragment having been destroyed in
		// the meantime.
		mRWheel.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mRWheel != null) {
					mRWheel.resetDegree();
				}
			}
		}, 500L);
	}

	private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@SuppressWarnings("deprecation")
		@Override
		public void onGlobalLayout() {
			// The work waits until the wheel has a measured width; earlier layout passes return
			// and leave the listener in place.
			if (mRWheel != null && mRWheel.getWidth() > 0) {
				// The static flag is cleared at once, so the hint is scheduled at most once per
				// process even if the fragment is rebuilt.
				if (TDLinkActivity.canSwipeTip) {
					TDLinkActivity.canSwipeTip = false;
					if (mSwipeTip == null) {
						mSwipeTip = (RelativeLayout) getActivity().findViewById(R.id.actionsheet1);
					}
					(new Handler()).postDelayed(new Runnable() {
						@Override
						public void run() {
							if (getActivity() != null) {
								if (!isLandscape) {
									Map<String, Integer> screenMap = GuiUtils.getScreenResolution(getActivity());
									int h = GuiUtils.getTabBarHeight(getActivity());
									int t = GuiUtils.getStatusBarHeight(getActivity());
									// The hint is placed at the bottom of the usable screen.
									// Example: a screen height of 1920, tab bar 150, status bar 75
									// and hint 200 gives a top margin of 1495.
									int y = screenMap.get("SCREEN_HEIGHT") - h - t - mSwipeTip.getHeight();

									RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSwipeTip.getLayoutParams();
									params.topMargin = y;
									mSwipeTip.setLayoutParams(params);

									mSwipeTip.setVisibility(View.VISIBLE);

									// The slide starts one hint-height below its place and moves
									// up to it.
									mSwipeTip.startAnimation(getVerticalSlideAnimation(mSwipeTip, mSwipeTip.getHeight(), 0, 800, 0));
								}
							}
						}
					}, 2000L);
				}

				ViewTreeObserver vto = mRoot.getViewTreeObserver();
				vto.removeGlobalOnLayoutListener(mGlobalLayoutListener);

				// The wheel accepts touches only inside the target block, from below the value
				// text to the block's bottom; mLlBottom's top is added because the block's own
				// bounds are relative to mLlBottom.
				Rect rect = new Rect(mLlTarget.getLeft(),
						mLlBottom.getTop() + mLlTarget.getTop() + mTvValue.getBottom(),
						mLlTarget.getRight(),
						mLlBottom.getTop() + mLlTarget.getBottom());
				mRWheel.setTouchRange(rect);


				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					TDLinkActivity parentActivity = (TDLinkActivity) getActivity();
					// needRequestPermission starts at 0 for unchecked; it becomes 2 when
					// permissions are already granted, or 1, which starts the request. Later
					// layouts leave it as it is.
					if (parentActivity.needRequestPermission == 0) {
						parentActivity.needRequestPermission = parentActivity.checkPermissions() ? 2 : 1;
						if (parentActivity.needRequestPermission == 1) {
							parentActivity.requestPermissions();
						}
					}
				}
			}
		}
	};

	public historyAdapter getAdapter() {
		return mAdapter;
	}

	private class ViewHolder {
		/**
		 * Holders are reused across rows, so getView rewrites this position on every bind for the
		 * click listener to read.
		 */
		int position;
		RelativeLayout rlRoot;
		TextView tvDate;
		ImageView ivStatus, ivStatus2, ivStatus3, ivLine;
		View vLine;
	}

	public class historyAdapter extends BaseAdapter {
		private List<Target> mTargets;
		private List<List<MedicalRecord>> mRecordsList;
		private LayoutInflater mInflater;
		/**
		 * Index of the selected row; it starts at 0, so the first row is selected before any
		 * click.
		 */
		private int mSelPos;

		public historyAdapter(Context context, List<Target> targets, List<List<MedicalRecord>> records) {
			mInflater = LayoutInflater.from(context);
			mTargets = targets;
			mRecordsList = records;
			mSelPos = 0;
		}

		@Override
		public int getCount() {
			// The list always shows at least 10 rows; with 3 targets, rows 3 to 9 are blank.
			return mTargets != null && mTargets.size() >= 10 ? mTargets.size() : 10;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private View.OnClickListener mOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewHolder holder = (ViewHolder) v.getTag();
				// Clicking the row already selected does nothing; otherwise the wheel resets and
				// the rebind of the new row rotates it to that row's target.
				if (holder.position != mSelPos) {
					mRWheel.resetDegree();
					mSelPos = holder.position;
					notifyDataSetChanged();
				}
			}
		};

		@Override
		public View getView(final int position, View v, ViewGroup viewgroup) {
			ViewHolder holder = null;
			if (v == null) {
				// Inflate layout
				v = mInflater.inflate(R.layout.lvcontent_history, null);

				holder = new ViewHolder();
				holder.rlRoot = (RelativeLayout) v.findViewById(R.id.rl_root);
				holder.tvDate = (TextView) v.findViewById(R.id.tv_date);
				holder.ivStatus = (ImageView) v.findViewById(R.id.iv_status);
				holder.ivStatus2 = (ImageView) v.findViewById(R.id.iv_status2);
				holder.ivStatus3 = (ImageView) v.findViewById(R.id.iv_status3);
				holder.ivLine = (ImageView) v.findViewById(R.id.iv_line);
				holder.vLine = v.findViewById(R.id.v_line);
				holder.rlRoot.setOnClickListener(mOnClickListener);
				v.setTag(holder);
				// The same listener is on both the row and its root layout, and reads the holder
				// from the clicked view's tag.
				v.setOnClickListener(mOnClickListener);
			}
			else {
				holder = (ViewHolder) v.getTag();
			}

			holder.position = position;
			// The separator line is hidden only on the last row.
			if (position < getCount() - 1) {
				holder.vLine.setVisibility(View.VISIBLE);
			}
			else {
				holder.vLine.setVisibility(View.GONE);
			}


			if (mTargets != null && position < mTargets.size()) {
				holder.tvDate.setVisibility(View.VISIBLE);

				Calendar calStart = Calendar.getInstance();
				Calendar calEnd = Calendar.getInstance();
				calStart.setTimeInMillis(mTargets.get(position).getStartDateTime());
				// An end time of 0 means the target is still open, and the date reads as "start
				// -".
				if (mTargets.get(position).getEndDateTime() != 0) {
					calEnd.setTimeInMillis(mTargets.get(position).getEndDateTime());
				}

				String strStart = DateUtils.getDateString(getActivity(), mLocale, calStart.getTime(), false, false);
				if (mTargets.get(position).getEndDateTime() != 0) {
					String strEnd = DateUtils.getDateString(getActivity(), mLocale, calEnd.getTime(), false, false);
					holder.tvDate.setText(String.format("%s - %s", strStart, strEnd));
				}
				else {
					holder.tvDate.setText(String.format("%s -", strStart));
				}


				if (mRecordsList.get(position) != null && mRecordsList.get(position).size() > 0) {
					// A target value of -1 gets the pair of alternate icons instead of a success
					// or fail icon.
					if (mTargets.get(position).getValue() == -1) {
						holder.ivStatus.setVisibility(View.INVISIBLE);
						holder.ivStatus2.setVisibility(View.VISIBLE);
						holder.ivStatus3.setVisibility(View.VISIBLE);
					}
					else {
						holder.ivStatus.setVisibility(View.VISIBLE);
						holder.ivStatus2.setVisibility(View.INVISIBLE);
						holder.ivStatus3.setVisibility(View.INVISIBLE);

						boolean isSuccess = false;
						double firstValue = mRecordsList.get(position).get(mRecordsList.get(position).size() - 1).getValue1();
						double lastValue = mRecordsList.get(position).get(0).getValue1();
						// The records are newest first, so the last item is the first weigh-in. If
						// it started above the target, success means the newest value is at or
						// below the target; otherwise the newest must be at or above it. Example:
						// target 60, first 65, newest 59 counts as a success.
						if (firstValue > mTargets.get(position).getValue()) {
							if (lastValue <= mTargets.get(position).getValue()) {
								isSuccess = true;
							}
						}
						else {
							if (lastValue >= mTargets.get(position).getValue()) {
								isSuccess = true;
							}
						}

						if (isSuccess) {
							holder.ivStatus.setImageResource(R.drawable.history_finish);
						}
						else {
							holder.ivStatus.setImageResource(R.drawable.history_fail);
						}
					}
				}
			}
			else {
				holder.tvDate.setVisibility(View.INVISIBLE);
				holder.ivStatus.setVisibility(View.INVISIBLE);
				holder.ivStatus2.setVisibility(View.INVISIBLE);
				holder.ivStatus3.setVisibility(View.INVISIBLE);
			}

			// Only the selected row updates the fragment's summary views and turns the wheel, so
			// binding that row is what changes the screen.
			if (mSelPos > -1 && mSelPos < getCount() && mSelPos == position) {
				v.setBackgroundResource(R.color.listitem_selected);
				if (mTargets != null && mSelPos < mTargets.size()) {
					if (mTargets.get(position).getValue() == -1) {
						float f = 0;
						// A -1 target turns to the next row's target angle; on the last row f
						// stays 0.
						if (position < mTargets.size() - 1) {
							f = (float) mTargets.get(position + 1).getValue();
							f = TargetFragment.getDegree(mUnit == TDLinkEnum.WeightUnit.kg, f);
						}

						// The turn is measured from the wheel's current degree, and Java's % keeps
						// the sign, so the result lies between -360 and 360. Example: f 90 and
						// current 30 give 240.
						float degree = 360 - f - mRWheel.getCurrentDegree();
						degree = degree % 360;
						mRWheel.animRotateView(degree, true);
						spinPie(degree);

						// Show the next target's value, if there is one.
						if (position < mTargets.size() - 1) {
							mTvValue.setText(String.format("%s %s",
									MedicalRecordUtils.getWeightValue(mTargets.get(position + 1)
											.getValue(),
											mUnit,
											getResources()),
									mUnit == TDLinkEnum.WeightUnit.kg ? getString(R.string.kg) : getString(R.string.lb)));
						}
						else {
							mTvValue.setText(String.format("%s %s",
									"0",
									mUnit == TDLinkEnum.WeightUnit.kg ? getString(R.string.kg) : getString(R.string.lb)));
						}
						mLlOrig.setBackgroundResource(R.drawable.history_block_balabce);
					}
					else {
						mTvValue.setText(String.format("%s %s",
								MedicalRecordUtils.getWeightValue(mTargets.get(position).getValue(),
										mUnit,
										getResources()),
								mUnit == TDLinkEnum.WeightUnit.kg ? getString(R.string.kg) : getString(R.string.lb)));

						// The turn is posted 500 ms later and reads the target again when it runs;
						// the null check covers a wheel released in onDestroy.
						mRWheel.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (mRWheel != null) {
									float f = (float) mTargets.get(position).getValue();
									f = TargetFragment.getDegree(mUnit == TDLinkEnum.WeightUnit.kg, f);
									float degree = 360 - f - mRWheel.getCurrentDegree();
									degree = degree % 360;
									mRWheel.animRotateView(degree, true);
									spinPie(degree);
								}
							}
						}, 500L); // Delay 500 ms.
					}

					if (mRecordsList.get(position) != null && mRecordsList.get(position).size() > 0) {
						Calendar calStart;
						Calendar calEnd;
						calStart = Calendar.getInstance();
						calEnd = Calendar.getInstance();

						calStart.setTimeInMillis(mTargets.get(position).getStartDateTime());
						if (mTargets.get(position).getEndDateTime() != 0) {
							calEnd.setTimeInMillis(mTargets.get(position).getEndDateTime());
						}
						else {
							// For an open target, the end of the day span is now with its
							// milliseconds cleared.
							calEnd.set(Calendar.MILLISECOND, 0);
						}

						if (mTargets.get(position).getValue() == -1) {
							mTvOrigTitle.setText(R.string.max);
							mTvFinalTitle.setText(R.string.min);
							mTvProgressTitle.setText(R.string.avg);

							mLlOrig.setBackgroundResource(R.drawable.history_block_balabce);
							// mAvgs is not cut like the adapter lists, so position + 1 picks the
							// average for this row.
							mTvProgress.setText(String.format("%s %s",
									MedicalRecordUtils.getWeightValue(mAvgs.get(position + 1)
											.floatValue(),
											mUnit,
											getResources()),
									mUnit == TDLinkEnum.WeightUnit.kg ? getString(R.string.kg) : getString(R.string.lb)));
						}
						else {
							mTvOrigTitle.setText(R.string.original);
							mTvFinalTitle.setText(R.string.final1);
							mTvProgressTitle.setText(R.string.progress);

							boolean isSuccess = false;
							// Check if the target is successful or not.
							// ---
							// Since the very first date record is the latest, so we check it reversedly.
							double firstValue = mRecordsList.get(position).get(mRecordsList.get(position).size() - 1).getValue1();
							double lastValue = mRecordsList.get(position).get(0).getValue1();
							if (firstValue > mTargets.get(position).getValue()) {
								if (lastValue <= mTargets.get(position).getValue()) {
									isSuccess = true;
								}
							}
							else {
								if (lastValue >= mTargets.get(position).getValue()) {
									isSuccess = true;
								}
							}

							if (isSuccess) {
								mLlOrig.setBackgroundResource(R.drawable.history_block_finished);
							}
							else {
								mLlOrig.setBackgroundResource(R.drawable.history_block_fail);
							}

							// Progress is newest minus first weigh-in, so a loss is negative and
							// only a gain gets a "+" in front; for example 70 to 68 gives -2,
							// shown over the day count of the target's span.
							float diff = (float) (mRecordsList.get(position).get(0).getValue1() - mRecordsList.get(position).get(mRecordsList.get(position).size() - 1).getValue1());
							long diffDays = DateUtils.calculateDifferenceDays(calStart.getTime(), calEnd.getTime());

							mTvProgress.setText(String.format("%s%s %s/%d %s",
									diff > 0 ? "+" : "",
									MedicalRecordUtils.getWeightValue(diff, mUnit, getResources()),
									mUnit == TDLinkEnum.WeightUnit.kg ? getString(R.string.kg) : getString(R.string.lb),
									diffDays,
									getString(R.string.days)));
						}

						// Original is the oldest record and Final the newest, since the list is
						// newest first.
						mTvOrig.setText(String.format("%s %s",
								MedicalRecordUtils.getWeightValue(mRecordsList.get(position)
										.get(mRecordsList.get(position)
												.size() - 1)
										.getValue1(),
										mUnit,
										getResources()),
								mUnit == TDLinkEnum.WeightUnit.kg ? getString(R.string.kg) : getString(R.string.lb)));
						mTvFinal.setText(String.format("%s %s",
								MedicalRecordUtils.getWeightValue(mRecordsList.get(position)
										.get(0)
										.getValue1(),
										mUnit,
										getResources()),
								mUnit == TDLinkEnum.WeightUnit.kg ? getString(R.string.kg) : getString(R.string.lb)));
					}
				}
				else {
					// Reset the label to the default "Original".
					mTvOrigTitle.setText(R.string.original);
					mTvFinalTitle.setText(R.string.final1);
					mTvProgressTitle.setText(R.string.progress);

					// A selected blank row turns the wheel to the angle for 0 and restores every
					// summary field to its placeholder.
					float degree = TargetFragment.getDegree(mUnit == TDLinkEnum.WeightUnit.kg, 0);
					degree = 360 - degree - mRWheel.getCurrentDegree();
					degree = degree % 360;
					mRWheel.animRotateView(degree, true);
					spinPie(degree);

					mTvOrig.setText(R.string.no_value);
					mTvFinal.setText(R.string.no_value);
					mTvProgress.setText(R.string.no_value);
					mTvValue.setText(String.format("%s %s",
							"0",
							mUnit == TDLinkEnum.WeightUnit.kg ? getString(R.string.kg) : getString(R.string.lb)));
					// A resource id of 0 removes the background.
					mLlOrig.setBackgroundResource(0);
				}
			}
			else {
				v.setBackgroundResource(R.color.white);
			}

			return v;
		}

		public int getSelPos() {
			return mSelPos;
		}

		public Target getTarget(int index) {
			// Returns null for a null list or an index past its end, so callers can treat padding
			// rows as blank.
			return mTargets != null && index < mTargets.size() ? mTargets.get(index) : null;
		}
	}

}
