/*
 * Shows one weight record as a page of the parent pager: a rotating scale wheel turned to the
 * record's value, a pie overlay for the preferred weight band, date, time, BMI, a BMI-level flag
 * and an editable note. onCreateView opens the database services, binds views and listeners, then
 * init loads the record at index records.size() - position from the parent and, for the page whose
 * position equals the total count, decodes body data from the record's comma-separated raw data. A
 * global layout listener waits until the wheel has a width, then lays out level labels and the
 * flag, sets the wheel's touch area and may show a swipe tip, a profile-update prompt, a
 * target-reached animation and a permission request. Rotation callbacks lock pager swiping during
 * a drag and spin wheel and pie back to the record's angle on release, while note edits are stored
 * when the notes field loses focus.
 */
package com.velveria.tdlink.ws.fragment;

import static com.velveria.tdlink.ws.fragment.TargetFragment.getDegree;

import android.app.Dialog;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveria.interfaces.CustomAlertOnClickListener;
import com.velveria.interfaces.RotateWheelListener;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.GenderType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeasurementType;
import com.velveria.tdlink.ws.R;
import com.velveria.tdlink.ws.TDLinkActivity;
import com.velveria.tdlink.ws.constant.PreferenceDefaultValue;
import com.velveria.tdlink.ws.constant.TDLinkEnum;
import com.velveria.tdlink.ws.constant.TDLinkEnum.WeightUnit;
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
import com.velveria.tdlink.ws.view.KeyboardAwareRelativeLayout;
import com.velveria.tdlink.ws.view.RecordAnimView;
import com.velveria.tdlink.ws.view.WeightDetailsItem;
import com.velveria.tdlink.ws.widget.edittext.LinedEditText;
import com.velveria.tdlink.ws.widget.wheel.BigRotateWheel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Registered as the wheel's RotateWheelListener in setListeners, so drag start, change and finish,
 * and the wheel's initial degree, all arrive at the callbacks below.
 */
public class DataFragment extends Fragment implements RotateWheelListener {
    public static final String TAG = "DataFragment";
    // SwipeTip Animation
    public static final String SWIPETIP = "SwipeTip";
    public static final String NOTES = "Notes";
    /**
     * Static flag read and cleared by the layout listener; only while it is true does the first
     * layout of the last page compare profiles and check whether the target was reached.
     */
    public static boolean BackFromImport = false;

    private TDLinkEnum.WeightUnit mUnit;
    private boolean mIsDemo;
    private SQLiteDatabase mDb;
    private Locale mLocale;
    private DbHelper mDbHelper;
    private DataService mDataService;
    private TargetService mTargetService;
    private SettingService mSettingService;
    private MedicalRecord mRecord;
    private MedicalRecordDao mMedicalRecordDao;

    // GUI
    private BigRotateWheel mRWheel;
    private ImageView mIVPie;
    /**
     * Drawn once and reused: drawPie only makes a new bitmap when this is null or recycled, and
     * onDestroy recycles it.
     */
    private Bitmap mPieImage;
    /**
     * Degree where the current drag began; onRotateFinish compares it with the finishing degree to
     * choose the spin direction, and afterSetInitDegree may reset it to 0.
     */
    private float mLockedAngree;

    private KeyboardAwareRelativeLayout mRoot;

    private RelativeLayout mRlBg, mSwipeTip;
    private TextView mTvDate, mTvTime, mTvUnit, mTvValue, mTvBmi;
    private TextView mTvValue1, mTvValue2, mTvValue3;
    private ImageButton mIbAdd, mIbDate;
    private ImageView mIvFlagArrow;
    private LinedEditText mNotes;
    private String mNoteStr;

    private DataPager mParent;

    /**
     * Page position from the arguments; the record shown is records.size() - mPosition, so with 5
     * records position 5 shows index 0 and position 1 shows index 4.
     */
    private int mPosition;
    private int mTotalCnt;

    private DataCalFragment mDataCalFrag;
    /**
     * Four equal-width bands across the root view, built once by initLevelPoints on the first pass
     * of the layout listener.
     */
    private List<WeightDetailsItem> mLevelItems;
    /**
     * Held so the animation listener can dismiss it; set each time the animation is shown and
     * cleared in its onFinished.
     */
    private RecordAnimView mRecordAnimView;

    // view change by orientation
    private boolean isLandscape;

    // medical data
    private int mAge = 0, mHeight, mBmr;
    /**
     * Filled only by init's raw-data decoding on the last page; otherwise left at 0.
     */
    private double mMoistureContent, mMuscleRatio, mSkeletonWeight;
    /**
     * Decoded together with age, gender and height; isDiffProfile compares these four with the
     * stored preferences and saveProfile writes them back.
     */
    private int mUser;
    private GenderType mGender;

    // level text.
    private double UNDERWEIGHT, IDEAL, OVERWEIGHT, OBESE;

    /**
     * Runs on every layout pass of the root until it removes itself, which it only does inside the
     * width check, so passes before the wheel is measured leave it registered.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {

                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    // A wheel width of zero means layout has not finished, and the level labels,
                    // flag and touch rectangle all depend on measured sizes.
                    if (mRWheel != null && mRWheel.getWidth() > 0) {
                        // 第一次進來時才執行
                        if (TDLinkActivity.canSwipeTip && mTotalCnt == mPosition) {
                            // Clearing the activity-wide flag first means any other page laid out
                            // later skips the tip and import checks.
                            TDLinkActivity.canSwipeTip = false;

                            // The tip is looked up in the activity's layout, not this fragment's
                            // view, and is tagged with this page's position.
                            if (null == mSwipeTip) {
                                mSwipeTip = (RelativeLayout) getActivity()
                                        .findViewById(R.id.actionsheet1);
                                mSwipeTip.setTag(SWIPETIP + mPosition);
                            }

                            // The flag is cleared on entry so the profile prompt and animation
                            // appear at most once per setting of the flag.
                            if (BackFromImport) {
                                BackFromImport = false;
                                // Computed before the dialog opens and kept final so the button
                                // callback sees the same result whichever button is pressed.
                                final boolean isArrived = isArriveTarget();

                                // 是否為不同使用者
                                if (isDiffProfile()) {
                                    // Either button dismisses the dialog, only the yes button
                                    // saves the decoded profile, and the target animation then
                                    // runs after both choices when the target was reached.
                                    GuiUtils.showAlertDialog("",
                                            getActivity(),
                                            false,
                                            false,
                                            "",
                                            getString(R.string.update_new_profile),
                                            new CustomAlertOnClickListener() {
                                                @Override
                                                public void onClick(String tag,
                                                        Dialog dialog,
                                                        View view) {
                                                    dialog.dismiss();
                                                    if (view.getId() == R.id.btn_yes) {
                                                        saveProfile();
                                                    }
                                                    if (isArrived) {
                                                        mRecordAnimView = RecordAnimView
                                                                .newInstance(mRecordAnimViewListener);
                                                        mRecordAnimView
                                                                .show(getChildFragmentManager(),
                                                                        RecordAnimView.Tag);
                                                    }
                                                }
                                            });
                                } else if (isArrived) {
                                    // Same profile, so the target animation is shown straight away
                                    // without a prompt.
                                    mRecordAnimView = RecordAnimView
                                            .newInstance(mRecordAnimViewListener);
                                    mRecordAnimView.show(getChildFragmentManager(),
                                            RecordAnimView.Tag);
                                }
                            }
                            // After two seconds the fragment may be detached or rotated, so the
                            // runnable bails out when there is no activity or the screen is
                            // landscape.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    if (getActivity() == null) {
                                        return;
                                    }
                                    if (isLandscape) {
                                        return;
                                    }
                                    Map<String, Integer> dSize = GuiUtils.getScreenResolution
                                            (getActivity());
                                    int barHeight = GuiUtils.getTabBarHeight(getActivity());
                                    int statusBarHeight = GuiUtils.getStatusBarHeight(getActivity());
                                    // Puts the tip's bottom edge at the top of the tab bar; for
                                    // example 1920 screen height, 150 bar, 60 status bar and a
                                    // 200-pixel tip give a top margin of 1510.
                                    int top = dSize.get("SCREEN_HEIGHT")
                                            - barHeight
                                            - statusBarHeight
                                            - mSwipeTip.getHeight();
                                    RelativeLayout.LayoutParams param =
                                            (RelativeLayout.LayoutParams) mSwipeTip
                                                    .getLayoutParams();
                                    param.topMargin = top;
                                    mSwipeTip.setLayoutParams(param);
                                    mSwipeTip.setVisibility(View.VISIBLE);
                                    // The tip starts shifted down by its own height, slides up
                                    // into place over 800 ms, then reverses once and is hidden
                                    // when the animation ends.
                                    mSwipeTip
                                            .startAnimation(getVerticalSlideAnimation(mSwipeTip,
                                                            mSwipeTip.getHeight(),
                                                            0, 800,
                                                            0)
                                            );
                                }
                            }, 2000);
                        }
                        // Removing the listener here makes the level text, flag and touch setup
                        // run once per view, after the first measured layout.
                        ViewTreeObserver obs = mRoot.getViewTreeObserver();
                        obs.removeGlobalOnLayoutListener(mGlobalLayoutListener);
                        // Level bands are built only once per fragment instance, while the label
                        // texts are refreshed on this pass.
                        if (mLevelItems == null) {
                            initLevelPoints();
                        }
                        initLevelText();
                        // The wheel accepts touches in a rectangle spanning the background's
                        // width, from the wheel's top down to the top of the first level label.
                        Rect rect = new Rect(mRlBg.getLeft(), mRWheel.getTop(),
                                mRlBg.getRight(),
                                mTvValue1.getTop());
                        mRWheel.setTouchRange(rect);

                        // Runs only while needRequestPermission is 0; storing 2 when
                        // checkPermissions returns true and 1 otherwise stops later layouts of
                        // other pages from asking again.
                        final TDLinkActivity activity = (TDLinkActivity) getActivity();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.needRequestPermission == 0
                                ) {
                            activity.needRequestPermission = activity.checkPermissions() ? 2 : 1;
                            if (activity.needRequestPermission ==1 ) {
                                activity.requestPermissions();
                            }
                        }
                    }
                }
            };

    /**
     * Hiding the keyboard clears the note's focus, which fires the focus listener that stores any
     * changed note text.
     */
    private KeyboardAwareRelativeLayout.OnKeyboardStateChangedListener mRootOnKeyboardStateChangedListener =
            new KeyboardAwareRelativeLayout.OnKeyboardStateChangedListener() {
                @Override
                public void onKeyboardStateChanged(int keyboardShowStatus) {
                    switch (keyboardShowStatus) {
                        case KeyboardAwareRelativeLayout.KEYBOARD_STATE_HIDE:
                            mNotes.clearFocus();
                            break;
                    }
                }
            };

    /**
     * Dismisses and clears the calendar so the date button can open it again; a position of -1
     * leaves the pager where it is.
     */
    private DataCalFragment.DataCalListener mDataCalListener = new DataCalFragment.DataCalListener() {
        @Override
        public void onFinished(int position) {
            mDataCalFrag.dismiss();
            mDataCalFrag = null;
            // Same mapping as pages to record indexes, reversed: with 10 records, a chosen
            // position of 3 moves the pager to item 7.
            if (position != -1) {
                mParent.getPager().setCurrentItem(mParent.getRecords().size() - position);
            }
        }
    };
    /**
     * Shared by both target dialogs: a button tagged "1" sets mCreateNewTarget to 1, any other tag
     * sets 2, and both then switch to the target tab.
     */
    private CustomAlertOnClickListener mCustomAlertOnClickListener = new CustomAlertOnClickListener() {
        @Override
        public void onClick(String tag, Dialog dialog, View view) {
            dialog.dismiss();

            TDLinkActivity activity = (TDLinkActivity) getActivity();
            if (view.getTag().equals("1")) {
                TargetFragment.mCreateNewTarget = 1;
            } else {
                TargetFragment.mCreateNewTarget = 2;
            }
            activity.changeTab("TAB_TARGET");
        }
    };
    /**
     * After the animation, a first target whose value is -1 opens the give-up prompt only when the
     * record's value differs from it by more than 3 and DONT_ASK is not true; any other first
     * target opens the achieved dialog, and no targets means no dialog.
     */
    private RecordAnimView.RecordAnimViewListener mRecordAnimViewListener = new RecordAnimView.RecordAnimViewListener() {
        @Override
        public void onFinished() {
            mRecordAnimView.dismiss();
            mRecordAnimView = null;

            List<Target> targets = mParent.getTargets();
            if (targets != null && targets.size() > 0) {
                if (targets.get(0).getValue() == -1) {
                    if (Math.abs(mRecord.getValue1() - targets.get(0).getValue()) > 3) {
                        // The preference is read as a string and parsed with Boolean.valueOf, so a
                        // missing key (default false) or any text other than "true" counts as not
                        // set.
                        String isDontAsk = SharePreferencesUtils.getValueFromSharedPreferences(
                                getActivity(),
                                "DONT_ASK",
                                false).toString();
                        if (!Boolean.valueOf(isDontAsk)) {
                            GuiUtils.showAlertDialog("GIVE_UP_BALANCE_DIALOG",
                                    getActivity(),
                                    false,
                                    true,
                                    "",
                                    getString(R.string.beyond_target),
                                    mCustomAlertOnClickListener);
                        }
                    }
                } else {
                    GuiUtils.showAlertDialog("ARRIVE_DIALOG",
                            getActivity(),
                            false,
                            false,
                            "",
                            getString(R.string.achieved_record),
                            mCustomAlertOnClickListener);
                }
            }
        }
    };
    /**
     * Any focus change is checked, not only focus loss: when the text differs from the last stored
     * note, the note is rewritten, the parent's note count for this record is set to 0 or 1, and a
     * record with status 1 is moved to status 2.
     */
    private View.OnFocusChangeListener mNotesOnFocusChangeListener =
            new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v,
                        boolean hasFocus) {
                    if (!hasFocus) {
                        GuiUtils.setKeypadVisibility(getActivity(), mNotes, View.INVISIBLE);
                    }
                    // mNoteStr holds the stored note loaded by init, so gaining or losing focus
                    // without editing does no database work.
                    if (!mNoteStr.equals(mNotes.getText().toString())) {

                        // The existing note count is looked up first; when it is above zero,
                        // deleteMedicalRecord is called with the record id before any new text is
                        // inserted.
                        int noteCount =
                                mDataService.findMedicalRecordNoteCount(mRecord.getId(), mIsDemo);
                        if (noteCount > 0) {
                            mDataService.deleteMedicalRecord(mRecord.getId());
                        }
                        mNoteStr = mNotes.getText().toString();
                        // Empty text stores nothing and sets the parent's note count for this
                        // record's index to 0.
                        if (TextUtils.isEmpty(mNoteStr)) {
                            mParent.setNoteCount(mParent.getRecords().size() - mPosition,
                                    0);
                        } else {
                            mDataService.insertNote(mRecord.getId(), TDLinkEnum.NoteCategory.Other,
                                    mNoteStr, mIsDemo);
                            mParent.setNoteCount(mParent.getRecords().size() - mPosition,
                                    1);
                        }

                        // The record is read back from the database so the status change is based
                        // on its stored state rather than on mRecord.
                        MedicalRecord record = mDataService.findMedicalRecordByMedicalRecordId(
                                mRecord.getId(),
                                mIsDemo);
                        if (record.getRecStatus() == 1) {
                            record.setRecStatus(2);
                            mDataService.updateMedicalRecordRecStatus(record);
                        }
                    }
                }
            };

    /**
     * Pressing back while the keyboard is up clears focus, which stores the note through the focus
     * listener.
     */
    private LinedEditText.LinedEditTextListener mNotesLinedEditTextListener = new LinedEditText.LinedEditTextListener() {
        @Override
        public void onImeBack(LinedEditText ctrl,
                String text) {
            mNotes.clearFocus();
        }
    };
    /**
     * The root, date button and add button all use this listener, and clearing note focus first
     * means a tap anywhere on the page stores a pending note before the switch runs.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mNotes.clearFocus();
            switch (v.getId()) {
                case R.id.ib_date:
                    // Guards against opening a second calendar; the field is cleared again in the
                    // calendar's onFinished.
                    if (mDataCalFrag == null) {
                        mDataCalFrag = DataCalFragment.newInstance(mDataCalListener,
                                DataFragment.this,
                                mParent.getRecords().size() - mPosition);

                        mDataCalFrag.show(getChildFragmentManager(), "DataCalFragment");
                    }
                    break;
                case R.id.ib_add:
                    // After 200 ms a synthetic down and up touch at the note's top-left corner is
                    // sent, so the field reacts as if it had been tapped.
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            mNotes.dispatchTouchEvent(MotionEvent.obtain(SystemClock
                                            .uptimeMillis(),
                                    SystemClock.uptimeMillis(),
                                    MotionEvent.ACTION_DOWN, 0, 0, 0));
                            mNotes.dispatchTouchEvent(MotionEvent.obtain(SystemClock
                                            .uptimeMillis(),
                                    SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                        }
                    }, 200);
                    break;
            }
        }
    };

    /**
     * Position and total count travel in the same bundle. The parent is kept in a field, and a
     * page the system restores takes it from its host when its view is made.
     */
    public static DataFragment newInstance(DataPager parent, int position, int totalCnt) {
        DataFragment f = new DataFragment();
        f.mParent = parent;
        Bundle bdl = new Bundle();
        bdl.putInt("RECORD_POSITION", position);
        bdl.putInt("RECORD_TOTAL_COUNT", totalCnt);
        f.setArguments(bdl);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The parent is re-read from the host fragment every time, so a page the system restores
        // without going through newInstance still has it before init uses it.
        mParent = (DataPager) getParentFragment();
        // GUI
        View view = inflater.inflate(R.layout.data, container, false);

        // Order matters: services must exist before init reads the note, views before listeners
        // are attached, and position and count below before init picks the record.
        setInstance();
        findViews(view);
        setListeners();

        mNotes.setLineColor(Color.TRANSPARENT);

        // Starts as an empty string so the focus listener's equals call has a value before init
        // loads the stored note.
        mNoteStr = "";

        // Without arguments both values fall back to 1, so the page counts as the last page and
        // shows index records.size() - 1.
        mPosition = (getArguments() != null) ? getArguments().getInt("RECORD_POSITION") : 1;
        mTotalCnt = (getArguments() != null) ? getArguments().getInt("RECORD_TOTAL_COUNT") : 1;

        // Start initialization
        init();
        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        mNotes.clearFocus();
        // This is the only place isLandscape changes; it starts false, and the swipe-tip runnable
        // skips its work when it is true.
        isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing focus when the fragment stops makes the focus listener store an edited note.
        mNotes.clearFocus();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The wheel is stopped, stripped of its bitmap and nulled; resetTargetPos's delayed
        // runnable checks for null so it does nothing after this.
        if (mRWheel != null) {
            mRWheel.clearAnimation();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                mRWheel.animate().cancel();
            }
            mRWheel.setImageBitmap(null);
            mRWheel.onDestroy();
            mRWheel = null;
        }
        // Recycling the pie bitmap makes drawPie draw a fresh one if the page's view is created
        // again.
        if (mPieImage != null && !mPieImage.isRecycled()) {
            mPieImage.recycle();
            mPieImage=null;
        }
    }

    /**
     * 當手指操作<code>RotateWheel</code>開始時觸發.
     *
     * @param degree    : 操作開始時的刻度(以12點鐘方向為0°，正數為順時針方向的度數)
     */
    @Override
    public void onRotateStart(float degree) {
        // 記錄手指初次觸碰螢幕的旋轉角度
        mLockedAngree = degree;
        // 禁止Pager左右捲動
        mParent.getPager().setSwipeLocked(true);
    }

    /**
     * 當手指操作<code>RotateWheel</code>結束時觸發.
     *
     * @param degree    : 操作結束時的刻度(以12點鐘方向為0°，正數為順時針方向的度數)
     */
    @Override
    public void onRotateFinish(float degree) {
        // 開放Pager左右捲動
        mParent.getPager().setSwipeLocked(false);
        // The null check covers a drag that ends after onDestroy has released the wheel.
        if (mRWheel != null) {
            // 結束時圖片旋轉
            float startAngle = (360 - getDegree(mUnit == WeightUnit.kg, (float) mRecord
                    .getValue1()));
            // Example: getDegree giving 30 makes startAngle 330; a finish at 350 gives 20, while a
            // finish at 300 gives -30, which becomes 360 + 30 = 390 and then 30 after the modulo.
            float endAngle = degree - startAngle;
            if (endAngle < 0) {
                endAngle = 360f - endAngle;
            }
            endAngle %= 360f;

            // A drag that ended at a larger degree than it started spins back by the negative
            // amount, otherwise by the positive amount, and the pie is spun by the same angle so
            // both stay aligned.
            if (mLockedAngree < degree) {
                mRWheel.spinView(0f, -endAngle);
                spinPie(-endAngle);
            } else {
                mRWheel.spinView(0f, endAngle);
                spinPie(endAngle);
            }
        }
    }

    @Override
    public void onRotateChanged(float degree) {
        // drawPie reads settings through the activity, so nothing is drawn once the fragment is
        // detached.
        if (getActivity() != null) {
            drawPie();
        }
    }

    @Override
    public void afterSetInitDegree(float degree) {
        // If the wheel is already locked, the drag-start angle is reset to 0; otherwise the wheel
        // is locked now.
        if (mRWheel.isLocked()) {
            mLockedAngree = 0;
        } else {
            mRWheel.setLocked(true);
        }
    }

    private void setInstance() {
        // DEMO_MODE is stored as a string and parsed, defaulting to false; the resulting flag is
        // passed to every service and to each note query.
        mIsDemo = Boolean.valueOf(
                SharePreferencesUtils.getValueFromSharedPreferences(getActivity(),
                        "DEMO_MODE",
                        false).toString()
        );
        mDbHelper = DbHelper.getDbHelper(getActivity());
        // One open database handle is shared by the three services and the record DAO.
        mDb = mDbHelper.openDb();
        mDataService = DataService.newInstance(mDb, mIsDemo);
        mTargetService = TargetService.newInstance(mDb, mIsDemo);
        mSettingService = SettingService.newInstance(mDb, mIsDemo);
        mMedicalRecordDao = new MedicalRecordDao(mDb);
    }

    private void drawPie() {
        // Before layout the pie view has no width and no bitmap size can be chosen, so nothing is
        // drawn.
        if (mIVPie.getWidth() > 0) {
            float weightHigh = SettingFragment.getUpperPerfectWeight(getActivity());
            float weightLow = SettingFragment.getLowerPerfectWeight(getActivity());
            float currentAngle = mRWheel.getCurrentDegree();
            float startAngle =
                    getDegree(mUnit == WeightUnit.kg, weightHigh);
            float endAngle =
                    getDegree(mUnit == WeightUnit.kg, weightLow);
            // Example: getDegree values of 40 for the upper and 20 for the lower weight give (360
            // - 40 + 90) % 360 = 50 and (360 - 20 + 90) % 360 = 70.
            startAngle = (360f - startAngle + 90f) % 360f;
            endAngle = (360f - endAngle + 90f) % 360f;

            // Continuing the example, sweep is 20; with the wheel at 100 the start becomes 100 -
            // 50 = 50 and the end 70, so the pie is drawn from 50 over 20 degrees.
            float sweepAngle = endAngle - startAngle;
            startAngle = currentAngle - startAngle;
            if (startAngle < 0) {
                startAngle += 360;
            }
            endAngle = startAngle + sweepAngle;

            sweepAngle = endAngle - startAngle;

            // A bitmap that already exists is kept, so later calls with a different wheel angle
            // change nothing until it is recycled.
            if (mPieImage == null || mPieImage.isRecycled()) {
                mPieImage = PieUtils.drawPie(getActivity(), mIVPie.getWidth(), startAngle,
                        sweepAngle);
                mIVPie.setImageBitmap(mPieImage);
            }
        }
    }

    private void spinPie(float degree) {
        // Rotates about the view's centre over one second at a constant rate.
        RotateAnimation rotateAnimation = new RotateAnimation(
                0, degree,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setDuration(1000);
        // The rotation is not kept after it ends, so the image returns to its unrotated state when
        // the end callback clears the animation.
        rotateAnimation.setFillAfter(false);
        mIVPie.startAnimation(rotateAnimation);
        rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clears the finished rotation before drawPie runs, and drawPie is skipped when
                // the fragment is no longer attached.
                mIVPie.clearAnimation();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    mIVPie.animate().cancel();
                }
                if (getActivity() != null) {
                    drawPie();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private Animation getVerticalSlideAnimation(View view,
            int fromYPosition,
            int toYPosition,
            int time,
            int startOffset) {
        // X stays at 0 relative to the view while Y moves in absolute pixels from fromYPosition to
        // toYPosition, accelerating.
        TranslateAnimation translateAnimation =
                new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                        0,
                        Animation.RELATIVE_TO_SELF,
                        0,
                        Animation.ABSOLUTE,
                        fromYPosition,
                        Animation.ABSOLUTE,
                        toYPosition);
        translateAnimation.setDuration(time);
        translateAnimation.setInterpolator(new AccelerateInterpolator());
        translateAnimation.setStartOffset(startOffset);
        // One repeat in reverse mode makes the view move out and then come back along the same
        // path.
        translateAnimation.setRepeatCount(1);
        translateAnimation.setRepeatMode(Animation.REVERSE);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Holds for one second between the forward run and the reversed run.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After the return run the tip is hidden, so it appears only during the animation.
                mSwipeTip.setVisibility(View.INVISIBLE);
            }
        });
        return translateAnimation;
    }

    private void findViews(View view) {
        // Every method below assumes these views are non-null; this runs once from onCreateView,
        // before setListeners.
        mRoot = (KeyboardAwareRelativeLayout) view.findViewById(R.id.root);
        mRlBg = (RelativeLayout) view.findViewById(R.id.rl_bg);
        mNotes = (LinedEditText) view.findViewById(R.id.lv_notes);
        mIbDate = (ImageButton) view.findViewById(R.id.ib_date);
        mTvDate = (TextView) view.findViewById(R.id.tv_date);
        mTvTime = (TextView) view.findViewById(R.id.tv_time);
        mTvUnit = (TextView) view.findViewById(R.id.tv_unit);
        mTvValue = (TextView) view.findViewById(R.id.tv_value);
        mTvValue1 = (TextView) view.findViewById(R.id.tv_value1);
        mTvValue2 = (TextView) view.findViewById(R.id.tv_value2);
        mTvValue3 = (TextView) view.findViewById(R.id.tv_value3);
        mIvFlagArrow = (ImageView) view.findViewById(R.id.iv_arrow);
        mTvBmi = (TextView) view.findViewById(R.id.tv_bmi);
        mIbAdd = (ImageButton) view.findViewById(R.id.ib_add);
        mRWheel = (BigRotateWheel) view.findViewById(R.id.iv_circle);
        mIVPie = (ImageView) view.findViewById(R.id.iv_pie);
    }

    private void setListeners() {
        // The keyboard listener is attached to the root view, which reports when the keyboard
        // hides.
        mRoot.setOnKeyboardStateChangedListener(mRootOnKeyboardStateChangedListener);
        // Removed again by the listener itself after the first layout with a measured wheel.
        mRoot.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
        // No case in the click switch matches the root, so a tap on the root only clears note
        // focus.
        mRoot.setOnClickListener(mOnClickListener);
        mNotes.setOnFocusChangeListener(mNotesOnFocusChangeListener);
        mNotes.setOnEditTextImeBackListener(mNotesLinedEditTextListener);
        mIbDate.setOnClickListener(mOnClickListener);
        mIbAdd.setOnClickListener(mOnClickListener);
        mRWheel.setRotateWheelListener(this);
    }

    private void init() {
        // The locale is used below only to format the date.
        mLocale = getResources().getConfiguration().locale;
        // Kilograms is the default; the pounds unit is chosen only when WEIGHT_UNIT exists and its
        // string value is not "0", so "1" gives pounds.
        mUnit = WeightUnit.kg;
        if (SharePreferencesUtils.checkSharedPreferencesKey(getActivity(),
                "WEIGHT_UNIT")) {
            // 讀出SharePreference的體重單位
            String strUnit = String.valueOf(
                    SharePreferencesUtils.getValueFromSharedPreferences(getActivity(),
                            "WEIGHT_UNIT", ""));
            if (!"0".equals(strUnit)) {
                mUnit = WeightUnit.lb;
            }
        }

        // Same position-to-index mapping as the rest of the page: with 8 records, position 8 shows
        // index 0.
        mRecord = mParent.getRecord(mParent.getRecords().size() - mPosition);

        // 單位
        mTvUnit.setText(mUnit == WeightUnit.kg ? R.string.kg : R.string.lb);

        // resetTargetPos is posted here but runs 500 ms later, by which time the pounds image
        // below has replaced this one when pounds is selected.
        mRWheel.setImageResource(R.drawable.record_circle);
        resetTargetPos();

        if (mUnit == WeightUnit.lb) {
            mRWheel.setImageResource(R.drawable.record_circle_inch);
            mRWheel.refreshImage(0);
        }

        // 數值
        String value =
                DataPagerBase.defineRecordText(mUnit, MeasurementType.BodyWeight,
                        mRecord.getValue1());
        mTvValue.setText(value);
        Calendar cal = Calendar.getInstance();
        // The measurement time is stored in milliseconds and formatted through Calendar into
        // separate date and time strings.
        cal.setTimeInMillis(mRecord.getMeasureDateTime());

        // 日期
        mTvDate.setText(DateUtils.getDateString(getActivity(), mLocale, cal.getTime(), false,
                false));
        mTvTime.setText(DateUtils.getTimeString(getActivity(), cal.getTime()));

        // 筆記
        mNoteStr = mDataService.findMedicalRecordNoteToString(mRecord.getId(), mIsDemo);
        mNotes.setText(mNoteStr);
        mNotes.setTag(NOTES + mPosition);

        mTvValue.setText(
                MedicalRecordUtils.getWeightValue(mRecord.getValue1(), mUnit, getResources()));

        String defaultBmi = getString(R.string.no_value);
        String strBmi;
        // A stored BMI above zero is shown with one decimal, so 22.46 shows as "22.5"; otherwise
        // the BMI is derived from the weight.
        if (mRecord.getValue3() > 0) {
            strBmi = MathUtils.convertValueToString(mRecord.getValue3(), "#0.0");
        } else {
            strBmi = MedicalRecordUtils.getBmiValue(getActivity(), (float) mRecord.getValue1());
        }

        mTvBmi.setText(String.format("%s %s", getString(R.string.bmi), strBmi));

        // only for last record
        if (mTotalCnt == mPosition) {
            // Only the last page decodes body data; on other pages these fields keep their
            // defaults, including an age of 0.
            if (mRecord.getMeasureSlot() == 1) {
                String[] strs = mRecord.getRawData().split(",");
                // Raw data in this slot must hold exactly 15 comma-separated integers; any other
                // count leaves every decoded field unchanged.
                if (strs.length == 15) {
                    List<Integer> tmpList33 = new ArrayList<>();
                    List<Integer> tmpList55 = new ArrayList<>();
                    int index = 0;
                    // index keeps counting across both loops, so the first list takes entries 0 to
                    // 3 and the second takes entries 4 to 14.
                    for (int i = 0; i < 4; i++, ++index) {
                        tmpList33.add(Integer.valueOf(strs[index]));
                    }
                    for (int i = 0; i < 11; i++, ++index) {
                        tmpList55.add(Integer.valueOf(strs[index]));
                    }
                    mUser = tmpList33.get(0);
                    // age
                    mAge = tmpList33.get(2);
                    // gender
                    mGender =
                            (tmpList33.get(1) == 0) ? GenderType.Female : GenderType.Male;
                    mHeight = tmpList33.get(3);
                    // Two entries form one big-endian value, high << 8 | low: 5 and 220 give 1500,
                    // and a pair where both are 0xFF gives 0.
                    mBmr = (tmpList55.get(4) == 0xFF && tmpList55.get(5) == 0xFF)
                            ? 0 : (tmpList55.get(4) << 8) | tmpList55.get(5);
                    // The same pairing scaled by 0.1: 1 and 244 give 500, which becomes 50.0.
                    mMoistureContent = (tmpList55.get(6) == 0xFF && tmpList55.get(7) == 0xFF)
                            ? 0 : ((tmpList55.get(6) << 8) | tmpList55.get(7)) * 0.1f;
                    mMuscleRatio = (tmpList55.get(8) == 0xFF && tmpList55.get(9) == 0xFF)
                            ? 0 : ((tmpList55.get(8) << 8) | tmpList55.get(9)) * 0.1f;
                    // A single entry scaled by 0.1, so 32 becomes 3.2, and 0xFF gives 0.
                    mSkeletonWeight = tmpList55.get(10) == 0xFF
                            ? 0 : tmpList55.get(10) * 0.1f;
                }
            } else {
                // Other slots hold a longer list: every entry is parsed, and the indexes read
                // below need at least 29 of them.
                String rawData = mRecord.getRawData();
                if (rawData != null) {
                    String[] strs = rawData.split(",");
                    List<Integer> tmpList = new ArrayList<>();
                    for (int i = 0; i < strs.length; i++) {
                        tmpList.add(Integer.valueOf(strs[i]));
                    }
                    mUser = tmpList.get(7);
                    // The user value read from the raw data is offset by the record's value5,
                    // truncated to an int.
                    mUser = (int) (mUser + mRecord.getValue5());
                    // age
                    mAge = tmpList.get(12);
                    // gender
                    mGender =
                            (tmpList.get(8) == 0) ? GenderType.Female : GenderType.Male;
                    mHeight = tmpList.get(9);

                    // In this format a pair of zeros gives 0, and otherwise the pair combines as
                    // high << 8 | low, as in the other format.
                    mBmr = (tmpList.get(20) == 0 && tmpList.get(21) == 0) ? 0
                            : (tmpList.get(20) << 8) | tmpList.get(21);

                    mMoistureContent = (tmpList.get(27) == 0 && tmpList.get(28) == 0) ? 0
                            : ((tmpList.get(27) << 8) | tmpList.get(28)) * 0.1f;

                    mMuscleRatio = (tmpList.get(24) == 0 && tmpList.get(25) == 0) ? 0
                            : ((tmpList.get(24) << 8) | tmpList.get(25)) * 0.1f;

                    mSkeletonWeight = (tmpList.get(26) == 0) ? 0 : tmpList.get(26) * 0.1f;
                } else {
                    // With no raw data, every field is zeroed and gender set to female; the zero
                    // age makes isDiffProfile report no difference.
                    mUser = 0;
                    mAge = 0;
                    mGender = GenderType.Female;
                    mHeight = 0;
                    mBmr = 0;
                    mMoistureContent = 0;
                    mMuscleRatio = 0;
                    mSkeletonWeight = 0;
                }
            }
        }
    }

    private boolean isDiffProfile() {
        boolean isDiffProfile = false;
        // An age of 0 means no body data was decoded, so no comparison is made and the result is
        // false.
        if (mAge == 0) {
            return isDiffProfile;
        } else {
            // A stored "0" means male and anything else female, matching the encoding saveProfile
            // writes; a missing key defaults to "0", so male.
            GenderType gender =
                    SharePreferencesUtils.getValueFromSharedPreferences(getActivity(),
                            "GENDER_TYPE",
                            "0").toString().equals("0") ? GenderType.Male : GenderType.Female;
            int user = Integer.valueOf(
                    SharePreferencesUtils.getValueFromSharedPreferences(getActivity(),
                            "USER_NO",
                            0).toString());
            int age =
                    Integer.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
                            getActivity(),
                            "AGE",
                            0).toString());
            // HEIGHT is cast straight to int, with PreferenceDefaultValue.HEIGHT used when the key
            // is missing.
            int height = (int) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(),
                    "HEIGHT", PreferenceDefaultValue.HEIGHT);
            // Any single mismatch counts: a stored age of 30 against a decoded 31 returns true
            // even when the other three fields match.
            if (gender != mGender
                    || user != mUser
                    || mAge != age
                    || height != mHeight) {
                isDiffProfile = true;
            }
        }
        return isDiffProfile;
    }

    private boolean isArriveTarget() {
        List<Target> targets = mParent.getTargets();
        List<List<MedicalRecord>> recordsList = mParent.getRecordsList();
        // A first target of -1 never counts as reached, and there must be a non-empty first list
        // of records to compare against.
        if (targets != null && targets.size() > 0 && targets.get(0).getValue() != -1
                && recordsList != null && recordsList.size() > 0) {
            if (recordsList.get(0) != null && recordsList.get(0).size() > 0) {
                int pos = mParent.getRecords().size() - mPosition;
                MedicalRecord lastRecord = mParent.getRecord(pos);
                // The starting record is the last entry of the first list, and the current record
                // is the one this page shows.
                MedicalRecord firstRecord =
                        recordsList.get(0).get(recordsList.get(0).size() - 1);
                // Example with a target of 60: starting at 70, a current 59.8 or 60 counts as
                // reached; starting at 55, a current 60 or more counts, so equality counts in both
                // directions.
                if (firstRecord.getValue1() > targets.get(0).getValue()) {
                    if (lastRecord.getValue1() <= targets.get(0).getValue()) {
                        return true;
                    }
                } else {
                    if (lastRecord.getValue1() >= targets.get(0).getValue()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void saveProfile() {
        // Gender is written as "0" for male and "1" otherwise, the same encoding isDiffProfile
        // reads.
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(),
                "GENDER_TYPE",
                mGender == GenderType.Male ? "0" : "1");
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(),
                "USER_NO",
                mUser);
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "AGE",
                mAge);
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "HEIGHT",
                mHeight);

        // Runs after all four preferences hold the new values.
        SettingFragment.updateAllWeightBMI(getActivity(), mMedicalRecordDao);
        HashMap<String, String> tmpMap = new HashMap<>();
        tmpMap.put("GENDER_TYPE",
                mGender == GenderType.Male ? "0" : "1");
        // Gender is saved as a string map and the remaining fields as an integer map, so the
        // settings table is updated in two calls.
        mSettingService.updateSettingConfig(tmpMap);
        HashMap<String, Integer> tmpMap2 = new HashMap<>();
        tmpMap2.put("USER_NO", mUser);
        tmpMap2.put("AGE", mAge);
        tmpMap2.put("HEIGHT", mHeight);
        mSettingService.updateSettingConfig(tmpMap2);
    }

    private void resetTargetPos() {
        // The 500 ms delay lets the wheel finish layout and any image change from init; the null
        // check covers a page destroyed in the meantime.
        mRWheel.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mRWheel == null) {
                    return;
                }
                float startAngle = getDegree(mUnit == WeightUnit.kg,
                        (float) mRecord.getValue1());
                // The resting angle for the record is 360 minus the angle getDegree gives for its
                // value.
                float endAngle = 360 - startAngle;

                // Example: getDegree giving 30 sets the target to 330; with the wheel at 10 the
                // rotation is 320, and at 350 it is -20.
                float degree = endAngle - mRWheel.getCurrentDegree();
                // Java's remainder keeps the sign, so a difference of -370 becomes -10, and the
                // wheel and pie turn by the same amount.
                degree = degree % 360;
                mRWheel.animRotateView(degree, true);
                spinPie(degree);
            }
        }, 500);
    }

    private void initLevelPoints() {
        mLevelItems = new ArrayList<>();
        // The root width is split into four equal bands; with 1080 pixels each band is 270 wide.
        int w = (mRoot.getWidth() / 4);
        mLevelItems.add(new WeightDetailsItem(0, w, 0, UNDERWEIGHT));
        mLevelItems.add(new WeightDetailsItem(w, w * 2, UNDERWEIGHT, IDEAL));
        mLevelItems.add(new WeightDetailsItem(w * 2, w * 3, IDEAL, OVERWEIGHT));
        mLevelItems.add(new WeightDetailsItem(w * 3, w * 4, OVERWEIGHT, OBESE));
    }

    private void initLevelText() {
        int height = (int) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(),
                "HEIGHT", PreferenceDefaultValue.HEIGHT);

        // The weight at each BMI boundary is height squared over 10000 times the BMI; for 170,
        // 28900 × 18.5 / 10000 = 53.465, which rounds to 53.5, while 25 gives 72.3 and 30 gives
        // 86.7.
        double uw = round(Math.pow(height, 2) * 18.5 / 10000, 1);
        double iw = round(Math.pow(height, 2) * 25 / 10000, 1);
        double ow = round(Math.pow(height, 2) * 30 / 10000, 1);
        UNDERWEIGHT = 18.5;
        IDEAL = 25;
        OVERWEIGHT = 30;
        // The top bound is 30 + (30 - 25) = 35.
        OBESE = OVERWEIGHT + (OVERWEIGHT - IDEAL);
        mTvValue1.setText(MedicalRecordUtils.getWeightValue(uw, mUnit, getResources()));
        mTvValue2.setText(MedicalRecordUtils.getWeightValue(iw, mUnit, getResources()));
        mTvValue3.setText(MedicalRecordUtils.getWeightValue(ow, mUnit, getResources()));

        initFlag(UNDERWEIGHT, IDEAL, OVERWEIGHT);
    }

    private void initFlag(double uw, double iw, double ow) {
        // Reads measured widths, so it is only meaningful after layout, which is why the layout
        // listener calls it.
        int w = (mRoot.getWidth() / 4);
        float x;
        // A stored BMI of 0 is replaced by one computed from the weight.
        float bmi = (float) mRecord.getValue3();
        if (bmi == 0) {
            bmi = (float) MedicalRecordUtils.calculateBmi(getActivity(),
                    (float) mRecord.getValue1());
        }
        // The flag goes to the centre of the matching band: with w = 270, a BMI of 23 falls in the
        // second band and x = 405.
        if (bmi < uw) {
            x = w * 0.5f;
        } else if (bmi >= uw && bmi < iw) {
            x = w * 1.5f;
        } else if (bmi >= iw && bmi < ow) {
            x = w * 2.5f;
        } else {
            x = w * 3.5f;
        }
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mIvFlagArrow
                .getLayoutParams();
        // Subtracting half the arrow's width centres it on x, and the BMI text below is centred
        // the same way.
        lp.leftMargin = (int) x - mIvFlagArrow.getWidth() / 2;
        mIvFlagArrow.setLayoutParams(lp);

        lp = (RelativeLayout.LayoutParams) mTvBmi
                .getLayoutParams();
        lp.leftMargin = (int) x - mTvBmi.getWidth() / 2;
        mTvBmi.setLayoutParams(lp);
    }

    private double round(double rcvNum, int decimalNum) {
        double rtnNum = rcvNum;

        // The factor is decimalNum * 10, which for decimalNum 1, the only value used here, is 10:
        // 53.465 becomes 534.65, rounds to 535 and returns 53.5; a decimalNum of 0 or less rounds
        // to a whole number.
        if (decimalNum > 0) {
            rtnNum = Math.round(rtnNum * (decimalNum * 10));
            rtnNum = rtnNum / (decimalNum * 10);
        } else {
            rtnNum = Math.round(rtnNum);
        }

        return rtnNum;
    }

    public DataPager getParent() {
        return mParent;
    }

    /**
     * find indexes of the records measured on the same day as cal.
     */
    public List<Integer> indexOfRecord(Calendar cal) {
        // Records are scanned in list order, and only the first run of consecutive same-day
        // records is collected.
        List<Integer> idxs = new ArrayList<>();
        Calendar tmpCal = Calendar.getInstance();
        boolean found = false;
        for (int i = 0; i < mParent.getRecords().size(); i++) {
            MedicalRecord record = mParent.getRecords().get(i);
            tmpCal.setTimeInMillis(record.getMeasureDateTime());
            // Example: record days A, B, B, C, B with cal on day B return [1, 2]; the later B is
            // never reached, and no match returns an empty list.
            if (!DateUtils.isDifferenceDays(cal, tmpCal)) {
                found = true;
                idxs.add(i);
            } else {
                // The first different-day record after a match ends the search.
                if (found) {
                    return idxs;
                }
            }
        }

        return idxs;
    }

    /**
     * check record whether has note.
     */
    public boolean hasNote(List<Integer> posList) {
        boolean found = false;
        // Each position is looked up in the parent's note counts; the loop stops at the first
        // count above zero, and an empty list returns false.
        for (int pos : posList) {
            int count = mParent.getNoteCounts().get(pos);
            if (count > 0) {
                found = true;
                break;
            }
        }

        return found;
    }
}
