/*
 * Drives StartActivity under Robolectric through four starting states: a fresh install, an account
 * made with user(...), that account with the server stopped, and that account with no active
 * network until a connectivity broadcast arrives. Each case checks what StartActivity leaves
 * behind: the scheduled alarms, the screen opened, the toast shown, or the login requests the
 * server logged.
 */
package com.dornevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.dornevel.receiver.AlermReceiver;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppCase {

	@Test
	public void freshInstallBeginsAPlanAndArmsBothAlarms() throws Exception {
		Robolectric.buildActivity(StartActivity.class).setup();
		open(BeginPlanActivity.class);

		Context app = RuntimeEnvironment.getApplication();
		// Exactly two alarms must be scheduled, one for each time of day.
		List<ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		assertEquals(2, alarms.size());
		int wakeups = 0;
		for (ScheduledAlarm alarm : alarms) {
			assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
			assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
			// The shadow exposes the intent wrapped in the PendingIntent, so its target and extras
			// can be checked.
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			assertEquals(AlermReceiver.class.getName(), intent.getComponent().getClassName());
			// True means the alarm must fire at 07:00, and false means 22:30.
			boolean morning = intent.getBooleanExtra("mornning", false);
			Calendar at = Calendar.getInstance();
			at.setTimeInMillis(alarm.getTriggerAtMs());
			assertEquals(morning ? "07:00" : "22:30",
					String.format("%02d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)));
			// The trigger must lie in the future. If the test runs at 08:00, the 07:00 alarm must
			// therefore fall on the next day.
			assertTrue(at.getTimeInMillis() > System.currentTimeMillis());
			wakeups += morning ? 1 : 0;
		}
		// With two alarms, exactly one morning alarm means one of each time.
		assertEquals(1, wakeups);
	}

	@Test
	public void savedAccountLogsInWithItsToken() throws Exception {
		String token = user("saved@plan.cn", null).getString("token");
		Robolectric.buildActivity(StartActivity.class).setup();
		open(Mainframe.class);
		// The path with the trailing slash is the server's token login, which is separate from the
		// email login path.
		List<java.util.Map<String, String>> logins = server.requests("/api/user/login/");
		assertEquals(token, logins.get(logins.size() - 1).get("token"));
		// This counts every token login the server saw during the whole test.
		assertEquals(2, logins.size());
	}

	@Test
	public void savedAccountGoesToLoginWhenTheServerCannotBeReached() throws Exception {
		user("down@plan.cn", null);
		server.stop();
		Robolectric.buildActivity(StartActivity.class).setup();
		open(LoginActivity.class);
	}

	@Test
	public void offlineStartLogsInOnceWhenTheNetworkReturns() throws Exception {
		user("offline@plan.cn", null);
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = cm.getActiveNetworkInfo();
		// The real network info is kept so it can be restored later. A null active network makes
		// the device look offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		Robolectric.buildActivity(StartActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("您的网络正在连接中...", ShadowToast.getTextOfLatestToast());
		shadowOf(cm).setActiveNetworkInfo(mobile);
		// The network is restored before the broadcast, so whatever handles the broadcast finds
		// the device online.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		open(Mainframe.class);
		next(); // the first-start guide
		// A second broadcast followed by 21 s of looper time must open no further screen.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		assertNull(next());
		// The server saw two token logins in all, so the second broadcast added none.
		assertEquals(2, server.requests("/api/user/login/").size());
	}
}
