package com.fenroLix.activities;

import android.content.Intent;

import com.fenroLix.items.PaymentMethod;
import com.fenroLix.items.Servicio;

/**
 * Pays a service with the method chosen in Payments: opens the method's page with the service id
 * and the tip, e.g. http://HOST/payments/pay/1?servicio_id=1001&tip=0.5. Leaving it ends with a
 * result, on which Payments closes too.
 */
public class Pay extends ServiceWebView {

    @Override
    protected String page() {
        PaymentMethod method = getIntent().getParcelableExtra("method");
        Servicio service = getIntent().getParcelableExtra("service");
        return method.url + "?servicio_id=" + service.servicio_id + "&tip=" + service.tip;
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK, new Intent());
        finish();
    }
}
