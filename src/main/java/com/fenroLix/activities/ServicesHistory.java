package com.fenroLix.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.fenroLix.R;

/**
 * Only inflates activity_services_history, which holds ServicesHistoryFragment (a support fragment, so
 * this is a FragmentActivity that passes activity results on to it).
 */
public class ServicesHistory extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_services_history);
    }
}
