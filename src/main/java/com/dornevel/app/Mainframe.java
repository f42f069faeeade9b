/*
 * Hosts four tabs, sign, plan list, random plans and settings, each running the activity its
 * intent names. The plan-list and random-plan tabs each request their data by broadcast the first
 * time they are selected during this activity's life. The plan-list request is skipped when
 * Appdata already has that data. When Appdata.hasGuide() is false, the guide activity is started
 * on top.
 */
package com.dornevel.app;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.dornevel.appData.Appdata;

@SuppressWarnings("deprecation")
public class Mainframe extends TabActivity {
	/**
	 * Set on the first visit to the matching tab, so later visits send no broadcast.
	 */
	private boolean m_bPlanList = false;
	private boolean m_bRandPlan = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainframe);
		TabHost tabHost = getTabHost();
		//签到页的动作，SignActivity.onTouch会读取
		Intent sign = new Intent(this, SignActivity.class);
		sign.setAction(Intent.ACTION_MAIN);
		addTab(tabHost, "sign", R.string.sign, sign);
		addTab(tabHost, "planlist", R.string.planlist, new Intent(this, PlanListActivity.class));
		addTab(tabHost, "planrand", R.string.planrand, new Intent(this, RandPlanActivity.class));
		addTab(tabHost, "setting", R.string.setting, new Intent(this, SettingActivity.class));

		// Attached after the tabs are added, so the tab that is current at start does not fire it.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				//第一次显示时获取列表
				if(tabId.equals("planlist") && !m_bPlanList){
					m_bPlanList = true;
					if(!Appdata.getInstance().isGetPlanListData())
						sendBroadcast(new Intent("com.dornevel.app.action.getplanlist"));
				}else if(tabId.equals("planrand") && !m_bRandPlan){
					m_bRandPlan = true;
					// Sent on the first visit whatever Appdata holds, unlike the plan-list
					// request.
					sendBroadcast(new Intent("com.dornevel.app.action.getrandplanlist"));
				}
			}
		});

		if(!Appdata.getInstance().hasGuide()){
			Intent guide = new Intent(this, GuideActivity.class);
			startActivity(guide);
		}
	}

	private void addTab(TabHost tabHost, String tag, int name, Intent intent) {
		// Each tab gets its own inflated indicator view, with no parent, since the TabHost
		// attaches it.
		View v = LayoutInflater.from(this).inflate(R.layout.tabwidget, null);
		((TextView)v.findViewById(R.id.tab_name)).setText(name);
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(v).setContent(intent));
	}
}
