/*
 * uploadRecords runs on a worker and stops at the first failed check. It checks for internet
 * access and a non-blank URL, then loads the readings not yet uploaded. Each reading is posted,
 * then marked uploaded in the database one at a time. A failure partway keeps the earlier readings
 * marked, and the rest wait for the next run. Every run ends with INTENT_FINISH_UPLOAD, and an
 * auto upload then stops the service.
 */
package com.velveria.tdlink.ws;

import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

import com.velveria.tdlink.ws.constant.TDLinkEnum.UploadStatusEnum;
import com.velveria.tdlink.ws.dao.MedicalRecordDao;
import com.velveria.tdlink.ws.exception.UploadException;
import com.velveria.tdlink.ws.fragment.UploadFragment;
import com.velveria.tdlink.ws.model.MedicalRecord;
import com.velveria.tdlink.ws.model.MeterProfile;
import com.velveria.tdlink.ws.util.DbHelper;
import com.velveria.tdlink.ws.util.InternetUtils;
import com.velveria.tdlink.ws.util.ServiceUtils;
import com.velveria.tdlink.ws.util.SharePreferencesUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Sends the readings not uploaded yet to the TELEHEALTH_URL site, one POST of form fields per
 * reading, and reports each step with an UploadFragment.INTENT_* broadcast carrying its text as
 * "UPLOAD_MESSAGE". The site answers HTTP 200 with the result code on its first line and the data
 * system id on its second. Bound by UploadFragment, or started with sAutoUpload after an import.
 */
public class UploadRecordService extends Service {

	/**
	 * The UploadFragment.INTENT_* actions in their declaration order; sLastState is the 1-based
	 * place of the last one sent, so 10 (INTENT_FINISH_UPLOAD) means the upload is over.
	 */
	private static final String[] STATES = { UploadFragment.INTENT_UPLOADING,
			UploadFragment.INTENT_ONE_RECORD_UPLOAD_DONE, UploadFragment.INTENT_UPLOAD_DONE,
			UploadFragment.INTENT_NO_RECORD_TO_UPLOAD, UploadFragment.INTENT_UPLOAD_FAIL,
			UploadFragment.INTENT_NO_INTERNET, UploadFragment.INTENT_UPLOAD_PARAMS_ERROR,
			UploadFragment.INTENT_UPLOAD_EXCEPTION, UploadFragment.INTENT_KEEP_SCREEN_ON,
			UploadFragment.INTENT_FINISH_UPLOAD, UploadFragment.INTENT_CONNECT_FAIL };

	/**
	 * Used for both connect and read; a timeout surfaces as SocketTimeoutException and gets the
	 * timeout message.
	 */
	private static final int TIMEOUT_MILLIS = 15000;

	public static boolean sBound = false;
	/**
	 * Set by ImportMeterRecordService before it starts this service, and cleared when that run
	 * ends.
	 */
	public static boolean sAutoUpload = false;
	public static int sLastState = 0;
	public static String sLastMessage = "";

	private final IBinder mBinder = new UploadBinder();
	private ServiceConnection mServiceConnection;

	public class UploadBinder extends Binder {
		public UploadRecordService getService() {
			return UploadRecordService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * An auto upload starts the service with no screen; it stops itself when done.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A start without the flag does nothing here. START_NOT_STICKY means the system does not
		// restart the service after killing it.
		if (sAutoUpload) {
			startUpload();
		}
		return START_NOT_STICKY;
	}

	/**
	 * The client's connection to this service; UploadFragment unbinds it when the upload is over.
	 */
	public void setUploadRecordServiceConnection(ServiceConnection connection) {
		mServiceConnection = connection;
	}

	/**
	 * Called on the main thread; the upload runs on a worker.
	 */
	public void startUpload() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				uploadRecords();
				// Sent after every outcome, including the early returns inside uploadRecords.
				report(UploadFragment.INTENT_FINISH_UPLOAD, sLastMessage);
				if (sAutoUpload) {
					sAutoUpload = false;
					stopSelf();
				}
			}
		}).start();
	}

	private void uploadRecords() {
		if (!InternetUtils.isOnLine(this)) {
			report(UploadFragment.INTENT_NO_INTERNET, getString(R.string.connet_to_internet));
			return;
		}
		String url = SharePreferencesUtils.getValueFromSharedPreferences(this, "TELEHEALTH_URL", "").toString();
		// A URL made only of whitespace also counts as empty.
		if (url.trim().length() == 0) {
			report(UploadFragment.INTENT_UPLOAD_PARAMS_ERROR, getString(R.string.upload_message_url_is_empty));
			return;
		}
		boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
				this, "DEMO_MODE", false).toString());
		MedicalRecordDao medicalRecordDao = new MedicalRecordDao(DbHelper.getDbHelper(this).openDb());
		List<Object[]> records = medicalRecordDao.findNotUploadedMedicalRecord(isDemo);
		if (records.isEmpty()) {
			report(UploadFragment.INTENT_NO_RECORD_TO_UPLOAD,
					getString(R.string.upload_message_no_record_to_upload));
			return;
		}

		try {
			for (Object[] record : records) {
				// Each row holds the MedicalRecord at index 0 and its MeterProfile at index 1; the
				// profile may be null, and post handles that.
				MedicalRecord medicalRecord = (MedicalRecord) record[0];
				report(UploadFragment.INTENT_UPLOADING, getString(R.string.upload_message_uploading));
				medicalRecord.setDataSysId(post(url, medicalRecord, (MeterProfile) record[1]));
				// Status 1 is written only after the site accepted the reading, one row at a time.
				medicalRecord.setRecStatus(1);
				medicalRecordDao.updateMedicalRecordRecStatus(medicalRecord);
				report(UploadFragment.INTENT_ONE_RECORD_UPLOAD_DONE, getString(R.string.upload_message_uploading));
			}
		} catch (UploadException e) {
			// The site's NoMappingAccount result code gets its own message; any other
			// UploadException gets the generic failure message.
			report(UploadFragment.INTENT_UPLOAD_FAIL,
					UploadStatusEnum.NoMappingAccount.getValue().equals(e.getResponseResultCode())
							? getString(R.string.upload_message_no_mapping_result)
							: getString(R.string.upload_message_upload_fail));
			return;
		} catch (SocketTimeoutException e) {
			report(UploadFragment.INTENT_CONNECT_FAIL, getString(R.string.upload_message_connection_timeout));
			return;
		} catch (IOException e) {
			report(UploadFragment.INTENT_CONNECT_FAIL, getString(R.string.upload_message_connection_fail));
			return;
		}

		// Recorded only when every reading was posted.
		SharePreferencesUtils.setValueToSharedPreferences(this, "LAST_UPLOAD_TIME", System.currentTimeMillis());
		report(UploadFragment.INTENT_UPLOAD_DONE, getString(R.string.upload_message_upload_successful));
	}

	/**
	 * Posts one reading and gives back the data system id the site answered with.
	 */
	private String post(String url, MedicalRecord record, MeterProfile meterProfile) throws IOException {
		// LinkedHashMap keeps the fields in insertion order in the body.
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("DataType", String.valueOf(record.getMeasurementType()));
		// Locale.US keeps the digits ASCII; the time uses the device's default time zone.
		fields.put("MeasureDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
				.format(new Date(record.getMeasureDateTime())));
		fields.put("Weight", String.valueOf(record.getValue1()));
		fields.put("BodyFat", String.valueOf(record.getValue2()));
		fields.put("BMI", String.valueOf(record.getValue3()));
		fields.put("User", String.valueOf(record.getExtensionId()));
		// An empty value when the reading has no meter profile.
		fields.put("DeviceMac", meterProfile == null ? "" : meterProfile.getDeviceMac());
		fields.put("PatientID", SharePreferencesUtils.getValueFromSharedPreferences(this, "PATIENT_ID", "").toString());
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> field : fields.entrySet()) {
			if (body.length() > 0) {
				body.append('&');
			}
			// Keys are fixed ASCII and left unencoded; values are encoded, so a space becomes '+'
			// and ':' becomes %3A.
			body.append(field.getKey()).append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
		}

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			// The body must be fully written before getResponseCode sends the request.
			out.close();

			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				// Carries a null result code, so uploadRecords shows the generic failure message.
				throw new UploadException("HTTP " + status, status, null);
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			String resultCode = reader.readLine();
			// Null when the response has no second line.
			String dataSysId = reader.readLine();
			reader.close();
			// Both Successful and DiarySuccessful count as accepted.
			if (!UploadStatusEnum.Successful.getValue().equals(resultCode)
					&& !UploadStatusEnum.DiarySuccessful.getValue().equals(resultCode)) {
				throw new UploadException("Result " + resultCode, status, resultCode);
			}
			return dataSysId;
		} finally {
			// Runs on every path, including the exceptions thrown above.
			connection.disconnect();
		}
	}

	private void report(String action, String message) {
		sLastMessage = message;
		sLastState = ServiceUtils.sendStateBroadcast(this, STATES, action, "UPLOAD_MESSAGE", message);
	}
}
