/*
 * Shows one stored weight record in a frameless dialog: its measure time, its weight in the user's
 * chosen unit, its BMI and whether it has been uploaded. onCreate opens the database and builds a
 * DataService. onStart then reads the locale, unit setting and record id, and setContent looks up
 * the record and fills the views. Tapping the close icon dismisses the dialog.
 */
package com.velveria.tdlink.ws.fragment;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velveria.tdlink.ws.R;
import com.velveria.tdlink.ws.constant.TDLinkEnum;
import com.velveria.tdlink.ws.service.DataService;
import com.velveria.tdlink.ws.util.DateUtils;
import com.velveria.tdlink.ws.util.DbHelper;
import com.velveria.tdlink.ws.util.MathUtils;
import com.velveria.tdlink.ws.util.MedicalRecordUtils;
import com.velveria.tdlink.ws.util.SharePreferencesUtils;
import com.velveria.tdlink.ws.vo.WeightRecordVO;

import java.util.Locale;

public class WeightRecordDialogFragmet extends NoFrameDialogFragmetBase implements View.OnClickListener {

	/**
	 * The record id travels in the arguments under "MEDICAL_RECORD_ID", which onStart reads back.
	 */
	public static WeightRecordDialogFragmet newInstance(int medicalRecordId) {
		WeightRecordDialogFragmet instance = new WeightRecordDialogFragmet();

		Bundle args = new Bundle();
		args.putInt("MEDICAL_RECORD_ID", medicalRecordId);

		instance.setArguments(args);

		return instance;
	}

	private TextView mBmi;
	private ImageView mClose;
	private DataService mDataService;
	private SQLiteDatabase mDb;
	private DbHelper mDbHelper;
	private Locale mLocale;
	private int mMedicalRecordId;
	private TextView mRecordTime;
	private TextView mUnit;
	private TextView mUploadMessage;
	private ImageView mUploadState;
	private TextView mWeight;
	private TDLinkEnum.WeightUnit mWeightUnit;

	public WeightRecordDialogFragmet() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
		dismiss();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.DialogFragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// init database and data service
		setInstance();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.weight_detail_record_dialog, container, false);

		// Find views.
		findViews(view);

		// Set listeners.
		setListeners();

		return view;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.DialogFragment#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Read on every start, so a changed locale or weight-unit setting takes effect the next
		// time the dialog starts.
		mLocale = getResources().getConfiguration().locale;
		mWeightUnit = MedicalRecordUtils.getWeightUnitSetting(getActivity());

		mMedicalRecordId = getArguments().getInt("MEDICAL_RECORD_ID");

		setContent();
	}

	/**
	 * <p>
	 * Find views.
	 * 
	 * @param view
	 */
	private void findViews(View view) {
		mRecordTime = (TextView) view.findViewById(R.id.measure_time);
		mClose = (ImageView) view.findViewById(R.id.close);
		mUploadState = (ImageView) view.findViewById(R.id.upload_state);
		mUploadMessage = (TextView) view.findViewById(R.id.upload_message);
		mWeight = (TextView) view.findViewById(R.id.measure_result);
		mBmi = (TextView) view.findViewById(R.id.bmi_result);
		mUnit = (TextView) view.findViewById(R.id.measure_result_unit);
	}

	/**
	 * <p>
	 * Set content of views.
	 */
	private void setContent() {
		// The stored DEMO_MODE value (default false) goes through toString and Boolean.valueOf, so
		// anything other than "true" in any letter case counts as false.
		boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "DEMO_MODE", false).toString());
		// The cast requires the id to belong to a weight record.
		WeightRecordVO weightRecordVO = (WeightRecordVO) mDataService.findMedicalRecordVOByMedicalRecordId(mMedicalRecordId, isDemo);

		mRecordTime.setText(DateUtils.getDateString(getActivity(), mLocale, weightRecordVO.getMeasureDate(), true, false));

		mWeight.setText(MedicalRecordUtils.getWeightValue(weightRecordVO.getWeight(), mWeightUnit, getResources()));
		// Any unit other than kg or lb leaves the unit label unchanged.
		switch (mWeightUnit) {
		case kg:
			mUnit.setText(R.string.kg);
			break;
		case lb:
			mUnit.setText(R.string.lb);
			break;
		default:
			break;
		}

		double bmi = weightRecordVO.getBMI();
		// A BMI of zero or below shows the no_value string; for example, 0 shows no_value, while a
		// positive value is passed to MathUtils with the pattern "#0.0".
		String strBmi = getString(R.string.no_value);
		if (bmi > 0) {
			strBmi = MathUtils.convertValueToString(bmi, "#0.0");
		}
		mBmi.setText(strBmi);

		// 1 means the record has been uploaded
		if (weightRecordVO.getRecStatus() == 1) {
			mUploadState.setImageResource(R.drawable.ic_upload_done);
			mUploadMessage.setText(R.string.uploaded);
		}
		else {
			// Any status other than 1 shows the not-uploaded icon and text.
			mUploadState.setImageResource(R.drawable.ic_upload_yet);
			mUploadMessage.setText(R.string.not_upload);
		}
	}

	/**
	 * <p>
	 * Set instances.
	 */
	private void setInstance() {
		boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "DEMO_MODE", false).toString());

		// Runs from onCreate, so mDataService exists before onStart calls setContent.
		mDbHelper = DbHelper.getDbHelper(getActivity());
		mDb = mDbHelper.openDb();
		mDataService = DataService.newInstance(mDb, isDemo);
	}

	/**
	 * <p>
	 * Set listeners.
	 */
	private void setListeners() {
		mClose.setOnClickListener(this);
	}
}
