/*
 * Robolectric tests of the sign tab and the plan actions reached from it. They check that the yes
 * and no buttons start SignCommitActivity and SignService, that a saved diary is escaped when sent
 * and shown plainly, and that a blank or modified sign asks first. They also cover SignService
 * with and without a token or intent, the end-date limits of the plan editor, closing a plan and
 * starting a new one, and how the calendar turns months on touch. sign() logs in a user and fills
 * me and main, which later assertions read.
 */
package com.dornevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dornevel.service.SignService;
import com.dornevel.unity.Helper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SignTest extends AppCase {
	/**
	 * DIARY is the diary endpoint that every sign writes to, and PLAN is the plan title that most
	 * tests start with.
	 */
	private static final String DIARY = "/api/user/make_dairy", PLAN = "读完一本书";
	/**
	 * The login response, from which tests read the token and the plan's jid.
	 */
	private JSONObject me;
	private Mainframe main;

	/** The sign tab of a logged-in user's Mainframe. */
	private SignActivity sign(String plan) throws Exception {
		// A null plan signs in a user without a plan, which the calendar test uses.
		me = user("sign@plan.cn", plan);
		main = Robolectric.buildActivity(Mainframe.class).setup().get();
		// The intents started on launch are drained so later next() calls see only the ones the
		// test triggers.
		while (next() != null)
			;
		return tab(main, "sign", SignActivity.class);
	}

	private static void press(Activity a, String text) {
		ArrayList<View> found = new ArrayList<View>();
		// The first view whose visible text contains the given string gets the click; if none
		// matches, get(0) throws.
		a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	private static void tap(AlertDialog d, int button) {
		d.getButton(button).performClick();
		// Idling the main looper runs whatever the button posted, such as a follow-up dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void shown(Activity a, int id, int visibility) throws InterruptedException {
		until(() -> a.findViewById(id).getVisibility() == visibility);
		// The visibility is asserted again after the wait, so a timeout reports the value it
		// actually found.
		assertEquals(visibility, a.findViewById(id).getVisibility());
	}

	private List<Map<String, String>> requests(String path) {
		return server.requests(path);
	}

	/** Gives a request that should not come time to arrive, then checks none did. */
	private void nonePosted(String path, int before) throws InterruptedException {
		// Sleeping gives a background request time to arrive, and idling then runs anything it
		// posted to the main thread.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(before, requests(path).size());
	}

	@Test
	public void signTodaySavesTheDiaryAndListsIt() throws Exception {
		SignActivity s = sign(PLAN);
		shown(s, R.id.signMain, View.VISIBLE);
		Intent commit = null;
		// Pass 0 presses no and pass 1 presses yes. Each press must start the commit page with
		// that result and SignService with the same number as its type and the user's token.
		for (int result = 0; result < 2; result++) {
			s.findViewById(result == 0 ? R.id.btn_no : R.id.btn_yes).performClick();
			commit = next();
			assertEquals(SignCommitActivity.class.getName(), commit.getComponent().getClassName());
			assertEquals(result, commit.getIntExtra("result", -1));
			Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			assertEquals(SignService.class.getName(), service.getComponent().getClassName());
			assertEquals(result, service.getIntExtra("type", -1));
			assertEquals(me.getString("token"), service.getStringExtra("token"));
		}

		// The commit page is built from the intent of the yes pass, so it saves with result 1.
		SignCommitActivity c = Robolectric.buildActivity(SignCommitActivity.class, commit).setup().get();
		((EditText) c.findViewById(R.id.ETSign)).setText("读了<30>页");
		press(c, "保存");
		until(c::isFinishing);
		Map<String, String> sent = requests(DIARY).get(0);
		assertEquals("1", sent.get("type"));
		assertEquals("读了&lt;30&gt;页", sent.get("real_do"));
		assertEquals(me.getString("token"), sent.get("token"));

		// After the save, the tab swaps its sign buttons for the signed view and lists the one
		// diary.
		shown(s, R.id.signHasSign, View.VISIBLE);
		shown(s, R.id.signMain, View.GONE);
		ListView list = s.findViewById(R.id.listViewShow);
		assertEquals(1, list.getAdapter().getCount());
		View item = list.getAdapter().getView(0, null, list);
		assertEquals("读了<30>页", ((TextView) item.findViewById(R.id.TVrealdo)).getText().toString());
		item.findViewById(R.id.btn_modify).performClick();
		Intent again = next();
		assertEquals(SignCommitActivity.class.getName(), again.getComponent().getClassName());
		// The modify button reopens the commit page with result 2 and the saved text.
		assertEquals(2, again.getIntExtra("result", -1));
		assertEquals("读了<30>页", again.getStringExtra("sign"));
	}

	@Test
	public void modifiedSignAsksBeforeAnEmptyLineAndWhetherItWasDone() throws Exception {
		SignActivity s = sign(PLAN);
		// Result 2 with a sign extra opens the page the way the modify button does, with the text
		// filled in.
		Intent modify = new Intent(s, SignCommitActivity.class).putExtra("result", 2).putExtra("sign", "读了一章");
		SignCommitActivity c = Robolectric.buildActivity(SignCommitActivity.class, modify).setup().get();
		assertEquals("读了一章", text(c, R.id.ETSign));
		((EditText) c.findViewById(R.id.ETSign)).setText("  ");
		press(c, "保存");
		AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("亲，您确定不写点啥吗？", shadowOf(sure).getTitle().toString());
		// Answering no to the blank-text question leaves the page open, so saving again asks the
		// question once more.
		tap(sure, AlertDialog.BUTTON_NEGATIVE);
		press(c, "保存");
		tap(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("亲，今天执行了吗？", shadowOf(done).getTitle().toString());
		// Even after the blank text is accepted, nothing is posted until the second question is
		// answered.
		nonePosted(DIARY, 0);
		tap(done, AlertDialog.BUTTON_NEGATIVE);
		until(c::isFinishing);
		// Answering no to whether it was done posts type 0 with an empty real_do.
		assertEquals("0", requests(DIARY).get(0).get("type"));
		assertEquals("", requests(DIARY).get(0).get("real_do"));
		shown(s, R.id.signHasSign, View.VISIBLE);
	}

	@Test
	public void signServicePostsItsTypeAndBroadcastsTheSign() throws Exception {
		String token = user("svc@plan.cn", PLAN).getString("token");
		Application app = RuntimeEnvironment.getApplication();
		// Type 0 with a token makes the service post one diary and then stop itself.
		Intent weakup = new Intent("com.dornevel.service.SignService").putExtra("type", 0).putExtra("token", token);
		ServiceController<SignService> svc = Robolectric.buildService(SignService.class, weakup).create().startCommand(0, 1);
		until(() -> shadowOf(svc.get()).isStoppedBySelf());
		assertEquals(1, requests(DIARY).size());
		Map<String, String> r = requests(DIARY).get(0);
		assertEquals("0", r.get("type"));
		assertEquals(token, r.get("token"));
		// The service sends no real_do field at all, unlike the commit page.
		assertFalse(r.containsKey("real_do"));
		Intent sent = shadowOf(app).getBroadcastIntents().get(0);
		// A successful post is announced by the makediarysucceed broadcast, which carries the same
		// type.
		assertEquals("com.dornevel.app.action.makediarysucceed", sent.getAction());
		assertEquals(0, sent.getIntExtra("type", -1));

		int posts = requests(DIARY).size();
		// Without a token, the service stops at once.
		Intent noToken = new Intent("signService").putExtra("type", 1);
		ServiceController<SignService> none = Robolectric.buildService(SignService.class, noToken).create().startCommand(0, 1);
		assertTrue(shadowOf(none.get()).isStoppedBySelf());
		// restarted by the system after a kill: no intent
		ServiceController<SignService> restarted = Robolectric.buildService(SignService.class, null).create();
		restarted.get().onStartCommand(null, 0, 2);
		assertTrue(shadowOf(restarted.get()).isStoppedBySelf());
		nonePosted(DIARY, posts);
	}

	private static void setDate(DatePicker p, String day) {
		Calendar c = Helper.getCalendar(day);
		p.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		// Toasts are cleared after each date change so that the checks see only what the next save
		// shows.
		ShadowToast.reset();
	}

	private static String date(DatePicker p) {
		// Zero-based DatePicker months get one added before the date is formatted.
		return Helper.timeToString(p.getYear(), p.getMonth() + 1, p.getDayOfMonth());
	}

	@Test
	public void modifyPlanReachesServerAndSignTab() throws Exception {
		SignActivity s = sign(PLAN);
		// The plan list is loaded first so the test can check that it also shows the new title.
		ListView list = tab(main, "planlist", PlanListActivity.class).findViewById(R.id.listViewShow);
		main.getTabHost().setCurrentTabByTag("planlist");
		until(() -> list.getAdapter() != null);
		// The next button on the sign tab opens the plan editor, filled from the current plan.
		s.findViewById(R.id.ibtn_next).performClick();
		ModifyPlanActivity m = open(ModifyPlanActivity.class);
		assertEquals(PLAN, text(m, R.id.etTarget));
		((EditText) m.findViewById(R.id.etTarget)).setText("读完两本书");
		setDate(m.findViewById(R.id.datePickerEndTime), Helper.getToDay(30));
		m.findViewById(R.id.btn_next).performClick();
		until(m::isFinishing);
		Map<String, String> sent = requests("/api/plan/modify").get(0);
		assertEquals("读完两本书", sent.get("title"));
		assertEquals(Helper.getToDay(30), sent.get("end_time"));
		// The modify request names the plan by the jid from the login response.
		assertEquals(me.getJSONObject("data").getString("jid"), sent.get("jid"));
		until(() -> text(s, R.id.targetTextView).startsWith("读完两本书"));
		assertTrue(text(s, R.id.targetTextView).startsWith("读完两本书\n"));
		// The sign tab shows the title followed by a line break, and the days left count the new
		// 30-day end.
		assertEquals("本次规划还剩下：30天", text(s, R.id.textViewDaysTip));
		// With no life target, rows 0 and 1 are the placeholder and the add row, so the plan is
		// row 2.
		assertEquals("读完两本书", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.title)).getText());
	}

	@Test
	public void modifyPlanRefusesBadEndDatesAndAnEmptyTitle() throws Exception {
		user("bad@plan.cn", PLAN);
		ModifyPlanActivity m = Robolectric.buildActivity(ModifyPlanActivity.class).setup().get();
		DatePicker end = m.findViewById(R.id.datePickerEndTime);
		View save = m.findViewById(R.id.btn_next);
		// An end 70 days out is refused, and the picker is pulled back to the 60-day limit.
		setDate(end, Helper.getToDay(70));
		save.performClick();
		assertEquals("亲，当前规划时间必须在2~60天之间", ShadowToast.getTextOfLatestToast());
		assertEquals(Helper.getToDay(60), date(end));
		// An end one day out is refused the same way and pushed up to the 2-day minimum.
		setDate(end, Helper.getToDay(1));
		save.performClick();
		assertEquals("亲，当前规划时间必须在2~60天之间", ShadowToast.getTextOfLatestToast());
		assertEquals(Helper.getToDay(2), date(end));
		// A past end date is refused and the picker is set to today. showedToast looks at every
		// toast since the reset, not just the latest.
		setDate(end, Helper.getToDay(-1));
		save.performClick();
		assertTrue(ShadowToast.showedToast("亲，结束日期要在当前日期之后哦"));
		assertEquals(Helper.getCurDay(), date(end));
		// The date is valid again, so the blank title alone causes the refusal, and nothing is
		// posted by any of these attempts.
		setDate(end, Helper.getToDay(60));
		((EditText) m.findViewById(R.id.etTarget)).setText(" ");
		save.performClick();
		assertEquals("目标字符串不合法", ShadowToast.getTextOfLatestToast());
		nonePosted("/api/plan/modify", 0);
	}

	@Test
	public void closePlanNeedsAReasonThenOffersANewPlan() throws Exception {
		SignActivity s = sign(PLAN);
		// The day is signed first, so the plan being closed already has a diary.
		s.findViewById(R.id.btn_no).performClick();
		SignCommitActivity sc = open(SignCommitActivity.class);
		((EditText) sc.findViewById(R.id.ETSign)).setText("没买到书");
		press(sc, "保存");
		shown(s, R.id.signHasSign, View.VISIBLE);
		s.findViewById(R.id.ibtn_next).performClick();
		ModifyPlanActivity m = open(ModifyPlanActivity.class);
		m.findViewById(R.id.btn_close).performClick();
		ClosePlanActivity c = open(ClosePlanActivity.class);
		((EditText) c.findViewById(R.id.ETReason)).setText("  ");
		// A reason made of spaces is refused with a toast, and no close request is sent.
		press(c, "结束规划");
		assertEquals("字符串不能为空", ShadowToast.getTextOfLatestToast());
		nonePosted("/api/plan/close", 0);

		((EditText) c.findViewById(R.id.ETReason)).setText("书买不到了");
		press(c, "结束规划");
		until(c::isFinishing);
		Map<String, String> sent = requests("/api/plan/close").get(0);
		// The close request sends the plan's jid as id, along with the typed reason.
		assertEquals(me.getJSONObject("data").getString("jid"), sent.get("id"));
		assertEquals("书买不到了", sent.get("end_reason"));
		// With no plan left, the tab shows the new-plan panel and hides the plan header.
		shown(s, R.id.rlCreatePlan, View.VISIBLE);
		shown(s, R.id.rlHead, View.GONE);

		// the new plan is signed afresh, without the closed plan's diary
		((EditText) s.findViewById(R.id.ETNewPlan)).setText("读完另一本书");
		s.newPlan(null);
		// Confirming the new-plan dialog brings the header back, together with unsigned buttons
		// and an empty diary list.
		tap(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		shown(s, R.id.rlHead, View.VISIBLE);
		shown(s, R.id.signMain, View.VISIBLE);
		assertEquals(View.GONE, s.findViewById(R.id.signHasSign).getVisibility());
		assertEquals(0, ((ListView) s.findViewById(R.id.listViewShow)).getAdapter().getCount());
	}

	private static void touch(View v, int row, int col) {
		// The view is split into a 7 by 7 grid, and the touch lands in the middle of a cell, one
		// row below the top band. For example, row 0 and column 0 fall at x = width/14 and y =
		// 1.5·height/7.
		float x = (col + 0.5f) * v.getWidth() / 7, y = (row + 1.5f) * v.getHeight() / 7;
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			// Down and up share time 0 and the same point, so they make a tap; each event is
			// recycled once it has been dispatched.
			MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void showsMonth(CalendarView cal, Calendar month) {
		assertEquals(month.get(Calendar.YEAR), cal.getYear());
		assertEquals(month.get(Calendar.MONTH), cal.getMonth());
	}

	@Test
	public void calendarTouchesTurnTheMonth() throws Exception {
		CalendarView cal = sign(null).findViewById(R.id.calendar);
		// The expected month is kept on day 1, so adding months never skips a short month.
		Calendar month = Calendar.getInstance();
		month.set(Calendar.DAY_OF_MONTH, 1);
		showsMonth(cal, month);
		// A tap in the middle of the grid leaves the month as it is.
		touch(cal, 2, 3);
		showsMonth(cal, month);
		// Each tap on the bottom-right cell moves forward one month. The loop repeats while the
		// 1st of the newly shown month falls on a Sunday.
		do {
			touch(cal, 5, 6);
			month.add(Calendar.MONTH, 1);
			showsMonth(cal, month);
		} while (month.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY);
		// Turning the month shows a toast with the full month name and the year.
		assertEquals(DateUtils.getMonthString(cal.getMonth(), 10) + " " + cal.getYear(), ShadowToast.getTextOfLatestToast());
		// The loop stopped on a month whose 1st is not a Sunday, and there a tap on the top-left
		// cell turns back one month.
		touch(cal, 0, 0);
		month.add(Calendar.MONTH, -1);
		showsMonth(cal, month);
	}
}
