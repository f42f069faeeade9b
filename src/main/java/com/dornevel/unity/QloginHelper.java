/*
 * Fetches a QQ user's basic profile and sends a share request, reporting results through Tencent
 * SDK Callback objects. userInfo runs its own HTTPS GET on a new worker thread. Before the request
 * it installs process-wide HttpsURLConnection defaults built from the two nested delegating
 * classes, then parses the JSON reply and routes it to onSuccess or onFail. getUInfo and
 * addShare_normal hand the work to the SDK and move each callback onto the activity's UI thread.
 * addShare only supplies fixed promotional text to addShare_normal.
 */
package com.dornevel.unity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.tencent.tauth.TencentOpenAPI;
import com.tencent.tauth.TencentOpenAPI2;
import com.tencent.tauth.http.Callback;
import com.tencent.tauth.http.TDebug;
import com.dornevel.app.R;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class QloginHelper
{
	/**
	 * Receives the profile JSON as text; getUInfo calls it on the UI thread after dismissing the
	 * progress dialog.
	 */
	public interface QUserinfoCallback
	{
		void onData(String info);		
	}
	/**
	 * Keeps no state: every client or server check gets a fresh default trust manager and
	 * delegates to it, so a failed lookup surfaces as a CertificateException from that check.
	 */
	static final class myX509TrustManager implements X509TrustManager {

		// certificate checks are handed to the platform's default trust manager
		private static X509TrustManager defaultTrustManager() throws CertificateException {
			try {
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				factory.init((KeyStore) null);
				for (TrustManager manager : factory.getTrustManagers()) {
					if (manager instanceof X509TrustManager) {
						return (X509TrustManager) manager;
					}
				}
			} catch (GeneralSecurityException e) {
				// Wrapping keeps the only checked exception the one the X509TrustManager check
				// methods are declared to throw.
				throw new CertificateException(e);
			}
			throw new CertificateException("No default X509TrustManager");
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			defaultTrustManager().checkClientTrusted(chain, authType);
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			defaultTrustManager().checkServerTrusted(chain, authType);
		}

		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}
	}
	
	static final class myHostnameVerifier implements HostnameVerifier {
		// the platform verifier, taken before this one is installed as the default
		private static final HostnameVerifier DEFAULT_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

		public boolean verify(String hostname, SSLSession session) {
			return DEFAULT_VERIFIER.verify(hostname, session);
		}
	}
	/**
	 * Returns at once; the request, the parsing and every callback call happen on the new thread,
	 * so callers must switch threads themselves before touching views.
	 */
	public static void userInfo(final String access_token, final String oauth_consumer_key, final String openid, final Callback callback){
		
		new Thread(){
			@Override
			public void run() {

		    	X509TrustManager xtm = new myX509TrustManager();
				// Creating hnv initializes myHostnameVerifier, which captures the previous default
				// verifier before it is replaced below. Later calls reuse that first captured
				// verifier, so the delegate never points back at itself.
				HostnameVerifier hnv = new myHostnameVerifier();
				SSLContext context;
				SSLContext sslContext = null;
				try {
					context = SSLContext.getInstance("TLS");
					X509TrustManager[] xtmArray = new X509TrustManager[] { xtm };
					// Null key managers mean no client certificate is offered; only the delegating
					// trust manager decides server trust.
					context.init(null, xtmArray, new SecureRandom());
					sslContext = context;
				} catch (GeneralSecurityException gse) {
				}
				// If TLS setup threw, the existing default socket factory is kept, but the
				// hostname verifier is still installed.
				if (sslContext != null) {
					HttpsURLConnection.setDefaultSSLSocketFactory(sslContext
							.getSocketFactory());
				}
				HttpsURLConnection.setDefaultHostnameVerifier(hnv);
				
				DefaultHttpClient httpclient = new DefaultHttpClient();
				// Parameters are concatenated without URL encoding, so callers must pass values
				// that are already valid in a query string.
				String url = "https://graph.qq.com/user/get_simple_userinfo?access_token=" + access_token
						+ "&oauth_consumer_key=" + oauth_consumer_key
						+ "&openid=" + openid + "&format=json";
				HttpGet httpget = new HttpGet(url);
				try {
					HttpResponse response = httpclient.execute(httpget);
					HttpEntity entity = response.getEntity();
					if (response.getEntity() != null) {

						// the body is read as ISO-8859-1; its bytes are re-decoded as UTF-8
						String info = new String(EntityUtils.toString(entity).getBytes("ISO-8859-1"),"utf-8");
		    			JSONObject json = new JSONObject(info);
		    			
		    			// getInt throws JSONException when ret is missing or not numeric, and that
		    			// lands in the catch below as onFail(-1, ...). When ret is 0 the whole
		    			// parsed object goes to onSuccess; any other value passes ret and the msg
		    			// field to onFail.
		    			int ret  = json.getInt("ret");
		    			if(ret==0){
		    				callback.onSuccess(json);
		    			}else {
							callback.onFail(ret,json.getString("msg"));
						}
					}
 				} catch (ClientProtocolException e) {
 					e.printStackTrace();
 					// Every failure type is reported the same way, as code -1 with one fixed
 					// message, so the callback alone cannot tell network errors from parse errors.
 					callback.onFail(-1, "异常");
				} catch (IOException e) {
					e.printStackTrace();
					callback.onFail(-1, "异常");

				} catch (IllegalStateException e) {
					e.printStackTrace();
					callback.onFail(-1, "异常");

				} catch (JSONException e) {
					e.printStackTrace();
					callback.onFail(-1, "异常");		
				} finally{
 					// Runs on success and failure alike, releasing the client's connections.
 					httpclient.getConnectionManager().shutdown();
				}

			
			}
		}.start();
	}
	/**
	 * This method only adds the move to the UI thread. PROGRESS must name a dialog already shown
	 * with showDialog, since dismissDialog rejects an id that was never shown.
	 */
	public static final void getUInfo(final Activity activity,String accessToken,String openid,final int PROGRESS,final QUserinfoCallback callback)
	{
		TencentOpenAPI.userInfo(accessToken , "YOUR_QQ_APP_ID", openid, new Callback() {
			@Override
			public void onFail(final int ret, final String msg) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						activity.dismissDialog(PROGRESS);
						TDebug.msg(ret + ": " + msg, activity);	
					}
				});
			}
			
			@Override
			public void onSuccess(final Object obj) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						activity.dismissDialog(PROGRESS);

						callback.onData(obj.toString());
					}
				});			
			}
			
			@Override
			public void onCancel(int flag) {
				
			}
		});
	}  
	
	    public static final void addShare(final Activity activity,String accessToken,String oauth_consumer_key,String openid){
	    	String comment = "亲，你也一起来试试让梦想叫醒自己吧！ ";
	    	// The summary embeds the app_name_2 string between # marks.
	    	String summary = "我正在使用#"+activity.getString(R.string.app_name_2)+"#手机应用，职业规划利器，让人生每天都生活在充实的有规划中~";
	    	addShare_normal(activity, comment, summary, accessToken, oauth_consumer_key, openid);
	    }
	    

	    /**
	     * Builds the share request as a Bundle of seven string fields and sends it with sendStore.
	     * Success and failure are only logged on the UI thread, and cancellation is ignored.
	     */
	    public static final void addShare_normal(final Activity activity,String comment,String summary,
	    		String accessToken,String oauth_consumer_key,String openid){
	        Bundle params = new Bundle();
	        String title = activity.getString(R.string.app_name_2);
	        String url = "http://www.sharesite.example";
	        String type = "4";		
	        String site = "示例站点";
	        String fromurl = "http://www.sharesite.example";
	                
	        params.putString("title", title);
	        params.putString("url", url);
	        params.putString("comment", comment);
	        params.putString("summary", summary);      
	        params.putString("type", type);
	        params.putString("site", site);
	        params.putString("fromurl", fromurl);
	        // The application context goes to the SDK, while the callback still holds the activity
	        // so it can post its log calls to the activity's UI thread.
	        TencentOpenAPI2.sendStore(activity.getApplicationContext(), accessToken, oauth_consumer_key,openid, "_self", params,  new Callback() {

	    		@Override
	    		public void onSuccess(Object obj) {
	                activity.runOnUiThread(new Runnable() {
	                	@Override
	                	public void run()
	                	{
	                		Log.i("成功", "成功分享到QQ空间！");	
	                	}
	                });	
	    		}
	    		
	    		@Override
	    		public void onFail(final int ret, final String msg) {    		
	                activity.runOnUiThread(new Runnable() {
	                	@Override
	                	public void run()
	                	{
	                		Log.i("分享失败", "分享失败，错误信息:" + ret + ", " + msg);		                		
	                	}
	                });
	    		}
	    		
	    		@Override
	    		public void onCancel(int flag) {

	    		}
	    		
	    	}, null);		
	    }
	
	
}
