/*
 * An activity with no fields or handlers of its own beyond inflating its layout in onCreate.
 */
package com.fenroLix.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.fenroLix.R;

/**
 * Only inflates activity_signup_form, which holds SingupFormFragment.
 */
public class SignupForm extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first so the AppCompat window is ready before setContentView.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_form);
    }
}
