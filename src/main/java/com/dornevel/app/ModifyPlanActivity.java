/*
 * Creates the user's current plan, or edits the one cached in Appdata, with the mode chosen in
 * onCreate by hasPlan(). Edit mode prefills from the cached plan and posts to /api/plan/modify,
 * while create mode starts today, takes its default end date from Helper.getToDay(21) and posts to
 * /api/plan/create. checkEndDate keeps the end date from falling before today and the start-to-end
 * span inside Constant.MIN_PLAN_DAY..MAX_PLAN_DAY: it warns on each picker change, and resets the
 * picker only when doNext calls it with forceUpdate. After a code 1 reply doNext updates the
 * Appdata plan cache, broadcasts the result and closes. m_strStartTime, m_strEndTime, m_strTarget
 * and m_bModify carry values between these steps.
 */
package com.dornevel.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dornevel.appData.Appdata;
import com.dornevel.unity.Constant;
import com.dornevel.unity.Helper;
import com.dornevel.unity.HttpUtilService;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPlanActivity extends DSActivity {
	
	private EditText m_etDesc;
	private EditText m_etTarget;
	private TextView m_tvStartTime;
	private DatePicker m_endDatePicker;
	
	private Button m_btn_close ; 

	/**
	 * Start and end are date strings; the start must be at least ten characters long because
	 * onCreate shows only its first ten.
	 */
	private String m_strStartTime = "";
	private String m_strEndTime = "";
	private String m_strTarget = "";
	
	//计划修改，或者新建计划标示
	private boolean m_bModify = true;
	
	private String m_url = "";
	
	/**
	 * Checked means public, sent as type "1".
	 */
	private CheckBox m_cbtn_public=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.modify_plan);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title);

		Button btnBefore = (Button) findViewById(R.id.btn_before);
		btnBefore.setVisibility(View.VISIBLE);
		Button btnNext = (Button) findViewById(R.id.btn_next);
		btnNext.setVisibility(View.VISIBLE);
		btnNext.setText(R.string.save);
		TextView textview = (TextView) findViewById(R.id.app_title);
		textview.setText(R.string.modifyPlan);

		m_etDesc = (EditText)findViewById(R.id.etDesc);
		m_etTarget = (EditText)findViewById(R.id.etTarget);
		m_tvStartTime = (TextView)findViewById(R.id.tvStartTime);
		
		m_etDesc.setFilters(Helper.getInputFilter(Constant.MAX_PLAN_CONTENT));
		m_cbtn_public = (CheckBox)findViewById(R.id.cbtn_public);

		m_endDatePicker = (DatePicker) findViewById(R.id.datePickerEndTime);
	
		m_btn_close = (Button)findViewById(R.id.btn_close);
		
		// Edit mode when Appdata holds a plan, create mode otherwise; each branch sets m_url,
		// m_bModify and the close button to match.
		if(Appdata.getInstance().hasPlan()) {
			m_etTarget.setText(Appdata.getInstance().getCurPlanName());
			
			m_strStartTime = Appdata.getInstance().getPlanValue("begin_time");
			m_tvStartTime.setText(m_strStartTime.substring(0,10));
			
			String endTime = Appdata.getInstance().getPlanValue("end_time");
			// Calendar months are zero-based, the same as DatePicker.init expects, so the month
			// needs no adjustment here.
			Calendar c = Helper.getCalendar(endTime);
			m_endDatePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
					c.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {

						@Override
						public void onDateChanged(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							// With forceUpdate false, scrolling the picker only shows warnings and
							// never moves it back.
							checkEndDate(year, monthOfYear, dayOfMonth, false);
						}
					});
			
				
			m_etDesc.setText(Helper.outToTextArea(Appdata.getInstance().getPlanValue("content")));
			if(Appdata.getInstance().getPlanValue("type").equals("1"))
				m_cbtn_public.setChecked(true);
			else
				m_cbtn_public.setChecked(false);
			
			//修改规划
			m_url = "/api/plan/modify";
			m_bModify = true;
			
			// The close button is shown only when a plan already exists to close.
			m_btn_close.setVisibility(View.VISIBLE);
		}
		else {
			m_bModify = false;
			btnNext.setText(R.string.create);
			m_url = "/api/plan/create";
			
			m_strStartTime = Helper.getCurDay();
			m_tvStartTime.setText(m_strStartTime.substring(0,10));

			String endTime = Helper.getToDay(21);
			Calendar c = Helper.getCalendar(endTime);
			m_endDatePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
					c.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {

						@Override
						public void onDateChanged(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							checkEndDate(year, monthOfYear, dayOfMonth, false);
						}
					});
			
			// Hidden in create mode, where there is no existing plan to close.
			m_btn_close.setVisibility(View.GONE);

		}
	}
	
	/**
	 * Returns true only when the picked end date is not before today and the span from
	 * m_strStartTime to that date lies inside the plan bounds, both bounds included. It always
	 * stores the picked date in m_strEndTime, even when rejected, because the picker passes
	 * zero-based months: picking March gives monthOfYear 2, which is sent to timeToString as 3.
	 * With forceUpdate it moves the picker to today or to the nearest bound.
	 */
	private boolean checkEndDate(int year, int monthOfYear, int dayOfMonth, boolean forceUpdate) {
		boolean bRet = false;
		m_strEndTime = Helper.timeToString(year, monthOfYear + 1, dayOfMonth);

		// A negative getDiffDays(today, end) is treated as an end date before today.
		if(Helper.getDiffDays(Helper.getCurDay(), m_strEndTime)<0) {
			Calendar cToDay = Calendar.getInstance();
			if(forceUpdate)
				m_endDatePicker.updateDate(cToDay.get(Calendar.YEAR), cToDay.get(Calendar.MONTH),
						cToDay.get(Calendar.DAY_OF_MONTH));
			Toast.makeText(this, "亲，结束日期要在当前日期之后哦", Toast.LENGTH_LONG).show();
		}
		else {
			// The span is counted from the plan's start, which in edit mode is the cached
			// begin_time, not today.
			long interval = Helper.getDiffDays(m_strStartTime, m_strEndTime);
			if (interval < Constant.MIN_PLAN_DAY || interval > Constant.MAX_PLAN_DAY) {
				Toast.makeText(this, "亲，当前规划时间必须在2~60天之间", Toast.LENGTH_LONG).show();
				if(interval < Constant.MIN_PLAN_DAY) {
					// The snap target comes from Helper.getToDay with the bound's day count, so it
					// is counted from today, not from m_strStartTime.
					Calendar cToDay = Helper.getCalendar(Helper.getToDay(Constant.MIN_PLAN_DAY));

					if(forceUpdate)
						m_endDatePicker.updateDate(cToDay.get(Calendar.YEAR), cToDay.get(Calendar.MONTH),
								cToDay.get(Calendar.DAY_OF_MONTH));
				}
				else {
					Calendar cToDay = Helper.getCalendar(Helper.getToDay(Constant.MAX_PLAN_DAY));

					if(forceUpdate)
						m_endDatePicker.updateDate(cToDay.get(Calendar.YEAR), cToDay.get(Calendar.MONTH),
							cToDay.get(Calendar.DAY_OF_MONTH));
				}
			}
			else
				bRet = true;
		}
		
		return bRet;
	}
	
	public void doBefore(View v) {
		Helper.HideIME(getWindow(),this);
		this.finish();
	}
	
	public void close(View v) {
		Helper.HideIME(getWindow(),this);
		// Opens the close-plan screen and finishes this one, so back does not return to this form.
		Intent intent = new Intent(this, ClosePlanActivity.class);
		this.startActivity(intent);
		finish();
	}
	
	public void doNext(View v) {
		String strDesc = m_etDesc.getText().toString();
		m_strTarget = m_etTarget.getText().toString();
		String strErrTip = null;

		// （结束时间大于当前时间);2-60天
		if (checkEndDate(m_endDatePicker.getYear(),
				m_endDatePicker.getMonth(),
				m_endDatePicker.getDayOfMonth(), true)) {
			
			// The text is converted to HTML and trimmed before the empty checks, so a description
			// of only spaces becomes empty and is rejected.
			strDesc = Helper.outToHTML(strDesc).trim();
			m_strTarget = Helper.outToHTML(m_strTarget).trim();

			if (strDesc == null
					|| strDesc.length() == 0)
				strErrTip = "实施步骤字符串不合法";
			else if (m_strTarget == null || m_strTarget.length()==0)
				strErrTip = "目标字符串不合法";
			
			if(strErrTip!=null) {
				Toast ta = Toast.makeText(this,	strErrTip, Toast.LENGTH_LONG);
				ta.show();
			}
			else {
				Helper.HideIME(getWindow(),this);
				final ProgressDialog progressDialog = ProgressDialog.show(this, null, "亲，稍等片刻哦...", true, false);
		        progressDialog.setCancelable(true);
		        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				
				// 更新服务器端数据
				HttpUtilService httpService = new HttpUtilService(Appdata.getInstance().getToken());
				Map<String, String> params = new HashMap<String, String>();
				
				String strType;
				if(m_cbtn_public.isChecked())
					strType = "1";
				else
					strType = "0";
				// The two endpoints take different parameter names. The edit call also identifies
				// the plan by the cached jid and id values.
				if(m_bModify) {
					params.put("content", strDesc);
					params.put("title", m_strTarget);
					params.put("tag", "");
					params.put("type", strType);
					params.put("end_time", m_strEndTime);
					params.put("jid", Appdata.getInstance().getPlanValue("jid"));
					params.put("id", Appdata.getInstance().getPlanValue("id"));
				}
				else {
					params.put("target", m_strTarget);
					params.put("desc", Helper.outToHTML(strDesc));
					params.put("endTime", m_strEndTime);
					params.put("public", strType);
				}
				
				// Final copy of the type so the anonymous callback can read it.
				final String s = strType;
				httpService.AsynPost(new HttpUtilService.CallbackListener() {
					@Override
					public void callback(String result) {
						progressDialog.dismiss();
						JSONObject obj = null;
						try {
							obj = new JSONObject(result);
							int code = obj.getInt("code");
							if(code == 1) {
								// m_bModify was fixed in onCreate, so the callback follows the
								// same branch that built the params.
								if(m_bModify) {
									Appdata.getInstance().setPlanValue("type", s);
									// The cache and the broadcast get the description as raw field
									// text read when the reply arrives, not the HTML-converted
									// text that was posted.
									Appdata.getInstance().setPlanValue("content", m_etDesc.getText().toString());
									Appdata.getInstance().setPlanValue("title", m_strTarget);
									Appdata.getInstance().setPlanValue("end_time", m_strEndTime);
									Appdata.getInstance().setPlanValue("real_end_time", m_strEndTime);
									// The end date is stored both as end_time and as
									// real_end_time, and the cached leave days are cleared after
									// the edit.
									Appdata.getInstance().clearLeaveDays();
									
									Toast.makeText(ModifyPlanActivity.this,"操作成功", Toast.LENGTH_LONG).show();
									Intent intent = new Intent("com.dornevel.app.action.modifyplansucceed");
									intent.putExtra("content", m_etDesc.getText().toString());
									intent.putExtra("type", s);
									intent.putExtra("title", m_strTarget);
									intent.putExtra("id", Appdata.getInstance().getPlanValue("id"));
									ModifyPlanActivity.this.sendBroadcast(intent);
								}
								else {
									Intent intent = new Intent("com.dornevel.app.action.createplansucceed");
									// optJSONObject returns null when "data" is not an object,
									// while getString throws if "data" is missing, which lands in
									// the catch.
									JSONObject objPlan = obj.optJSONObject("data");
									
									String strDataObj = obj.getString("data");
									intent.putExtra("obj",strDataObj );
						    		intent.putExtra("bModify", false);
						    		// The plan is cached only when data is non-empty and not the
						    		// string "false"; the broadcast is sent either way, carrying
						    		// the raw data string.
						    		if(!strDataObj.equals("false") && strDataObj.length()>0)  {
						    			Appdata.getInstance().setPlanData(objPlan);
						    			Appdata.getInstance().storePlanData(objPlan);
						    		}
									
									ModifyPlanActivity.this.sendBroadcast(intent);
						    		
						    		Toast.makeText(ModifyPlanActivity.this,"创建成功", Toast.LENGTH_LONG).show();
								}
								
					    		// Reached on both success paths, so the screen closes after either
					    		// an edit or a creation.
					    		ModifyPlanActivity.this.finish();
							}
							else {
								Toast ta = Toast.makeText(ModifyPlanActivity.this,"操作失败："+code, Toast.LENGTH_LONG);
					    		ta.show();
							}
						} catch (JSONException e) {
					    	e.printStackTrace();
					    	// An unparsable reply or one without "code" is shown as raw text and
					    	// the form stays open.
					    	Toast toast = Toast.makeText(ModifyPlanActivity.this, result, Toast.LENGTH_LONG);
					    	toast.show();
						}
					 }
					
				 }, m_url,params);
			}

		}

	} 
}
