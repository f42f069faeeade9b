/*
 * Robolectric tests of the reminder chain: AlermReceiver fired directly for morning or evening,
 * the dialogs and services it starts, the notifications it posts, and BootReceiver re-arming both
 * daily alarms. Helpers read the shadow AlarmManager, the started-service queue and the
 * notification list. Each test first saves a user through AppCase.user, with or without a current
 * plan.
 */
package com.dornevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dornevel.appData.Appdata;
import com.dornevel.receiver.AlermReceiver;
import com.dornevel.receiver.BootReceiver;
import com.dornevel.service.MusicService;
import com.dornevel.service.SignService;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class AlarmTest extends AppCase {

	/** The daily alarm of request code id as "HH:mm mornning", null when none. */
	static String alarm(int id) {
		// Finds the alarm with request code id (1 for morning, 2 for evening, matching setAlarm's
		// extra). It checks that the alarm fires within a day plus one hour, repeats daily and
		// targets AlermReceiver. It then formats the local trigger time with the mornning extra,
		// e.g. "06:10 true".
		Context app = RuntimeEnvironment.getApplication();
		for (ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			if (shadowOf(a.operation).getRequestCode() == id) {
				long in = a.getTriggerAtMs() - System.currentTimeMillis();
				assertTrue(in > 0 && in <= AlarmManager.INTERVAL_DAY + 3600000);
				assertEquals(AlarmManager.INTERVAL_DAY, a.getIntervalMs());
				Intent i = shadowOf(a.operation).getSavedIntent();
				assertEquals(AlermReceiver.class.getName(), i.getComponent().getClassName());
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(a.getTriggerAtMs());
				return String.format("%02d:%02d %s", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), i.getExtras().get("mornning"));
			}
		return null;
	}

	static void ring(boolean morning) {
		// Calls onReceive directly instead of waiting for the alarm, with the same extra setAlarm
		// attaches.
		new AlermReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent().putExtra("mornning", morning));
	}

	private static List<Notification> notifications() {
		Context app = RuntimeEnvironment.getApplication();
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static Intent service() {
		// Each call takes the next started service, in the order they were started.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	@Test
	public void morningWithAPlanOpensWeakupDialogWhichRingsAndSignsNotDone() throws Exception {
		String token = user("wake@plan.cn", "晨跑").getString("token");
		ring(true);
		WeakupDialog w = open(WeakupDialog.class);
		assertEquals("晨跑", ((android.widget.TextView) w.findViewById(R.id.TVWeakupContent)).getText().toString());
		Intent music = service();
		assertEquals(MusicService.class.getName(), music.getComponent().getClassName());
		Intent sign = service();
		assertEquals(0, sign.getIntExtra("type", -1));
		assertEquals(token, sign.getStringExtra("token"));
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void withoutAPlanMorningNotifiesToCreateOneAndEveningStaysQuiet() throws Exception {
		user("none@plan.cn", null);
		ring(false);
		assertTrue(notifications().isEmpty());
		ring(true);
		assertNull(next());
		List<Notification> n = notifications();
		assertEquals(1, n.size());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.createPlanRemind), n.get(0).tickerText.toString());
	}

	@Test
	public void eveningOpensPlaysignDialogWhoseYesSignsOrNotifiesWhenSwitchedOff() throws Exception {
		String token = user("eve@plan.cn", "读书").getString("token");
		ring(false);
		PlaysignDialog p = open(PlaysignDialog.class);
		p.findViewById(R.id.btn_yes).performClick();
		Intent commit = next();
		assertEquals(SignCommitActivity.class.getName(), commit.getComponent().getClassName());
		assertEquals(1, commit.getIntExtra("result", -1));
		Intent sign = service();
		assertEquals(SignService.class.getName(), sign.getComponent().getClassName());
		assertEquals(1, sign.getIntExtra("type", -1));
		assertEquals(token, sign.getStringExtra("token"));
		assertTrue(p.isFinishing());

		Appdata.getInstance().WriteSharedPreferencesForKey("playsign", "0");
		ring(false);
		assertNull(next());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.signNotice), notifications().get(0).tickerText.toString());
	}

	@Test
	public void bootRearmsBothAlarmsFromSavedTimes() throws Exception {
		user("boot@plan.cn", null);
		Appdata.getInstance().WriteSharedPreferencesForKey("weakuptime", "06:10");
		new BootReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals("06:10 true", alarm(1));
		assertEquals("22:30 false", alarm(2));
	}
}
