/*
 * Fixes Helper's behaviour with known inputs and expected outputs. The cases cover day arithmetic,
 * date ranges, HTML escaping and its reverse, text trimming, time parsing and error-code lookup.
 */
package com.dornevel.unity;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.dornevel.app.R;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {

	@Test
	public void dates() {
		TimeZone zone = TimeZone.getDefault();
		// Berlin moves its clocks forward on 2025-03-30, so the case below spans only 47 hours.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try {
			// February 2025 has 28 days, so 31 January to 1 March is 29 days.
			assertEquals(29, Helper.getDiffDays("2025-01-31", "2025-03-01"));
			assertEquals(2, Helper.getDiffDays("2024-02-28", "2024-03-01"));
			assertEquals(1, Helper.getDiffDays("2025-12-31", "2026-01-01"));
			// The answer is 2 even though the span is 47 hours, so counts follow calendar days
			// rather than hours divided by 24.
			assertEquals(2, Helper.getDiffDays("2025-03-29", "2025-03-31"));
			// 366 days of 2024 plus one more give 367, and the result is negative when the second
			// date comes first.
			assertEquals(-367, Helper.getDiffDays("2025-01-01", "2023-12-31"));
			// Only the dates count: two seconds across midnight still give one day.
			assertEquals(1, Helper.getDiffDays("2025-01-31 23:59:59", "2025-02-01 00:00:01"));
			for (int n : new int[] { -400, 0, 1, 365 })
				assertEquals(n, Helper.getToDays(Helper.getToDay(n)));
			assertEquals(Helper.getToDay(0), Helper.getCurDay());
			// The last second of today still counts as 0 days away.
			assertEquals(0, Helper.getToDays(Helper.getCurDay() + " 23:59:59"));
		} finally {
			// The default zone is restored so that later tests see the zone they started with.
			TimeZone.setDefault(zone);
		}
		assertEquals(Constant.Range.IN, Helper.isBetweenDay("2026-01-01", "2026-01-01", "2026-01-31"));
		// Both range ends are inclusive, even when the date carries a time.
		assertEquals(Constant.Range.IN, Helper.isBetweenDay("2026-01-31 08:00", "2026-01-01", "2026-01-31"));
		assertEquals(Constant.Range.BEFORE, Helper.isBetweenDay("2025-12-31", "2026-01-01", "2026-01-31"));
		assertEquals(Constant.Range.AFTER, Helper.isBetweenDay("2026-02-01", "2026-01-01", "2026-01-31"));
		assertEquals("2026-03-05", Helper.timeToString(2026, 3, 5));
		assertEquals("2026-12-31", Helper.timeToString(2026, 12, 31));
	}

	@Test
	public void texts() {
		String typed = "a<b> & \"c\"\nd &lt;";
		// The "&" of an existing "&lt;" is escaped too. That is why outToTextArea gives back the
		// typed text exactly.
		assertEquals("a&lt;b&gt; &amp; &quot;c&quot;<br/>d &amp;lt;", Helper.outToHTML(typed));
		assertEquals(typed, Helper.outToTextArea(Helper.outToHTML(typed)));
		// SmartText keeps the first n characters and RSmartText the last n. "..." is added only
		// when text was cut and the flag is true.
		assertEquals("abc...", Helper.SmartText("abcdef", 3, true));
		assertEquals("abc", Helper.SmartText("abcdef", 3, false));
		assertEquals("abc", Helper.SmartText("abc", 3, true));
		assertEquals("...def", Helper.RSmartText("abcdef", 3, true));
		assertEquals("def", Helper.RSmartText("abcdef", 3, false));
		assertEquals("abc", Helper.RSmartText("abc", 3, true));
		// All four methods give an empty string for null input.
		for (String s : new String[] { Helper.outToHTML(null), Helper.outToTextArea(null), Helper.SmartText(null, 3, true),
				Helper.RSmartText(null, 3, true) })
			assertEquals("", s);
	}

	@Test
	public void smartTime() {
		// Only a time at the very start is read, and "07:00" becomes hour 7 and minute 0. Text
		// that does not start with a time falls back to the 22:30 passed to the constructor, and
		// so do empty and null input.
		String[][] cases = { { "07:00   ∨", "7:0" }, { "21:05", "21:5" }, { "9:30", "9:30" }, { "无   ∨", "22:30" },
				{ "", "22:30" }, { "到 8:15", "22:30" }, { null, "22:30" } };
		for (String[] c : cases) {
			Helper.SmartTime t = new Helper.SmartTime(c[0], 22, 30);
			// The input is used as the failure message, so a failing case names itself.
			assertEquals(c[0], c[1], t.mHour + ":" + t.mMinute);
		}
	}

	@Test
	public void errors() {
		Context app = RuntimeEnvironment.getApplication();
		int[] ids = { R.string.US_OK, R.string.US_PARAM_NOT_CORRECT, R.string.US_EXCUTE_FAIL, R.string.US_PERMISSION_DENIED,
				R.string.US_HAS_LOGIN, R.string.US_HAS_LOGOUT, R.string.US_REPEAT_ACTION, R.string.US_USER_EXIST,
				R.string.US_LOGIN_ERROR };
		// Code n maps to ids[n-1], so codes 1 to 9 give the nine strings in order.
		for (int code = 1; code <= 9; code++)
			assertEquals(app.getString(ids[code - 1]), Helper.getError(app, code));
		// Any code outside 1 to 9, including 0 and negatives, gives the fixed text followed by the
		// number.
		for (int code : new int[] { 0, 10, -1 })
			assertEquals("亲，出了点小差错：" + code, Helper.getError(app, code));
	}
}
