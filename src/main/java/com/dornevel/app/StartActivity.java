/*
 * Splash screen that picks the first screen from saved preferences: automatic login to Mainframe,
 * the login screen, or BeginPlanActivity when nothing usable is stored. A stored token longer than
 * 10 characters triggers login, by email or by QQ open id. Without a network, login waits up to 20
 * seconds for a connectivity broadcast to retry before falling back to the login screen. On
 * success the server response is written to preferences and loaded into Appdata. onCreate also
 * schedules the wake-up and sign-in alarms.
 */
package com.dornevel.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.dornevel.appData.Appdata;
import com.dornevel.unity.Helper;
import com.dornevel.unity.HttpUtilService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends Activity {
	private String m_strUser = null;
	/**
	 * Saved preferences read once in onCreate; login and initAlarm read them again.
	 */
	private Map<String, String> m_data;
	/**
	 * Set only while a login waits for the network; the receiver retries only when it is non-null,
	 * and login clears it once the network is up.
	 */
	private String m_token = null;
	private String m_openid = null;
	/**
	 * Holds the 20-second fallback so a successful retry can cancel it.
	 */
	private Handler m_handler = new Handler();
	
	//检测网络连接广播（无、WIFI、2G/3G）
	private BroadcastReceiver br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) 
                {
                        // 获取网络状态信息
                        boolean success = false;
                        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                 
                        NetworkInfo netInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                        // getNetworkInfo may return null, and a null state never equals CONNECTED.
                        NetworkInfo.State state = netInfo == null ? null : netInfo.getState();
                        if(NetworkInfo.State.CONNECTED == state)
                        {
                                success = true;
                        }
                        
                        netInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                        if(netInfo != null){
	                        state = netInfo.getState();
	                        if(NetworkInfo.State.CONNECTED == state)
	                        {
	                                success = true;
	                        }
                        }                        
                        // Either WiFi or mobile being connected is enough; broadcasts while no
                        // login is pending are ignored.
                        if (success && m_token != null){
                        	login(m_token);
                        }
                }
        }
    };
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
        //register notify receiver
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(br, filter);
         
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
                WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		setContentView(R.layout.start);		
        
		// A missing or empty "data" entry means no earlier login, so BeginPlanActivity is shown
		// after one second.
		m_data = Appdata.getInstance().ReadSharedPreferences(false);
    	try{
    	    String data = m_data.get("data");
    	    if(data != null && data.length() > 0){
    	    	JSONObject obj = new JSONObject(data);
        	    // A missing token or email throws and also leads to BeginPlanActivity through the
        	    // outer catch.
        	    String token = obj.getString("token");
        	    
        	    //email
        	    m_strUser = obj.getJSONObject("userdata").getString("email");
        	    // A missing openid is tolerated and leaves m_openid null, so email login is used.
        	    try{
	        	    //openid
	        	    m_openid = obj.getJSONObject("userdata").getString("openid");
        	    }catch(JSONException e){
        	    	e.printStackTrace();
        	    }
        	    
        		 // A token of 10 characters or fewer goes to the login screen with the stored
        		 // email filled in.
        		 if(token != null && token.length() > 10){
        			 goToDelay(token, true, false);
        		 }else{
        			goToDelay(token, false, false);
        		 }
    	    }else{
    	    	goToDelay("", false, true);
    	    }
	     }catch(JSONException e){
	    	e.printStackTrace();
	    	goToDelay("", false, true);
	     }
       initAlarm();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(br);
	}
	
	public void login(String strToken) {
		//检查是否网络没开
        boolean available = Helper.isNetworkAvailable(this);
        // Offline: keep the token for the receiver, show a toast, and open the login screen after
        // 20 seconds unless a retry succeeds first.
        if(available == false){
        	m_token = strToken;
        	m_handler.postDelayed(new Runnable(){
				@Override
				public void run() 
				{
					Intent login = new Intent(StartActivity.this, LoginActivity.class);      	    	
			    	if(m_strUser != null){
			    		login.putExtra("email", m_strUser);
			    	}
			    	Toast.makeText(StartActivity.this, "您的网络连接已中断", Toast.LENGTH_LONG).show();
        	    	startActivity(login);
        	    	finish();
				}
        	}, 20000);
        	Toast.makeText(this, "您的网络正在连接中...", Toast.LENGTH_LONG).show();
        	return;
        }
        //网络已连接：取消转到登录页，连接变化不再重复登录
        m_handler.removeCallbacksAndMessages(null);
        // Cancels the pending fallback and clears the token so later connectivity changes don't
        // log in again.
        m_token = null;
		
	    // 声明一个HttpUtilService实例
        HttpUtilService loginService = new HttpUtilService(strToken);
    	// 用于POST到服务器的参数	
    	Map<String, String> params = new HashMap<String, String>();
    	String url = "/api/user/login/";
    	// A non-empty openid that isn't the literal "null" selects QQ login and is sent as
    	// "open_id".
    	if(m_openid != null && m_openid.length() > 0 && !m_openid.equals("null")){
    		url = "/api/user/login_by_qq/";
    		params.put("open_id", m_openid);
    	}
		loginService.AsynPost(new HttpUtilService.CallbackListener() {		
			@Override			
			public void callback(String result) {				
				try{				
					JSONObject obj = new JSONObject(result);				
					int code = obj.getInt("code");				
					if(code == 1){					
						//success
						Appdata.getInstance().WriteSharedPreferences(m_data.get("user"), result);
						Appdata.getInstance().setToken(obj.getString("token"));
						Appdata.getInstance().setUserData(obj.getJSONObject("userdata"));
						String strMasterPlan = obj.getString("masterplan");
						// The server sends "false" or an empty string when there is no master
						// plan; otherwise it is parsed as an object.
						if(strMasterPlan.length() > 0 && !strMasterPlan.equals("false")){
							Appdata.getInstance().setMasterPlan(obj.getJSONObject("masterplan"));
						}
						//add stagedata
						Appdata.getInstance().setStagegoalData(obj.getJSONArray("curstage"));
						//the plan power
						if(!obj.getString("data").equals("false"))
							Appdata.getInstance().setPlanData(obj.getJSONObject("data"));
						//start main frame.
						Intent mainframe = new Intent(StartActivity.this, Mainframe.class);
						startActivity(mainframe);
						finish();
					}else{					
						// A non-1 code shows it in a toast and opens the login screen.
						Toast ta = Toast.makeText(StartActivity.this, "自动登录失败" + code , Toast.LENGTH_LONG);
				    	ta.show();
				    	Intent mainIntent = new Intent(StartActivity.this, LoginActivity.class);      	    	
			    	    startActivity(mainIntent);
			    	    finish();
					}			
				}catch(JSONException e){				
					e.printStackTrace();				
					// A response that can't be parsed opens the login screen without a message.
					startActivity(new Intent(StartActivity.this, LoginActivity.class));
					finish();
				}
			}
		}, url, params);
	}
		
	public void goToDelay(final String strToken, final boolean login, final boolean firstLogin)
	{        
		Handler handler = new Handler();
        // A local Handler, so login's removeCallbacksAndMessages on m_handler does not cancel it.
        // Login runs after 10 ms, any other path after 1000 ms.
        handler.postDelayed(new Runnable(){
			@Override
			public void run() 
			{
				if(login == false){
				    Intent mainIntent = null;
				    // First run goes to plan setup; otherwise the login screen gets the stored
				    // email when known.
				    if(firstLogin == true){
	    	            mainIntent = new Intent(StartActivity.this, BeginPlanActivity.class);
	    				startActivity(mainIntent);
	    				finish();
	    	    	}else{	
				    	mainIntent = new Intent(StartActivity.this, LoginActivity.class);      	    	
				    	if(m_strUser != null){
				    		mainIntent.putExtra("email", m_strUser);
				    	}
	    	    	    startActivity(mainIntent);
	    	    	}
	    	    	finish();
				}else{
					login(strToken);
				}
			}
        	
        }, login == true ? 10 : 1000); 
	}
	
	void initAlarm()
	{	
		// Stored times fall back to 07:00 and 22:30; SmartTime takes the same hour and minute as
		// its own fallback.
		String strTime = Helper.getMyTime(m_data, "weakuptime", "07:00");
		Helper.SmartTime st1 = new Helper.SmartTime(strTime, 7, 0);
		Helper.setAlarm(this, st1.mHour, st1.mMinute, true, true, 1, false);
	
		strTime = Helper.getMyTime(m_data, "signtime", "22:30");
		Helper.SmartTime st2 = new Helper.SmartTime(strTime, 22, 30);
		Helper.setAlarm(this, st2.mHour, st2.mMinute, true, true, 2, false);
	}
}
