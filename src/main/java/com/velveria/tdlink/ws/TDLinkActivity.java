package com.velveria.tdlink.ws;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.velveria.interfaces.OnManualImportClickListener;
import com.velveria.tdlink.ws.fragment.EmptyFragment;
import com.velveria.tdlink.ws.fragment.NoDataFragment;
import com.velveria.tdlink.ws.util.ServiceUtils;

/**
 * The app's start: the four tabs Data, History, Target and Setting.
 */
public class TDLinkActivity extends FragmentActivity implements OnManualImportClickListener {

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

	private FragmentTabHost mTabHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		addTab(TAB_DATA, R.string.tab_data, R.drawable.tab_data, NoDataFragment.class);
		addTab(TAB_HISTORY, R.string.tab_history, R.drawable.tab_history, EmptyFragment.class);
		addTab(TAB_TARGET, R.string.tab_target, R.drawable.tab_target, EmptyFragment.class);
		addTab(TAB_SETTING, R.string.tab_setting, R.drawable.tab_setting, EmptyFragment.class);
		onBackFromImport(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		onBackFromImport(intent);
	}

	/**
	 * Back from ImportActivity, the Data tab shows the readings.
	 */
	private void onBackFromImport(Intent intent) {
		if (intent.getBooleanExtra("BACK_FROM_IMPORT_ACTIVITY", false)) {
			mTabHost.setCurrentTabByTag(TAB_DATA);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		sOnResume = true;
		ServiceUtils.startService(this, MonitorMeterConnectionService.class);
	}

	@Override
	protected void onStop() {
		super.onStop();
		sOnResume = false;
	}

	/**
	 * Imports the readings of the paired meter at this address.
	 */
	@Override
	public void OnManualImportClicked(String macAddress) {
		Intent intent = new Intent(this, ImportActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		intent.putExtra("METER_MAC_ADDRESS", macAddress);
		intent.putExtra("START_IMPORT_BY_LISTEN_MODE", false);
		intent.putExtra("BLE_MODE", false);
		intent.putExtra("BLUETOOTH_STACK_FAIL", false);
		intent.putExtra("IS_KNV", false);
		startActivity(intent);
	}

	private void addTab(String tag, int titleId, int iconId, Class<?> fragmentClass) {
		View indicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null);
		((TextView) indicator.findViewById(R.id.title)).setText(titleId);
		indicator.findViewById(R.id.icon).setBackgroundResource(iconId);
		mTabHost.addTab(mTabHost.newTabSpec(tag).setIndicator(indicator), fragmentClass, null);
	}

	public TabHost getTabBar() {
		return mTabHost;
	}
}
