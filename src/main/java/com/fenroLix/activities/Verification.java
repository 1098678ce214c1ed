package com.fenroLix.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.fenroLix.R;

/**
 * Only inflates activity_verification, which holds VerificationFragment (entry of the activation code).
 */
public class Verification extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);
    }
}
