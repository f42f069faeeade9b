/*
 * Dialog button listener that submits a new plan. On click it shows a spinner and builds form
 * fields: the target text, its HTML form from Helper.outToHTML, the end date shown on the button,
 * and the public checkbox as "1" or "0". It posts these with the current Appdata token to the
 * plan-create endpoint and hands the reply and the spinner to CreatePlanCallback.
 */
package com.dornevel.unity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.dornevel.appData.Appdata;

import java.util.HashMap;
import java.util.Map;

class CreatePlanClickListener implements DialogInterface.OnClickListener {
	private final Button btnTime;

	private final CheckBox cbtn_public;

	private final Context context;

	private final View layout;

	private final String target;

	CreatePlanClickListener(View view, String targetStr, Button btnEndTime,
			CheckBox cbPublic, Context contextIn) {
		this.layout = view;
		this.target = targetStr;
		this.btnTime = btnEndTime;
		this.cbtn_public = cbPublic;
		this.context = contextIn;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The dialog is created indeterminate and non-cancelable, then made cancelable straight
		// after; Back then only closes the dialog, and the request thread keeps running.
		ProgressDialog progressDialog = ProgressDialog.show(layout.getContext(), null,
				"亲，稍等片刻哦...", true, false);
		progressDialog.setCancelable(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		HttpUtilService httpService = new HttpUtilService(Appdata.getInstance().getToken());
		Map<String, String> params = new HashMap<String, String>();
		params.put("target", target);
		params.put("desc", Helper.outToHTML(target));
		// The end date is taken from the button's label, which DateSetListener writes in the
		// format Helper.timeToString produces.
		String strEndTime = btnTime.getText().toString();
		params.put("endTime", strEndTime);
		params.put("public", cbtn_public.isChecked() ? "1" : "0");

		// The callback receives the dialog so it can dismiss it once the reply arrives.
		CreatePlanCallback cpCallBack = new CreatePlanCallback(progressDialog, context, layout);
		httpService.AsynPost(cpCallBack, "/api/plan/create",
				params);
	}
}
