/*
 * Shows a screen saying a service was canceled, with the driver's reason when the launching intent
 * carries one; the close button and back both just finish the activity.
 */
package com.fenroLix.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenroLix.R;

public class TaxiHasCanceledService  extends AppCompatActivity {

    private Bundle mExtras;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.activity_service_canceled);

        mExtras = getIntent().getExtras();
        // The reason line keeps its layout state unless this extra is present and non-empty; then
        // its text becomes the reason label, a colon and a space, and the driver's text.
        String taxi_driver_cancellation_reason = mExtras.getString("taxi_driver_cancellation_reason");
        if (taxi_driver_cancellation_reason != null &&
                !taxi_driver_cancellation_reason.equals("")) {
            TextView tvServiceCancelReason = (TextView) findViewById(R.id.tvServiceCancelReason);
            String cancel_reason = getString(R.string.reason) + ": " + taxi_driver_cancellation_reason;
            tvServiceCancelReason.setText(cancel_reason);
            tvServiceCancelReason.setVisibility(View.VISIBLE);
        }

        Toolbar myChildToolbar =
                (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myChildToolbar);

        Button closeActivity = (Button) findViewById(R.id.closeActivity);

        // Get a support ActionBar corresponding to this toolbar
        ActionBar ab = getSupportActionBar();

        // Enable the Up button
        if (ab != null) {
            // The built-in title is cleared so only the custom toolbar_title view shows the
            // canceled-service text.
            ab.setTitle(null);

            TextView mTitle = (TextView) myChildToolbar.findViewById(R.id.toolbar_title);
            mTitle.setText(getString(R.string.canceled_service));

            ab.setDisplayHomeAsUpEnabled(true);
        }

        closeActivity.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Back finishes directly, matching the close button.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

}
