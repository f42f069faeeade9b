/*
 * Feedback screen that posts the user's text and stored email to "/api/feedback". tell() hides the
 * keyboard and trims and caps the text. It rejects empty input, otherwise shows a spinner and
 * posts asynchronously. A code of 1 thanks the user and closes the screen; any other code is shown
 * and the screen stays open for another try.
 */
package com.dornevel.app;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dornevel.appData.Appdata;
import com.dornevel.unity.Constant;
import com.dornevel.unity.Helper;
import com.dornevel.unity.HttpUtilService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends DSActivity {
	private EditText m_etContent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.feedback);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);

		Button btnBefore = (Button) findViewById(R.id.btn_before);
		btnBefore.setVisibility(View.VISIBLE);

		TextView viewTitle = (TextView) findViewById(R.id.app_title);
		viewTitle.setText(R.string.feedback);

		m_etContent = (EditText) findViewById(R.id.etContent);
		// Limits typing to MAX_FEED_BACK characters; tell() caps the text again before sending.
		m_etContent.setFilters(Helper.getInputFilter(Constant.MAX_FEED_BACK));
	}

	public void doBefore(View v) {
		Helper.HideIME(getWindow(), this);
		finish();
	}

	public void tell(View v) {
		Helper.HideIME(getWindow(), this);

		String content = m_etContent.getText().toString().trim();
		content = Helper.SmartText(content, Constant.MAX_FEED_BACK, false);

		// Whitespace-only input trims to empty and is rejected before any request.
		if (content.length() == 0) {
			Toast ta = Toast.makeText(this, "内容不能为空", Toast.LENGTH_LONG);

			ta.show();
		} else {
			final ProgressDialog progressDialog = ProgressDialog.show(this,
					null, "亲，稍等片刻哦...", true, false);
			progressDialog.setCancelable(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

			HttpUtilService httpService = new HttpUtilService(Appdata
					.getInstance().getToken());
			Map<String, String> params = new HashMap<String, String>();
			// Email comes from Appdata's stored value, not from anything on this screen.
			params.put("email", Appdata.getInstance().getValue("email"));
			params.put("content", content);
			httpService.AsynPost(new HttpUtilService.CallbackListener() {
				@Override
				public void callback(String result) {
					// Dismissed first so the spinner closes whatever the response contains.
					progressDialog.dismiss();
					try {
						JSONObject obj = new JSONObject(result);

						int code = obj.getInt("code");
						if (1 == code) {
							Toast ta = Toast.makeText(FeedbackActivity.this,
									"非常感谢您的反馈", Toast.LENGTH_LONG);

							ta.show();
							finish();
						} else {
							Toast ta = Toast.makeText(FeedbackActivity.this,
									"亲，出了点小差错：" + code, Toast.LENGTH_LONG);

							ta.show();
						}
					} catch (JSONException e) {
						// A response that is not JSON with an int "code" is shown raw, and the
						// screen stays open.
						e.printStackTrace();
						Toast toast = Toast.makeText(FeedbackActivity.this,
								result, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}, "/api/feedback", params);
		}
	}
}
