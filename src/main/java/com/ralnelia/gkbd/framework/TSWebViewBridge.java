/*
 * Holds the web view it serves, so subclass methods can act on the page.
 */
package com.ralnelia.gkbd.framework;

import android.webkit.WebView;

/**
 * The object a TSWebViewActivity's pages call into; subclasses add the methods.
 */
public class TSWebViewBridge {

	protected WebView webView;

	public TSWebViewBridge(WebView webView) {
		this.webView = webView;
	}
}
