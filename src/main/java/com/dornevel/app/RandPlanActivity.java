/*
 * Shows a list of plans fetched from the server, which the user can refresh at random or filter by
 * a search tag, and opens a plan's detail page when a row is tapped. Loading starts only when the
 * action broadcast arrives; doNext and search set m_url and m_tag and then send it. The receiver
 * posts to m_url, stores the reply's data array in m_planList and calls initData. The inner
 * adapter reads m_planList directly, so replacing that field and notifying the adapter is enough
 * to redraw the rows.
 */
package com.dornevel.app;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dornevel.appData.Appdata;
import com.dornevel.unity.Helper;
import com.dornevel.unity.HttpUtilService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RandPlanActivity extends DSActivity
{
	private ListView mListView;
	Resources mRes; 
	private ImageButton m_BtNext;
	private EditText m_etSearch;
	
	/**
	 * Holds the last successful reply's data array; it is null until the first load succeeds, and
	 * both the adapter and the click handler index into it by row position.
	 */
	private Helper.SmartJSONArray m_planList;
	/**
	 * Server path for the next load: the random list by default, or the search path after a
	 * non-empty search.
	 */
	private String m_url;
	/**
	 * Search tag sent as the tag parameter only when it is non-empty; doNext clears it.
	 */
	private String m_tag;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		m_planList = null;
		m_url = "";
		m_tag = "";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rand_plan_list);
		
		mListView = (ListView) findViewById(R.id.listViewShow);
		mListView.setDividerHeight(0);
		mRes = getResources();
		
		m_BtNext = (ImageButton)findViewById(R.id.ibtn_next);
		m_BtNext.setImageResource(R.drawable.refresh);
		m_BtNext.setContentDescription("刷新");
		m_BtNext.setVisibility(View.VISIBLE);
		m_etSearch = (EditText)findViewById(R.id.etSearch);
		
		TextView v=(TextView)findViewById(R.id.app_title);
		v.setText(R.string.planrand);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override 
            public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
                Intent intent = new Intent(RandPlanActivity.this, PlanDetailActivity.class);
	 			// The adapter's getItem returns null, so the row's jid is read from m_planList by
	 			// position instead.
	 			intent.putExtra("jid", m_planList.getData(position, "jid"));
	 			startActivity(intent);
            }   
        });
		m_url = "/api/plan/get_rand_list";
			
		mListView.setFadingEdgeLength(0);
		   
		// the list is (re)loaded whenever this broadcast arrives
		IntentFilter intentFilter = new IntentFilter();  
        intentFilter.addAction("com.dornevel.app.action.getrandplanlist");  
        // Paired with unregisterReceiver in onDestroy; the receiver stays registered for the
        // activity's whole lifetime.
        registerReceiver(br, intentFilter);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();	
		unregisterReceiver(br);
	}
	
	private BroadcastReceiver br = new BroadcastReceiver() {  
		  
        @Override  
        public void onReceive(Context context, Intent intent) {  
              
            String action = intent.getAction();  
            if(action.equals("com.dornevel.app.action.getrandplanlist")){
            	final ProgressDialog progressDialog;
        		// The dialog is created non-cancelable and then made cancelable, so the user can
        		// close it while the request is still running.
        		progressDialog = ProgressDialog.show(RandPlanActivity.this, null, "亲，稍等片刻哦...", true, false);
        		progressDialog.setCancelable(true);
        		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        		
        		HttpUtilService httpService = new HttpUtilService(Appdata.getInstance().getToken());
        		Map<String, String> params = new HashMap<String, String>();
        		if(m_tag.length() > 0)
        			params.put("tag", m_tag);
        		httpService.AsynPost(new HttpUtilService.CallbackListener () {
        			@Override
        			public void callback(String result) {
        				// Dismissed before parsing, so the dialog closes on success, on a server
        				// error code and on a parse failure alike.
        				progressDialog.dismiss();
        				try {
        					JSONObject obj = new JSONObject(result);
        					int code = obj.getInt("code");
        					if(code == 1){
        						// A code of 1 means success; the old list is replaced whole, not
        						// appended to.
        						m_planList = new Helper.SmartJSONArray(obj.getJSONArray("data"));
        						initData();
        						Toast ta = Toast.makeText(RandPlanActivity.this, "取到了" + m_planList.getLength() + "结果哦", Toast.LENGTH_LONG);
        						ta.show();
        					} else{
        						Toast ta = Toast.makeText(RandPlanActivity.this, "获取列表失败：" + code, Toast.LENGTH_LONG);
        						ta.show();
        					}
        				} catch (JSONException e) {
        					e.printStackTrace();
        					// When the reply is not valid JSON, the raw reply text is shown to the
        					// user.
        					Toast toast = Toast.makeText(RandPlanActivity.this, result, Toast.LENGTH_LONG);
        					toast.show(); 
        				}
        			}
        		}, m_url, params);
            }
        }  
    };  
	
	@Override
	public void doNext(View v){
		// A refresh drops any search tag and goes back to the random list.
		m_tag = "";
		m_url = "/api/plan/get_rand_list";
		Intent intent = new Intent("com.dornevel.app.action.getrandplanlist");  
        sendBroadcast(intent); 
	}
	
	public void search(View v){
		String str = m_etSearch.getText().toString();
		// The trimmed text is stored in m_tag even when it is empty, so an empty search also
		// clears the previous tag.
		m_tag = str.trim();	//search
		if( m_tag.length() <= 0){
			Toast.makeText(this, "输入不能为空", Toast.LENGTH_LONG).show();
		}else{
			m_url = "/api/plan/search";
			Intent intent = new Intent("com.dornevel.app.action.getrandplanlist");  
	        sendBroadcast(intent);
	        Helper.HideIME(getWindow(), this);
		}
	}
	
	public void searchMore(View v){
		Intent it = new Intent(RandPlanActivity.this, BrowserActivity.class);
		// With no tag set, a fixed default query is used and also stored back in m_tag.
		if(m_tag.length() <= 0)
			m_tag = "大学生有规划";
		it.putExtra("url", "http://search.yunyun.com/Search.php?refl=naozho_0_1_0_0&q=" + Uri.encode(m_tag));
		startActivity(it);
	}
	
	private void initData(){
		// The first successful load creates and attaches the adapter; later loads only notify it,
		// because it reads the newly assigned m_planList.
		PlanItemAdapter pad = (PlanItemAdapter)mListView.getAdapter();
		if(pad == null){
			pad = new PlanItemAdapter(this);
			mListView.setAdapter(pad);
		}else
			pad.notifyDataSetChanged();
	}
		
	//---------------------------
	//--------adapter class--------
	//---------------------------
	public class PlanData
	{
		public TextView TVtitle;		//标题
		public TextView TVtime; //开始时间
		public TextView TVKeepDays;
		public TextView TVEndTime;
		public TextView TVcomment;
		public TextView TVcontent;
		public RatingBar RBexcute;						//执行情况
	}
	
	public class PlanItemAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		
		public PlanItemAdapter(Context context){
			this.mInflater = LayoutInflater.from(context);		
		}

		@Override
		public int getCount() {
			// Row count is the current reply's array length.
			return m_planList.getLength();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PlanData item = null;
			// Views are inflated once per recycled row; their child views are cached in a PlanData
			// tag so that scrolling skips the findViewById calls.
			if (convertView == null){
				item = new PlanData();
				convertView = mInflater.inflate(R.layout.listview_item_randplanlist, null);

				item.TVtitle = (TextView) convertView.findViewById(R.id.title);
				item.TVtime = (TextView) convertView.findViewById(R.id.time);
				item.TVKeepDays = (TextView) convertView.findViewById(R.id.diffTime);
				item.TVEndTime = (TextView) convertView.findViewById(R.id.endTime);
				item.TVcomment = (TextView) convertView.findViewById(R.id.comment_count);
				item.RBexcute = (RatingBar) convertView.findViewById(R.id.rBExcute);
				
				convertView.setTag(item);
			}else{
				 item = (PlanData)convertView.getTag();
			}
			String title = m_planList.getData(position, "title");
			item.TVtitle.setText(Helper.SmartText(Helper.outToTextArea(title), 15, true));
			
			String strBeginTime = m_planList.getData(position, "begin_time");
			String strEndTime = m_planList.getData(position, "real_end_time");
			// Expects dates with a yyyy-MM-dd prefix: characters 5–6 give the month and 8–9 the
			// day, so each date becomes month and day only.
			String begintime =  String.format("%s月%s日",strBeginTime.substring(5, 7), strBeginTime.substring(8, 10));
			String endtime =  String.format("%s月%s日结束",strEndTime.substring(5, 7), strEndTime.substring(8, 10));
			item.TVtime.setText(begintime);
			item.TVEndTime.setText(endtime);
			// The keepdays string resource is used as a format pattern, filled with the day count
			// between the begin and real end times.
			item.TVKeepDays.setText(String.format(getText(R.string.keepdays).toString(), Helper.getDiffDays(strBeginTime, strEndTime)));
			item.TVcomment.setText(m_planList.getData(position, "comment_count"));
			// Start time is shown green when the planned end_time equals real_end_time, and red
			// otherwise.
			if (m_planList.getData(position, "end_time").equals(strEndTime))
				item.TVtime.setTextColor(mRes.getColor(R.color.green));
			else
				item.TVtime.setTextColor(mRes.getColor(R.color.rednormal));
			
			return convertView;
		}

	}
}
