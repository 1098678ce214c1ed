/*
 * Stand-in for com.gc.materialdesign.views.CheckBox of the MaterialDesignLibrary, which no
 * registry here serves. The app only declares a field of this type and never uses it, so this is
 * just the type, a plain layout with the XML constructor.
 */
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class CheckBox extends RelativeLayout {

    public CheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
