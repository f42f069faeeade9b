/*
 * Shows the comments on one item, chosen by the "jid" extra, and lets the user post a new comment
 * or a reply. Loading and posting both go through this activity's own broadcast receiver. onCreate
 * and the pull-to-refresh listener broadcast the load action, and comment() broadcasts the post
 * action. The receiver then builds the request and posts it asynchronously. Each loaded page is
 * appended to m_commentList, and a newly posted comment is put at its front; CommentItemAdapter
 * renders that list directly. A long press records a row's id and text, and the context menu
 * copies them into the reply area, whose visibility decides whether the next post is a reply.
 */
package com.dornevel.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dornevel.appData.Appdata;
import com.dornevel.ctl.PullToRefreshListView;
import com.dornevel.unity.Constant;
import com.dornevel.unity.Helper;
import com.dornevel.unity.HttpUtilService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentsListActivity extends Activity {

	/**
	 * Item id read from the "jid" extra; it is sent as "jid" when loading and as "id" when
	 * posting.
	 */
	private String m_jid = "0";
	/**
	 * Filled by the long-press listener and read by the context menu; while it is still empty the
	 * menu item does nothing.
	 */
	private String m_replyCommentID = "";
	private String m_replyCommentContent = "";

	/**
	 * Overwritten by every broadcast the receiver handles: true for a load, false for a post. It
	 * also chooses the endpoint.
	 */
	private boolean m_bcomments = false;
	/**
	 * Next page to request. It starts at 1 and is incremented before each refresh; -1 means the
	 * last load returned nothing, which stops further requests.
	 */
	private int m_nPage = 1;

	/**
	 * Holds every loaded page plus the comments posted here; the adapter reads it directly, so
	 * changes must be followed by notifyDataSetChanged.
	 */
	private ArrayList<JSONObject> m_commentList = new ArrayList<JSONObject>();
	private Helper.SmartJSONArray m_commentObj = null;

	private EditText m_ETReply;
	private LinearLayout m_ReplyArea;
	private TextView m_TVReply;
	private TextView m_TVid;
	private PullToRefreshListView m_listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Custom title features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.comments);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);

		this.m_listView = (PullToRefreshListView) this
				.findViewById(R.id.listViewShow);

		this.m_ETReply = (EditText) findViewById(R.id.editTextComment);
		this.m_ETReply.setFilters(Helper.getInputFilter(Constant.MAX_COMMENT));

		this.m_ReplyArea = (LinearLayout) findViewById(R.id.ReplyArea);
		this.m_TVReply = (TextView) m_ReplyArea.findViewById(R.id.TVReply);

		this.m_TVid = (TextView) findViewById(R.id.TVid);

		Button btnBefore = (Button) findViewById(R.id.btn_before);
		btnBefore.setText(R.string.back);
		btnBefore.setVisibility(View.VISIBLE);

		Intent intentFrom = getIntent();
		Bundle bd = intentFrom.getExtras();
		// Assumes the starting intent carries extras, including "jid" and "title".
		this.m_jid = bd.getString("jid");

		TextView viewTitle = (TextView) findViewById(R.id.app_title);
		// Title is the item's title, shortened to 10 characters by SmartText, in quotes and
		// followed by a fixed suffix.
		viewTitle.setText("\""
				+ Helper.SmartText(bd.getString("title"), 10, true) + "\""
				+ "的评论");

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.dornevel.app.action.getplancomments");
		intentFilter.addAction("com.dornevel.app.action.getplandocomment");
		// Registered before the first broadcast below so the receiver catches the initial page-1
		// load.
		this.registerReceiver(br, intentFilter);

		Intent intent = new Intent("com.dornevel.app.action.getplancomments");
		sendBroadcast(intent);

		this.onLongClickListView();

		m_listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				// Example: after pages 1 and 2 are loaded, a pull asks for page 3. If page 3 comes
				// back empty, m_nPage becomes -1, and later pulls only show a toast.
				if (CommentsListActivity.this.m_nPage != -1) {
					CommentsListActivity.this.m_nPage++;
					Intent intent = new Intent(
							"com.dornevel.app.action.getplancomments");
					sendBroadcast(intent);
				} else {
					Toast ta = Toast.makeText(CommentsListActivity.this,
							"没有更多了", Toast.LENGTH_LONG);
					ta.show();
					// No request is made here, so the refresh header must be closed explicitly.
					m_listView.onRefreshComplete();
				}
			}
		});
	}

	/**
	 * Handles both actions. It shows a spinner, builds the parameters from the current UI state,
	 * and posts to the endpoint picked by m_bcomments.
	 */
	private BroadcastReceiver br = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Copied into a final local because the field can be overwritten by another broadcast
			// before this request's response arrives.
			final boolean bcomments = CommentsListActivity.this.m_bcomments = action
					.equals("com.dornevel.app.action.getplancomments");

			boolean cdocomment = action
					.equals("com.dornevel.app.action.getplandocomment");

			if (!CommentsListActivity.this.m_bcomments && !cdocomment)
				return;

			final ProgressDialog progressDialog = ProgressDialog
					.show(CommentsListActivity.this, null, "亲，稍等片刻哦...",
							true, false);
			progressDialog.setCancelable(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

			// The input is read at broadcast time, untrimmed; the emptiness check happened earlier
			// in comment().
			String strETReply = m_ETReply.getText().toString();

			// The spinner stays up only while m_nPage <= 1 (including -1). Later pages rely on the
			// pull-to-refresh header, and the callback applies the same test so it dismisses only
			// once.
			if (CommentsListActivity.this.m_nPage > 1)
				progressDialog.dismiss();

			HttpUtilService httpService = new HttpUtilService(Appdata
					.getInstance().getToken());
			Map<String, String> params = new HashMap<String, String>();
			if (CommentsListActivity.this.m_bcomments) {
				params.put("jid", CommentsListActivity.this.m_jid);
				params.put("page",
						String.valueOf(CommentsListActivity.this.m_nPage));
			} else {
				// Posts send the item id under "id" and the literal string "null" as the title.
				params.put("id", CommentsListActivity.this.m_jid);
				params.put("title", "null");

				// For a reply, the label and typed text are joined with a colon, for example "X"
				// and "hi" become "X:hi". The replied comment's id from the hidden TVid goes under
				// "reply". Content is converted by outToHTML and capped at MAX_COMMENT.
				if (CommentsListActivity.this.m_ReplyArea.getVisibility() == View.VISIBLE) {
					String strReply = m_TVReply.getText().toString()
							+ ":" + strETReply;

					params.put("reply", m_TVid.getText().toString());
					params.put(
							"content",
							Helper.SmartText(Helper.outToHTML(strReply), Constant.MAX_COMMENT,
									false));
				} else
					params.put(
							"content",
							Helper.SmartText(Helper.outToHTML(strETReply), Constant.MAX_COMMENT,
									false));
			}
			// The endpoint is chosen from m_bcomments at send time, while the callback branches on
			// the captured bcomments.
			httpService
					.AsynPost(
							new HttpUtilService.CallbackListener() {
								@Override
								public void callback(String result) {
									if (CommentsListActivity.this.m_nPage <= 1)
										progressDialog.dismiss();
									try {
										Toast ta;
										JSONObject obj = new JSONObject(result);

										int code = obj.getInt("code");
										if (code == 1) {
											String strTip = "获取成功";

											// A successful load appends the page via initData. An
											// empty page marks the end by setting m_nPage to -1.
											if (bcomments) {
												CommentsListActivity.this.m_commentObj = new Helper.SmartJSONArray(
														obj.getJSONArray("data"));
												CommentsListActivity.this
														.initData();
												if (CommentsListActivity.this.m_commentObj
														.getLength() == 0) {
													CommentsListActivity.this.m_nPage = -1;
													strTip = "没有更多了";
												}
												ta = Toast
														.makeText(
																CommentsListActivity.this,
																strTip,
																Toast.LENGTH_LONG);
											} else {
												// On a successful post, "data" is either the string
												// "false" or the new comment object; only an object
												// is inserted into the list.
												if (!obj.getString("data")
														.equals("false")) {
													CommentsListActivity.this
															.addCommentItem(obj
																	.getJSONObject("data"));
												}
												// Hides the reply area so the next post is an
												// ordinary comment again.
												if (CommentsListActivity.this.m_ReplyArea
														.getVisibility() == View.VISIBLE)
													CommentsListActivity.this.m_ReplyArea
															.setVisibility(View.GONE);
												ta = Toast
														.makeText(
																CommentsListActivity.this,
																"评论成功",
																Toast.LENGTH_LONG);
											}
											ta.show();
										} else {
											// A non-1 code is shown to the user along with the
											// code number.
											if (bcomments)
												ta = Toast.makeText(
														CommentsListActivity.this,
														"获取失败：" + code,
														Toast.LENGTH_LONG);
											else
												ta = Toast.makeText(
														CommentsListActivity.this,
														"评论失败：" + code,
														Toast.LENGTH_LONG);

											ta.show();
										}
									} catch (JSONException e) {
										// A response that is not JSON with an int "code" is shown
										// raw as a toast.
										e.printStackTrace();

										Toast toast = Toast.makeText(
												CommentsListActivity.this,
												result, Toast.LENGTH_LONG);
										toast.show();
									}

									// Runs on every path so the pull-to-refresh header never stays
									// open.
									CommentsListActivity.this.m_listView
											.onRefreshComplete();
								}
							},
							CommentsListActivity.this.m_bcomments ? "/api/plan/get_comment"
									: "/api/plan/comment", params);
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		unregisterReceiver(br);
	}

	/**
	 * Trims only for the emptiness check. The receiver reads the field again when it builds the
	 * request.
	 */
	public void comment(View v) {
		String strETReply = this.m_ETReply.getText().toString();
		if (null != strETReply)
			strETReply = strETReply.trim();
		if ((null == strETReply) || (strETReply.length() == 0)) {
			Toast ta = Toast.makeText(this, "输入内容不能空", Toast.LENGTH_LONG);

			ta.show();
		} else {
			Intent intent = new Intent(
					"com.dornevel.app.action.getplandocomment");
			sendBroadcast(intent);
		}
	}

	/**
	 * The recognizer's results are handled in onActivityResult under request code 1234.
	 */
	public void voice(View v) {
		Helper.beginVoice(this, "亲，说出你的评价吧");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Inserts the first recognized phrase at the cursor, or appends it when the cursor is
		// unset or at the end. Example: text "abc" with the cursor at 1 and phrase "x" gives
		// "axbc".
		if ((requestCode == 1234) && (resultCode == RESULT_OK)) {
			ArrayList<String> matches = data
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (matches.size() > 0) {
				int index = this.m_ETReply.getSelectionStart();
				Editable edit = this.m_ETReply.getEditableText();
				if ((index < 0) || (index >= edit.length()))
					edit.append(matches.get(0));
				else
					edit.insert(index, matches.get(0));
			} else {
				Toast ta = Toast.makeText(this, "亲，木有找到匹配结果",
						Toast.LENGTH_LONG);

				ta.show();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void doBefore(View v) {
		// Hides the keyboard before finishing so it does not remain over the previous screen.
		Helper.HideIME(getWindow(), this);
		finish();
	}

	public void hideReply(View v) {
		m_ReplyArea.setVisibility(View.GONE);
	}

	/**
	 * The long-click listener records the row, and the registration lets the same long press open
	 * the context menu.
	 */
	void onLongClickListView() {
		m_listView.setOnItemLongClickListener(itemLongClick);
		registerForContextMenu(this.m_listView);
	}

	/**
	 * Reads the hidden comment id, the name and the content from the pressed row. It builds a
	 * reply label with the content shortened to 100 characters.
	 */
	AdapterView.OnItemLongClickListener itemLongClick = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long rowid) {
			TextView cid = (TextView) view.findViewById(R.id.TVcid);
			CommentsListActivity.this.m_replyCommentID = cid.getText()
					.toString();

			TextView replycontent = (TextView) view
					.findViewById(R.id.TVcontent);
			TextView replyname = (TextView) view.findViewById(R.id.TVname);

			CommentsListActivity.this.m_replyCommentContent = "回复@"
					+ replyname.getText() + " \""
					+ Helper.SmartText(replycontent.getText().toString(), 100, true)
					+ "\"";

			// Returning false leaves the event unconsumed, so the context menu still opens.
			return false;
		}
	};

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.add(0, 0, 0, "回复评论");
	}

	public boolean onContextItemSelected(MenuItem aItem) {
		boolean ret;
		switch (aItem.getItemId()) {
		case 0:
			// Fills the reply area only if a row's id was recorded by the long press.
			if (!m_replyCommentID.equals("")) {
				this.m_ReplyArea.setVisibility(View.VISIBLE);

				this.m_TVReply.setText(this.m_replyCommentContent);
				this.m_TVid.setText(this.m_replyCommentID);
			}
			ret = true;
			break;
		default:
			ret = false;
		}

		return ret;
	}

	class SortByTime implements Comparator<JSONObject> {
		SortByTime() {
		}

		/**
		 * Returns 1 when getDiffDays is negative and 0 otherwise, including when "time" is
		 * missing.
		 */
		public int compare(JSONObject a, JSONObject b) {
			try {
				if (Helper.getDiffDays(a.getString("time"), b.getString("time")) < 0) {
					return 1;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return 0;
		}
	}

	/**
	 * Appends the latest page and re-sorts the whole list. It then installs a new adapter on every
	 * load. It must run before addCommentItem, which expects an adapter to be set.
	 */
	void initData() {
		int commentcount = this.m_commentObj.getLength();
		if (commentcount >= 1) {
			for (int i = 0; i < commentcount; i++) {
				this.m_commentList.add(this.m_commentObj.getObj(i));
			}

			// Sorts all accumulated comments with Helper.SortByTime, not only the new page.
			Collections.sort(this.m_commentList, new Helper.SortByTime());
		}

		CommentItemAdapter adapter = new CommentItemAdapter(this);
		this.m_listView.setAdapter(adapter);

		Helper.HideIME(this.getWindow(), this);
	}

	/**
	 * Copies "user_name" into "from_nick" because getView reads "from_nick". It then clears the
	 * input and shows the new comment first.
	 */
	void addCommentItem(JSONObject objCommentItem) {
		try {
			objCommentItem.put("from_nick", objCommentItem.getString("user_name"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		this.m_ETReply.setText("");

		// On an empty list both branches leave the item as the only entry.
		if (this.m_commentList.size() > 0) {
			this.m_commentList.add(0, objCommentItem);
		} else {
			this.m_commentList.add(objCommentItem);
		}

		// The list view's adapter is expected to be a HeaderViewListAdapter wrapping the one set
		// in initData; the cast fails otherwise.
		HeaderViewListAdapter ha = (HeaderViewListAdapter) this.m_listView
				.getAdapter();
		CommentItemAdapter adp = (CommentItemAdapter) ha.getWrappedAdapter();
		adp.notifyDataSetChanged();

		Helper.HideIME(this.getWindow(), this);
	}

	/**
	 * View holder kept in each row's tag so getView skips repeated findViewById calls.
	 */
	public class CommentData {
		public TextView TVname;
		public TextView TVtime;
		public TextView TVcontent;
		public TextView TVcid;
	}

	public class CommentItemAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public Map<String, Object> getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public CommentItemAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return CommentsListActivity.this.m_commentList.size();
		}

		/**
		 * The returned layout id is also the resource getConvertView inflates.
		 */
		public int getItemViewType(int position) {
			return R.layout.listview_item_comment;
		}

		/**
		 * Inflates a new row and caches its four TextViews in the tag.
		 */
		public View getConvertView(int i) {
			View convertView = this.mInflater.inflate(getItemViewType(i), null);

			CommentsListActivity.CommentData item = new CommentsListActivity.CommentData();
			item.TVname = ((TextView) convertView.findViewById(R.id.TVname));
			item.TVtime = ((TextView) convertView.findViewById(R.id.TVtime));
			item.TVcontent = ((TextView) convertView
					.findViewById(R.id.TVcontent));
			item.TVcid = ((TextView) convertView.findViewById(R.id.TVcid));

			convertView.setTag(item);

			return convertView;
		}

		/**
		 * Reuses convertView when given. Fields are filled in the order time, content, nick and
		 * id; a missing key is logged, and the remaining fields keep their previous text.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (null == convertView) {
				convertView = getConvertView(position);
			}
			CommentsListActivity.CommentData item = (CommentsListActivity.CommentData) convertView
					.getTag();
			try {
				JSONObject obj = CommentsListActivity.this.m_commentList
						.get(position);
				String strTime = obj.getString("time");

				item.TVtime.setText(strTime);

				item.TVcontent
						.setText(Helper.outToTextArea(obj.getString("content")));

				String nick = obj.getString("from_nick");
				item.TVname.setText(nick);

				String cID = obj.getString("id");
				// Stored in the hidden TVcid, which the long-press listener reads back.
				item.TVcid.setText(cID);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}

}
