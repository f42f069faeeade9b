/*
 * Reacts to package-install, package-removed and boot-completed broadcasts. The package events
 * only print the affected package's data string. On boot it re-arms two daily alarms from the
 * saved preferences: the wake-up time with id 1, defaulting to 07:00, and the sign time with id 2,
 * defaulting to 22:30.
 */
package com.dornevel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dornevel.appData.Appdata;
import com.dornevel.unity.Helper;

import java.util.Map;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.getAction().equals(Intent.ACTION_PACKAGE_INSTALL)) {
			String packageName = intent.getDataString();
			System.out.println("安装了:" + packageName + "包名的程序");
			if (packageName.equals("package:com.dornevel.app")) {
			}
		}
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
			String packageName = intent.getDataString();
			if (packageName.equals("package:com.dornevel.app")) {
			}
			System.out.println("卸载了:" + packageName + "包名的程序");
		}
		// 判断开机启动广播
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			// The alarms are re-armed here because boot-completed is the point at which this
			// receiver can set them again from the stored times.
			Map<String, String> m_data = Appdata.getInstance().ReadSharedPreferences(false);
			String strTime = Helper.getMyTime(m_data, "weakuptime", "07:00");
			// The numeric fallback repeats the hour and minute of the default string, 7 and 0.
			Helper.SmartTime st1 = new Helper.SmartTime(strTime,7,0);
			Helper.setAlarm(context, st1.mHour, st1.mMinute, true, true, 1, false);
			strTime = Helper.getMyTime(m_data, "signtime", "22:30");
			// Likewise 22 and 30 match the "22:30" default given above.
			Helper.SmartTime st2 = new Helper.SmartTime(strTime,22,30);
			Helper.setAlarm(context, st2.mHour, st2.mMinute, true, true, 2, false);
		}

	}

}
