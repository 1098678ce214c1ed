/*
 * Shows a screen titled with the cab-has-arrived text and blocks the back button, so the passenger
 * cannot leave it that way.
 */
package com.fenroLix.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.fenroLix.R;

public class CabHasArrived extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cab_has_arrived);

        // Set our Toolbar for this Activity
        Toolbar myChildToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myChildToolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(null);
            TextView mTitle = (TextView) myChildToolbar.findViewById(R.id.toolbar_title);
            mTitle.setText(getString(R.string.cab_has_arrived));
            ab.setDisplayHomeAsUpEnabled(true);
        }

    }

    /**
     * Leaving out the super call is what disables back; calling it would let a back press close
     * this screen.
     */
    @Override
    public void onBackPressed() {
        // El botón de volver no hace nada en esta activity
    }
}
