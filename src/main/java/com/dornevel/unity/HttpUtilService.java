/*
 * Sends form-encoded POST requests on a background thread and returns the response body on the
 * thread that owns a static Handler. AsynPost stores the listener, the full URL and the params in
 * instance fields, then starts an HttpThread that calls sendParamsPost. That method adds a Base64
 * JSON device description and the token to the params, runs the request with 15-second timeouts,
 * and queues the body through sendMessage. Cookies from a 200 response go into a static store and
 * are reused by later requests. A second AsynPost on the same instance replaces the fields the
 * first thread reads.
 */
package com.dornevel.unity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.dornevel.appData.Appdata;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HttpUtilService {
	
	/**
	 * Any exception, including a network failure, becomes a message whose result is the exception
	 * text, so the listener receives that string in place of a body.
	 */
	public class HttpThread implements Runnable {
		public void run() {
			try {
				sendParamsPost(url,params,"utf-8");
			} catch (Exception e) {
				e.printStackTrace();
				sendMessage(0, e.toString());
			}
		}
	}
	
    /**
     * Built when the class is first loaded, so it binds to that thread's looper and every callback
     * runs there.
     */
    private static final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            CallbackListener listenerTo = (CallbackListener) message.obj;
            //增加一个空的判断
            Bundle data = message.getData();
            // A message without a listener is dropped; if there is no Bundle, the listener gets an
            // empty string.
            if(listenerTo!=null){
                if(data!=null) {
                	listenerTo.callback(data.getString("result"));
                } else {
                	listenerTo.callback("");
                }
            }
        }
    };
    
	private CallbackListener listener;
	/**
	 * Scans the stream for "result" elements, keeping the text of the last one; it returns false
	 * only when that text is exactly "false", so with no such element it returns true.
	 */
	public boolean parseXML(DataInputStream dataInputStream)throws XmlPullParserException, IOException {
		boolean bool = true;
	    XmlPullParser parser=android.util.Xml.newPullParser();//由android.util.Xml创建一个XmlPullParser实例
	    parser.setInput(dataInputStream,"UTF-8");           //设置输入流 并指明编码方式  
	    int event=parser.getEventType();   //产生第一个事件  
	    String flag = "";
	    while(event!=XmlPullParser.END_DOCUMENT){  
	    	switch(event) {  
	    	case XmlPullParser.START_TAG:  
	    		if ("result".equals(parser.getName())){
	    			flag = parser.nextText();
	    			Log.i("parseXML", flag);
	    		}
	    		break;
	    	default: break;
	    	}  
	    	event=parser.next();  //进入下一个元素并触发相应事件  
	    }  
	    if("false".equals(flag))bool=false;return bool;
	}
    /**
     * 通过handler把请求结果交给回调
     */
    private void sendMessage(int statusCode,String result) {
        // The HTTP status travels as the message's what value, but handleMessage never reads it,
        // so listeners see only the body.
        Message message = Message.obtain(handler, statusCode,listener);
        Bundle data = new Bundle();
        data.putString("result", result);
        message.setData(data);
        handler.sendMessage(message);
    }
    
    /**
     * 异步请求接口，POST请求
     * @param listenerIn   回调的listener事件
     * @param urlIn        地址
     */
    public void AsynPost(CallbackListener listenerIn,String urlIn, Map<String, String> paramsIn){
    	listener = listenerIn;
    	// The base address comes from the system property "planner.server", with a built-in
    	// fallback; urlIn is appended as the path.
    	url = System.getProperty("planner.server", "https://planner.example")+urlIn;
    	params = paramsIn;
    	HttpThread ht = new HttpThread();
		new Thread(ht).start();
    }
    public boolean sendParamsPost(String path, Map<String, String> params,String encoding) throws Exception {
        boolean bool = false;
        List<NameValuePair> parm = new ArrayList<NameValuePair>();
        
        JSONObject objSysinfo = new JSONObject();
        objSysinfo.put("type", 1);
        objSysinfo.put("softtype", 1);
        objSysinfo.put("version", Appdata.getInstance().getVersion());
        objSysinfo.put("PRODUCT", android.os.Build.PRODUCT);
        objSysinfo.put("CPU_ABI", android.os.Build.CPU_ABI);
        objSysinfo.put("TAGS", android.os.Build.TAGS);
        objSysinfo.put("VERSION_CODES.BASE", 1);
        objSysinfo.put("MODEL", android.os.Build.MODEL);
        objSysinfo.put("SDK", android.os.Build.VERSION.SDK_INT);
        objSysinfo.put("VERSION.SDK", android.os.Build.VERSION.SDK);
        objSysinfo.put("VERSION.RELEASE", android.os.Build.VERSION.RELEASE);
        objSysinfo.put("DEVICE", android.os.Build.DEVICE);
        objSysinfo.put("DISPLAY", android.os.Build.DISPLAY);
        objSysinfo.put("BRAND", android.os.Build.BRAND);
        objSysinfo.put("BOARD", android.os.Build.BOARD);
        objSysinfo.put("FINGERPRINT", android.os.Build.FINGERPRINT);
        objSysinfo.put("ID", android.os.Build.ID);
        objSysinfo.put("MANUFACTURER", android.os.Build.MANUFACTURER);
        objSysinfo.put("USER", android.os.Build.USER);
        objSysinfo.put("package", "com.dornevel.app");
        // Base64.DEFAULT inserts line breaks into long output; the form encoding below escapes
        // them.
        String realSysinfo = new String(Base64.encode(objSysinfo.toString().getBytes(), Base64.DEFAULT));
        // params is the caller's map, so "from_phone" and "token" are added to it and stay there
        // after the call.
        params.put("from_phone", realSysinfo);
        params.put("token", token);

        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                parm.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
        }
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(parm, encoding);

        HttpPost post = new HttpPost(path);
        post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        post.setEntity(entity);
        // post请求是将参数放在请求体里面传过去的;这里将entity放入post请求体中
        DefaultHttpClient client = new DefaultHttpClient();
		// The cookie store is static, so a session cookie from any instance is sent by every later
		// request.
		if (HttpUtilService.mCookieStore != null) {
			client.setCookieStore(HttpUtilService.mCookieStore);
		}
		// Both the connect timeout and the socket read timeout are TIME_OUT_DELAY, 15000 ms.
		client.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT,
				TIME_OUT_DELAY);
		client.getParams().setIntParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, TIME_OUT_DELAY);

		HttpResponse response = client.execute(post);
		// The body is delivered before the status is checked, so listeners also receive bodies of
		// non-200 responses.
		sendMessage(response.getStatusLine().getStatusCode(),EntityUtils.toString(response.getEntity(),"UTF-8"));
        if (response.getStatusLine().getStatusCode() == 200) {
			// Only a 200 response replaces the shared cookie store; other responses leave the
			// earlier cookies in place.
			HttpUtilService.mCookieStore = client.getCookieStore();
        }
        client.getConnectionManager().shutdown();
        return bool;
    }
	String url;

	private static final int TIME_OUT_DELAY = 15000;

	// 连接超时15秒

	String token;
	Map<String, String> params;

	public interface CallbackListener {
        void callback(String result);
    }
	public static String PHPSESSID = null;
	public static CookieStore mCookieStore = null;
	public HttpUtilService(String token_){
		token = token_;
	}
}
