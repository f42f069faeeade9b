/*
 * Robolectric tests of the account flows against the test server from AppCase. They cover sign-up
 * input checks and a taken email, sign-up and login reaching Mainframe, a plan typed before
 * sign-up being offered for creation, changing account, QQ sign-in and QQ binding. Each test
 * drives the UI by typing and clicking, waits with until for the asynchronous replies, then checks
 * toasts, started activities, saved preferences and the requests the server recorded.
 */
package com.dornevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.CheckBox;

import com.dornevel.appData.Appdata;
import com.dornevel.unity.Helper;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppCase {

	/**
	 * Resolves a string resource, so toasts are compared with the app's own texts.
	 */
	private static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * Fills the email, the shared PASSWORD and the confirmation, sets the agreement box, then
	 * clicks register.
	 */
	private static void signUp(RegisterActivity r, String email, String again, boolean agree) {
		type(r, R.id.editTextEmail, email);
		type(r, R.id.editTextPsw, PASSWORD);
		type(r, R.id.editTextPswSure, again);
		((CheckBox) r.findViewById(R.id.cbtn_Accept)).setChecked(agree);
		r.findViewById(R.id.btn_register).performClick();
	}

	/** Mainframe reached after a login, with its first-start guide taken off the queue. */
	private static Mainframe main() throws InterruptedException {
		// open waits for the started Mainframe, and the next start must be GuideActivity. Taking
		// it off the queue lets later next() calls see only later activities.
		Mainframe main = open(Mainframe.class);
		assertEquals(GuideActivity.class.getName(), next().getComponent().getClassName());
		return main;
	}

	/**
	 * The newest request recorded for a path.
	 */
	private static Map<String, String> last(List<Map<String, String>> requests) {
		return requests.get(requests.size() - 1);
	}

	@Test
	public void signUpRefusesBadInputAndATakenEmail() throws Exception {
		RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		signUp(r, "new@plan.cn", PASSWORD, false);
		assertEquals("请勾选协议", ShadowToast.getTextOfLatestToast());
		signUp(r, "new@plan.cn", "other1", true);
		assertEquals("两次输入密码不一致", ShadowToast.getTextOfLatestToast());
		signUp(r, "new@plan", PASSWORD, true);
		assertEquals("邮箱格式不正确", ShadowToast.getTextOfLatestToast());
		assertTrue(server.requests("/api/user/sign_up").isEmpty());

		// Registers the email directly on the server, so the sign-up through the UI meets an
		// existing user.
		server.handle("/api/user/sign_up", map("email", "taken@plan.cn", "password", PASSWORD));
		signUp(r, "taken@plan.cn", PASSWORD, true);
		// until only waits, so the assertion after it is what fails if the toast never arrives
		// within about 5 s.
		until(() -> str(R.string.US_USER_EXIST).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(str(R.string.US_USER_EXIST), ShadowToast.getTextOfLatestToast());
		// The refused sign-up must not start any activity.
		assertNull(next());
	}

	@Test
	public void signUpReachesMainframeAndIsSavedForTheNextStart() throws Exception {
		signUp(Robolectric.buildActivity(RegisterActivity.class).setup().get(), "new@plan.cn", PASSWORD, true);
		main();
		SharedPreferences saved = RuntimeEnvironment.getApplication().getSharedPreferences(Appdata.PREFS_NAME, 0);
		assertEquals("new@plan.cn", saved.getString(Appdata.USER, ""));
		// The token in the saved reply is checked by calling login with it, which must return the
		// same user.
		String token = new JSONObject(saved.getString(Appdata.DATA, "")).getString("token");
		assertEquals("new@plan.cn", server.handle("/api/user/login/", map("token", token))
				.getJSONObject("userdata").getString("email"));
	}

	@Test
	public void signUpWithATypedPlanCreatesItOnTheSignTab() throws Exception {
		BeginPlanActivity begin = Robolectric.buildActivity(BeginPlanActivity.class).setup().get();
		type(begin, R.id.ETNewPlan, "考研英语");
		begin.newPlan(null);
		signUp(open(RegisterActivity.class), "plan@plan.cn", PASSWORD, true);
		SignActivity sign = tab(main(), "sign", SignActivity.class);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Helper.getToDay(21), ((Button) dialog.findViewById(R.id.btn_time)).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(() -> text(sign, R.id.targetTextView).length() > 0);
		Map<String, String> created = last(server.requests("/api/plan/create"));
		assertEquals("考研英语", created.get("target"));
		assertEquals(Helper.getToDay(21), created.get("endTime"));
		assertTrue(text(sign, R.id.targetTextView).startsWith("考研英语\n"));
		assertEquals(String.format(str(R.string.daystip), 21), text(sign, R.id.textViewDaysTip));
	}

	@Test
	public void loginReachesMainframeAndAWrongPasswordStays() throws Exception {
		server.handle("/api/user/sign_up", map("email", "login@plan.cn", "password", PASSWORD));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.editTextEmail, "login@plan.cn");
		// A wrong password first: the error toast must show and the login screen must stay open.
		// The correct password then reaches Mainframe.
		type(login, R.id.editTextPsw, "wrong1");
		login.findViewById(R.id.btn_login).performClick();
		until(() -> str(R.string.US_LOGIN_ERROR).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(str(R.string.US_LOGIN_ERROR), ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());

		type(login, R.id.editTextPsw, PASSWORD);
		login.findViewById(R.id.btn_login).performClick();
		main();
		assertEquals("login@plan.cn", Appdata.getInstance().getEmail());
	}

	@Test
	public void changeAccountReturnsToLoginAndTheSettingsOpenAgain() throws Exception {
		user("change@plan.cn", null);
		Mainframe main = Robolectric.buildActivity(Mainframe.class).setup().get();
		next();
		tab(main, "setting", SettingActivity.class).findViewById(R.id.btnChangeAccount).performClick();

		LoginActivity login = open(LoginActivity.class);
		assertEquals("change@plan.cn", text(login, R.id.editTextEmail));
		type(login, R.id.editTextPsw, PASSWORD);
		login.findViewById(R.id.btn_login).performClick();
		SettingActivity setting = tab(main(), "setting", SettingActivity.class);
		assertEquals(str(R.string.bindTip), text(setting, R.id.btnBindQQ));
	}

	@Test
	public void qqSignInFromBeginPlanReachesMainframe() throws Exception {
		Robolectric.buildActivity(BeginPlanActivity.class).setup().get().findViewById(R.id.btnqqlogin).performClick();
		open(QQRegisterActivity.class);
		main();
		Map<String, String> qq = last(server.requests("/api/user/login_by_qq"));
		assertTrue(qq.get("qdata").contains("QQ用户"));
		assertEquals(qq.get("open_id"), Appdata.getInstance().getValue("openid"));
		assertEquals("QQ用户", Appdata.getInstance().getName());
	}

	@Test
	public void bindQQFromSettingsDisablesTheButtonAndATakenQQIsRefused() throws Exception {
		SettingActivity setting = bindQQ("bind@plan.cn");
		until(() -> !setting.findViewById(R.id.btnBindQQ).isEnabled());
		assertFalse(setting.findViewById(R.id.btnBindQQ).isEnabled());
		assertEquals(str(R.string.hasBindTip), text(setting, R.id.btnBindQQ));
		String openId = last(server.requests("/api/user/bind_qq")).get("open_id");
		assertEquals(openId, call("/api/user/login/").getJSONObject("userdata").getString("openid"));

		SettingActivity other = bindQQ("other@plan.cn");
		// Requires both the second bind request and its toast before the checks run.
		until(() -> server.requests("/api/user/bind_qq").size() == 2
				&& str(R.string.US_REPEAT_ACTION).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(str(R.string.US_REPEAT_ACTION), ShadowToast.getTextOfLatestToast());
		assertTrue(other.findViewById(R.id.btnBindQQ).isEnabled());
	}

	/**
	 * Saves a fresh user and opens the settings tab, where the unbound label is checked. It then
	 * clicks bind and builds the started QQRegisterActivity, which must carry the user's email.
	 */
	private SettingActivity bindQQ(String email) throws Exception {
		user(email, null);
		Mainframe main = Robolectric.buildActivity(Mainframe.class).setup().get();
		next();
		SettingActivity setting = tab(main, "setting", SettingActivity.class);
		assertEquals(str(R.string.bindTip), text(setting, R.id.btnBindQQ));
		setting.findViewById(R.id.btnBindQQ).performClick();
		assertEquals(email, open(QQRegisterActivity.class).getIntent().getStringExtra("email"));
		return setting;
	}
}
