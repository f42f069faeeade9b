/*
 * Asks for a first plan title before sign-up and stores it in the Appdata singleton before moving
 * to a registration screen. The QQ login image stores any non-empty text and opens
 * QQRegisterActivity. newPlan asks for confirmation when the box is empty; otherwise it stores the
 * plan and opens RegisterActivity. register goes straight to RegisterActivity, and each path that
 * opens another screen also finishes this one.
 */
package com.dornevel.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.tauth.TencentOpenRes;
import com.dornevel.appData.Appdata;
import com.dornevel.unity.Constant;
import com.dornevel.unity.Helper;

public class BeginPlanActivity extends DSActivity
{ 
	static final int TIME_DIALOG_ID = 0;
	/**
	 * Plan text box, read both by the QQ click handler and by newPlan.
	 */
	private EditText metPlan;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState); 
          
        //标题栏宿主 
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); 
        setContentView(R.layout.activity_dornevel); 
        //把我们的标题放进去
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
        
        Button oButton = (Button)findViewById(R.id.btn_next);
        oButton.setText(R.string.login);
        oButton.setVisibility(View.VISIBLE);
        
        TextView tvTitle = (TextView)findViewById(R.id.app_title);
        tvTitle.setText(R.string.title_begin_dornevel);  
        
        this.metPlan = (EditText)findViewById(R.id.ETNewPlan);
        
        // Caps input at Constant.MAX_PLAN_TITLE through Helper's filter.
        this.metPlan.setFilters(Helper.getInputFilter(Constant.MAX_PLAN_TITLE));  
        
        ImageView btnqqlogin = (ImageView)findViewById(R.id.btnqqlogin);
        // The login button image comes from TencentOpenRes, read from this app's assets.
        btnqqlogin.setImageDrawable(TencentOpenRes.getBigLoginBtn(getAssets()));
        btnqqlogin.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) { 
				String sInputPlan = BeginPlanActivity.this.metPlan.getText().toString();
				
				// Empty text stores nothing and, unlike newPlan, shows no prompt, so Appdata keeps
				// any plan it already held.
				if(sInputPlan.length() > 0) { 
					Appdata.getInstance().setBeginPlan(sInputPlan); 
				}
				
				Intent registerPannel = new Intent(BeginPlanActivity.this, QQRegisterActivity.class);  
			    BeginPlanActivity.this.startActivity(registerPannel);  

				// Finishing here means Back from the QQ sign-up screen does not return to this
				// one.
				BeginPlanActivity.this.finish();
			}
		});
    }
    
    public void newPlan(View view) {   
    	String sPlan = metPlan.getText().toString();  
    	
    	//重新设置最大长度为30
        InputFilter[] filters = { new InputFilter.LengthFilter(Constant.MAX_PLAN_TITLE) };
        // Replaces the filters set in onCreate with a plain LengthFilter of the same maximum.
        metPlan.setFilters(filters);  
    	
    	// An empty box shows a confirm dialog and returns at once, so from here navigation only
    	// happens if the user taps the positive button.
    	if(sPlan.length() <= 0) {  
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setMessage("亲，您确认不马上填写规划吗？");
    		builder.setTitle("提示");
    		builder.setPositiveButton("是的，马上开始", new android.content.DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Confirming opens RegisterActivity without storing any plan.
					Intent registerPannel = new Intent(BeginPlanActivity.this, RegisterActivity.class);  
			        BeginPlanActivity.this.startActivity(registerPannel);  

					BeginPlanActivity.this.finish();
				}
			});
    		builder.setNegativeButton("不，我要重新规划", new android.content.DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Declining only closes the dialog, so the user stays here to type a plan.
					dialog.dismiss();
				}
			});

    		AlertDialog alertDialog = builder.create();
    		alertDialog.show(); 
    		return;
    	}
    	
    	//保存规划后跳转注册页面
        Appdata.getInstance().setBeginPlan(sPlan);  
		Intent registerPannel = new Intent(this, RegisterActivity.class);  
	    this.startActivity(registerPannel);  
	    this.finish();
    }
    
    /**
     * Skips the plan box entirely; nothing is stored in Appdata.
     */
    public void register(View view) {
		Intent registerPannel = new Intent(this, RegisterActivity.class);  
	    this.startActivity(registerPannel);   
	    this.finish();
    }
}
