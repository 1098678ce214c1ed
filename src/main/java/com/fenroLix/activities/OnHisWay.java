package com.fenroLix.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.fenroLix.R;

/**
 * The taxi is on its way; it only sets up the toolbar title. OnHisWayFragment follows the service
 * with the extras of this intent and closes the screen on every final state.
 */
public class OnHisWay extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_his_way);

        Toolbar myChildToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myChildToolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(null);
            TextView mTitle = (TextView) myChildToolbar.findViewById(R.id.toolbar_title);
            mTitle.setText(getString(R.string.on_his_way));
            ab.setDisplayHomeAsUpEnabled(false);
        }
    }
}
