/*
 * Posts the user's daily check-in, a result type plus free text, to the make_dairy endpoint and
 * reports success to the rest of the app by broadcast. The text comes from typing or from speech
 * results that onActivityResult inserts at the cursor. SaveSign starts the submit chain: it
 * confirms an empty entry, suredo settles the result type, and realSign sends the request and
 * broadcasts on success. The result type and token arrive as intent extras and are read once in
 * onCreate.
 */
package com.dornevel.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SignCommitActivity extends DSActivity {

	private EditText m_etSign;
	/**
	 * Extra "result": 1 shows the success tip and 0 the failure tip; any other value hides the
	 * tip, and 2 also makes suredo ask the user which it was. Defaults to 1 when the extra is
	 * absent.
	 */
	private int m_result = 1;
	/**
	 * Written by realSign just before posting and read in its callback, so the broadcast carries
	 * the type that was actually sent.
	 */
	private int m_succeed = 1;
	private String m_strSign = "";
	/**
	 * Optional extra; realSign uses it only when it has at least 10 characters.
	 */
	private String m_strToken = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.signcommit);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		m_etSign = (EditText)findViewById(R.id.ETSign);
		m_etSign.setFilters(Helper.getInputFilter(Constant.MAX_DIARY));
		Button btnBefore = (Button)findViewById(R.id.btn_before);
		btnBefore.setVisibility(View.VISIBLE);
		//get the result from the intent
		Intent intent = getIntent();
		m_result = intent.getIntExtra("result", 1);
		m_strToken = intent.getStringExtra("token");
		String hasSign = intent.getStringExtra("sign");
		if(hasSign != null)
		{
			m_etSign.setText(hasSign);
		}
		TextView signCommitTip = (TextView)findViewById(R.id.TVSignCommitTip);
		if(m_result == 1)
		{
			signCommitTip.setText(R.string.succeed);
		}else if(m_result == 0)
		{
			signCommitTip.setText(R.string.fail);
		}else
		{
			signCommitTip.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void doBefore(View v)
	{		
		// Hides the keyboard before the activity closes so it does not linger over the previous
		// screen.
		Helper.HideIME(getWindow(), this);
		finish();
	}
	
	public void voice(View v)
	{
	    Helper.beginVoice(this, "亲，说出今天的执行状况吧");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Only request code 1234 with RESULT_OK is handled; the first entry of the recognizer's
		// list is used.
		if(requestCode == 1234 && resultCode == RESULT_OK)
		{
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if(matches.size() > 0)
			{
				int index = m_etSign.getSelectionStart();
				Editable edit = m_etSign.getEditableText();
				// Inserts at the cursor only when it lies strictly inside the text; with length 5,
				// a cursor at 2 inserts there, while a cursor at 5 or -1 appends.
				if(index >= 0 && index < edit.length())
				{
					edit.insert(index, matches.get(0));
				}else
				{
					edit.append(matches.get(0));
				}
			}else
			{
			      Toast ta = Toast.makeText(this, "亲，木有找到匹配结果", Toast.LENGTH_LONG);
			      ta.show();
			}
		}
        super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void SaveSign(View v)
	{	
		Helper.HideIME(getWindow(), this);
		m_strSign = m_etSign.getText().toString().trim();
		// Trimmed, so whitespace-only input counts as empty and asks for confirmation; cancel only
		// closes the dialog.
		if(m_strSign.equals(""))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("亲，您确定不写点啥吗？");
			builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					suredo();
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			builder.show();
		}else {
			suredo();
		}
	}
	
	public void suredo()
	{
		// Result 2 means the outcome is still open, so the user picks YES (1) or NO (0); every
		// other value is posted unchanged.
		if(m_result == 2)
		{
			new AlertDialog.Builder(this)
			.setTitle("亲，今天执行了吗？")
			.setPositiveButton("YES", new DialogInterface.OnClickListener(){

				public void onClick(DialogInterface dialog, int which) {
					realSign(1);
				}
			})
			.setNegativeButton("NO", new DialogInterface.OnClickListener(){

				public void onClick(DialogInterface dialog, int which) {
					realSign(0);
				}
			}).show();
		}else{
			realSign(m_result);
		}
	}
	
	public void realSign(int resultInt)
    {    	
		final ProgressDialog progressDialog = ProgressDialog.show(this, null, "亲，稍等片刻哦...", true, false);
		// Cancelable, so back can dismiss the spinner; the request still runs and its callback
		// dismisses it again.
		progressDialog.setCancelable(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		
        // 声明一个HttpUtilService实例
        HttpUtilService httpService = new HttpUtilService(m_strToken != null && m_strToken.length() >= 10
        		? m_strToken : Appdata.getInstance().getToken());
    	// 用于POST到服务器的参数
    	Map<String, String> params = new HashMap<String, String>();
    	//for send back
		final String strNow = m_strSign;
    	// The token falls back to Appdata's when the intent gave none, as when StageGoalActivity
    	// opens this screen.
    	params.put("type", Integer.toString(resultInt));
    	params.put("real_do", Helper.outToHTML(m_strSign));
    	m_succeed = resultInt;
		httpService.AsynPost(new HttpUtilService.CallbackListener() {		
			@Override			
			public void callback(String result) {
				progressDialog.dismiss();
				try{				
					JSONObject obj = new JSONObject(result);				
					int code = obj.getInt("code");				
					if(code == 1){					
						//success
						Intent intent = new Intent("com.dornevel.app.action.makediarysucceed");
						intent.putExtra("type", m_succeed);
						// Sends the raw trimmed text captured before the request, not the
						// outToHTML form that was posted.
						intent.putExtra("real_do", strNow);
						sendBroadcast(intent);
						finish();
					}else{					
						Toast ta = Toast.makeText(SignCommitActivity.this, "亲，出了点小差错：" + code , Toast.LENGTH_LONG);
						ta.show();
					}			
				}catch(JSONException e){				
					e.printStackTrace();	
					// A response that is not JSON with an int code is shown as-is in a toast.
					Toast toast = Toast.makeText(SignCommitActivity.this, result, Toast.LENGTH_LONG);
					toast.show();
				}
			}
		}, "/api/user/make_dairy", params);
    }	
}
