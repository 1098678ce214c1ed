/*
 * Dialog with no title bar that shows the custom_edittext_dialog layout and fills its title text
 * and input hint with the strings given to the constructor. The accept button and input field are
 * public and are found in onCreate, so a caller can use them only after the dialog has been shown.
 */
package com.fenroLix.Views;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenroLix.R;

public class CustomDialogClass extends Dialog {

    public Activity c;
    public Button btnAccept;
    public EditText etTextReference;
    TextView tvTitle;
    String hint;
    String title;
    /**
     * Title and hint are kept until onCreate because the views they go into do not exist yet.
     */
    public CustomDialogClass(Activity activity, String title, String hint) {
        super(activity);
        c = activity;
        this.title = title;
        this.hint = hint;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This request must come before setContentView to take effect.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_edittext_dialog);
        btnAccept = (Button) findViewById(R.id.btnAccept);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        etTextReference = (EditText) findViewById(R.id.etTextReference);
        tvTitle.setText(title);
        etTextReference.setHint(hint);
    }
}
