/*
 * Shows one list that mixes a master-plan entry, a fixed "add stage goal" placeholder, stage goals
 * and execution plans, each a JSONObject tagged under obj_style with 1, 2 or 3. A "getplanlist"
 * broadcast starts a POST to /api/user/get_plan_list. The reply is stored in the Appdata singleton
 * and flattened by initListData into m_allDataObject, which SortLifeList orders. PlanItemAdapter
 * reads m_allDataObject directly on every redraw, so the other broadcasts patch that list in place
 * and then call initData to refresh the view. The receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.dornevel.app;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dornevel.appData.Appdata;
import com.dornevel.unity.Constant;
import com.dornevel.unity.Helper;
import com.dornevel.unity.HttpUtilService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlanListActivity extends DSActivity {

	/**
	 * Key added to every list entry to mark its kind; the three values below are the cases
	 * switched on for clicks, view types, sorting and updates.
	 */
	private static final String OBJ_STYLE="obj_style";
    private static final int MASTER_PLAN_OBJ=1;//人生规划
    private static final int STAGE_GOAL_OBJ=2;//阶段目标
    private static final int PLAN_OBJ=3;//执行方案

	private ListView mListView;
	/**
	 * Flattened list model, where index 0 holds the master plan and index 1 the placeholder stage
	 * goal. It may be null before the first load, which getCount treats as an empty list.
	 */
	private ArrayList<JSONObject> m_allDataObject;
	Resources mRes;
	ImageButton m_btnCareerTest;
	ImageButton m_btnMyCareer;
	
    /**
     * Handles the five actions registered in onCreate; each branch changes m_allDataObject or
     * Appdata and then redraws through initData.
     */
    private BroadcastReceiver br = new BroadcastReceiver() { 
    	@Override 
    	public void onReceive(Context context, Intent intent) { 
    		String action = intent.getAction(); 
            if(action.equals("com.dornevel.app.action.getplanlist")){
				final ProgressDialog progressDialog;
				// The spinner is dismissed first thing in the callback, so it closes whether the
				// reply parses or not.
				progressDialog =  ProgressDialog.show(PlanListActivity.this, null, "亲，稍等片刻哦...", true, false);
				progressDialog.setCancelable(true);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				HttpUtilService httpService = new HttpUtilService(Appdata.getInstance().getToken());
				Map<String, String> params = new HashMap<String, String>();
				// Requests from offset 0 only; no further offsets are fetched here.
				params.put("offset", "0");
				httpService.AsynPost(new HttpUtilService.CallbackListener() {	
					
					@Override
					public void callback(String result) {		
						progressDialog.dismiss();
						try {
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");
							if(code == 1){
								// Both fields are read as strings first, only to test whether they
								// carry usable data before parsing them as an array or object.
								String strStagegoal = (obj.getString("stagegoal")).toLowerCase();
								String strMasterplan = (obj.getString("masterplan")).toLowerCase();
								// Values of three characters or fewer, such as "[]", are skipped,
								// as are the words false and null; in those cases Appdata keeps
								// its previous value.
								if(strStagegoal.length()>3 && !(strStagegoal.equals("false"))
								&& !(strStagegoal.equals("null"))){
									Appdata.getInstance().setStagegoalData(obj.getJSONArray("stagegoal"));
								}
								if(strMasterplan.length()>3 && !(strMasterplan.equals("false"))
								&& !(strMasterplan.equals("null"))){
									Appdata.getInstance().setMasterPlan(obj.getJSONObject("masterplan"));
								}
								Appdata.getInstance().setPlanListData(obj.getJSONArray("data"));
	
								// Clearing the list makes initListData take its rebuild branch
								// with fresh head entries; without this the new entries would be
								// appended to the old ones and duplicated.
								m_allDataObject = null;
								// Reads the data back from Appdata, so a master plan or stage goal
								// list skipped above falls back to whatever Appdata held before.
								initListData(Appdata.getInstance().getMasterPlan(),Appdata.getInstance().getPlanListData(),Appdata.getInstance().getStagegoal());
							    initData();
								Toast ta = Toast.makeText(PlanListActivity.this, "获取人生历程列表成功", Toast.LENGTH_LONG);
								ta.show();
							}else{
								Toast ta = Toast.makeText(PlanListActivity.this, "获取人生历程列表失败："+code, Toast.LENGTH_LONG);
								ta.show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// On a parse error the raw response text is shown as the toast.
							Toast toast = Toast.makeText(PlanListActivity.this,result, Toast.LENGTH_LONG);
							toast.show();
						}
					}
					},"/api/user/get_plan_list", params);
            } else if(action.equals("com.dornevel.app.action.modifymasterplansucceed")){
            	Bundle bd = intent.getExtras();
            	if(bd != null){
            		// bModify true means an existing master plan was edited, so only title and
            		// create_time of entry 0 change. False means a new one was created, and it
            		// replaces entry 0 wholesale.
            		if(bd.getBoolean("bModify")){
            			updatePlan(MASTER_PLAN_OBJ,bd.getString("title"),bd.getString("create_time"));
            			// Tells other screens that a target changed; this is sent only for edits,
            			// not for creations.
            			Intent intentTemp = new Intent("com.dornevel.app.action.updatetargetsucceed");
            			sendBroadcast(intentTemp);
            		} else{
            			// Rebuilds the entry from the intent extras and tags it, since
            			// updateCreatePlan dispatches on obj_style.
            			JSONObject obj = new JSONObject();
                		try {
                			obj.put("title", bd.getString("title"));
    						obj.put("type", bd.getString("type"));
    						obj.put("content", bd.getString("content"));
    						obj.put("create_time", bd.getString("create_time"));
    						obj.put(OBJ_STYLE, MASTER_PLAN_OBJ);
    						Appdata.getInstance().setMasterPlan(obj);
    						updateCreatePlan(obj);
    					} catch (JSONException e) {
    						e.printStackTrace();
    					}
            		}
            		// The redraw runs only when extras were present; without extras nothing
            		// changed.
            		initData();
            	}
            } else if(action.equals("com.dornevel.app.action.modifystagegoalsucceed")){
            	Bundle bd = intent.getExtras();
            	if(bd != null){
            		// An edit changes the title of the stage goal whose id matches. A creation
            		// inserts a new entry at index 2, right after the head entries, without
            		// re-sorting.
            		if(bd.getBoolean("bModify")){
            			updatePlan(STAGE_GOAL_OBJ,bd.getString("title"),bd.getString("id"));
            			Intent intentTemp = new Intent("com.dornevel.app.action.updatetargetsucceed");
            			sendBroadcast(intentTemp);
            		} else {
            			JSONObject obj = new JSONObject();
                		try {
                			obj.put("id", bd.getString("id"));
                			obj.put("title", bd.getString("title"));
    						obj.put("type", bd.getString("type"));
    						obj.put("content", bd.getString("content"));
    						obj.put("start_time", bd.getString("start_time"));
    						obj.put("end_time", bd.getString("end_time"));
    						obj.put(OBJ_STYLE, STAGE_GOAL_OBJ);
    						// The new entry is handed both to Appdata and to the displayed list.
    						Appdata.getInstance().addStagegoalData(obj);
    						updateCreatePlan(obj);
    					} catch (JSONException e) {
    						e.printStackTrace();
    					}
            			
            		}
            	}
        		// Unlike the master plan branch, this redraw runs even when the intent has no
        		// extras.
        		initData();
            } else if(action.equals("com.dornevel.app.action.createplansucceed")){
            	Bundle bd = intent.getExtras();
            	try {
            		// The created plan arrives as a JSON string under "obj"; it is appended and
            		// the whole list is re-sorted through initListData.
            		JSONObject obj = new JSONObject(bd.getString("obj"));
            		obj.put(OBJ_STYLE, PLAN_OBJ);
            		updateCreatePlan(obj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
	    		initData();
            }else if(action.equals("com.dornevel.app.action.modifyplansucceed")){
	    		initData();
            	Bundle bd = intent.getExtras();
            	// Plans are matched by id from index 2 onward, and only their title changes.
            	updatePlan(PLAN_OBJ,bd.getString("title"),bd.getString("id"));
            }
        } 
    }; 
    
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_plan_list);
		mRes = getResources();
		mListView = (ListView) this.findViewById(R.id.listViewShow);
	    //去掉分割线   
		mListView.setDividerHeight(0);   
		//这个是去除拉到顶部或者最后时的阴影   
		mListView.setFadingEdgeLength(0);
		// Dispatches on the tag of the clicked entry; the click position indexes m_allDataObject
		// directly, just as getView does.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override  
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {  
				try {
					JSONObject objCur = m_allDataObject.get(position);
					final int objType = objCur.getInt(OBJ_STYLE);
					switch (objType) {
					case MASTER_PLAN_OBJ:
						// With no master plan yet, tapping the entry opens the editor in create
						// mode instead of the detail screen.
						if(Appdata.getInstance().hasMasterPlan()){
							Intent intentMasterPlan = new Intent(PlanListActivity.this, MasterPlanActivity.class);
							startActivity(intentMasterPlan);
						} else{
							Intent intentMasterPlan = new Intent(PlanListActivity.this, ModifyMasterPlanActivity.class);
							intentMasterPlan.putExtra("bModify", false);
							startActivity(intentMasterPlan);
						}
						break;
					case STAGE_GOAL_OBJ:
						// After sorting, position 1 is the placeholder, so it opens the editor in
						// create mode; real stage goals open their detail screen by id.
						if(1==position){
							Intent intentStageGoal = new Intent(PlanListActivity.this, ModifyStageGoalActivity.class);
							intentStageGoal.putExtra("bModify", false);
							startActivity(intentStageGoal);
						} else{
							Intent intentStageGoal = new Intent(PlanListActivity.this, StageGoalActivity.class);
							intentStageGoal.putExtra("id", objCur.getString("id"));
							startActivity(intentStageGoal);
						}
						break;
					// Plans open their detail screen by their "jid" value; getAllDataValue yields
					// an empty string if the key is missing.
					default:
	    	            Intent intent = new Intent(PlanListActivity.this,PlanDetailActivity.class);
	    	            intent.putExtra("jid", getAllDataValue(position, "jid"));
	    	            startActivity(intent);
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}});
		m_btnCareerTest = (ImageButton) findViewById(R.id.ibtn_before);
		m_btnMyCareer = (ImageButton) findViewById(R.id.ibtn_next);
		m_btnCareerTest.setImageResource(R.drawable.career_test);
		m_btnMyCareer.setImageResource(R.drawable.my_career);
		m_btnCareerTest.setContentDescription("职业测试");
		m_btnMyCareer.setContentDescription(getString(R.string.careerGuide));
		m_btnCareerTest.setVisibility(View.VISIBLE);
		m_btnMyCareer.setVisibility(View.VISIBLE);
		
		TextView title = (TextView) findViewById(R.id.app_title);
		title.setText(R.string.planlist);
        IntentFilter intentFilter = new IntentFilter(); 
        intentFilter.addAction("com.dornevel.app.action.getplanlist"); 
        intentFilter.addAction("com.dornevel.app.action.modifystagegoalsucceed"); 
        intentFilter.addAction("com.dornevel.app.action.modifymasterplansucceed"); 
        intentFilter.addAction("com.dornevel.app.action.createplansucceed"); 
        intentFilter.addAction("com.dornevel.app.action.modifyplansucceed"); 
        // Registered for the lifetime of the activity and paired with unregisterReceiver in
        // onDestroy.
        registerReceiver(br, intentFilter);
	}
	
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	unregisterReceiver(br);
    }

	@Override
	public void doBefore(View v) {
		// Opens the career test page in BrowserActivity with the session token as the last path
		// segment; doNext does the same for the career guide page.
		Intent intent = new Intent(this,BrowserActivity.class );
		intent.putExtra("url","https://planner.example/api/do_career_test/"+Appdata.getInstance().getToken());
		startActivity(intent);        
	}
	@Override
	public void doNext(View v) {
		Intent intent = new Intent(this,BrowserActivity.class );
		intent.putExtra("url","https://planner.example/api/do_career_guide/"+Appdata.getInstance().getToken());
    	startActivity(intent);        
	}

	/**
	 * View holders kept in each row's tag. MasterPlanData extends StageGoalData, so it carries the
	 * title, both panels and a date field.
	 */
	public class BaseData{
		public TextView TVtitle;
	}
	public class MasterPlanData extends StageGoalData{
		public TextView TVDate;
	}
	public class StageGoalData extends BaseData{
		public LinearLayout LLnormalPannel;
		public LinearLayout LLtipsPannel;
	}
	public class PlanData extends BaseData{

	}

	/**
	 * Creates and attaches the adapter on the first call and afterwards only notifies it, since
	 * the adapter reads m_allDataObject live and needs no data passed in.
	 */
	private void initData()
	{
		PlanItemAdapter pad = (PlanItemAdapter) mListView.getAdapter();
		if (pad == null) {
			pad = new PlanItemAdapter(this);
			mListView.setAdapter(pad);
		} else {
			pad.notifyDataSetChanged();
		}
	}
	public class PlanItemAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public PlanItemAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		/**
		 * Three row layouts, matching the three values returned by getItemViewType.
		 */
		@Override
		public int getViewTypeCount() {  
			return 3;  
		}  

		@Override
		public int getCount() {
			return ((null == m_allDataObject)?0:m_allDataObject.size());
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}

		/**
		 * Maps tags 1, 2 and 3 to view types 0, 1 and 2, and any other tag to 2 like a plan.
		 * ListView recycles a row only into another row of the same type, which keeps the holder
		 * casts in getView valid.
		 */
		@Override
		public int getItemViewType(int position) {
			try {
				JSONObject objCur = m_allDataObject.get(position);
				final int objType = objCur.getInt(OBJ_STYLE);
				switch (objType) {
				case MASTER_PLAN_OBJ:
					return 0;
				case STAGE_GOAL_OBJ:
					return 1;
				default:
					return 2;
				}	
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Reached when the tag is missing; BaseAdapter returns 0 here, the master plan type.
			return super.getItemViewType(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid unneccessary calls
			// to findViewById() on each row.
			try {
				JSONObject objCur = m_allDataObject.get(position);
				final int objType = objCur.getInt(OBJ_STYLE);
				// Inflates a row and caches its holder only for fresh rows; recycled rows already
				// carry a holder of the same type.
				if (convertView == null) {
					switch (objType) {
					case MASTER_PLAN_OBJ:
						final MasterPlanData itemMasterplan = new MasterPlanData();
						convertView = mInflater.inflate(R.layout.listview_item_master_plan, parent, false);
						itemMasterplan.TVtitle = (TextView) convertView.findViewById(R.id.title);
						itemMasterplan.TVDate = (TextView) convertView.findViewById(R.id.date);
						itemMasterplan.LLnormalPannel = (LinearLayout) convertView
								.findViewById(R.id.normalPannel);
						itemMasterplan.LLtipsPannel = (LinearLayout) convertView
								.findViewById(R.id.tipsPannel);
						convertView.setTag(itemMasterplan);
						break;
					case STAGE_GOAL_OBJ:
						final StageGoalData itemStagegoal = new StageGoalData();
						convertView = mInflater.inflate(R.layout.listview_item_stage_goal, parent, false);
						itemStagegoal.TVtitle = (TextView) convertView.findViewById(R.id.title);
						itemStagegoal.LLnormalPannel = (LinearLayout) convertView
								.findViewById(R.id.normalPannel);
						itemStagegoal.LLtipsPannel = (LinearLayout) convertView
								.findViewById(R.id.tipsPannel);
						convertView.setTag(itemStagegoal);
						break;
					default:
						final PlanData itemPlan = new PlanData();
						convertView = mInflater.inflate(R.layout.listview_item_planlist, parent, false);
						itemPlan.TVtitle = (TextView) convertView.findViewById(R.id.title);
						convertView.setTag(itemPlan);
						
						break;
					}
				}
				switch (objType) {
				case MASTER_PLAN_OBJ:
					final MasterPlanData itemMasterplan = (MasterPlanData) convertView.getTag();
					String strMasterTitle = Appdata.getInstance().getMasterPlanValue("title");
					// A title of at most one character counts as no master plan, and the row shows
					// the tips panel instead of the title and date.
					if(strMasterTitle.length()>1){
						itemMasterplan.TVtitle.setText(strMasterTitle);
						// Shows only the first 10 characters of create_time, so the value needs at
						// least that many.
						itemMasterplan.TVDate.setText(Appdata.getInstance().getMasterPlanValue("create_time").substring(0, 10));
						itemMasterplan.LLnormalPannel.setVisibility(View.VISIBLE);
						itemMasterplan.LLtipsPannel.setVisibility(View.GONE);	
					}else{
						itemMasterplan.LLnormalPannel.setVisibility(View.GONE);
						itemMasterplan.LLtipsPannel.setVisibility(View.VISIBLE);								
					}
					break;
				case STAGE_GOAL_OBJ:
					StageGoalData itemStagegoal = (StageGoalData) convertView.getTag();
					// Uses the same position test as the click listener: row 1 is the placeholder
					// and shows the tips panel.
					if(1==position){
						itemStagegoal.LLnormalPannel.setVisibility(View.GONE);
						itemStagegoal.LLtipsPannel.setVisibility(View.VISIBLE);
					} else{
						String stageTitle = getAllDataValue(position,"title");
						itemStagegoal.TVtitle.setText(stageTitle);
						itemStagegoal.LLnormalPannel.setVisibility(View.VISIBLE);
						itemStagegoal.LLtipsPannel.setVisibility(View.GONE);
					}
					break;
				default:
					PlanData itemPlan = (PlanData) convertView.getTag();
					itemPlan.TVtitle.setText(getAllDataValue(position,"title"));
					break;
				}				
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return convertView;
		}
	}

	/**
	 * Applies an edit to an entry already shown. The master plan is patched directly at index 0,
	 * while stage goals and plans are searched by id. The extra argument is create_time for the
	 * master plan and the id otherwise.
	 */
	private void updatePlan(int objtype,String title,String extra)
	{
		switch (objtype) {
		case MASTER_PLAN_OBJ:
			try {
				JSONObject objMaster = m_allDataObject.get(0);
				objMaster.put("title", title);
				objMaster.put("create_time", extra);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case STAGE_GOAL_OBJ:
		case PLAN_OBJ:
			updateTitle(objtype, title, extra);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Inserts a newly created entry according to its tag. A master plan replaces index 0, a plan
	 * is appended and the list re-sorted, and a stage goal is placed at index 2 without sorting.
	 */
	private void updateCreatePlan(JSONObject objCreate)
	{
		try {
			final int objType=objCreate.getInt(OBJ_STYLE);
			switch (objType) {
			case MASTER_PLAN_OBJ:
				m_allDataObject.set(0,objCreate);
				break;
			case PLAN_OBJ:
				// Because m_allDataObject is already set, initListData skips the head entries and
				// only appends this one plan before sorting.
				initListData(null,new JSONArray().put(objCreate),new JSONArray());
				break;
			case STAGE_GOAL_OBJ:
				JSONObject objCur;
				ArrayList<JSONObject> aAll = new ArrayList<JSONObject>();
				int total=m_allDataObject.size();
				for (int i = 0; i < total; i++) {
					// Compares the loop index with the constant 2, so the new goal lands just
					// before the old index 2; for example [M, add, P1, S1] becomes [M, add, new,
					// P1, S1].
					if(STAGE_GOAL_OBJ==i){
						aAll.add(objCreate);
					}
					objCur = m_allDataObject.get(i);
					aAll.add(objCur);
				}
				// list holds only the fixed head entries, so append after them
				if(total <= 2){
					aAll.add(objCreate);
				}
				// Replaces the field with a new list; the adapter reads the field on each call, so
				// it sees the new list after initData.
				m_allDataObject=aAll;
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Starts at index 2 to skip the master plan and the placeholder. It updates only the first
	 * entry whose tag and id both match, and skips entries that lack either key.
	 */
	private void updateTitle(int objType,String title,String id) {
		JSONObject obj;
		int total=m_allDataObject.size();
		for (int i = 2; i < total; i++) {
			try {
				obj = m_allDataObject.get(i);
				if(obj.getInt(OBJ_STYLE)==objType){
					if(obj.getString("id").equals(id)){
						obj.put("title", title);
						break;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Builds the list on first use and appends to it otherwise. When m_allDataObject is null, null
	 * arguments become empty values and the two head entries are created. Every plan and stage
	 * goal is then tagged and appended, and the whole list is sorted.
	 */
	private void initListData(JSONObject objMasterPlan,JSONArray objPlanlist,JSONArray objStagegoal){
		int i;
		if(null == m_allDataObject){
			if(null == objMasterPlan){
				objMasterPlan=new JSONObject();
			}
			if(null == objPlanlist){
				objPlanlist=new JSONArray();
			}
			if(null == objStagegoal){
				objStagegoal=new JSONArray();
			}
			// The placeholder has only the tag and no end_time, which is how SortLifeList tells it
			// apart from real stage goals.
			JSONObject objAddStagegoal = new JSONObject();
			try {
				objMasterPlan.put(OBJ_STYLE, MASTER_PLAN_OBJ);
				objAddStagegoal.put(OBJ_STYLE, STAGE_GOAL_OBJ);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			m_allDataObject = new ArrayList<JSONObject>();
			m_allDataObject.add(objMasterPlan);
			m_allDataObject.add(objAddStagegoal);
		}
		// When the list already exists, the arrays are used as given, so callers on that path pass
		// non-null arrays.
		final int planlistLength=objPlanlist.length();
		final int stagegoalLength=objStagegoal.length();
		for (i = 0; i < planlistLength; i++) {
			try {
				JSONObject objplan = objPlanlist.getJSONObject(i);
				objplan.put(OBJ_STYLE, PLAN_OBJ);
				
				m_allDataObject.add(objplan);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		for (i = 0; i < stagegoalLength; i++) {
			try {
				JSONObject objStage = objStagegoal.getJSONObject(i);
				objStage.put(OBJ_STYLE, STAGE_GOAL_OBJ);
				
				m_allDataObject.add(objStage);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Sorting puts the master plan first and the placeholder second, and orders the rest by
		// time.
		Collections.sort(m_allDataObject,new SortLifeList());
	}
	/**
	 * Returns an empty string when the list is null or the key is absent, and logs the position in
	 * the second case.
	 */
	private  String getAllDataValue(int position,String key){
		if (null == m_allDataObject) {
			return "";
		} else {
			try {
				return m_allDataObject.get(position).getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
				Log.i("getAllDataValue", "position:"+position);
			}
			return "";
		}
	}
	/**
	 * Puts the master plan first, then the placeholder stage goal, then stage goals and plans
	 * interleaved by time. Stage goals are compared with each other by end_time and plans by
	 * real_end_time, both in descending order. A plan and a stage goal are ordered by where the
	 * plan's real_end_time falls against the goal's start_time and end_time.
	 */
	public static class SortLifeList implements Comparator<JSONObject> {
		@Override
		public int compare(JSONObject o1, JSONObject o2) {
			try {
				final int o1Type = o1.getInt(OBJ_STYLE);
				final int o2Type = o2.getInt(OBJ_STYLE);
				switch (o1Type) {
				case MASTER_PLAN_OBJ://不论o2是何类型，人生规划始终占第0位
					if(MASTER_PLAN_OBJ==o2Type)//两者都为人生规划
						return 0;
					else
						return -1;
				case STAGE_GOAL_OBJ:
					if(MASTER_PLAN_OBJ==o2Type)//阶段目标-人生规划
						return 1;
					else if(PLAN_OBJ==o2Type){//阶段目标-执行方案
						if(!o1.has("end_time"))//无阶段目标的前提下，排序必为"(无关)阶段目标-方案"
							return -1;
						
						final String beginTime=o1.getString("start_time");
						final String endTime=o1.getString("end_time");
						final String strCurTime=o2.getString("real_end_time");
						// Helper.isBetweenDay places the plan's real_end_time against the goal's
						// range; BEFORE or IN puts the stage goal first, and any other result puts
						// the plan first.
						int range = Helper.isBetweenDay(strCurTime, beginTime, endTime);
						if(Constant.Range.BEFORE==range || Constant.Range.IN==range){//2:表示执行方案在阶段目标之前,0:表示执行方案为当前阶段目标
							return -1;
						}else{
							return 1;
						}
					} else if(STAGE_GOAL_OBJ==o2Type){//阶段目标-阶段目标
						if(!o1.has("end_time") && o2.has("end_time"))   // 任何阶段目标都在初始添加目标之后-升序
							return -1;
						else if ((o1.has("end_time") && !o2.has("end_time"))) // 任何阶段目标都在初始添加目标之后-升序
							return 1;
						else if ((!o1.has("end_time")) && (!o2.has("end_time"))) { // 必为初始添加目标
							return 0;
						} else{
							// 目标-降序
							return o2.getString("end_time").compareTo(o1.getString("end_time"));
						}
					}
				case PLAN_OBJ:
					if(MASTER_PLAN_OBJ==o2Type){//方案-人生规划
						return 1;
					} else if(PLAN_OBJ==o2Type){//方案-方案，时间大的在前(降序)
						// Times are compared as strings, so descending order matches time order
						// only if all values share the same zero-padded format; stage goal
						// end_time values are compared the same way.
						return o2.getString("real_end_time").compareTo(o1.getString("real_end_time"));
					} else if(STAGE_GOAL_OBJ==o2Type){//方案-阶段目标
						if(!o2.has("end_time"))//无阶段目标的前提下，排序必为"(无关)阶段目标-方案"
							return 1;
						final String beginTime=o2.getString("start_time");
						final String endTime=o2.getString("end_time");
						final String strCurTime=o1.getString("real_end_time");
						// Mirrors the stage goal case with the signs flipped, so compare(a, b) and
						// compare(b, a) give opposite results.
						int range = Helper.isBetweenDay(strCurTime, beginTime, endTime);
						if(Constant.Range.BEFORE==range || Constant.Range.IN==range){//2:表示执行方案在阶段目标之前,0:表示执行方案为当前阶段目标
							return 1;
						}else{
							return -1;
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Reached on a missing key or an unmatched tag, in which case the pair compares as
			// equal.
			return 0;
		}
	}

}
