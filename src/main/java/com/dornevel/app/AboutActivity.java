/*
 * Shows an about screen under a custom title bar and fills its tips text with the installed
 * version name of the app's package. The back button closes the screen, and two click handlers
 * pass update checks to UpdateManager.
 */
package com.dornevel.app;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dornevel.unity.UpdateManager;

public class AboutActivity extends DSActivity
{   
	static final int TIME_DIALOG_ID = 0;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState); 
          
        //标题栏宿主 
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); 
        // Android rejects requestWindowFeature once content is set, so that call must stay above
        // this line, and the custom title layout can only be installed after it.
        setContentView(R.layout.about_us); 
        //把我们的标题放进去
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
        
        Button btBefore = (Button)findViewById(R.id.btn_before);
        btBefore.setVisibility(View.VISIBLE);
        
        TextView tvTitle = (TextView)findViewById(R.id.app_title);
        tvTitle.setText(R.string.aboutUs);  
        
        TextView tvTips = (TextView)findViewById(R.id.tvTips);
        
        PackageManager pm = this.getPackageManager();
        
        try {
			// The package is looked up by a fixed name; if none is found, the exception leaves the
			// tips text at its layout default.
			PackageInfo info = pm.getPackageInfo("com.dornevel.app", 0);
			 
			// String.format fills the placeholder in the us resource with versionName.
			tvTips.setText(String.format(getText(R.string.us).toString(), info.versionName));
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}          
    } 
    
    @Override
    public void doBefore(View view) {  
    	// Overrides DSActivity's back handler and only closes this screen.
    	this.finish();
    }
    
    /**
     * Each click builds a new UpdateManager bound to this activity.
     */
    public void checkBetaVersion(View v) {
    	UpdateManager manager = new UpdateManager(this); 
		// 检查软件更新
    	manager.checkBetaUpdate();
    }
    
    /**
     * Unlike checkBetaVersion, this passes true to checkUpdate.
     */
    public void goBackVersion(View v) {
    	UpdateManager manager = new UpdateManager(this); 
		// 检查软件更新 回退版本
		manager.checkUpdate(true);
    }
}
