/*
 * Walks booked rides through the app's screens while the test moves each service's state on the
 * server, and holds helpers that RideFaultsTest also uses. book fills ConfirmAddress as the map
 * would and returns the intent for SearchingCab. started waits through Host.waitFor until a screen
 * has started another, and next checks that intent's target and builds it. Each test snapshots
 * pollers() first and calls stopped(before) last, so no poller thread it began outlives it. The
 * state the server is moved to picks the screen that follows; for example, 6 leads from
 * SearchingCab to OnHisWay.
 */
package com.fenroLix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fenroLix.Utils.XmlBuilder;
import com.fenroLix.activities.AbsentPassenger;
import com.fenroLix.activities.BoardedPassenger;
import com.fenroLix.activities.CabHasArrived;
import com.fenroLix.activities.CabsNotAvailable;
import com.fenroLix.activities.CancelServiceReason;
import com.fenroLix.activities.ConfirmAddress;
import com.fenroLix.activities.MapsActivity;
import com.fenroLix.activities.OnHisWay;
import com.fenroLix.activities.SearchingCab;
import com.fenroLix.activities.ServiceWebView;
import com.fenroLix.activities.TaxiHasCanceledService;
import com.fenroLix.io.Connector;
import com.fenroLix.io.ThreadCamino;
import com.fenroLix.io.ThreadDatosTaxi;
import com.fenroLix.io.ThreadHasArrived;
import com.fenroLix.items.Taxi;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A booked ride through its screens as the stand-in driver moves it (protocol.md §3). */
@RunWith(RobolectricTestRunner.class)
public class RideTest {

    /**
     * The PIN of every client these tests create, used in RideFaultsTest too.
     */
    static final String PIN = "1234";

    @Test
    public void aBookedRideGoesThroughItsScreensToTheEnd() throws Exception {
        Set<Thread> before = pollers();
        Host.logIn("600800001", PIN, "Rita");
        Intent searching = book("600800001", "taxi-1003", -1);
        final int id = Integer.parseInt(searching.getStringExtra("id"));
        // A fresh booking reads state 2 on the server, the state SearchingCab keeps polling
        // through.
        assertEquals(2, Host.server().estado(id));

        // searching: it keeps polling while no taxi is there
        Activity s = next(searching, SearchingCab.class);
        // Half a second with the looper idled gives the poller time to answer, and no started
        // activity afterwards means state 2 keeps the screen open.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(s).peekNextStartedActivity());

        // The states run 6, 10, 7, 8 from here, and after each move the test awaits the screen it
        // leads to, started by the previous screen's poller.
        Host.server().move(id, 6);
        Activity w = next(started(s), OnHisWay.class);
        assertTrue(s.isFinishing());
        // The driver name and licence on screen are compared with the Taxi parcelled into
        // OnHisWay's intent, not with fixed strings.
        Taxi taxi = w.getIntent().getParcelableExtra("taxi");
        assertEquals(taxi.nombretaxista, text(w, R.id.tvTaxiDriverName));
        assertEquals(taxi.licencia, text(w, R.id.tvLicense));

        Host.server().move(id, 10);
        Activity c = next(started(w), CabHasArrived.class);
        assertEquals(taxi.licencia, text(c, R.id.tvLicense));

        Host.server().move(id, 7);
        Activity b = next(started(c), BoardedPassenger.class);
        assertEquals(taxi.nombretaxista, text(b, R.id.tvTaxiDriverName));

        // State 8 starts no new screen: BoardedPassenger turns its message into the thanks text
        // and its map button into a finish button, which closes it.
        Host.server().move(id, 8);
        Host.waitFor("the thanks", () -> text(b, R.id.tvMessage).equals(b.getString(R.string.thanks)));
        Button finish = (Button) b.findViewById(R.id.bViewMap);
        assertEquals(b.getString(R.string.finish), finish.getText().toString());
        finish.performClick();
        assertTrue(b.isFinishing());
        stopped(before);
    }

    @Test
    public void searchingAsksOnTheBackKeyThenCancels() throws Exception {
        Set<Thread> before = pollers();
        Host.logIn("600800002", PIN, "Rosa");
        Intent searching = book("600800002", null, -1);
        int id = Integer.parseInt(searching.getStringExtra("id"));
        ActivityController<SearchingCab> screen = Robolectric.buildActivity(SearchingCab.class, searching).setup();
        SearchingCab s = screen.get();

        // The back key asks before leaving, and the negative answer keeps the screen and leaves
        // the service at state 2 on the server.
        s.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(s.getString(R.string.ask_exit_service), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(s.isFinishing());
        assertEquals(2, Host.server().estado(id));

        s.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The cancellation is sent off the main thread, so the finish is awaited before the state
        // is read as 4.
        Host.waitFor("the cancellation", () -> s.isFinishing());
        assertEquals(4, Host.server().estado(id));
        // its poller, left behind by the closed screen, hears state 4: the user's own cancellation
        screen.pause().stop().destroy();
        stopped(before);
        // A peek finding nothing shows that hearing its own cancellation started no screen from
        // the closed search screen.
        assertNull(shadowOf(s).peekNextStartedActivity());
    }

    @Test
    public void noTaxiRetryBooksTheSameServiceAgainInPortuguese() throws Exception {
        Set<Thread> before = pollers();
        Host.logIn("600800003", PIN, "Rui");
        Intent searching = book("600800003", null, 6);   // the seventh language: Portuguese
        int first = Integer.parseInt(searching.getStringExtra("id"));
        // State 9 set before SearchingCab opens sends it straight to CabsNotAvailable.
        Host.server().move(first, 9);
        Activity s = Robolectric.buildActivity(SearchingCab.class, searching).setup().get();
        Intent none = started(s);
        assertEquals(CabsNotAvailable.class.getName(), none.getComponent().getClassName());

        Activity n = Robolectric.buildActivity(CabsNotAvailable.class, none).setup().get();
        n.findViewById(R.id.btnRetry).performClick();
        // Retry starts SearchingCab for a newly booked service and finishes CabsNotAvailable. The
        // new id is the client's last service, in state 2, and its language list holds only
        // idioma_portugues, the language chosen in the first booking.
        Intent again = started(n);
        assertEquals(SearchingCab.class.getName(), again.getComponent().getClassName());
        assertTrue(n.isFinishing());
        int second = Integer.parseInt(again.getStringExtra("id"));
        assertEquals(second, Host.server().lastService("600800003"));
        assertEquals(2, Host.server().estado(second));
        assertEquals("[idioma_portugues]", Host.server().idiomas(second).toString());

        // A second CabsNotAvailable is built from the same intent only to check that its cancel
        // button just finishes the screen.
        Activity n2 = Robolectric.buildActivity(CabsNotAvailable.class, none).setup().get();
        n2.findViewById(R.id.btnCancel).performClick();
        assertTrue(n2.isFinishing());
        // The retried service is moved to 4 afterwards; its SearchingCab intent was never built,
        // so nothing polls it.
        Host.server().move(second, 4);
        stopped(before);
    }

    @Test
    public void onHisWayShowsTheTaxiCallsItShowsThePageAndCancels() throws Exception {
        Set<Thread> before = pollers();
        Host.logIn("600800004", PIN, "Raul");
        Intent searching = book("600800004", "taxi-1002", -1);
        int id = Integer.parseInt(searching.getStringExtra("id"));
        Host.server().move(id, 6);
        // The taxi code passed to book picks the server's taxi, whose licence, model and driver
        // are shown here.
        Activity w = next(started(Robolectric.buildActivity(SearchingCab.class, searching).setup().get()), OnHisWay.class);
        assertEquals("1002", text(w, R.id.tvLicense));
        assertEquals("Skoda Octavia", text(w, R.id.tvCabModel));
        assertEquals("Mar\u00eda L\u00f3pez", text(w, R.id.tvTaxiDriverName));
        // The distance shown before any poll is kept to prove the first poll changed it.
        String distance = text(w, R.id.tvCabDistance);
        View call = w.findViewById(R.id.btnCallTaxi);
        assertEquals(View.INVISIBLE, call.getVisibility());

        // the first poll brings the taxi nearer and its call button (the server puts calls through)
        Host.waitFor("the first poll", () -> call.getVisibility() == View.VISIBLE);
        assertFalse(distance, distance.equals(text(w, R.id.tvCabDistance)));
        assertTrue(text(w, R.id.tvCabTime).endsWith(" min"));
        call.performClick();
        // callsToTaxi counts the call requests the server received for the service; exactly 1
        // means one click sent one request, and the wait_for_call toast follows it.
        Host.waitFor("the call", () -> Host.server().callsToTaxi(id) == 1);
        Host.waitFor("its notice", () -> w.getString(R.string.wait_for_call).equals(ShadowToast.getTextOfLatestToast()));

        w.findViewById(R.id.bViewMap).performClick();
        Activity page = next(started(w), ServiceWebView.class);
        // The WebView is the first child of the content view. The URL it loaded is the server's
        // solicitud_realizada page for this id, and fetching it over HTTP checks that the page
        // answers 200 with the service and car in it.
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(Host.server().url() + "/web/solicitud_realizada/" + id, url);
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, http.getResponseCode());
        String html = read(http.getInputStream());
        assertTrue(html, html.contains("Service " + id) && html.contains("Skoda Octavia"));

        w.findViewById(R.id.bCancel).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Cancel and confirm go to CancelServiceReason with the phone and the id as string extras,
        // and OnHisWay finishes.
        Intent reason = started(w);
        assertEquals(CancelServiceReason.class.getName(), reason.getComponent().getClassName());
        assertEquals("600800004", reason.getStringExtra("phone"));
        assertEquals(String.valueOf(id), reason.getStringExtra("id"));
        assertTrue(w.isFinishing());

        // the cancellation this client sent: its own screen closes without "the taxi cancelled"
        Host.server().move(id, 4);
        stopped(before);
        assertNull(shadowOf(w).getNextStartedActivity());
    }

    @Test
    public void atTheDoorItCallsAndOnAnAbsentPassengerShowsTheNoticeUntilHeBoards() throws Exception {
        Set<Thread> before = pollers();
        MyApp app = Host.logIn("600800005", PIN, "Ruth");
        int id = Integer.parseInt(book("600800005", "taxi-1004", -1).getStringExtra("id"));
        // The service is moved to 10 with no ride screen open, so the screen comes only from the
        // map reopening for the logged-in client's service in process.
        Host.server().move(id, 10);
        Activity c = next(reopened(app), CabHasArrived.class);
        assertEquals("Ana Mart\u00edn", text(c, R.id.tvTaxiDriverName));
        // Back is ignored at the door, and the screen stays open.
        c.onBackPressed();
        assertFalse(c.isFinishing());

        c.findViewById(R.id.btnCallTaxi).performClick();
        Host.waitFor("the call", () -> Host.server().callsToTaxi(id) == 1);
        Host.waitFor("its notice", () -> c.getString(R.string.wait_for_call).equals(ShadowToast.getTextOfLatestToast()));
        c.findViewById(R.id.bViewMap).performClick();
        Intent page = started(c);
        assertEquals(ServiceWebView.class.getName(), page.getComponent().getClassName());
        assertEquals(String.valueOf(id), page.getStringExtra("id"));

        // State 11 leads to AbsentPassenger, which also posts a notification with id 0 carrying
        // the absent-passenger message.
        Host.server().move(id, 11);
        Activity a = next(started(c), AbsentPassenger.class);
        assertTrue(c.isFinishing());
        assertEquals("Ana Mart\u00edn", text(a, R.id.tvTaxiDriverName));
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(a.getString(R.string.absentPassengerMessage),
                shadowOf(shadowOf(nm).getNotification(0)).getContentText().toString());

        // From the absent screen state 7 still leads to BoardedPassenger; that intent is never
        // built, so the service is moved to 8 only after the pollers are checked.
        Host.server().move(id, 7);
        Intent boarded = started(a);
        assertEquals(BoardedPassenger.class.getName(), boarded.getComponent().getClassName());
        stopped(before);
        Host.server().move(id, 8);
    }

    @Test
    public void theDriversCancellationShowsWithItsReasonAndCloses() throws Exception {
        Set<Thread> before = pollers();
        Host.logIn("600800006", PIN, "Remo");
        Intent searching = book("600800006", "taxi-1005", -1);
        int id = Integer.parseInt(searching.getStringExtra("id"));
        Host.server().move(id, 6);
        Activity w = next(started(Robolectric.buildActivity(SearchingCab.class, searching).setup().get()), OnHisWay.class);
        // The three-argument move sets state 4 together with the driver's reason, which the reason
        // line shows after the reason label and a colon.
        Host.server().move(id, 4, "Vehicle breakdown");
        Activity t = next(started(w), TaxiHasCanceledService.class);
        TextView why = (TextView) t.findViewById(R.id.tvServiceCancelReason);
        assertEquals(View.VISIBLE, why.getVisibility());
        assertEquals(t.getString(R.string.reason) + ": Vehicle breakdown", why.getText().toString());
        t.findViewById(R.id.closeActivity).performClick();
        assertTrue(t.isFinishing());
        stopped(before);
    }

    @Test
    public void theCancelButtonListsTheReasonsAndCancelsWithTheOneSent() throws Exception {
        Set<Thread> before = pollers();
        Host.logIn("600800007", PIN, "Rosario");
        Intent searching = book("600800007", null, -1);
        int id = Integer.parseInt(searching.getStringExtra("id"));
        Activity s = Robolectric.buildActivity(SearchingCab.class, searching).setup().get();
        s.findViewById(R.id.btnCancelService).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(s.isFinishing());

        Activity r = next(started(s), CancelServiceReason.class);
        RadioGroup reasons = (RadioGroup) r.findViewById(R.id.cancellationReasonRG);
        // The reasons are filled in after the screen opens, hence the wait for four buttons before
        // the first two are checked by their text.
        Host.waitFor("the reasons", () -> reasons.getChildCount() == 4);
        assertEquals("Waiting too long", ((RadioButton) reasons.getChildAt(0)).getText().toString());
        RadioButton changed = (RadioButton) reasons.getChildAt(1);
        assertEquals("Change of plans", changed.getText().toString());
        changed.performClick();
        r.findViewById(R.id.btn_send_cancel_service_reason).performClick();
        // Sending finishes the screen asynchronously. The service then reads 4, and the client's
        // finalized services, fetched with Connector.getData on a request built by XmlBuilder,
        // carry the chosen text as the customer's cancellation reason.
        Host.waitFor("the cancellation", () -> r.isFinishing());
        assertEquals(4, Host.server().estado(id));
        String history = Connector.getData(new XmlBuilder().xmlFinalizedServices("600800007", PIN, "en", 1, 0),
                "/servicios/lasts");
        assertTrue(history, history.contains("<customer_cancellation_reason>Change of plans</customer_cancellation_reason>"));
        stopped(before);
        // Nothing more is started from the closed search screen after the client's own
        // cancellation.
        assertNull(shadowOf(s).getNextStartedActivity());
    }

    // ---- the callers' part ----

    /**
     * Books on the confirm screen opened from the map with a pickup on Gran Vía (and the taxi the user
     * tapped, if any), choosing a driver language (its position in the list, -1 none); the intent it
     * starts SearchingCab with.
     */
    static Intent book(String tel, String taxi, int language) throws Exception {
        // The bundle holds, all as strings, what the map hands ConfirmAddress for a pickup at Gran
        // Vía 10, Madrid, plus the test's login. A taxi code, when given, goes into a Taxi with
        // only codigo set; otherwise a null parcelable is put.
        Bundle b = new Bundle();
        b.putString("calle", "Gran V\u00eda");
        b.putString("direccion_formato", "Gran V\u00eda 10");
        b.putString("localidad", "Madrid");
        b.putString("pais", "Spain");
        b.putString("serv_nombre", "Gran V\u00eda 10, Madrid");
        b.putString("serv_latitud", "40.420180");
        b.putString("serv_longitud", "-3.695500");
        b.putString("location_id", "28");
        b.putString("agrupation_id", "232");
        b.putString("reference", "");
        b.putString("numero", "10");
        b.putString("piso", "");
        b.putString("telefono", tel);
        b.putString("pin", PIN);
        b.putString("empresa", "false");
        Taxi t = null;
        if (taxi != null) {
            t = new Taxi();
            t.codigo = taxi;
        }
        b.putParcelable("taxi", t);
        Activity ca = Robolectric.buildActivity(ConfirmAddress.class, new Intent().putExtras(b)).setup().get();
        View zones = ca.findViewById(R.id.btnZones);
        // The zones button turns visible once the agrupation lookup has answered, and booking
        // waits for that.
        Host.waitFor("the agrupation", () -> zones.getVisibility() == View.VISIBLE);
        // language is a position in the dialog's list, and any negative value skips the dialog.
        // For example, 6 picks the seventh entry, which the retry test sees come back as
        // idioma_portugues.
        if (language >= 0) {
            ca.findViewById(R.id.btnDriverLanguageConfirmAddress).performClick();
            MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
            d.setSelectedIndex(language);
            d.getActionButton(DialogAction.POSITIVE).performClick();
        }
        ca.findViewById(R.id.btnSaveConfirmAddress).performClick();
        // Save books on the server; the started intent's string extra id holds the new service's
        // id, which callers parse.
        return started(ca);
    }

    /** The screen the map reopens for the client's service in process (MapsActivity.onResume). */
    static Intent reopened(MyApp app) throws Exception {
        // Same permission and GPS setup as MapsActivityTest; the first screen MapsActivity starts
        // on setup is returned.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return started(Robolectric.buildActivity(MapsActivity.class).setup().get());
    }

    /** The next screen the activity starts, once the app's threads have answered. */
    static Intent started(Activity a) throws Exception {
        // The wait only peeks so nothing is consumed; getNextStartedActivity then removes the
        // first started intent from the queue, so a later call on the same activity returns the
        // next one. After 15 seconds with nothing started, waitFor fails the test.
        Host.waitFor("the next screen of " + a.getClass().getSimpleName(),
                () -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    static Activity next(Intent i, Class<? extends Activity> screen) {
        // The target is asserted first, so a wrong screen fails with both class names instead of
        // building the wrong activity.
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(screen, i).setup().get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String read(InputStream in) {
        // The \A delimiter matches only at the start of input, so one next() reads the whole
        // stream; an empty stream gives an empty string.
        Scanner sc = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return sc.hasNext() ? sc.next() : "";
    }

    /** The app's pollers running now. */
    static Set<Thread> pollers() {
        Set<Thread> s = new HashSet<Thread>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // getAllStackTraces covers every live thread in the JVM, those left by earlier tests
            // included, and only live threads of the three poller classes are kept.
            if (t.isAlive() && (t instanceof ThreadDatosTaxi || t instanceof ThreadCamino || t instanceof ThreadHasArrived)) {
                s.add(t);
            }
        }
        return s;
    }

    /** Waits until the pollers the test started have met their final state and told their screens. */
    static void stopped(Set<Thread> before) throws Exception {
        // Done when every poller alive now was already alive at the snapshot, that is, all the new
        // ones have ended. The final idle runs what their last answers posted to the main looper,
        // such as a started screen or a toast.
        Host.waitFor("the pollers to stop", () -> before.containsAll(pollers()));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
