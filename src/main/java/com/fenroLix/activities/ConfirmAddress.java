package com.fenroLix.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.fenroLix.R;

/**
 * Only inflates activity_confirm_address, which holds ConfirmAddressFragment; the fragment reads the
 * booking extras of this intent and closes the screen itself.
 */
public class ConfirmAddress extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_address);
    }
}
