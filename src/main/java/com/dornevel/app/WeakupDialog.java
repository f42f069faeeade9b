/*
 * Full-screen wake-up alert that shows the current time and the current plan name while an alarm
 * sound plays. InitData reads preferences to decide whether MusicService plays and with which
 * track, and stops it after 35 seconds. It also starts SignService with type 0 and the current
 * token. Back, menu and home are consumed, so the OK button is the only way out; leaving stops any
 * playing service.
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

public class WeakupDialog extends Activity{
	private Intent m_service = null;
	/**
	 * From preference "playweakup": true when it is empty or "1".
	 */
	private boolean m_bPlayweakup = true;
	private Handler m_handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.weakup); 
        TextView TVWeakupContent = (TextView)findViewById(R.id.TVWeakupContent); 
        TextView TVWeakTime = (TextView)findViewById(R.id.TVWeakTime);
        //Load app data
    	Appdata.getInstance().initData();
    	//WeakTime
    	Calendar c = Calendar.getInstance();
    	// Hour and minute are each padded by Helper.pad and joined with a colon.
    	TVWeakTime.setText(Helper.pad(c.get(Calendar.HOUR_OF_DAY)) 
				+ ":" 
				+ Helper.pad(c.get(Calendar.MINUTE)));
    	//Content
    	TVWeakupContent.setText(Appdata.getInstance().getCurPlanName());
    	
    	InitData();
	}
	
	@Override
    public void onDestroy() {
    	super.onDestroy();
    	// Drops the pending 35-second stop, then stops the music if it still runs.
    	m_handler.removeCallbacksAndMessages(null);
        if(m_service != null){
			stopService(m_service);
			m_service = null;
		}
    }
    
    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event){  
        boolean bRet = false;
        // Returning true consumes the key, so back and menu cannot close the alert.
        switch(keyCode){  
        case KeyEvent.KEYCODE_HOME:  
        	Log.i("get the home key", "get the home key");
        	// falls through: home is consumed like back and menu
        case KeyEvent.KEYCODE_BACK:  
        case KeyEvent.KEYCODE_MENU:  
        	bRet = true;
            break;  
        default:
        	bRet = super.onKeyDown(keyCode, event); break;
        }
        return bRet;  
 	} 
	
    public void onok(View v)
    {
    	// The service is stopped only when playback was started and not already stopped by the
    	// timer.
    	if(m_bPlayweakup && m_service != null)
    		stopService(m_service);
    	finish();
    }
    
	public void InitData()
    {
    	//get weakup
    	Map<String, String> m_data = Appdata.getInstance().ReadSharedPreferences(false);
    	String strWeakup = m_data.get("playweakup");  	
    	m_bPlayweakup = (strWeakup.length() == 0 || strWeakup.equals("1"));
    	
    	if(m_bPlayweakup){
    		m_service = new Intent(this, MusicService.class);
        	// A custom track name is passed only when "custommusic" is "1" or empty; otherwise
        	// MusicService gets no name.
        	if(m_data.get("custommusic").equals("1") || m_data.get("custommusic").length() == 0){
        		m_service.putExtra("musicname", m_data.get("musicname"));        		
        	}
        	startService(m_service);
        	
        	//Stop the service after delay 35s
    		m_handler.postDelayed(new Runnable(){
    			@Override
    			public void run() {
    				// Nulling m_service stops onok and onDestroy from stopping it again.
    				if(m_service != null){
    					stopService(m_service);
    					m_service = null;
    				}
    			}	    		
    	    }, 35000);  
    	}  	
    	
    	//Sign service
        Intent signService = new Intent(this, SignService.class);
        // Type 0 with the current token; Appdata.initData ran in onCreate before this read.
        signService.putExtra("type", 0);
        signService.putExtra("token", Appdata.getInstance().getToken());
        startService(signService); 
    }
}
