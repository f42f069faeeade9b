// Stand-in for the QQ sign-in SDK (Tencent Open API), written for this project: only the members the app calls.
package com.tencent.tauth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.tauth.http.Callback;

public class TencentOpenAPI2 {

	// the device's stand-in QQ account signs in at once: its token is the same every time
	public static void logIn(Context context, String openid, String scope, String appId, String target,
			String callback, String a, String b) {
		String token = "standin-" + appId;
		Intent intent = new Intent("com.tencent.auth.BROWSER");
		intent.putExtra("access_token", token);
		intent.putExtra("expires_in", "7776000");
		intent.putExtra("raw", "access_token=" + token + "&expires_in=7776000");
		context.sendBroadcast(intent);
	}

	public static void sendStore(Context context, String token, String appId, String openid, String target,
			Bundle params, Callback callback, String a) {
		callback.onSuccess(params);
	}
}
