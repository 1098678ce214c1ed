package com.fenroLix.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenroLix.items.PaymentMethod;
import com.fenroLix.items.Servicio;

/**
 * Pays a service with the method chosen in Payments: opens the method's page with the service id
 * and the tip, e.g. http://HOST/payments/pay/1?servicio_id=1001&tip=0.5. Leaving it ends with a
 * result, on which Payments closes too.
 */
public class Pay extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PaymentMethod method = getIntent().getParcelableExtra("method");
        Servicio service = getIntent().getParcelableExtra("service");

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // The payment pages stay inside this screen, not in a browser
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(method.url + "?servicio_id=" + service.servicio_id + "&tip=" + service.tip);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK, new Intent());
        finish();
    }
}
