/*
 * Asks the check_update endpoint, through HttpUtilService, whether another version exists on a
 * channel ("beta", "new" or "back"), sending the installed versionCode. If the reply names a
 * fitting version, a dialog offers it. Accepting downloads it to update.apk on external storage on
 * a background thread, shows progress through a main-looper Handler, and then opens the package
 * installer on the file. Otherwise the channel's message is shown, or the raw reply when it cannot
 * be read.
 */
package com.dornevel.unity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dornevel.app.R;
import com.dornevel.appData.Appdata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateManager {
	private final Context mContext;
	/**
	 * Bound to the main looper so the download thread can post progress and its final step onto
	 * the UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public UpdateManager(Context context) {
		mContext = context;
	}

	// 检查测试版
	public void checkBetaUpdate() {
		check("beta", "没有测试版");
	}

	// back 为 true 时检查可回退的版本
	public void checkUpdate(boolean back) {
		check(back ? "back" : "new", back ? "没有可回退的版本" : "已经是最新版本");
	}

	private void check(final String channel, final String none) {
		// Stays 0 if the package lookup fails; any positive server version then counts as newer on
		// "new" and "beta".
		int code = 0;
		try {
			code = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		final int version = code;
		// Indeterminate and not cancelable; the callback dismisses it first.
		final ProgressDialog progressDialog = ProgressDialog.show(mContext, null, "亲，稍等片刻哦...", true, false);
		Map<String, String> params = new HashMap<String, String>();
		params.put("channel", channel);
		params.put("version", String.valueOf(version));
		new HttpUtilService(Appdata.getInstance().getToken()).AsynPost(new HttpUtilService.CallbackListener() {
			@Override
			public void callback(String result) {
				progressDialog.dismiss();
				try {
					JSONObject obj = new JSONObject(result);
					// optJSONObject gives null when data is missing or not an object, so a reply
					// of data false falls through to the "none" toast.
					JSONObject data = obj.optJSONObject("data");
					if (obj.getInt("code") == 1 && data != null) {
						int v = data.getInt("version_code");
						// "back" looks for an older version, the other channels for a newer one.
						// With 12 installed and 10 on the server, only the back channel offers it.
						if (channel.equals("back") ? v < version : v > version) {
							showNotice(data.getString("version_name"), data.getString("url"));
							return;
						}
					}
					Toast.makeText(mContext, none, Toast.LENGTH_LONG).show();
				} catch (JSONException e) {
					e.printStackTrace();
					// A reply that is not JSON, or that lacks code or the data fields read above,
					// is shown raw.
					Toast.makeText(mContext, result, Toast.LENGTH_LONG).show();
				}
			}
		}, "/api/soft/check_update", params);
	}

	private void showNotice(String name, final String url) {
		// soft_update_info is a format string that takes the version name as its argument.
		new AlertDialog.Builder(mContext).setTitle(R.string.soft_update_title)
				.setMessage(String.format(mContext.getString(R.string.soft_update_info), name))
				.setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						download(url);
					}
				}).setNegativeButton(R.string.soft_update_later, null).show();
	}

	private void download(final String url) {
		View v = LayoutInflater.from(mContext).inflate(R.layout.softupdate_progress, null);
		final ProgressBar bar = (ProgressBar) v.findViewById(R.id.update_progress);
		final AlertDialog dialog = new AlertDialog.Builder(mContext).setTitle(R.string.soft_updating).setView(v)
				.setCancelable(false).show();
		// A fixed name, so each download overwrites the previous update.apk.
		final File file = new File(Environment.getExternalStorageDirectory(), "update.apk");
		new Thread() {
			@Override
			public void run() {
				boolean ok = false;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					// -1 when the server sends no length; progress then stays at 0.
					final int length = conn.getContentLength();
					InputStream in = conn.getInputStream();
					FileOutputStream out = new FileOutputStream(file);
					byte[] buf = new byte[4096];
					long count = 0;
					int n;
					while ((n = in.read(buf)) > 0) {
						out.write(buf, 0, n);
						count += n;
						// A long count keeps count*100 from overflowing an int. For example,
						// 2,500,000 of 10,000,000 bytes gives 25.
						final int progress = length > 0 ? (int) (count * 100 / length) : 0;
						// Each chunk posts its percentage to the UI thread, which owns the
						// ProgressBar.
						mHandler.post(new Runnable() {
							public void run() {
								bar.setProgress(progress);
							}
						});
					}
					out.close();
					in.close();
					// Set only when the copy finished and both streams closed without an
					// IOException.
					ok = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
				final boolean done = ok;
				// Dismissing the dialog and the follow-up run on the UI thread whether or not the
				// download worked.
				mHandler.post(new Runnable() {
					public void run() {
						dialog.dismiss();
						if (done) {
							// 打开安装程序
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
							// NEW_TASK is needed because mContext need not be an Activity.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							mContext.startActivity(intent);
						} else {
							Toast.makeText(mContext, "亲，下载失败了", Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}.start();
	}
}
