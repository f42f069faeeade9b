/*
 * Shows the settings tab with two measured lists: plain navigation entries and three reminder
 * rows, each row holding a time or file button and a checkbox. Values come from a preferences map
 * loaded once in onCreate. A row edit updates that map, writes the key through Appdata and, for
 * the two time rows, reschedules an alarm through Helper. Time edits pass through a
 * TimePickerDialog and updateTime; file edits pass through FilePickerActivity and
 * onActivityResult. Shared fields remember which row was opened so the callbacks can find it. A
 * receiver registered in onCreate and removed in onDestroy marks the account as bound when its
 * action arrives.
 */
package com.dornevel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.dornevel.appData.Appdata;
import com.dornevel.ctl.DSListView;
import com.dornevel.service.MusicService;
import com.dornevel.unity.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SettingActivity extends DSTabActivity
{
	private DSListView m_listViewNormal;
	private DSListView m_listViewSetting;
	/**
	 * Preferences read once in onCreate; the adapters draw rows from it, and edits put new values
	 * into it as well as writing them through Appdata, so rows redrawn later show the change.
	 */
	private Map<String, String> m_localdata;
	
	private List<Integer> m_normalItemData;
	private List<Integer> m_settingItemData;
	private Button m_btnBind;
	
	/**
	 * Row whose time button was last pressed: 0 is wake-up, 1 is sign. It stays -1 until a press,
	 * and updateTime then writes no preference.
	 */
	private int m_curSetPosition = -1;
	
	private static final int REQUEST_PICK_FILE = 1;
	
	private String m_filePath;
	
	/**
	 * Row view of the file button that opened the picker. onActivityResult reads its button, so it
	 * must be set before the result comes back.
	 */
	private View m_vFile;

	/**
	 * Time passed between the button listener, the time picker and updateTime.
	 */
	private int mHour;
	private int mMinute;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tab_setting);
		
		// Must run before the adapters are set, because SettingItemAdapter.getView reads this map
		// for every row.
		m_localdata = Appdata.getInstance().ReadSharedPreferences(false);
		
		m_listViewNormal = (DSListView)findViewById(R.id.listViewNormal);
		m_listViewSetting = (DSListView)findViewById(R.id.listViewSetting);

		m_normalItemData = getListNormalData();
		m_settingItemData = getListSettingData();
		
		m_btnBind = (Button)findViewById(R.id.btnBindQQ);
		
		m_listViewNormal.setAdapter(new NormalItemAdapter(this));
		m_listViewNormal.setOnItemClickListener(m_itemListNormalListener);
		
		m_listViewSetting.setAdapter(new SettingItemAdapter(this));
		m_listViewSetting.setOnItemClickListener(m_itemListSettingListener);
		
		// Runs after both adapters are set; the method casts the adapter and builds each row to
		// measure it.
		setListViewHeightBasedOnChildren(m_listViewSetting);
		setListViewHeightBasedOnChildren(m_listViewNormal);
		
		TextView tvTitle = (TextView)findViewById(R.id.app_title);
		tvTitle.setText(R.string.setting);
		
		initData();
		
		// Paired with unregisterReceiver in onDestroy; unregistering a receiver that was never
		// registered throws, so both calls must stay in step.
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("com.dornevel.app.action.bindqqsucceed");
		registerReceiver(br, iFilter);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(br);
	}
	
	private void initData()
	{
		String openid = Appdata.getInstance().getValue("openid");
		
		// The id counts as unbound when it is empty or the text "null"; any other value disables
		// the button.
		if(openid.length() == 0 || openid.equals("null"))
		{
			m_btnBind.setText(R.string.bindTip);
		}
		else
		{
			m_btnBind.setText(R.string.hasBindTip);
			m_btnBind.setEnabled(false);
		}
	}
	
	/**
	 * Order matters: the normal list click handler switches on these positions, 0 guide to 4
	 * search.
	 */
	private List<Integer> getListNormalData()
	{
		List<Integer> data = new ArrayList<Integer>();

		data.add(R.string.careerGuide);
		data.add(R.string.feedback);
		data.add(R.string.aboutUs);
		data.add(R.string.gotoOffice);
		data.add(R.string.gotoSearch);
		
		return data;
	}

	/**
	 * Positions here are fixed: getView and the listeners treat 0 as wake-up, 1 as sign and 2 as
	 * music.
	 */
	private List<Integer> getListSettingData()
	{
		List<Integer> data = new ArrayList<Integer>();

		data.add(R.string.backup);
		data.add(R.string.signDream);
		data.add(R.string.music);
		
		return data;
	}

	/**
	 * Each item is a string resource id, and getItemId returns the position, which the click
	 * listener then uses as its switch value.
	 */
	public class NormalItemAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		
		public NormalItemAdapter(Context context)
		{
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount()
		{
			return m_normalItemData.size();
		}

		@Override
		public Integer getItem(int position)
		{
			return m_normalItemData.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		public int getLayout()
		{
			return R.layout.listview_item_setting; 
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			int layout_item = getLayout();
			
			NormalItemData item = null;
			// Reuses the holder stored in the view's tag when a row is recycled, so findViewById
			// runs only when the row is first inflated.
			if(convertView == null)
			{
				item = new NormalItemData();
				convertView = mInflater.inflate(layout_item, null);

				item.TVtitle = (TextView)convertView.findViewById(R.id.TVtitle);
				
				convertView.setTag(item); 
			}
			else
			{
				item = (NormalItemData)convertView.getTag();

				item.TVtitle.setText(null);
			}
			
			item.TVtitle.setText(getItem(position));
			
			return convertView;
		}
	}
	
	public class NormalItemData
	{
		public TextView TVtitle;
	}

	
	/**
	 * Shares the inflater and getItemId of the parent but reads m_settingItemData and a layout
	 * with a button and a checkbox.
	 */
	public class SettingItemAdapter extends NormalItemAdapter
	{
		/**
		 * Holds the holder of the row built last. The click listeners compare against its button
		 * id, which matches every row's because all rows inflate the same layout.
		 */
		private SettingItemData m_item;
		private View m_v;

		public SettingItemAdapter(Context context)
		{
			super(context);
		}

		@Override
		public int getCount()
		{
			return m_settingItemData.size();
		}

		@Override
		public Integer getItem(int position)
		{
			return m_settingItemData.get(position);
		}
		
		@Override
		public int getLayout()
		{
			return R.layout.listview_item_setting_notice; 
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			int layout_item = getLayout();
			
			m_item = null;
			if(convertView == null)
			{
				m_item = new SettingItemData();
				convertView = super.mInflater.inflate(layout_item, null);

				m_item.TVtitle = (TextView)convertView.findViewById(R.id.TVtitle);
				m_item.btnTime = (Button)convertView.findViewById(R.id.btnTime); 
				m_item.CBNotice = (CheckBox)convertView.findViewById(R.id.CBNotice);
				
				convertView.setTag(m_item); 
			}
			else
			{
				m_item = (SettingItemData)convertView.getTag();

				m_item.TVtitle.setText(null);
				m_item.btnTime.setText(null);
				m_item.CBNotice.setText(null);
			}
			
			m_item.TVtitle.setText(getItem(position));
			
			switch(position)
			{
				case 0:
					String playweakup = m_localdata.get("playweakup");
					// The checkbox is on when the stored value is "1" or empty, so it starts on;
					// the sign row turns on only for "1".
					m_item.CBNotice.setChecked(playweakup.equals("1") || playweakup.equals(""));

					String tw = m_localdata.get("weakuptime");
					// An empty stored time shows the default 07:00; any other value is shown as
					// stored, followed by the arrow suffix.
					if(tw.length() == 0)
						m_item.btnTime.setText("07:00   ∨");
					else
						m_item.btnTime.setText(tw + "   ∨");
				break;
				case 1:
					String ts = m_localdata.get("signtime");
					String playsign = m_localdata.get("playsign");
					m_item.CBNotice.setChecked(playsign.equals("1"));

					if(ts.length() == 0)
						m_item.btnTime.setText("22:30   ∨");
					else
						m_item.btnTime.setText(ts + "   ∨");
				break;
				case 2:
					String custommusic = m_localdata.get("custommusic");
					m_item.CBNotice.setChecked(custommusic.equals("1") || custommusic.length() == 0);
					
					// The stored music path is passed through Helper.RSmartText with 15 and true
					// before display; an empty result shows the placeholder text.
					String mn = Helper.RSmartText(m_localdata.get("musicname"), 15, true);
					
					if(mn.length() == 0)
						m_item.btnTime.setText("无   ∨");
					else
						m_item.btnTime.setText(mn + "   ∨");
				break;
			}
			
			// Listeners are set again on every bind, so a recycled view always carries the
			// position it now shows.
			if(position == 2)
				m_item.btnTime.setOnClickListener(new lvButtonFile(convertView));
			else
				m_item.btnTime.setOnClickListener(new lvButtonListener(convertView, position));
			m_item.CBNotice.setOnCheckedChangeListener((new cbListener(convertView, position)));
			
			return convertView;
		}
		
		class lvButtonListener implements View.OnClickListener
		{
			private View v_;
			private int pos_;
			
			lvButtonListener(View v, int pos)
			{
				v_ = v;
				pos_ = pos;
			}
			
			@Override
			public void onClick(View v)
			{
				int vid = v.getId();
				if(vid == m_item.btnTime.getId())
				{
					// Records the row and its view before the dialog opens; updateTime reads both
					// after the user confirms.
					m_curSetPosition = pos_;
					m_v = v_;
					if(m_curSetPosition == 0)
					{
						// The stored text is parsed with fallback 7:00 for wake-up or 22:30 for
						// sign, matching the defaults the row shows.
						Helper.SmartTime st = new Helper.SmartTime(m_localdata.get("weakuptime"), 7, 0);
						
						Log.i("------------------", m_localdata.get("weakuptime"));
						mHour = st.mHour;
						mMinute = st.mMinute;
						Log.i("----------------:", mHour + ":" + mMinute);
					}
					else
					{
						Helper.SmartTime st = new Helper.SmartTime(m_localdata.get("signtime"), 22, 30);
						
						Log.i("------------------", m_localdata.get("signtime"));
						mHour = st.mHour;
						mMinute = st.mMinute;
						Log.i("----------------:", mHour + ":" + mMinute);
					}
					
					// The final true gives a 24-hour picker; the result reaches mTimeSetListener.
					TimePickerDialog td = new TimePickerDialog(SettingActivity.this, mTimeSetListener, mHour, mMinute, true);
					td.show();
				}
			}
		}
		
		/**
		 * Builds "HH:MM" with Helper.pad and stores it under the key of the row recorded in
		 * m_curSetPosition. It then schedules alarm 1 for wake-up or alarm 2 for sign, passing
		 * false as the last argument. The button in m_v is updated in every case.
		 */
		public void updateTime()
		{
			String t = Helper.pad(mHour) + ":" + Helper.pad(mMinute);
			
			if(m_curSetPosition == 0)
			{
				m_localdata.put("weakuptime", t);
				// The new text is parsed again so the alarm gets the same hour and minute that
				// were just saved.
				Helper.SmartTime st = new Helper.SmartTime(t, 7, 0);
				
				Appdata.getInstance().WriteSharedPreferencesForKey("weakuptime", t);
				Helper.setAlarm(SettingActivity.this, st.mHour, st.mMinute, true, true, 1, false);
			}
			else if(m_curSetPosition == 1)
			{
				m_localdata.put("signtime", t);
				Appdata.getInstance().WriteSharedPreferencesForKey("signtime", t);
				Helper.SmartTime st = new Helper.SmartTime(t, 22, 30);
				Helper.setAlarm(SettingActivity.this, st.mHour, st.mMinute, true, true, 2, false);
			}
			
			Button btn = (Button)m_v.findViewById(R.id.btnTime);
			btn.setText(t + "   ∨");
		}

		private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener()
		{
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute)
			{
				mHour = hourOfDay;
				mMinute = minute;
				updateTime();
			}
		};
		
		/**
		 * Saves the checkbox state as "1" or "0" under the row's key. For the two time rows it
		 * also calls setAlarm with isChecked, reading the time back from the button text.
		 */
		class cbListener implements CompoundButton.OnCheckedChangeListener
		{
			private View v_;
			private int position_;

			cbListener(View v, int position)
			{
				v_ = v;
				position_ = position;
			}
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				Button btnTime = (Button)v_.findViewById(R.id.btnTime);
				
				// The text still carries the arrow suffix; SmartTime gets it as is, along with the
				// row's default hour and minute.
				String strTime = btnTime.getText().toString();
				if(position_ == 2)
				{
					Appdata.getInstance().WriteSharedPreferencesForKey(
							"custommusic", isChecked ? "1" : "0");
					
					String s = isChecked ? "开启了自定义闹钟提示" : "关闭了自定义闹钟提示";
					
					Toast ta = Toast.makeText(SettingActivity.this, s, Toast.LENGTH_SHORT);
					ta.show();
				}
				else if(position_ == 0)
				{
					Helper.SmartTime st = new Helper.SmartTime(strTime, 7, 0);
					Appdata.getInstance().WriteSharedPreferencesForKey(
							"playweakup", isChecked ? "1" : "0");
					Helper.setAlarm(SettingActivity.this, st.mHour, st.mMinute, true, true, 1, isChecked);
				}
				else
				{
					Helper.SmartTime st = new Helper.SmartTime(strTime, 22, 30);
					Appdata.getInstance().WriteSharedPreferencesForKey(
							"playsign", isChecked ? "1" : "0");
					Helper.setAlarm(SettingActivity.this, st.mHour, st.mMinute, true, true, 2, isChecked);
				}
			}
		}
		
		/**
		 * Opens the file picker for the music row; the chosen path returns through
		 * onActivityResult with REQUEST_PICK_FILE.
		 */
		class lvButtonFile implements View.OnClickListener
		{
			private View v_;

			lvButtonFile(View v)
			{
				v_ = v;
			}
			
			@Override
			public void onClick(View v)
			{
				int vid = v.getId();
				if(vid == m_item.btnTime.getId())
				{
					m_vFile = v_;
					Intent ifile = new Intent(SettingActivity.this, FilePickerActivity.class);
					SettingActivity.this.startActivityForResult(ifile, REQUEST_PICK_FILE);
				}
			}
		}
	}

	public class SettingItemData
	{
		public TextView TVtitle;
		public Button btnTime;
		public CheckBox CBNotice;
	}
	
	/**
	 * Row presses in the reminder list do nothing; only the button and the checkbox inside each
	 * row respond.
	 */
	private AdapterView.OnItemClickListener m_itemListSettingListener =
		new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{

			}
		};
		
	private AdapterView.OnItemClickListener m_itemListNormalListener =
		new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The id equals the position because getItemId returns the position, so these
				// cases follow the order built in getListNormalData.
				switch((int)id)
				{
					case 0:
					Intent itGuide = new Intent(SettingActivity.this, GuideActivity.class);
					SettingActivity.this.startActivity(itGuide);
					break;
					case 1:
					Intent intentf = new Intent(SettingActivity.this, FeedbackActivity.class);
					SettingActivity.this.startActivity(intentf);
					break;
					case 2:
					Intent intenta = new Intent(SettingActivity.this, AboutActivity.class);
					SettingActivity.this.startActivity(intenta);
					break;
					case 3:
					// Both browser entries pass the page to BrowserActivity through the "url"
					// extra.
					Intent it = new Intent(SettingActivity.this, BrowserActivity.class);
					it.putExtra("url", "http://www.planner-home.example");
					SettingActivity.this.startActivity(it);
					break;
					case 4:
					Intent itsearch = new Intent(SettingActivity.this, BrowserActivity.class);
					itsearch.putExtra("url", "http://search.yunyun.com/Search.php?refl="
							+"naozho"+"_0_1_0_0&q=大学生有规划");
					SettingActivity.this.startActivity(itsearch);
					break;
				}
			}
		};

	/**
	 * Sums the height of every row plus the dividers between them and sets that as the list's
	 * height, so the full list shows without scrolling. For example, three rows of 60 px with 1 px
	 * dividers give 180 + 2 × 1 = 182.
	 */
	public void setListViewHeightBasedOnChildren(DSListView listView)
	{
		// The cast works for both lists because SettingItemAdapter extends NormalItemAdapter.
		NormalItemAdapter listAdapter = (NormalItemAdapter)listView.getAdapter();
		
		if(listAdapter == null)
			return;
		
		int totalHeight = 0;
		for (int i = 0; i < listAdapter.getCount(); i++)
		{
			// Passing null builds a new row, so the reminder adapter also attaches fresh listeners
			// and moves m_item to this throwaway row.
			View listItem = listAdapter.getView(i, null, listView);
			if (listItem != null) 
			{
				// Zero specs are MeasureSpec.UNSPECIFIED, so each row reports its natural height.
				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();
			} 
			else
			{
				Toast ta = Toast.makeText(this, "亲，出了点小差错：", Toast.LENGTH_LONG);
				ta.show();
			}
		}
		
		// Expand it to wrap_content
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		// This cast needs the list's parent to use margin-aware layout params; a 10 px margin is
		// then set on all four sides.
		ViewGroup.MarginLayoutParams mParams = (ViewGroup.MarginLayoutParams) params;   
		mParams.setMargins(10, 10, 10, 10); 
		listView.setLayoutParams(params);
	}
	
	public void modifyInfo(View v)
	{
		//修改个人信息
		Intent intent = new Intent(this, ModifyInfoActivity.class);
		startActivity(intent);
	}
	
	public void changeAccount(View v)
	{
		//注销当前用户
		Helper.Logout(this);
	}
	
	/**
	 * Ends the whole process at once, skipping the usual activity finish steps.
	 */
	public void exit(View v)
	{
		//退出
		System.exit(0);
	}
	
	/**
	 * Opens the binding screen with the stored email; a success broadcast later updates m_btnBind
	 * through br.
	 */
	public void bind(View v)
	{
		Intent registerPannel = new Intent(SettingActivity.this, QQRegisterActivity.class);
		registerPannel.putExtra("email", Appdata.getInstance().getEmail());
		startActivity(registerPannel);
	}
	
	
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {  
    	// Cancelled results and unknown request codes are ignored.
    	if (resultCode == Activity.RESULT_OK)
    	{  
		    switch (requestCode) 
		    {
		        case REQUEST_PICK_FILE:
		        {
		        	// Without a "file_path" extra nothing changes; otherwise the path goes to the
		        	// map, the preference and the row button.
		        	if(data.hasExtra("file_path"))
		        	{  
		                // Get the file path
		                File f = new File(data.getStringExtra("file_path"));  
		                Button btn = (Button)m_vFile.findViewById(R.id.btnTime);
		                
		                m_filePath = f.getPath();
		                m_localdata.put("musicname", m_filePath);
		                
		                Appdata.getInstance().WriteSharedPreferencesForKey("musicname", m_filePath);
		                
		                btn.setText(Helper.RSmartText(m_filePath, 15, true) + "   ∨");

		                AlertDialog.Builder builder = new AlertDialog.Builder(this);    
		                builder.setMessage("亲，您选择了铃声："+m_filePath);    
		                builder.setTitle("提示");    
		                
		                // Starts MusicService with the chosen path; the same Intent object is kept
		                // so the dialog button can stop that service.
		                final Intent service = new Intent(this, MusicService.class);
						
		                service.putExtra("musicname", m_filePath);
		                
		                startService(service);
		                
		                builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener()
		                {    
		                    @Override    
		                    public void onClick(DialogInterface dialog, int which)
		                    {                        
		                        stopService(service);
		                        dialog.dismiss();
		                    }    
		                });
		                
		                // With cancelling turned off, the positive button is the only way to close
		                // the dialog, so the preview music always stops on that press.
		                builder.setCancelable(false);
		                builder.create().show();
		        	}
		        	break;
		        }
		    }
    	}
    }
    
    /**
     * Handles only the bind success action and shows the same bound state that initData sets at
     * startup.
     */
    private BroadcastReceiver br = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(intent.getAction().equals("com.dornevel.app.action.bindqqsucceed"))
			{
				m_btnBind.setText(R.string.hasBindTip);
				m_btnBind.setEnabled(false);
			}
		}
	};
}
