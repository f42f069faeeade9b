package com.dornevel.app;

import android.view.KeyEvent;
import android.view.Menu;

public class DSTabActivity extends DSActivity {

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_dornevel, menu);
		
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void OpenKeyboard() {
		
	}
}
