/*
 * Shows the signed-in customer's scheduled services and fetches them again each time the fragment
 * resumes. If the phone, PIN or company is missing from MyApp, onResume sends the user to
 * LoginSignup. Otherwise it shows a blocking progress dialog and starts a ThreadConexion whose
 * reply comes back to handlerProgramados. That handler parses the XML reply into the public static
 * parallel lists, one entry per service, then shows the list with an ADPSwipeListView adapter or
 * shows the empty-state text. onActivityResult stores the login result in MyApp, or closes the
 * activity if login was cancelled.
 */
package com.fenroLix.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenroLix.MyApp;
import com.fenroLix.R;
import com.fenroLix.Utils.Tags;
import com.fenroLix.Utils.XMLDOMParser;
import com.fenroLix.Utils.XmlBuilder;
import com.fenroLix.Views.ADPSwipeListView;
import com.fenroLix.io.ThreadConexion;
import com.fenroLix.items.Servicio;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ScheduleServicesFragment extends Fragment {

    private ArrayList<Servicio> arrlServices;
    /**
     * Phone number and PIN sent with the request and copied into every row of tels and pins; both
     * are read again from MyApp on each resume.
     */
    private String tel;
    private String pin;
    /**
     * Only checked for null before fetching; the request itself carries just tel, pin and the
     * device language.
     */
    private String empresa;
    private Context mContext;
    private ListView listScheduleServices;
    TextView tvNoServices;
    XMLDOMParser parser;
    /**
     * Parallel lists filled from the reply: index i in every list belongs to the i-th servicio
     * element, so all fourteen are cleared and appended together. They are static and public, so
     * they outlive the fragment, and each new reply replaces what an earlier one left.
     */
    public static ArrayList<String> calle = new ArrayList<String>();
    public static ArrayList<String> fecha = new ArrayList<String>();
    public static ArrayList<String> hora = new ArrayList<String>();
    public static ArrayList<String> numero = new ArrayList<String>();
    public static ArrayList<String> piso = new ArrayList<String>();
    public static ArrayList<String> servicio_id = new ArrayList<String>();
    public static ArrayList<String> codigo_estado = new ArrayList<String>();
    public static ArrayList<String> estado = new ArrayList<String>();
    public static ArrayList<String> avatar = new ArrayList<String>();
    public static ArrayList<String> caracteristicas = new ArrayList<String>();
    public static ArrayList<String> passengers = new ArrayList<String>();
    public static ArrayList<String> extras = new ArrayList<String>();
    public static ArrayList<String> tels = new ArrayList<String>();
    public static ArrayList<String> pins = new ArrayList<String>();
    AssetManager manager;
    private ProgressDialog pDialog;
    private XmlBuilder xmlb;

    /**
     * Bound to the thread that created the fragment, where ThreadConexion's report is handled;
     * msg.what carries the outcome and, on success, msg.obj holds the reply XML.
     */
    private Handler handlerProgramados = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The dialog was shown in onResume before the request started, so it is dismissed
            // first whatever the outcome (onPause may have dismissed it already).
            pDialog.dismiss();            // Respuesta del servidor
            // A reply that arrives after the fragment has left its activity has no screen to fill.
            if (getActivity() == null)
                return;
            if (msg.what == Tags.CONEXION_CORRECTA) {
                String xml = msg.obj.toString();
                parser = new XMLDOMParser();
                manager = getActivity().getAssets();
                try {
    					/* Variable de tipo Document que obtiene los datos XML */
                    Document doc = parser.getDocument(new ByteArrayInputStream(xml.getBytes("UTF-8")));
                    Log.d("XML services", " " + xml);
    					/* Obtenemos todos los elementos de "servicio" en una */
    					/* lista de nodos del XML */
                    NodeList nodeList = doc.getElementsByTagName("servicio");

                    calle.clear();
                    fecha.clear();
                    hora.clear();
                    numero.clear();
                    piso.clear();
                    servicio_id.clear();
                    codigo_estado.clear();
                    estado.clear();
                    avatar.clear();
                    caracteristicas.clear();
                    passengers.clear();
                    extras.clear();
                    tels.clear();
                    pins.clear();
                    // Example: a reply with two servicio elements leaves every list with two
                    // entries, and index 1 of each list describes the second service.
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        Element e = (Element) nodeList.item(i);
                        calle.add(parser.getValue(e, "calle"));
                        fecha.add(parser.getValue(e, "fecha"));
                        hora.add(parser.getValue(e, "hora"));
                        numero.add(parser.getValue(e, "numero"));
                        piso.add(parser.getValue(e, "piso"));
                        servicio_id.add(parser.getValue(e, "servicio_id"));
                        codigo_estado.add(parser.getValue(e, "codigo_estado"));
                        estado.add(parser.getValue(e, "estado"));
                        // The avatar value is URL-decoded, so %2F becomes / and + becomes a space;
                        // the other fields are stored exactly as the parser returns them.
                        avatar.add(URLDecoder.decode(parser.getValue(e, "avatar"), "UTF-8"));
                        passengers.add(parser.getValue(e, "passengers"));
                        caracteristicas.add(parser.getValue(e, "caracteristicas"));
                        extras.add(parser.getValue(e, "datos_extra"));
                        // tel and pin are added once per row so tels and pins keep the same length as
                        // the other lists.
                        tels.add(tel);
                        pins.add(pin);

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // calle's size stands for the row count because every list grows together. A reply
                // with no servicio element gives zero and shows tvNoServices instead of the list.
                if (calle.size() > 0) {
                    listScheduleServices.setVisibility(View.VISIBLE);
                    tvNoServices.setVisibility(View.GONE);
                    // The adapter receives only the activity, not a list, and a new one is set on
                    // every successful reply.
                    ADPSwipeListView mADPSwipeListView = new ADPSwipeListView(getActivity());
                    listScheduleServices.setAdapter(mADPSwipeListView);
                } else {
                    listScheduleServices.setVisibility(View.GONE);
                    tvNoServices.setVisibility(View.VISIBLE);
                }
            } else if (msg.what == Tags.SERVER_ERROR)
                Toast.makeText(mContext, getString(R.string.server_error), Toast.LENGTH_LONG).show();
            else
                Toast.makeText(mContext, getString(R.string.connection_error), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Caches the two views and the credentials; mContext is the activity, used later for the
     * dialog, the login intent and toasts.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_schedule_services, container, false);
        listScheduleServices = (ListView) rootView.findViewById(R.id.listScheduleServices);
        tvNoServices = (TextView) rootView.findViewById(R.id.tvNoServices);

        mContext = getActivity();
        xmlb = new XmlBuilder();
        tel = ((MyApp) getActivity().getApplication()).getTel();
        pin = ((MyApp) getActivity().getApplication()).getPin();
        empresa = ((MyApp) getActivity().getApplication()).getEmpresa();
        return rootView;
    }

    /**
     * Credentials are read again here because login may have stored them in MyApp since
     * onCreateView ran.
     */
    @Override
    public void onResume() {
        tel = ((MyApp) getActivity().getApplication()).getTel();
        pin = ((MyApp) getActivity().getApplication()).getPin();
        empresa = ((MyApp) getActivity().getApplication()).getEmpresa();
        // If any of the three is missing, LoginSignup opens with request code 103, which is also
        // put in its extras. No fetch starts until a later resume finds all three.
        if (tel == null || pin == null || empresa == null) {
            Bundle res = new Bundle();
            res.putInt("requestCode", 103);
            startActivityForResult(new Intent(mContext, LoginSignup.class).putExtras(res), 103);
        } else {
            pDialog = new ProgressDialog(mContext);
            // Not cancelable, so it stays up until handlerProgramados or onPause dismisses it.
            pDialog.setCancelable(false);
            pDialog.setMessage(getString(R.string.retrieving_services));
            pDialog.setIndeterminate(true);
            pDialog.show();
            // The request body comes from xmlBuscarServicios with the phone, the PIN and the
            // locale's language code, for example es for a Spanish locale, and it goes to
            // /clientes/scheduled_services. Every resume starts a new thread, so returning to the
            // screen reloads the list.
            ThreadConexion thread = new ThreadConexion(handlerProgramados, xmlb.xmlBuscarServicios(tel, pin, mContext.getResources().getConfiguration().locale.getLanguage()), "/clientes/scheduled_services");
            thread.start();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // The dialog goes with the screen; the next onResume shows a new one with its new request.
        if (pDialog != null)
            pDialog.dismiss();
        super.onPause();
    }

    /*Recibe respuesta del LoginSignup cuando se solicita acceso antes de ver Reservas*/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only request code 103, from onResume, is handled; other request codes, and result codes
        // other than OK or CANCELED, change nothing.
        switch (requestCode) {

            case 103:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // The login screen returns telefono, pin, empresa and nombre in its
                        // extras; they are kept here and in MyApp, where onResume reads them back.
                        Bundle res = data.getExtras();
                        tel = res.getString("telefono");
                        pin = res.getString("pin");
                        empresa = res.getString("empresa");
                        nombre = res.getString("nombre");

                        ((MyApp) getActivity().getApplication()).setTel(tel);
                        ((MyApp) getActivity().getApplication()).setPin(pin);
                        ((MyApp) getActivity().getApplication()).setEmpresa(empresa);
                        ((MyApp) getActivity().getApplication()).setNombre(nombre);
                        break;

                    case Activity.RESULT_CANCELED:
                        // Cancelling login closes the whole activity, since this screen cannot
                        // fetch anything without credentials.
                        getActivity().finish();
                        break;
                }
                break;

        }
    }

    /**
     * Name from the login result, only passed on to MyApp.
     */
    private String nombre;
}
