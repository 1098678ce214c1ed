package com.fenroLix.Utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The remove button of a scheduled service row.
 */
public class MyButton extends Button {

    public MyButton(Context context) {
        super(context);
    }

    public MyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
