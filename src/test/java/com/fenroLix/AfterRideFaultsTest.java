/*
 * Robolectric tests of the edges of the after-ride screens: a ride that cannot be paid raises no
 * notification and its alarm can be cancelled; FinalizedServiceInfo shows hours and cancellation
 * reasons but hides amount, taxi and pay for a cancelled hourly ride; Payments keeps the tip
 * between zero and the fare in five-cent steps; the intent to Payments carries no file
 * descriptors; and Payments dismisses its waiting dialog when destroyed and passes on Pay's
 * cancelled result. historyRide builds the intent most tests start from, and the alarm and
 * notification helpers come from AfterRideTest.
 */
package com.fenroLix;

import static com.fenroLix.AfterRideTest.alarm;
import static com.fenroLix.AfterRideTest.alarms;
import static com.fenroLix.AfterRideTest.notifications;
import static com.fenroLix.AfterRideTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.fenroLix.activities.FinalizedServiceInfo;
import com.fenroLix.activities.Payments;
import com.fenroLix.alarms.PendingPaymentAlarm;
import com.fenroLix.items.Servicio;
import com.fenroLix.items.Taxi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The rules under the after-ride jobs: what is not notified, what the details hide, the tip's bounds, Payments' ends. */
@RunWith(RobolectricTestRunner.class)
public class AfterRideFaultsTest {

    /** A finished service as the history reads it from /servicios/lasts (English, in euros). */
    static Intent historyRide(Servicio s) {
        // Fills only the fields the screens read: a cancelled status, an address, EUR with locale
        // en and an empty Taxi; the caller sets the rest before the service is put into the
        // intent.
        s.servicio_id = "1";
        s.estado = "Cancelled";
        s.address = "Calle Mayor 5";
        s.currency = "EUR";
        s.locale = "en";
        s.taxi = new Taxi();
        return new Intent(RuntimeEnvironment.getApplication(), FinalizedServiceInfo.class)
                .putExtra("requestCode", 104).putExtra("service", s);
    }

    @Test
    public void aRideThatCannotBePaidIsNotNotifiedAndTheMapCancelsTheAlarm() throws Exception {
        Host.logIn("600900011", "1234", "Eva");
        int id = Host.server().book("600900011", "Calle Mayor 5", 40.4160, -3.7070);
        // The ride goes to state 6 and then to state 4 with a driver's reason, so it ends as one
        // that cannot be paid.
        Host.server().move(id, 6);
        Host.server().move(id, 4, "Breakdown");
        alarms().fireAlarm(alarm("600900011"));
        // There is no notification to wait for, so the main looper is idled for 1.5 s of real
        // time, giving the alarm's request time to finish before the count is checked.
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, shadowOf(notifications()).size());

        // A new PendingPaymentAlarm built with the same phone and PIN is enough to remove the
        // alarm set earlier.
        new PendingPaymentAlarm(RuntimeEnvironment.getApplication(), "600900011", "1234").cancelAlarm();
        assertEquals(0, alarms().getScheduledAlarms().size());
    }

    @Test
    public void anHourlyRideCancelledWithReasonsShowsThemAndNoAmountOrPayButton() {
        Servicio s = new Servicio();
        s.hours_count = "2";
        s.hours_price = "50.00";
        s.cancellation_reason_customer = "Change of plans";
        s.cancellation_reason_taxi_driver = "Breakdown";
        // Only hourly fields and both cancellation reasons are set; there is no amount, the Taxi
        // is empty and the ride is not payable.
        FinalizedServiceInfo info = Robolectric.buildActivity(FinalizedServiceInfo.class, historyRide(s)).setup().get();

        assertEquals("2", text(info, R.id.valueHoursCount));
        assertEquals("50.00 EUR", text(info, R.id.valueHoursPrice));
        assertEquals(View.VISIBLE, info.findViewById(R.id.llHoursPrice).getVisibility());
        assertEquals("Change of plans", text(info, R.id.tvCancellationReasonCustomer));
        assertEquals(View.VISIBLE, info.findViewById(R.id.llCancellationReasonCustomer).getVisibility());
        assertEquals("Breakdown", text(info, R.id.tvCancellationReasonTaxiDriver));
        assertEquals(View.VISIBLE, info.findViewById(R.id.llCancellationReasonTaxiDriver).getVisibility());
        // Amount, taxi and pay are all hidden, while the three blocks above stay visible.
        assertEquals(View.GONE, info.findViewById(R.id.amountLayout).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.layoutTaxi).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.pay).getVisibility());
    }

    @Test
    public void theTipStaysBetweenNothingAndTheFareInStepsOfFiveCents() {
        Host.logIn("600900012", "1234", "Eva");
        Servicio s = new Servicio();
        // A fare of 2.50 and a payable ride, so Payments lets the tip range from 0 to 2.50.
        s.total_amount_without_tip = 2.50f;
        s.can_be_paid = true;
        Intent intent = historyRide(s).setClass(RuntimeEnvironment.getApplication(), Payments.class);
        Payments payments = Robolectric.buildActivity(Payments.class, intent).setup().get();
        View add = payments.findViewById(R.id.addTip), remove = payments.findViewById(R.id.removeTip);

        // 0.05 after the add, 0 after the first remove, and still 0 after the second: the tip
        // never goes below zero.
        add.performClick();
        remove.performClick();
        remove.performClick();
        assertEquals("\u20ac0.00", text(payments, R.id.valueTip));
        assertEquals("\u20ac2.50", text(payments, R.id.valueAmount));

        SeekBar bar = (SeekBar) payments.findViewById(R.id.tipBar);
        // Progress 137 shows 1.35, rounded down to whole five cents; one add then gives 1.40 and a
        // total of 2.50 + 1.40 = 3.90.
        bar.setProgress(137);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 137, true);
        assertEquals("\u20ac1.35", text(payments, R.id.valueTip));
        add.performClick();
        assertEquals("\u20ac1.40", text(payments, R.id.valueTip));
        assertEquals("\u20ac3.90", text(payments, R.id.valueAmount));

        // Forty more adds would reach 3.40, but the tip stops at the fare, 2.50, for a total of
        // 5.00.
        for (int i = 0; i < 40; i++) add.performClick();
        assertEquals("\u20ac2.50", text(payments, R.id.valueTip));
        assertEquals("\u20ac5.00", text(payments, R.id.valueAmount));
    }

    @Test
    public void aPayableRideGoesOnToPaymentsWithoutFileDescriptors() {
        Servicio s = new Servicio();
        s.can_be_paid = true;
        FinalizedServiceInfo info = Robolectric.buildActivity(FinalizedServiceInfo.class, historyRide(s)).setup().get();
        info.findViewById(R.id.pay).performClick();
        // The service is passed as a parcelable extra that contains no file descriptors.
        assertFalse(shadowOf(info).getNextStartedActivity().hasFileDescriptors());
    }

    @Test
    public void paymentsClosesItsDialogWithItsScreenAndHandsUpPaysOwnResult() throws Exception {
        // A real finished ride, so the server knows the id when Payments asks for the payment
        // methods.
        int id = AfterRideTest.finishedRide("600900013");
        Servicio s = new Servicio();
        s.total_amount_without_tip = 2.50f;
        s.can_be_paid = true;
        Intent intent = historyRide(s).setClass(RuntimeEnvironment.getApplication(), Payments.class);
        // The service is put again after its id is set, so the extra carries the ride the server
        // knows.
        s.servicio_id = String.valueOf(id);
        intent.putExtra("service", s);

        // Resumed but not made visible, so the waiting dialog is up while the methods load.
        ActivityController<Payments> left = Robolectric.buildActivity(Payments.class, intent).create().start().resume();
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        left.pause().stop().destroy();   // rotated or left before the methods came
        assertFalse(waiting.isShowing());

        Payments payments = Robolectric.buildActivity(Payments.class, intent).setup().get();
        RadioGroup methods = (RadioGroup) payments.findViewById(R.id.paymentMethods);
        // A second instance waits until both payment methods have been added.
        Host.waitFor("the payment methods", () -> methods.getChildCount() == 2);
        methods.getChildAt(0).performClick();
        payments.findViewById(R.id.ok).performClick();
        Intent pay = shadowOf(payments).getNextStartedActivityForResult().intent;
        shadowOf(payments).receiveResult(pay, Activity.RESULT_CANCELED, null);   // Pay closed without paying
        assertTrue(payments.isFinishing());
        // Payments finishes and hands on Pay's cancelled result unchanged.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(payments).getResultCode());
    }
}
