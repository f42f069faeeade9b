/*
 * Runs a keyword search over HTTP on a background thread and delivers the response body to a
 * listener on the thread that owns the shared Handler. AsynPost records the listener, builds the
 * query URL and starts an HttpThread, which calls sendParamsPost. That method sends a GET, keeps
 * cookies in a static store shared by all instances after a 200 reply, and posts the body through
 * sendMessage. parseXML separately reads a result element from an XML stream.
 */
package com.dornevel.unity;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class SearchEngine
{
	
	private static final int TIME_OUT_DELAY = 15000;
	public static String PHPSESSID=null;
	public static CookieStore mCookieStore = null;
	/**
	 * Any exception from the request reaches the listener as its toString text, with message code
	 * 0.
	 */
	public class HttpThread implements Runnable{  
		 @Override  
		 public void run() { 
			 try{
				 sendParamsPost(url,params,"utf-8");	
			 } catch (Exception e){
			   e.printStackTrace();  
			   sendMessage(0, e.toString());
			 }	
	    }
	}
	
	public interface CallbackListener{
		void callback(String result);
	}
	private CallbackListener listener;
	String token;
	String url;
	Map<String,String> params;
	
	/**
	 * Created during class initialization with no Looper argument, so it binds to the Looper of
	 * the thread that first loads SearchEngine, which must have one; every listener call runs
	 * there. The message code is ignored, so error text, non-200 bodies and normal bodies all
	 * arrive as one plain string.
	 */
	private static final Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			CallbackListener listener = (CallbackListener)msg.obj;
			Bundle b = msg.getData();
			if(listener!=null){
				if(b!=null)
					listener.callback(b.getString("result"));
				else
					listener.callback("");
			}
		}
	};
	private void sendMessage(int action,String result)
	{
		
		// The listener is read when the message is built, so a later AsynPost on the same instance
		// does not redirect a reply already posted.
		Message msg = Message.obtain(handler, action, listener);
		Bundle b = new Bundle();
		b.putString("result", result);
		msg.setData(b);
		handler.sendMessage(msg);
	}
	public void AsynPost(CallbackListener listener, String tag) {		
		this.listener = listener;
		// Uri.encode percent-encodes the tag, so a tag "a b" is sent as a%20b.
		url = "http://search.yunyun.com/Search.php?refl=jianzh_0_1_0_0&q=" + Uri.encode(tag); 
		HttpThread ht = new  HttpThread();
		new Thread(ht).start();
	}
	
	public boolean sendParamsPost(String PostUrl, Map<String, String> params,String encode) throws Exception{

		boolean result = false;
		HttpGet httpGet = new HttpGet(PostUrl);
		httpGet.setHeader("Content-Type",
              "application/x-www-form-urlencoded; charset=utf-8");
		DefaultHttpClient httpClient = new DefaultHttpClient();
		
		// Both socket reads and connecting time out after 15000 ms, surfacing as an exception that
		// HttpThread reports.
		httpClient.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT,
				TIME_OUT_DELAY);
		httpClient.getParams().setIntParameter(
				HttpConnectionParams.CONNECTION_TIMEOUT, TIME_OUT_DELAY);
		if (mCookieStore != null) {
			httpClient.setCookieStore(mCookieStore);
		}
		
		HttpResponse response = httpClient.execute(httpGet);	
		if (response.getStatusLine().getStatusCode() == 200) {
			// Cookies are saved only after a 200 reply and then reused by every later request from
			// any instance.
			mCookieStore = httpClient.getCookieStore();
		}			
		
		sendMessage(response.getStatusLine().getStatusCode(),EntityUtils.toString(response.getEntity(),  
	                "UTF-8"));
		httpClient.getConnectionManager().shutdown();
		return result;
	}

	public boolean parseXML(DataInputStream in) throws XmlPullParserException,
        IOException
	{
		String retValue = "";
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, "UTF-8");
		int eventType = parser.getEventType();
	
		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			switch (eventType)
			{
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String tagName = parser.getName();
	
					if ("result".equals(tagName))
					{
						// nextText leaves the parser on the matching end tag, so the next() below
						// moves past it.
						retValue = parser.nextText();
						Log.i("parseXML", retValue);
					}
				case XmlPullParser.END_TAG:
					
				case XmlPullParser.TEXT:
					
				case XmlPullParser.END_DOCUMENT:
				default:
					
			}
	
			eventType = parser.next();
		}
		// Returns false only when the last result element's text is exactly "false":
		// <result>false</result> gives false, <result>ok</result> gives true, and a stream with no
		// result element leaves retValue empty and gives true.
		return !"false".equals(retValue);
	
	}
 
}
