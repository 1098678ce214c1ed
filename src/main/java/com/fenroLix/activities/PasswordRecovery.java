package com.fenroLix.activities;

import com.fenroLix.Utils.Tags;

/**
 * Shows the password recovery page (Tags.URL_PASSWORD_RECOVERY), opened from the login form.
 */
public class PasswordRecovery extends ServiceWebView {

    @Override
    protected String page() {
        return Tags.URL_PASSWORD_RECOVERY;
    }
}
