/*
 * Lets the user edit their own profile. onCreate fills five length-limited fields from the cached
 * Appdata values and shows the email as read-only text. doNext checks the nickname, posts the five
 * fields to the server, and only on a code 1 reply writes the same values back into Appdata and
 * closes. The params map is built before the asynchronous post and read again in the callback, so
 * the cache receives exactly what was sent, not what the fields hold when the reply arrives.
 */
package com.dornevel.app;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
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

public class ModifyInfoActivity extends DSActivity {

	private EditText m_etNick ;
	private EditText m_etCareer ;
	private EditText m_etTag;
	private EditText m_etSign;
	private EditText m_etSchool;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, and the custom title layout can
		// only be installed after it, which is why these three calls keep this order.
		super.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.modify_info);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title);
		// The shared title bar is reused: the left button goes back and the right one is
		// relabelled as save.
		Button btnBefore = (Button) findViewById(R.id.btn_before);
		btnBefore.setVisibility(View.VISIBLE);	
		Button btnNext = (Button) findViewById(R.id.btn_next);
		btnNext.setText(R.string.save);
		btnNext.setVisibility(View.VISIBLE);	
		TextView textview = (TextView) findViewById(R.id.app_title);
		textview.setText(R.string.modifyInfo);
		
		m_etNick = (EditText) findViewById(R.id.etNick); 
		// Each filter caps length while typing; doNext trims and passes the text through SmartText
		// again before sending.
		m_etNick.setFilters(Helper.getInputFilter(Constant.MAX_USER_NAME));
		m_etCareer = (EditText) findViewById(R.id.etCareer); 
		m_etCareer.setFilters(Helper.getInputFilter(Constant.MAX_USER_CAREER));
		
		m_etTag = (EditText) findViewById(R.id.etTag); 
		m_etTag.setFilters(Helper.getInputFilter(Constant.MAX_USER_TAG));
		
		m_etSign = (EditText) findViewById(R.id.etSign); 
		m_etSign.setFilters(Helper.getInputFilter(Constant.MAX_USER_SIGN));
		
		m_etSchool = (EditText) findViewById(R.id.etSchool); 
		m_etSchool.setFilters(Helper.getInputFilter(Constant.MAX_USER_SCHOOL));
		
		// Prefills from the cached profile, so the form shows whatever Appdata last stored,
		// including values saved by an earlier successful submit.
		m_etNick.setText(Appdata.getInstance().getValue("name"));
		m_etCareer.setText(Appdata.getInstance().getValue("career"));
		m_etTag.setText(Appdata.getInstance().getValue("tag"));
		m_etSign.setText(Appdata.getInstance().getValue("signature"));
		m_etSchool.setText(Appdata.getInstance().getValue("school"));
		
		TextView txtEmail = (TextView) findViewById(R.id.tvEmail);
		txtEmail.setText(Appdata.getInstance().getValue("email"));
	}
	
	public void doBefore(View v) {
		Helper.HideIME(getWindow(),this);
		finish();
	} 
	
	public void doNext(View v) {
		Helper.HideIME(getWindow(),this);
		
		// Trimming before the empty check means a nickname of only spaces, such as "   ", becomes
		// "" and is rejected with a toast, and no request is sent.
		final String name = Helper.SmartText(m_etNick.getText().toString().trim(),Constant.MAX_USER_NAME,false);
		if(name.length()==0) {
			Toast ta = Toast.makeText(ModifyInfoActivity.this,"昵称不能为空！", Toast.LENGTH_LONG);
			ta.show();
			return;
		}
		
		// The dialog is shown non-cancelable and then made cancelable, so back can hide it; the
		// request is not cancelled and the callback still runs.
		final ProgressDialog progressDialog = ProgressDialog.show(this, null, "亲，稍等片刻哦...", true, false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
		
		// 更新服务器端数据
		HttpUtilService httpService = new HttpUtilService(Appdata.getInstance().getToken());
		// Final so the callback can read the sent values back when it updates the cache.
		final Map<String, String> params = new HashMap<String, String>();

		params.put("name", name);
		params.put("career", Helper.SmartText(m_etCareer.getText().toString().trim(),30,false));
		params.put("tag", Helper.SmartText(m_etTag.getText().toString().trim(),Constant.MAX_USER_TAG,false));
		params.put("signature", Helper.SmartText(m_etSign.getText().toString().trim(),200,false));
		params.put("school", Helper.SmartText(m_etSchool.getText().toString().trim(),Constant.MAX_USER_SCHOOL,false));
		
		httpService.AsynPost(new HttpUtilService.CallbackListener() {
			@Override
			public void callback(String result) {
				// Dismissed before parsing, so the spinner goes away on success, error code and
				// unparsable reply alike.
				progressDialog.dismiss();
				JSONObject objUserInfo = null;
				try {
					// A non-JSON body or a missing "code" key throws JSONException, and the catch
					// shows the raw reply text instead.
					objUserInfo = new JSONObject(result);
					int code = objUserInfo.getInt("code");
					if(code == 1) {
						Appdata.getInstance().setValue("name", params.get("name"));
						Appdata.getInstance().setValue("career", params.get("career"));
						Appdata.getInstance().setValue("tag", params.get("tag"));
						Appdata.getInstance().setValue("signature", params.get("signature"));
						Appdata.getInstance().setValue("school", params.get("school"));
						
			    		Toast ta = Toast.makeText(ModifyInfoActivity.this,"修改成功", Toast.LENGTH_LONG);
			    		ta.show();
			    		finish();
					}
					else {
						// Any other code is shown with its number, and the screen stays open with
						// the edits intact so the user can retry.
						Toast ta = Toast.makeText(ModifyInfoActivity.this,"亲，出了点小差错："+code, Toast.LENGTH_LONG);
			    		ta.show();
					}
				} catch (JSONException e) {
			    	e.printStackTrace();
			    	Toast toast = Toast.makeText(ModifyInfoActivity.this, result, Toast.LENGTH_LONG);
			    	toast.show();
				}
			} 
			
		 }, "/api/user/set_info",params);
	} 
}
