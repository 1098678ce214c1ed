package com.fenroLix.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.fenroLix.R;

/**
 * Only inflates activity_login_form, which holds LoginFragment; the fragment sets the login result and
 * closes the screen.
 */
public class LoginForm extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_form);
    }
}
