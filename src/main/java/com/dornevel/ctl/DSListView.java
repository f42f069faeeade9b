/*
 * A ListView subclass that adds nothing: its three constructors only pass through, so it behaves
 * as a plain ListView.
 */
package com.dornevel.ctl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class DSListView extends ListView {

	public DSListView(Context context) {
		super(context);
	}

	public DSListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DSListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
