package com.fenroLix.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.fenroLix.R;

/**
 * Only inflates activity_login_signup, which holds LoginSignupFragment (log in, sign up, enter a code or
 * use Facebook).
 */
public class LoginSignup extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_signup);
    }
}
