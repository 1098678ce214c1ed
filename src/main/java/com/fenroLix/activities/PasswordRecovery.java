package com.fenroLix.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenroLix.Utils.Tags;

/**
 * Shows the password recovery page (Tags.URL_PASSWORD_RECOVERY), opened from the login form.
 */
public class PasswordRecovery extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // The form and its answer stay inside this screen, not in a browser
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(Tags.URL_PASSWORD_RECOVERY);
    }
}
