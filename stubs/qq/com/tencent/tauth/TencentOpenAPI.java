// Stand-in for the QQ sign-in SDK (Tencent Open API), written for this project: only the members the app calls.
package com.tencent.tauth;

import com.tencent.tauth.bean.OpenId;
import com.tencent.tauth.http.Callback;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.json.JSONObject;

public class TencentOpenAPI {

	// the openid is the upper-case MD5 of the token
	public static void openid(String token, Callback callback) {
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(token.getBytes("UTF-8"));
			callback.onSuccess(new OpenId(String.format("%032X", new BigInteger(1, md5))));
		} catch (Exception e) {
			callback.onFail(-1, e.toString());
		}
	}

	public static void userInfo(String token, String appId, String openid, Callback callback) {
		try {
			callback.onSuccess(new JSONObject().put("ret", 0).put("nickname", "QQ用户"));
		} catch (Exception e) {
			callback.onFail(-1, e.toString());
		}
	}
}
