// Stand-in for the QQ sign-in SDK (Tencent Open API), written for this project: only the members the app calls.
package com.tencent.tauth;

import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

public class TencentOpenRes {

	public static Drawable getBigLoginBtn(AssetManager assets) {
		return new ColorDrawable(Color.TRANSPARENT);
	}
}
