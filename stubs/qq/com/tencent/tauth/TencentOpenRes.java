// Stand-in for the QQ sign-in SDK (Tencent Open API), written for this project: only the members the app calls.
package com.tencent.tauth;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

public class TencentOpenRes {

	/** The QQ login button's image: a plain blue bar, darker while pressed. */
	public static Drawable getBigLoginBtn(AssetManager assets) {
		StateListDrawable button = new StateListDrawable();
		button.addState(new int[] { android.R.attr.state_pressed }, bar(0xFF0A7FB0));
		button.addState(new int[0], bar(0xFF12B7F5));
		return button;
	}

	private static Drawable bar(int color) {
		float density = Resources.getSystem().getDisplayMetrics().density;
		GradientDrawable bar = new GradientDrawable();
		bar.setColor(color);
		bar.setSize((int) (120 * density), (int) (32 * density));
		return bar;
	}
}
