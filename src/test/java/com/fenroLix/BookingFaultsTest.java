/*
 * Drives the booking screens under Robolectric into their fault paths: location services off, a
 * fix with no address, a blank reference, a server that refuses a second service, and address
 * lookups left pending on a local socket that never answers. Each test logs in or registers its
 * own phone number with Host. It then checks the outcome on the screen, in started intents and in
 * what the server returns afterwards. Several tests book a service straight on the server with
 * Host.server().book and later move it on with move. The static helpers share the refusal, extras,
 * timer, destination-intent and pending-lookup steps between tests.
 */
package com.fenroLix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fenroLix.Utils.AgrupationApp;
import com.fenroLix.Utils.XmlBuilder;
import com.fenroLix.activities.AddressFinder;
import com.fenroLix.activities.ConfirmAddress;
import com.fenroLix.activities.MapsActivity;
import com.fenroLix.activities.MapsDestination;
import com.fenroLix.io.Connector;
import com.fenroLix.io.ThreadDireccionGPS;
import com.google.android.gms.maps.model.LatLng;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.maps.ShadowGoogleMap;

/** The rules and error paths the booking jobs rest on, and the maps' set-up when location is granted late. */
@RunWith(RobolectricTestRunner.class)
public class BookingFaultsTest {

    @Test
    public void withLocationServicesOffTheMapAsksToTurnThemOn() {
        // Both providers are switched off before the activity is built, so its setup already finds
        // location disabled and opens the dialog checked below.
        MyApp app = Host.logIn("600700011", "1234", "Ana");
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(maps.getString(R.string.location_services_not_enabled_ask_for_enable), ask.getContentView().getText().toString());
        // Tapping the positive action must start the system's location source settings screen; the
        // test checks only the intent's action.
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(maps).getNextStartedActivity().getAction());
    }

    @Test
    public void aFixWithNoAddressOffersNothingToOrderButTheMapCanStillBeMoved() throws Exception {
        // address is false, so mapAt returns right after the fix without waiting for a pickup
        // address, which here is expected to stay empty.
        MapsActivity maps = BookingTest.mapAt("600700012", 40.60, -3.70, false);
        // the fix is looked up, and its lookup has come back: a drag is no longer ignored as loading
        shadowOf(Looper.getMainLooper()).idle();
        // The first idle runs the main-looper work that follows the fix. The wait then lasts until
        // no ThreadDireccionGPS thread is left, since getAllStackTraces lists only live threads.
        // The second idle runs whatever that lookup left queued on the main thread.
        Host.waitFor("the lookup", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof ThreadDireccionGPS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", BookingTest.text(maps, R.id.etAddress));
        // With the lookup finished and no address found, the order button must start nothing.
        maps.findViewById(R.id.btnOrderCab).performClick();
        assertNull(shadowOf(maps).getNextStartedActivity());

        // A drag to central Madrid must still trigger a lookup that fills the pickup address.
        ShadowGoogleMap.shown().drag(new LatLng(40.4167, -3.7033));
        Host.waitFor("the pickup address", () -> BookingTest.text(maps, R.id.etAddress).length() > 0);
    }

    @Test
    public void anEmptyReferenceOrARefusalStopsTheBooking() throws Exception {
        String tel = "600700013";
        ConfirmAddress confirm = BookingTest.confirmAddress(tel, false);
        ((EditText) confirm.findViewById(R.id.etReference)).setText(" ");
        try {
            // reference_required is a static flag shared by every test; the finally block turns it
            // off again even if the click throws. A reference of a single space is refused like an
            // empty one.
            AgrupationApp.reference_required = true;
            confirm.findViewById(R.id.btnSaveConfirmAddress).performClick();
        } finally {
            AgrupationApp.reference_required = false;
        }
        assertEquals(confirm.getString(R.string.reference_not_null), ShadowToast.getTextOfLatestToast());
        // -1 from lastService shows no service was created for this number.
        assertEquals(-1, Host.server().lastService(tel));

        // Books a service for the same number straight on the server, so the app's next save meets
        // a service already under way.
        int running = Host.server().book(tel, "Calle Mayor 5, Madrid", 40.4158, -3.7060);
        confirm.findViewById(R.id.btnSaveConfirmAddress).performClick();
        Host.waitFor("the refusal", () -> "You already have a service in process".equals(ShadowToast.getTextOfLatestToast()));
        // lastService is still the directly booked one: the refused save created no new service,
        // started no screen and left ConfirmAddress open.
        assertEquals(running, Host.server().lastService(tel));
        assertNull(shadowOf(confirm).getNextStartedActivity());
        assertFalse(confirm.isFinishing());
        // Moves the directly booked service to state 8 at the end, as refusedSave does.
        Host.server().move(running, 8);
    }

    @Test
    public void theTaxiPickedOnTheMapIsAskedForInTheBooking() throws Exception {
        String tel = "600700014";
        MapsActivity maps = BookingTest.mapAt(tel, 40.4167, -3.7033, true);
        // More than one marker is needed because the tap is on the second one, index 1, not the
        // nearest.
        Host.waitFor("the taxis", () -> ShadowGoogleMap.shown().markers().size() > 1);
        ShadowGoogleMap.shown().tap(ShadowGoogleMap.shown().markers().get(1));
        // The panel reads "Licence: N"; stripping the prefix leaves N, e.g. "Licence: 1001" gives
        // "1001".
        String licence = BookingTest.text(maps, R.id.taxiLicense).replace("Licence: ", "");
        maps.findViewById(R.id.btnOrderCab).performClick();
        Intent order = shadowOf(maps).getNextStartedActivity();

        // Builds ConfirmAddress from the very intent the order button started, so the picked
        // taxi's licence shows there too.
        ConfirmAddress confirm = Robolectric.buildActivity(ConfirmAddress.class, order).setup().get();
        assertEquals("Licence: " + licence, BookingTest.text(confirm, R.id.taxiLicense));
        // Once the configuration arrives the zones button shows, while the extras and
        // driver-language buttons stay hidden in this booking.
        Host.waitFor("the configuration", () -> confirm.findViewById(R.id.btnZones).isShown());
        assertFalse(confirm.findViewById(R.id.btnExtraOptionsConfirmAddress).isShown());
        assertFalse(confirm.findViewById(R.id.btnDriverLanguageConfirmAddress).isShown());
        confirm.findViewById(R.id.btnSaveConfirmAddress).performClick();
        Host.waitFor("the booking", confirm::isFinishing);

        // The service is moved to state 6 before its web page is fetched and to 8 right after,
        // ahead of the assertion, so a failed check does not leave it at 6.
        int id = Host.server().lastService(tel);
        Host.server().move(id, 6);
        String page = Connector.getDataGET("", "/web/solicitud_realizada/" + id);
        Host.server().move(id, 8);
        // The page must name the chosen taxi, e.g. "Taxi 1001," for licence 1001.
        assertTrue(page, page.contains("Taxi " + licence + ","));
    }

    @Test
    public void aSearchAndNotesWithAmpersandOrAngleBracketsReachTheServerIntact() throws Exception {
        Host.server();
        // The finder's search text contains an ampersand; at least one result must still come
        // back.
        AddressFinder finder = Robolectric.buildActivity(AddressFinder.class, new Intent(RuntimeEnvironment.getApplication(),
                AddressFinder.class).putExtra("key_address", "Calle Mayor, 1")).setup().get();
        ((TextView) finder.findViewById(R.id.tv_find_address)).setText("Goya 10 & Madrid");
        finder.findViewById(R.id.btn_search_address).performClick();
        ListView list = (ListView) finder.findViewById(R.id.lv_find_address);
        Host.waitFor("the results", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

        String tel = "600700025";
        ConfirmAddress confirm = BookingTest.confirmAddress(tel, false);
        ((EditText) confirm.findViewById(R.id.etReference)).setText("Portal 2 & 3, bell <B>");
        // Adds the address to favourites under an alias that also carries an ampersand;
        // answerDialog fills and accepts the alias dialog.
        confirm.findViewById(R.id.ibAdd2Favorite).performClick();
        BookingTest.answerDialog("Home & Work");
        confirm.findViewById(R.id.btnSaveConfirmAddress).performClick();
        Host.waitFor("the booking", confirm::isFinishing);
        String favorites = Connector.getData(new XmlBuilder().xmlListadoFavoritas(tel, "1234"), "/direccionesfavoritas/listado");
        // The listing is XML, so the raw characters must appear escaped exactly once: & as &amp;,
        // < as &lt; and > as &gt;. Finding these forms shows the text reached the server
        // unchanged.
        assertTrue(favorites, favorites.contains("<alias>Home &amp; Work</alias>"));
        assertTrue(favorites, favorites.contains("<datos_extra>Portal 2 &amp; 3, bell &lt;B&gt;</datos_extra>"));
        Host.server().move(Host.server().lastService(tel), 8);
    }

    /** Saves while another service of tel is under way: the server refuses it; that service then ends. */
    static void refusedSave(ConfirmAddress confirm, String tel) throws Exception {
        int running = Host.server().book(tel, "Calle Mayor 5, Madrid", 40.4158, -3.7060);
        confirm.findViewById(R.id.btnSaveConfirmAddress).performClick();
        Host.waitFor("the refusal", () -> "You already have a service in process".equals(ShadowToast.getTextOfLatestToast()));
        Host.server().move(running, 8);
    }

    /**
     * Opens the extras dialog, selects exactly the given indices in place of any earlier choice,
     * then confirms. Index 0 is Pet friendly and 1 Wifi, as the scheduled-service listings show.
     */
    static void pickExtras(ConfirmAddress confirm, Integer... which) {
        confirm.findViewById(R.id.btnExtraOptionsConfirmAddress).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.setSelectedIndices(which);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void aSaveAfterARefusalSendsOnlyTheExtrasNowChosen() throws Exception {
        String tel = "600700015";
        ConfirmAddress confirm = BookingTest.confirmAddress(tel, false);
        // The first save, with both extras chosen, is refused, so the screen stays open with those
        // extras still selected.
        pickExtras(confirm, 0, 1);
        refusedSave(confirm, tel);

        pickExtras(confirm, 0);   // no Wifi after all, and the ride for tomorrow at 10:30
        BookingTest.tomorrowAtHalfPastTen(confirm);
        confirm.findViewById(R.id.btnSaveConfirmAddress).performClick();
        Host.waitFor("the booking", confirm::isFinishing);
        String scheduled = Connector.getData(new XmlBuilder().xmlBuscarServicios(tel, "1234", "en"), "/clientes/scheduled_services");
        // Only index 0 is left, so the scheduled service lists "Pet friendly" alone and not "Pet
        // friendly, Wifi".
        assertTrue(scheduled, scheduled.contains("<caracteristicas>Pet friendly</caracteristicas>"));
    }

    @Test
    public void aSaveAfterARefusalPassesOnOnlyTheLanguageNowChosen() throws Exception {
        String tel = "600700016";
        ConfirmAddress confirm = BookingTest.confirmAddress(tel, false);
        // Language index 1 is the choice that sets the ingles extra, as the confirming test in
        // BookingTest shows.
        BookingTest.choose(confirm.findViewById(R.id.btnDriverLanguageConfirmAddress), 1);
        refusedSave(confirm, tel);

        BookingTest.choose(confirm.findViewById(R.id.btnDriverLanguageConfirmAddress), 2);   // French, not English
        confirm.findViewById(R.id.btnSaveConfirmAddress).performClick();
        Host.waitFor("the booking", () -> shadowOf(confirm).peekNextStartedActivity() != null);
        Intent searching = shadowOf(confirm).getNextStartedActivity();
        // After the refusal and a new choice of index 2, ingles must be absent and frances "1":
        // the earlier choice is not carried into the second save.
        assertNull(searching.getStringExtra("ingles"));
        assertEquals("1", searching.getStringExtra("frances"));
        // Moves the new service to state 4 once its SearchingCab intent has been checked.
        Host.server().move(Host.server().lastService(tel), 4);
    }

    /**
     * Two grant results, handed to onRequestPermissionsResult alongside the permissions the
     * activity asked for.
     */
    static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};

    @Test
    public void locationGrantedAtThePromptLetsTheMapLookUpAndPickTaxis() throws Exception {
        MyApp app = Host.logIn("600700017", "1234", "Ana");
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // No permission is granted before setup, so the activity asks for location while being
        // built.
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
        // Robolectric records the request without answering it. The test plays the user's answer
        // by granting the same permissions on the app's shadow and calling
        // onRequestPermissionsResult itself with request code 0.
        String[] asked = shadowOf(maps).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        maps.onRequestPermissionsResult(0, asked, GRANTED);
        BookingTest.fix(lm, 40.4167, -3.7033);
        Host.waitFor("the taxis", () -> !ShadowGoogleMap.shown().markers().isEmpty());
        // tap must return true, and the taxi panel must open for the first marker.
        assertTrue(ShadowGoogleMap.shown().tap(ShadowGoogleMap.shown().markers().get(0)));
        assertEquals(View.VISIBLE, maps.findViewById(R.id.taxiLayout).getVisibility());
    }

    /**
     * Gathers live threads whose names start with "Timer-", the default name java.util.Timer gives
     * its thread.
     */
    static Set<Thread> timers() {
        Set<Thread> s = new HashSet<Thread>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && t.getName().startsWith("Timer-")) s.add(t);
        }
        return s;
    }

    @Test
    public void theMapsTimersStopWithIt() throws Exception {
        Host.server();
        Set<Thread> before = timers();
        ActivityController<MapsActivity> maps = Robolectric.buildActivity(MapsActivity.class).setup();
        // At least one live timer thread must exist that was not there before setup.
        assertFalse(before.containsAll(timers()));
        // Runs the activity through pause, stop and destroy; the wait then lasts until every live
        // timer thread is one that already existed before.
        maps.pause().stop().destroy();
        Host.waitFor("the timers to stop", () -> before.containsAll(timers()));
    }

    /**
     * An intent for MapsDestination with a pickup at 40.4158, -3.7060 and the client's number and
     * pin, all as string extras.
     */
    static Intent destination(String tel) {
        return new Intent(RuntimeEnvironment.getApplication(), MapsDestination.class)
                .putExtra("orig_lat", "40.4158").putExtra("orig_lng", "-3.7060").putExtra("tel", tel).putExtra("pin", "1234");
    }

    @Test
    public void theDestinationMapSetsItselfUpOnceLocationIsGrantedAtThePrompt() throws Exception {
        Host.logIn("600700018", "1234", "Ana");
        // No permission is granted before setup, so the destination map asks for location at the
        // prompt.
        MapsDestination dest = Robolectric.buildActivity(MapsDestination.class, destination("600700018")).setup().get();
        String[] asked = shadowOf(dest).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        dest.onRequestPermissionsResult(0, asked, GRANTED);
        Host.waitFor("the pickup's address", () -> BookingTest.text(dest, R.id.tvDestinationAddressMap).startsWith("Calle Mayor, "));
        // The camera sits at the pickup from the intent; the float 40.4158f, widened to double, is
        // compared within 1e-6.
        assertEquals(40.4158f, ShadowGoogleMap.shown().camera().target.latitude, 1e-6);
    }

    /** Does what with the address lookups it starts going to a server that has not answered yet; their connection. */
    static Socket unanswered(ServerSocket slow, Runnable what) throws Exception {
        // accept waits at most 15000 ms; with no connection by then it throws
        // SocketTimeoutException and the test fails.
        slow.setSoTimeout(15000);
        // Points the app's server at the slow socket while what runs, so the lookups it starts
        // connect there.
        System.setProperty("fenrolix.server", "http://127.0.0.1:" + slow.getLocalPort());
        try {
            what.run();
            // Returns the first accepted connection without reading or answering it, so that
            // request stays pending until the caller closes the socket.
            return slow.accept();
        } finally {
            // Restores the real server's URL even if what or accept throws, so later requests in
            // the same test reach Host's server.
            System.setProperty("fenrolix.server", Host.server().url());
        }
    }

    @Test
    public void thePickupIsLookedUpWhereTheMapWasMovedEvenDuringALookup() throws Exception {
        MapsActivity maps = BookingTest.mapAt("600700020", 40.4167, -3.7033, true);
        Host.waitFor("the taxis", () -> !ShadowGoogleMap.shown().markers().isEmpty());
        // Port 0 takes any free port, with a backlog of 2 on the loopback address; closing first
        // at the end of the block ends the pending lookup.
        try (ServerSocket slow = new ServerSocket(0, 2, InetAddress.getLoopbackAddress());
             Socket first = unanswered(slow, () -> ShadowGoogleMap.shown().drag(new LatLng(40.4290, -3.6880)))) {
            // the user pans again while the first pan's lookup is pending
            ShadowGoogleMap.shown().drag(new LatLng(40.4450, -3.6897));
            // The second drag's lookup goes to the real server, since unanswered restored the URL,
            // and its address must show even though the first pan's lookup is still pending.
            Host.waitFor("the address panned to", () -> BookingTest.text(maps, R.id.etAddress).startsWith("Paseo de la Castellana"));
        }
    }

    @Test
    public void theDestinationIsWhereTheMapWasLastMovedEvenDuringALookup() throws Exception {
        MyApp app = Host.logIn("600700019", "1234", "Ana");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A one-element array lets the lambda assign the activity, since a lambda may only capture
        // effectively final locals.
        MapsDestination[] dest = new MapsDestination[1];
        try (ServerSocket slow = new ServerSocket(0, 2, InetAddress.getLoopbackAddress());
             Socket pickup = unanswered(slow, () -> dest[0] = Robolectric.buildActivity(MapsDestination.class, destination("600700019")).setup().get())) {
            // the user pans while the pickup's lookup is pending
            ShadowGoogleMap.shown().drag(new LatLng(40.4450, -3.6897));
            Host.waitFor("the address panned to", () -> BookingTest.text(dest[0], R.id.tvDestinationAddressMap).startsWith("Paseo de la Castellana"));
            dest[0].findViewById(R.id.btnMapDestinationAccept).performClick();
            // Accept hands back the panned-to latitude as Float.toString of the float value.
            assertEquals(Float.toString(40.4450f), shadowOf(dest[0]).getResultIntent().getStringExtra("lat"));

            // then the fix moves the map to the user, and its lookup is slow to come back
            try (Socket user = unanswered(slow, () -> { BookingTest.fix(lm, 40.4290, -3.6880); shadowOf(Looper.getMainLooper()).idle(); })) {
                // While the fix's lookup is pending, Accept already returns the fix's latitude,
                // 40.4290, and not that of the earlier pan.
                dest[0].findViewById(R.id.btnMapDestinationAccept).performClick();
                assertEquals(Float.toString(40.4290f), shadowOf(dest[0]).getResultIntent().getStringExtra("lat"));
            }
        }
    }
}
