/*
 * Static utilities shared across the app: null-tolerant JSON wrappers, an H:mm parser, a
 * newest-first comparator, HTML escaping and truncation of text, building yyyy-MM-dd dates and
 * counting days between them, daily alarms through AlarmManager to AlermReceiver, network and
 * email checks, turning server result codes into strings, starting speech recognition, the
 * create-plan dialog, and logout. Dates are built zero-padded as yyyy-MM-dd, so their string order
 * matches calendar order.
 */
package com.dornevel.unity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.speech.RecognizerIntent;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.dornevel.app.LoginActivity;
import com.dornevel.app.R;
import com.dornevel.appData.Appdata;
import com.dornevel.receiver.AlermReceiver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Helper {

	/**
	 * Wraps a JSONArray where null stands for an empty list: getLength gives 0 for it, and getData
	 * gives "" for an index that holds no object.
	 */
	public static class SmartJSONArray {
		private final JSONArray m_array;

		public SmartJSONArray(JSONArray array) {
			m_array = array;
		}

		public int getLength() {
			return m_array == null ? 0 : m_array.length();
		}

		public JSONObject getObj(int i) {
			// optJSONObject gives null for an index out of range or an element that is not an
			// object.
			return m_array.optJSONObject(i);
		}

		public String getData(int i, String key) {
			JSONObject obj = getObj(i);
			return obj == null ? "" : obj.optString(key);
		}
	}

	public static class SmartJSONObject {
		private final JSONObject m_obj;

		public SmartJSONObject(JSONObject obj) {
			m_obj = obj;
		}

		/**
		 * optString gives "" for a missing key, and getDataInt gives 0.
		 */
		public String getData(String key) {
			return m_obj.optString(key);
		}

		public int getDataInt(String key) {
			return m_obj.optInt(key);
		}

		/**
		 * Puts a string value; a JSONException is only logged.
		 */
		public void put(String key, String value) {
			try {
				m_obj.put(key, value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public static class SmartTime {
		public int mHour;
		public int mMinute;

		/**
		 * Reads a leading H:mm or HH:mm. lookingAt anchors the match at the start but ignores
		 * trailing text, so "7:05 am" gives 7 and 5, while "abc" or null give the defaults. The
		 * values are not range-checked, so "99:99" is kept as 99 and 99.
		 */
		public SmartTime(String text, int defHour, int defMinute) {
			Matcher m = Pattern.compile("(\\d{1,2}):(\\d\\d)").matcher(text == null ? "" : text);
			if (m.lookingAt()) {
				mHour = Integer.parseInt(m.group(1));
				mMinute = Integer.parseInt(m.group(2));
			} else {
				mHour = defHour;
				mMinute = defMinute;
			}
		}
	}

	// 按时间排序，最新的在前
	public static class SortByTime implements Comparator<JSONObject> {
		/**
		 * Compares the "time" strings in reverse order, so zero-padded timestamps sort newest
		 * first. A missing time reads as "" and sorts last.
		 */
		public int compare(JSONObject a, JSONObject b) {
			return b.optString("time").compareTo(a.optString("time"));
		}
	}

	public static void HideIME(Window window, Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(window.getDecorView().getWindowToken(), 0);
	}

	/**
	 * & is escaped first so the entities added after it are not escaped again. outToTextArea
	 * undoes the steps in reverse, ending with &amp;, so "a<b" becomes "a&lt;b" and then "a<b"
	 * again.
	 */
	public static String outToHTML(String s) {
		if (s == null)
			return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("\n", "<br/>");
	}

	public static String outToTextArea(String s) {
		if (s == null)
			return "";
		return s.replace("<br/>", "\n").replace("&quot;", "\"").replace("&gt;", ">")
				.replace("&lt;", "<").replace("&amp;", "&");
	}

	/**
	 * Keeps the first max characters, e.g. ("abcdef", 4, true) gives "abcd...". RSmartText keeps
	 * the last max instead, giving "...cdef". Text of max characters or fewer comes back
	 * unchanged, and null comes back as "".
	 */
	public static String SmartText(String s, int max, boolean ellipsis) {
		if (s == null)
			return "";
		return s.length() <= max ? s : s.substring(0, max) + (ellipsis ? "..." : "");
	}

	public static String RSmartText(String s, int max, boolean ellipsis) {
		if (s == null)
			return "";
		return s.length() <= max ? s : (ellipsis ? "..." : "") + s.substring(s.length() - max);
	}

	public static InputFilter[] getInputFilter(int max) {
		return new InputFilter[] { new InputFilter.LengthFilter(max) };
	}

	/**
	 * Pads single digits only, e.g. 5 gives "05" and 12 gives "12".
	 */
	public static String pad(int n) {
		return n < 10 ? "0" + n : String.valueOf(n);
	}

	public static String timeToString(int year, int month, int day) {
		return year + "-" + pad(month) + "-" + pad(day);
	}

	/**
	 * Gives the date n days from today (negative n goes back) in the default zone. MONTH is
	 * zero-based, so 1 is added.
	 */
	public static String getToDay(int n) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, n);
		return timeToString(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
	}

	public static String getCurDay() {
		return getToDay(0);
	}

	// 只读取前10个字符 yyyy-MM-dd
	private static Calendar toCalendar(String s, TimeZone tz) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		f.setTimeZone(tz);
		Calendar c = Calendar.getInstance(tz);
		try {
			c.setTime(f.parse(s.length() > 10 ? s.substring(0, 10) : s));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return c;
	}

	public static Calendar getCalendar(String s) {
		return toCalendar(s, TimeZone.getDefault());
	}

	/**
	 * Counts whole days from a to b, positive when b is later. Both dates are read at UTC
	 * midnight, so every day is exactly 86400000 ms and no daylight-saving shift skews the
	 * division, e.g. yyyy-MM-01 to yyyy-MM-03 gives 2.
	 */
	public static long getDiffDays(String a, String b) {
		TimeZone utc = TimeZone.getTimeZone("UTC");
		return (toCalendar(b, utc).getTimeInMillis() - toCalendar(a, utc).getTimeInMillis()) / 86400000L;
	}

	/**
	 * Days from today to d; the result is negative once d has passed.
	 */
	public static long getToDays(String d) {
		return getDiffDays(getCurDay(), d);
	}

	/**
	 * Both bounds are inclusive, so a cur equal to begin or end is IN. begin is checked first, so
	 * a cur before begin is BEFORE even when end precedes begin.
	 */
	public static int isBetweenDay(String cur, String begin, String end) {
		if (getDiffDays(begin, cur) < 0)
			return Constant.Range.BEFORE;
		if (getDiffDays(cur, end) < 0)
			return Constant.Range.AFTER;
		return Constant.Range.IN;
	}

	/**
	 * A missing key and an empty value both fall back to def.
	 */
	public static String getMyTime(Map<String, String> map, String key, String def) {
		String s = map.get(key);
		return s == null || s.length() == 0 ? def : s;
	}

	/**
	 * The request code id identifies the alarm, so calling again with the same id replaces it
	 * (FLAG_UPDATE_CURRENT), or cancels it when on is false. The "mornning" extra is true only for
	 * id 1. The time is set to hour:minute:00 today and moved to tomorrow unless it is after now,
	 * e.g. asking for 06:30 at 07:00 fires tomorrow at 06:30, then daily when repeat is set.
	 */
	public static void setAlarm(Context context, int hour, int minute, boolean repeat, boolean on, int id,
			boolean showTip) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AlermReceiver.class);
		intent.putExtra("mornning", id == 1);
		PendingIntent pi = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		if (!on) {
			am.cancel(pi);
			return;
		}
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		boolean tomorrow = c.getTimeInMillis() <= System.currentTimeMillis();
		if (tomorrow)
			c.add(Calendar.DAY_OF_MONTH, 1);
		if (repeat)
			am.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
		else
			am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
		if (showTip)
			Toast.makeText(context, "闹钟将于" + (tomorrow ? "明天" : "今天") + pad(hour) + ":" + pad(minute) + "响起",
					Toast.LENGTH_LONG).show();
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isEmail(String s) {
		return s.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
	}

	/**
	 * Codes 1 to 9 index the array starting from 1, e.g. 2 gives US_PARAM_NOT_CORRECT and 9 gives
	 * US_LOGIN_ERROR. Zero, negative codes and codes above 9 give a generic message ending with
	 * the number.
	 */
	public static String getError(Context context, int code) {
		int[] ids = { R.string.US_OK, R.string.US_PARAM_NOT_CORRECT, R.string.US_EXCUTE_FAIL,
				R.string.US_PERMISSION_DENIED, R.string.US_HAS_LOGIN, R.string.US_HAS_LOGOUT,
				R.string.US_REPEAT_ACTION, R.string.US_USER_EXIST, R.string.US_LOGIN_ERROR };
		if (code >= 1 && code <= 9)
			return context.getString(ids[code - 1]);
		return "亲，出了点小差错：" + code;
	}

	/**
	 * Starts recognition only if some activity can handle it. The result comes back to the
	 * caller's onActivityResult with request code 1234.
	 */
	public static void beginVoice(Activity a, String prompt) {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);
		if (a.getPackageManager().queryIntentActivities(intent, 0).isEmpty())
			Toast.makeText(a, "亲，没有找到语音识别哦", Toast.LENGTH_LONG).show();
		else
			a.startActivityForResult(intent, 1234);
	}

	/**
	 * Inflates the end-date picker with a default end date 21 days ahead. DateClickListener limits
	 * the choice to the range from MIN_PLAN_DAY to MAX_PLAN_DAY days from today. The positive
	 * button hands the target, the chosen date button, the public box and the context to
	 * CreatePlanClickListener.
	 */
	public static void CreatePlan(Context context, LayoutInflater inflater, String target) {
		View layout = inflater.inflate(R.layout.time_picker, null);
		Button btnTime = (Button) layout.findViewById(R.id.btn_time);
		CheckBox cbPublic = (CheckBox) layout.findViewById(R.id.cbtn_public);
		String defaultTime = getToDay(21);
		btnTime.setText(defaultTime);
		btnTime.setOnClickListener(new DateClickListener(layout, getCalendar(defaultTime),
				getToDay(Constant.MIN_PLAN_DAY), getToDay(Constant.MAX_PLAN_DAY), defaultTime, btnTime));
		new AlertDialog.Builder(context).setView(layout)
				.setPositiveButton(R.string.sure, new CreatePlanClickListener(layout, target, btnTime, cbPublic, context))
				.setNegativeButton(R.string.cancel, null).show();
	}

	// 注销：保留邮箱，清除token和数据
	public static void Logout(Activity a) {
		// The saved data is overwritten with "" before Appdata is cleared. The login screen gets
		// the email as its prefill extra, and a parent activity, when present, is finished along
		// with this one.
		String email = Appdata.getInstance().getEmail();
		Appdata.getInstance().WriteSharedPreferences(email, "");
		Appdata.getInstance().clearData();
		Intent intent = new Intent(a, LoginActivity.class);
		intent.putExtra("email", email);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		a.startActivity(intent);
		if (a.getParent() != null)
			a.getParent().finish();
		a.finish();
	}
}
