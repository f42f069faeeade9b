/*
 * A started service that loops an alarm sound. It plays the file path in the "musicname" extra, or
 * the system default alarm ringtone when that extra is missing, empty or fails to play. Each start
 * command stops and releases the previous player first, and onDestroy releases the current one, so
 * at most one MediaPlayer is held.
 */
package com.dornevel.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.IBinder;
import android.util.Log;

//--------闹钟铃声：播放musicname指定的文件，没有则播放系统闹钟铃声--------
public class MusicService extends Service {
	private MediaPlayer m_player = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Restarting replaces the running sound instead of layering a second one on top.
		stopMusic();
		// The intent is null when the fallback below calls back in, and can also be null on a
		// system restart.
		String music = intent == null ? null : intent.getStringExtra("musicname");
		try {
			m_player = new MediaPlayer();
			if(music != null && music.length() > 0)
				m_player.setDataSource(music);
			else
				m_player.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
			m_player.setLooping(true);
			m_player.prepare();
			m_player.start();
		} catch (Exception e) {
			Log.e("music error", "can not play " + music, e);
			// Retries only when a custom file was tried. The retry passes null, so it uses the
			// ringtone and cannot recurse again; if the ringtone also fails, the error is only
			// logged.
			if(music != null && music.length() > 0)
				return onStartCommand(null, flags, startId); // 播放系统闹钟铃声
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopMusic();
	}

	/**
	 * stop is called only while playing, since MediaPlayer accepts it only in certain states.
	 * release frees the player, and nulling the field marks that none is held.
	 */
	private void stopMusic() {
		if(m_player != null){
			if(m_player.isPlaying())
				m_player.stop();
			m_player.release();
			m_player = null;
		}
	}
}
