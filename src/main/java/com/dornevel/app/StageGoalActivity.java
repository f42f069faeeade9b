/*
 * Shows one stage goal fetched from the server and lets the user expand its plan text, edit it, or
 * record a yes/no check-in. onCreate reads the goal id, registers a receiver, then broadcasts to
 * itself to trigger the fetch. The receiver fills m_planObj either from the get_stage_goal
 * response or from an edit-succeeded broadcast, and initData then redraws the date range and
 * title. doNext and Sign hand the stored fields or a result to other activities.
 */
package com.dornevel.app;

import android.app.Activity;
import android.app.ProgressDialog;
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
import android.widget.Toast;

import com.dornevel.appData.Appdata;
import com.dornevel.unity.Helper;
import com.dornevel.unity.HttpUtilService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StageGoalActivity extends Activity {

	private TextView m_daysTipView;
	private TextView m_targetTextView;
	private Button m_btnShowDetail;
	/**
	 * Null until the first fetch succeeds; showDetail, initData and doNext all read it.
	 */
	private Helper.SmartJSONObject m_planObj = null; 
	/**
	 * Goal id from the launching intent; it is posted as "id" on every fetch.
	 */
	private String m_id = null;
	/*
	 * 接收的通知有：
	 * 1、获取阶段目标详情
	 * 2、修改阶段目标成功
	 * */
	private BroadcastReceiver br = new BroadcastReceiver(){    
    	public void onReceive(Context context, Intent intent) {    
    		String action = intent.getAction();
    		// Fetch branch: posts the id and, on code 1, replaces m_planObj with the response's
    		// "data" object and redraws.
    		if(action.equals("com.dornevel.app.action.getstagegoaldetail")){
    			final ProgressDialog progressDialog = ProgressDialog.show(StageGoalActivity.this, null, "亲，稍等片刻哦...", true, false);
    			progressDialog.setCancelable(true);
    			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    			HttpUtilService httpService = new HttpUtilService(Appdata.getInstance().getToken());
    			// 用于POST到服务器的参数	
    			Map<String, String> params = new HashMap<String, String>();
    			params.put("id", m_id);	
    			httpService.AsynPost(new HttpUtilService.CallbackListener() {		
    				@Override			
    				public void callback(String result) {
    					progressDialog.dismiss();
    					try{				
    						JSONObject obj = new JSONObject(result);				
    						int code = obj.getInt("code");				
    						if(code == 1){					
    							//success
    							JSONObject objData = obj.getJSONObject("data");
    							m_planObj = new Helper.SmartJSONObject(objData);
    							initData();
    							Toast ta = Toast.makeText(StageGoalActivity.this, "获取成功", Toast.LENGTH_LONG);
    					    	ta.show();
    						}else{					
    							Toast ta = Toast.makeText(StageGoalActivity.this, "获取失败：" + code, Toast.LENGTH_LONG);
    					    	ta.show();
    						}			
    					}catch(JSONException e){				
    						e.printStackTrace();	
    						Toast toast = Toast.makeText(StageGoalActivity.this, result, Toast.LENGTH_LONG);
    				    	toast.show();
    					}
    				}
    			}, "/api/user/get_stage_goal", params);
    		}else if(action.equals("com.dornevel.app.action.modifystagegoalsucceed")){
    	        //get the new plan
    	        Bundle bd = intent.getExtras();
    	        if(bd != null){
    	        	// Overwrites the same six keys doNext hands to the edit screen, so the view
    	        	// updates without another request.
    	        	m_planObj.put("id", bd.getString("id"));
    	        	m_planObj.put("title", bd.getString("title"));
    	        	m_planObj.put("content", bd.getString("content"));
    	        	m_planObj.put("type", bd.getString("type"));
    	        	m_planObj.put("start_time", bd.getString("start_time"));
    	        	m_planObj.put("end_time", bd.getString("end_time"));
    	        	
    	        	// initData toggles the detail view once and showDetail toggles it again, so
    	        	// the expanded or collapsed state from before the edit is kept.
    	        	initData();
    	        	showDetail(null);
    	        }
    		}
    	}
    };  
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.stage_goal_detail);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title);
		m_daysTipView = (TextView)findViewById(R.id.textViewDaysTip);
		m_targetTextView = (TextView)findViewById(R.id.targetTextView);
		Button btnBefore = (Button)findViewById(R.id.btn_before);
		btnBefore.setVisibility(View.VISIBLE);
		ImageButton btnNext = (ImageButton)findViewById(R.id.ibtn_next);
		btnNext.setImageResource(R.drawable.plan_settings);
		btnNext.setContentDescription(getString(R.string.modifystage));
		btnNext.setVisibility(View.VISIBLE);
		m_btnShowDetail = (Button)findViewById(R.id.btn_showMore);
		//注册广播
		Intent intentFrom = getIntent();		
		Bundle bd = intentFrom.getExtras();
        if(bd != null){
        	m_id = bd.getString("id");
        }
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.dornevel.app.action.getstagegoaldetail");
		intentFilter.addAction("com.dornevel.app.action.modifystagegoalsucceed");
		// Registered before the broadcast below, so the receiver is already listening for the
		// first fetch request.
		registerReceiver(br, intentFilter);
		//第一次发送广播，获取阶段目标
		Intent intent = new Intent("com.dornevel.app.action.getstagegoaldetail");
		sendBroadcast(intent);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver registered in onCreate.
		unregisterReceiver(br);
	}
	
	public void showDetail(View v)
	{
		String str = m_btnShowDetail.getText().toString();
		String toShow = "∨";
		String toHide = "∧";
		// The button label is the state: "∨" expands to title plus plan text and switches the
		// label to "∧", "∧" collapses to the title; any other label changes nothing.
		if(str.equals(toShow))
		{	
			m_targetTextView.setText(m_planObj.getData("title")
					+ "\n实施方案：\n" + Helper.outToTextArea(m_planObj.getData("content")));
			m_btnShowDetail.setText(toHide);
		}else if(str.equals(toHide))
		{
			m_targetTextView.setText(m_planObj.getData("title"));
			m_btnShowDetail.setText(toShow);
		}
	}
	
	void initData()
	{
		// Only the first seven characters of each time are shown, so a value laid out
		// year-dash-month-dash-day shows year and month.
		String startTime = m_planObj.getData("start_time");	
		String endTime = m_planObj.getData("end_time");
		((TextView)findViewById(R.id.app_title)).setText(R.string.stage);
		//日期（只显示年月）
		String timeDistance = startTime.substring(0, 7) + "~" + endTime.substring(0, 7);
		m_daysTipView.setText(timeDistance);
	    // Each call flips the expanded state, so a fresh load that starts on "∨" ends expanded.
	    showDetail(null);
	}
	
	public void doNext(View v)
	{
		Intent intent = new Intent(this, ModifyStageGoalActivity.class);
		// bModify tells the edit screen it is changing this goal; the six fields are passed as
		// stored.
		intent.putExtra("bModify", true);
		intent.putExtra("id", m_planObj.getData("id"));
		intent.putExtra("title", m_planObj.getData("title"));
		intent.putExtra("content", m_planObj.getData("content"));
		intent.putExtra("type", m_planObj.getData("type"));
		intent.putExtra("start_time", m_planObj.getData("start_time"));
		intent.putExtra("end_time", m_planObj.getData("end_time"));
		startActivity(intent);
	}
	
	public void doBefore(View v)
	{
		finish();
	}
	
	public void Sign(View v)
	{
		int result = 1;
		// The no button records 0 and any other button 1; no token is passed, so
		// SignCommitActivity uses Appdata's.
		if(v.getId() == R.id.btn_no)
			result = 0;
		
		Intent commitPannel = new Intent(this, SignCommitActivity.class);
		commitPannel.putExtra("result", result);
		startActivity(commitPannel);
	}
}
