/*
 * Runs the main booking flows under Robolectric against the server Host provides. The map looks up
 * and edits a pickup, shows nearby taxis, reopens the screen of a ride in process and opens
 * ConfirmAddress, which books now or on a schedule with its options. MapsDestination and
 * AddressFinder pick and hand back addresses. Static helpers set up a logged-in map with a GPS
 * fix, build ConfirmAddress as the order button opens it, read view text and answer the app's
 * dialogs and pickers; BookingFaultsTest reuses them. Each test uses its own phone number, and
 * server checks find its services through lastService with that number.
 */
package com.fenroLix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fenroLix.Utils.AgrupationApp;
import com.fenroLix.Utils.XmlBuilder;
import com.fenroLix.Views.CustomDialogClass;
import com.fenroLix.activities.AbsentPassenger;
import com.fenroLix.activities.AddressFinder;
import com.fenroLix.activities.BoardedPassenger;
import com.fenroLix.activities.CabHasArrived;
import com.fenroLix.activities.ConfirmAddress;
import com.fenroLix.activities.LoginSignup;
import com.fenroLix.activities.MainNavegation;
import com.fenroLix.activities.MapsActivity;
import com.fenroLix.activities.MapsDestination;
import com.fenroLix.activities.OnHisWay;
import com.fenroLix.activities.SearchingCab;
import com.fenroLix.io.Connector;
import com.fenroLix.items.Servicio_e;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.maps.ShadowGoogleMap;
import stubs.maps.ShadowMarker;

/** The map and booking jobs: pickup, taxis nearby, a ride in process, ordering, confirming, destination, search. */
@RunWith(RobolectricTestRunner.class)
public class BookingTest {

    /** A logged-in client's map after a location fix at (lat, lng) (and, if waited for, its pickup address). */
    static MapsActivity mapAt(String tel, double lat, double lng, boolean address) throws Exception {
        // Logs in, grants both location permissions and enables GPS before the activity is built,
        // so setup finds location available.
        MyApp app = Host.logIn(tel, "1234", "Ana");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
        // Runs the work setup queued on the main looper before the fix is delivered.
        shadowOf(Looper.getMainLooper()).idle();
        fix(lm, lat, lng);
        // With address false the map is returned at once, before any lookup has answered.
        if (address) Host.waitFor("the pickup address", () -> text(maps, R.id.etAddress).length() > 0);
        return maps;
    }

    /**
     * A GPS fix with 10 m accuracy, stamped with the current time and delivered through the shadow
     * LocationManager to its registered listeners.
     */
    static void fix(LocationManager lm, double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
    }

    static String text(Activity a, int id) {
        // Works for any view that extends TextView, such as EditText or Button; any other view
        // throws ClassCastException.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Types into the open CustomDialogClass and taps Accept. */
    static void answerDialog(String text) {
        // Casts the latest dialog, so it fails with ClassCastException if another kind of dialog
        // was opened last.
        CustomDialogClass dialog = (CustomDialogClass) ShadowDialog.getLatestDialog();
        dialog.etTextReference.setText(text);
        dialog.btnAccept.performClick();
    }

    /** Picks items in the MaterialDialog that a button opened, then taps its positive button. */
    static void choose(View button, Integer... which) {
        button.performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // One index is set as a single choice; two or more go through setSelectedIndices as a
        // multi-choice, e.g. choose(b, 0, 1) selects both items 0 and 1.
        if (which.length == 1) dialog.setSelectedIndex(which[0]); else dialog.setSelectedIndices(which);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void theMapLooksUpThePickupAndLetsItBeEdited() throws Exception {
        MapsActivity maps = mapAt("600700001", 40.4167, -3.7033, true);
        // The lookup for the fix at 40.4167, -3.7033 puts the street in etAddress and the locality
        // and country in etLocality.
        assertEquals("Calle de Alcal\u00e1, 1", text(maps, R.id.etAddress));
        assertEquals("Madrid, Spain", text(maps, R.id.etLocality));
        View options = maps.findViewById(R.id.llOptions);
        Host.waitFor("the options panel", () -> options.getVisibility() == View.VISIBLE);

        // Dragging the map starts a new lookup for the point it was moved to.
        ShadowGoogleMap.shown().drag(new LatLng(40.4158, -3.7100));
        Host.waitFor("the new pickup", () -> text(maps, R.id.etAddress).startsWith("Calle Mayor, "));

        // Tapping the address field opens a CustomDialogClass; the accepted text replaces the
        // address exactly as typed.
        maps.findViewById(R.id.etAddress).performClick();
        answerDialog("Calle Mayor 40, portal B");
        assertEquals("Calle Mayor 40, portal B", text(maps, R.id.etAddress));
        maps.findViewById(R.id.etReference).performClick();
        answerDialog("Next to the bakery");
        assertEquals("Next to the bakery", text(maps, R.id.etReference));

        // The toolbar's home item leaves the map for MainNavegation.
        shadowOf(maps).clickMenuItem(android.R.id.home);
        assertEquals(MainNavegation.class.getName(), shadowOf(maps).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theNearestTaxisShowAndOneCanBePicked() throws Exception {
        MapsActivity maps = mapAt("600700002", 40.4167, -3.7033, true);
        Host.waitFor("the taxis", () -> !ShadowGoogleMap.shown().markers().isEmpty());
        // Index 0 is taken as the nearest taxi; the panel checked below shows this marker's
        // driver.
        Marker nearest = ShadowGoogleMap.shown().markers().get(0);
        ShadowGoogleMap.shown().tap(nearest);

        ShadowMarker marker = Shadow.extract(nearest);
        // The tapped marker switches to the taxi_selected icon; closing the panel at the end puts
        // back the plain taxi icon.
        assertSame(BitmapDescriptorFactory.fromResource(R.drawable.taxi_selected), marker.icon);
        View info = maps.findViewById(R.id.taxiLayout);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals("Juan P\u00e9rez", text(maps, R.id.taxiName));
        assertEquals("Licence: 1001", text(maps, R.id.taxiLicense));
        // The model is empty here, so the text holds "Model: " followed by a newline and the
        // extras line.
        assertEquals("Model: \nExtra options: Wifi", text(maps, R.id.taxiExtra));
        assertTrue(text(maps, R.id.taxiEstimatedDistance).startsWith("Estimated distance: "));
        assertTrue(text(maps, R.id.taxiEstimatedTime).startsWith("Estimated time: "));
        // The rating is compared exactly, with a tolerance of 0.
        assertEquals(4.5f, ((RatingBar) maps.findViewById(R.id.taxiRating)).getRating(), 0f);

        maps.findViewById(R.id.taxiCloseBtn).performClick();
        assertEquals(View.GONE, info.getVisibility());
        assertSame(BitmapDescriptorFactory.fromResource(R.drawable.taxi), marker.icon);
    }

    @Test
    public void aServiceInProcessReopensItsScreen() throws Exception {
        String tel = "600700003";
        MyApp app = Host.logIn(tel, "1234", "Ana");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // One service for the number is booked straight on the server and moved through each state
        // in turn.
        int id = Host.server().book(tel, "Calle Mayor 5, Madrid", 40.4158, -3.7060);
        // Each row pairs a state with the screen the map must open, e.g. state 6 opens OnHisWay;
        // state 8 must open none.
        Object[][] screens = {{2, SearchingCab.class}, {6, OnHisWay.class}, {10, CabHasArrived.class},
                {11, AbsentPassenger.class}, {7, BoardedPassenger.class}, {8, null}};
        for (Object[] s : screens) {
            Host.server().move(id, (Integer) s[0]);
            // A fresh map is built for each state, after the move, so its setup sees that state.
            MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
            if (s[1] == null) {
                // An absence cannot be waited for, so the test sleeps a second, runs the main
                // looper and checks no screen was started.
                Thread.sleep(1000);
                shadowOf(Looper.getMainLooper()).idle();
                assertNull(shadowOf(maps).getNextStartedActivity());
                continue;
            }
            Host.waitFor("the screen of state " + s[0], () -> shadowOf(maps).peekNextStartedActivity() != null);
            Intent next = shadowOf(maps).getNextStartedActivity();
            assertEquals(((Class<?>) s[1]).getName(), next.getComponent().getClassName());
            // The started screen receives the service id as a string extra.
            assertEquals(String.valueOf(id), next.getStringExtra("id"));
        }
    }

    @Test
    public void theOrderButtonOpensConfirmAddressWithThePickup() throws Exception {
        MapsActivity maps = mapAt("600700004", 40.4167, -3.7033, true);
        try {
            // reference_required is static; the finally block resets it for other tests. With it
            // set and no reference, the first click only shows the toast; once a reference is
            // typed the second click opens ConfirmAddress.
            AgrupationApp.reference_required = true;
            maps.findViewById(R.id.btnOrderCab).performClick();
            assertEquals(maps.getString(R.string.reference_not_null), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(maps).getNextStartedActivity());
            ((EditText) maps.findViewById(R.id.etReference)).setText("Portal 2");
            maps.findViewById(R.id.btnOrderCab).performClick();
        } finally {
            AgrupationApp.reference_required = false;
        }
        Intent next = shadowOf(maps).getNextStartedActivity();
        assertEquals(ConfirmAddress.class.getName(), next.getComponent().getClassName());
        assertEquals("Calle de Alcal\u00e1, 1", next.getStringExtra("direccion_formato"));
        assertEquals("Portal 2", next.getStringExtra("reference"));
        // The coordinates travel as strings; parsed back they must match the fix within 1e-3.
        assertEquals(40.4167, Double.parseDouble(next.getStringExtra("serv_latitud")), 1e-3);
        assertEquals(-3.7033, Double.parseDouble(next.getStringExtra("serv_longitud")), 1e-3);

        MyApp app = (MyApp) RuntimeEnvironment.getApplication();
        // Clearing tel, pin and empresa leaves no logged-in client, and the order button then
        // opens LoginSignup instead of ConfirmAddress.
        app.setTel(null);
        app.setPin(null);
        app.setEmpresa(null);
        MapsActivity stranger = Robolectric.buildActivity(MapsActivity.class).setup().get();
        stranger.findViewById(R.id.btnOrderCab).performClick();
        assertEquals(LoginSignup.class.getName(), shadowOf(stranger).getNextStartedActivity().getComponent().getClassName());
    }

    /** ConfirmAddress as MapsActivity's order button opens it. */
    static ConfirmAddress confirmAddress(String tel, boolean empresa) throws Exception {
        // Registers the client on the server with the empresa flag, which also goes into the
        // intent as "true" or "false".
        Host.server().addClient(tel, "1234", "Ana", empresa);
        // Every extra is a string, with the pickup at 40.415800, -3.706000.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConfirmAddress.class)
                .putExtra("calle", "Calle Mayor").putExtra("direccion_formato", "Calle Mayor, 5")
                .putExtra("localidad", "Madrid").putExtra("pais", "Spain").putExtra("serv_nombre", "Calle Mayor 5, Madrid")
                .putExtra("serv_latitud", "40.415800").putExtra("serv_longitud", "-3.706000").putExtra("location_id", "28")
                .putExtra("agrupation_id", "232").putExtra("reference", "Portal 2").putExtra("numero", "5").putExtra("piso", "")
                .putExtra("telefono", tel).putExtra("pin", "1234").putExtra("empresa", String.valueOf(empresa));
        ConfirmAddress confirm = Robolectric.buildActivity(ConfirmAddress.class, intent).setup().get();
        View zones = confirm.findViewById(R.id.btnZones);
        // Returns only once the zones button is visible, the sign that the agrupation's options
        // have been loaded.
        Host.waitFor("the agrupation's options", () -> zones.getVisibility() == View.VISIBLE);
        return confirm;
    }

    @Test
    public void confirmingBooksTheServiceWithItsOptions() throws Exception {
        String tel = "600700005";
        ConfirmAddress confirm = confirmAddress(tel, true);
        // Passengers index 2 gives "3" in the pasajeros extra below, and language index 1 sets
        // ingles to "1".
        choose(confirm.findViewById(R.id.btnPassengersConfirmAddress), 2);
        choose(confirm.findViewById(R.id.btnDriverLanguageConfirmAddress), 1);
        choose(confirm.findViewById(R.id.btnZones), 1);
        ((EditText) confirm.findViewById(R.id.etPassengerNameConfirmAddress)).setText("Luis");
        ((EditText) confirm.findViewById(R.id.etPassengerPhoneConfirmAddress)).setText("611222333");
        confirm.findViewById(R.id.ibAdd2Favorite).performClick();
        answerDialog("Work");

        confirm.findViewById(R.id.etAddressDestination).performClick();
        // Tapping the destination field starts MapsDestination with the pickup as orig_lat and
        // orig_lng.
        Intent toDestination = shadowOf(confirm).getNextStartedActivity();
        assertEquals(MapsDestination.class.getName(), toDestination.getComponent().getClassName());
        assertEquals("40.415800", toDestination.getStringExtra("orig_lat"));
        // Delivers the destination as MapsDestination would, with result code 1 and string extras
        // for address, lat and lng.
        shadowOf(confirm).receiveResult(toDestination, 1, new Intent().putExtra("address", "Paseo de la Castellana, 100")
                .putExtra("lat", "40.445").putExtra("lng", "-3.6897"));
        View estimates = confirm.findViewById(R.id.llEstimates);
        // With a destination set, the estimates panel shows. The fare must read as two tokens
        // without spaces joined by " - " and followed by EUR, e.g. "Estimated fare: 12.50 - 15.00
        // EUR".
        Host.waitFor("the fare estimate", () -> estimates.getVisibility() == View.VISIBLE);
        assertTrue(text(confirm, R.id.tvEstimatedFareData), text(confirm, R.id.tvEstimatedFareData).matches("Estimated fare: \\S+ - \\S+ EUR"));

        confirm.findViewById(R.id.btnSaveConfirmAddress).performClick();
        Host.waitFor("the booking", () -> shadowOf(confirm).peekNextStartedActivity() != null);
        Intent searching = shadowOf(confirm).getNextStartedActivity();
        assertEquals(SearchingCab.class.getName(), searching.getComponent().getClassName());
        // The service just booked for this number; state 2 is the one the map's table pairs with
        // SearchingCab.
        int id = Host.server().lastService(tel);
        assertEquals(String.valueOf(id), searching.getStringExtra("id"));
        assertEquals(2, Host.server().estado(id));
        assertEquals("3", searching.getStringExtra("pasajeros"));
        assertEquals("1", searching.getStringExtra("ingles"));
        assertEquals("Luis", searching.getStringExtra("nombre_viajero"));
        assertEquals("Paseo de la Castellana, 100", searching.getStringExtra("destination"));
        assertTrue(confirm.isFinishing());
        String favorites = Connector.getData(new XmlBuilder().xmlListadoFavoritas(tel, "1234"), "/direccionesfavoritas/listado");
        assertTrue(favorites, favorites.contains("<alias>Work</alias>"));
        // The server's web page for the service must show the destination chosen on the map.
        String page = Connector.getDataGET("", "/web/solicitud_realizada/" + id);
        assertTrue(page, page.contains("Destination: Paseo de la Castellana, 100"));
    }

    /** Schedules the booking for tomorrow at 10:30 with the date and time pickers; that day. */
    static Calendar tomorrowAtHalfPastTen(ConfirmAddress confirm) {
        Calendar day = Calendar.getInstance();
        // Calendar.add rolls over month and year, so the last day of a month becomes the first of
        // the next.
        day.add(Calendar.DAY_OF_MONTH, 1);
        confirm.findViewById(R.id.btnScheduleConfirmAddress).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months are zero-based, as DatePickerDialog.updateDate expects, so the month is
        // passed unchanged.
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper after the date is confirmed lets the time picker open, so the
        // latest dialog is then that picker.
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(10, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The returned Calendar holds tomorrow's date but the current time of day, not 10:30.
        return day;
    }

    @Test
    public void aScheduledServiceIsBookedAndTheScreenCloses() throws Exception {
        String tel = "600700006";
        ConfirmAddress confirm = confirmAddress(tel, false);
        // Extras 0 and 1 together make "Pet friendly, Wifi" in the scheduled listing.
        choose(confirm.findViewById(R.id.btnExtraOptionsConfirmAddress), 0, 1);
        Calendar day = tomorrowAtHalfPastTen(confirm);
        // The schedule button shows the chosen moment as yyyy-MM-dd followed by 10:30, e.g.
        // tomorrow's date then " 10:30".
        String when = new java.text.SimpleDateFormat("yyyy-MM-dd").format(day.getTime()) + " 10:30";
        assertEquals(when, text(confirm, R.id.btnScheduleConfirmAddress));

        confirm.findViewById(R.id.btnSaveConfirmAddress).performClick();
        Host.waitFor("the booking", confirm::isFinishing);
        // A scheduled booking closes the screen with a toast and leaves the service in state 13,
        // not the state 2 an immediate booking gets.
        assertEquals(confirm.getString(R.string.service_scheduled), ShadowToast.getTextOfLatestToast());
        assertEquals(13, Host.server().estado(Host.server().lastService(tel)));
        String scheduled = Connector.getData(new XmlBuilder().xmlBuscarServicios(tel, "1234", "en"), "/clientes/scheduled_services");
        assertTrue(scheduled, scheduled.contains("<caracteristicas>Pet friendly, Wifi</caracteristicas>"));
        assertTrue(scheduled, scheduled.contains("<hora>10:30</hora>"));
    }

    @Test
    public void theBookingCarriesTheDevice() {
        // The static fields are set to values that differ from the expected ones, so the check
        // passes only if setting up MapsActivity rewrites them.
        MapsActivity.TIPO_APLICACION = 3;
        MapsActivity.VERSION_PLATAFORMA = "";
        MapsActivity.MODELO_DISPOSITIVO = "";
        Host.server();
        Robolectric.buildActivity(MapsActivity.class).setup();
        // Even a new, empty Servicio_e carries the device fields, with the platform release and
        // model from android.os.Build, each on its own line.
        String xml = new XmlBuilder().xmlNuevoServicio(new Servicio_e());
        assertTrue(xml, xml.contains("<tipo_aplicacion_cliente_id>16</tipo_aplicacion_cliente_id>\n"
                + "<version_plataforma_cliente>" + android.os.Build.VERSION.RELEASE + "</version_plataforma_cliente>\n"
                + "<modelo_dispositivo_cliente>" + android.os.Build.MODEL + "</modelo_dispositivo_cliente>"));
    }

    @Test
    public void theDestinationMapStartsAtThePickupAndTakesTheFinderResult() throws Exception {
        Host.logIn("600700007", "1234", "Ana");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapsDestination.class)
                .putExtra("orig_lat", "40.4158").putExtra("orig_lng", "-3.7060")
                .putExtra("tel", "600700007").putExtra("pin", "1234");
        MapsDestination dest = Robolectric.buildActivity(MapsDestination.class, intent).setup().get();
        // The camera opens on the pickup from the intent; the float values are compared within
        // 1e-6.
        CameraPosition camera = ShadowGoogleMap.shown().camera();
        assertEquals(40.4158f, camera.target.latitude, 1e-6);
        assertEquals(-3.7060f, camera.target.longitude, 1e-6);
        Host.waitFor("the pickup's address", () -> text(dest, R.id.tvDestinationAddressMap).startsWith("Calle Mayor, "));

        // Tapping the address starts AddressFinder; its RESULT_OK answer moves the camera to the
        // found point and starts a lookup there.
        dest.findViewById(R.id.tvDestinationAddressMap).performClick();
        Intent toFinder = shadowOf(dest).getNextStartedActivity();
        assertEquals(AddressFinder.class.getName(), toFinder.getComponent().getClassName());
        shadowOf(dest).receiveResult(toFinder, Activity.RESULT_OK, new Intent().putExtra("calle", "Calle de Serrano")
                .putExtra("numero", "50").putExtra("localidad", "Madrid").putExtra("pais", "Spain")
                .putExtra("latitud", "40.4290").putExtra("longitud", "-3.6880"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(40.4290, ShadowGoogleMap.shown().camera().target.latitude, 1e-9);
        Host.waitFor("the found address", () -> text(dest, R.id.tvDestinationAddressMap).startsWith("Calle de Serrano, "));

        dest.findViewById(R.id.btnMapDestinationAccept).performClick();
        // Accept ends with result code 1, the same code ConfirmAddress is handed in
        // confirmingBooksTheServiceWithItsOptions.
        assertEquals(1, shadowOf(dest).getResultCode());
        Intent result = shadowOf(dest).getResultIntent();
        assertEquals(text(dest, R.id.tvDestinationAddressMap), result.getStringExtra("address"));
        // lat and lng come back as Float.toString of the float values, e.g. "40.429" for 40.4290f.
        assertEquals(Float.toString(40.4290f), result.getStringExtra("lat"));
        assertEquals(Float.toString(-3.6880f), result.getStringExtra("lng"));
    }

    @Test
    public void theFinderSearchesListsAndHandsBackTheChosenAddress() throws Exception {
        Host.server();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddressFinder.class)
                .putExtra("key_address", "Calle Mayor, 1");
        AddressFinder finder = Robolectric.buildActivity(AddressFinder.class, intent).setup().get();
        ((TextView) finder.findViewById(R.id.tv_find_address)).setText("Serrano 50");
        finder.findViewById(R.id.btn_search_address).performClick();
        ListView list = (ListView) finder.findViewById(R.id.lv_find_address);
        Host.waitFor("the results", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        View row = list.getAdapter().getView(0, null, list);
        // The first row shows street and number on top, and below it the street, then locality and
        // country joined by a comma with no space.
        assertEquals("Calle de Serrano 50", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Calle de Serrano\nMadrid,Spain", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

        list.performItemClick(row, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(finder).getResultCode());
        Intent result = shadowOf(finder).getResultIntent();
        assertEquals("Calle de Serrano", result.getStringExtra("calle"));
        assertEquals("50", result.getStringExtra("numero"));
        // The coordinates come back as the strings the server gave, e.g. latitud "40.424893".
        assertEquals("40.424893", result.getStringExtra("latitud"));
        assertTrue(finder.isFinishing());

        // A second finder closed from its toolbar finishes with RESULT_CANCELED and no result
        // intent.
        AddressFinder closed = Robolectric.buildActivity(AddressFinder.class, intent).setup().get();
        closed.findViewById(R.id.address_finder_toolbar).performClick();
        assertTrue(closed.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(closed).getResultCode());
        assertNull(shadowOf(closed).getResultIntent());
    }
}
