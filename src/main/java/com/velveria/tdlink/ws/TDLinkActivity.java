package com.velveria.tdlink.ws;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.velveria.tdlink.ws.fragment.EmptyFragment;
import com.velveria.tdlink.ws.fragment.NoDataFragment;

/**
 * The app's start: the four tabs Data, History, Target and Setting.
 */
public class TDLinkActivity extends FragmentActivity {

	public static final String TAB_DATA = "TAB_DATA";
	public static final String TAB_HISTORY = "TAB_HISTORY";
	public static final String TAB_TARGET = "TAB_TARGET";
	public static final String TAB_SETTING = "TAB_SETTING";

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
