/*
 * Runs a QQ-based login, the binding of QQ to an account, or the binding of an email, with the
 * mode chosen in onCreate from the intent extras, which also sets the server path mUrl. In the QQ
 * modes doQQLogin opens the QQ authorization, whose result arrives as a "com.tencent.auth.BROWSER"
 * broadcast in AuthReceiver. AuthReceiver keeps the access token, fetches the open id, then asks
 * QloginHelper for user info, which is delivered to UInfoCallback.onData. onData posts the QQ data
 * and email to mUrl and acts on the returned code. In email-bind mode bindQQ calls onData directly
 * with "", skipping QQ authorization.
 */
package com.dornevel.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.tauth.TencentOpenAPI;
import com.tencent.tauth.TencentOpenAPI2;
import com.tencent.tauth.bean.OpenId;
import com.tencent.tauth.http.TDebug;
import com.dornevel.appData.Appdata;
import com.dornevel.unity.Helper;
import com.dornevel.unity.HttpUtilService;
import com.dornevel.unity.QloginHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class QQRegisterActivity extends DSActivity {
	private EditText mETEmail;
	/**
	 * Null until AuthReceiver gets an open id, so the first doQQLogin call passes null.
	 */
	public String mOpenId;
	public String mAccessToken;
	static final int TIME_DIALOG_ID = 0;
	public static final int PROGRESS = 0;
	private QloginHelper.QUserinfoCallback mQuinfoCallback;
	private String mUrl;
	private AuthReceiver receiver;
	private TextView mtvTips;
	/**
	 * True whenever the activity was started with extras; success then broadcasts instead of
	 * opening Mainframe.
	 */
	private boolean m_bindqq = false;
	/**
	 * True only when extras came without a non-empty "email"; it removes the QQ fields from the
	 * request.
	 */
	private boolean m_bindEmail = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.qqregister);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
        Button btnBefore = (Button)findViewById(R.id.btn_before);	
		btnBefore.setVisibility(View.VISIBLE);
		TextView tvTitle = (TextView)findViewById(R.id.app_title);
		tvTitle.setText(R.string.bindEmail);
		mtvTips = (TextView)findViewById(R.id.tvTips);
        mETEmail = (EditText)findViewById(R.id.editTextEmail);
        Bundle data = getIntent().getExtras();
        mQuinfoCallback =new  UInfoCallback();
        // Registered before bindQQ or doQQLogin can start authorization, so the broadcast with the
        // token has a receiver.
        registerIntentReceivers();
        // No extras: login_by_qq, email prefilled and QQ login started at once. Extras with an
        // email: bind_qq, validated and then authorized. Extras without one: bind_mail, waiting
        // for the user's submit.
        if (data != null) {
        	m_bindqq = true;
        	String strEmail = data.getString("email");
        	if (strEmail != null && strEmail.length() > 0) {
                mETEmail.setText(strEmail);
            	mUrl = "/api/user/bind_qq";
            	bindQQ();
        	} else {
        		mtvTips.setText(R.string.bindEmailTip);
        		mUrl = "/api/user/bind_mail";
        		m_bindEmail = true;
        	}
        } else {
        	mETEmail.setText(Appdata.getInstance().getEmail());
        	mUrl = "/api/user/login_by_qq";
        	doQQLogin();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(receiver != null){
        	unregisterIntentReceivers();
        }
    }
    
    private void registerIntentReceivers() {
		receiver = new AuthReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.tencent.auth.BROWSER");
		registerReceiver(receiver, filter);
	}
    
    private void unregisterIntentReceivers() {
		unregisterReceiver(receiver);
	}
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	switch (id) {
	        case PROGRESS: {
	        	dialog = new ProgressDialog(this);
	        	((ProgressDialog) dialog).setMessage("请求中,请稍等...");
	        }
	        break;
	    	default:
	    		break;
    	}
    	return dialog;
    }
    
    public void doBefore(View v) {
    	Helper.HideIME(getWindow(), getBaseContext());
		finish();
    }
    
    public void login(View v) {
    	bindQQ();
    }
    
    public void bindQQ() {
    	String strEmail = mETEmail.getText().toString().trim();
    	String strErrTip = null;
        // Every mode checks the email format before going on, including the QQ modes.
        if (!Helper.isEmail(strEmail)) {
        	strErrTip = "邮箱格式不正确";
        } 
        if (strErrTip != null) {
            Toast ta = Toast.makeText(this,strErrTip,Toast.LENGTH_LONG);
            ta.show();
            return;
        }
        
        if (!m_bindEmail) {
            doQQLogin();
        } else {
        	// Email binding has no QQ user info, so the server call starts with an empty payload.
        	mQuinfoCallback.onData("");
        }
    }
    
    public void doQQLogin() {
        TencentOpenAPI2.logIn(getApplicationContext(), mOpenId, 
        		"get_simple_userinfo,get_user_profile,add_share,add_topic,list_album,upload_pic,add_album", 
        		"YOUR_QQ_APP_ID", "_self", "auth://tauth.qq.com/", null,null);	
	}
    
	class UInfoCallback implements QloginHelper.QUserinfoCallback {
		@Override
		public void onData(String result) {
			final ProgressDialog progressDialog = ProgressDialog.show(
					QQRegisterActivity.this, null,
					"亲，正在对接到网站...", true,
					false);
			progressDialog.setCancelable(true);//返回按钮是否有效
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			HttpUtilService loginService = new HttpUtilService(Appdata
					.getInstance().getToken());
			final Map<String, String> params = new HashMap<String, String>();
			// QQ fields are sent only outside email-bind mode; the email is sent only when the
			// field is non-empty, so a blank field leaves it out.
			if (!m_bindEmail) {
				params.put("qdata", result);
				params.put("open_id", mOpenId);
				params.put("access_token", mAccessToken);
			} 
	    	final String str = mETEmail.getText().toString();
	    	if(str.length() > 0) {
	    		params.put("email", str);
	    	}
			loginService.AsynPost(new HttpUtilService.CallbackListener() {
				@Override
				public void callback(String result) {
					progressDialog.dismiss();
					try {
						JSONObject obj = new JSONObject(result);
						int code = obj.getInt("code");
						// Code 1: email-bind stores the email; login stores the raw response under
						// the email, sets token, user data, stage goals and the master plan
						// (unless it is empty or "false"), then opens Mainframe; QQ-bind
						// broadcasts bindqqsucceed. The activity finishes in every case.
						if (code == 1) {
							if (m_bindEmail) {
								Appdata.getInstance().setValue("email", str);
							} else {
								if (!m_bindqq) {
									Appdata
									.getInstance()
									.WriteSharedPreferences(
											params.get("email"),
											result);
									Appdata.getInstance().setToken(
											obj.getString("token"));
									Appdata.getInstance().setUserData(
											obj.getJSONObject("userdata"));
									String strMasterPlan = obj
											.getString("masterplan");
									if (strMasterPlan.length() > 0
											&& !strMasterPlan.equals("false")) {
										Appdata
												.getInstance()
												.setMasterPlan(
														obj.getJSONObject("masterplan"));
									}
									Appdata.getInstance().setStagegoalData(
											obj.getJSONArray("curstage"));
									Intent mainframe = new Intent(
											QQRegisterActivity.this,
											Mainframe.class);
									startActivity(mainframe);
									Helper.HideIME(getWindow(),
											QQRegisterActivity.this);
								} else {
									Intent intent=new Intent("com.dornevel.app.action.bindqqsucceed");
									sendBroadcast(intent);
								}
							}
							finish();
						} else if (code == 8) {
							mtvTips.setText("邮箱已经存在，请登陆后绑定QQ，如忘记密码，请登陆网站www.planner-site.example重设密码");
							Toast.makeText(QQRegisterActivity.this,
									"邮箱已经存在，请登陆后绑定QQ，如忘记密码，请登陆网站www.planner-site.example重设密码",
									Toast.LENGTH_LONG).show();
						} else if (code == 11) {
							mtvTips.setText("邮箱已经绑定，不能更改");
							Toast.makeText(QQRegisterActivity.this, "邮箱已经绑定",
									Toast.LENGTH_LONG).show();
						} else {
							mtvTips.setText(Helper.getError(
									QQRegisterActivity.this, code));
							Toast ta = Toast.makeText(QQRegisterActivity.this,
									Helper.getError(QQRegisterActivity.this,
											code), Toast.LENGTH_LONG);
							ta.show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast toast = Toast.makeText(QQRegisterActivity.this,
								result, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}, mUrl, params);
		}
	}
    
    public class AuthReceiver extends BroadcastReceiver {
        private static final String TAG = "AuthReceiver";
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle exts = intent.getExtras();
			String raw = exts.getString("raw");
			String access_token = exts.getString("access_token");
			String expires_in = exts.getString("expires_in");
			String error_ret = exts.getString("error");
			String error_des = exts.getString("error_description");
			Log.i(TAG,
					String.format("raw: %s, access_token:%s, expires_in:%s",
							raw, access_token, expires_in));
			// A token means authorization succeeded; the progress dialog is skipped if the
			// activity is already finishing.
			if (access_token != null) {
				mAccessToken = access_token;
				if (!isFinishing()) {
					showDialog(PROGRESS);
				}
				TencentOpenAPI.openid(access_token,
						new com.tencent.tauth.http.Callback() {
							@Override
							public void onSuccess(Object openIdResult) {
								// The open id is stored first because both getUInfo and addShare
								// need it; getUInfo's result reaches onData through
								// mQuinfoCallback.
								mOpenId = ((OpenId) openIdResult).getOpenId();
								QloginHelper.getUInfo(
										QQRegisterActivity.this,
										mAccessToken, mOpenId,
										PROGRESS, mQuinfoCallback);
								QloginHelper.addShare(
										QQRegisterActivity.this,
										mAccessToken, "YOUR_QQ_APP_ID",
										mOpenId);
							}
							@Override
							public void onFail(final int ret, final String msg) {
								// The dialog and message calls are posted to the main thread
								// because they touch UI.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										dismissDialog(PROGRESS);
										TDebug.msg(msg, getApplicationContext());
									}
								});
							}
							@Override
							public void onCancel(int flag) {
							}
						});
			}
			// Checked separately from the token, so an error toast can appear whatever the token
			// branch did.
			if (error_ret != null) {
				Toast.makeText(QQRegisterActivity.this,
						"获取access token失败\n错误码: " + error_ret + "\n错误信息: "
								+ error_des, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
