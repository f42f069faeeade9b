/*
 * Handles the server reply to a create-plan request. It closes the progress dialog and parses the
 * reply as JSON. On code 1 it hands the returned "data" plan to Appdata, broadcasts a
 * create-plan-succeeded action carrying the raw data string, and shows a success toast. Any other
 * code, or text that is not JSON, is shown to the user in a toast.
 */
package com.dornevel.unity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.dornevel.appData.Appdata;

import org.json.JSONException;
import org.json.JSONObject;

class CreatePlanCallback implements HttpUtilService.CallbackListener {
	private final Context context;

	private final ProgressDialog progressDialog;

	private final View layout;

	CreatePlanCallback(ProgressDialog progressDialog, Context context, View layout) {
		this.progressDialog = progressDialog;
		this.context = context;
		this.layout = layout;
	}

	public void callback(String result) {
		// Dismissed first, so the spinner closes even when parsing throws.
		progressDialog.dismiss();
		try {
			JSONObject obj = new JSONObject(result);
			int code = obj.getInt("code");
			if (code == 1) {
				Intent intent = new Intent("com.dornevel.app.action.createplansucceed");
				// optJSONObject returns null when "data" is not an object; if "data" is the
				// boolean false, getString still returns "false", and the check below keeps that
				// null plan from being stored.
				JSONObject objPlan = obj.optJSONObject("data");
				// If "data" is missing, getString throws a JSONException, and the raw reply is
				// shown through the catch block.
				String strDataObj = obj.getString("data");
				intent.putExtra("obj", strDataObj);
				// On this path receivers always get bModify set to false.
				intent.putExtra("bModify", false);
				if (!strDataObj.equals("false")&&strDataObj.length()>0) {
					Appdata.getInstance().setPlanData(objPlan);
					Appdata.getInstance().storePlanData(objPlan);
				}
				this.context.sendBroadcast(intent);
				Toast ta = Toast.makeText(layout.getContext(), "创建成功",
						Toast.LENGTH_LONG);
				ta.show();
			} else {
				Toast ta = Toast.makeText(layout.getContext(),
						"亲，出了点小差错：" + code, Toast.LENGTH_LONG);
				ta.show();
			}
		} catch (JSONException e) {
			// The HTTP layer passes exception text in place of a body, so a network error ends up
			// here and its message is shown as the toast.
			e.printStackTrace();
			Toast toast = Toast.makeText(this.layout.getContext(), result,
					Toast.LENGTH_LONG);
			toast.show();
		}
	}
}
