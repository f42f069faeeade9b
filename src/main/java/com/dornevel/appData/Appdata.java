/*
 * Acts as a process-wide store for the signed-in session. It keeps a lazily loaded cache of nine
 * fixed SharedPreferences strings and parsed JSON for the user, the current plan, a plan list,
 * stage goals and a master plan. onCreate publishes the instance, so getInstance returns null
 * until the framework has created the Application. The DATA preference holds JSON with "userdata",
 * "token" and "data" keys: initData parses it into memory, and storePlanData rewrites its "data"
 * part. The write methods commit to storage and update the cache only if it is already loaded;
 * clearData drops memory state but keeps the stored preferences.
 */
package com.dornevel.appData;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import com.dornevel.unity.Helper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Appdata extends Application {
    /**
     * PREFS_NAME names the preference file; the other constants are its keys, and
     * ReadSharedPreferences loads exactly these nine.
     */
    public final static String PREFS_NAME = "com.dornevel.app";
    public final static String USER = "user";
    public final static String DATA = "data";
    public final static String WEAKUPTIME = "weakuptime";
    public final static String SIGNTIME = "signtime";
    public final static String MUSICNAME = "musicname";

    public static final String PLAYWEAKUP = "playweakup";
    public static final String PLAYSIGN = "playsign";
    public static final String CUSTOMMUSIC = "custommusic";
    public static final String GUIDED = "guided";
    /**
     * Null until onCreate runs; every getInstance() call in this class depends on it.
     */
    private static Appdata instance;
    /**
     * -1 means no user id has been set; clearData restores it.
     */
    private int m_uid = -1;
    private JSONObject m_userDataObject = null;
    private JSONObject m_planDataObject = null;
    private JSONArray m_planListArray = null;
    private JSONArray m_stagegoalArray = null;
    private JSONObject m_masterPlan = null;

    private String m_begin_plan = null;
    /**
     * Filled from the stored DATA by initData; clearData resets it to "".
     */
    private String m_token = "";
    private int m_version = 1;

    /**
     * A null cache means not loaded yet; the write methods skip it then, because the next load
     * reads the committed values anyway.
     */
    private Map<String, String> m_preData = null;

    public static Appdata getInstance() {
        return instance;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        instance = this;
    }


    /**
     * Loads the nine keys once, turning missing keys into "", and bLocal is ignored. Later calls
     * return the same live map, so a put on it is seen by getLocalValue and SaveConfig. Storage
     * changed by other code is not seen until clearData nulls the cache.
     */
    public Map<String, String> ReadSharedPreferences(boolean bLocal) {
        if (m_preData == null) {
            m_preData = new HashMap<String, String>();
            SharedPreferences sp;
            // Mode 0 is Context.MODE_PRIVATE.
            sp = getSharedPreferences(PREFS_NAME, 0);
            m_preData.put(USER, sp.getString(USER, ""));
            m_preData.put(DATA, sp.getString(DATA, ""));
            m_preData.put(WEAKUPTIME, sp.getString(WEAKUPTIME, ""));
            m_preData.put(SIGNTIME, sp.getString(SIGNTIME, ""));
            m_preData.put(MUSICNAME, sp.getString(MUSICNAME, ""));
            m_preData.put(PLAYWEAKUP, sp.getString(PLAYWEAKUP, ""));
            m_preData.put(PLAYSIGN, sp.getString(PLAYSIGN, ""));
            m_preData.put(CUSTOMMUSIC, sp.getString(CUSTOMMUSIC, ""));
            m_preData.put(GUIDED, sp.getString(GUIDED, ""));

        }

        return m_preData;
    }

    /**
     * commit() writes synchronously and its boolean result is ignored.
     */
    public void WriteSharedPreferences(String user, String data) {
        SharedPreferences userP = getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor eu = userP.edit();
        eu.putString(USER, user);
        eu.putString(DATA, data);
        if (m_preData != null) {
            m_preData.put(USER, user);
            m_preData.put(DATA, data);
        }
        eu.commit();
    }

    public void WriteSharedPreferences(String weakup, String sign, String music) {
        SharedPreferences userP = getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor eu = userP.edit();
        eu.putString(WEAKUPTIME, weakup);
        eu.putString(SIGNTIME, sign);
        eu.putString(MUSICNAME, music);
        if (m_preData != null) {
            m_preData.put(WEAKUPTIME, weakup);
            m_preData.put(SIGNTIME, sign);
            m_preData.put(MUSICNAME, music);
        }
        eu.commit();

    }

    /**
     * A key outside the nine is cached if the cache is loaded, but it is dropped from memory after
     * a cache reset because ReadSharedPreferences reads only the fixed keys.
     */
    public void WriteSharedPreferencesForKey(String key, String value) {
        SharedPreferences userP = getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor eu = userP.edit();
        eu.putString(key, value);
        if (m_preData != null) {
            m_preData.put(key, value);
        }
        eu.commit();
    }

    /**
     * Writes every cached entry back, loading the cache first if needed, so values put directly
     * into the returned map are persisted.
     */
    public void SaveConfig() {
        SharedPreferences userP = getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor eu = userP.edit();
        Set<String> key = ReadSharedPreferences(false).keySet();
        Iterator<String> it = key.iterator();
        String s;
        while (it.hasNext()) {
            s = it.next();
            eu.putString(s, m_preData.get(s));
        }
        eu.commit();
    }

    /**
     * m_version is not reset, and storage is untouched, so initData can rebuild user, token and
     * plan from the stored DATA.
     */
    public void clearData() {
        m_uid = -1;
        m_userDataObject = null;
        m_planDataObject = null;
        m_planListArray = null;
        m_begin_plan = null;
        m_token = "";
        m_preData = null;
        m_masterPlan = null;
        m_stagegoalArray = null;
    }

    /**
     * Stored DATA must look like {"userdata":{...},"token":"...","data":{...}}. A missing key or
     * malformed text throws JSONException, which is caught; fields set before the failure stay
     * set. For example, without "token" the user data is loaded but the token keeps its old value.
     */
    public void initData() {
        Map<String, String> map = getInstance().ReadSharedPreferences(false);
        try {
            String data = map.get(DATA);
            if (data != null && data.length() > 0) {
                JSONObject obj = new JSONObject(data);
                getInstance().setUserData(obj.getJSONObject("userdata"));
                getInstance().setToken(obj.getString("token"));
                // getString turns non-string values into text, so a JSON false and the string
                // "false" both mean no plan, and the in-memory plan is left unchanged.
                if (!obj.getString("data").equals("false"))
                    getInstance().setPlanData(obj.getJSONObject("data"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Replaces the "data" member of the stored DATA and commits it with the cached USER. Nothing
     * is stored when DATA is empty, and m_planDataObject is not updated here.
     */
    public void storePlanData(JSONObject planData) {
        Map<String, String> mapdata = getInstance().ReadSharedPreferences(false);
        try {
            String data = mapdata.get(DATA);
            if (data != null && data.length() > 0) {
                JSONObject obj = new JSONObject(data);
                obj.put(DATA, planData);
                String strDataObj = obj.toString();
                getInstance().WriteSharedPreferences(mapdata.get(USER), strDataObj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Does nothing when no user data is loaded.
     */
    public void setValue(String key, String value) {
        if (m_userDataObject != null) {
            try {
                m_userDataObject.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns "" both when no user data is loaded and when the key is absent.
     */
    public String getValue(String key) {
        if (m_userDataObject == null)
            return "";
        String str = "";
        try {
            if (m_userDataObject.has(key)) {
                str = m_userDataObject.getString(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return str;
    }

    public void setPlanValue(String key, String value) {
        if (m_planDataObject != null) {
            try {
                m_planDataObject.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On first access, tries to rebuild the plan from storage via initData, and returns "" if
     * there is still none.
     */
    public String getPlanValue(String key) {
        if (m_planDataObject == null) {
            initData();
            if (m_planDataObject == null)
                return "";
        }
        String str = "";
        try {
            if (m_planDataObject.has(key)) {
                str = m_planDataObject.getString(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return str;
    }

    public void setUid(int uid) {
        m_uid = uid;
    }

    public int getUid() {
        return m_uid;
    }

    public void setName(String name) {
        setValue("name", name);
    }

    public String getName() {
        return getValue("name");
    }

    public void setSign(String sign) {
        setValue("signature", sign);
    }

    public String getSign() {
        return getValue("signature");
    }

    public void setEmail(String email) {
        setValue("email", email);
    }

    public String getEmail() {
        return getValue("email");
    }

    public void setToken(String token) {
        m_token = token;
    }

    public String getToken() {
        return m_token;
    }

    public void setBeginPlan(String plan) {
        m_begin_plan = plan;
    }

    public String getBeginPlan() {
        return m_begin_plan;
    }

    public void setCareer(String career) {
        setValue("career", career);
    }

    public String getCareer() {
        return getValue("career");
    }

    public void setUserData(JSONObject obj) {
        m_userDataObject = obj;
    }

    public JSONObject getUserData() {
        return m_userDataObject;
    }

    public void setPlanData(JSONObject obj) {
        m_planDataObject = obj;
    }


    // A plan counts only while its real end time has not passed
    public boolean hasPlan() {
        // A plan missing from memory is reloaded from storage; an empty plan object counts as no
        // plan. A getToDays result of 0 or more counts as current.
        if (m_planDataObject == null) {
            initData();
            if (m_planDataObject == null)
                return false;
        }
        if (m_planDataObject.length() > 0) {
            String strEndTime = getPlanValue("real_end_time");
            long leaveDays = Helper.getToDays(strEndTime);
            if (leaveDays >= 0)
                return true;
            else
                Log.e("data was out of date", strEndTime);
        }
        return false;
    }

    public JSONObject getPlanData() {
        return m_planDataObject;
    }

    /**
     * Caches the day count in the plan under "leaveDays". The first call computes it from
     * "end_time" (hasPlan uses "real_end_time" instead) and later calls reuse it until
     * clearLeaveDays. It returns 0 when no plan is in memory, because unlike hasPlan it does not
     * call initData.
     */
    public int getLeaveDays() {

        int num = 0;
        if (m_planDataObject != null) {
            if (m_planDataObject.has("leaveDays")) {
                try {
                    num = (int) m_planDataObject.getLong("leaveDays");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                String strDay = getPlanValue("end_time");
                long leaveDays = Helper.getToDays(strDay);
                try {
                    m_planDataObject.put("leaveDays", leaveDays);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                num = (int) leaveDays;
            }

        }
        return num;
    }

    /**
     * Removing the cached count makes the next getLeaveDays recompute it from "end_time".
     */
    public void clearLeaveDays() {
        if (m_planDataObject != null) {
            m_planDataObject.remove("leaveDays");
        }
    }

    public String getCurPlanName() {

        return getPlanValue("title");
    }

    public String getCurPlanContent() {
        return getPlanValue("content");
    }

    /**
     * Returns "type" and "real_do" of the first diary entry whose "time" gets a getToDays result
     * of 0 from its first ten characters. It returns an empty map when there is no diary, no match
     * or a parse error.
     */
    public Map<String, String> getTodayDiary() {
        Map<String, String> diary = new HashMap<String, String>();
        String str = getPlanValue("diary");
        if (str.equals("false") || str.equals("")) {
            return diary;
        }

        try {
            // A non-empty string from getPlanValue means m_planDataObject is loaded here.
            // getPlanValue returns the array's JSON text, so a present array never equals "".
            JSONArray diaryObj = m_planDataObject.getJSONArray("diary");
            int length = diaryObj.length();
            JSONObject objTemp;
            for (int i = 0; i < length; i++) {
                objTemp = diaryObj.getJSONObject(i);
                String strTime = objTemp.getString("time");
                if (Helper.getToDays(strTime.substring(0, 10)) == 0) {
                    Log.i("Helper.getToDays(strTime.substring(0, 10))", strTime.substring(0, 10));
                    diary.put("type", objTemp.getString("type"));
                    diary.put("real_do", objTemp.getString("real_do"));
                    return diary;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return diary;
    }

    public void setPlanListData(JSONArray obj) {
        m_planListArray = obj;
    }

    public void setStagegoalData(JSONArray obj) {
        m_stagegoalArray = obj;
    }

    /**
     * Puts the new goal first: with [A, B], adding C gives [C, A, B].
     */
    public void addStagegoalData(JSONObject obj) {
        if (m_stagegoalArray == null) {
            m_stagegoalArray = new JSONArray();
            m_stagegoalArray.put(obj);
        } else {
            // Prepend the new goal to the existing ones
            JSONArray objArray = new JSONArray();
            int total = m_stagegoalArray.length();
            objArray.put(obj);
            for (int i = 0; i < total; i++) {
                try {
                    objArray.put(m_stagegoalArray.get(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            m_stagegoalArray = objArray;
        }
    }

    public void setMasterPlan(JSONObject obj) {
        m_masterPlan = obj;
    }

    public final JSONObject getMasterPlan() {
        return m_masterPlan;
    }

    /**
     * True only when the master plan has a non-empty "title"; a missing title throws, which is
     * caught, and the method returns false.
     */
    public final boolean hasMasterPlan() {
        if (m_masterPlan != null) {
            String strMasterPlan;
            try {
                strMasterPlan = m_masterPlan.getString("title");
                if (strMasterPlan.length() > 0)
                    return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Unlike getPlanValue, a missing key throws inside getString and is caught, and "" is
     * returned.
     */
    public String getMasterPlanValue(String key) {

        if (m_masterPlan == null)
            return "";
        String str = "";
        try {
            str = m_masterPlan.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return str;
    }

    public final JSONArray getStagegoal() {
        return m_stagegoalArray;
    }

    /**
     * A position outside the array throws JSONException, which is caught, and "" is returned.
     */
    public String getStagegoalValue(int position, String key) {
        if (m_stagegoalArray == null || m_stagegoalArray.length() == 0) {
            return "";
        }
        String str = "";
        try {
            str = m_stagegoalArray.getJSONObject(position).getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * True as soon as a list has been set, even an empty one, until clearGetPlanListDataState
     * nulls it.
     */
    public boolean isGetPlanListData() {
        if (m_planListArray != null) {
            return true;
        }
        return false;
    }

    public void clearGetPlanListDataState() {
        m_planListArray = null;
    }

    public JSONArray getPlanListData() {
        return m_planListArray;
    }

    /**
     * Same lookup as getStagegoalValue, but on the plan list.
     */
    public String getPlanListData(int position, String key) {
        if (m_planListArray == null || m_planListArray.length() <= 0) {
            return "";
        }
        String str = "";
        try {
            str = m_planListArray.getJSONObject(position).getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return str;
    }

    public int getPlanListLength() {
        if (m_planListArray != null) {
            return m_planListArray.length();
        }
        return 0;
    }

    public void setVersion(int version) {
        m_version = version;
    }

    public int getVersion() {
        return m_version;
    }

    /**
     * Loads the cache on demand; returns "" for keys that are not cached.
     */
    public String getLocalValue(String key) {
        String value = "";
        if (m_preData == null)
            getInstance().ReadSharedPreferences(true);
        if (m_preData != null && m_preData.containsKey(key)) {
            value = m_preData.get(key);
        }

        return value;
    }

    /**
     * Only the stored value "1" marks the guide as done; "" or any other value means it should be
     * shown.
     */
    public boolean hasGuide() {
        String strGuide = getInstance().getLocalValue(GUIDED);
        if (strGuide.length() > 0) {
            if (strGuide.equals("1")) {
                return true;
            }
        }
        return false; // show guide
    }

    public void setGuideFinish() {
        getInstance().WriteSharedPreferencesForKey(GUIDED, "1");
        // Loads the cache if it was null, which reads the just-committed "1", and stores "1" in
        // the cache in either case.
        ReadSharedPreferences(false).put(GUIDED, "1");
    }
}
