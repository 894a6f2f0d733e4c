/*
 * Once the WebView finishes loading, this waits 500 ms on the current thread's handler and then
 * runs PageSizeCheck, which reads the rendered height and calls back into MainActivity according
 * to target.
 */
package com.apps.ips.rubricscorer2;

import android.os.Handler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class PageLoadClient extends WebViewClient{
	final WebView webView;
	final MainActivity activity;
	final String target;


	PageLoadClient(MainActivity activity, WebView view, String target){
		this.activity = activity;
		this.webView = view;
		this.target = target;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		Handler handler = new Handler();
		handler.postDelayed(new PageSizeCheck(this, view), 500);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		return false;
	}
}
