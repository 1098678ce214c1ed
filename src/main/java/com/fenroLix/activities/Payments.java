/*
 * Lets the user choose a payment method and a tip for a service, then passes both to Pay. onCreate
 * reads the Servicio from the intent and builds a currency formatter from its locale and currency.
 * It sets up the tip bar in cents, capped at the fare, and requests the available methods through
 * ThreadConexion. paymentsHandler turns the XML reply into the methods list and adds one radio
 * button per method; each button's id is its list index. service.tip is the shared state: the bar,
 * the add and remove buttons and updateAmounts all read or write it. Pay's result is handed to
 * this screen's caller and the activity closes.
 */
package com.fenroLix.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenroLix.MyApp;
import com.fenroLix.R;
import com.fenroLix.Utils.Tags;
import com.fenroLix.Utils.XMLDOMParser;
import com.fenroLix.Utils.XmlBuilder;
import com.fenroLix.io.ThreadConexion;
import com.fenroLix.items.PaymentMethod;
import com.fenroLix.items.Servicio;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Payments extends Activity {

    private RadioGroup paymentsRadio;
    private SeekBar tipBar;
    private TextView tipView;
    private TextView amountView;
    private Button backButton;
    private Button okButton;
    private Button addTip;
    private Button removeTip;
    private Servicio service;
    /**
     * Filled by paymentsHandler; a method's index equals the id of its radio button.
     */
    private ArrayList<PaymentMethod> methods;
    private XmlBuilder xmlb;
    private Context mContext;
    private XMLDOMParser parser;
    private String tel;
    private String pin;
    private String empresa;
    private ProgressDialog pDialog;
    /**
     * Formats amounts in the service's own currency and locale.
     */
    private NumberFormat format;

    private Handler paymentsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The dialog was shown in onCreate before the request; it is closed first, whatever
            // the reply.
            pDialog.dismiss();
            if (msg.what == Tags.CONEXION_CORRECTA) {
                String xml = msg.obj.toString();
                // Each successful reply starts a fresh list.
                methods = new ArrayList<PaymentMethod>();
                try {
                    // The reply text is turned back into UTF-8 bytes for the DOM parser.
                    Document doc = parser.getDocument(new ByteArrayInputStream(xml.getBytes("UTF-8")));
                    NodeList nodes = doc.getElementsByTagName("method");
                    for (int i = 0; i < nodes.getLength(); i++) {
                        Element e = (Element) nodes.item(i);
                        PaymentMethod method = new PaymentMethod();
                        method.id = parser.getValue(e, "id");
                        method.name = parser.getValue(e, "name");
                        method.url = parser.getValue(e, "url");
                        method.class_name = parser.getValue(e, "class_name");
                        methods.add(method);
                        RadioButton rb = new RadioButton(mContext);
                        rb.setText(method.name);
                        // Ids start at 0 and follow the list order, so the OK button can use the
                        // checked id directly as the list index.
                        rb.setId(i);
                        paymentsRadio.addView(rb);
                    }
                } catch (IOException e) {
                    // On an IOException, the methods and buttons added before the failure stay.
                    e.printStackTrace();
                }
            } else if (msg.what == Tags.SERVER_ERROR) {
                Toast.makeText(mContext, getString(R.string.server_error), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(mContext, getString(R.string.connection_error), Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payments);
        parser = new XMLDOMParser();
        mContext = this;
        xmlb = new XmlBuilder();
        service = this.getIntent().getExtras().getParcelable("service");
        paymentsRadio = (RadioGroup) findViewById(R.id.paymentMethods);
        tipBar = (SeekBar) findViewById(R.id.tipBar);
        tipView = (TextView) findViewById(R.id.valueTip);
        amountView = (TextView) findViewById(R.id.valueAmount);

        format = NumberFormat.getCurrencyInstance(service.locale());
        format.setCurrency(service.currency());

        updateAmounts();

        // The bar counts cents up to the fare without tip, so a fare of 12.50 gives a maximum of
        // 1250.
        int max = (int) (service.total_amount_without_tip * 100.0f);
        tipBar.setMax(max);
        tipBar.incrementProgressBy(5);
        // Starts from any tip the service already carries, for example 1.00 as progress 100.
        tipBar.setProgress((int) (service.tip * 100.0f));
        tipBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are handled. The add and remove buttons update the amounts
                // themselves after calling setProgress.
                if (fromUser) {
                    // Rounds a drag down to a multiple of 5 cents: progress 237 gives 235, so the
                    // tip becomes 2.35 while the bar stays at 237.
                    int i = (progress / 5) * 5;
                    service.tip = (i / 100.0f);
                    updateAmounts();
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        backButton = (Button) findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        okButton = (Button) findViewById(R.id.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int selected = paymentsRadio.getCheckedRadioButtonId();
                // A RadioGroup reports -1 when no button is checked.
                if (selected == -1) {
                    Toast.makeText(mContext, getString(R.string.select_payment_method), Toast.LENGTH_LONG).show();
                } else {
                    PaymentMethod selectedMethod = methods.get(selected);
                    final Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setClass(getApplicationContext(), Pay.class);
                    i.putExtra("method", selectedMethod);
                    i.putExtra("service", service);
                    // The request code also travels as an extra, so Pay can read it.
                    i.putExtra("requestCode", 104);
                    startActivityForResult(i, 104);
                }
            }
        });
        addTip = (Button) findViewById(R.id.addTip);
        addTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Math.round absorbs float error: a tip of 2.35 can hold 234.99998 cents, which
                // rounds to 235, so the bar moves to 240 and the tip becomes 2.40. Near the
                // maximum the bar clamps, and the tip is read back from the bar.
                if (tipBar.getProgress() < tipBar.getMax()) {
                    // Counted in whole cents: the bar keeps the tip within 0 and the fare.
                    tipBar.setProgress(Math.round(service.tip * 100.0f) + 5);
                    service.tip = tipBar.getProgress() / 100.0f;
                    updateAmounts();
                }
            }
        });
        removeTip = (Button) findViewById(R.id.removeTip);
        removeTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bar clamps at 0, so a tip of 0.03 becomes -2, then 0, and the tip becomes 0.
                if (service.tip > 0) {
                    tipBar.setProgress(Math.round(service.tip * 100.0f) - 5);
                    service.tip = tipBar.getProgress() / 100.0f;
                    updateAmounts();
                }
            }
        });
        // Blocks the screen until paymentsHandler dismisses it.
        pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(getString(R.string.checking_login));
        pDialog.setIndeterminate(true);
        pDialog.setCancelable(false);
        pDialog.show();
        // Phone and pin come from the application object rather than from the intent.
        tel = ((MyApp) getApplication()).getTel();
        pin = ((MyApp) getApplication()).getPin();
        empresa = ((MyApp) getApplication()).getEmpresa();
        // The request carries phone, pin, device language and service id; the reply goes to
        // paymentsHandler.
        ThreadConexion thread = new ThreadConexion(paymentsHandler, xmlb.xmlPaymentMethods(tel, pin, mContext
                .getResources().getConfiguration().locale.getLanguage(), service.servicio_id), "/payments/methods_available");
        thread.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pay's own result goes up: RESULT_OK only when Pay gave it.
        setResult(resultCode, new Intent());
        // Any activity that returns here closes this screen, whatever its request code.
        finish();
    }

    @Override
    protected void onDestroy() {
        // The dialog goes with the screen; a reply that comes later finds it dismissed.
        pDialog.dismiss();
        super.onDestroy();
    }

    /**
     * The total is fare plus tip, for example 12.50 + 2.40 shown as 14.90 in the service's
     * currency.
     */
    private void updateAmounts() {
        amountView.setText(format.format(service.total_amount_without_tip + service.tip));
        tipView.setText(format.format(service.tip));
    }
}
