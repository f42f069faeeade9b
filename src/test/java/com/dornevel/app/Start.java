/*
 * main runs this class's one test through JUnit. The test has to publish the server address before
 * StartActivity is built. It then pumps the looper until another screen is requested and builds
 * that screen from the captured intent.
 */
package com.dornevel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dornevel.server.PlannerServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here: the replacement server from stubs/ on a free loopback port, and
 * StartActivity launched in Robolectric, the host. Prints the screen it moves on to and its texts.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	public static void main(String[] args) {
		// Robolectric reads this when its runner starts, so it is set before JUnit runs anything.
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		// The exit code is 0 only if the test passed, and 1 otherwise.
		System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		PlannerServer server = PlannerServer.start(0);
		System.setProperty("planner.server", server.url());
		Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent next = null;
		// At most 100 rounds run, each giving 50 ms of real sleep to the server's threads and 100
		// ms of looper time. If nothing starts in that time, next stays null and the build below
		// throws.
		for (int i = 0; i < 100 && next == null; i++) {
			Thread.sleep(50);
			shadowOf(start.getMainLooper()).idleFor(Duration.ofMillis(100));
			next = shadowOf(start).getNextStartedActivity();
		}
		// Robolectric only records a started intent, so the next screen is built here from that
		// intent.
		Activity reached = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
				.setup().get();
		System.out.println("Started on " + server.url() + ", reached " + reached.getClass().getSimpleName());
		print(reached.getWindow().getDecorView());
		server.stop();
	}

	private static void print(View v) {
		// Buttons count as TextViews too. Hidden or empty ones are skipped, and children are
		// visited depth first.
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
