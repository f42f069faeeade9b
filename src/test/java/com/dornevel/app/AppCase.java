package com.dornevel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.dornevel.appData.Appdata;
import com.dornevel.server.PlannerServer;
import com.dornevel.unity.Helper;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the job tests share: the replacement server, a saved login, Mainframe's tabs, waiting. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
	protected static final String PASSWORD = "secret1";
	protected PlannerServer server;

	@Before
	public void startServer() {
		// A fresh server per test keeps accounts from leaking between tests. Its url is published
		// before any activity is built.
		server = PlannerServer.start(0);
		System.setProperty("planner.server", server.url());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Idles the main looper while the server answers, until ok holds or about 5 s have passed. */
	protected static void until(BooleanSupplier ok) throws InterruptedException {
		// 250 rounds of 20 ms is about 5 s. On timeout it returns quietly, so callers assert
		// afterwards.
		for (int i = 0; i < 250 && !ok.getAsBoolean(); i++) {
			Thread.sleep(20);
			// The real sleep lets the server thread answer; idling the looper runs the callbacks
			// posted to the main thread.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	protected static Map<String, String> map(String... kv) {
		Map<String, String> m = new HashMap<String, String>();
		// Arguments come in key/value pairs; an odd count throws.
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	/** A user on the server, with a current plan when plan is given, saved and loaded as after a login. */
	protected JSONObject user(String email, String plan) throws Exception {
		String token = server.handle("/api/user/sign_up", map("email", email, "password", PASSWORD)).getString("token");
		if (plan != null)
			server.handle("/api/plan/create", map("token", token, "target", plan, "desc", plan + "的方案",
					"endTime", Helper.getToDay(21), "public", "1"));
		JSONObject answer = server.handle("/api/user/login/", map("token", token));
		// This stores the answer the way LoginActivity does, then loads it as at startup.
		Appdata.getInstance().WriteSharedPreferences(email, answer.toString());
		Appdata.getInstance().initData();
		return answer;
	}

	/** Calls the server as the saved user. */
	protected JSONObject call(String path, String... kv) {
		Map<String, String> m = map(kv);
		// The saved token overrides any token given in kv.
		m.put("token", Appdata.getInstance().getToken());
		return server.handle(path, m);
	}

	/** The activity of Mainframe's tab, built from the tab's own intent. */
	protected <T extends Activity> T tab(Mainframe main, String tag, Class<T> type) {
		// Building the tab from its own intent keeps the extras Mainframe gave it.
		Intent intent = shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	protected static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Waits for the next started activity and builds it. */
	protected static <T extends Activity> T open(Class<T> type) throws InterruptedException {
		Intent[] started = new Intent[1];
		// The array lets the lambda hand out the intent; next() removes it from the queue.
		until(() -> (started[0] = next()) != null);
		org.junit.Assert.assertEquals(type.getName(), started[0].getComponent().getClassName());
		return Robolectric.buildActivity(type, started[0]).setup().get();
	}
}
