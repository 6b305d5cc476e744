/*
 * Builds a screen whose only content is a WebView with JavaScript turned on. onCreate gives
 * subclasses one chance, through createBridge, to expose a Java object to the pages.
 */
package com.ralnelia.gkbd.framework;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A screen that is one web view, with the bridge that createBridge gives added to its pages.
 */
public class TSWebViewActivity extends TSActivity {

	protected WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// Links open inside this screen rather than in a browser.
		webView.setWebViewClient(new WebViewClient());
		// Goes through TSActivity's override, so the web view sits at the bottom of rootLayout.
		setContentView(webView);
		// Called after webView is set, so a subclass can pass the view to its bridge.
		TSWebViewBridge bridge = createBridge();
		if (bridge != null) {
			// Pages reach the object as window.bridge.
			webView.addJavascriptInterface(bridge, "bridge");
		}
	}

	/**
	 * The object the pages reach as "bridge"; none by default.
	 */
	protected TSWebViewBridge createBridge() {
		return null;
	}
}
