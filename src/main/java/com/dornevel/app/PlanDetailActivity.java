/*
 * Shows one plan and its diary entries. onCreate reads jid, registers br, and at once sends the
 * action br listens for, restricted to this package, so the receiver posts jid to
 * /api/plan/get_info. On code 1 the reply is wrapped in Helper's SmartJSONObject and
 * SmartJSONArray, and initData fills the texts and copies and sorts the diary entries into
 * m_diaryList. It then attaches DiaryItemAdapter and stretches the ListView to the full height of
 * its rows. Sending the same action again repeats the request, and onDestroy unregisters the
 * receiver.
 */
package com.dornevel.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dornevel.appData.Appdata;
import com.dornevel.unity.Helper;
import com.dornevel.unity.HttpUtilService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// 计划详情
public class PlanDetailActivity extends Activity {

	/**
	 * Holder for one row's views, stored as the row's tag so recycled rows skip findViewById.
	 */
	public class DiaryData {
		public TextView TVday;
		public TextView TVmonth;
		public TextView TVrealdo;
		public TextView TVwantdo;
	}

	/**
	 * Reads m_diaryList directly, so the list must be filled before the adapter is attached, as
	 * initData does.
	 */
	public class DiaryItemAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public DiaryItemAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return m_diaryList.size();
		}

		private final static int TYPE_LEFT = 0;
		private final static int TYPE_RIGHT = 1;
		private final static int TYPE_MAX_COUNT = TYPE_RIGHT + 1;

		/**
		 * Even positions use the left layout and odd ones the right, so rows alternate sides. With
		 * getViewTypeCount returning 2, the ListView hands getView only a recycled row of the same
		 * layout.
		 */
		public int getItemViewType(int position) {// 区分布局类型的方法
			return position % 2 == 0 ? TYPE_LEFT : TYPE_RIGHT;
		}

		public int getViewTypeCount() {
			return TYPE_MAX_COUNT;
		}

		@Override
		public Map<String, Object> getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Clears a recycled row because getView skips real_do and want_do when they are null,
		 * which would otherwise leave the previous entry's text showing.
		 */
		private void reSetItem(DiaryData item) {
			item.TVday.setText(null);
			item.TVmonth.setText(null);
			item.TVrealdo.setText(null);
			item.TVwantdo.setText(null);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			DiaryData item;
			if (convertView == null) {
				int viewType = getItemViewType(position);
				convertView = mInflater
						.inflate(
								viewType == TYPE_LEFT ? R.layout.listview_item_diarylist_left
										: R.layout.listview_item_diarylist_right,
								null);
				item = new DiaryData();

				item.TVday = (TextView) convertView.findViewById(R.id.TVday);
				item.TVmonth = (TextView) convertView.findViewById(R.id.TVmonth);

				item.TVwantdo = ((TextView) convertView
						.findViewById(R.id.TVwantdo));
				item.TVrealdo = ((TextView) convertView
						.findViewById(R.id.TVrealdo));

				convertView.setTag(item);
			} else {
				item = (DiaryData) convertView.getTag();

				reSetItem(item);
			}

			try {
				JSONObject obj = m_diaryList.get(position);
				String strTime = obj.getString("time");

				// Expects time laid out as year-month-day with dashes: characters 8–9 are the day
				// and characters 5–6 the month.
				item.TVday.setText(strTime.substring(8, 10));
				// A type of "0" gets the fail background; every other value gets the normal one.
				if (obj.getString("type").equals("0")) {
					convertView
							.setBackgroundDrawable(m_res
									.getDrawable(R.drawable.bg_item_diarylist_fail));
				} else {
					convertView.setBackgroundDrawable(m_res
							.getDrawable(R.drawable.bg_item_diarylist));
				}
				item.TVmonth.setText(strTime.substring(5, 7) + "月");

				String realdo = obj.getString("real_do");
				String wantdo = obj.getString("want_do");
				// org.json's getString turns a JSON null into the text "null", so that text is
				// treated as no value.
				if (!realdo.equals("null"))
					item.TVrealdo.setText(Helper.outToTextArea(realdo));
				if (!wantdo.equals("null"))
					item.TVwantdo.setText(Helper.outToTextArea(wantdo));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return convertView;
		}
	}

	private TextView m_daysTipView;
	private TextView m_targetTextView;
	private ListView m_listView;
	private Button m_btnShowDetail;
	private TextView m_endReasonTextView;

	/**
	 * Replaced from the launch extras in onCreate and sent as jid in the request.
	 */
	private String m_jid = "0";
	private String m_strTarget = "";
	private String m_targetContent = "";
	private ArrayList<JSONObject> m_diaryList = new ArrayList<JSONObject>();

	private Helper.SmartJSONObject m_planObj = null;
	private Helper.SmartJSONArray m_diaryObj = null;

	private Resources m_res;

	/**
	 * Receiver that does the actual fetch; onCreate triggers it by sending its own action.
	 */
	private BroadcastReceiver br = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.dornevel.app.action.getplandetail")) {
				final ProgressDialog progressDialog = ProgressDialog.show(
						PlanDetailActivity.this, null, "亲，稍等片刻哦...", true, false);
				progressDialog.setCancelable(true);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

				HttpUtilService httpService = new HttpUtilService(Appdata
						.getInstance().getToken());

				Map<String, String> params = new HashMap<String, String>();

				params.put("jid", m_jid);

				httpService.AsynPost(new HttpUtilService.CallbackListener() {
					public void callback(String result) {
						progressDialog.dismiss();
						try {
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");
							if (code == 1) {
								JSONObject objData = obj.getJSONObject("data");
								m_planObj = new Helper.SmartJSONObject(objData);
								// When the server sends diary as false, a null array is wrapped
								// instead of the diary entries.
								m_diaryObj = new Helper.SmartJSONArray(
										objData == null
												|| objData.getString("diary")
														.equals("false") ? null
												: objData
														.getJSONArray("diary"));
								// initData runs only on code 1, so m_planObj and m_diaryObj are
								// set before it reads them.
								initData();

								Toast ta = Toast.makeText(PlanDetailActivity.this,
										"获取成功", Toast.LENGTH_LONG);
								ta.show();
							} else {
								Toast ta = Toast.makeText(PlanDetailActivity.this,
										"获取失败：" + code, Toast.LENGTH_LONG);
								ta.show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast toast = Toast.makeText(PlanDetailActivity.this,
									result, Toast.LENGTH_LONG);
							toast.show();
						}
					}
				}, "/api/plan/get_info", params);
			}
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.tab_plandetail);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title);

		m_daysTipView = (TextView) findViewById(R.id.textViewDaysTip);
		m_targetTextView = (TextView) findViewById(R.id.targetTextView);
		m_listView = (ListView) findViewById(R.id.listViewShow);
		m_btnShowDetail = (Button) findViewById(R.id.btn_showMore);
		m_endReasonTextView = (TextView) findViewById(R.id.TVEndReason);

		m_res = this.getResources();

		((Button) findViewById(R.id.btn_before)).setVisibility(View.VISIBLE);
		m_daysTipView.setText(R.string.overtip);

		Intent intentFrom = getIntent();
		Bundle bd = intentFrom.getExtras();
		m_jid = bd.getString("jid");

		// The receiver is registered before the first broadcast is sent so that broadcast is not
		// missed.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.dornevel.app.action.getplandetail");
		PlanDetailActivity.this.registerReceiver(br, intentFilter);

		Intent intent = new Intent("com.dornevel.app.action.getplandetail");
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	public void onDestroy() {
		super.onDestroy();

		PlanDetailActivity.this.unregisterReceiver(br);
	}

	/**
	 * Toggles by the glyph the button currently shows: ∨ expands the target text with the plan
	 * content, and ∧ collapses it. Any other text does nothing.
	 */
	public void showDetail(View v) {
		String str = m_btnShowDetail.getText().toString();
		String toShow = "∨";
		String toHide = "∧";

		if (str.equals(toShow)) {
			m_targetTextView.setText(m_strTarget + "\n实施方案：\n"
					+ m_targetContent);
			m_btnShowDetail.setText(toHide);
		} else if (str.equals(toHide)) {
			m_targetTextView.setText(m_strTarget);
			m_btnShowDetail.setText(toShow);
		}
	}

	/**
	 * Sizes the ListView to the sum of its rows, so it shows every row without scrolling. An
	 * on-screen child's current height is used when one is available; otherwise the row is built
	 * through the adapter and measured.
	 */
	public void setListViewHeightBasedOnChildren() {
		// 获取listview的adapter
		ListAdapter listAdapter = m_listView.getAdapter();
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0;
		int footCount = m_listView.getFooterViewsCount();
		int headCount = m_listView.getHeaderViewsCount();
		int adapterCount = listAdapter.getCount();
		int childCount = m_listView.getChildCount();
		for (int i = 0; i < adapterCount; i++) {
			View listItem = null;
			// Picks the attached child for this index, with offsets for header and footer views;
			// with no children attached, listItem stays null and the row is measured instead.
			if (childCount > 0) {
				if (footCount > 0 && i >= adapterCount - footCount) {
					listItem = m_listView.getChildAt(i - adapterCount
							+ childCount);
				} else if (i >= childCount - footCount) {
					listItem = m_listView.getChildAt(i + headCount + footCount);
				} else {
					listItem = m_listView.getChildAt(i);
				}
			}

			int height = 0;
			if (listItem == null) {
				listItem = listAdapter.getView(i, null, m_listView);
				try {
					// 测量子项的宽高
					listItem.measure(0, 0);
					height = listItem.getMeasuredHeight();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			} else {
				height = listItem.getHeight();
			}
			totalHeight += height; // 统计所有子项的总高度
		}

		// Example: three rows add two divider heights plus top and bottom padding, and then 60
		// extra pixels are added.
		totalHeight = totalHeight
				+ (m_listView.getDividerHeight() * (listAdapter.getCount() - 1))
				+ m_listView.getPaddingBottom() + m_listView.getPaddingTop();
		ViewGroup.LayoutParams params = m_listView.getLayoutParams();
		params.height = totalHeight + 60;// 额外留出的高度
		m_listView.setLayoutParams(params);
	}

	void initData() {
		String realEndTime = m_planObj.getData("real_end_time");
		String endTime = m_planObj.getData("end_time");
		// 实际结束时间
		int days = (int) Helper.getToDays(realEndTime);
		if (days > 0) {
			Resources res = this.getResources();
			String str = String.format(res.getString(R.string.daystip), days);
			SpannableStringBuilder spannable = new SpannableStringBuilder(str);
			ForegroundColorSpan span = new ForegroundColorSpan(0xffff0000);
			// Colors from character 8 up to but not including the last one, so the formatted
			// daystip text must be long enough for that range or setSpan throws.
			spannable.setSpan(span, 8, str.length() - 1,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			m_daysTipView.setText(spannable);
		}
		// 显示简要描述
		m_strTarget = Helper.outToTextArea(m_planObj.getData("to_nick"));
		m_targetContent = Helper.outToTextArea(m_planObj.getData("content"));
		m_targetTextView.setText(m_strTarget);

		String endReason = m_planObj.getData("end_reason");
		// The end reason shows only when the real end differs from the planned end.
		if (!realEndTime.equals(endTime)) {
			m_endReasonTextView.setText("结束理由：" + endReason);
			m_endReasonTextView.setVisibility(View.VISIBLE);
		}

		TextView viewTitle = (TextView) this.findViewById(R.id.app_title);
		viewTitle.setText(m_planObj.getData("from_nick") + "的规划");

		int diarycount = m_diaryObj.getLength();
		if (diarycount >= 1) {
			for (int i = 0; i < diarycount; i++) {
				m_diaryList.add(m_diaryObj.getObj(i));
			}
			// Entries are appended and then ordered with Helper.SortByTime before the adapter
			// reads them.
			Collections.sort(m_diaryList, new Helper.SortByTime());
		}

		Button btNext = (Button) this.findViewById(R.id.btn_next);
		int commentCount = m_planObj.getDataInt("comment_count");
		String strComment = "评论(" + commentCount + ")";
		if (commentCount > 0) {
			SpannableStringBuilder spannable = new SpannableStringBuilder(
					strComment);
			ForegroundColorSpan span = new ForegroundColorSpan(0xffff0000);
			// Example: "评论(12)" has length 6, so span 3 to 5 colors just "12" and leaves the
			// closing bracket plain.
			spannable.setSpan(span, 3, strComment.length() - 1,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			btNext.setText(spannable);
		} else {
			btNext.setText(strComment);
		}
		btNext.setVisibility(View.VISIBLE);

		DiaryItemAdapter dia = new DiaryItemAdapter(this);
		m_listView.setAdapter(dia);

		// Flips the target text once, based on whatever glyph the button shows at this point.
		showDetail(null);

		// Runs after setAdapter because it reads the adapter to measure the rows.
		setListViewHeightBasedOnChildren();
	}

	public void doNext(View v) {
		Intent intent = new Intent(this, CommentsListActivity.class);

		intent.putExtra("jid", m_jid);
		intent.putExtra("title", Helper.outToTextArea(m_planObj.getData("to_nick")));
		startActivity(intent);
	}

	public void doBefore(View v) {
		finish();
	}

	/**
	 * The button with id btn_no sends result 0, and any other view sends 1.
	 */
	public void Sign(View v) {
		int result = 1;
		if (v.getId() == R.id.btn_no)
			result = 0;

		Intent commitPannel = new Intent(this, SignCommitActivity.class);
		commitPannel.putExtra("result", result);
		startActivity(commitPannel);
	}
}
