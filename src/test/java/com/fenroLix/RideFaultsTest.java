/*
 * Drives the ride screens through cases off the normal path, with RideTest's helpers. book goes
 * through ConfirmAddress to get SearchingCab's intent, and Host.server().move sets a service's
 * state on the server. started and next wait for the following screen and open it. Each test
 * snapshots the running pollers first and ends with stopped(before), which waits until every
 * poller thread the test added has ended. One test points the app's server property at a closed
 * port to provoke connection errors.
 */
package com.fenroLix;

import static com.fenroLix.RideTest.book;
import static com.fenroLix.RideTest.next;
import static com.fenroLix.RideTest.pollers;
import static com.fenroLix.RideTest.started;
import static com.fenroLix.RideTest.stopped;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.fenroLix.activities.BoardedPassenger;
import com.fenroLix.activities.CabHasArrived;
import com.fenroLix.activities.CabsNotAvailable;
import com.fenroLix.activities.OnHisWay;
import com.fenroLix.activities.CancelServiceReason;
import com.fenroLix.activities.SearchingCab;
import com.fenroLix.activities.TaxiHasCanceledService;
import com.fenroLix.items.Taxi;

import java.net.ServerSocket;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The ride's rules off its main road: a cancellation without reason, a retry the server refuses, a lost connection, a search left. */
@RunWith(RobolectricTestRunner.class)
public class RideFaultsTest {

    @Test
    public void aCancellationWhileSearchingShowsNoReasonLine() throws Exception {
        // The snapshot is taken before anything starts, so pollers still alive from earlier tests
        // in the same JVM are not waited for.
        Set<Thread> before = pollers();
        Host.logIn("600800011", RideTest.PIN, "Sara");
        Intent searching = book("600800011", null, -1);
        // The fresh service is moved to 4 before the screen opens, so SearchingCab's first poll
        // already sees a cancellation with no reason and must pass on to TaxiHasCanceledService.
        Host.server().move(Integer.parseInt(searching.getStringExtra("id")), 4);
        Activity s = Robolectric.buildActivity(SearchingCab.class, searching).setup().get();
        Activity t = next(started(s), TaxiHasCanceledService.class);
        assertTrue(s.isFinishing());
        // With no reason on the service the reason line is GONE, not shown empty.
        assertEquals(View.GONE, t.findViewById(R.id.tvServiceCancelReason).getVisibility());
        stopped(before);
    }

    @Test
    public void aRetryWhileAnotherServiceIsUnderWayIsRefusedAndStays() throws Exception {
        Set<Thread> before = pollers();
        Host.logIn("600800012", RideTest.PIN, "Saul");
        Intent searching = book("600800012", null, -1);
        // State 9 set before SearchingCab opens makes it start CabsNotAvailable, which next()
        // asserts below.
        Host.server().move(Integer.parseInt(searching.getStringExtra("id")), 9);
        Intent none = started(Robolectric.buildActivity(SearchingCab.class, searching).setup().get());
        // A second service, booked straight on the server for the same client, is under way when
        // the retry is pressed; its id is kept to check that it stays the client's last service.
        int other = Host.server().book("600800012", "Gran V\u00eda 12, Madrid", 40.42020, -3.69560);

        Activity n = next(none, CabsNotAvailable.class);
        n.findViewById(R.id.btnRetry).performClick();
        // The refusal shows as the existing_service toast, and the screen stays open with no new
        // service booked.
        Host.waitFor("the refusal", () -> n.getString(R.string.existing_service).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(n.isFinishing());
        assertEquals(other, Host.server().lastService("600800012"));
        // The other service is moved to 4 before the pollers are checked.
        Host.server().move(other, 4);
        stopped(before);
    }

    /** A service of a new client tel whose taxi is on its way: the ride screens' extras. */
    static Intent onItsWay(String tel, String name, Taxi taxi) throws Exception {
        // The client is added on the server only, without Host.logIn, so the app stays logged in
        // as whichever client the test set earlier.
        Host.server().addClient(tel, RideTest.PIN, name);
        int id = Host.server().book(tel, "Gran V\u00eda 12, Madrid", 40.42020, -3.69560);
        // The service is put at state 6 straight away, without any SearchingCab poll, so OnHisWay
        // and the later screens can be built directly from the returned intent.
        Host.server().move(id, 6);
        return new Intent().putExtra("telefono", tel).putExtra("pin", RideTest.PIN)
                .putExtra("id", String.valueOf(id)).putExtra("taxi", taxi);
    }

    @Test
    public void aLostConnectionEndsEachPollWithAConnectionError() throws Exception {
        Set<Thread> before = pollers();
        Host.logIn("600800023", RideTest.PIN, "Sol");
        // Three ride screens poll at once: SearchingCab on this client's booking, and OnHisWay and
        // CabHasArrived on a second client's service.
        Activity searching = Robolectric.buildActivity(SearchingCab.class, book("600800023", null, -1)).setup().get();
        Intent ride = onItsWay("600800014", "Saul", new Taxi());
        int id = Integer.parseInt(ride.getStringExtra("id"));
        Activity onHisWay = Robolectric.buildActivity(OnHisWay.class, ride).setup().get();
        Activity atTheDoor = Robolectric.buildActivity(CabHasArrived.class, ride).setup().get();

        String server = System.getProperty("fenrolix.server");
        // Binding port 0 and closing the socket gives a local port that was free a moment ago, so
        // requests to it are expected to be refused. The test relies on the app reading the
        // fenrolix.server property again for each poll.
        ServerSocket gone = new ServerSocket(0);
        gone.close();
        System.setProperty("fenrolix.server", "http://127.0.0.1:" + gone.getLocalPort());
        try {
            // Each screen finishing shows that its poller met the connection error and closed it.
            Host.waitFor("the connection errors", () -> searching.isFinishing() && onHisWay.isFinishing() && atTheDoor.isFinishing());
        } finally {
            // The property is restored in finally so later tests in this JVM reach the server
            // again even when the wait fails.
            System.setProperty("fenrolix.server", server);
        }
        // The second client's service is moved to 8 before the pollers are checked.
        Host.server().move(id, 8);
        stopped(before);
    }

    @Test
    public void theTaxiGoesOnToTheMapWithoutFileDescriptors() throws Exception {
        Set<Thread> before = pollers();
        Taxi taxi = new Taxi();
        // Only the licence is set; every other field stays as the no-argument constructor leaves
        // it.
        taxi.licencia = "1002";
        Intent ride = onItsWay("600800015", "Sara", taxi);
        int id = Integer.parseInt(ride.getStringExtra("id"));
        Activity w = Robolectric.buildActivity(OnHisWay.class, ride).setup().get();
        w.findViewById(R.id.bViewMap).performClick();
        // The map intent built from the parcelled taxi must carry no file descriptors, which
        // Android refuses in an intent passed to startActivity.
        assertFalse(shadowOf(w).getNextStartedActivity().hasFileDescriptors());
        Host.server().move(id, 8);
        stopped(before);
    }

    @Test
    public void aSearchLeftForTheReasonsStopsPollingWithItsScreen() throws Exception {
        Set<Thread> before = pollers();
        Host.logIn("600800013", RideTest.PIN, "Sofia");
        Intent searching = book("600800013", null, -1);
        int id = Integer.parseInt(searching.getStringExtra("id"));
        ActivityController<SearchingCab> screen = Robolectric.buildActivity(SearchingCab.class, searching).setup();
        screen.get().findViewById(R.id.btnCancelService).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog leads straight to CancelServiceReason rather than sending a
        // cancellation.
        assertEquals(CancelServiceReason.class.getName(), started(screen.get()).getComponent().getClassName());
        // no reason sent yet: the service still searches when the closed screen goes, then finds a taxi
        screen.pause().stop().destroy();
        // Moving the service to 6 after the screen is destroyed checks that its poller ends with
        // the screen and starts no OnHisWay from a closed activity.
        Host.server().move(id, 6);
        stopped(before);
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
        // The service is moved to 4 after the check, so it does not stay searching.
        Host.server().move(id, 4);
    }

    @Test
    public void rideScreensLeftStopTheirPollingWithoutAWord() throws Exception {
        Set<Thread> before = pollers();
        Intent ride = onItsWay("600800026", "Rosa", new Taxi());
        int id = Integer.parseInt(ride.getStringExtra("id"));
        // Each screen goes through pause, stop and destroy right after setup, and its poller must
        // then end on its own. The null toast shows it ended without telling the user anything.
        Robolectric.buildActivity(OnHisWay.class, ride).setup().pause().stop().destroy();
        Robolectric.buildActivity(BoardedPassenger.class, ride).setup().pause().stop().destroy();
        stopped(before);
        assertNull(ShadowToast.getLatestToast());
        Host.server().move(id, 8);
    }

    @Test
    public void aSearchScreenWithoutItsServiceClosesWhenCancelled() {
        // Built with no intent, the screen has no service id, so cancel and confirm must just
        // finish it and start neither the reason screen nor anything else.
        Activity s = Robolectric.buildActivity(SearchingCab.class).setup().get();
        s.findViewById(R.id.btnCancelService).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(s.isFinishing());
        assertNull(shadowOf(s).getNextStartedActivity());

        // The back key leads to the same confirmation dialog and to the same plain finish.
        SearchingCab back = Robolectric.buildActivity(SearchingCab.class).setup().get();
        back.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(back.isFinishing());
    }
}
