/*
 * Runs the meter-record import screen as a non-cancelable full-screen dialog that binds to
 * ImportMeterRecordService and follows its progress through local broadcasts. The host activity
 * creates it with newInstance, and onStart copies those arguments into fields before registering
 * ImportReceiver. The host then calls startImport, which takes the meter connection from the host
 * and binds the service through the application context. Once bound, the connection callback hands
 * the MAC address, mode flags and connection to the service and starts the import. Each received
 * action updates the progress text and then opens an alert, unbinds, or tells the host the import
 * has finished. The service's static sBound, sLastState and sLastMessage are shared state that
 * this code reads and writes.
 */
package com.velveria.tdlink.ws.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveria.interfaces.OnImportListener;
import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.tdlink.ws.ImportActivity;
import com.velveria.tdlink.ws.ImportMeterRecordService;
import com.velveria.tdlink.ws.R;
import com.velveria.tdlink.ws.util.GuiUtils;

public class ImportFragment extends FullScreenDialogFragmentBase {
    /**
     * Local broadcast actions that registerImportReceiver subscribes to. ImportReceiver maps each
     * one to whether the progress text stays visible, whether an alert opens, and whether the
     * service is unbound or the import ends.
     */
    public static final String INTENT_READY_START_IMPORT = "com.velveria.tdlink.ws.READY_START_IMPORT";
    public static final String INTENT_NEED_TO_PAIR_DEVICE = "com.velveria.tdlink.ws.NEED_TO_PAIR_DEVICE";
    public static final String INTENT_NEED_TO_SELECT_ONE_METER_TO_IMPORT = "com.velveria.tdlink.ws.NEED_TO_SELECT_ONE_METER_TO_IMPORT";
    public static final String INTENT_CONNECTED_METER_NOT_CORRECT = "com.velveria.tdlink.ws.CONNECTED_METER_NOT_CORRECT";
    public static final String INTENT_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE = "com.velveria.tdlink.ws.CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE";
    public static final String INTENT_EXCEED_RETRY_TIMES = "com.velveria.tdlink.ws.EXCEED_RETRY_TIMES";
    public static final String INTENT_NOT_SUPPORT_METER = "com.velveria.tdlink.ws.NOT_SUPPORT_METER";
    public static final String INTENT_CONNECTING_METER = "com.velveria.tdlink.ws.CONNECTING_METER";
    public static final String INTENT_CONNECT_METER_SUCCESS = "com.velveria.tdlink.ws.CONNECT_METER_SUCCESS";
    public static final String INTENT_IMPORTING = "com.velveria.tdlink.ws.IMPORTING";
    public static final String INTENT_IMPORT_SUCCESSFUL = "com.velveria.tdlink.ws.IMPORT_SUCCESSFUL";
    public static final String INTENT_NO_RECORD_TO_IMPORT = "com.velveria.tdlink.ws.NO_RECORD_TO_IMPORT";
    public static final String INTENT_COMMUICATION_TIMEOUT = "com.velveria.tdlink.ws.COMMUICATION_TIMEOUT";
    public static final String INTENT_BT_NOT_ENABLED_EXCEPTION = "com.velveria.tdlink.ws.BT_NOT_ENABLED_EXCEPTION";
    public static final String INTENT_NOT_SUPPORT_BLUETOOTH = "com.velveria.tdlink.ws.NOT_SUPPORT_BLUETOOTH";
    public static final String INTENT_FINISH_IMPORT = "com.velveria.tdlink.ws.FINISH_IMPORT";
    public static final String INTENT_UNKNOWN_EXCEPTION = "com.velveria.tdlink.ws.UNKNOWN_EXCEPTION";
    private static final String TAG = "ImportFragment";
    /**
     * Host activity, cast in onAttach. It supplies the meter connection and receives the started,
     * alert-shown and finished notifications.
     */
    private OnImportListener mCallBack;
    private RelativeLayout mRootView;
    private TextView mProcessDescription;
    /**
     * Set only once the service is bound. unbindService checks it, so no unbind is attempted
     * before a binding has delivered the service.
     */
    private ImportMeterRecordService mImportMeterRecordService;
    private BroadcastReceiver mImportReceiver;
    private AndroidBluetoothConnection mMeterConnection;
    private ImageView mImportCircle;
    private String mMeterMACAddress;
    private boolean mStartByListenMode;
    private boolean mBLEMode;
    private boolean mIsKNV;
    /**
     * Consumes every key except HOME and POWER by returning true. BACK, for example, falls to the
     * default case and never reaches the dialog. Together with setCancelable(false), this stops
     * the user from closing the screen mid-import.
     */
    private View.OnKeyListener mRootViewKeyResponseOnKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean ignoreUserAction = true;
            switch (keyCode) {
                case KeyEvent.KEYCODE_HOME:
                case KeyEvent.KEYCODE_POWER:
                    ignoreUserAction = false;
                    break;
                default:
                    break;
            }
            return ignoreUserAction;
        }};
    private ServiceConnection mImportMeterRecordServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is the service's own ImportBinder, so the service object is reached
            // directly rather than through IPC.
            ImportMeterRecordService.ImportBinder binder = (ImportMeterRecordService.ImportBinder) service;
            mImportMeterRecordService = binder.getService();
            // The static flag is what bindService and unbindService check, so it is set before
            // anything else uses the service.
            ImportMeterRecordService.sBound = true;
            if (ImportMeterRecordService.sBound) {
                // Every setter runs before startImport, so the service already has the connection,
                // address and mode flags when the import begins.
                mImportMeterRecordService
                        .setImportMeterRecordServiceConnection(this);
                mImportMeterRecordService
                        .setMeterConnection(mMeterConnection);
                mImportMeterRecordService
                        .setMeterMACAddress(mMeterMACAddress);
                mImportMeterRecordService
                        .setStartByListenMode(mStartByListenMode);
                mImportMeterRecordService
                        .setBLEMode(mBLEMode);
                mImportMeterRecordService
                        .setIsKNV(mIsKNV);
                mImportMeterRecordService.startImport();
                // The host is told only after the service has started, not when bindService is
                // called.
                mCallBack.onImportStarted();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Reached when the service connection is lost without an explicit unbind. It clears
            // the shared flags so a later startImport can bind again, and drops the receiver.
            ImportMeterRecordService.sBound = false;
            ImportActivity.sStartImport = false;
            unregisterImportReceiver();
        }

    };

    /**
     * The values go into the arguments bundle rather than into fields, so they survive the
     * fragment being recreated. onStart reads them back by the same keys.
     */
    public static ImportFragment newInstance(String macAddress,
            boolean startByListenMode, boolean BLEMode,
            boolean bluetoothStackFail, boolean isKNV) {
        ImportFragment f = new ImportFragment();

        Bundle args = new Bundle();
        args.putString("METER_MAC_ADDRESS", macAddress);
        args.putBoolean("START_IMPORT_BY_LISTEN_MODE", startByListenMode);
        args.putBoolean("BLE_MODE", BLEMode);
        args.putBoolean("BLUETOOTH_STACK_FAIL", bluetoothStackFail);
        args.putBoolean("IS_KNV", isKNV);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // Failing here at attach time exposes a missing interface at once, instead of at the
            // first callback.
            mCallBack = (OnImportListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement " + OnImportListener.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Prevent the dialog from being dismissed.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.import_record, container, false);
        findViews(view);
        setViews();
        setListeners();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Fields are refreshed on every start. startImport may later overwrite them with the
        // values it is passed.
        mMeterMACAddress = getArguments().getString("METER_MAC_ADDRESS");
        mStartByListenMode = getArguments().getBoolean(
                "START_IMPORT_BY_LISTEN_MODE");
        mBLEMode = getArguments().getBoolean("BLE_MODE");
        boolean bluetoothStackFail = getArguments().getBoolean(
                "BLUETOOTH_STACK_FAIL");
        mIsKNV = getArguments().getBoolean("IS_KNV");

        // With a failed Bluetooth stack no receiver is registered, so only the alert and its OK
        // button, which calls onImportFinished, remain.
        if (!bluetoothStackFail) {
            registerImportReceiver();
        } else {
            showAlertDialog(getString(R.string.import_failed_confirm_bluetooth_turned_on));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Uses the same tag as showAlertDialog, so a visible alert does not stay attached while
        // stopped. The receiver is removed too, matching its registration in onStart.
        GuiUtils.dismissDialogFragment(getChildFragmentManager(),
                "FRAGMENT_ALERT_DIALOG");
        mImportCircle.clearAnimation();
        unregisterImportReceiver();
    }

    public void startImport(String macAddress, boolean startByListenMode,
            boolean BLEMode, boolean isKNV) {
        // The connection comes from the host, not from the arguments, so it is whatever the host
        // holds at call time and may be null.
        mMeterConnection = mCallBack.getMeterConnection();
        mMeterMACAddress = macAddress;
        mStartByListenMode = startByListenMode;
        mBLEMode = BLEMode;
        mIsKNV = isKNV;

        // Any last service state other than 16 starts a new attempt. State 16 instead shows the
        // service's last message in an alert without binding.
        if (ImportMeterRecordService.sLastState != 16) {
            mImportCircle.startAnimation(AnimationUtils.loadAnimation(
                    getActivity(), R.anim.rotate_self));

            // With no connection or an empty address, the spinner turns but nothing is bound by
            // this call.
            if (mMeterConnection != null
                    && !TextUtils.isEmpty(mMeterMACAddress)) {
                bindService();
            }
        } else {
            unbindService();
            showAlertDialog(ImportMeterRecordService.sLastMessage);
        }
    }

    private void bindService() {
        // Skips binding when the static flag says a binding already exists, so repeated
        // startImport calls don't bind twice.
        if (!ImportMeterRecordService.sBound) {
            Intent intent = new Intent(getActivity(),
                    ImportMeterRecordService.class);
            // Binding through the application context ties the binding to the application rather
            // than to this activity.
            getActivity().getApplicationContext().bindService(intent,
                    mImportMeterRecordServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void findViews(View view) {
        mRootView = (RelativeLayout) view.findViewById(R.id.root_layout);
        mImportCircle = (ImageView) view.findViewById(R.id.import_circle);
        mProcessDescription = (TextView) view
                .findViewById(R.id.tv_process_description);
    }

    private void registerImportReceiver() {
        // A new receiver is created each time. Because unregisterImportReceiver nulls the field,
        // register and unregister pair once per onStart and onStop.
        mImportReceiver = new ImportReceiver();

        IntentFilter filter = new IntentFilter();

        filter.addAction(INTENT_READY_START_IMPORT);
        filter.addAction(INTENT_NEED_TO_PAIR_DEVICE);
        filter.addAction(INTENT_UNKNOWN_EXCEPTION);
        filter.addAction(INTENT_NEED_TO_SELECT_ONE_METER_TO_IMPORT);
        filter.addAction(INTENT_CONNECTED_METER_NOT_CORRECT);
        filter.addAction(INTENT_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE);
        filter.addAction(INTENT_EXCEED_RETRY_TIMES);
        filter.addAction(INTENT_NOT_SUPPORT_METER);
        filter.addAction(INTENT_CONNECTING_METER);
        filter.addAction(INTENT_CONNECT_METER_SUCCESS);
        filter.addAction(INTENT_IMPORTING);
        filter.addAction(INTENT_IMPORT_SUCCESSFUL);
        filter.addAction(INTENT_NO_RECORD_TO_IMPORT);
        filter.addAction(INTENT_COMMUICATION_TIMEOUT);
        filter.addAction(INTENT_NOT_SUPPORT_BLUETOOTH);
        filter.addAction(INTENT_FINISH_IMPORT);
        filter.addAction(INTENT_BT_NOT_ENABLED_EXCEPTION);

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mImportReceiver, filter);
    }

    private void setListeners() {
        // The listener only gets keys while the root view has focus, which setViews requests.
        mRootView.setOnKeyListener(mRootViewKeyResponseOnKeyListener);
    }

    private void setViews() {
        mRootView.setFocusableInTouchMode(true);
        mRootView.requestFocus();

        // 設定初始訊息
        mProcessDescription.setVisibility(View.VISIBLE);
        // Starts with the service's last message, so reopening the screen shows the current
        // progress rather than a blank line.
        mProcessDescription.setText(ImportMeterRecordService.sLastMessage);
    }

    private void showAlertDialog(String message) {
        // The host is notified first. The spinner then stops and the progress text hides, so only
        // the alert carries the message.
        mCallBack.onShowAlertDialog();
        mImportCircle.clearAnimation();
        mProcessDescription.setVisibility(View.INVISIBLE);

        // Shown in the child fragment manager under the tag that onStop dismisses.
        DialogFragment alertDialogFragment = AlertDialogFragment
                .newInstance(message);
        alertDialogFragment.show(getChildFragmentManager(),
                "FRAGMENT_ALERT_DIALOG");
    }

    private void unbindService() {
        // An explicit unbind does not trigger onServiceDisconnected, so sBound is reset here by
        // hand. The null check skips the unbind when onServiceConnected never ran.
        if (ImportMeterRecordService.sBound
                && mImportMeterRecordService != null) {
            getActivity().getApplicationContext().unbindService(
                    mImportMeterRecordServiceConnection);
            ImportMeterRecordService.sBound = false;
        }
    }

    private void unregisterImportReceiver() {
        // Nulling the field makes repeat calls from onStop and onServiceDisconnected harmless.
        if (mImportReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mImportReceiver);
            mImportReceiver = null;
        }
    }

    public static class AlertDialogFragment extends DialogFragment {
        private String mMessage;
        /**
         * Set in onAttach. The OK button uses it to end the import.
         */
        OnImportListener mCallBack;

        static AlertDialogFragment newInstance(String message) {
            AlertDialogFragment f = new AlertDialogFragment();

            Bundle args = new Bundle();
            args.putString("MESSAGE", message);
            f.setArguments(args);

            return f;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);

            // This makes sure that the container activity has implemented
            // the callback interface. If not, it throws an exception
            try {
                mCallBack = (OnImportListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement "
                        + OnImportListener.class.getName());
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The dialog is non-cancelable at both the fragment and the builder, so OK is the only
            // way out.
            mMessage = getArguments().getString("MESSAGE");
            // Prevent the dialog from being dismissed.
            setCancelable(false);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.title_import)
                    .setMessage(mMessage)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // OK always ends the import through the host, whatever message
                                    // was shown.
                                    mCallBack.onImportFinished();
                                }
                            });

            return builder.create();
        }
    }

    public class ImportReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action decides three flags: whether the progress text stays visible, whether an
            // alert opens, and whether the host is told the import is finished.
            String action = intent.getAction();
            boolean showMessage = false;
            boolean showAlertDialog = false;
            boolean callFinish = false;
            // Every action carries its text in the IMPORT_MESSAGE extra. The same text feeds both
            // the progress line and any alert.
            String message = intent.getExtras().getString("IMPORT_MESSAGE");

            // Broadcasts that arrive while the fragment isn't visible are dropped entirely, with
            // no unbind or finish.
            if (isVisible()) {
                // Failure actions both alert and unbind, so a later startImport binds again. The
                // pairing and selection group below alerts without unbinding.
                if (action.equals(ImportFragment.INTENT_EXCEED_RETRY_TIMES)
                        || action.equals(ImportFragment.INTENT_COMMUICATION_TIMEOUT)
                        || action.equals(ImportFragment.INTENT_UNKNOWN_EXCEPTION)
                        || action.equals(ImportFragment.INTENT_BT_NOT_ENABLED_EXCEPTION)) {
                    // 顯示訊息及停止動畫
                    showMessage = true;
                    showAlertDialog = true;
                    unbindService();
                } else if (action
                        .equals(ImportFragment.INTENT_NEED_TO_PAIR_DEVICE)
                        || action
                                .equals(ImportFragment.INTENT_NEED_TO_SELECT_ONE_METER_TO_IMPORT)
                        || action
                                .equals(ImportFragment.INTENT_CONNECTED_METER_NOT_CORRECT)
                        || action
                                .equals(ImportFragment.INTENT_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE)) {
                    // 顯示訊息
                    showMessage = true;
                    showAlertDialog = true;
                } else if (action
                        .equals(ImportFragment.INTENT_NOT_SUPPORT_METER)) {
                    showMessage = true;
                    showAlertDialog = true;
                } else if (action
                        .equals(ImportFragment.INTENT_NO_RECORD_TO_IMPORT)) {
                    // No records is treated as progress: the text shows, but no alert opens and
                    // the binding is kept.
                    showMessage = true;
                    showAlertDialog = false;
                } else if (action
                        .equals(ImportFragment.INTENT_IMPORT_SUCCESSFUL)) {
                    // Success shows its text and unbinds, but does not finish. The screen waits
                    // for FINISH_IMPORT.
                    showMessage = true;
                    showAlertDialog = false;
                    unbindService();
                } else if (action
                        .equals(ImportFragment.INTENT_NOT_SUPPORT_BLUETOOTH)) {
                    showMessage = true;
                    showAlertDialog = true;
                } else if (action
                        .equals(ImportFragment.INTENT_READY_START_IMPORT)) {
                    showMessage = true;
                    showAlertDialog = false;
                } else if (action.equals(ImportFragment.INTENT_CONNECTING_METER)) {
                    showMessage = true;
                    showAlertDialog = false;
                } else if (action
                        .equals(ImportFragment.INTENT_CONNECT_METER_SUCCESS)) {
                    showMessage = true;
                    showAlertDialog = false;
                } else if (action.equals(ImportFragment.INTENT_IMPORTING)) {
                    showMessage = true;
                    showAlertDialog = false;
                } else if (action.equals(ImportFragment.INTENT_FINISH_IMPORT)) {
                    // Finish hides the text, unbinds and hands control to the host. callFinish
                    // takes precedence over the alert flag below.
                    showMessage = false;
                    showAlertDialog = false;
                    unbindService();
                    callFinish = true;
                }

                // The text is set even when it is about to be hidden, so the label always holds
                // the latest message.
                mProcessDescription.setText(message);

                if (showMessage) {
                    if (mProcessDescription.getVisibility() != View.VISIBLE) {
                        mProcessDescription.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (mProcessDescription.getVisibility() != View.INVISIBLE) {
                        mProcessDescription.setVisibility(View.INVISIBLE);
                    }
                }

                // Example: INTENT_COMMUICATION_TIMEOUT sets showMessage and showAlertDialog and
                // unbinds. It then reaches showAlertDialog here, which stops the spinner and hides
                // the text that was just made visible.
                if (callFinish) {
                    // 停止匯入
                    mCallBack.onImportFinished();
                } else if (showAlertDialog) {
                    // 顯示訊息, 停止匯入
                    showAlertDialog(message);
                }
            }
        }

    }
}
