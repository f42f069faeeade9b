/*
 * Creates a new stage goal or edits an existing one, then posts it to the server. onCreate reads
 * the launch extras to pick modify or create mode, fills the fields and date pickers, and sets the
 * request path. The date listeners call checkStartDate and checkEndDate with forceUpdate false, so
 * a bad pick only shows a warning. save runs checkDataValid and then both date checks with
 * forceUpdate true, which move a bad picker back into range. If all pass, it posts the fields and,
 * on code 1, broadcasts the saved values inside this package and finishes.
 */
package com.dornevel.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dornevel.appData.Appdata;
import com.dornevel.unity.Constant;
import com.dornevel.unity.Helper;
import com.dornevel.unity.HttpUtilService;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

//创建或修改阶段目标页面
public class ModifyStageGoalActivity extends Activity {

	private EditText m_etDesc;
	private EditText m_etTarget;
	private CheckBox m_cbtn_public;
	private DatePicker m_endDatePicker;
	private DatePicker m_startDatePicker;

	/**
	 * True when the extras ask to edit an existing goal; it decides whether save sends an id and
	 * whether the success broadcast carries the old id or the one the server returns.
	 */
	private boolean m_bModify = false;
	private String m_id = "";
	private String m_url = "";
	private String m_title = "";
	private String m_content = "";
	/**
	 * m_startTime and m_endTime are shared scratch fields that checkEndDate, checkStartDate and
	 * checkDataValid all overwrite, so save sends whatever the last of these calls left in them.
	 */
	private String m_startTime = "";
	private String m_endTime = "";
	private String m_type = "";
	/**
	 * Earliest start date that checkStartDate accepts: the goal's own start when editing,
	 * otherwise the end_time of the stage goal at index 0 in Appdata, or today.
	 */
	private String m_validStartTime = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.modify_stage);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title);

		m_etDesc = (EditText) findViewById(R.id.etDesc);
		m_etTarget = (EditText) findViewById(R.id.etTarget);

		m_etDesc.setFilters(Helper.getInputFilter(Constant.MAX_STAGE_GOAL_CONTENT));// 阶段目标内容
		m_etTarget.setFilters(Helper.getInputFilter(Constant.MAX_STAGE_GOAL_TITLE));// 阶段目标标题
		m_cbtn_public = ((CheckBox) findViewById(R.id.cbtn_public));

		m_endDatePicker = (DatePicker) findViewById(R.id.datePickerEndTime);
		m_startDatePicker = (DatePicker) findViewById(R.id.datePickerStartTime);

		((TextView) findViewById(R.id.app_title))
				.setText(R.string.modifystage);

		((Button) findViewById(R.id.btn_before)).setVisibility(View.VISIBLE);

		Button btnNext = (Button) findViewById(R.id.btn_next);
		btnNext.setVisibility(View.VISIBLE);

		Intent intentFrom = getIntent();
		Bundle bd = intentFrom.getExtras();
		// Without extras neither branch runs, so the pickers get no listeners and m_url stays
		// empty.
		if (bd != null) {
			m_bModify = bd.getBoolean("bModify");
			if (m_bModify) {// 修改
				m_id = bd.getString("id");
				m_url = "/api/user/modify_stage_goal";

				m_etDesc.setText(Helper.outToTextArea(bd.getString("content")));
				m_etTarget.setText(bd.getString("title"));

				String endTime = bd.getString("end_time");
				String startTime = bd.getString("start_time");

				Calendar c = Helper.getCalendar(endTime);
				m_validStartTime = startTime;
				m_endDatePicker.init(c.get(Calendar.YEAR),
						c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),
						new OnDateChangedListener() {
							@Override
							public void onDateChanged(DatePicker view,
									int year, int monthOfYear, int dayOfMonth) {
								// forceUpdate is false here, so an out-of-range pick only shows a
								// warning and the picker keeps the chosen date; the picker is only
								// moved when save runs the check again.
								checkEndDate(year, monthOfYear, dayOfMonth,
										false);
							}
						});

				Calendar cStart = Helper.getCalendar(startTime);
				m_startDatePicker.init(cStart.get(Calendar.YEAR),
						cStart.get(Calendar.MONTH),
						cStart.get(Calendar.DAY_OF_MONTH),
						new OnDateChangedListener() {
							@Override
							public void onDateChanged(DatePicker view,
									int year, int monthOfYear, int dayOfMonth) {
								// Same as the end listener: a warning only, with the picker left
								// on the chosen date until save.
								checkStartDate(year, monthOfYear, dayOfMonth,
										false);
							}
						});
				// 设置公开权限状态
				if (bd.getString("type").equals("1")) {
					m_cbtn_public.setChecked(true);
				} else {
					m_cbtn_public.setChecked(false);
				}

				btnNext.setText(R.string.save);
			} else {// 新建
					// 结束时间默认为开始时间一年后
				m_validStartTime = Appdata.getInstance().getStagegoalValue(0,
						"end_time");
				// When Appdata returns an empty string, today is used as the earliest start
				// instead.
				if (m_validStartTime.length() <= 0)
					m_validStartTime = Helper.getCurDay();

				Calendar cStart = Helper.getCalendar(m_validStartTime);

				// One year after the start lies inside the 90 to 1095 day window that checkEndDate
				// enforces, so the default passes.
				m_endDatePicker.init(cStart.get(Calendar.YEAR) + 1,
						cStart.get(Calendar.MONTH),
						cStart.get(Calendar.DAY_OF_MONTH),
						new OnDateChangedListener() {
							@Override
							public void onDateChanged(DatePicker view,
									int year, int monthOfYear, int dayOfMonth) {
								checkEndDate(year, monthOfYear, dayOfMonth,
										false);
							}
						});

				m_startDatePicker.init(cStart.get(Calendar.YEAR),
						cStart.get(Calendar.MONTH),
						cStart.get(Calendar.DAY_OF_MONTH),
						new OnDateChangedListener() {
							@Override
							public void onDateChanged(DatePicker view,
									int year, int monthOfYear, int dayOfMonth) {
								checkStartDate(year, monthOfYear, dayOfMonth,
										false);
							}
						});
				// 默认公开
				m_cbtn_public.setChecked(true);
				btnNext.setText(R.string.create);
				m_url = "/api/user/make_stage_goal";
			}
		}
	}

	/**
	 * Counts the days from the start picker to the given end date and accepts 90 to 1095
	 * inclusive. monthOfYear is zero-based, as DatePicker reports it, hence the +1. Example: an
	 * end 30 days after the start gives distance 30, so with forceUpdate the end picker moves to
	 * the start plus 90 days. An end 1200 days out moves it to the start plus 365 × 3 = 1095 days,
	 * exactly the upper bound.
	 */
	private boolean checkEndDate(int year, int monthOfYear, int dayOfMonth,
			boolean forceUpdate) {
		m_startTime = Helper.timeToString(m_startDatePicker.getYear(),
				m_startDatePicker.getMonth() + 1,
				m_startDatePicker.getDayOfMonth());
		m_endTime = Helper.timeToString(year, monthOfYear + 1, dayOfMonth);
		long distance = Helper.getDiffDays(m_startTime, m_endTime);
		if (distance < 90 || distance > 1095) {// 不能短于3个月，不能长于3年，默认1年
			Toast.makeText(ModifyStageGoalActivity.this,
					"亲，阶段时间不能低于3个月，不能超过3年，默认1年", Toast.LENGTH_LONG).show();
			Calendar cToDay = Helper.getCalendar(m_startTime);
			if (distance < 90) {
				cToDay.add(Calendar.DAY_OF_MONTH, 90);
				if (forceUpdate) {
					m_endDatePicker.updateDate(cToDay.get(Calendar.YEAR),
							cToDay.get(Calendar.MONTH),
							cToDay.get(Calendar.DAY_OF_MONTH));
				}
			} else {
				cToDay.add(Calendar.DAY_OF_MONTH, 365 * 3);
				if (forceUpdate) {
					m_endDatePicker.updateDate(cToDay.get(Calendar.YEAR),
							cToDay.get(Calendar.MONTH),
							cToDay.get(Calendar.DAY_OF_MONTH));
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * Accepts a start on or after m_validStartTime. A negative day difference shows a warning and,
	 * with forceUpdate, resets the start picker to m_validStartTime. The picked start is written
	 * into m_endTime, which checkEndDate recomputes when save calls it next.
	 */
	private boolean checkStartDate(int year, int monthOfYear, int dayOfMonth,
			boolean forceUpdate) {
		m_endTime = Helper.timeToString(year, monthOfYear + 1, dayOfMonth);
		if (Helper.getDiffDays(m_validStartTime, m_endTime) < 0) {
			Toast.makeText(ModifyStageGoalActivity.this,
					"亲，开始时间必须当前时间以后，并且在当前的阶段目标结束时间之后",
					Toast.LENGTH_LONG).show();
			Calendar cToDay = Helper.getCalendar(m_validStartTime);
			if (forceUpdate)
				m_startDatePicker.updateDate(cToDay.get(Calendar.YEAR),
						cToDay.get(Calendar.MONTH),
						cToDay.get(Calendar.DAY_OF_MONTH));
			return false;
		}
		return true;
	}

	/**
	 * Requires more than three characters in both the title and the content, so a three-character
	 * title is rejected, and only the first failure is shown. On success it converts the content
	 * with Helper.outToHTML and fills m_type and both date strings from the pickers.
	 */
	private boolean checkDataValid() {
		m_title = m_etTarget.getText().toString();
		m_content = m_etDesc.getText().toString();
		String strErrTip = "";
		if (m_title.length() <= 3) {
			strErrTip = "标题不能小于3个字符";
		} else if (m_content.length() <= 3) {
			strErrTip = "内容不能小于3个字符";
		}
		// A non-empty tip marks a failure, since both messages are longer than one character.
		if (strErrTip.length() > 1) {
			Toast.makeText(this, strErrTip, Toast.LENGTH_SHORT).show();
		} else {
			m_content = Helper.outToHTML(m_content);
			m_type = m_cbtn_public.isChecked() ? "1" : "0";

			m_startTime = Helper.timeToString(m_startDatePicker.getYear(),
					m_startDatePicker.getMonth() + 1,
					m_startDatePicker.getDayOfMonth());
			m_endTime = Helper.timeToString(m_endDatePicker.getYear(),
					m_endDatePicker.getMonth() + 1,
					m_endDatePicker.getDayOfMonth());
			return true;
		}
		return false;
	}

	public void doBefore(View v) {
		// The soft keyboard is hidden before the screen closes so it does not stay open over the
		// previous screen.
		Helper.HideIME(getWindow(), this);
		finish();
	}

	public void doNext(View v) {
		Helper.HideIME(getWindow(), this);
		save(v);
	}

	/**
	 * The && chain stops at the first failing check, so at most one warning appears. Months are
	 * passed zero-based, as in the listeners. checkEndDate runs last and reloads m_startTime and
	 * m_endTime from both pickers, replacing the start date that checkStartDate left in m_endTime.
	 */
	public void save(View v) {
		// 检验数据合法性
		if (checkDataValid()
				&& checkStartDate(m_startDatePicker.getYear(),
						m_startDatePicker.getMonth(),
						m_startDatePicker.getDayOfMonth(), true)
				&& checkEndDate(m_endDatePicker.getYear(),
						m_endDatePicker.getMonth(),
						m_endDatePicker.getDayOfMonth(), true)) {
			final ProgressDialog progressDialog = ProgressDialog.show(this,
					null, "亲，稍等片刻哦...", true, false);
			// The dialog becomes cancelable after it is shown; the callback dismisses it whatever
			// the reply is.
			progressDialog.setCancelable(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

			HttpUtilService httpService = new HttpUtilService(Appdata
					.getInstance().getToken());

			Map<String, String> params = new HashMap<String, String>();
			// Only edits send id; the path chosen in onCreate tells the server whether to create
			// or modify.
			if (m_bModify) {
				params.put("id", m_id);
			}

			params.put("title", m_title);
			params.put("content", m_content);
			params.put("tag", "");
			params.put("type", m_type);
			params.put("end_time", m_endTime);
			params.put("start_time", m_startTime);

			httpService.AsynPost(new HttpUtilService.CallbackListener() {
				public void callback(String result) {
					progressDialog.dismiss();
					try {
						JSONObject obj = new JSONObject(result);
						int code = obj.getInt("code");
						// Code 1 is success. The broadcast is limited to this package and carries
						// the saved fields, with the content in its HTML form.
						if (code == 1) {
							Intent intent = new Intent(
									"com.dornevel.app.action.modifystagegoalsucceed");
							intent.setPackage(getPackageName());
							intent.putExtra("content", m_content);
							intent.putExtra("type", m_type);
							intent.putExtra("title", m_title);
							intent.putExtra("start_time", m_startTime);
							intent.putExtra("end_time", m_endTime);
							intent.putExtra("bModify", m_bModify);
							if (m_bModify)// 修改阶段目标，id等于原阶段目标id
								intent.putExtra("id", m_id);
							else
								// 新建阶段目标，id等于新获取的阶段目标id
								intent.putExtra("id", obj.getString("data"));

							sendBroadcast(intent);

							Toast.makeText(ModifyStageGoalActivity.this,
									"操作成功", Toast.LENGTH_LONG).show();
							// The activity closes only on success; any other code keeps the form
							// open and shows that code.
							finish();
						} else {
							Toast ta = Toast
									.makeText(ModifyStageGoalActivity.this,
											"操作失败：" + code, Toast.LENGTH_LONG);
							ta.show();
						}

					} catch (JSONException e) {
						// A reply that is not JSON, or that has no code, lands here, and its raw
						// text is shown as the toast.
						e.printStackTrace();
						Toast.makeText(ModifyStageGoalActivity.this, result,
								Toast.LENGTH_LONG).show();
					}
				}
			}, m_url, params);
		}

	}
}
