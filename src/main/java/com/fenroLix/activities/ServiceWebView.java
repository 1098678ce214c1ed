package com.fenroLix.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenroLix.Utils.Tags;

/**
 * Shows the web page of the current service: Tags.URL_VIEWSERVICE followed by the service id, the
 * "id" extra every service screen passes on. The other pages of the same web host show the same way.
 */
public class ServiceWebView extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open inside this screen, not in a browser
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(page());
    }

    protected String page() {
        return Tags.URL_VIEWSERVICE + getIntent().getStringExtra("id");
    }
}
