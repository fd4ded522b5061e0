/*
 * Shows a month calendar dialog over the records held by the parent DataFragment's own parent,
 * marking days that have records, days with notes, today, and the selected record's day.
 * onCreateView builds the views and calls init, which fills a six-by-seven grid of day cells
 * starting on a Monday. The left and right buttons shift mCal by one month and rerun init. Tapping
 * a day that has records reports the first record index through DataCalListener.onFinished, and
 * the exit button reports -1. newInstance supplies the listener, the parent and the starting
 * position that init and the click handler rely on.
 */
package com.velveria.tdlink.ws.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.velveria.tdlink.ws.R;
import com.velveria.tdlink.ws.model.MedicalRecord;
import com.velveria.tdlink.ws.util.DateUtils;

import java.util.Calendar;
import java.util.List;

public class DataCalFragment extends DialogFragment {
    public static final String TAG = "DataCalFragment";

    private RelativeLayout mRoot;
    private TextView mTvDate;
    private ImageButton mIbLeft;
    private ImageButton mIbRight;
    private ImageButton mIbExit;
    private TableLayout mTl;

    /**
     * Any day in the month being shown; only its year and month drive the grid.
     */
    private Calendar mCal;
    /**
     * The day that gets the selection marker; it is set only from a selected record and stays put
     * while paging.
     */
    private Calendar mSelCal;
    /**
     * Index of the record whose day is shown and selected; -1 means none, so init keeps the
     * current mCal and mSelCal.
     */
    private int mSelPos = -1;

    private DataCalListener mHandler;
    private DataFragment mParent;

    public interface DataCalListener {
        /**
         * Receives the chosen record index, or -1 when the dialog is closed with the exit button.
         */
        public void onFinished(int position);
    }

    public DataCalFragment() {
    }

    public static DataCalFragment newInstance(DataCalListener handler, DataFragment parent, int position) {
        DataCalFragment f = new DataCalFragment();
        f.mHandler = handler;
        f.mParent = parent;
        f.mSelPos = position;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_NoBorderDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.data_cal, container, false);
        findViews(view);
        setListeners();
        // The dialog closes only through the exit button, a day tap, or a rotation to portrait,
        // not by back press or outside touch.
        setCancelable(false);
        // Both calendars start at now and must exist before init, which overwrites them when a
        // position was given.
        mCal = Calendar.getInstance();
        mSelCal = Calendar.getInstance();
        init();
        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotating to portrait closes the dialog without calling the listener.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            dismissAllowingStateLoss();
        }
    }

    private void findViews(View view) {
        mRoot = (RelativeLayout) view.findViewById(R.id.root);
        mTvDate = (TextView) view.findViewById(R.id.tv_date);
        mIbLeft = (ImageButton) view.findViewById(R.id.ib_left);
        mIbRight = (ImageButton) view.findViewById(R.id.ib_right);
        mIbExit = (ImageButton) view.findViewById(R.id.ib_exit);
        mTl = (TableLayout) view.findViewById(R.id.tl_cal);
    }

    private void setListeners() {
        ViewTreeObserver vto = mRoot.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(mGlobalLayoutListener);
        mIbLeft.setOnClickListener(mOnClickListener);
        mIbRight.setOnClickListener(mOnClickListener);
        mIbExit.setOnClickListener(mOnClickListener);
    }

    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            // Detaches itself at the first layout in which the grid has a width; it does nothing
            // else with that layout.
            if (mTl != null && mTl.getWidth() > 0) {
                ViewTreeObserver vto = mRoot.getViewTreeObserver();
                vto.removeGlobalOnLayoutListener(mGlobalLayoutListener);
            }
        }
    };

    /**
     * The month as year*12+month, so months compare across a year's end.
     */
    private static int monthNumber(Calendar cal) {
        // For example, December 2023 gives 2023*12+11 = 24287 and January 2024 gives 24288,
        // because Calendar.MONTH counts from 0.
        return cal.get(Calendar.YEAR) * 12 + cal.get(Calendar.MONTH);
    }

    @SuppressWarnings("deprecation")
    private void init() {
        // A given position moves both the shown month and the selection to that record's
        // measurement time.
        if (mSelPos != -1) {
            MedicalRecord record = mParent.getParent().getRecord(mSelPos);
            mCal.setTimeInMillis(record.getMeasureDateTime());
            mSelCal.setTimeInMillis(record.getMeasureDateTime());
        }
        mTvDate.setText(DateUtils.getYearMonthString(getActivity(), getResources().getConfiguration().locale, mCal.getTime()));
        Calendar firstDayCal = Calendar.getInstance();
        Calendar todayCal = Calendar.getInstance();
        firstDayCal.setTime(mCal.getTime());
        firstDayCal.set(Calendar.DAY_OF_MONTH, 1);
        // weeks start on Monday, so Sunday counts as the last day of the week
        int dayOfWeek = firstDayCal.get(Calendar.DAY_OF_WEEK);
        dayOfWeek = (dayOfWeek == 1) ? 8 : dayOfWeek;
        // Counts the cells before the 1st in a Monday-first row: Monday (2) gives 0, Wednesday (4)
        // gives 2, and Sunday (8) gives 6.
        int extraDay = dayOfWeek - 2;
        // position tmpCal one day before the first cell of the grid
        Calendar tmpCal = Calendar.getInstance();
        tmpCal.setTime(firstDayCal.getTime());
        if (extraDay > 0) {
            // On a lenient Calendar, day 0 is the previous month's last day, so -extraDay lands
            // extraDay+1 days before the 1st. For a Wednesday 1st, -2 is the Sunday before the
            // grid's first Monday.
            tmpCal.set(Calendar.DAY_OF_MONTH, -extraDay);
        } else {
            // A Monday 1st needs no leading cells, so stepping back one day lets the loop's first
            // increment land on the 1st.
            tmpCal.add(Calendar.DAY_OF_MONTH, -1);
        }
        // set once a row starts in the following month; such rows stay blank
        boolean nextMonth = false;
        // Table rows 1 to 6 give 42 cells, enough for any month; child 0 of the table is left as
        // it is.
        for (int row = 1; row < 7; ++row) {
            TableRow tr = (TableRow) mTl.getChildAt(row);
            for (int col = 0; col < 7; ++col) {
                tmpCal.add(Calendar.DAY_OF_MONTH, 1);
                // The month is checked only at the start of a row. A row that begins in the shown
                // month still numbers the following month's days that finish it, and the first row
                // starting in a later month, plus every row after it, stays blank.
                if (!nextMonth && col == 0) {
                    if (monthNumber(tmpCal) > monthNumber(mCal)) {
                        nextMonth = true;
                    }
                }
                RelativeLayout rl = (RelativeLayout) tr.getChildAt(col);
                ImageView iv_record = (ImageView) rl.getChildAt(0);
                ImageView iv_today = (ImageView) rl.getChildAt(1);
                ImageView iv_sel = (ImageView) rl.getChildAt(2);
                ImageView iv_note = (ImageView) rl.getChildAt(3);
                TextView tv = (TextView) rl.getChildAt(4);
                // Each cell is reset first because paging reruns init on the same views, and stale
                // tags, listeners or markers would otherwise remain.
                tv.setTag(-1);
                tv.setText(nextMonth ? "" : String.valueOf(tmpCal.get(Calendar.DAY_OF_MONTH)));
                tv.setOnClickListener(null);
                iv_record.setVisibility(View.INVISIBLE);
                iv_today.setVisibility(View.INVISIBLE);
                iv_sel.setVisibility(View.INVISIBLE);
                iv_note.setVisibility(View.INVISIBLE);
                if (!nextMonth) {
                    // Only cells with records get the index list as their tag and a click
                    // listener; numbered days outside the shown month are looked up too.
                    List<Integer> findIdxs = mParent.indexOfRecord(tmpCal);
                    if (findIdxs.size() > 0) {
                        iv_record.setVisibility(View.VISIBLE);
                        tv.setTag(findIdxs);
                        tv.setOnClickListener(mOnClickListener);
                        if (mParent.hasNote(findIdxs)) {
                            iv_note.setVisibility(View.VISIBLE);
                        }
                    }
                    // A false result from DateUtils.isDifferenceDays counts as a same-day match,
                    // both here against today and below against the selected day.
                    if (!DateUtils.isDifferenceDays(tmpCal, todayCal)) {
                        iv_today.setVisibility(View.VISIBLE);
                    }
                    if (!DateUtils.isDifferenceDays(mSelCal, tmpCal)) {
                        iv_sel.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @SuppressWarnings("unchecked")
        @Override
        public void onClick(View v) {
            // The exact class check sends only day cells to this branch; the image buttons take
            // the other one.
            if (v.getClass().equals(TextView.class)) {
                if (v.getTag() != null) {
                    // Cells without records keep the tag -1 but have no listener, so any tag
                    // reaching here is the index list.
                    List<Integer> posList = (List<Integer>) v.getTag();
                    if (posList.size() > 0) {
                        mHandler.onFinished(posList.get(0));
                    }
                }
            } else {
                Calendar now = Calendar.getInstance();
                Calendar tmpCal = Calendar.getInstance();
                Calendar oldestCal = Calendar.getInstance();
                tmpCal.setTime(mCal.getTime());
                // oldestCal takes the date of the last record in the parent's list. This needs at
                // least one record to exist.
                oldestCal.setTimeInMillis(mParent.getParent().getRecord(mParent.getParent().getRecords().size() - 1).getMeasureDateTime());
                switch (v.getId()) {
                    case R.id.ib_left:
                        // Calendar clamps the day, so 31 March steps back to the last day of
                        // February.
                        tmpCal.add(Calendar.MONTH, -1);
                        // Paging back is allowed only while the shifted month stays between that
                        // last record's month and now.
                        if (tmpCal.getTimeInMillis() <= now.getTimeInMillis() && monthNumber(tmpCal) >= monthNumber(oldestCal)) {
                            mCal.setTime(tmpCal.getTime());
                            // Clearing mSelPos keeps init on the new month instead of jumping back
                            // to the record. mSelCal is unchanged, so its marker still shows when
                            // that day is in view.
                            mSelPos = -1;
                            init();
                        }
                        break;
                    case R.id.ib_right:
                        tmpCal.add(Calendar.MONTH, 1);
                        // Paging forward stops once the shifted month would be later than now's.
                        if (monthNumber(tmpCal) <= monthNumber(now)) {
                            mCal.setTime(tmpCal.getTime());
                            mSelPos = -1;
                            init();
                        }
                        break;
                    case R.id.ib_exit:
                        // Exit reports -1, meaning no record was chosen.
                        mHandler.onFinished(-1);
                        break;
                    default:
                        break;
                }
            }
        }
    };
}
