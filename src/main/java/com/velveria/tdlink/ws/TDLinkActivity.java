/*
 * Main screen with four tabs. showTab swaps a fresh fragment into realtabcontent, while each
 * TabHost tab content is only a blank View. Tab switches and Back both pass through askToLeave, so
 * the Setting and Target fragments can prompt first. The activity also shows the first-run wizard
 * and runs ProcessDemo in demo mode. It reacts to a return from ImportActivity in both onCreate
 * and onNewIntent, and opens the landscape chart when the device is turned. Each resume starts
 * MonitorMeterConnectionService.
 */
package com.velveria.tdlink.ws;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.velveria.interfaces.OnManualImportClickListener;
import com.velveria.interfaces.StartDialogFragmentListener;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeasurementType;
import com.velveria.tdlink.ws.constant.PreferenceDefaultValue;
import com.velveria.tdlink.ws.constant.TDLinkEnum;
import com.velveria.tdlink.ws.fragment.DataFragment;
import com.velveria.tdlink.ws.fragment.DataPager;
import com.velveria.tdlink.ws.fragment.HistoryFragment;
import com.velveria.tdlink.ws.fragment.HistoryLandFragment;
import com.velveria.tdlink.ws.fragment.NoDataFragment;
import com.velveria.tdlink.ws.fragment.SettingFragment;
import com.velveria.tdlink.ws.fragment.StartDialogFragment;
import com.velveria.tdlink.ws.fragment.TargetFragment;
import com.velveria.tdlink.ws.service.DataService;
import com.velveria.tdlink.ws.service.SettingService;
import com.velveria.tdlink.ws.util.DbHelper;
import com.velveria.tdlink.ws.util.GuiUtils;
import com.velveria.tdlink.ws.util.ServiceUtils;
import com.velveria.tdlink.ws.util.SharePreferencesUtils;

/**
 * The app's start: the four tabs Data, History, Target and Setting.
 */
public class TDLinkActivity extends FragmentActivity implements OnManualImportClickListener,
		TabHost.OnTabChangeListener, StartDialogFragmentListener {

	/**
	 * These tags name both the TabHost specs and the fragment tags; Setting uses
	 * SettingFragment.TAG instead.
	 */
	public static final String TAB_DATA = "TAB_DATA";
	public static final String TAB_HISTORY = "TAB_HISTORY";
	public static final String TAB_TARGET = "TAB_TARGET";
	public static final String TAB_SETTING = "TAB_SETTING";

	/**
	 * True while the activity is resumed; the meter monitor listens only then.
	 */
	public static boolean sOnResume = false;
	/**
	 * Set when a manual import found Bluetooth off and asked for it to be turned on.
	 */
	public static boolean sCallFromManualImportEnabledBtRequest = false;
	/**
	 * Whether the swipe tip (actionsheet1) may show on the Data tab's newest reading.
	 */
	public static boolean canSwipeTip = true;

	private static final String[] SCAN_PERMISSIONS = { Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT };
	private static final String START_DIALOG = "StartDialogFragment";

	/**
	 * 0 until the scan permissions are checked, then 1 when they were requested, 2 when granted.
	 */
	public int needRequestPermission = 0;

	private TabHost mTabHost;
	private ProcessDemo mProcessDemo;
	/**
	 * The tab whose fragment is in realtabcontent.
	 */
	private String mShownTab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		// Required before addTab when the TabHost is not inside a TabActivity.
		mTabHost.setup();
		addTab(TAB_DATA, R.string.tab_data, R.drawable.tab_data);
		addTab(TAB_HISTORY, R.string.tab_history, R.drawable.tab_history);
		addTab(TAB_TARGET, R.string.tab_target, R.drawable.tab_target);
		addTab(TAB_SETTING, R.string.tab_setting, R.drawable.tab_setting);
		// Added after the tabs, so adding them fires no onTabChanged; showTab puts the Data
		// fragment in directly.
		mTabHost.setOnTabChangedListener(this);
		showTab(TAB_DATA);
		// Covers a cold launch from ImportActivity; onNewIntent covers an activity that is already
		// running.
		onBackFromImport(getIntent());
		// Shown last, so the wizard sits over the tab that was just placed.
		showStartDialog();
	}

	/**
	 * Turned to landscape on the Data tab, or on the History tab with a past target that has
	 * readings selected, the history chart shows over it; back in portrait it closes itself.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Fragment shown = getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
				&& (shown instanceof DataPager || shown instanceof HistoryFragment && hasReadings((HistoryFragment) shown))
				&& getSupportFragmentManager().findFragmentByTag(HistoryLandFragment.TAG) == null) {
			HistoryLandFragment.newInstance(shown).show(getSupportFragmentManager(), HistoryLandFragment.TAG);
		}
	}

	/**
	 * Whether the History tab's selected row is a past target with readings; the list starts at
	 * the second target.
	 */
	private static boolean hasReadings(HistoryFragment history) {
		// Example: selected row 0 checks getRecordsList index 1. An index past the list's end
		// gives false.
		int target = history.getAdapter().getSelPos() + 1;
		return target < history.getRecordsList().size() && !history.getRecordsList().get(target).isEmpty();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only created when a tab was shown in demo mode.
		if (mProcessDemo != null) {
			mProcessDemo.stopProcessDemo();
		}
	}

	/**
	 * The first-run wizard shows while NEED_INIT is set, and can't be left before Done.
	 */
	private void showStartDialog() {
		boolean needInit = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
				this, "NEED_INIT", PreferenceDefaultValue.NEED_INIT).toString());
		// The fragment manager restores the dialog after recreation, so the tag check avoids
		// showing a second one.
		if (needInit && getSupportFragmentManager().findFragmentByTag(START_DIALOG) == null) {
			StartDialogFragment dialog = StartDialogFragment.newInstance(this);
			dialog.setCancelable(false);
			dialog.show(getSupportFragmentManager(), START_DIALOG);
		}
	}

	@Override
	public void onSettingCompleted() {
		SharePreferencesUtils.setValueToSharedPreferences(this, "NEED_INIT", false);
		GuiUtils.dismissDialogFragment(getSupportFragmentManager(), START_DIALOG);
		// Rebuilds the current tab once the wizard is dismissed.
		showTab(mShownTab);
	}

	/**
	 * After a factory reset the first-run wizard is due again.
	 */
	public void ReShowStartDialog() {
		SharePreferencesUtils.setValueToSharedPreferences(this, "NEED_INIT", true);
		showStartDialog();
	}

	/**
	 * ProcessDemo has created the demo data: the tab shows it.
	 */
	public void afterUpdatedDemoData() {
		showTab(mShownTab);
	}

	@Override
	public void onTabChanged(String tabId) {
		// askToLeave resets the bar to mShownTab, which fires this listener again; the equals
		// check makes that call do nothing.
		if (!tabId.equals(mShownTab) && askToLeave(TDLinkEnum.LeavePageState.Tab, tabId)) {
			showTab(tabId);
		}
	}

	@Override
	public void onBackPressed() {
		if (askToLeave(TDLinkEnum.LeavePageState.Back, null)) {
			super.onBackPressed();
		}
	}

	/**
	 * The Setting and Target tabs are asked before they are left, unless their own prompt is
	 * switching the tab: they may prompt to save, and switch the tab themselves once answered.
	 * False while they ask, and for a tab switch, which they carry out.
	 */
	private boolean askToLeave(TDLinkEnum.LeavePageState state, Object param) {
		Fragment shown = getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
		boolean isTab = state == TDLinkEnum.LeavePageState.Tab;
		if (shown instanceof SettingFragment && !((SettingFragment) shown).mAfterShowAlertDialogFlag) {
			if (isTab) {
				// Moves the bar back at once; the shown fragment switches tabs itself after its
				// prompt is answered.
				mTabHost.setCurrentTabByTag(mShownTab);
			}
			// While the fragment's own prompt is switching tabs (mAfterShowAlertDialogFlag set),
			// neither branch runs, so the method returns true and onTabChanged shows the new tab.
			return ((SettingFragment) shown).onBackPressed(state, param) && !isTab;
		}
		if (shown instanceof TargetFragment && !((TargetFragment) shown).mAfterShowAlertDialogFlag) {
			if (isTab) {
				mTabHost.setCurrentTabByTag(mShownTab);
			}
			return ((TargetFragment) shown).onBackPressed(state, param) && !isTab;
		}
		return true;
	}

	public void changeTab(String tag) {
		mTabHost.setCurrentTabByTag(tag);
	}

	/**
	 * Whether the permissions that the Bluetooth LE scan needs are granted.
	 */
	public boolean checkPermissions() {
		for (String permission : SCAN_PERMISSIONS) {
			// A single missing permission makes the whole check false.
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	public void requestPermissions() {
		// Request code 1.
		requestPermissions(SCAN_PERMISSIONS, 1);
	}

	/**
	 * Puts a new fragment of this tab in realtabcontent. In demo mode the demo data is created
	 * first, once, in the background; until it is, the History and Target tabs, which need its
	 * targets, stay empty, and afterUpdatedDemoData puts them in.
	 */
	private void showTab(String tag) {
		// Set even when returning early below, so afterUpdatedDemoData rebuilds the tab that was
		// asked for.
		mShownTab = tag;
		boolean isDemo = Boolean.valueOf(
				SharePreferencesUtils.getValueFromSharedPreferences(this, "DEMO_MODE", false).toString());
		if (isDemo) {
			if (mProcessDemo == null) {
				mProcessDemo = new ProcessDemo(this);
			}
			mProcessDemo.startProcessDemo();
			if (!SettingService.isCreatedDemo(this) && (TAB_HISTORY.equals(tag) || TAB_TARGET.equals(tag))) {
				Fragment shown = getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
				if (shown != null) {
					// Leaves the content area empty until the demo data exists.
					getSupportFragmentManager().beginTransaction().remove(shown).commit();
				}
				return;
			}
		}
		Fragment fragment;
		String fragmentTag = tag;
		if (TAB_DATA.equals(tag)) {
			SQLiteDatabase db = DbHelper.getDbHelper(this).openDb();
			// DataPager only when at least one body-weight reading exists in the current mode;
			// otherwise NoDataFragment.
			fragment = DataService.newInstance(db, isDemo)
					.findMedicalRecordCountByMeasureType(MeasurementType.BodyWeight, isDemo) > 0
							? DataPager.newInstance() : new NoDataFragment();
		} else if (TAB_HISTORY.equals(tag)) {
			fragment = HistoryFragment.newInstance(0, 0);
		} else if (TAB_TARGET.equals(tag)) {
			fragment = TargetFragment.newInstance();
		} else {
			fragment = SettingFragment.newInstance();
			fragmentTag = SettingFragment.TAG;
		}
		// Replace always installs a fresh fragment, so a tab keeps no state across switches.
		getSupportFragmentManager().beginTransaction().replace(R.id.realtabcontent, fragment, fragmentTag).commit();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Lets later getIntent calls see this intent rather than the one that launched the
		// activity.
		setIntent(intent);
		onBackFromImport(intent);
	}

	/**
	 * Back from ImportActivity, the Data tab shows the readings afresh, on the newest one, and
	 * checks it against the target and the profile.
	 */
	private void onBackFromImport(Intent intent) {
		if (intent.getBooleanExtra("BACK_FROM_IMPORT_ACTIVITY", false)) {
			// A static flag that DataFragment reads.
			DataFragment.BackFromImport = true;
			canSwipeTip = true;
			// Selecting the tab that is already current fires no change, so the Data tab is
			// rebuilt directly. Any other tab goes through onTabChanged and may prompt first.
			if (TAB_DATA.equals(mShownTab)) {
				showTab(TAB_DATA);
			} else {
				mTabHost.setCurrentTabByTag(TAB_DATA);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		sOnResume = true;
		// Started on every resume.
		ServiceUtils.startService(this, MonitorMeterConnectionService.class);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cleared in onStop, not onPause, so it stays true while the activity is paused but still
		// visible.
		sOnResume = false;
	}

	/**
	 * Imports the readings of the paired meter at this address.
	 */
	@Override
	public void OnManualImportClicked(String macAddress) {
		Intent intent = new Intent(this, ImportActivity.class);
		// A manual import from here is always classic Bluetooth, not started by listen mode, and
		// not KNV.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		intent.putExtra("METER_MAC_ADDRESS", macAddress);
		intent.putExtra("START_IMPORT_BY_LISTEN_MODE", false);
		intent.putExtra("BLE_MODE", false);
		intent.putExtra("BLUETOOTH_STACK_FAIL", false);
		intent.putExtra("IS_KNV", false);
		startActivity(intent);
	}

	private void addTab(String tag, int titleId, int iconId) {
		View indicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null);
		((TextView) indicator.findViewById(R.id.title)).setText(titleId);
		indicator.findViewById(R.id.icon).setBackgroundResource(iconId);
		mTabHost.addTab(mTabHost.newTabSpec(tag).setIndicator(indicator).setContent(new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				// A blank placeholder; the real content is the fragment in realtabcontent.
				return new View(TDLinkActivity.this);
			}
		}));
	}

	public TabHost getTabBar() {
		return mTabHost;
	}

	public void setTabBarVisible(int visibility) {
		// Hides only the tab strip; the content area stays.
		mTabHost.getTabWidget().setVisibility(visibility);
	}
}
