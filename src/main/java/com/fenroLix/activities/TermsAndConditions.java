package com.fenroLix.activities;

import com.fenroLix.Utils.Tags;

/**
 * Shows the terms and conditions page (Tags.URL_TERMS), opened from the sign-up form.
 */
public class TermsAndConditions extends ServiceWebView {

    @Override
    protected String page() {
        return Tags.URL_TERMS;
    }
}
