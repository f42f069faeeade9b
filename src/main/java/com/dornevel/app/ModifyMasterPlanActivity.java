/*
 * Creates or edits a long-term plan made of a title, a description and a public flag, with the
 * bModify extra choosing the mode and the endpoint. onCreate fills the form and sets m_url. save
 * runs checkDataValid, which copies the fields into m_title, m_content and m_type, then posts
 * those values. On a code 1 reply the same values are broadcast with the modifymasterplansucceed
 * action so listening screens can update, and the activity closes.
 */
package com.dornevel.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dornevel.appData.Appdata;
import com.dornevel.unity.Constant;
import com.dornevel.unity.Helper;
import com.dornevel.unity.HttpUtilService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyMasterPlanActivity extends Activity{
	/**
	 * Form state kept between steps: onCreate sets the mode and endpoint, checkDataValid fills the
	 * three strings, and the post and its callback read them.
	 */
	private boolean m_bModify = false;
	private String m_url = "";
	private EditText m_etDesc;
	private EditText m_etTarget;
	private CheckBox m_cbtn_public=null;
	
	private String m_title ="";
	private String m_content ="";
	private String m_type ="";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.modify_master_plan);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title);

		m_etDesc = (EditText)findViewById(R.id.etDesc);
		m_etTarget = (EditText)findViewById(R.id.etTarget);
		
		// The description is capped at 500 characters and the title at
		// Constant.MAX_MASTER_PLAN_TITLE.
		m_etDesc.setFilters(Helper.getInputFilter(500));
		m_etTarget.setFilters(Helper.getInputFilter(Constant.MAX_MASTER_PLAN_TITLE));
		
		m_cbtn_public = (CheckBox)findViewById(R.id.cbtn_public);
		
		TextView textview = (TextView) findViewById(R.id.app_title);
		textview.setText(R.string.modifylifetarget);
		
		Button btnBefore = (Button) findViewById(R.id.btn_before);
		btnBefore.setVisibility(View.VISIBLE);
		Button btnNext = (Button) findViewById(R.id.btn_next);
		btnNext.setVisibility(View.VISIBLE);
		
		Intent intentFrom = this.getIntent();
		Bundle bd=intentFrom.getExtras();
		if(bd != null) {
			// Bundle.getBoolean returns false when the key is absent, so an Intent with extras but
			// no bModify opens in create mode.
			m_bModify = bd.getBoolean("bModify");
			if(m_bModify) {
				m_url = "/api/user/modify_master_plan";
				// Stored content is in the HTML form made by outToHTML; outToTextArea turns it
				// back into editable text, and checkDataValid converts it again before sending.
				m_etDesc.setText(Helper.outToTextArea(bd.getString("content")));
				m_etTarget.setText(bd.getString("title"));
				// Type "1" means public and anything else private.
				if(bd.getString("type").equals("1")) 
					m_cbtn_public.setChecked(true);
				else
					m_cbtn_public.setChecked(false);
				btnNext.setText(R.string.save);
			}
			else {
				// New plans default to public.
				m_cbtn_public.setChecked(true);
				btnNext.setText(R.string.create);
				m_url = "/api/user/make_master_plan";
			}
		}
	}
	
	private boolean checkDataValid() {
		m_title = m_etTarget.getText().toString();
		m_content = m_etDesc.getText().toString();
		String strErrTip = "";
		// Both checks use <= 3, so "abc" (3 characters) is rejected and "abcd" passes; the title
		// is checked first, so only one message shows at a time.
		if(m_title.length()<=3) 
			strErrTip = "标题不能小于3个字符";
		else if(m_content.length()<=3)
			strErrTip = "内容不能小于3个字符";
		
		if(strErrTip.length()>1) {
			Toast.makeText(this, 
					strErrTip, 
					Toast.LENGTH_SHORT).show();
		}
		else {
			// Conversion to HTML and the public flag are set only once validation passes, so a
			// rejected attempt leaves m_content as raw field text.
			m_content = Helper.outToHTML(m_content);
			m_type = m_cbtn_public.isChecked() ? "1":"0";
			return true;
		}
		
		return false;
	}
	
	public void doBefore(View v) {
		Helper.HideIME(getWindow(),this);
		finish();
	} 
	 
	public void doNext(View v) {
		Helper.HideIME(getWindow(),this);
		save(v);
	}
	
	public void save(View v) {
		if(!checkDataValid())
			return;
		
		final ProgressDialog progressDialog = ProgressDialog.show(this, null, "亲，稍等片刻哦...", true, false);
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		
		// 更新服务器端数据
		HttpUtilService httpService = new HttpUtilService(Appdata.getInstance().getToken());
		Map<String, String> params = new HashMap<String, String>();
		
		params.put("title", m_title);
		params.put("content", m_content);
		// Tag is always sent empty.
		params.put("tag", "");
		params.put("type", m_type);
		
		httpService.AsynPost(new HttpUtilService.CallbackListener() {
			@Override
			public void callback(String result) {
				progressDialog.dismiss();
				JSONObject obj = null;
				try {
					obj = new JSONObject(result);
					int code = obj.getInt("code");
					if(code == 1) {
			    		Toast.makeText(ModifyMasterPlanActivity.this,"操作成功", Toast.LENGTH_LONG).show();
			    		// create_time is always the current day from Helper.getCurDay, in both
			    		// modes; bModify lets receivers tell an edit from a new plan.
			    		Intent intent = new Intent("com.dornevel.app.action.modifymasterplansucceed");
			    		intent.putExtra("content", m_content);
			    		intent.putExtra("type", m_type);
			    		intent.putExtra("title", m_title);
			    		intent.putExtra("create_time", Helper.getCurDay());
			    		intent.putExtra("bModify", m_bModify);
						ModifyMasterPlanActivity.this.sendBroadcast(intent);
			    		finish();
					}
					else {
						// A non-1 code keeps the form open with its contents, showing the code
						// number.
						Toast ta = Toast.makeText(ModifyMasterPlanActivity.this,"操作失败："+code, Toast.LENGTH_LONG);
			    		ta.show();
					}
				} catch (JSONException e) {
			    	e.printStackTrace();
			    	// An unparsable reply or one without "code" is shown as raw text and the
			    	// screen stays open.
			    	Toast.makeText(ModifyMasterPlanActivity.this, result, Toast.LENGTH_LONG).show();
				}
			 }
			
		 }, m_url,params);
	} 
}
