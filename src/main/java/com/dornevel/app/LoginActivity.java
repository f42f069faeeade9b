/*
 * Shows the email/password login screen, with the email prefilled from an "email" extra, and a QQ
 * button that hands off to QQRegisterActivity. login checks the fields locally, then posts them to
 * /api/user/login. When the reply code is 1, the callback saves the raw reply under the email and
 * loads the token, user data, master plan, stage goals and plan data into the Appdata singleton
 * before opening Mainframe. Any other code shows a localized error toast and keeps the screen
 * open. register and the QQ button each replace this activity with another one.
 */
package com.dornevel.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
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

//--------login class--------
public class LoginActivity extends DSActivity
{
	private EditText mETEmail;
	private EditText mETPassword;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_login);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		Button btnBefore = (Button)findViewById(R.id.btn_before);
		btnBefore.setVisibility(View.VISIBLE);

		TextView tv = (TextView)findViewById(R.id.app_title);
		tv.setText(R.string.login);

		mETEmail = (EditText)findViewById(R.id.editTextEmail);
		mETPassword = (EditText)findViewById(R.id.editTextPsw);
		// Logout passes the kept email in this extra, so a returning user only retypes the
		// password. A plain start has no extra and leaves the field empty.
		String strEmail = getIntent().getStringExtra("email");
		if(strEmail != null)
			mETEmail.setText(strEmail);

		//QQ登陆按钮
		ImageView loginBtn = (ImageView)findViewById(R.id.btnqqlogin);
		// The button image is loaded from the Tencent SDK's assets rather than from app resources.
		loginBtn.setImageDrawable(TencentOpenRes.getBigLoginBtn(getAssets()));
		loginBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent registerPannel = new Intent(LoginActivity.this, QQRegisterActivity.class);
				startActivity(registerPannel);
				// finish removes the login screen from the back stack, so leaving the QQ flow does
				// not return here.
				finish();
			}
		});
	}

	/**
	 * Takes the clicked view as click handlers do, but v is not read. The email format is checked
	 * before the password, so when both are wrong only the email message shows. Whitespace is
	 * trimmed from the email but not from the password.
	 */
	public void login(View v)
	{
		final String strEmail = mETEmail.getText().toString().trim();
		String strPSW = mETPassword.getText().toString();
		String strErrTip = null;

		if(!Helper.isEmail(strEmail))
			strErrTip = "邮箱格式不正确";
		else if(strPSW.length() == 0)
			strErrTip = "密码不能为空";

		if(strErrTip != null){
			Toast.makeText(this, strErrTip, Toast.LENGTH_LONG).show();
			return;
		}
		// The dialog is created non-cancelable and then made cancelable straight away. The
		// callback dismisses it first, whatever the reply.
		final ProgressDialog progressDialog = ProgressDialog.show(this, null, "亲，稍等片刻哦...", true, false);
		progressDialog.setCancelable(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		HttpUtilService loginService = new HttpUtilService("");
		Map<String, String> params = new HashMap<String, String>();
		params.put("email", strEmail);
		params.put("password", strPSW);
		// The request runs asynchronously, and the callback gets the raw response text.
		loginService.AsynPost(new HttpUtilService.CallbackListener() {
			@Override
			public void callback(String result) {
				progressDialog.dismiss();
				try {
					JSONObject obj = new JSONObject(result);
					int code = obj.getInt("code");
					if(code == 1){
						// The whole raw reply is saved with the email. The parsed pieces are then
						// loaded into Appdata one by one.
						Appdata.getInstance().WriteSharedPreferences(strEmail, result);
						Appdata.getInstance().setToken(obj.getString("token"));
						Appdata.getInstance().setUserData(obj.getJSONObject("userdata"));
						String strMasterPlan = obj.getString("masterplan");
						// "masterplan" may be empty or the text false when there is no life goal.
						// Only otherwise is it read as an object; getString on an object returns
						// its non-empty JSON text.
						if(strMasterPlan.length() > 0 && !strMasterPlan.equals("false")){
							Appdata.getInstance().setMasterPlan(obj.getJSONObject("masterplan"));
						}
						Appdata.getInstance().setStagegoalData(obj.getJSONArray("curstage"));
						// A "data" of "false" leaves the plan data unset, so there is no current
						// plan.
						if(!obj.getString("data").equals("false"))
							Appdata.getInstance().setPlanData(obj.getJSONObject("data"));
						Intent mainframe = new Intent(LoginActivity.this, Mainframe.class);
						startActivity(mainframe);
						Helper.HideIME(getWindow(), LoginActivity.this);
						finish();
					}else{
						// Codes other than 1 are turned into text by Helper.getError, e.g. 9 gives
						// the US_LOGIN_ERROR string.
						Toast.makeText(LoginActivity.this, Helper.getError(LoginActivity.this, code), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A reply that is not JSON, or that lacks a required key, is shown raw in a
					// toast.
					Toast.makeText(LoginActivity.this, result, Toast.LENGTH_LONG).show();
				}
			}
		}, "/api/user/login", params);
	}

	public void register(View v)
	{
		// Like the QQ button, this replaces the login screen instead of stacking on top of it.
		Intent registerPannel = new Intent(this, RegisterActivity.class);
		startActivity(registerPannel);
		finish();
	}
}
