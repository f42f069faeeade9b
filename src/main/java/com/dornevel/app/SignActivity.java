/*
 * Shows the plan screen: a create-plan panel when Appdata reports no plan, or else a header with
 * the days left, the plan title and detail, today's sign buttons or a diary list, and a month
 * calendar. initLayout picks the panel from Appdata. initSign then chooses between the sign
 * buttons and the diary list, filling m_diaryList from the plan's "diary" JSON array when it is
 * empty and sizing the ListView to fit its rows. A BroadcastReceiver, registered in onCreate and
 * unregistered in onDestroy, reacts to diary, plan and target actions by patching m_diaryList or
 * rerunning initLayout. DiaryItemAdapter reads m_diaryList directly, so a change to the list shows
 * only after initSign sets or notifies the adapter.
 */
package com.dornevel.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dornevel.appData.Appdata;
import com.dornevel.service.SignService;
import com.dornevel.unity.Constant;
import com.dornevel.unity.Helper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignActivity extends DSTabActivity implements CalendarView.OnCellTouchListener {

	/**
	 * Holds the formatted days-left tip; initLayout colours part of it red.
	 */
	private TextView m_daysTipView; 

	// 当前计划
	private TextView m_targetTextView;
	/**
	 * Plan title and content after Helper.outToTextArea; ShowPlanDetail builds the collapsed or
	 * expanded text from these two.
	 */
	private String m_strTarget = "";
	private String m_targetContent = "";
	/**
	 * Together with m_nSign, this records today's sign; initSign treats "" with -1 as not yet
	 * signed today.
	 */
	private String m_strDiaryToday = "";
	/**
	 * Label text for the stage goal or life target, filled only in initLayout's no-plan branch.
	 */
	private String m_strCurTarget = "";
	
	private ListView m_listView;
	private Button m_btnShowDetail;

	private ImageButton m_BtNext;	
	
	private RelativeLayout m_signHasSign;	
	private RelativeLayout m_signMain;
	private RelativeLayout m_rlHead;
	private RelativeLayout m_rlCreatePlan;
	private RelativeLayout m_rlCurTarget;
	private TextView m_tvCurTarget;
	private EditText m_ETNewPlan;
	
	/**
	 * Diary entries as JSON objects with keys time, type, real_do and want_do; row 0 of the list
	 * shows index 0, and today's new entry is inserted there.
	 */
	private ArrayList<JSONObject> m_diaryList = new ArrayList<JSONObject>();
	

	/**
	 * -1 means no sign is recorded; otherwise it holds the type from the broadcast or from today's
	 * diary.
	 */
	private int m_nSign = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign);
		
		m_daysTipView = (TextView)findViewById(R.id.textViewDaysTip);
		m_targetTextView = (TextView)findViewById(R.id.targetTextView);
		m_listView = (ListView)findViewById(R.id.listViewShow);
		m_btnShowDetail = (Button)findViewById(R.id.btn_showMore);
		m_signHasSign = (RelativeLayout)findViewById(R.id.signHasSign);
		m_signMain = (RelativeLayout)findViewById(R.id.signMain);
		m_rlHead = (RelativeLayout)findViewById(R.id.rlHead);		
		m_rlCreatePlan = (RelativeLayout)findViewById(R.id.rlCreatePlan);
		m_rlCurTarget = (RelativeLayout)findViewById(R.id.rlCurTarget);		
		m_ETNewPlan = (EditText) findViewById(R.id.ETNewPlan);
		mView = (CalendarView) findViewById(R.id.calendar);
		m_tvCurTarget = (TextView)findViewById(R.id.tvCurTarget);

		m_BtNext = (ImageButton)findViewById(R.id.ibtn_next);
		m_BtNext.setImageResource(R.drawable.plan_settings);		
		m_BtNext.setContentDescription(getString(R.string.modifyPlan));

	    TextView textViewAppTitle = (TextView)findViewById(R.id.app_title);
	    String txt = String.format(getString(R.string.goHome),Appdata.getInstance().getName());	    
	    textViewAppTitle.setText(txt);	
	    
		// mView must be assigned above before the listener is set, since onTouch uses it.
		mView.setOnCellTouchListener(this);
		
		// Only these actions reach onReceive; the registration is paired with unregisterReceiver
		// in onDestroy.
		IntentFilter intentFilter = new IntentFilter();  
        intentFilter.addAction("com.dornevel.app.action.makediarysucceed");  
        intentFilter.addAction("com.dornevel.app.action.createplansucceed");
        intentFilter.addAction("com.dornevel.app.action.modifyplansucceed");
        intentFilter.addAction("com.dornevel.app.action.closeplansucceed");
        intentFilter.addAction("com.dornevel.app.action.updatetargetsucceed");
         
        registerReceiver(br, intentFilter);  	    
		
		// Runs only after every view is found, because both branches of initLayout touch them.
		initLayout();		
	    
	    // A plan text kept in Appdata is put in the edit box and submitted as if the create button
	    // were pressed; newPlan ignores its View argument, so null is passed.
	    String strBeginPlan = Appdata.getInstance().getBeginPlan();
	    if( strBeginPlan != null )
	    {
	    	m_ETNewPlan.setText(strBeginPlan);
	    	newPlan(null);
	    }
	}
	
	private BroadcastReceiver br = new BroadcastReceiver() {  
        @Override  
        public void onReceive(Context context, Intent intent) {  
            String action = intent.getAction();              
            // Builds today's entry from the extras, copies want_do from an existing entry dated
            // today (Helper.getToDays == 0), and keeps the old real_do when the new one is empty
            // or the text "null".
            if (action.equals("com.dornevel.app.action.makediarysucceed")) {
        		m_strDiaryToday = intent.getExtras().getString("real_do");
        		m_nSign = intent.getExtras().getInt("type");
        		
               JSONObject obj = new JSONObject();
    			try {
    				String realdo = intent.getExtras().getString("real_do");
    				obj.put("real_do", realdo);
    				obj.put("type", intent.getExtras().getInt("type")+"");
    	               SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    	               Date curDate = new Date(System.currentTimeMillis());// 获取当前时间  
    	               String  strTime = formatter.format(curDate);  
    				obj.put("time", strTime);
    				
    				// The text "null" is the empty marker; getView skips any field equal to it.
    				obj.put("want_do",  "null");
					int totalLength = m_diaryList.size();
					// Stays -1 when no entry for today exists; the break means only the first
					// match is replaced.
					int remove = -1;
					for (int i = 0; i < totalLength; i++) {
						JSONObject objFind = m_diaryList.get(i);
						if( Helper.getToDays(objFind.getString("time"))!=0 )
	        				continue;
	 
						obj.put("want_do", objFind.getString("want_do"));
						
						if( realdo.length()==0 || realdo.equals("null") ) {
							obj.put("real_do", objFind.getString("real_do"));
						}
						remove = i;
						break;
					}
					
					if( remove!=-1 ){
						m_diaryList.remove(remove);
					}
    			
					// Example: for the list [yesterday, today], the old today entry at index 1 is
					// removed and the new entry goes to 0, giving [newToday, yesterday].
					m_diaryList.add(0, obj);
					// m_nSign is now set, so initSign shows the list and notifies the adapter if
					// one is attached.
					initSign();
				} catch (JSONException e) {
					e.printStackTrace();
				}
               
            } else if (action.equals("com.dornevel.app.action.createplansucceed") ||
            			action.equals("com.dornevel.app.action.updatetargetsucceed") ){    
            	// A new plan or target is re-read from Appdata in full.
            	initLayout();
            } else if (action.equals("com.dornevel.app.action.modifyplansucceed")){    
            	// initLayout reloads the title and content from Appdata, and when a plan exists it
            	// already toggles the detail once, so this second toggle restores the button state
            	// with the text rebuilt.
            	m_targetContent = intent.getExtras().getString("content");
            	m_strTarget = intent.getExtras().getString("title");      
            	initLayout();
            	ShowPlanDetail();
            } else if (action.equals("com.dornevel.app.action.closeplansucceed")){  
            	// Clears the cached plan and sign state so that the next initSign reloads the
            	// diary from Appdata.
            	m_strTarget = "";
            	m_targetContent = "";
            	m_strDiaryToday = "";
            	m_nSign = -1;
            	m_diaryList.clear();
            	initLayout();
            }
        }  
    };   	
	
	public void initLayout()
	{
		// With no plan, the create panel and target box show and the header and settings button
		// hide; otherwise the header is filled from Appdata.
		if( Appdata.getInstance().hasPlan()==false )
	    {
			m_rlCreatePlan.setVisibility(View.VISIBLE);   
			m_rlHead.setVisibility(View.GONE);
			
			m_ETNewPlan.clearFocus();
			
  		    m_BtNext.setVisibility(View.GONE);
  		    
  		    // The first stage goal's title is preferred, then the master plan title; when both are
  		    // empty the target box is hidden.
  		    m_strCurTarget = Appdata.getInstance().getStagegoalValue(0, "title");
  		    if( m_strCurTarget.length()<=0 ) {
  		        m_strCurTarget = Appdata.getInstance().getMasterPlanValue("title");
  		        if( m_strCurTarget.length()>0 ) {
  		        	m_tvCurTarget.setVisibility(View.VISIBLE);  		        	
  	  		        m_strCurTarget = getString(R.string.lifetarget)+":\n    "+m_strCurTarget;
  			        m_tvCurTarget.setText(m_strCurTarget);  		        	
  	  		        m_rlCurTarget.setVisibility(View.VISIBLE);
  		        } else {
  		        	m_rlCurTarget.setVisibility(View.GONE);
  		        }
  		    } else {
	  	        // Prefixes the stage label, a newline and an indent to the goal title.
	  	        m_strCurTarget = getString(R.string.stage)+":\n    "+m_strCurTarget;
	  	        m_tvCurTarget.setText(m_strCurTarget);
	  	        m_rlCurTarget.setVisibility(View.VISIBLE);
		    }
	    }
	    else 
	    {
  		    m_BtNext.setVisibility(View.VISIBLE);
			m_rlCreatePlan.setVisibility(View.GONE);
			m_rlHead.setVisibility(View.VISIBLE);
			
		    // Formats getLeaveDays into the daystip string; the red span runs from char 8 to just
		    // before the last char, so the text must be longer than 8 chars or setSpan throws.
		    String str = String.format(this.getResources().getString(R.string.daystip),Appdata.getInstance().getLeaveDays());
			SpannableStringBuilder style=new SpannableStringBuilder(str);  
			ForegroundColorSpan span = new ForegroundColorSpan(Color.RED);  
			style.setSpan(span,8,str.length()-1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);   
			
			m_daysTipView.setText(style);    
			
			m_strTarget = Appdata.getInstance().getCurPlanName();
			// Stored values pass through Helper.outToTextArea before display, as the diary texts
			// do in getView.
			m_strTarget = Helper.outToTextArea(m_strTarget);
			m_targetContent = Appdata.getInstance().getCurPlanContent();
			m_targetContent = Helper.outToTextArea(m_targetContent);
			m_targetTextView.setText(m_strTarget);  
			
			Map<String,String> map= Appdata.getInstance().getTodayDiary();
			// Only a map with more than one entry counts as today's diary; otherwise the existing
			// m_strDiaryToday and m_nSign stay.
			if( map.size()>1 ) {
				m_strDiaryToday = map.get("real_do");
				// parseInt throws NumberFormatException if "type" is missing or not numeric.
				m_nSign = Integer.parseInt(map.get("type"));
			}
			
            // initSign runs after the sign fields are set; ShowPlanDetail flips the detail state
            // on each call.
            initSign();
            ShowPlanDetail();
	    }
	}
	
    public void showTargetDetail(View v)
    {
	    // Uses the same rule as initLayout: the stage goal screen, with its "id", when the first
	    // stage goal has a title, else the master plan screen.
	    String strCurTarget = Appdata.getInstance().getStagegoalValue(0, "title");
		if( strCurTarget.length()<=0 ) {
		    Intent intentMasterPlan = new Intent(this, MasterPlanActivity.class);
	        startActivity(intentMasterPlan);
		} else {
		    Intent intentStageGoal = new Intent(this, StageGoalActivity.class);
		    intentStageGoal.putExtra("id", Appdata.getInstance().getStagegoalValue(0, "id"));
	        startActivity(intentStageGoal);
		}

    }    
	
    public void newPlan(View v)
    {
    	// The trimmed text is converted with outToHTML and cut to MAX_PLAN_TITLE; an empty result
    	// shows a toast and stops. Helper.CreatePlan then receives the raw edit box text, not this
    	// processed copy.
    	String strPlan = m_ETNewPlan.getText().toString();
    	if( strPlan==null )  {
    		Toast.makeText(this, "规划不能为空", Toast.LENGTH_LONG).show();
    	} else {
        	strPlan = Helper.outToHTML(strPlan.trim());
        	strPlan = Helper.SmartText(strPlan,Constant.MAX_PLAN_TITLE,false);
        	if( strPlan.equals("") ) {
        		Toast.makeText(this, "规划不能为空", Toast.LENGTH_LONG).show();
        		return;
        	}
        	
	    	LayoutInflater inflater = LayoutInflater.from(this);
			Helper.CreatePlan(this, inflater, m_ETNewPlan.getText().toString());
		}
    }    
	
    
    /**
     * Sets the ListView height to the sum of its rows. A row uses the height of a child view
     * mapped to its position when one exists; otherwise it is inflated and measured.
     */
    public void setListViewHeightBasedOnChildren(){
        ListAdapter listAdapter = m_listView.getAdapter();
        if (listAdapter != null){
        	int totalHeight = 0;
        	int footCount = m_listView.getFooterViewsCount();
        	int headCount = m_listView.getHeaderViewsCount();
        	int adapterCount = listAdapter.getCount();
        	int childCount = m_listView.getChildCount();
            for (int i = 0; i < adapterCount; i++)
            {
            	View listItem = null;
            	// Example with 5 rows, 3 children and no header or footer: rows 0 to 2 use
            	// getChildAt(i), and rows 3 and 4 fall through to a null child and get measured.
            	if( childCount > 0 ) {
                	// With footers, the last footCount positions map onto the last children; for
                	// example, i = 4 of 5 with 3 children maps to child 2.
                	if( footCount > 0 && i >= adapterCount-footCount ) {
                		listItem = m_listView.getChildAt(i-adapterCount+childCount);
                	} else {
	                	if( i>=childCount-footCount ) {
	                		listItem = m_listView.getChildAt(i + headCount + footCount);
	                	} else {
	                		listItem = m_listView.getChildAt(i);
	                	}
                	}
            	}
            	int h = 0;
            	if( listItem == null) {
                    // A null convertView makes the adapter inflate a new row for measuring.
                    listItem = listAdapter.getView(i, null, m_listView);
    	    		try{
    	    			// measure(0, 0) passes an UNSPECIFIED spec, so the row reports its natural
    	    			// height.
    	    			listItem.measure(0, 0);
    	    		    h = listItem.getMeasuredHeight();
	    	    	 } catch (Throwable       e) {
	    	    		 e.printStackTrace();
	    	    	  }
            	} else {
            		h = listItem.getHeight();
            	}
    	    	  
                totalHeight += h;
            }
            // Example: 3 rows of 100 px, a 2 px divider and 10 px padding on each side give 300 +
            // 4 + 20, and adding 60 gives 384.
            totalHeight += m_listView.getDividerHeight()*(listAdapter.getCount()-1) + 
            				m_listView.getPaddingBottom() + m_listView.getPaddingTop();
            ViewGroup.LayoutParams params = m_listView.getLayoutParams();
            params.height = totalHeight+60;
            m_listView.setLayoutParams(params);
      }
    }	
	
	@Override
    public void onDestroy() {
		super.onDestroy();
		
		unregisterReceiver(br);		
    }	
	
    public void Sign(View v)
    {
    	// btn_no gives 0 and any other view gives 1; the same value goes to SignCommitActivity as
    	// "result" and to SignService as "type".
    	int result = 1;
    	if(v.getId()==R.id.btn_no) {
    		result = 0;
    	} 	
    	
		Intent commitPannel = new Intent( this, SignCommitActivity.class);
		commitPannel.putExtra("result",result);
		
		startActivity(commitPannel);
		  
	    // The service starts right away, in the same call as the commit screen, not after that
	    // screen returns.
	    Intent intent = new Intent(this, SignService.class); 
	    intent.putExtra("type", result);
	    intent.putExtra("token", Appdata.getInstance().getToken());
	    startService(intent); 	
    }
    
       
    public void showDetail(View v)
    {
    	ShowPlanDetail();
    }
    
	@Override
    public void doNext(View v)
    {		
	    // The settings button in the header opens plan editing.
	    Intent intentModifyPlan = new Intent(this, ModifyPlanActivity.class);
	    startActivity(intentModifyPlan);
    }    

    void ShowPlanDetail()
    {

		// The button's own text holds the state: "∨" expands to title, label and content, "∧"
		// collapses to the title, and any other text leaves both unchanged.
		String str = m_btnShowDetail.getText().toString();
		String toShow =  "∨";
		String toHide = "∧";
		
		if( str.equals(toShow) )
		{
			m_targetTextView.setText(m_strTarget+"\n实施方案：\n"+m_targetContent);  
			m_btnShowDetail.setText(toHide);				
		} else if( str.equals(toHide) )
		{
			m_targetTextView.setText(m_strTarget);  
			m_btnShowDetail.setText(toShow);				
		}

    }
    
    private void initSign()
    {
    	// Not signed: only the sign buttons show.
    	if( m_strDiaryToday.equals("") && m_nSign==-1 ){
	 		m_signHasSign.setVisibility(View.GONE);	
		    m_signMain.setVisibility(View.VISIBLE);
	 	}
	 	else{
	 		m_signHasSign.setVisibility(View.VISIBLE);	
		    m_signMain.setVisibility(View.GONE);
		    
	        // A filled list reuses the attached adapter; the cast assumes any adapter set on
	        // m_listView is a DiaryItemAdapter.
	        if (m_diaryList.size() > 0) {  
	            DiaryItemAdapter dia = (DiaryItemAdapter) m_listView   
	                    .getAdapter();   
	            if (dia == null) {  
	                dia = new DiaryItemAdapter(this);  
	                m_listView.setAdapter(dia);  
	            } else {  
	                dia.notifyDataSetChanged();  
	            }  
	
	        } else {  
	            
	  		    // An empty list first broadcasts showmodifybutton, then loads every diary entry
	  		    // from the plan data and sorts it with Helper.SortByTime.
	  		    Intent intent1 = new Intent("com.dornevel.app.action.showmodifybutton"); 
	  		    sendBroadcast(intent1);  	            
	  		   	   		    
	            try {  
	                JSONObject obj = Appdata.getInstance().getPlanData();  
	                JSONArray diaryArray = obj.getJSONArray("diary");  
	                int diarycount = diaryArray.length();  
	                if (diarycount >= 1) {  
	                	for( int i=0;i<diarycount;i++){  
	                		m_diaryList.add(diaryArray.getJSONObject(i));  
	                	}  
	            	    Collections.sort(m_diaryList,
	            	    		new Helper.SortByTime());                	    
	                }  
	            } catch (JSONException e) {  
	                e.printStackTrace();  
	            }        
	              
	            // A new adapter is attached after the reload, even when the JSON read failed and
	            // the list is still empty.
	            DiaryItemAdapter dia = new DiaryItemAdapter(this);  
	            m_listView.setAdapter(dia);  
	  
	        }
	 	    // Right after setAdapter the ListView may have no children yet, so the rows are then
	 	    // measured through getView.
	 	    this.setListViewHeightBasedOnChildren();    	
	 	}
    }

    /**
     * A view holder kept in each row's tag so that findViewById runs once per inflated row.
     */
    public class DiaryData {  
    	public TextView  TVday;
    	public TextView  TVmonth;
        public TextView  TVwantdo;  
        public TextView  TVrealdo;
        public Button BtnModify;	
    }  

	public class DiaryItemAdapter extends BaseAdapter {  
	    private LayoutInflater mInflater;  
	    /**
	     * Even positions use the left layout and odd positions the right; reporting 2 view types
	     * makes ListView hand back a convertView of the matching layout.
	     */
	    private final static int TYPE_LEFT = 0;  
	    private final static int TYPE_RIGHT = 1;  
	    private final static int TYPE_MAX_COUNT = 1 + TYPE_RIGHT;  
	    public DiaryItemAdapter(Context context) {  
	        this.mInflater = LayoutInflater.from(context);  
	    }  
	  
	    @Override  
	    public int getCount() {  
	        return m_diaryList.size();  
	    }  
	  
	    @Override  
	    public int getItemViewType(int position) {  
	        return position % 2 == 0 ? TYPE_LEFT : TYPE_RIGHT;  
	    }  
	  
	    @Override  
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
	     * Holds the row view so that a click reads the row's current TVrealdo text and opens
	     * SignCommitActivity with result 2 and that text as "sign".
	     */
	    public class DiaryClickListener implements View.OnClickListener {
	        private View view_;
	 
	        DiaryClickListener(View v) {
	            view_ = v;
	        }
	 
	        @Override
	        public void onClick(View v) {
	        	
        		Intent commitPannel = new Intent( SignActivity.this, SignCommitActivity.class);
        		commitPannel.putExtra("result",2);
        		commitPannel.putExtra("sign",((TextView)view_.findViewById(R.id.TVrealdo)).getText().toString());
        		startActivity(commitPannel);	        	
	        }
	    }	    
	    
	/**
	 * Clears a recycled row so that fields equal to "null" in the new entry don't show the old
	 * entry's text.
	 */
	private void reSetItem( DiaryData item )
	{
	     item.TVday.setText(null);  
	     item.TVmonth.setText(null);  
	     item.TVwantdo.setText(null);  
	     item.TVrealdo.setText(null);
		
	}
	
	@Override  
	    public View getView(final int position, View convertView, ViewGroup parent) {  
	          
	        DiaryData item = null;
	        if (convertView == null) {
	            // A fresh row is inflated from the layout that matches its view type.
	            int i = getItemViewType(position);
	            convertView = mInflater.inflate(i==TYPE_LEFT?R.layout.listview_item_diarylist_left:R.layout.listview_item_diarylist_right, null);  
	 
	            item = new DiaryData();
	            item.TVday = (TextView) convertView.findViewById(R.id.TVday);
	            item.TVmonth = (TextView) convertView.findViewById(R.id.TVmonth);
	            item.TVwantdo = (TextView) convertView.findViewById(R.id.TVwantdo);
	            item.TVrealdo = (TextView) convertView.findViewById(R.id.TVrealdo);
	            item.BtnModify = (Button) convertView.findViewById(R.id.btn_modify);
	            convertView.setTag(item);
	              
	        } else {  
	            item = (DiaryData) convertView.getTag();  
	            //重置
	            reSetItem(item);
	        }  
	          
	        try {
				JSONObject obj = m_diaryList.get(position);

				String strTime = obj.getString("time");

				// Only today's entry shows the modify button, and its listener is rebound for each
				// bind because rows are recycled.
				if( Helper.getToDays(strTime) == 0 )
				{
	    			 item.BtnModify.setVisibility(View.VISIBLE);
	                 item.BtnModify.setOnClickListener(new DiaryClickListener(convertView));
				}
				else
					item.BtnModify.setVisibility(View.GONE);
				
                 // Assumes the "yyyy-MM-dd" form written by the receiver: chars 8 and 9 are the
                 // day, chars 5 and 6 the month.
                 item.TVday.setText(strTime.substring(8, 10));
 				Resources res =SignActivity.this.getResources();
 				// Type "0" gets the fail background; the background is set on every bind since
 				// recycled rows carry the last one.
 				if( obj.getString("type").equals("0") )
 					convertView.setBackgroundDrawable(res.getDrawable(R.drawable.bg_item_diarylist_fail));
 				else
 					convertView.setBackgroundDrawable(res.getDrawable(R.drawable.bg_item_diarylist));
                                                    	
                 item.TVmonth.setText(strTime.substring(5, 7)+"月");

				String realdo = obj.getString("real_do");
				String wantdo = obj.getString("want_do");

				if( !realdo.equals("null") )
	                 item.TVrealdo.setText(Helper.outToTextArea(realdo));
				
				if( !wantdo.equals("null") )
					item.TVwantdo.setText(Helper.outToTextArea(wantdo));
				
			} catch (JSONException e) {
				// A JSONException leaves the row with only the fields set before the failing key.
				e.printStackTrace();
			}
	          

	          
	        return convertView;  
	    }  
	}	
	  


	/**
	 * Bounds of the last picked cell, given to the calendar's click decoration.
	 */
	private Rect ecBounds;
	private CalendarView mView = null;
	/**
	 * Used by onTouch to post its month toast to this thread's queue.
	 */
	private Handler mHandler = new Handler();

	
	@Override
	public void onTouch(Cell cell) {
		
		// The date-pick branch depends on the action of the intent that launched this activity.
		Intent intent = getIntent();  
		String action = intent.getAction(); 
		
		// gray cells belong to the previous month, light gray ones to the next
		if(cell.mPaint.getColor()==Color.GRAY)
		{
			mView.previousMonth();
		}
		else if(cell.mPaint.getColor()==Color.LTGRAY){
			mView.nextMonth();
		}else if( action.equals(Intent.ACTION_PICK)   
		        || action.equals(Intent.ACTION_GET_CONTENT) ){ 
			// The picked year, month and day are put in extras, the picked cell is marked through
			// mDecoraClick and the calendar is redrawn.
			Intent ret  = new Intent();
			ret.putExtra("year", mView.getYear());
			ret.putExtra("month", mView.getMonth());
			ret.putExtra("day", cell.getDayOfMonth());
			ecBounds = cell.getBound();
			mView.getDate();
			mView.mDecoraClick.setBounds(ecBounds);
			mView.invalidate();
	
			Toast.makeText(SignActivity.this, mView.getYear()+"-"+mView.getMonth()+"-"+cell.getDayOfMonth()
					, Toast.LENGTH_LONG).show();
			return;
		}
		
		
		// Any other tap toasts the month name and year currently shown.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(SignActivity.this,
						DateUtils.getMonthString( mView.getMonth(),DateUtils.LENGTH_LONG )+" "+mView.getYear()
						, Toast.LENGTH_SHORT).show();
				
			}});
		
	}	  
}
