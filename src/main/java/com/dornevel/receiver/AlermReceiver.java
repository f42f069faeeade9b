/*
 * Handles an alarm broadcast by opening one of two dialog screens or posting one of two
 * notifications. It first toasts the current minute, then reads the stored preferences and asks
 * Appdata whether a plan exists. With a plan, a true "mornning" extra opens WeakupDialog;
 * otherwise the stored "playsign" value chooses between opening PlaysignDialog at once and posting
 * a notification that opens it when tapped. Without a plan, only a morning alarm does anything: it
 * posts a notification that leads to StartActivity. An intent with no extras produces only the
 * toast.
 */
package com.dornevel.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.dornevel.app.PlaysignDialog;
import com.dornevel.app.R;
import com.dornevel.app.StartActivity;
import com.dornevel.app.WeakupDialog;
import com.dornevel.appData.Appdata;

import java.util.Calendar;
import java.util.Map;

public class AlermReceiver extends BroadcastReceiver {
	Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		int minute = calendar.get(Calendar.MINUTE);
		CharSequence cs = String.valueOf(minute);
		Toast.makeText(context, cs, Toast.LENGTH_LONG).show();
		this.context = context;
		// Read before the branch, but only the plan path uses it, for the "playsign" key.
		Map<String, String> m_data = Appdata.getInstance()
				.ReadSharedPreferences(false);
		Bundle b = intent.getExtras();
		if (Appdata.getInstance().hasPlan()) {

			if (b != null) {
				// getBoolean returns false when the key is missing, so an alarm without the
				// "mornning" extra takes the sign path.
				if (b.getBoolean("mornning")) {
					Intent i = new Intent(context, WeakupDialog.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(i);
				} else {
					String playsign = m_data.get("playsign");
					// An empty value or "1" opens the dialog immediately; any other value, for
					// example "0", posts a notification instead.
					if (playsign.length() == 0 || playsign.equals("1")) {
						Intent i = new Intent(context, PlaysignDialog.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						context.startActivity(i);
					} else {
						NotificationManager nm = (NotificationManager) context
								.getSystemService(Context.NOTIFICATION_SERVICE);
				        Notification n = new Notification(R.drawable.ic_logo,
				        		context.getText(R.string.signNotice),
				                System.currentTimeMillis());
				        n.flags = Notification.FLAG_AUTO_CANCEL;
				        n.defaults = Notification.DEFAULT_SOUND;
				        Intent i = new Intent(context, PlaysignDialog.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				        // The request code and the notification id are both R.string.app_name, so
				        // each new notification replaces the earlier one, and FLAG_UPDATE_CURRENT
				        // reuses the existing PendingIntent for that code.
				        PendingIntent contentIntent = PendingIntent.getActivity(context,
				                R.string.app_name, i, PendingIntent.FLAG_UPDATE_CURRENT);
				        n.setLatestEventInfo(context, context.getText(R.string.signNotice),
				        		Appdata.getInstance().getCurPlanName(), contentIntent);
				        nm.notify(R.string.app_name, n);
				        Log.i(" send a notification ", Appdata.getInstance().getCurPlanName());
					}
				}
			}

		} else {
			if (b != null) {
				// With no plan, a sign-time alarm (mornning false) is ignored; only the morning
				// alarm reminds the user to create a plan.
				if (b.getBoolean("mornning")) {
					NotificationManager nm = (NotificationManager) context
							.getSystemService(Context.NOTIFICATION_SERVICE);
			        Notification n = new Notification(R.drawable.ic_logo,
			        		context.getText(R.string.createPlanRemind),
			                System.currentTimeMillis());
			        n.flags = Notification.FLAG_AUTO_CANCEL;
			        n.defaults = Notification.DEFAULT_SOUND;
			        Intent i = new Intent(context, StartActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        PendingIntent contentIntent = PendingIntent.getActivity(context,
			                R.string.app_name, i, PendingIntent.FLAG_UPDATE_CURRENT);
			        n.setLatestEventInfo(context, context.getText(R.string.createPlanRemind),
			        		context.getText(R.string.noplantipshow), contentIntent);
			        // Uses the same id as the sign notification above, so the two notifications
			        // replace each other and never stack.
			        nm.notify(R.string.app_name, n);
			        Log.i(" send a notification ", context.getText(R.string.plan_tip_holder).toString());
				}
			}
		}
	}

}
