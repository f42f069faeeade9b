/*
 * Signs up a new account by email and password, or hands off to a separate QQ-login sign-up
 * screen. register checks the form on the device, posts it to the sign-up endpoint and, on
 * success, stores the token and user data in the shared Appdata singleton before opening the main
 * screen. Each way out (success, QQ login, back) starts the next activity and then finishes this
 * one, so the sign-up screen is not left on the back stack.
 */
package com.dornevel.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.tauth.TencentOpenRes;
import com.dornevel.appData.Appdata;
import com.dornevel.unity.Helper;
import com.dornevel.unity.HttpUtilService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

//--------register class--------
public class RegisterActivity extends DSActivity
{
	private EditText mETEmail;
	private EditText mETPassword;
	private EditText mETPasswordFirst;
	private CheckBox mcbtn_Accept;
	
	@Override  
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, and setFeatureInt must come
		// after it; any other order breaks the custom title.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.register);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		Button btnBefore = (Button)findViewById(R.id.btn_before);
		btnBefore.setVisibility(View.VISIBLE);

		TextView tv=(TextView)findViewById(R.id.app_title);
		tv.setText(R.string.register);
		
		mETEmail = (EditText) findViewById(R.id.editTextEmail);
		// The confirmation field is the one whose value gets sent; since both entries must match
		// first, either value would be the same.
		mETPassword = (EditText) findViewById(R.id.editTextPswSure);
		mETPasswordFirst = (EditText) findViewById(R.id.editTextPsw);
		mcbtn_Accept = (CheckBox) findViewById(R.id.cbtn_Accept);
		
		mETEmail.setOnFocusChangeListener( new View.OnFocusChangeListener() { 
             @Override
             public void onFocusChange(View v, boolean hasFocus) { 
                 // Checks the address only when the field loses focus, showing an inline error on
                 // it without blocking input.
                 if(!hasFocus){
                	 String emailStr = mETEmail.getText().toString();
                	 if(!Helper.isEmail(emailStr)){
                		 mETEmail.setFocusable(true);
                		 mETEmail.setError("邮箱格式不正确！");
                	 }
                 }
             }
         });
		
		//登陆按钮
		ImageView loginBtn = (ImageView) findViewById(R.id.btnqqlogin);
		// The button image comes from the login library's bundled assets.
		loginBtn.setImageDrawable(TencentOpenRes.getBigLoginBtn(getAssets()));
		loginBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent registerPannel = new Intent(RegisterActivity.this, QQRegisterActivity.class);
				startActivity(registerPannel);
				finish();
			}			
		});
    }
	
	public void register(View v){
		String strEmail = mETEmail.getText().toString().trim();
		final String strPSW = mETPassword.getText().toString();
		String strPSWFirst = mETPasswordFirst.getText().toString();
		String strErrTip = null;
		
		// Checks run in a fixed order (agreement box, password match, email format), and only the
		// first failure is reported.
		if(!mcbtn_Accept.isChecked())
			strErrTip = "请勾选协议";
		else if(!strPSW.equals(strPSWFirst))
			strErrTip = "两次输入密码不一致";
		else if(!Helper.isEmail(strEmail))
			strErrTip = "邮箱格式不正确";
		
		if (strErrTip != null){
			Toast ta = Toast.makeText(this, strErrTip, Toast.LENGTH_LONG);
			ta.show();
		}else{
			final ProgressDialog progressDialog;
			progressDialog = ProgressDialog.show(this, null, "亲，稍等片刻哦...", true, false);
			progressDialog.setCancelable(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			HttpUtilService loginService = new HttpUtilService("");
			Map<String, String> params = new HashMap<String, String>();
			params.put("email", strEmail);
			params.put("password", strPSW);
			final String email = strEmail;
			loginService.AsynPost(new HttpUtilService.CallbackListener () {
				@Override
				public void callback(String result) {
					progressDialog.dismiss();
					try {
						JSONObject obj = new JSONObject(result);
						int code = obj.getInt("code");
						if(code == 1){
							// The full reply is saved under the email as key before token and
							// userdata are read, so if either of those is missing, the reply is
							// already stored when the catch shows the raw text.
							Appdata.getInstance().WriteSharedPreferences(email, result);
							//提取Token，&userdata
							Appdata.getInstance().setToken(obj.getString("token"));
							Appdata.getInstance().setUserData(obj.getJSONObject("userdata"));
							Intent mainframe = new Intent(RegisterActivity.this, Mainframe.class);
							startActivity(mainframe);
							Helper.HideIME(getWindow(), RegisterActivity.this);
							finish();
						}else{
							// Non-success codes are turned into a message by Helper.getError.
							Toast ta = Toast.makeText(RegisterActivity.this, Helper.getError(RegisterActivity.this, code), Toast.LENGTH_LONG);
							ta.show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Log.e("result", result);
						Toast toast = Toast.makeText(RegisterActivity.this, result, Toast.LENGTH_LONG);
						toast.show(); 
					}
					
				}
			},"/api/user/sign_up", params);
		}
	}
	
	@Override
	public void doBefore(View v){
		// Back goes to LoginActivity and finishes this screen rather than simply popping it.
		Intent startPanel = new Intent(this, LoginActivity.class);
    	startActivity(startPanel);
		finish();		
	}
}
