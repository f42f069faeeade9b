/*
 * Robolectric tests that drive the plan list tab, the stage-goal and life-target editors, plan
 * details, paged comments and the random-plan tab against the test server that AppCase provides.
 * seed writes a life target, two stage goals and two plans through direct API calls. shown and
 * planList then build Mainframe, show a tab and wait until the list's adapter exists. texts
 * renders every non-header row afresh and reads one text view from each, so the tests compare
 * whole lists. last reads the most recent request the server recorded for a path, and settle spins
 * the looper so that a request which should not come has had its chance.
 */
package com.dornevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.dornevel.appData.Appdata;
import com.dornevel.unity.Helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test starts from the server, users and activity helpers that AppCase sets up, and it reads
 * requests back through server.requests.
 */
public class PlanListTest extends AppCase {

	/** A life target, a past and a coming stage goal, a closed and a current plan; the current plan's jid. */
	private String seed() throws Exception {
		// The null second argument gives the user no plan of its own, so the list holds only what
		// seed creates below.
		user("me@plan.cn", null);
		call("/api/user/make_master_plan", "title", "成为工程师", "content", "十年的计划", "tag", "", "type", "1");
		// Each row holds a title and a start and end offset from today: one goal runs from 400 to
		// 35 days ago and the other from tomorrow to 366 days ahead. This gives one past and one
		// coming goal around the plans.
		for (Object[] g : new Object[][] { { "过去目标", -400, -35 }, { "下个目标", 1, 366 } })
			call("/api/user/make_stage_goal", "title", (String) g[0], "content", "阶段内容", "tag", "", "type", "1",
					"start_time", Helper.getToDay((Integer) g[1]), "end_time", Helper.getToDay((Integer) g[2]));
		// The first plan is closed before the second is made, so the list shows one closed plan
		// and one current plan.
		String old = plan("旧方案", 10);
		call("/api/plan/close", "id", old, "end_reason", "换方向");
		return plan("新方案", 21);
	}

	/**
	 * Creates a public plan whose end date is the given number of days from today and returns the
	 * jid from the response's data object.
	 */
	private String plan(String title, int days) throws Exception {
		return call("/api/plan/create", "target", title, "desc", title + "内容", "endTime", Helper.getToDay(days),
				"public", "1").getJSONObject("data").getString("jid");
	}

	/** Mainframe with the tab's activity built from its intent, then that tab shown. */
	private <T extends Activity> T shown(String tag, Class<T> type) {
		// The guide is marked finished before Mainframe is built, so the guide flag is already set
		// when the activity starts.
		Appdata.getInstance().setGuideFinish();
		Mainframe main = Robolectric.buildActivity(Mainframe.class).setup().get();
		// The tab's activity is fetched first and then its tab is selected, which is the order the
		// javadoc above describes.
		T a = tab(main, tag, type);
		main.getTabHost().setCurrentTabByTag(tag);
		return a;
	}

	private ListView planList() throws Exception {
		ListView lv = shown("planlist", PlanListActivity.class).findViewById(R.id.listViewShow);
		// The adapter is only set once the list has loaded, so callers wait here before they read
		// any row.
		until(() -> lv.getAdapter() != null);
		return lv;
	}

	private static List<String> texts(ListView lv, int id) {
		List<String> l = new ArrayList<String>();
		// The loop starts at the header count because the ListView's adapter counts header rows
		// too; position i is the row's absolute position in the list.
		for (int i = lv.getHeaderViewsCount(); i < lv.getAdapter().getCount(); i++)
			l.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(id)).getText().toString());
		return l;
	}

	private static void click(ListView lv, int i) {
		// The row's own view, its position and an id equal to that position are handed to the
		// list's item click listener.
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
	}

	private static void date(Activity a, int id, int days) {
		// The day offset becomes a date string and then a Calendar, whose zero-based month matches
		// what DatePicker.updateDate expects.
		Calendar c = Helper.getCalendar(Helper.getToDay(days));
		((DatePicker) a.findViewById(id)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}

	private static String date(Activity a, int id) {
		DatePicker p = a.findViewById(id);
		// DatePicker months are zero-based, so one is added before formatting: January comes back
		// as 0 and is written as month 1.
		return Helper.timeToString(p.getYear(), p.getMonth() + 1, p.getDayOfMonth());
	}

	private Map<String, String> last(String path) {
		List<Map<String, String>> l = server.requests(path);
		// The newest recorded request is the last entry; if the path was never requested, get(-1)
		// throws.
		return l.get(l.size() - 1);
	}

	/** Half a second of the main looper, for requests that must not come. */
	/** Pulls the list down from its top by dy and lets go. */
	private static void pull(ListView lv, int dy) {
		// Every event shares one timestamp, and x stays at 50. With dy of 20, for example, the
		// finger goes down at y 5, moves to 25 and lifts at 25.
		long t = SystemClock.uptimeMillis();
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 5 }, { MotionEvent.ACTION_MOVE, 5 + dy }, { MotionEvent.ACTION_UP, 5 + dy } })
			lv.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 50, e[1], 0));
	}

	private static void settle() throws InterruptedException {
		// The one-element array lets the lambda change the counter. The condition fails for the
		// values 0 to 25 and first holds on its 27th check.
		int[] n = { 0 };
		until(() -> n[0]++ > 25);
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void planListTabLoadsLifeTargetAddItemThenGoalsAndPlansInTimeOrder() throws Exception {
		// The returned jid belongs to the current plan, which is closed again later so a third
		// plan can be made from the sign tab.
		String current = seed();
		ListView lv = planList();
		// Row 0 is the life target and row 1 is the add row with an empty title. After them come
		// the goals and plans, latest first, with the past goal last.
		assertEquals(Arrays.asList("成为工程师", "", "下个目标", "新方案", "旧方案", "过去目标"), texts(lv, R.id.title));
		// Only the add row is checked for a visible tips panel.
		assertEquals(View.VISIBLE, lv.getAdapter().getView(1, null, lv).findViewById(R.id.tipsPannel).getVisibility());
		// a plan created on the sign tab after a close joins the list
		call("/api/plan/close", "id", current, "end_reason", "换方向");
		// Once the current plan is closed, the sign tab offers a new plan. Its dialog takes an end
		// date 30 days out through the btn_time text.
		SignActivity s = Robolectric.buildActivity(SignActivity.class).setup().get();
		type(s, R.id.ETNewPlan, "第三方案");
		s.newPlan(null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) d.findViewById(R.id.btn_time)).setText(Helper.getToDay(30));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The list already on screen picks up the new plan without any further action from the
		// test.
		until(() -> texts(lv, R.id.title).contains("第三方案"));
		// The third plan sits ahead of both older plans and behind the coming stage goal.
		assertEquals(Arrays.asList("成为工程师", "", "下个目标", "第三方案", "新方案", "旧方案", "过去目标"), texts(lv, R.id.title));
		// a list already loaded is not asked for again
		Mainframe main = Robolectric.buildActivity(Mainframe.class).setup().get();
		// A second Mainframe switching to the plan tab must not fetch again, so the request count
		// stays at one.
		main.getTabHost().setCurrentTabByTag("planlist");
		settle();
		assertEquals(1, server.requests("/api/user/get_plan_list").size());
		// a list asked for again is loaded afresh, not appended to
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.dornevel.app.action.getplanlist"));
		until(() -> server.requests("/api/user/get_plan_list").size() == 2);
		settle();
		assertEquals(Arrays.asList("成为工程师", "", "下个目标", "第三方案", "新方案", "旧方案", "过去目标"), texts(lv, R.id.title));
		// the career test opens over https
		while (next() != null)
			;
		((Activity) lv.getContext()).findViewById(R.id.ibtn_before).performClick();
		// Intents queued earlier are drained first, so next() returns the activity this button
		// starts; its url extra must begin with the https career-test address.
		assertTrue(next().getStringExtra("url").startsWith("https://planner.example/api/do_career_test/"));
	}

	@Test
	public void stageGoalIsCreatedFromTheAddItemThenOpenedAndModified() throws Exception {
		seed();
		ListView lv = planList();
		// Row 1 is the add row, and clicking it opens the stage-goal editor in create mode.
		click(lv, 1);
		ModifyStageGoalActivity m = open(ModifyStageGoalActivity.class);
		assertFalse(m.getIntent().getBooleanExtra("bModify", true));
		// The default start date is 366 days out, which is the end of the coming stage goal that
		// seed made.
		assertEquals(Helper.getToDay(366), date(m, R.id.datePickerStartTime));
		type(m, R.id.etTarget, "学会驾驶汽车");
		type(m, R.id.etDesc, "每周练车两次");
		String span = "亲，阶段时间不能低于3个月，不能超过3年，默认1年";
		// With the start at day 366, an end at day 446 gives 80 days, under three months, and an
		// end at day 1466 gives 1100 days, over three years. Both are refused with the same span
		// toast.
		for (int end : new int[] { 366 + 80, 366 + 1100 }) {
			date(m, R.id.datePickerEndTime, end);
			m.findViewById(R.id.btn_save).performClick();
			assertEquals(span, toast());
		}
		date(m, R.id.datePickerEndTime, 731);
		// A span of 300 to 731 days has a legal length, but it starts before the coming goal ends
		// at day 366, so the start-time toast is shown.
		date(m, R.id.datePickerStartTime, 300);
		m.findViewById(R.id.btn_save).performClick();
		assertEquals("亲，开始时间必须当前时间以后，并且在当前的阶段目标结束时间之后", toast());
		// Only the two goals seeded by seed were posted, so none of the three refused saves
		// reached the server.
		assertEquals(2, server.requests("/api/user/make_stage_goal").size());

		// 366 to 731 is a 365-day span that starts where the coming goal ends, so this save goes
		// through.
		date(m, R.id.datePickerStartTime, 366);
		m.findViewById(R.id.btn_save).performClick();
		until(() -> texts(lv, R.id.title).contains("学会驾驶汽车"));
		Map<String, String> made = last("/api/user/make_stage_goal");
		assertEquals(Helper.getToDay(366) + Helper.getToDay(731), made.get("start_time") + made.get("end_time"));
		// The new goal starts latest of all, so it takes row 2, just below the add row.
		assertEquals("学会驾驶汽车", texts(lv, R.id.title).get(2));

		click(lv, 2);
		StageGoalActivity s = open(StageGoalActivity.class);
		until(() -> text(s, R.id.targetTextView).startsWith("学会驾驶汽车"));
		// The days tip joins the first seven characters of the start and end dates with a tilde.
		assertEquals(Helper.getToDay(366).substring(0, 7) + "~" + Helper.getToDay(731).substring(0, 7),
				text(s, R.id.textViewDaysTip));
		// The next button on the goal's page opens the same editor in modify mode, filled in from
		// the goal.
		s.findViewById(R.id.ibtn_next).performClick();
		ModifyStageGoalActivity e = open(ModifyStageGoalActivity.class);
		assertTrue(e.getIntent().getBooleanExtra("bModify", false));
		assertEquals("学会驾驶汽车", text(e, R.id.etTarget));
		assertEquals(Helper.getToDay(731), date(e, R.id.datePickerEndTime));
		type(e, R.id.etTarget, "学会驾驶卡车");
		e.findViewById(R.id.btn_save).performClick();
		until(() -> text(s, R.id.targetTextView).startsWith("学会驾驶卡车"));
		Map<String, String> mod = last("/api/user/modify_stage_goal");
		// The modify request carries the id that StageGoalActivity was opened with, so the edit
		// applies to the goal made above.
		assertEquals(s.getIntent().getStringExtra("id"), mod.get("id"));
		assertEquals("学会驾驶卡车", mod.get("title"));
		// The same new title reaches both the open goal page and row 2 of the plan list.
		assertEquals("学会驾驶卡车", texts(lv, R.id.title).get(2));
	}

	@Test
	public void masterPlanOpensItsEditorAndShowsTheModifiedTitle() throws Exception {
		// This user has a plan of its own but no life target, so row 0 is only a placeholder.
		user("me@plan.cn", "每天读书三十页");
		ListView lv = planList();
		// Clicking the placeholder opens the life-target editor in create mode.
		click(lv, 0);
		ModifyMasterPlanActivity made = open(ModifyMasterPlanActivity.class);
		assertFalse(made.getIntent().getBooleanExtra("bModify", true));
		type(made, R.id.etTarget, "成为工程师");
		type(made, R.id.etDesc, "十年的计划");
		made.findViewById(R.id.btn_next).performClick();
		// The editor finishes once the server accepts the target. After that, row 0 shows its
		// title, row 1 is the add row and row 2 is the user's plan.
		until(made::isFinishing);
		// the target takes the place of its placeholder row; the add row still opens the stage goal editor
		assertEquals(Arrays.asList("成为工程师", "", "每天读书三十页"), texts(lv, R.id.title));
		click(lv, 1);
		open(ModifyStageGoalActivity.class);
		// Now that a target exists, row 0 opens its detail page instead of the editor.
		click(lv, 0);
		MasterPlanActivity mp = open(MasterPlanActivity.class);
		assertTrue(text(mp, R.id.targetTextView).startsWith("成为工程师"));
		mp.findViewById(R.id.ibtn_next).performClick();
		ModifyMasterPlanActivity mm = open(ModifyMasterPlanActivity.class);
		assertTrue(mm.getIntent().getBooleanExtra("bModify", false));
		assertEquals("成为工程师十年的计划", text(mm, R.id.etTarget) + text(mm, R.id.etDesc));
		// The editor in modify mode is filled from the saved target and comes up with the public
		// box checked.
		assertTrue(((CheckBox) mm.findViewById(R.id.cbtn_public)).isChecked());
		type(mm, R.id.etTarget, "架构师");
		mm.findViewById(R.id.btn_next).performClick();
		assertEquals("标题不能小于3个字符", toast());
		type(mm, R.id.etTarget, "成为架构师");
		mm.findViewById(R.id.btn_next).performClick();
		until(() -> text(mp, R.id.targetTextView).startsWith("成为架构师"));
		assertEquals(1, server.requests("/api/user/modify_master_plan").size());
		assertEquals("成为架构师", last("/api/user/modify_master_plan").get("title"));
		// The five-character title reaches the server, the open detail page and row 0 of the list.
		assertEquals("成为架构师", texts(lv, R.id.title).get(0));
	}

	private PlanDetailActivity detail() throws Exception {
		// After seed, row 3 is the current plan, which sits below the life target, the add row and
		// the coming goal.
		click(planList(), 3);
		PlanDetailActivity d = open(PlanDetailActivity.class);
		// The title is filled in only when the detail has loaded, so the wait is for its suffix.
		until(() -> text(d, R.id.app_title).endsWith("的规划"));
		return d;
	}

	@Test
	public void planItemOpensItsDetailWithItsDiary() throws Exception {
		String jid = seed();
		// The diary is written straight to the server under the current plan, before the detail
		// opens.
		call("/api/user/make_dairy", "type", "1", "real_do", "读完一章");
		PlanDetailActivity d = detail();
		assertEquals(jid, d.getIntent().getStringExtra("jid"));
		assertEquals("me的规划", text(d, R.id.app_title));
		assertTrue(text(d, R.id.targetTextView).startsWith("新方案"));
		ListView diary = d.findViewById(R.id.listViewShow);
		assertEquals(Arrays.asList("读完一章"), texts(diary, R.id.TVrealdo));
		// The diary list in the detail has no header, so row 0 is the diary itself, and its modify
		// button is hidden.
		assertEquals(View.GONE, diary.getAdapter().getView(0, null, diary).findViewById(R.id.btn_modify).getVisibility());
	}

	@Test
	public void commentsLoadByPagesAndTakeNewCommentsAndReplies() throws Exception {
		String jid = seed();
		String newest = null;
		// Twelve comments are seeded, and the id of the last one is kept to check the reply target
		// later.
		for (int i = 1; i <= 12; i++)
			newest = call("/api/plan/comment", "id", jid, "title", "null", "content", "评论" + i)
					.getJSONObject("data").getString("id");
		PlanDetailActivity d = detail();
		assertEquals("评论(12)", text(d, R.id.btn_next));
		d.findViewById(R.id.btn_next).performClick();
		CommentsListActivity c = open(CommentsListActivity.class);
		ListView lv = c.findViewById(R.id.listViewShow);
		until(() -> lv.getAdapter() != null);
		// The first page holds 10 of the 12 comments.
		assertEquals(10, texts(lv, R.id.TVcontent).size());
		View header = lv.getAdapter().getView(0, null, lv);
		// Row 0 is the pull-to-refresh header, and clicking it fetches page 2, which brings in the
		// last two comments.
		header.performClick();
		until(() -> texts(lv, R.id.TVcontent).size() == 12);
		assertEquals("2", last("/api/plan/get_comment").get("page"));
		// A 20-pixel pull is too short to trigger anything, so the header keeps its tap label.
		pull(lv, 20);
		assertEquals(c.getString(R.string.pull_to_refresh_tap_label),
				((TextView) header.findViewById(R.id.pull_to_refresh_text)).getText().toString());
		// A 300-pixel pull asks for page 3, which is empty, so the no-more toast appears.
		pull(lv, 300);
		until(() -> "没有更多了".equals(toast()));
		ShadowToast.reset();
		header.performClick();
		assertEquals("没有更多了", toast());
		// The header click right after the toast is answered at once with no request, so only
		// three pages were ever asked for.
		assertEquals(3, server.requests("/api/plan/get_comment").size());

		type(c, R.id.editTextComment, "加油坚持");
		c.comment(null);
		until(() -> texts(lv, R.id.TVcontent).contains("加油坚持"));
		// The new comment joins the list, making 13 rows of content.
		assertEquals(13, texts(lv, R.id.TVcontent).size());

		// With the new comment at row 1, row 2 is the newest seeded comment, and context item 0
		// makes the next comment a reply to it.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(2, null, lv), 2, 0);
		c.onContextItemSelected(new RoboMenuItem(0));
		type(c, R.id.editTextComment, "好主意");
		c.comment(null);
		until(() -> server.requests("/api/plan/comment").size() == 14);
		assertEquals(newest, last("/api/plan/comment").get("reply"));
		// The reply is sent with that comment's id in reply, and its content ends with a colon
		// followed by the typed text.
		assertTrue(last("/api/plan/comment").get("content").endsWith(":好主意"));

		type(c, R.id.editTextComment, "  ");
		c.comment(null);
		assertEquals("输入内容不能空", toast());
		settle();
		// A blank comment only shows a toast, so the count stays at 12 seeded plus 2 posted.
		assertEquals(14, server.requests("/api/plan/comment").size());
	}

	@Test
	public void randomTabListsPublicPlansAndSearchFiltersThem() throws Exception {
		user("run@plan.cn", "每天跑步五公里");
		// Two other users each get a public plan, and the current user has none, so only their
		// plans can appear.
		user("jp@plan.cn", "学习日语五十音");
		user("me@plan.cn", null);
		RandPlanActivity r = shown("planrand", RandPlanActivity.class);
		ListView lv = r.findViewById(R.id.listViewShow);
		until(() -> lv.getAdapter() != null);
		// The titles are compared as sets because the random tab's order is not fixed.
		assertEquals(new HashSet<String>(Arrays.asList("每天跑步五公里", "学习日语五十音")), new HashSet<String>(texts(lv, R.id.title)));
		type(r, R.id.etSearch, " 日语 ");
		r.search(null);
		until(() -> texts(lv, R.id.title).size() == 1);
		assertEquals(Arrays.asList("学习日语五十音"), texts(lv, R.id.title));
		// The search term is trimmed before it is sent as the tag.
		assertEquals("日语", last("/api/plan/search").get("tag"));
		type(r, R.id.etSearch, "  ");
		r.search(null);
		assertEquals("输入不能为空", toast());
		settle();
		// A blank search shows a toast and is never sent, so the single earlier search is the only
		// request.
		assertEquals(1, server.requests("/api/plan/search").size());
	}
}
