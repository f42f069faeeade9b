/*
 * Robolectric tests of the settings tab: the alarm rows and their time pickers, the nickname
 * editor, feedback, the about page's version checks, and a picked music file played by
 * MusicService. settings logs in a user, builds Mainframe, drains its started intents and returns
 * the setting tab's activity. row reads a view inside one row of the settings list, and pref reads
 * the app's shared preferences. Alarm state and ringing come from AlarmTest's alarm and ring
 * helpers.
 */
package com.dornevel.app;

import static com.dornevel.app.AlarmTest.alarm;
import static com.dornevel.app.AlarmTest.ring;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dornevel.appData.Appdata;
import com.dornevel.service.MusicService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The tests share the server and helpers from AppCase and read alarm state through AlarmTest.
 */
public class SettingTest extends AppCase {

	private SettingActivity settings() throws Exception {
		user("set@plan.cn", "早起");
		Mainframe main = Robolectric.buildActivity(Mainframe.class).setup().get();
		// Draining the intents Mainframe started on launch means a later next() returns only what
		// the test itself triggers.
		while (next() != null)
			;
		return tab(main, "setting", SettingActivity.class);
	}

	private static View row(SettingActivity s, int i, int id) {
		// getChildAt indexes the rows that are laid out, so i counts from the first visible row of
		// the settings list.
		return ((ListView) s.findViewById(R.id.listViewSetting)).getChildAt(i).findViewById(id);
	}

	private static String pref(String key) {
		SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences(Appdata.PREFS_NAME, 0);
		// A key that was never written comes back as null, which the music test relies on.
		return sp.getString(key, null);
	}

	private static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void alarmRowsKeepTimesAndSwitchesAndRearm() throws Exception {
		// Row 0 is the wake-up alarm and row 1 is the sign alarm, and each click flips that row's
		// switch.
		SettingActivity s = settings();
		row(s, 0, R.id.CBNotice).performClick();
		row(s, 1, R.id.CBNotice).performClick();
		assertEquals("0", pref("playweakup"));
		assertEquals("1", pref("playsign"));
		// The toast after the sign switch mentions the default 22:30 sign time.
		assertTrue(lastToast().contains("22:30"));
		assertEquals("07:00 true", alarm(1));
		assertEquals("22:30 false", alarm(2));

		// Each index pairs a row with its new hour and minute, its preference key, its old time
		// and the alarm state expected afterwards. For example, row 0 moves from 07:00 to 06:45.
		int[][] set = { { 6, 45 }, { 21, 5 } };
		String[] key = { "weakuptime", "signtime" }, was = { "07:00", "22:30" }, at = { "06:45 true", "21:05 false" };
		for (int i = 0; i < 2; i++) {
			Button btn = (Button) row(s, i, R.id.btnTime);
			btn.performClick();
			TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
			// The picker opens on the time that is stored now, formatted as zero-padded HH:mm.
			assertEquals(was[i], String.format("%02d:%02d", shadowOf(d).getHourOfDay(), shadowOf(d).getMinute()));
			d.updateTime(set[i][0], set[i][1]);
			d.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
			// The first five characters of the expected state are the time, which must be stored
			// under the row's key.
			assertEquals(at[i].substring(0, 5), pref(key[i]));
			// The button shows the time followed by three spaces and a down mark.
			assertEquals(at[i].substring(0, 5) + "   ∨", btn.getText().toString());
			// The alarm is set again at the new time, and the flag after the time stays what it
			// was before the change.
			assertEquals(at[i], alarm(i + 1));
		}
	}

	@Test
	public void modifyInfoSavesANewNicknameAndRefusesAnEmptyOne() throws Exception {
		SettingActivity s = settings();
		s.findViewById(R.id.btnInfoSetting).performClick();
		ModifyInfoActivity m = open(ModifyInfoActivity.class);
		EditText nick = m.findViewById(R.id.etNick);
		// A nickname of spaces only is refused with a toast, and no request is sent.
		nick.setText("  ");
		m.findViewById(R.id.btn_next).performClick();
		assertEquals("昵称不能为空！", lastToast());
		assertTrue(server.requests("/api/user/set_info").isEmpty());

		nick.setText("小明");
		m.findViewById(R.id.btn_next).performClick();
		until(m::isFinishing);
		assertEquals("小明", server.requests("/api/user/set_info").get(0).get("name"));
		assertEquals("小明", Appdata.getInstance().getName());
		// The new name is stored locally and also comes back from a fresh login on the server.
		assertEquals("小明", call("/api/user/login/").getJSONObject("userdata").getString("name"));
	}

	@Test
	public void feedbackIsSentWholeAndAnEmptyOneRefused() throws Exception {
		SettingActivity s = settings();
		ListView normal = s.findViewById(R.id.listViewNormal);
		// Item 1 of the general list opens the feedback page.
		normal.performItemClick(normal.getChildAt(1), 1, 1);
		FeedbackActivity f = open(FeedbackActivity.class);
		EditText text = f.findViewById(R.id.etContent);
		// Sending with the box still empty is refused before any request is made.
		f.tell(null);
		assertEquals("内容不能为空", lastToast());
		assertTrue(server.requests("/api/feedback").isEmpty());

		String words = "闹钟很好用，但是希望能够选择每周哪几天响铃，谢谢！";
		text.setText(words);
		f.tell(null);
		until(f::isFinishing);
		// The whole sentence arrives unchanged as the content field.
		assertEquals(words, server.requests("/api/feedback").get(0).get("content"));
		assertEquals("非常感谢您的反馈", lastToast());
	}

	@Test
	public void aboutShowsTheVersionAndInstallsABetaOnlyWhenOneIsNewer() throws Exception {
		SettingActivity s = settings();
		ListView normal = s.findViewById(R.id.listViewNormal);
		// Item 2 of the general list opens the about page.
		normal.performItemClick(normal.getChildAt(2), 2, 2);
		AboutActivity a = open(AboutActivity.class);
		PackageInfo info = a.getPackageManager().getPackageInfo(a.getPackageName(), 0);
		// The tips line shows the installed version name after a fixed prefix.
		assertEquals("当前版本：" + info.versionName, ((TextView) a.findViewById(R.id.tvTips)).getText().toString());

		// With no release on the server, going back a version only shows a toast.
		a.goBackVersion(null);
		until(() -> "没有可回退的版本".equals(lastToast()));
		assertEquals("没有可回退的版本", lastToast());
		// A beta that has the same version code as the installed app does not count as newer, so
		// the check still reports no beta.
		server.addRelease("beta", info.versionCode, "same", new byte[] { 1 });
		a.checkBetaVersion(null);
		until(() -> "没有测试版".equals(lastToast()));
		assertEquals("没有测试版", lastToast());

		byte[] apk = "beta apk bytes".getBytes();
		// A beta one version code higher is newer, so it is offered.
		server.addRelease("beta", info.versionCode + 1, "1.2-beta", apk);
		a.checkBetaVersion(null);
		// The progress dialog shown during the check is replaced by the offer, so the wait lasts
		// until the latest dialog is no longer a progress dialog.
		until(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(offer).getMessage().toString().contains("1.2-beta"));
		// Accepting the offer downloads the file and then starts an installer intent, which the
		// loop below waits for.
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent[] install = new Intent[1];
		until(() -> (install[0] = next()) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		File file = new File(install[0].getData().getPath());
		assertTrue(file.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
		// The file named in the intent lies under external storage and holds exactly the bytes the
		// server published.
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void pickedMusicIsKeptAndPlayedInALoop() throws Exception {
		// The song is written under external storage, in a music folder that the file picker can
		// browse to.
		File dir = new File(Environment.getExternalStorageDirectory(), "music");
		dir.mkdirs();
		File song = new File(dir, "morning-song.mp3");
		Files.write(song.toPath(), new byte[] { 1, 2 });
		SettingActivity s = settings();
		// The button in row 2 opens the file picker for a result.
		row(s, 2, R.id.btnTime).performClick();
		Intent pick = shadowOf(s).getNextStartedActivityForResult().intent;
		FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, pick).setup().get();
		// The picker is walked by name: first into the music folder, then onto the song, clicking
		// each matching item in turn.
		for (String name : new String[] { "music", song.getName() }) {
			ListView list = picker.getListView();
			int i = 0;
			while (!((File) list.getItemAtPosition(i)).getName().equals(name))
				i++;
			shadowOf(list).performItemClick(i);
		}
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Intent result = shadowOf(picker).getResultIntent();
		// The picker returns the chosen file's absolute path in file_path.
		assertEquals(song.getAbsolutePath(), result.getStringExtra("file_path"));

		// The result is handed back to the settings activity as though the picker had finished.
		shadowOf(s).receiveResult(pick, Activity.RESULT_OK, result);
		assertEquals(song.getPath(), pref("musicname"));
		// The 16-character file name is shown as three dots plus its last 15 characters, followed
		// by the down mark.
		assertEquals("...orning-song.mp3   ∨", ((Button) row(s, 2, R.id.btnTime)).getText().toString());
		// Picking a file also starts MusicService right away with that path, as a preview.
		Intent preview = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(MusicService.class.getName(), preview.getComponent().getClassName());
		assertEquals(song.getPath(), preview.getStringExtra("musicname"));

		// the morning alarm plays the picked file, its switch left untouched
		assertNull(pref("custommusic"));
		// When the morning alarm rings, WeakupDialog starts MusicService with the picked file,
		// even though custommusic was never set.
		ring(true);
		open(WeakupDialog.class);
		Intent music = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(song.getPath(), music.getStringExtra("musicname"));

		// The shadow player needs media info for the path, here a duration of 60000 ms, before it
		// will prepare and play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		ServiceController<MusicService> c = Robolectric.buildService(MusicService.class, music).create().startCommand(0, 1);
		// The player is read from the service's m_player field so that its shadow state can be
		// checked.
		MediaPlayer player = ReflectionHelpers.getField(c.get(), "m_player");
		assertEquals(DataSource.toDataSource(song.getPath()), shadowOf(player).getDataSource());
		assertTrue(player.isPlaying());
		assertTrue(player.isLooping());
		c.destroy();
		// Destroying the service takes the player to the END state.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

		// a picked file that no longer plays rings the alarm tone instead
		ShadowMediaPlayer.addException(DataSource.toDataSource(song.getPath()), new IOException("gone"));
		// The file now fails with an IOException, so the service falls back to the default alarm
		// ringtone, which is registered here so it can play.
		DataSource tone = DataSource.toDataSource(s, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
		ShadowMediaPlayer.addMediaInfo(tone, new ShadowMediaPlayer.MediaInfo(60000, 0));
		c = Robolectric.buildService(MusicService.class, music).create().startCommand(0, 1);
		player = ReflectionHelpers.getField(c.get(), "m_player");
		assertEquals(tone, shadowOf(player).getDataSource());
		assertTrue(player.isPlaying());
	}
}
