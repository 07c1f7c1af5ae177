package com.jalnenix.shanzhen.extern.core.jsbridge;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient of a WVJBWebView: consumes the bridge's two URLs ("bridge loaded": inject the
 * bridge script; "queue message": fetch and dispatch the page's messages) and lets every other
 * URL load. The bridge script is also injected when a page finishes.
 */
public class WVJBWebViewClient extends WebViewClient {
    private final WVJBWebView webView;

    public WVJBWebViewClient(WVJBWebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (WVJBWebView.BRIDGE_LOADED_URL.equals(url)) {
            webView.injectBridge();
            return true;
        }
        if (WVJBWebView.QUEUE_MESSAGE_URL.equals(url)) {
            webView.flushMessageQueue();
            return true;
        }
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        webView.resetBridge();
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        webView.injectBridge();
        super.onPageFinished(view, url);
    }
}
