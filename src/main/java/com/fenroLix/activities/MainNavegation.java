/*
 * A FragmentActivity that only inflates the navigation layout when created; it keeps no state and
 * handles no events of its own.
 */
package com.fenroLix.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.fenroLix.R;

public class MainNavegation extends FragmentActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_navegation);
    }
}
