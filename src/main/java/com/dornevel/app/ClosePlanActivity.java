/*
 * Lets the user end the current plan with a reason that is typed or dictated. Dictation results
 * come back through onActivityResult and are inserted at the cursor in the reason box. close
 * checks the reason and posts it with the plan id from Appdata to /api/plan/close behind a
 * spinner. On code 1 it clears Appdata's plan data, sends the closeplansucceed broadcast and
 * finishes, while Back returns to ModifyPlanActivity.
 */
package com.dornevel.app;

import android.app.ProgressDialog;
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

public class ClosePlanActivity extends DSActivity
{    
	/**
	 * Reason box shared by onCreate, onActivityResult and close.
	 */
	private EditText m_etReason;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState); 
          
        //标题栏宿主 
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); 
        setContentView(R.layout.closeplan);

        //把我们的标题放进去
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
        
        Button btBefore = (Button)findViewById(R.id.btn_before);
        btBefore.setVisibility(View.VISIBLE); 
        
        TextView tvTitle = (TextView)findViewById(R.id.app_title);
        tvTitle.setText(R.string.modifyPlan);  
        
        m_etReason = (EditText)findViewById(R.id.ETReason);  
        // Caps the reason at Constant.MAX_PLAN_CLOSE_REASON characters.
        m_etReason.setFilters(Helper.getInputFilter(Constant.MAX_PLAN_CLOSE_REASON));  
    }
    
    @Override
    public void doBefore(View view) { 
		 // The keyboard is hidden before leaving so it does not stay open over the next screen.
		 Helper.HideIME(getWindow(), this); 
		  
    	 Intent intent = new Intent(this, ModifyPlanActivity.class);  
         this.startActivity(intent);    
         
         // Finishing replaces this screen with ModifyPlanActivity instead of stacking it.
         this.finish();
    }
     
    public void voice(View v){   
		// The recognized text comes back through onActivityResult, which only handles request code
		// 1234.
		Helper.beginVoice(this, "亲，说出今天的执行状况吧");
	} 
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {   
		// Other request codes and cancelled recognition skip straight to the super call.
		if (requestCode == 1234 && resultCode == RESULT_OK) {  
			//取得语音的字符
			ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if(results.size() > 0) {
				//设置到当前光标所在位置中
				int index = m_etReason.getSelectionStart(); 
				Editable edit = m_etReason.getEditableText();//获取EditText的文字 
	            // getSelectionStart returns -1 when there is no cursor, and an index at or past
	            // the end also appends. For example, with 5 characters a cursor at 5 appends,
	            // while a cursor at 2 inserts after the second character.
	            if (index < 0 || index >= edit.length() ){ 
	            	// Only the first recognition result is used.
	            	edit.append( results.get(0));
	            }
	            else{ 
	            	edit.insert(index, results.get(0));//光标所在位置插入文字 
	        	}
			}else {
				Toast ta = Toast.makeText(ClosePlanActivity.this, "亲，木有找到匹配结果", Toast.LENGTH_LONG);
				ta.show(); 
			} 
		}

		super.onActivityResult(requestCode, resultCode, data);  
	}
	
    public void close(View v){   
		String strDesc = m_etReason.getText().toString();
		String strErrTip = null;
		
		if (strDesc == null)  {
			strErrTip = "字符串不能为空";
		} 
		
		// outToHTML runs before trim, so a reason that is only whitespace after conversion fails
		// the next check.
		strDesc = Helper.outToHTML(strDesc).trim();
		if (strDesc == null || strDesc.equals(""))  {
			strErrTip = "字符串不能为空";
		} 
		
		// Any error shows a toast and stops before the keyboard is hidden or a request is sent.
		if(strErrTip != null) {
			Toast ta = Toast.makeText(ClosePlanActivity.this, strErrTip, Toast.LENGTH_LONG);
			ta.show(); 
			return;
		}

		//提交到接口  
		Helper.HideIME(getWindow(), this);
		 
	    // setCancelable(true) overrides the false passed here, so Back can hide the spinner while
	    // the request keeps running.
	    final ProgressDialog progressDialog = ProgressDialog.show(this, null, "亲，稍等片刻哦...", true, false);
	    progressDialog.setCancelable(true);
	    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
	    
	    // The service is built with the token stored in Appdata.
	    HttpUtilService httpService = new HttpUtilService(Appdata.getInstance().getToken());
	    
		Map<String,String> params = new HashMap<String,String>();
	    params.put("end_reason", strDesc);
	    // The plan id is the jid value of Appdata's current plan data.
	    params.put("id", Appdata.getInstance().getPlanValue("jid")); 
	    httpService.AsynPost(new HttpUtilService.CallbackListener()
    	{
    		@Override
    		public void callback(String response) 
    		{ 
    			// The spinner is dismissed first, whatever the response.
    			progressDialog.dismiss();
    			try {
					JSONObject oJson = new JSONObject(response);
					int code = oJson.getInt("code");		 
		    		if(code == 1) { 
		    			// Code 1 means success, and the plan is cleared by storing an empty
		    			// JSONObject.
		    			Appdata.getInstance().setPlanData(new JSONObject());
		    			Toast ta = Toast.makeText(ClosePlanActivity.this, "结束规划成功", Toast.LENGTH_LONG);
		    			ta.show();  
		    			// Receivers listening for this action are told that the plan was closed.
		    			Intent intent = new Intent("com.dornevel.app.action.closeplansucceed");  
		    			ClosePlanActivity.this.sendBroadcast(intent); 
		    			ClosePlanActivity.this.finish();
		    		}else { 
		    			// On other codes the toast shows the number and the screen stays open for
		    			// another try.
		    			Toast ta = Toast.makeText(ClosePlanActivity.this, "结束规划失败："+code, Toast.LENGTH_LONG);
		    			ta.show(); 
		    		} 
				} catch (JSONException e) {
					e.printStackTrace();
					// A response that is not JSON is shown as a raw toast.
					Toast toast = Toast.makeText(ClosePlanActivity.this, response, Toast.LENGTH_LONG); 
	    			toast.show();
				} 
    		}
    	}, "/api/plan/close", params);   
	}
}
