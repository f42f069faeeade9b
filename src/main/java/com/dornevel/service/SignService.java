/*
 * Background service that sends one sign request to the server and then stops itself. Each start,
 * through onStartCommand, the older onStart, or a bind, copies the "type" int and "token" string
 * extras into fields. beginSign then posts the type as a form field to the make-diary endpoint
 * through HttpUtilService. A reply with code 1 is rebroadcast as a make-diary-succeeded action
 * carrying the type. The service stops once the reply is handled, when a ten-minute timer fires,
 * or at once when no token is set.
 */
package com.dornevel.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.dornevel.unity.HttpUtilService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SignService extends Service {
	/**
	 * Stays 1 until an intent supplies extras; if the extras lack "type", getInt returns 0.
	 */
	private int m_signType=1;
	private String m_token = null;
	/**
	 * Created during field initialisation, so it binds to the looper of the thread that constructs
	 * the service; here it only carries the stop timer.
	 */
	private Handler m_handler = new Handler();

	@Override
	public IBinder onBind(Intent intent) {
		Bundle b = intent.getExtras();
		if(b!=null){
			m_signType = b.getInt("type");
			m_token = b.getString("token");
		}
		else{
			Log.e("error","why start sign service without data?");
			this.stopSelf();
		}
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A START_STICKY restart can deliver a null intent, so getExtras is not called on null in
		// that case.
		Bundle b = intent == null ? null : intent.getExtras();
		if(b!=null){
			m_signType = b.getInt("type");
			m_token = b.getString("token");
		}
		else{
			Log.e("error","why start sign service without data?");
			this.stopSelf();
		}
		beginSign();
		// START_STICKY asks the system to recreate the service if its process is killed while it
		// is running.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the pending ten-minute stop so it cannot run after the service is gone.
		m_handler.removeCallbacksAndMessages(null);
	}
	@SuppressWarnings("deprecation")
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Bundle b = intent.getExtras();
		if(b!=null){
			m_signType = b.getInt("type");
			m_token = b.getString("token");
		}
		else{
			Log.e("error","why start sign service without data?");
			this.stopSelf();
		}
		beginSign();
	}

	public void beginSign(){
		// Without a token the request cannot be authorised, so the service stops before scheduling
		// anything.
		if(m_token==null){
			this.stopSelf();
			return;
		}
		// 600000 ms is ten minutes; this stops the service even if the HTTP callback never
		// arrives.
		m_handler.postDelayed(new Runnable() {  
	        @Override  
	        public void run() {  
	        	SignService.this.stopSelf();
	        }  
	    }, 600000); 
		HttpUtilService httpService = new HttpUtilService(m_token);
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", String.valueOf(m_signType));
		httpService.AsynPost(
				new HttpUtilService.CallbackListener() {
					public void callback(String result) {
						try {
							JSONObject o = new JSONObject(result);
							int code = o.getInt("code");
							if (code == 1) {
								Intent intent = new Intent(
										"com.dornevel.app.action.makediarysucceed");
								intent.putExtra("type",SignService.this.m_signType);
								// The receiver of this action gets an empty "real_do" extra
								// together with the sign type.
								intent.putExtra("real_do","");
								SignService.this.sendBroadcast(intent);
								Log.i("sign succeed", "sign succeed by sign service");
							} else {
								Log.e("sign error", "code"+code);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Log.e("sign error",result);
						}
						// Runs after every reply, whether it succeeded, returned another code, or
						// was not valid JSON.
						SignService.this.stopSelf();
					}
				}, "/api/user/make_dairy", params);
	}
}
