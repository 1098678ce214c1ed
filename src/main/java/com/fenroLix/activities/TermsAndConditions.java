package com.fenroLix.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenroLix.Utils.Tags;

/**
 * Shows the terms and conditions page (Tags.URL_TERMS), opened from the sign-up form.
 */
public class TermsAndConditions extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // Links open inside this screen, not in a browser
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(Tags.URL_TERMS);
    }
}
