/*
 * Base activity shared by other screens, providing navigation to login or the begin screen and a
 * two-press exit. The first exit() shows a toast and sets a static flag, which a handler clears 2
 * seconds later. A second call within that window goes to the home screen and ends the process.
 * Back triggers this only when this activity is both base and top of the current task.
 */
package com.dornevel.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DSActivity extends Activity {
	/**
	 * Static, so the flag is shared by every subclass instance.
	 */
	private static boolean m_bExit = false;
	private static Handler m_Handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			m_bExit = false;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void doNext(View v) {
		Intent loginPanel = new Intent(this, LoginActivity.class);
		startActivity(loginPanel);

		finish();
	}

	public void doBefore(View v) {
		Intent beginPanel = new Intent(this, BeginPlanActivity.class);
		startActivity(beginPanel);

		finish();
	}

	/**
	 * After one second, toggles the soft keyboard from the timer thread, then cancels the timer so
	 * it runs once.
	 */
	public void OpenKeyboard() {
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) DSActivity.this
						.getSystemService(INPUT_METHOD_SERVICE);
				inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				timer.cancel();
			}
		}, 1000);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)&&isOnlyOneActivity()) {
			exit();
			// Returning false skips the default Back handling, so the activity is not finished.
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	public void exit() {
		if (!m_bExit) {
			m_bExit = true;
			Toast.makeText(getApplicationContext(), R.string.exittip,
					Toast.LENGTH_SHORT).show();

			m_Handler.sendEmptyMessageDelayed(0, 2000);
		} else {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			System.exit(0);
		}
	}
	
	public boolean isOnlyOneActivity(){
        boolean flag=false;
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // The first entry is the current task; equal base and top means only one activity is on
        // it.
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager.getRunningTasks(1);
        ComponentName baseActivity = runningTaskInfo.get(0).baseActivity;
        ComponentName topActivity = runningTaskInfo.get(0).topActivity;
        if(baseActivity.equals(topActivity))
            flag=true;
        return flag;                                    
    }
}
