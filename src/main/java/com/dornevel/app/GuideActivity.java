/*
 * Shows three career-planning tips, one per step. Next advances m_step and closes the guide after
 * the last tip. The ok button opens the master-plan editor on step 0 or the stage-goal editor on
 * step 1, passing bModify false, and closes the guide on step 2. finish records through Appdata
 * that the guide was completed.
 */
package com.dornevel.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dornevel.appData.Appdata;

//--------职业规划向导：人生目标、阶段目标、开始--------
public class GuideActivity extends Activity {
	private static final int[] STEPS = {R.string.career1, R.string.career2, R.string.career3};
	private int m_step = 0;
	private TextView m_tvTips;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide);
		m_tvTips = (TextView)findViewById(R.id.tvTips);
		m_tvTips.setText(STEPS[0]);

		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = null;
				if(m_step == 0)
					intent = new Intent(GuideActivity.this, ModifyMasterPlanActivity.class);
				else if(m_step == 1)
					intent = new Intent(GuideActivity.this, ModifyStageGoalActivity.class);
				if(intent == null){
					finish();
				}else{
					intent.putExtra("bModify", false);
					startActivity(intent);
				}
			}
		});
		findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pre-increment: with three steps, the third tap on next takes m_step to 3 and
				// finishes.
				if(++m_step < STEPS.length)
					m_tvTips.setText(STEPS[m_step]);
				else
					finish();
			}
		});
	}

	@Override
	public void finish() {
		// finish can be called more than once. isFinishing limits the Appdata call to the first
		// one.
		if(!isFinishing())
			Appdata.getInstance().setGuideFinish();
		super.finish();
	}
}
