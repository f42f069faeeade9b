/*
 * Displays the saved life goal: its creation date, and a target text that a toggle button expands
 * from the title alone to the title plus its implementation plan. The fields start from Appdata's
 * master-plan values. A broadcast receiver, registered in onCreate and released in onDestroy,
 * refreshes them after a successful edit. doNext opens ModifyMasterPlanActivity with the current
 * values, and doBefore just closes.
 */
package com.dornevel.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dornevel.appData.Appdata;
import com.dornevel.unity.Helper;

public class MasterPlanActivity extends Activity {

	private TextView m_daysTipView;
	private TextView m_targetTextView;
	private Button m_btnShowDetail;
	private String m_title;
	private String m_content;
	private String m_type;
	private String m_createTime;
	/*
	 * 接收的通知：修改人生目标成功
	 * */
	private BroadcastReceiver br = new BroadcastReceiver(){
		// Copies the edited values from the broadcast extras; a broadcast without extras is
		// ignored. initData toggles the detail view once and the explicit showDetail toggles it
		// back, so the expanded or collapsed state is kept while the text is rebuilt.
		public void onReceive(Context context, Intent intent) {
			Bundle bd = intent.getExtras();
			if(bd != null){
				m_title = bd.getString("title");
				m_content = bd.getString("content");
				m_type = bd.getString("type");
				m_createTime = bd.getString("create_time");
				initData();
				showDetail(null);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.master_plan_detail);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title);
		m_daysTipView = (TextView)findViewById(R.id.textViewDaysTip);
		m_targetTextView = (TextView)findViewById(R.id.targetTextView);
		Button btnBefore = (Button)findViewById(R.id.btn_before);
		btnBefore.setVisibility(View.VISIBLE);
		ImageButton btnNext = (ImageButton)findViewById(R.id.ibtn_next);
		btnNext.setImageResource(R.drawable.plan_settings);
		btnNext.setContentDescription(getString(R.string.modifylifetarget));
		btnNext.setVisibility(View.VISIBLE);
		m_btnShowDetail = (Button)findViewById(R.id.btn_showMore);
		((TextView)findViewById(R.id.app_title)).setText(R.string.lifetarget);

		m_title = Appdata.getInstance().getMasterPlanValue("title");
		m_content = Appdata.getInstance().getMasterPlanValue("content");
		m_type = Appdata.getInstance().getMasterPlanValue("type");
		m_createTime = Appdata.getInstance().getMasterPlanValue("create_time");
		// initData runs showDetail, so the first display follows the button's initial label: "∨"
		// leads to the expanded view and "∧" to the collapsed one.
		initData();

		// The action string must match the one the editor broadcasts. This registration is paired
		// with the unregister in onDestroy.
		registerReceiver(br, new IntentFilter("com.dornevel.app.action.modifymasterplansucceed"));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(br);
	}

	/**
	 * Chooses by the button's current label: "∨" means collapsed, so it expands, unescaping the
	 * content through outToTextArea; "∧" collapses back to the title. Any other label changes
	 * nothing. v is not read, so callers pass null.
	 */
	public void showDetail(View v)
	{
		String str = m_btnShowDetail.getText().toString();
		String toShow = "∨";
		String toHide = "∧";
		if(str.equals(toShow))
		{
			m_targetTextView.setText(m_title
					+ "\n实施方案：\n" + Helper.outToTextArea(m_content));
			m_btnShowDetail.setText(toHide);
		}else if(str.equals(toHide))
		{
			m_targetTextView.setText(m_title);
			m_btnShowDetail.setText(toShow);
		}
	}

	/**
	 * SmartText with 10 and false keeps only the first ten characters, e.g. a "yyyy-MM-dd HH:mm"
	 * stamp shrinks to its date part. A null time shows as "".
	 */
	void initData()
	{
		//日期
		m_daysTipView.setText(Helper.SmartText(m_createTime, 10, false));
		showDetail(null);
	}

	public void doNext(View v)
	{
		Intent intent = new Intent(this, ModifyMasterPlanActivity.class);
		// Sends the current title, content and type with bModify set to true; create_time is not
		// sent.
		intent.putExtra("bModify", true);
		intent.putExtra("title", m_title);
		intent.putExtra("content", m_content);
		intent.putExtra("type", m_type);
		startActivity(intent);
	}

	public void doBefore(View v)
	{
		finish();
	}
}
