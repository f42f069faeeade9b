/*
 * Tab-screen base: the menu switches account or exits, and OpenKeyboard does nothing.
 */
package com.dornevel.app;

import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.dornevel.unity.Helper;

public class DSTabActivity extends DSActivity {

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_dornevel, menu);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_changeAccount)
			Helper.Logout(this);
		else if (item.getItemId() == R.id.menu_exit)
			exit();
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always uses the two-press exit here, without the single-activity check.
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
