/*
 * Shows a full-screen sign-in reminder with the current time and the current plan name, and
 * optionally plays reminder music through MusicService. InitData reads the stored login data for
 * the token and, when the "playsign" setting is "1", starts the music and schedules it to stop
 * after 35 seconds. Answering with a button calls Sign, which passes the same result and token to
 * SignCommitActivity and SignService, then closes. m_service is the state shared by InitData,
 * close, Sign, the delayed stop and onDestroy, and each of them stops the music through it.
 */
package com.dornevel.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.dornevel.appData.Appdata;
import com.dornevel.service.MusicService;
import com.dornevel.service.SignService;
import com.dornevel.unity.Helper;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaysignDialog extends Activity {
	/**
	 * Set only when InitData starts the music; the delayed stop and onDestroy reset it to null
	 * after stopping.
	 */
	private Intent m_service = null;
	/**
	 * Stays empty when stored data is missing, 10 characters or shorter, or has no "token" key,
	 * and is then passed on as "".
	 */
	private String m_token = "";
	private Handler m_handler = new Handler();
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dosign);
		TextView viewContent = (TextView) findViewById(R.id.content);
		TextView TVTime = (TextView) findViewById(R.id.time);
		
		Appdata.getInstance().initData();
		Calendar calendar = Calendar.getInstance();
		// Hour comes from HOUR_OF_DAY, so the clock is 24-hour, e.g. 21:07 rather than 9:07.
		TVTime.setText(Helper.pad(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + Helper.pad(calendar.get(Calendar.MINUTE)));
		
		viewContent.setText(Appdata.getInstance().getCurPlanName());
		InitData();
	}
	
	public void onDestroy() {
		super.onDestroy();
		// Drops the pending 35-second stop so it cannot run after the activity is destroyed.
		m_handler.removeCallbacksAndMessages(null);
		if (m_service != null) {
			stopService(m_service);
			m_service = null;
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back, home and menu are swallowed so the dialog has to be answered
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_HOME:
			case KeyEvent.KEYCODE_MENU:
				return true;
			default:
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void close(View v) {
		if (m_service != null) {
			stopService(m_service);
		}
		finish();
	}
	
	public void Sign(View v) {
		if (m_service != null) {
			stopService(m_service);
		}
		// Result is 1 only for the btn_yes view and 0 for any other view wired to this handler.
		int type = 0;
		if (v.getId() == R.id.btn_yes) {
			type = 1;
		}
		Intent commitPannel =new Intent(this,SignCommitActivity.class);
    	commitPannel.putExtra("result", type);
    	commitPannel.putExtra("token", m_token);
    	startActivity(commitPannel);
		
		Intent signService =new Intent(this, SignService.class);
		signService.putExtra("type", type);
		signService.putExtra("token", m_token);
		startService(signService);
		finish();
	}
	
	public void InitData() {
		Map<String,String> m_data = Appdata.getInstance().ReadSharedPreferences(false);
		String data = m_data.get("data");
		// Data of 10 characters or fewer counts as no login, so neither the token nor the music is
		// set up.
		if (data == null || data.length() <= 10)
			return;
		try {
			// On a JSON error the token stays "" but the music setup below still runs.
			m_token = new JSONObject(data).getString("token");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String playsign = m_data.get("playsign");
		if (playsign.equals("1")) {
			m_service=new Intent(this, MusicService.class);
			Log.i("music name",m_data.get("musicname"));
			// The track name is passed only when "custommusic" is "1" or empty; otherwise
			// MusicService gets no "musicname" extra.
			if (m_data.get("custommusic").equals("1") || m_data.get("custommusic").length() == 0) {
				m_service.putExtra("musicname", m_data.get("musicname"));
			}
			startService(m_service);
			// Stop the reminder music after 35 seconds
			m_handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (m_service != null) {
						stopService(m_service);
						m_service = null;
					}
				}
			}, 35000);
		}
	}
}
