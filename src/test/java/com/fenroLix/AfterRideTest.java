/*
 * Robolectric tests that follow a finished ride from the pending-payment alarm through its
 * notification to FinalizedServiceInfo, Payments and Pay, against the stub server. notifiedRide
 * chains the helpers: finishedRide ends a ride through states 6, 7 and 8, alarm sets the repeating
 * alarm, ring fires it and waits for the notification, and opens returns the intent it launches.
 * alarm clears the static StaticValues.last_service_to_pay first, because that value outlives a
 * single test. AfterRideFaultsTest imports alarm, alarms, notifications and text from here.
 */
package com.fenroLix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fenroLix.Utils.StaticValues;
import com.fenroLix.Utils.XmlBuilder;
import com.fenroLix.activities.FinalizedServiceInfo;
import com.fenroLix.activities.Pay;
import com.fenroLix.activities.Payments;
import com.fenroLix.alarms.PendingPaymentAlarm;
import com.fenroLix.io.ThreadConexion;
import com.fenroLix.items.PaymentMethod;
import com.fenroLix.items.Servicio;

import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/**
 * After the ride: the pending-payment alarm notifies a finished service, which opens its details,
 * from which Payments and then Pay take the client to the (unpaid) payment page.
 */
@RunWith(RobolectricTestRunner.class)
public class AfterRideTest {

    /** A client of tel with a finished ride (picked up in Calle Mayor), as the driver ends it; its id. */
    static int finishedRide(String tel) {
        // Logs in, books the ride and moves it through states 6, 7 and 8 in that order, which the
        // tests treat as finished.
        Host.logIn(tel, "1234", "Eva");
        int id = Host.server().book(tel, "Calle Mayor 5", 40.4160, -3.7070);
        Host.server().move(id, 6);
        Host.server().move(id, 7);
        Host.server().move(id, 8);
        return id;
    }

    /** The payment alarm set as SplashActivity and MapsActivity set it with a saved login. */
    static ShadowAlarmManager.ScheduledAlarm alarm(String tel) {
        // A static that is shared across tests; it is cleared here so that what an earlier test
        // left in it does not carry over into this alarm.
        StaticValues.last_service_to_pay = "";
        // The 15000 ms passed here is the repeat interval checked in
        // theAlarmNotifiesAFinishedRideOnce.
        new PendingPaymentAlarm(RuntimeEnvironment.getApplication(), tel, "1234").setAlarm(15000);
        return alarms().peekNextScheduledAlarm();
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The alarm goes off as the system fires it; the notification it posts. */
    static Notification ring(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        alarms().fireAlarm(alarm);
        // Waits until exactly one notification is posted, then returns it.
        Host.waitFor("the pending-payment notification", () -> shadowOf(notifications()).size() == 1);
        return shadowOf(notifications()).getAllNotifications().get(0);
    }

    /** What tapping the notification opens. */
    static Intent opens(Notification n) {
        // The content intent can hold a stack of intents; the last one is the screen shown on top.
        Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
        return stack[stack.length - 1];
    }

    /** The finished ride of tel, as tapping its notification opens it. */
    static Intent notifiedRide(String tel) throws Exception {
        finishedRide(tel);
        return opens(ring(alarm(tel)));
    }

    /**
     * Checks that the next started activity is of the expected class and builds it from that same
     * intent.
     */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(screen, i).setup().get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void theAlarmNotifiesAFinishedRideOnce() throws Exception {
        int id = finishedRide("600900001");
        ShadowAlarmManager.ScheduledAlarm alarm = alarm("600900001");
        assertEquals(15000, alarm.getIntervalMs());

        Notification n = ring(alarm);
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(app.getString(R.string.service_ready_to_pay), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The notification is posted under the service id, so finding it by id ties it to this
        // ride.
        assertEquals(n, shadowOf(notifications()).getNotification(id));
        Intent open = opens(n);
        assertEquals(FinalizedServiceInfo.class.getName(), open.getComponent().getClassName());
        assertEquals(String.valueOf(id), ((Servicio) open.getParcelableExtra("service")).servicio_id);

        // After clearing, a second firing for the same ride must post nothing; the 1.5 s idle loop
        // gives the request time to finish first.
        notifications().cancelAll();
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void theFinishedRideShowsWhatItHoldsAndCanBePaid() throws Exception {
        // Taken before the booking; the displayed date is compared at minute precision in the
        // format dd MMM yyyy / hh:mm a.
        Date booked = new Date();
        Intent open = notifiedRide("600900002");
        Servicio service = open.getParcelableExtra("service");
        FinalizedServiceInfo info = Robolectric.buildActivity(FinalizedServiceInfo.class, open).setup().get();

        assertEquals("Calle Mayor 5", text(info, R.id.valueAddress));
        assertEquals(DateFormat.format("dd MMM yyyy / hh:mm a", booked).toString(), text(info, R.id.valueDate));
        assertEquals("Finished", text(info, R.id.valueStatus));
        // The pattern allows any text around the euro sign and 2.50, so the check does not depend
        // on where the symbol is placed.
        assertTrue(text(info, R.id.valueAmount), text(info, R.id.valueAmount).matches(".*\u20ac.*2\\.50.*"));
        assertFalse(service.taxi.licencia.isEmpty());
        assertEquals(service.taxi.nombretaxista, text(info, R.id.valueTaxiDriver));
        assertEquals(service.taxi.licencia, text(info, R.id.valueLicense));
        assertEquals(service.taxi.modelo, text(info, R.id.valueModel));
        // After the details are opened, no notification is left.
        assertEquals(0, shadowOf(notifications()).size());

        View pay = info.findViewById(R.id.pay);
        assertEquals(View.VISIBLE, pay.getVisibility());
        pay.performClick();
        Intent payments = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(Payments.class.getName(), payments.getComponent().getClassName());
        assertEquals(service.servicio_id, ((Servicio) payments.getParcelableExtra("service")).servicio_id);
    }

    @Test
    public void paymentsListsTheMethodsTakesATipAndOpensPay() throws Exception {
        FinalizedServiceInfo info = Robolectric.buildActivity(FinalizedServiceInfo.class, notifiedRide("600900003")).setup().get();
        info.findViewById(R.id.pay).performClick();
        Payments payments = next(info, Payments.class);
        RadioGroup methods = (RadioGroup) payments.findViewById(R.id.paymentMethods);
        Host.waitFor("the payment methods", () -> methods.getChildCount() == 2);
        // The methods appear in the server's order, Card first, then PayPal.
        assertEquals("Card", ((RadioButton) methods.getChildAt(0)).getText().toString());
        assertEquals("PayPal", ((RadioButton) methods.getChildAt(1)).getText().toString());

        // One add gives a 0.05 tip and a total of 2.50 + 0.05 = 2.55.
        payments.findViewById(R.id.addTip).performClick();
        assertTrue(text(payments, R.id.valueTip), text(payments, R.id.valueTip).matches(".*\u20ac.*0\\.05.*"));
        assertTrue(text(payments, R.id.valueAmount), text(payments, R.id.valueAmount).matches(".*\u20ac.*2\\.55.*"));

        // OK without a selected method only shows a toast and starts nothing.
        payments.findViewById(R.id.ok).performClick();
        assertEquals(payments.getString(R.string.select_payment_method), ShadowToast.getTextOfLatestToast());
        methods.getChildAt(0).performClick();
        payments.findViewById(R.id.ok).performClick();
        Intent pay = shadowOf(payments).getNextStartedActivityForResult().intent;
        assertEquals(Pay.class.getName(), pay.getComponent().getClassName());
        assertEquals("1", ((PaymentMethod) pay.getParcelableExtra("method")).id);
        // Pay receives the chosen method, id "1", and the service with the 0.05 tip.
        assertEquals(0.05f, ((Servicio) pay.getParcelableExtra("service")).tip, 0.001f);

        // RESULT_OK from Pay finishes Payments with the same result code.
        shadowOf(payments).receiveResult(pay, Activity.RESULT_OK, new Intent());
        assertTrue(payments.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(payments).getResultCode());
    }

    @Test
    public void payOpensTheUnpaidPaymentPageAndTheRideStaysPayable() throws Exception {
        FinalizedServiceInfo info = Robolectric.buildActivity(FinalizedServiceInfo.class, notifiedRide("600900004")).setup().get();
        String id = ((Servicio) info.getIntent().getParcelableExtra("service")).servicio_id;
        info.findViewById(R.id.pay).performClick();
        Payments payments = next(info, Payments.class);
        RadioGroup methods = (RadioGroup) payments.findViewById(R.id.paymentMethods);
        Host.waitFor("the payment methods", () -> methods.getChildCount() == 2);
        // The second method is chosen; its id, 2, appears in the page URL, with tip 0.0 since none
        // was added.
        methods.getChildAt(1).performClick();
        payments.findViewById(R.id.ok).performClick();
        Pay pay = next(payments, Pay.class);

        WebView page = (WebView) ((ViewGroup) pay.findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(page).getLastLoadedUrl();
        assertEquals(Host.server().url() + "/payments/pay/2?servicio_id=" + id + "&tip=0.0", url);
        // The served payment page reports the ride as not paid.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("Not paid"));
        }

        final String[] lasts = new String[1];
        // A direct request to /servicios/lasts, with XmlBuilder given the arguments 1 and 0; the
        // handler runs on the main looper and keeps msg.obj as text.
        new ThreadConexion(new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                lasts[0] = String.valueOf(msg.obj);
            }
        }, new XmlBuilder().xmlFinalizedServices("600900004", "1234", "en", 1, 0), "/servicios/lasts").start();
        Host.waitFor("the last ride", () -> lasts[0] != null);
        assertTrue(lasts[0], lasts[0].contains("<servicio_id>" + id + "</servicio_id>"));
        // After the unpaid visit, the ride is still listed as payable.
        assertTrue(lasts[0], lasts[0].contains("<can_be_paid>true</can_be_paid>"));

        // Going back from Pay finishes it with RESULT_OK even though nothing was paid.
        pay.onBackPressed();
        assertTrue(pay.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
    }
}
