/*
 * Shows the page whose address arrives in the "url" intent extra inside a WebView, with a progress
 * bar, back, forward and close buttons. Links tapped in the page load in the same WebView. The
 * progress bar hides once loading reaches 100. The back and forward buttons move through the
 * WebView's own history.
 */
package com.dornevel.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class BrowserActivity extends Activity {
	private WebView m_webView;
	private ProgressBar m_progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browser_activity);
		m_webView = (WebView)findViewById(R.id.wv1);
		m_progressBar = (ProgressBar)findViewById(R.id.progressBar1);
		//链接在本页面打开
		m_webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loads the link in this view and returns true, telling the WebView that the host
				// has handled the URL.
				view.loadUrl(url);
				return true;
			}
		});
		m_webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Progress runs from 0 to 100. The bar is hidden only at 100, so it shows again as
				// soon as the next page starts loading below 100.
				m_progressBar.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
				m_progressBar.setProgress(newProgress);
			}
		});
		m_webView.loadUrl(getIntent().getStringExtra("url"));

		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// At either end of the history the back and forward taps do nothing.
				if(m_webView.canGoBack())
					m_webView.goBack();
			}
		});
		findViewById(R.id.forward_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(m_webView.canGoForward())
					m_webView.goForward();
			}
		});
		findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
