/*
 * Lets a user confirm a phone number with a six-digit code. Typing the sixth digit of the code
 * sends a confirmation request on a ThreadConexion whose reply reaches handlerConexion. On success
 * the phone number, plus the pin and empresa received in the hosting activity's extras, are stored
 * in MyApp and the user moves on to LoginForm. Editing the phone clears the code field, and a
 * support email button sends the current phone number.
 */
package com.fenroLix.activities;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.fenroLix.MyApp;
import com.fenroLix.R;
import com.fenroLix.Utils.Tags;
import com.fenroLix.Utils.XMLParser;
import com.fenroLix.Utils.XmlBuilder;
import com.fenroLix.io.ThreadConexion;
import com.fenroLix.items.Estandar;

public class VerificationFragment extends Fragment {

    private EditText etPhone;
    EditText et6CodePIN;
    Button btnSendEmail;
    private String nombre, tel, pin, empresa;
    private XMLParser _xmlp = new XMLParser();
    private XmlBuilder _xmlb = new XmlBuilder();
    private int requestCode;
    private ProgressDialog pDialog;
    private Bundle mBundle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_verification, container, false);

        etPhone = (EditText) rootView.findViewById(R.id.etPhone_Login);

        et6CodePIN = (EditText) rootView.findViewById(R.id.et6DigitPIN);

        // Runs on every change to the code field. A request goes out only when the code has
        // exactly 6 characters and the phone has at least 8: phone "12345678" plus a sixth typed
        // digit sends it, while a 7-character phone shows the phone hint instead.
        et6CodePIN.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // With an empty phone field the hint toast appears on every change to the code,
                // including the clearing done by the phone watcher.
                if (etPhone.getText().length() > 0) {
                    if (s.length() == 6) {

                        if (etPhone.getText().length() >= 8) {
                            // tel is captured here so the support email carries the phone that was
                            // actually submitted.
                            tel = etPhone.getText().toString();
                            String data = _xmlb.xmlConfirmacionCliente(
                                    etPhone.getText().toString(), s.toString());

                            pDialog = new ProgressDialog(getActivity());
                            pDialog.setCancelable(false);
                            pDialog.setMessage(getString(R.string.checking_login));
                            pDialog.setIndeterminate(true);
                            pDialog.show();

                            // The code typed here goes only into the confirmation request;
                            // handlerConexion later stores the pin from the intent extras, not
                            // this code.
                            ThreadConexion thread = new ThreadConexion(handlerConexion, data, "/clientes/confirm");
                            thread.start();

                        } else {
                            Toast.makeText(getActivity(), getString(R.string.login_hint_phone),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.login_hint_phone),
                            Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });
        etPhone.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the code means a changed phone needs all six digits typed again before
                // another request is sent.
                et6CodePIN.setText("");
            }
        });

        btnSendEmail = (Button) rootView.findViewById(R.id.btnSendEmailSupport);
        btnSendEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Creamos el Intent
                Intent i = new Intent(android.content.Intent.ACTION_SEND);

                // Definimos el tipo de contenido a enviar
                i.setType("message/rfc822");

                // Rellenamos los campos
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{
                        "support@mail.example"
                });
                i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.code));
                // The body is tel, which is null until either the extras or a submitted code set
                // it.
                i.putExtra(Intent.EXTRA_TEXT, tel);

                // Y llamamos al selector
                try {
                    // Any exception from starting the chooser, such as no app handling the send,
                    // is reported with a toast.
                    startActivity(Intent.createChooser(i, getString(R.string.sendemail)));
                } catch (Exception ex) {
                    Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Extras are read from the hosting activity's intent once it exists; without them tel, pin
        // and empresa stay null.
        mBundle = getActivity().getIntent().getExtras();

        if(mBundle != null){
            tel = mBundle.getString("telefono");
            pin = mBundle.getString("pin");
            empresa = mBundle.getString("empresa");
            requestCode =  mBundle.getInt("requestCode");
        }

        // A phone passed in is put into the hidden field so the code watcher's length checks still
        // pass; INVISIBLE keeps the field's layout space. Otherwise the field is shown and the
        // keyboard is requested for it.
        if(tel != null && !tel.equals(""))
        {
            etPhone.setText(tel);
            etPhone.setVisibility(View.INVISIBLE);
        }else{
            etPhone.setVisibility(View.VISIBLE);
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(etPhone, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Always dismisses the dialog shown by the code watcher, the only place a request starts,
     * before looking at the result.
     */
    private Handler handlerConexion = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            pDialog.dismiss();
            if(msg.what==Tags.CONEXION_CORRECTA){
                Estandar es=_xmlp.parseaestandar(msg.obj.toString());
                // On the admitted code the MyApp session is filled, telefono and pin are forwarded
                // to LoginForm and the hosting activity finishes; any other code leaves the user
                // here to retry.
                if(es.codigo.equals(Tags.SOLICITUD_ADMITIDA)){
                    ((MyApp)getActivity().getApplication()).setTel(tel);
                    ((MyApp)getActivity().getApplication()).setPin(pin);
                    ((MyApp)getActivity().getApplication()).setEmpresa(empresa);

                    Bundle extras = new Bundle();
                    extras.putString("telefono",tel);
                    extras.putString("pin",pin);

                    Toast.makeText(getActivity(), getString(R.string.ok_verification), Toast.LENGTH_LONG).show();
                    startActivity(new Intent(getActivity(),LoginForm.class).putExtras(extras));
                    getActivity().finish();
                }else
                {
                    Toast.makeText(getActivity(), getString(R.string.fail_login), Toast.LENGTH_LONG).show();
                }
            }else if (msg.what==Tags.SERVER_ERROR){
                Toast.makeText(getActivity(), getString(R.string.server_error), Toast.LENGTH_LONG).show();

            }
            else{
                Toast.makeText(getActivity(), getString(R.string.connection_error), Toast.LENGTH_LONG).show();
            }
        }
    };
}
