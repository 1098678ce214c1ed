/*
 * Shows the taxi assigned to a service and follows its status, reported by a background
 * ThreadCamino, until the service ends. onCreateView reads the host activity's intent extras
 * (taxi, telefono, pin, id), fills the views through updateTaxiInfo and starts the thread with a
 * service request built from those extras and the device language. handlerCamino receives the
 * status messages. A position update replaces the taxi in the extras and refreshes the views.
 * Ending states open a follow-up screen or show a toast, then finish the activity. The yocancel
 * flag, set when the user cancels, stops a cancellation status from opening the taxi-cancelled
 * screen.
 */
package com.fenroLix.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.fenroLix.R;
import com.fenroLix.Utils.DownloadImageTask;
import com.fenroLix.Utils.Log;
import com.fenroLix.Utils.RoundedImageView;
import com.fenroLix.Utils.Tags;
import com.fenroLix.Utils.XMLParser;
import com.fenroLix.Utils.XmlBuilder;
import com.fenroLix.io.ThreadCamino;
import com.fenroLix.io.ThreadConexion;
import com.fenroLix.items.Estandar;
import com.fenroLix.items.Taxi;

public class OnHisWayFragment extends Fragment {

    ImageButton btnCallTaxi;
    Button btnCancel, btnViewMap;
    RoundedImageView ivDriverPricture;
    TextView tvCabModel, tvDriverName, tvLicense, tvNumber;
    TableRow rowNumber;
    /**
     * Set to the host activity in onCreateView; the handlers use it for toasts and intents.
     */
    private Context mContext;
    private XmlBuilder xmlb;
    private TextView distance, serviceTime;
    private ProgressDialog pDialog;
    /**
     * Latest taxi data: first read from the extras, then replaced by each POSICION message.
     */
    private Taxi taxi;
    /**
     * The host activity's intent extras; the same bundle is given to ThreadCamino and forwarded to
     * every follow-up screen, so writing the newest taxi into it reaches those screens.
     */
    private Bundle mExtras;
    /**
     * True once the user has confirmed cancelling or a cancel request has succeeded; handlerCamino
     * reads it when a T_CANCELADO status arrives.
     */
    private boolean yocancel;
    private XMLParser xmlp = new XMLParser();
    /**
     * Avatar URL last sent for download; it starts empty, so the first non-empty avatar is fetched
     * and repeats of the same URL are not fetched again.
     */
    private String loadedAvatar = "";
    private ThreadCamino mThread;

    /**
     * Handles the reply to the call_to_taxi request. The progress dialog goes first, so it closes
     * whatever the outcome.
     */
    private Handler mHandlerCall = new Handler() {
        public void handleMessage(Message msg) {
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
            try {

                if (msg.what == Tags.CONEXION_CORRECTA) {
                    Estandar respuesta;
                    respuesta = xmlp.parseaestandar(msg.obj.toString());
                    // A reply that cannot be parsed is only logged; the user gets no toast in that
                    // case.
                    if (respuesta == null) {
                        Log.i("Error al parsear la respuesta estandar en llamada al cliente");
                    } else {
                        // Only the SOLICITUD_ADMITIDA code counts as accepted; any other code
                        // shows the generic connection error.
                        if (respuesta.codigo.equals(Tags.SOLICITUD_ADMITIDA)) {
                            Toast.makeText(mContext, getString(R.string.wait_for_call), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(mContext, getString(R.string.connection_error), Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Log.i("Llamada al cliente: Error de conexion");
                    Toast.makeText(mContext, getString(R.string.connection_error), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    private Handler handlerCamino = new Handler() {
        public void handleMessage(Message msg) {

            if (pDialog != null) {
                pDialog.dismiss();
            }
            try {

                if (msg.what == Tags.TAXI_PUERTA) {
                    // The arrival screen receives the extras with the newest taxi, and the host
                    // activity closes behind it.
                    startActivityForResult(new Intent(mContext, CabHasArrived.class).putExtras(mExtras), 0);
                    getActivity().finish();
                } else if (msg.what == Tags.POSICION) {
                    // Actualizar parametros camino a
                    taxi = (Taxi) msg.obj;
                    mExtras.putParcelable("taxi", taxi);
                    updateTaxiInfo();
                } else if (msg.what == Tags.T_CANCELADO) {
                    // When the user cancelled, the taxi-cancelled screen is skipped, but the
                    // activity still finishes.
                    if (!yocancel) {
                        startActivityForResult(new Intent(mContext, TaxiHasCanceledService.class).putExtras(mExtras),
                                0);
                    }
                    getActivity().finish();

                } else if (msg.what == Tags.FIN_SERVICIO) {
                    Toast.makeText(mContext, getString(R.string.taxi_on_the_door_sectext), Toast.LENGTH_LONG).show();
                    getActivity().finish();
                } else if (msg.what == Tags.SIN_TAXIS) {
                    Toast.makeText(mContext, getString(R.string.delayed_request_sectext), Toast.LENGTH_LONG).show();
                    getActivity().finish();
                } else if (msg.what == Tags.SERVER_ERROR) {
                    Toast.makeText(mContext, getString(R.string.server_error), Toast.LENGTH_LONG).show();
                    getActivity().finish();
                } else if (msg.what == Tags.CONEXION_ERROR) {
                    Toast.makeText(mContext, "Error de conexión", Toast.LENGTH_LONG).show();
                    getActivity().finish();
                } else {
                    // An unrecognised status shows a toast but leaves the screen open.
                    Toast.makeText(mContext, getString(R.string.connection_error), Toast.LENGTH_LONG).show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private Handler handlerCancelar = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == Tags.CONEXION_CORRECTA) {
                // A successful cancel only sets the flag; handlerCamino decides what happens on
                // the later cancellation status.
                yocancel = true;
            } else if (msg.what == Tags.SERVER_ERROR) {
                Toast.makeText(mContext, getString(R.string.server_error), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(mContext, getString(R.string.connection_error), Toast.LENGTH_LONG).show();
            }
        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_on_his_way, container, false);

        // The extras must hold "taxi", "telefono", "pin" and "id"; taxi is dereferenced at once by
        // updateTaxiInfo.
        mExtras = getActivity().getIntent().getExtras();
        xmlb = new XmlBuilder();
        mContext = getActivity();
        yocancel = false;

        btnCallTaxi = (ImageButton) rootView.findViewById(R.id.btnCallTaxi);
        ivDriverPricture = (RoundedImageView) rootView.findViewById(R.id.ivDriverPicture);
        tvDriverName = (TextView) rootView.findViewById(R.id.tvTaxiDriverName);
        tvLicense = (TextView) rootView.findViewById(R.id.tvLicense);
        tvNumber = (TextView) rootView.findViewById(R.id.tvNumber);
        tvCabModel = (TextView) rootView.findViewById(R.id.tvCabModel);
        rowNumber = (TableRow) rootView.findViewById(R.id.rowNumber);
        distance = (TextView) rootView.findViewById(R.id.tvCabDistance);
        serviceTime = (TextView) rootView.findViewById(R.id.tvCabTime);

        taxi = mExtras.getParcelable("taxi");

        // Must run after every view is found, because it writes to all of them.
        updateTaxiInfo();

        // Inicio del thread para estar pendiente de los cambios de estatus
        // del taxi yendo por mi
        mThread = new ThreadCamino(mContext, handlerCamino, xmlb.xmlServicioWithLocale(
                mExtras.getString("telefono"), mExtras.getString("pin"), mExtras.getString("id"), mContext.getResources()
                        .getConfiguration().locale.getLanguage()), mExtras);
        mThread.start();

        btnCancel = (Button) rootView.findViewById(R.id.bCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cancelarServicio();
            }
        });

        btnViewMap = (Button) rootView.findViewById(R.id.bViewMap);
        btnViewMap.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, ServiceWebView.class).putExtras(mExtras));
            }
        });

        // Runs after the first updateTaxiInfo, so any call controls it showed stay hidden until
        // the next position update refreshes them.
        rowNumber.setVisibility(View.INVISIBLE);
        btnCallTaxi.setVisibility(View.INVISIBLE);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // The status thread ends with the screen; a new screen starts its own.
        mThread.interrupt();
        super.onDestroy();
    }

    /**
     * Copies the current taxi into the views and picks one of three call modes. If the IVR flag is
     * set, the button posts a call request. Otherwise, if a phone number is present, the button
     * dials it. If neither holds, the controls are hidden.
     */
    private void updateTaxiInfo() {
        // Actualizar los datos del taxi asignado
        distance.setText(taxi.distancia);
        serviceTime.setText(taxi.tiempo);

        tvLicense.setText(taxi.licencia);
        tvCabModel.setText(taxi.modelo);
        tvDriverName.setText(taxi.nombretaxista);

        // Skips the download when there is no avatar or it is the one already shown, so frequent
        // position updates do not refetch the picture.
        if (!taxi.avatar.equals("") && !taxi.avatar.equals(loadedAvatar)) {
            loadedAvatar = taxi.avatar;
            new DownloadImageTask(ivDriverPricture).execute(taxi.avatar);
        }

        // Boolean.parseBoolean is true only for "true", case ignored; any other text falls through
        // to the phone-number mode.
        if (!taxi.use_ivr_to_call_taxi.equals("") && Boolean.parseBoolean(taxi.use_ivr_to_call_taxi)) {
            btnCallTaxi.setVisibility(View.VISIBLE);
            rowNumber.setVisibility(View.INVISIBLE);
            // Each update replaces the listener, so a click always uses the extras as they are
            // then.
            btnCallTaxi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String data = xmlb.xmlServicioWithLocale(mExtras.getString("telefono"),
                            mExtras.getString("pin"), mExtras.getString("id"), getResources().getConfiguration().locale
                                    .getLanguage());
                    // Non-cancelable until mHandlerCall dismisses it when the reply arrives.
                    pDialog = new ProgressDialog(getActivity());
                    pDialog.setCancelable(false);
                    pDialog.setMessage(getString(R.string.checking_login));
                    pDialog.setIndeterminate(true);
                    pDialog.show();

                    ThreadConexion thread = new ThreadConexion(mHandlerCall, data, "/servicios/call_to_taxi");
                    thread.start();
                }
            });
        } else {
            if (!taxi.telefonotaxi.equals("")) {
                tvNumber.setText(taxi.telefonotaxi);
                // The number row and the dial button are shown together only when a phone number
                // is known.
                rowNumber.setVisibility(View.VISIBLE);
                btnCallTaxi.setVisibility(View.VISIBLE);
                btnCallTaxi.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        try {
                            // ACTION_DIAL opens the dialer with the number filled in; the user
                            // still has to place the call.
                            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tvNumber
                                            .getText())));
                        } catch (Exception ex) {
                            // Covers, for example, a device with no app for tel: links; the
                            // exception's message is shown as is.
                            Toast.makeText(getActivity().getApplicationContext(), ex.getMessage(), Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                });
            } else {
                rowNumber.setVisibility(View.INVISIBLE);
                btnCallTaxi.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Asks for confirmation before cancelling. On yes, the phone, pin and id are copied under the
     * keys "phone", "pin" and "id" for CancelServiceReason. yocancel is set before the activity
     * finishes.
     */
    private void cancelarServicio() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                .setTitle(R.string.title_warning)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.ask_exit_service)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Bundle mBundle = new Bundle();
                        mBundle.putString("phone", mExtras.getString("telefono"));
                        mBundle.putString("pin", mExtras.getString("pin"));
                        mBundle.putString("id", mExtras.getString("id"));

                        startActivityForResult(new Intent(mContext, CancelServiceReason.class).putExtras(mBundle), 0);
                        yocancel = true;
                        getActivity().finish();
                    }

                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    // No only closes the dialog; the service and the status thread carry on.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.create().show();
    }
}
