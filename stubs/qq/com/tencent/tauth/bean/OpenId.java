// Stand-in for the QQ sign-in SDK (Tencent Open API), written for this project: only the members the app calls.
package com.tencent.tauth.bean;

public class OpenId {
	private String mOpenId;

	public OpenId(String openId) {
		mOpenId = openId;
	}

	public String getOpenId() {
		return mOpenId;
	}
}
