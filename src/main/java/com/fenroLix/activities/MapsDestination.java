/*
 * Lets the user pick a destination by moving a map, and returns the address text and the
 * coordinates under the camera centre to the caller. onCreate reads the origin, tel and pin from
 * the intent extras and requests the map; onMapReady checks location permission, centres on the
 * origin, starts a location fix and installs the camera and click listeners. Each camera idle, and
 * each usable fix, starts a ThreadDireccionGPS lookup whose reply comes back to handlerDatosGPS,
 * which fills the address panel. The shared isLoading flag stops a new lookup from starting while
 * one is pending, except after a user gesture. AddressFinder can also supply an address, and the
 * camera then moves there.
 */
package com.fenroLix.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenroLix.R;
import com.fenroLix.Utils.FusedLocationService;
import com.fenroLix.Utils.Log;
import com.fenroLix.Utils.Tags;
import com.fenroLix.Utils.XMLParser;
import com.fenroLix.Utils.XmlBuilder;
import com.fenroLix.io.ThreadDireccionGPS;
import com.fenroLix.items.Direccion;
import com.fenroLix.items.Direcciones;
import com.fenroLix.items.Taxi;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class MapsDestination extends AppCompatActivity implements OnMapReadyCallback {

    private Button btnMapDestinationAccept, btnMapDestinationCancel;
    private GoogleMap mMap;
    private Context mContext;
    private Bundle mBundle;
    /**
     * Zoom used for location fixes and for AddressFinder results; the first view of the origin
     * uses 15.
     */
    private static final int ZOOM = 18;
    private ArrayList<Taxi> taxis;
    private ArrayList<Marker> taxi_markers;
    private LinearLayout llMapDestinationAddress;

    /**
     * Request code for AddressFinder, checked in onActivityResult.
     */
    private static final int RESULT_ADDRESS_FINDER = 102;
    Animation slide_up, slide_down;
    TextView tvDestinationAddressMap, tvDestinationLocality;
    private Direcciones addressGPS;
    ThreadDireccionGPS threadDireccionGPS;
    private FusedLocationService fusedLocationService;

    /**
     * The camera target at the most recent idle, stored as floats; both stay 0 until the first
     * idle, and Accept sends them back.
     */
    float dest_lat, dest_lng;
    private String orig_lat, orig_lng, tel, pin;
    EditText etReference;
    private LatLng lastUserLocation;

    /**
     * Created on the main thread while the activity is constructed, so the no-argument Handler
     * binds to the main Looper and handleMessage can update views. A msg.what other than the two
     * handled cases is ignored and leaves isLoading set.
     */
    private Handler handlerDatosGPS = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Tags.CONEXION_CORRECTA:
                    String xmlr_respuesta = msg.obj.toString();
                    try {
                        // Each char becomes one ISO-8859-1 byte, and the bytes are decoded again
                        // with the platform default charset (UTF-8 on Android), so for example
                        // "Ã©" turns into "é"; chars above U+00FF become '?'.
                        xmlr_respuesta = new String(xmlr_respuesta.getBytes("ISO-8859-1"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    if (!xmlr_respuesta.equals("")) {
                        XMLParser _xmlp = new XMLParser();
                        xmlHandlerDatosGPS = xmlr_respuesta;
                        Direccion di = _xmlp.parseadirecciones(xmlr_respuesta);
                        if (!di.codigo.equals("")) {
                            if (di.codigo.equals(Tags.PETICION_VALIDACION_DIRECCIONES_COMPLETADA)) {
                                // Sets addressGPS to the first result when the list is not empty;
                                // an empty list leaves the previous address in place, and that
                                // address is then shown again. The returned list of names is not
                                // kept.
                                getListaDirecciones(di.lista);
                                if (addressGPS!=null) {
                                    tvDestinationAddressMap.setText(getString(R.string.formated_address, addressGPS.calle, addressGPS.numero));
                                    tvDestinationLocality.setText(getString(R.string.formated_address, addressGPS.localidad, addressGPS.pais));
                                    showLayoutAddress();
                                }
                                else
                                {
                                    // Reached only when the list was empty and no earlier address
                                    // exists, since a non-empty list has just set addressGPS; the
                                    // user then gets the out-of-service toast.
                                    if (di.lista.size() > 0)
                                        addressGPS = di.lista.get(0);
                                    else
                                        Toast.makeText(mContext, getString(R.string.gps_out_of_service), Toast.LENGTH_LONG).show();
                                }
                                hideIsLoading();
                                isLoading = false;
                            }
                            else
                            {
                                // Any other result code, an empty codigo or an empty reply just
                                // ends the lookup, so the next idle can start another one.
                                hideIsLoading();
                                isLoading = false;
                            }
                        }
                        else
                        {
                            hideIsLoading();
                            isLoading = false;
                        }
                    }
                    else {
                        hideIsLoading();
                        isLoading = false;
                    }
                    break;
                // A failed request also clears the flag; otherwise no later idle or fix could
                // start a lookup.
                case Tags.SERVER_ERROR:
                    hideIsLoading();
                    isLoading = false;
            }
        }
    };

    private String xmlHandlerDatosGPS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps_destination);

        xmlb = new XmlBuilder();
        // Extras are required: a missing bundle fails on the reads below, and orig_lat/orig_lng
        // must parse as floats once the map is ready.
        mBundle = getIntent().getExtras();
        mContext = this;
        tvDestinationAddressMap = (TextView) findViewById(R.id.tvDestinationAddressMap);
        tvDestinationLocality = (TextView) findViewById(R.id.tvDestinationLocality);
        llMapDestinationAddress = (LinearLayout)findViewById(R.id.llMapDestinationAddress);
        orig_lat = mBundle.getString("orig_lat");
        orig_lng = mBundle.getString("orig_lng");

        tel = mBundle.getString("tel");
        pin = mBundle.getString("pin");
        cpbar = (RelativeLayout) findViewById(R.id.cpbar);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapDestination);
        // onMapReady runs later on the main thread; until then mMap is null and no map listener is
        // set.
        mapFragment.getMapAsync(this);

        btnMapDestinationCancel = (Button)findViewById(R.id.btnMapDestinationCancel);
        btnMapDestinationCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes without setResult, so the caller receives RESULT_CANCELED and no data.
                finish();
            }
        });


        btnMapDestinationAccept = (Button)findViewById(R.id.btnMapDestinationAccept);
        btnMapDestinationAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result code is the literal 1, not RESULT_OK (-1). lat and lng are the last
                // idle's target, and address is the first panel line as it is displayed.
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("address", tvDestinationAddressMap.getText().toString());
                bundle.putString("lat", Float.toString(dest_lat));
                bundle.putString("lng", Float.toString(dest_lng));
                intent.putExtras(bundle);
                setResult(1, intent);
                Log.v("Pass Bundle object on intent");
                finish();
            }
        });


        tvDestinationAddressMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current street line to AddressFinder as a starting query; the
                // locality line below opens the same finder with the same text.
                String address = tvDestinationAddressMap.getText().toString().trim();
                startActivityForResult(new Intent(mContext, AddressFinder.class)
                                .putExtra("key_address",address)
                        ,RESULT_ADDRESS_FINDER);
            }
        });

        tvDestinationLocality.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String address = tvDestinationAddressMap.getText().toString().trim();
                startActivityForResult(new Intent(mContext, AddressFinder.class)
                                .putExtra("key_address",address)
                        ,RESULT_ADDRESS_FINDER);
            }
        });

        slide_down = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.slide_down);

        slide_up = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.slide_up);

        // Visibility changes only when an animation ends, so the panel stays laid out while it
        // slides out and becomes visible after it slides in.
        slide_down.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                llMapDestinationAddress.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        slide_up.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                llMapDestinationAddress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Top padding of 80 pixels moves the map's controls and its centre point below the top
        // edge.
        mMap.setPadding(0, 80, 0, 0);
        mMap.getUiSettings().setCompassEnabled(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // The permission request happens only when both fine and coarse location are missing;
            // a grant of either one is enough to continue.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
                // Returns before the location fetch, the camera and the listeners are set up, so
                // none of that runs on this call; onRequestPermissionsResult runs it once granted.
                ActivityCompat.requestPermissions(this, permissions, MY_PERMISSIONS_REQUEST_GPS);
                return;
            } else {
                mMap.setMyLocationEnabled(true);
            }
        }
        else
        {
            mMap.setMyLocationEnabled(true);
        }
        mMap.getUiSettings().setMyLocationButtonEnabled(true);

        // The first pass that reaches this line has isLoading false, so the set-up runs then. A
        // later entry from onRequestPermissionsResult creates a new FusedLocationService and
        // replaces the listeners.
        if (!isLoading) {
            fusedLocationService = new FusedLocationService(this);
            fusedLocationService.getLocation(locationResult);
            // The origin strings from the extras are parsed here, and a null or non-numeric value
            // throws. The animated move to the origin ends in an idle, which starts the first
            // lookup.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(Float.parseFloat(orig_lat),Float.parseFloat(orig_lng)),15);
            mMap.animateCamera(cameraUpdate);

            mMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
                @Override
                public void onCameraMoveStarted(int i) {
                    // The panel slides out on every move, whether the user or the app moves the
                    // camera.
                    hideLayoutAddress();
                    // A pan by the user is looked up at its idle even while a lookup is pending.
                    if (i == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) isLoading = false;
                }
            });

            // Fires after every move, including moveMapTo. An idle that arrives while a lookup is
            // pending (a move by the app to the fix being looked up) only records the target and
            // clears the flag. The pending reply is still handled.
            mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    if (!isLoading) {
                        // Removes every marker and shape before the new lookup. The text shown at
                        // once is the previous address, which the reply to handlerDatosGPS then
                        // replaces.
                        mMap.clear();
                        isLoading = true;
                        showIsLoading();
                        threadDireccionGPS = new ThreadDireccionGPS(handlerDatosGPS, tel, pin, null,
                                String.valueOf(mMap.getCameraPosition().target.latitude),
                                String.valueOf(mMap.getCameraPosition().target.longitude));
                        threadDireccionGPS.start();
                        if (addressGPS!=null) {
                            tvDestinationAddressMap.setText(getString(R.string.formated_address, addressGPS.calle, addressGPS.numero));
                            tvDestinationLocality.setText(getString(R.string.formated_address, addressGPS.localidad, addressGPS.pais));
                        }
                        dest_lng = (float) mMap.getCameraPosition().target.longitude;
                        dest_lat = (float) mMap.getCameraPosition().target.latitude;
                    }
                    else
                    {
                        dest_lng = (float) mMap.getCameraPosition().target.longitude;
                        dest_lat = (float) mMap.getCameraPosition().target.latitude;
                        isLoading=false;
                        hideIsLoading();
                    }
                }
            });

            mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    // A tap toggles the panel, but the panel is not brought back while a lookup is
                    // pending.
                    if (llMapDestinationAddress.getVisibility() == View.VISIBLE){
                        hideLayoutAddress();
                    }
                    else
                    {
                        if (!isLoading)
                            showLayoutAddress();
                    }
                }
            });

        }

    }

    /**
     * True from the start of a lookup until its reply, a failure, a user gesture or the next
     * camera idle clears it. It guards the set-up in onMapReady, the idle lookup, the fix lookup
     * and the panel reveal on a tap.
     */
    private boolean isLoading;
    private RelativeLayout cpbar;

    public void showLayoutAddress(){
        llMapDestinationAddress.startAnimation(slide_up);
    }

    public void hideLayoutAddress(){
        llMapDestinationAddress.startAnimation(slide_down);
    }

    /**
     * Collects the nombre of every entry in order and, as a side effect, sets addressGPS to entry
     * 0; with three entries it returns three names and addressGPS becomes the first entry.
     */
    private ArrayList<String> getListaDirecciones(ArrayList<Direcciones> lista) {
        ArrayList<String> resultado = new ArrayList<>();
        for (int i = 0; i < lista.size(); i++) {
            if(i==0)addressGPS = lista.get(i);
            resultado.add(lista.get(i).nombre);
        }
        return resultado;
    }

    /**
     * Both callers pass animate as true; either way the move ends in a camera idle, which the idle
     * listener handles.
     */
    private void moveMapTo(double latitude, double longitude, boolean animate, int zoom){
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude,longitude),zoom);
        if(animate) {
            mMap.animateCamera(cameraUpdate);
        }else{
            mMap.moveCamera(cameraUpdate);
        }
    }

    private FusedLocationService.LocationResult locationResult = new FusedLocationService.LocationResult() {
        @Override
        public void gotLocation(Location location) {
            // A null fix is ignored, and so is any fix while tel or pin is missing, since the
            // lookup sends both.
            if (location != null) {
                Location locationOne = new Location("");
                // new Location("") has latitude and longitude 0, so this is the distance from the
                // point 0,0. A fix at exactly 0,0 gives 0 and is skipped, while a fix 1 km from
                // that point gives about 1000 and goes ahead.
                float distanceInMetersOne = locationOne.distanceTo(location);
                if (!isLoading && tel != null && pin != null) {
                    if (distanceInMetersOne > 50) {
                        mMap.clear();
                        isLoading = true;
                        showIsLoading();
                        hideLayoutAddress();
                        threadDireccionGPS = new ThreadDireccionGPS(handlerDatosGPS, tel, pin, null,
                                String.valueOf(location.getLatitude()),
                                String.valueOf(location.getLongitude()));
                        threadDireccionGPS.start();
                        if (addressGPS != null) {
                            tvDestinationAddressMap.setText(getString(R.string.formated_address, addressGPS.calle, addressGPS.numero));
                            tvDestinationLocality.setText(getString(R.string.formated_address, addressGPS.localidad, addressGPS.pais));
                        }
                        // The animated move below ends in an idle while isLoading is still true,
                        // so the fix is recorded as the destination without a second lookup.
                        lastUserLocation = new LatLng(location.getLatitude(),location.getLongitude());
                        moveMapTo(location.getLatitude(),location.getLongitude(),true,ZOOM);
                    }
                }
            }
        }
    };

    private void showIsLoading(){
        // Alpha is reset first because hideIsLoading fades it to 0; the bar then slides down by
        // half its measured height, which is 0 before layout.
        cpbar.setAlpha(1.0f);
        cpbar.animate().translationY(cpbar.getHeight()/2);
    }

    private void hideIsLoading(){
        cpbar.animate().translationY(0).alpha(0.0F);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case (RESULT_ADDRESS_FINDER) :
                if (resultCode == RESULT_OK) {
                    // Runs only for RESULT_OK; data must then carry all six extras, and
                    // latitud/longitud must parse as doubles, or this code throws.
                    Bundle res = data.getExtras();
                    tvDestinationAddressMap.setText(res.getString("calle") + ", " + res.getString("numero"));
                    tvDestinationLocality.setText(res.getString("localidad") + ", " + res.getString("pais"));
                    String lng = res.getString("longitud");
                    String lat = res.getString("latitud");
                    // When no lookup is pending, the idle after this move starts a lookup at the
                    // chosen point and records that point as dest_lat/dest_lng for Accept.
                    moveMapTo(Double.parseDouble(lat), Double.parseDouble(lng), true, ZOOM);
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Granted at the prompt: the set-up onMapReady stopped before now runs.
        if (requestCode == MY_PERMISSIONS_REQUEST_GPS && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Re-enters onMapReady with the map already stored; only grantResults[0], the
            // fine-location entry, is checked.
            onMapReady(mMap);
        }
    }

    private XmlBuilder _xmlb; private XmlBuilder xmlb;
    private XMLParser _xmlp;

    /**
     * Request code for the location permission prompt, matched in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_GPS = 0;

}
