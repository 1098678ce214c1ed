/*
 * Runs the map screen where a logged-in user picks a pickup point, sees nearby taxis and goes on
 * to order a cab. A location fix (locationResult) or the camera stopping (onCameraIdle) starts a
 * ThreadDireccionGPS lookup. Its reply reaches handlerDatosGPS, which fills addressGPS and the
 * address panel and may ask for nearby taxis; handlerTaxis then draws those as selectable markers.
 * The isLoading flag is shared by all these paths: it blocks a new lookup while one is pending and
 * is cleared by the handlers, by a user pan and by timer2 every 20 seconds. Non-null tel, pin and
 * empresa together count as logged in. onCreate restores a stored encrypted login and checks it
 * with the server, and onResume routes to the screen for any service already in progress.
 */
package com.fenroLix.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fenroLix.MyApp;
import com.fenroLix.R;
import com.fenroLix.Utils.AgrupationApp;
import com.fenroLix.Utils.Cifrado;
import com.fenroLix.Utils.DownloadImageTask;
import com.fenroLix.Utils.FusedLocationService;
import com.fenroLix.Utils.LocationController;
import com.fenroLix.Utils.Log;
import com.fenroLix.Utils.RoundedImageView;
import com.fenroLix.Utils.Tags;
import com.fenroLix.Utils.XMLParser;
import com.fenroLix.Utils.XmlBuilder;
import com.fenroLix.Views.CustomDialogClass;
import com.fenroLix.alarms.PendingPaymentAlarm;
import com.fenroLix.io.ThreadConexion;
import com.fenroLix.io.ThreadDireccionGPS;
import com.fenroLix.items.Agrupacion;
import com.fenroLix.items.Agrupaciones;
import com.fenroLix.items.Cliente;
import com.fenroLix.items.Direccion;
import com.fenroLix.items.Direcciones;
import com.fenroLix.items.Servicio;
import com.fenroLix.items.Taxi;
import com.gc.materialdesign.widgets.SnackBar;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * The map itself arrives later through onMapReady, after onCreate calls getMapAsync; until then
 * mMap is null, so the location callback, the handlers and moveMapTo all rely on onMapReady having
 * run first.
 */
public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback {

    // PERMISSIONS CONSTANTS
    private static final int MY_PERMISSIONS_REQUEST_GPS = 0x00;

    // CUSTOM REQ CODE
    private static final int RESULT_ADDRESS_FINDER = 0x66;

    // CUSTOM ZOOM LEVEL
    private static final int ZOOM = 18;

    /**
     * These public static fields are overwritten in onCreate by setParametrosDispositivo from the
     * screen width and the platform's release and model strings; the initializers here only apply
     * before that call.
     */
    public static int TIPO_APLICACION = 3;
    public static String VERSION_PLATAFORMA = "";
    public static String MODELO_DISPOSITIVO = "";

    private GoogleMap mMap;
    private Context mContext;
    /**
     * First address from the most recent completed lookup. It stays null until a lookup succeeds
     * with at least one address, and the order button does nothing while it is null.
     */
    private Direcciones addressGPS;
    /**
     * True from the start of an address lookup until a handler, a user pan or timer2 clears it.
     * onCameraIdle, locationResult, onActivityResult and the map click all check it before acting.
     */
    private boolean isLoading;
    /**
     * The tapped marker and its taxi. Both are reset to null before the map is cleared so that
     * deselectTaxi never recolours a marker that has already been removed.
     */
    private Marker mTaxiMarker;
    private Taxi mTaxi;
    /**
     * Parallel lists built in handlerTaxis: the marker at index i was created from the taxi at
     * index i, which is how onMarkerClick maps a marker back to its taxi.
     */
    private ArrayList<Taxi> taxis;
    private ArrayList<Marker> taxi_markers;
    /**
     * Raw reply text of the last lookup that had a non-empty status code, passed on unchanged as
     * the "xml" extra to ConfirmAddress.
     */
    private String xmlHandlerDatosGPS;
    /**
     * Position of the last fix that started a lookup. locationResult starts a new one only when a
     * fix lies more than 50 m from this point.
     */
    private LatLng lastUserLocation;
    /**
     * Time in milliseconds of the last service-in-process request. It is null until the first
     * request, and onResume skips a new request within 5000 ms of it.
     */
    private Long lastInProcessCheck;
    Geocoder geocoder;
    @SuppressWarnings("unused")
    private boolean guardado;
    private XmlBuilder _xmlb;
    private XmlBuilder xmlb;
    private XMLParser _xmlp;
    /**
     * secretKey is freshly generated after each successful login and is used to encrypt; storedKey
     * is read from the keystore file at start-up and is used to decrypt.
     */
    private SecretKey secretKey, storedKey;
    private Cifrado cifrado;
    /**
     * Credentials read back from the encrypted settings at start-up: the first line is login and
     * the second is pass.
     */
    private String login, pass;
    private PendingPaymentAlarm paymentAlarm;
    /**
     * Set from MyApp in onResume, after a login reply or from a LoginSignup result. The code
     * checks all three for null together to decide whether the user is logged in.
     */
    private String tel, pin, empresa;
    private String nombre, avatar;
    private ProgressDialog pDialog;
    private String currentAgrupation;
    private FusedLocationService fusedLocationService;
    /**
     * timer mirrors isLoading onto the progress bar every second, and timer2 forces isLoading off
     * every 20 seconds. onDestroy cancels both.
     */
    private Timer timer, timer2;

    // Android UI Components
    Toolbar mToolbar;
    Animation slide_down, slide_up;
    ThreadDireccionGPS threadDireccionGPS;
    int location;
    LinearLayout layoutCabCompany;
    LinearLayout llOptions;
    TableLayout tlCabCompany;
    Button btnOrderCab;
    private RelativeLayout cpbar;
    private RoundedImageView taxiAvatar;
    private TextView taxiName, taxiLicense, taxiExtras;
    private TextView taxiEstimatedDistance, taxiEstimatedTime;
    private RatingBar taxiRating;
    private RelativeLayout taxiLayout;
    private ImageButton closeTaxiInfo;

    // Address components
    TextView etAddress, etLocality;
    EditText etReference;

    // SNACK BAR INSTANCE
    SnackBar snackBar;

    ScrollView svCabCompany;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        // Runs before the map is requested so the static device fields are filled as early as
        // possible in the activity's life.
        setParametrosDispositivo();
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        /**
         * UI COMPONENTS INITIALIZATIONS
         */
        this.tlCabCompany = (TableLayout) findViewById(R.id.tlCabCompany);
        this.btnOrderCab = (Button) findViewById(R.id.btnOrderCab);
        this.layoutCabCompany = (LinearLayout) findViewById(R.id.layoutCabCompany);
        this.svCabCompany = (ScrollView) findViewById(R.id.svCabCompany);
        this.llOptions = (LinearLayout) findViewById(R.id.llOptions);
        this.etAddress = (TextView) findViewById(R.id.etAddress);
        this.etLocality = (TextView) findViewById(R.id.etLocality);
        this.etReference = (EditText) findViewById(R.id.etReference);
        this.cpbar = (RelativeLayout) findViewById(R.id.cpbar);
        this.taxiLayout = (RelativeLayout) findViewById(R.id.taxiLayout);
        this.taxiName = (TextView) findViewById(R.id.taxiName);
        this.taxiLicense = (TextView) findViewById(R.id.taxiLicense);
        this.taxiExtras = (TextView) findViewById(R.id.taxiExtra);
        this.closeTaxiInfo = (ImageButton) findViewById(R.id.taxiCloseBtn);
        this.taxiRating = (RatingBar) findViewById(R.id.taxiRating);
        this.taxiAvatar = (RoundedImageView) findViewById(R.id.taxiAvatar);
        this.taxiEstimatedDistance = (TextView) findViewById(R.id.taxiEstimatedDistance);
        this.taxiEstimatedTime = (TextView) findViewById(R.id.taxiEstimatedTime);

        /**
         * INITIALLY HIDE TAXI INFORMATION COMPONENTS
         */
        this.taxiEstimatedDistance.setVisibility(View.GONE);
        this.taxiEstimatedTime.setVisibility(View.GONE);
        this.taxiLayout.setVisibility(View.GONE);

        /**
         * CLOSE TAXI INFORMATION BUTTON LISTENER
         */
        this.closeTaxiInfo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                deselectTaxi();
            }
        });

        /**
         * INITIALLY DECLARED CLICKABLE
         */
        this.etAddress.setClickable(true);
        this.etReference.setClickable(true);

        // INITIAL STATE
        mContext = this;
        // Starting at (0,0) means the first real fix is almost always more than 50 m away, so it
        // passes locationResult's distance check and triggers the first lookup.
        this.location = 0;
        this.lastUserLocation = new LatLng(0, 0);
        this.isLoading = false;

        this.xmlb = new XmlBuilder();
        this.slide_down = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
        this.slide_up = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);

        // llOptions becomes GONE only when slide_down ends. During the animation it still reads as
        // VISIBLE, which is the state showLayoutAddress tests.
        this.slide_down.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }

            @Override
            public void onAnimationEnd(Animation a) {
                llOptions.setVisibility(View.GONE);
            }
        });

        // Likewise llOptions becomes VISIBLE only after slide_up finishes, so
        // showLayoutAddress(true) can start the animation again while it is still running.
        this.slide_up.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }

            @Override
            public void onAnimationEnd(Animation a) {
                llOptions.setVisibility(View.VISIBLE);
            }
        });

        /**
         * ADDRESS VIEW MUST BE HIDDEN INITIALLY
         */
        showLayoutAddress(false);

        /**
         * TOOLBAR INITIALIZATION
         */
        this.mToolbar = (Toolbar) findViewById(R.id.address_finder_toolbar);
        if (this.mToolbar != null)
            this.mToolbar.setNavigationIcon(R.drawable.ic_menu_white_24dp);
        setSupportActionBar(this.mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(null);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        /**
         * NAVIGATE TO ASK SERVICE
         */
        this.btnOrderCab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The order button always uses this fixed grouping id. Logo buttons built in
                // mostrarAgrupaciones set currentAgrupation from their own tag instead.
                currentAgrupation = "232";

                // Request code 0x65 equals 101 in decimal, so the LoginSignup result is handled by
                // the case 101 branch of onActivityResult.
                if (tel != null && pin != null && empresa != null) {

                    if (addressGPS != null) {

                        // DON'T FORGET REFERENCE INFORMATION
                        if (AgrupationApp.reference_required && etReference.getText().toString().trim().length() <= 0) {
                            if (etReference.requestFocus()) {
                                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            }
                            Toast.makeText(mContext, getString(R.string.reference_not_null),
                                    Toast.LENGTH_LONG).show();
                        } else {

                            // direccion_formato comes from the address TextView, which the user
                            // may have edited through the dialog, while calle, numero and the
                            // coordinates come from addressGPS. "taxi" is null when no marker is
                            // selected.
                            Bundle mBundle = new Bundle();
                            mBundle.putString("xml", xmlHandlerDatosGPS);
                            mBundle.putString("calle", addressGPS.calle);
                            mBundle.putString("direccion_formato", etAddress.getText().toString().trim());
                            mBundle.putString("localidad", addressGPS.localidad);
                            mBundle.putString("pais", addressGPS.pais);
                            mBundle.putString("serv_nombre", addressGPS.nombre);
                            mBundle.putString("serv_latitud", addressGPS.latitud);
                            mBundle.putString("serv_longitud", addressGPS.longitud);
                            mBundle.putString("location_id", addressGPS.location_id);
                            mBundle.putString("agrupation_id", currentAgrupation);
                            mBundle.putString("reference", etReference.getText().toString());
                            mBundle.putString("numero", addressGPS.numero.trim());
                            mBundle.putString("piso", addressGPS.piso);
                            mBundle.putString("telefono", tel);
                            mBundle.putString("pin", pin);
                            mBundle.putString("empresa", empresa);
                            mBundle.putParcelable("taxi", mTaxi);
                            // The panel is slid away before ConfirmAddress is started, so it is
                            // not open when the user comes back to this screen.
                            showLayoutAddress(false);
                            startActivityForResult(new Intent(mContext, ConfirmAddress.class).putExtras(mBundle), 0x00);
                        }
                    }
                } else {
                    Bundle res = new Bundle();
                    res.putInt("requestCode", 0x65);
                    startActivityForResult(new Intent(mContext, LoginSignup.class).putExtras(res), 0x65);
                }
            }
        });

        /**
         * TIMER FOR LOADING ACTION
         */
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (isLoading) {
                            cpbar.setAlpha(1.0f);
                            cpbar.animate()
                                    .translationY(cpbar.getHeight() / 2);

                            if (snackBar != null && snackBar.isShowing()) {
                                snackBar.dismiss();
                            }

                        } else {
                            cpbar.animate()
                                    .translationY(0)
                                    .alpha(0.0f);
                        }

                    }
                });
            }
        }, 0, 1000);

        /**
         * FORCE END RUNNABLE TO DISMISS LOADING STATE
         */
        timer2 = new Timer();
        // Runs at time 0 and then every 20000 ms on a fixed schedule that does not depend on when
        // a lookup started. A lookup whose reply never arrives therefore blocks new ones for
        // anywhere from 0 to 20 seconds.
        timer2.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        isLoading = false;
                    }
                });
            }
        }, 0, 20000);// 20 SECONDS

        /**
         * TEXT CHANGING ACTION - ADDRESS
         */
        etAddress.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                final CustomDialogClass cdd = new CustomDialogClass(MapsActivity.this,
                        getString(R.string.changeLocation), "");
                cdd.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                cdd.show();
                final EditText et = cdd.etTextReference;
                cdd.etTextReference.setText(etAddress.getText().toString().trim());
                cdd.btnAccept.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        etAddress.setText(et.getText());
                        cdd.dismiss();
                    }
                });

            }
        });

        /**
         * TEXT CHANGING ACTION - REFERENCE ADDRESS
         */
        etReference.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final CustomDialogClass cdd = new CustomDialogClass(MapsActivity.this,
                        getString(R.string.changeReference), getString(R.string.hint_reference_address));
                cdd.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                cdd.show();
                final EditText et = cdd.etTextReference;
                cdd.etTextReference.setText(etReference.getText());
                cdd.btnAccept.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        etReference.setText(et.getText());
                        cdd.dismiss();
                    }
                });
            }
        });

        this.geocoder = new Geocoder(mContext, Locale.getDefault());

        this._xmlp = new XMLParser();
        this._xmlb = new XmlBuilder();

        File cp_f = new File("/data/data/com.Smartcab.Cabit/files/ciphertext");
        File f = new File("/data/data/com.Smartcab.Cabit/files/keystore");

        // A stored login exists only when both the ciphertext and the keystore file are present;
        // otherwise the user is prompted to log in.
        if (cp_f.exists() && f.exists()) {// |LOGIN_SAVED
            // OBTENIENDO LLAVE PARA DESCIFRADO
            this.guardado = true;
            // Reads the whole keystore file as raw DESede key bytes. If this throws, the stack
            // trace is printed and storedKey stays null.
            try {
                DataInputStream in = new DataInputStream(new FileInputStream(f));
                byte[] rawkey = new byte[(int) f.length()];
                in.readFully(rawkey);
                in.close();
                DESedeKeySpec keyspec = new DESedeKeySpec(rawkey);
                this.storedKey = SecretKeyFactory.getInstance("DESede").generateSecret(keyspec);
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.cifrado = new Cifrado(this.storedKey);
            // Writes the decrypted content of the ciphertext file to settings.dat, which
            // readSettings then opens by name from the app's files directory.
            try {
                this.cifrado.descifrar(new FileInputStream("/data/data/com.Smartcab.Cabit/files/ciphertext"),
                        new FileOutputStream("/data/data/com.Smartcab.Cabit/files/settings.dat"));
            } catch (FileNotFoundException e3) {
                e3.printStackTrace();
            }
            File f2 = new File("/data/data/com.Smartcab.Cabit/files/settings.dat");

            try {
                // readSettings returns a 255-char buffer padded with NUL characters, and trim()
                // strips those because it removes every char up to U+0020. For example
                // "5551234\nabcd" followed by 243 NULs gives login "5551234" and pass "abcd". Any
                // failure, such as a missing second line or a null result, is swallowed and leaves
                // the fields null.
                String settings = readSettings("settings.dat");
                String[] sets = settings.split("\n");
                this.login = sets[0].trim();
                this.pass = sets[1].trim();
            } catch (Exception e) {
            }
            // The plain-text settings file is removed as soon as its lines have been read, so only
            // the encrypted copy stays on disk.
            f2.delete();

            /**
             * CREATE ALARM TO CHECK PAYMENTS
             */
            paymentAlarm = new PendingPaymentAlarm(mContext, login, pass);
            paymentAlarm.setAlarm(15000);

            // A non-cancelable progress dialog blocks the screen while the login request runs on a
            // ThreadConexion. handlerConexion dismisses the dialog first thing when the reply
            // arrives.
            String data = this._xmlb.xmlLoginCliente(this.login, this.pass);
            this.pDialog = new ProgressDialog(this.mContext);
            this.pDialog.setCancelable(false);
            this.pDialog.setMessage(getString(R.string.checking_login));
            this.pDialog.setIndeterminate(true);
            this.pDialog.show();
            ThreadConexion thread = new ThreadConexion(this.handlerConexion, data, "/servicios/login");
            thread.start();
        } else {

            // With no stored login, the user is prompted to log in. Tapping the action opens
            // LoginSignup with request code 0x65, whose result is handled by case 101 of
            // onActivityResult.
            isLoading = false;
            snackBar = new SnackBar(this, getString(R.string.must_log_in),
                    getString(R.string.accept_button), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle res = new Bundle();
                    res.putInt("requestCode", 0x65);
                    startActivityForResult(new Intent(mContext, LoginSignup.class).putExtras(res), 0x65);
                }
            });
            snackBar.setIndeterminate(true);
            snackBar.show();
        }
    }

    /**
     * Receives the login reply on the main thread. On success it publishes the session to MyApp,
     * generates a new key, writes login and pass to settings.dat, encrypts that file into
     * ciphertext and deletes the plain copy. A refused login deletes all stored files; a transport
     * failure shows a toast and keeps the files.
     */
    private Handler handlerConexion = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            pDialog.dismiss();
            if (msg.what == Tags.CONEXION_CORRECTA) {
                Cliente cl = _xmlp.parsealogin(msg.obj.toString());
                if (cl.codigo.equals(Tags.SOLICITUD_ADMITIDA)) {
                    // The fields are filled from MyApp right after setting it, so this activity
                    // and the application object hold the same session values.
                    empresa = cl.empresa;

                    ((MyApp) mContext.getApplicationContext()).setTel(login);
                    ((MyApp) mContext.getApplicationContext()).setPin(pass);
                    ((MyApp) mContext.getApplicationContext()).setEmpresa(empresa);
                    ((MyApp) mContext.getApplicationContext()).setNombre(cl.nombre);
                    ((MyApp) mContext.getApplicationContext()).setAvatar(cl.avatar);

                    tel = ((MyApp) getApplication()).getTel();
                    pin = ((MyApp) getApplication()).getPin();
                    empresa = ((MyApp) getApplication()).getEmpresa();
                    nombre = ((MyApp) getApplication()).getNombre();
                    avatar = ((MyApp) getApplication()).getAvatar();

                    try {
                        // mkdirs makes sure the directory exists, and createNewFile does nothing
                        // if the file already exists. The FileOutputStream below then overwrites
                        // any old key.
                        File keyfile = new File("/data/data/com.Smartcab.Cabit/files/keystore");
                        File dir = new File("/data/data/com.Smartcab.Cabit/files/");
                        dir.mkdirs();
                        keyfile.createNewFile();

                        // A new key is made on every successful login, so the key on disk and the
                        // ciphertext written below always belong to the same login.
                        secretKey = KeyGenerator.getInstance("DESede").generateKey();
                        SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("DESede");
                        DESedeKeySpec keyspec = (DESedeKeySpec) keyfactory.getKeySpec(secretKey, DESedeKeySpec.class);
                        byte[] rawkey = keyspec.getKey();

                        FileOutputStream out = new FileOutputStream(keyfile);
                        out.write(rawkey);
                        out.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The plain-text file has to exist before cifrar reads it, and it is deleted
                    // right after encryption. If the ciphertext stream cannot be opened, a toast
                    // is shown and settings.dat is left on disk.
                    writeSettings("settings.dat", login + "\n" + pass);
                    cifrado = new Cifrado(secretKey);
                    try {
                        cifrado.cifrar(new FileInputStream("/data/data/com.Smartcab.Cabit/files/settings.dat"),
                                new FileOutputStream("/data/data/com.Smartcab.Cabit/files/ciphertext"));
                        File f = new File("/data/data/com.Smartcab.Cabit/files/settings.dat");
                        f.delete();
                    } catch (FileNotFoundException e) {
                        Toast.makeText(mContext, "Exception", Toast.LENGTH_SHORT).show();
                    }

                    isLoggedIn = true;
                } else {
                    Toast.makeText(mContext, getString(R.string.fail_login), Toast.LENGTH_LONG).show();
                    borrarArchivos();
                }
            } else {
                // Any code other than CONEXION_CORRECTA lands here. SERVER_ERROR shows its own
                // message and every other code shows the generic connection error.
                Toast.makeText(mContext, getString(msg.what == Tags.SERVER_ERROR ? R.string.server_error : R.string.connection_error), Toast.LENGTH_LONG).show();
            }
        }
    };

    private boolean isLoggedIn;

    /**
     * Replaces the named file in the app's private files directory (MODE_PRIVATE does not append).
     * Write errors are printed rather than thrown, so callers cannot tell whether the write
     * worked.
     */
    private void writeSettings(String file, String data) {
        FileOutputStream fOut = null;
        OutputStreamWriter osw = null;
        try {
            fOut = openFileOutput(file, Context.MODE_PRIVATE);
            osw = new OutputStreamWriter(fOut);
            osw.write(data);
            osw.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                osw.close();
                fOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Makes a single read of at most 255 chars and builds the string from the whole buffer. A
     * successful read therefore always returns 255 chars, with NUL padding after the data; if the
     * file cannot be opened, the method returns null.
     */
    private String readSettings(String file) {
        FileInputStream fIn = null;
        InputStreamReader isr = null;
        char[] inputBuffer = new char[255];
        String data = null;
        try {
            fIn = openFileInput(file);
            isr = new InputStreamReader(fIn);
            isr.read(inputBuffer);
            data = new String(inputBuffer);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (isr != null) {
                    isr.close();
                    fIn.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Each file is deleted in its own try block so one failure does not stop the others.
     * File.delete returns false for a missing file and does not throw.
     */
    private void borrarArchivos() {
        try {
            File f = new File("/data/data/com.Smartcab.Cabit/files/keystore");
            f.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            File f = new File("/data/data/com.Smartcab.Cabit/files/settings.dat");
            f.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            File f = new File("/data/data/com.Smartcab.Cabit/files/ciphertext");
            f.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The home button opens MainNavegation and hides the up arrow; onResume turns the arrow back
     * on when the user returns.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // ACTION BAR ACTIONS
            case android.R.id.home:
                Intent intent = new Intent(this, MainNavegation.class);
                startActivity(intent);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Called once the map fragment is ready. On the permission path it is called again from
     * onRequestPermissionsResult, so everything below must cope with running twice.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        /**
         * TOP PADDING FOR THE MAP
         */
        mMap.setPadding(0, 80, 0, 0);

        mMap.getUiSettings().setCompassEnabled(false);

        // From Android M on, location permission is granted at runtime. If neither fine nor coarse
        // is granted, the method asks and returns before any listener is installed; on older
        // versions the permission is granted at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                        MY_PERMISSIONS_REQUEST_GPS);
                return;
            } else {
                mMap.setMyLocationEnabled(true);
            }
        } else {
            mMap.setMyLocationEnabled(true);
        }

        // show my location button
        mMap.getUiSettings().setMyLocationButtonEnabled(true);

        // If a lookup is already pending at this point, none of the location request, camera
        // listeners or map-click listener is installed, and only the marker listener below is set.
        if (!isLoading) {
            this.fusedLocationService = new FusedLocationService(this);
            fusedLocationService.getLocation(locationResult);

            mMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
                @Override
                public void onCameraMoveStarted(int reason) {
                    // Any camera move hides the address panel; onCameraIdle or a map tap brings it
                    // back.
                    showLayoutAddress(false);
                    // A pan by the user is looked up at its idle even while a lookup is pending.
                    if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) isLoading = false;
                }
            });

            // when map is moving wee need to change address when camera
            // movement is stoped
            mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    if (!isLoading) {
                        if (tel != null && pin != null && empresa != null) {

                            // reset selected taxi for the next ones
                            mTaxi = null;
                            mTaxiMarker = null;
                            deselectTaxi();
                            // Clearing the map removes every taxi marker, but taxi_markers keeps
                            // its old, removed entries until handlerTaxis rebuilds it.
                            mMap.clear();

                            isLoading = true;
                            cpbar.setAlpha(1.0f);
                            cpbar.animate().translationY(cpbar.getHeight() / 2);

                            if (snackBar != null && snackBar.isShowing()) {
                                snackBar.dismiss();
                            }


                            // The lookup uses the camera target rather than the device position,
                            // so panning the map chooses the pickup point.
                            threadDireccionGPS = new ThreadDireccionGPS(handlerDatosGPS, tel, pin, null,
                                    String.valueOf(mMap.getCameraPosition().target.latitude),
                                    String.valueOf(mMap.getCameraPosition().target.longitude));
                            threadDireccionGPS.start();

                            // Shows the previous address right away; handlerDatosGPS replaces it
                            // when the new reply arrives.
                            if (addressGPS != null) {
                                etAddress.setText(getString(R.string.formated_address, addressGPS.calle, addressGPS.numero));
                            }
                        } else {
                            isLoading = false;

                            // A new login prompt is made only when an earlier snackbar exists and
                            // is no longer showing. If snackBar is null, nothing is shown here.
                            if (snackBar != null && !snackBar.isShowing()) {
                                snackBar = new SnackBar(MapsActivity.this, getString(R.string.must_log_in),
                                        getString(R.string.accept_button), new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Bundle res = new Bundle();
                                        res.putInt("requestCode", 0x65);
                                        startActivityForResult(new Intent(mContext, LoginSignup.class).putExtras(res), 0x65);
                                    }
                                });
                                snackBar.setIndeterminate(true);
                                snackBar.show();
                            }


                        }
                    }
                }
            });


            // A tap on the map toggles the address panel. It opens only when no lookup is pending,
            // and showLayoutAddress also requires a logged-in user.
            mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng point) {
                    if (llOptions.getVisibility() == View.VISIBLE) {
                        showLayoutAddress(false);
                    } else {
                        if (!isLoading) {
                            showLayoutAddress(true);
                        }
                    }
                }
            });
        }

        /**
         * ALLOW MAP MARKERS BE MULTIPLE SELECTED
         */
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            // The tapped marker gets the selected icon and its taxi is found by the marker's index
            // in taxi_markers. The user-location dot is not a Marker, so it never reaches this
            // listener.
            @Override
            public boolean onMarkerClick(Marker marker) {
                marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.taxi_selected));
                mTaxiMarker = marker;
                int i = taxi_markers.indexOf(marker);
                mTaxi = taxis.get(i);

                // COMPROBAMOS LA URL DEL AVATAR ANTES
                if (!mTaxi.avatar.equals("")) {
                    // TAXI AVATAR
                    new DownloadImageTask(taxiAvatar,
                            BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_cabe))
                            .execute(mTaxi.avatar);
                } else {
                    taxiAvatar.setImageResource(R.drawable.ic_cabe);
                }

                // TAXI NAME
                taxiName.setText(mTaxi.nombretaxista);

                // LICENSE
                taxiLicense.setText(getResources().getText(R.string.taxi_on_the_door_license) + ": " + mTaxi.licencia);

                // EXTRA OPTIONS

                taxiExtras.setText(
                        getResources().getText(R.string.taxi_on_the_door_model) + ": " + mTaxi.modelo + "\n" +
                                getResources().getText(R.string.extra_options_button) + ": " + mTaxi.extra_options);

                // ESTIMATED DISTANCE
                if (mTaxi.distance.equals("")) {
                    taxiEstimatedDistance.setVisibility(View.GONE);
                }else{
                    String estimated_distance = getResources().getString(R.string.estimated_distance)+ ": " +mTaxi.distance;
                    taxiEstimatedDistance.setText(estimated_distance);
                    taxiEstimatedDistance.setVisibility(View.VISIBLE);
                }

                // ESTIMATED TIME
                if (mTaxi.time.equals("")) {
                    taxiEstimatedTime.setVisibility(View.GONE);
                }else{
                    String estimated_time = getResources().getString(R.string.estimated_time)+ ": " +mTaxi.time;
                    taxiEstimatedTime.setText(estimated_time);
                    taxiEstimatedTime.setVisibility(View.VISIBLE);
                }

                // RATING
                taxiRating.setRating(mTaxi.rating);

                taxiLayout.setVisibility(View.VISIBLE);

                /* RETURN TRUE TO CONSUME THE EVENT SO THE DEFAULT INFO WINDOW IS NOT SHOWN */
                return true;
            }
        });
    }

    /**
     * ANIMATE CAMERA AND MOVETO METHODS
     */
    private void moveMapTo(double latitude, double longitude, boolean animate, int zoom) {
        // Builds one camera update for both paths. Animating makes onCameraIdle fire when the
        // motion ends, and moving jumps to the new position at once.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom);
        if (animate)
            mMap.animateCamera(cameraUpdate);
        else
            mMap.moveCamera(cameraUpdate);
    }

    // Define the callback for what to do when message is received
    private Handler handlerDatosGPS = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == Tags.CONEXION_CORRECTA) {
                String xml = msg.obj.toString();

                try {
                    // Re-decodes text that was read as Latin-1. The ISO-8859-1 bytes are the
                    // original bytes, and new String decodes them with the platform default
                    // charset, which is UTF-8 on Android. For example "Ã©" gives the bytes C3 A9,
                    // which decode back to "é".
                    xml = new String(xml.getBytes("ISO-8859-1"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                if (!xml.equals("")) {

                    XMLParser _xmlp = new XMLParser();

                    xmlHandlerDatosGPS = xml;
                    Direccion di = _xmlp.parseadirecciones(xml);
                    if (!di.codigo.equals("")) {
                        if (di.codigo.equals(Tags.PETICION_VALIDACION_DIRECCIONES_COMPLETADA)) {
                            // Only the side effect is used: addressGPS becomes the first address
                            // in the list. If the list is empty, the previous addressGPS stays.
                            getListaDirecciones(di.lista);

                            if (addressGPS != null) {
                                // Nearby taxis are requested only under this search policy, with
                                // "25" and the device language as parameters; the reply goes to
                                // handlerTaxis.
                                if (di.search_policy.equals("direct_taxi_selection")) {
                                    xmlb = new XmlBuilder();
                                    String xmlReqTaxis = xmlb.xmlTaxisByPosition(tel, pin, addressGPS.latitud,
                                            addressGPS.longitud, "25", getResources().getConfiguration().locale
                                                    .getLanguage());
                                    ThreadConexion thread = new ThreadConexion(handlerTaxis, xmlReqTaxis,
                                            "/taxis/nearest");
                                    thread.start();
                                }

                                // TEXT EDIT VIEW
                                etReference.setText("");
                                etAddress.setText(getString(R.string.formated_address, addressGPS.calle, addressGPS.numero));
                                etLocality.setText(getString(R.string.formated_address, addressGPS.localidad, addressGPS.pais));

                                if ("69d37f52".equals("")) {
                                    // GRUPOS
                                    layoutCabCompany.setVisibility(View.VISIBLE);
                                    btnOrderCab.setVisibility(View.GONE);

                                    String data = xmlb.xmlAgrupaciones(tel, pin, addressGPS.location_id);
                                    ThreadConexion thread = new ThreadConexion(handlerAgrupaciones, data,
                                            "/agrupations/search");
                                    thread.start();

                                } else {
                                    // NOT AGRUPATIONS
                                    isLoading = false;

                                    // LOADING PROGRESS CIRCLE
                                    cpbar.animate().translationY(0).alpha(0.0f);

                                    // HIDE AGRUPATIONS LAYOUT
                                    layoutCabCompany.setVisibility(View.GONE);

                                    // SHOW ORDER BUTTON
                                    btnOrderCab.setVisibility(View.VISIBLE);
                                    // slide_up is started directly rather than through
                                    // showLayoutAddress, so the panel animates in even when it is
                                    // already visible.
                                    llOptions.startAnimation(slide_up);
                                }

                            } else {
                                // Reached when the reply listed no address and none was held from
                                // before; the lookup ends without filling the panel.
                                isLoading = false;

                                if (di.lista.size() > 0) {
                                    addressGPS = di.lista.get(0);
                                }
                            }
                        } else {
                            isLoading = false;
                        }
                    } else {
                        isLoading = false;
                    }
                } else {
                    isLoading = false;
                }
            } else if (msg.what == Tags.SERVER_ERROR) {
                isLoading = false;
                Toast.makeText(mContext, getString(R.string.server_error), Toast.LENGTH_LONG).show();
            }
        }
    };

    private Handler handlerAgrupaciones = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == Tags.CONEXION_CORRECTA) {
                XMLParser xmlp2 = new XMLParser();
                Agrupacion ag = xmlp2.parseaAgrupaciones(msg.obj.toString());
                if (ag.codigo.equals("007")) {
                    mostrarAgrupaciones(ag.lista);
                    isLoading = false;
                } else {
                    isLoading = false;
                    Toast.makeText(mContext, getString(R.string.fav_error), Toast.LENGTH_LONG).show();
                }

                // LOADING PROGRESS CIRCLE
                cpbar.animate().translationY(0).alpha(0.0f);
            } else if (msg.what == Tags.SERVER_ERROR) {
                isLoading = false;
                Toast.makeText(mContext, getString(R.string.server_error), Toast.LENGTH_LONG).show();
            } else {
                isLoading = false;
                Toast.makeText(mContext, getString(R.string.connection_error), Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Replaces all markers with one per returned taxi, in list order, so marker index i always
     * matches taxis index i. Any earlier selection is cleared first. Other failures besides
     * SERVER_ERROR are ignored silently.
     */
    private Handler handlerTaxis = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == Tags.CONEXION_CORRECTA) {
                String xml = msg.obj.toString();
                XMLParser _xmlp = new XMLParser();
                taxis = _xmlp.parseaTaxis(xml);
                mMap.clear();
                mTaxi = null;
                mTaxiMarker = null;
                deselectTaxi();
                taxi_markers = new ArrayList<Marker>();
                Iterator<Taxi> iter = taxis.iterator();
                while (iter.hasNext()) {
                    Taxi taxi = iter.next();
                    MarkerOptions marker_options = new MarkerOptions()
                            .position(new LatLng(taxi.getLatitud(), taxi.getLongitud()))
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.taxi));
                    taxi_markers.add(mMap.addMarker(marker_options));
                }
            } else if (msg.what == Tags.SERVER_ERROR) {
                Toast.makeText(mContext, getString(R.string.server_error), Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Sends the user to the screen matching a service already in progress. Both the service and
     * its taxi are parsed from the same reply. Pending or in-process states open SearchingCab;
     * attended, confirmed or awaiting-confirmation states open OnHisWay; and each remaining known
     * state has its own screen. An unknown state leaves the user on the map.
     */
    private Handler handlerServiceInProcess = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == Tags.CONEXION_CORRECTA) {
                Servicio si = _xmlp.parseaservicio(msg.obj.toString());
                Taxi tx = _xmlp.parseataxi(msg.obj.toString());

                if (si.codigo.equals(Tags.SOLICITUD_ADMITIDA)) {
                    try {
                        Bundle extras = new Bundle();
                        extras.putString("telefono", tel);
                        extras.putString("pin", pin);
                        extras.putString("id", si.servicio_id);
                        extras.putParcelable("service", si);
                        extras.putParcelable("taxi", tx);

                        if (si.codigo_estado.equals(Tags.PENDIENTE)) {
                            startActivityForResult(new Intent(mContext, SearchingCab.class).putExtras(extras), 0x00);
                        } else if (si.codigo_estado.equals(Tags.ENPROCESO)) {
                            startActivityForResult(new Intent(mContext, SearchingCab.class).putExtras(extras), 0x00);
                        } else if (si.codigo_estado.equals(Tags.ATENDIDO)) {
                            startActivityForResult(new Intent(mContext, OnHisWay.class).putExtras(extras), 0x00);
                        } else if (si.codigo_estado.equals(Tags.CONFIRMADO)) {
                            startActivityForResult(new Intent(mContext, OnHisWay.class).putExtras(extras), 0x00);
                        } else if (si.codigo_estado.equals(Tags.VIAJECURSO)) {
                            startActivityForResult(new Intent(mContext, BoardedPassenger.class).putExtras(extras), 0x00);
                        } else if (si.codigo_estado.equals(Tags.ESPERANDOPASAJERO)) {
                            startActivityForResult(new Intent(mContext, CabHasArrived.class).putExtras(extras), 0x00);
                        } else if (si.codigo_estado.equals(Tags.PASAJEROAUSENTE)) {
                            startActivityForResult(new Intent(mContext, AbsentPassenger.class).putExtras(extras), 0x00);
                        } else if (si.codigo_estado.equals(Tags.ESPERANDOCONFIRMACION)) {
                            startActivityForResult(new Intent(mContext, OnHisWay.class).putExtras(extras), 0x00);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * LOCATION RESULT FOR CGPS HANDLER - FusedLocationService
     */

    private FusedLocationService.LocationResult locationResult = new FusedLocationService.LocationResult() {

        // Starts a lookup for a fix only when none is pending, the user is logged in and the fix
        // is more than 50 m from lastUserLocation. A fix 30 m from the last one is ignored, so
        // small GPS jitter does not reload the address.
        @Override
        public void gotLocation(Location location) {

            if (location != null) {
                Location locationOne = new Location("");
                locationOne.setLatitude(lastUserLocation.latitude);
                locationOne.setLongitude(lastUserLocation.longitude);
                // distanceTo returns metres along the WGS84 ellipsoid. Because lastUserLocation
                // starts at (0,0), the first fix is usually thousands of kilometres away.
                float distanceInMetersOne = locationOne.distanceTo(location);
                if (!isLoading && tel != null && pin != null && empresa != null && distanceInMetersOne > 50) {

                    mMap.clear();

                    // reset selected taxi for the next ones
                    mTaxi = null;
                    mTaxiMarker = null;
                    deselectTaxi();

                    isLoading = true;
                    cpbar.setAlpha(1.0f);
                    cpbar.animate().translationY(cpbar.getHeight() / 2);

                    if (snackBar != null && snackBar.isShowing()) {
                        snackBar.dismiss();
                    }

                    showLayoutAddress(false);

                    threadDireccionGPS = new ThreadDireccionGPS(handlerDatosGPS, tel, pin, null,
                            String.valueOf(location.getLatitude()),
                            String.valueOf(location.getLongitude()));
                    threadDireccionGPS.start();

                    if (addressGPS != null) {
                        etAddress.setText(getString(R.string.formated_address, addressGPS.calle, addressGPS.numero));
                    }


                    // lastUserLocation is updated only when a lookup starts, so the 50 m test
                    // always measures from the last fix that was looked up.
                    lastUserLocation = new LatLng(location.getLatitude(), location.getLongitude());
                    // The camera animation ends in onCameraIdle, which skips its own lookup
                    // because isLoading was set true above.
                    moveMapTo(location.getLatitude(), location.getLongitude(), true, ZOOM);
                }

            }


        }

    };

    /**
     * Sets addressGPS to the first entry and returns every entry's name. The caller ignores the
     * returned list. For an empty list, addressGPS is left as it was and an empty list is
     * returned.
     */
    private ArrayList<String> getListaDirecciones(ArrayList<Direcciones> lista) {
        ArrayList<String> resultado = new ArrayList<String>();
        for (int i = 0; i < lista.size(); i++) {
            if (i == 0) {
                addressGPS = lista.get(i);
            }
            resultado.add(lista.get(i).nombre);
        }

        return resultado;
    }

    private void mostrarAgrupaciones(ArrayList<Agrupaciones> lista) {

        lista.add(0, new Agrupaciones(getString(R.string.agrupacion_cualquiera), getString(R.string.agrupacion_cualquiera)));

        TableRow.LayoutParams lp = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT);

        String id = null, logo, name;
        TextView tvCabCompanyName;
        ImageView ivCabCompanyLogo;
        TableRow row = new TableRow(this);
        LinearLayout ll;
        LinearLayout.LayoutParams layoutParams, layoutParamsLn = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        tlCabCompany.removeAllViews();
        layoutParamsLn.setMargins(10, 0, 10, 0);

        if (lista.size() > 0) {
            for (int i = 0; i <= lista.size() - 1; i++) {
                name = lista.get(i).nombre;
                id = lista.get(i).location_id;
                logo = lista.get(i).logo;
                name = name.replace('+', ' ');

                ll = new LinearLayout(this);
                ll.setOrientation(LinearLayout.VERTICAL);
                ll.setGravity(Gravity.CENTER_VERTICAL);
                ll.setGravity(Gravity.CENTER_HORIZONTAL);
                row.setLayoutParams(lp);
                tvCabCompanyName = new TextView(this);
                ivCabCompanyLogo = new ImageButton(this);

                ivCabCompanyLogo.setTag(R.string.agrupation_id_tag, id);
                ivCabCompanyLogo.setTag(R.string.agrupation_name_tag, name);
                tvCabCompanyName.setText(name);
                tvCabCompanyName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                tvCabCompanyName.setTextColor(getResources().getColor(R.color.white));
                tvCabCompanyName.setGravity(Gravity.CENTER);

                ivCabCompanyLogo.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.background_transparent, null));

                // LOGO DIMENSION
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);

                int valueInPixels = 0;

                if (metrics.widthPixels <= 320) {
                    valueInPixels = 60;
                }

                if (metrics.widthPixels > 320 && metrics.widthPixels <= 480) {
                    valueInPixels = 60;
                }

                if (metrics.widthPixels > 490 && metrics.widthPixels <= 720) {
                    valueInPixels = 100;
                }

                if (metrics.widthPixels > 721) {
                    valueInPixels = 110;
                }

                // SET DIMENSIONS
                layoutParams = new LinearLayout.LayoutParams(valueInPixels, valueInPixels);
                ivCabCompanyLogo.setLayoutParams(layoutParams);

                // DEFAULT DRAWABLE IMAGE BY IMAGE VIEW LAYOUT
                Bitmap cabIcon = BitmapFactory.decodeResource(getResources(), R.drawable.cab_trans);
                ivCabCompanyLogo
                        .setImageBitmap(Bitmap.createScaledBitmap(cabIcon, valueInPixels, valueInPixels, false));

                // PICASSO
                if (logo != null && logo.length() > 0) {
                    Picasso.with(this).load(logo).placeholder(new BitmapDrawable(getResources(),
                            Bitmap.createScaledBitmap(cabIcon, valueInPixels, valueInPixels, false)))
                            .error(new BitmapDrawable(getResources(),
                                    Bitmap.createScaledBitmap(cabIcon, valueInPixels, valueInPixels, false)))
                            .resize(valueInPixels, valueInPixels).into(ivCabCompanyLogo);
                }

                // /DIRECT TO ADDRESS CONFIRMATION
                ivCabCompanyLogo.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        currentAgrupation = String.valueOf(v.getTag(R.string.agrupation_id_tag));


                        if (tel != null && pin != null && empresa != null) {

                            if (addressGPS != null) {

                                // DON'T FORGET REFERENCE INFORMATION
                                if (AgrupationApp.reference_required && etReference.getText().toString().trim().length() <= 0) {
                                    if (etReference.requestFocus()) {
                                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                    }
                                    Toast.makeText(mContext, getString(R.string.reference_not_null),
                                            Toast.LENGTH_LONG).show();
                                } else {

                                    Bundle mBundle = new Bundle();
                                    mBundle.putString("xml", xmlHandlerDatosGPS);
                                    mBundle.putString("calle", addressGPS.calle);
                                    mBundle.putString("direccion_formato", etAddress.getText().toString().trim());
                                    mBundle.putString("localidad", addressGPS.localidad);
                                    mBundle.putString("pais", addressGPS.pais);
                                    mBundle.putString("serv_nombre", addressGPS.nombre);
                                    mBundle.putString("serv_latitud", addressGPS.latitud);
                                    mBundle.putString("serv_longitud", addressGPS.longitud);
                                    mBundle.putString("location_id", addressGPS.location_id);
                                    mBundle.putString("agrupation_id", currentAgrupation);
                                    mBundle.putString("reference", etReference.getText().toString());
                                    mBundle.putString("numero", addressGPS.numero.trim());
                                    mBundle.putString("piso", addressGPS.piso);
                                    mBundle.putString("telefono", tel);
                                    mBundle.putString("pin", pin);
                                    mBundle.putString("empresa", empresa);
                                    showLayoutAddress(false);
                                    startActivityForResult(new Intent(mContext, ConfirmAddress.class).putExtras(mBundle), 0x00);
                                }
                            }
                        } else {
                            Bundle res = new Bundle();
                            res.putInt("requestCode", 0x65);
                            startActivityForResult(new Intent(mContext, LoginSignup.class).putExtras(res), 0x65);
                        }
                    }
                });

                ll.addView(ivCabCompanyLogo, layoutParamsLn);
                ll.addView(tvCabCompanyName, layoutParamsLn);
                row.addView(ll);
            }
            tlCabCompany.addView(row, 0);

            showLayoutAddress(true);

        }// IF
    }

    /**
     * SHOWS OR HIDES THE ADDRESS OPTIONS LAYOUT WITH A SLIDE ANIMATION
     */
    public void showLayoutAddress(boolean show) {
        if (show) {
            if (tel != null && pin != null && empresa != null && llOptions.getVisibility() == View.GONE) {
                llOptions.startAnimation(slide_up);
            }
        } else {
            if (llOptions.getVisibility() == View.VISIBLE) {
                llOptions.startAnimation(slide_down);
            }
        }

    }

    /**
     * On every return to this screen the session is reloaded from MyApp. If location services are
     * off, the user is asked to enable them; otherwise, for a logged-in user, a new fix is
     * requested and the server is asked about a service in progress.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tel = ((MyApp) getApplication()).getTel();
        pin = ((MyApp) getApplication()).getPin();
        empresa = ((MyApp) getApplication()).getEmpresa();
        nombre = ((MyApp) getApplication()).getNombre();
        avatar = ((MyApp) getApplication()).getAvatar();

        // The enable-location dialog cannot be dismissed by tapping outside it. Cancel just closes
        // it, and in that case no location request or service check happens on this resume.
        if (!LocationController.isGpsOrNetworkEnabled(this)) {

            new MaterialDialog.Builder(this)
                    .content(R.string.location_services_not_enabled_ask_for_enable)
                    .cancelable(false)
                    .negativeText(R.string.cancel_button)
                    .positiveText(R.string.accept_button)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            LocationController.launchIntentEnableGPS(mContext);
                        }
                    }).show();

        } else if (tel != null && pin != null && empresa != null) {

            this.fusedLocationService = new FusedLocationService(this);
            fusedLocationService.getLocation(locationResult);

            // Throttles the service check. A resume 3 s after the last check is skipped, while one
            // 6 s after it sends a new request and resets the timestamp.
            if(lastInProcessCheck != null && System.currentTimeMillis() - lastInProcessCheck <= 5000){
                //DON'T DO ANYTHING
                Log.i("Get current service NOT launched");
            }else{
                String data = _xmlb.xmlServiceInProcess(tel, pin);
                Log.i("Get current service launched");
                lastInProcessCheck = System.currentTimeMillis();

                ThreadConexion thread = new ThreadConexion(handlerServiceInProcess, data,
                        "/clientes/service_in_process");
                thread.start();

            }
        }else{
            showLayoutAddress(false);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Only request code 101 is handled, which is the 0x65 used for LoginSignup. Android delivers
     * this result before onResume, so onResume reads back the session values stored in MyApp here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case 101:
                if (resultCode == RESULT_OK) {
                    Bundle res = data.getExtras();
                    tel = res.getString("telefono");
                    pin = res.getString("pin");
                    empresa = res.getString("empresa");
                    nombre = res.getString("nombre");
                    avatar = res.getString("avatar");
                    // The extras are copied onto this activity's intent, so getIntent() also
                    // carries the new session.
                    getIntent().putExtras(res);
                    ((MyApp) getApplication()).setTel(tel);
                    ((MyApp) getApplication()).setPin(pin);
                    ((MyApp) getApplication()).setEmpresa(empresa);
                    ((MyApp) getApplication()).setNombre(nombre);
                    ((MyApp) getApplication()).setAvatar(avatar);

                    // Looks up the last fix at once if nothing is pending. Before any fix this is
                    // (0,0).
                    if (!isLoading) {
                        threadDireccionGPS = new ThreadDireccionGPS(handlerDatosGPS, tel, pin,
                                null, String.valueOf(lastUserLocation.latitude),
                                String.valueOf(lastUserLocation.longitude));
                        threadDireccionGPS.start();
                    }
                }
                break;
        }
    }

    /**
     * Only the exact widths 240, 320 and 480 px have their own code; any other width, such as 720,
     * falls to the default.
     */
    private void setParametrosDispositivo() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        switch (metrics.widthPixels) {
            case 240:
                TIPO_APLICACION = 0x11;
                break;
            case 320:
                TIPO_APLICACION = 0x10;
                break;
            case 480:
                TIPO_APLICACION = 0x0f;
                break;
            default:
                TIPO_APLICACION = 0x03;
                break;
        }
        VERSION_PLATAFORMA = android.os.Build.VERSION.RELEASE;
        MODELO_DISPOSITIVO = android.os.Build.MODEL;
    }

    @Override
    protected void onStop() {
        // Cancels the payment alarm that onCreate set up when a stored login was found;
        // paymentAlarm is null when there was none.
        if (paymentAlarm != null) {
            paymentAlarm.cancelAlarm();
        }
        super.onStop();
    }

    /**
     * Stops the two timers started in onCreate.
     */
    @Override
    protected void onDestroy() {
        // Cancelling stops future runs, but a Runnable already posted with runOnUiThread can still
        // run after this point.
        timer.cancel();
        timer2.cancel();
        super.onDestroy();
    }

    /*
     * MAP ACTIVITY PERMISSION
    */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_GPS: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // onMapReady stopped at the request: with the permission it now enables
                    // my-location, asks for a fix and installs the map's listeners.
                    onMapReady(mMap);

                }
                return;
            }
        }
    }

    /**
     * Clears the selected taxi, restores the normal icon on the selected marker if there is one,
     * and hides the detail panel. mTaxiMarker itself is not cleared here, which is why callers
     * that clear the map set it to null first.
     */
    private void deselectTaxi() {
        this.mTaxi = null;
        if (this.mTaxiMarker != null) {
            this.mTaxiMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.taxi));
        }
        this.taxiLayout.setVisibility(View.GONE);
    }

}
