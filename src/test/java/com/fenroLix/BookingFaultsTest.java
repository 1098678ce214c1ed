package com.fenroLix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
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
import com.fenroLix.io.Connector;
import com.fenroLix.io.ThreadDireccionGPS;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.maps.ShadowGoogleMap;

/** The rules and error paths the booking jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class BookingFaultsTest {

    @Test
    public void withLocationServicesOffTheMapAsksToTurnThemOn() {
        MyApp app = Host.logIn("600700011", "1234", "Ana");
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(maps.getString(R.string.location_services_not_enabled_ask_for_enable), ask.getContentView().getText().toString());
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(maps).getNextStartedActivity().getAction());
    }

    @Test
    public void aFixWithNoAddressOffersNothingToOrderButTheMapCanStillBeMoved() throws Exception {
        MapsActivity maps = BookingTest.mapAt("600700012", 40.60, -3.70, false);
        // the fix is looked up, and its lookup has come back: a drag is no longer ignored as loading
        shadowOf(Looper.getMainLooper()).idle();
        Host.waitFor("the lookup", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof ThreadDireccionGPS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", BookingTest.text(maps, R.id.etAddress));
        maps.findViewById(R.id.btnOrderCab).performClick();
        assertNull(shadowOf(maps).getNextStartedActivity());

        ShadowGoogleMap.shown().drag(new LatLng(40.4167, -3.7033));
        Host.waitFor("the pickup address", () -> BookingTest.text(maps, R.id.etAddress).length() > 0);
    }

    @Test
    public void anEmptyReferenceOrARefusalStopsTheBooking() throws Exception {
        String tel = "600700013";
        ConfirmAddress confirm = BookingTest.confirmAddress(tel, false);
        ((EditText) confirm.findViewById(R.id.etReference)).setText(" ");
        try {
            AgrupationApp.reference_required = true;
            confirm.findViewById(R.id.btnSaveConfirmAddress).performClick();
        } finally {
            AgrupationApp.reference_required = false;
        }
        assertEquals(confirm.getString(R.string.reference_not_null), ShadowToast.getTextOfLatestToast());
        assertEquals(-1, Host.server().lastService(tel));

        int running = Host.server().book(tel, "Calle Mayor 5, Madrid", 40.4158, -3.7060);
        confirm.findViewById(R.id.btnSaveConfirmAddress).performClick();
        Host.waitFor("the refusal", () -> "You already have a service in process".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(running, Host.server().lastService(tel));
        assertNull(shadowOf(confirm).getNextStartedActivity());
        assertFalse(confirm.isFinishing());
        Host.server().move(running, 8);
    }

    @Test
    public void theTaxiPickedOnTheMapIsAskedForInTheBooking() throws Exception {
        String tel = "600700014";
        MapsActivity maps = BookingTest.mapAt(tel, 40.4167, -3.7033, true);
        Host.waitFor("the taxis", () -> ShadowGoogleMap.shown().markers().size() > 1);
        ShadowGoogleMap.shown().tap(ShadowGoogleMap.shown().markers().get(1));
        String licence = BookingTest.text(maps, R.id.taxiLicense).replace("Licence: ", "");
        maps.findViewById(R.id.btnOrderCab).performClick();
        Intent order = shadowOf(maps).getNextStartedActivity();

        ConfirmAddress confirm = Robolectric.buildActivity(ConfirmAddress.class, order).setup().get();
        assertEquals("Licence: " + licence, BookingTest.text(confirm, R.id.taxiLicense));
        Host.waitFor("the configuration", () -> confirm.findViewById(R.id.btnZones).isShown());
        assertFalse(confirm.findViewById(R.id.btnExtraOptionsConfirmAddress).isShown());
        assertFalse(confirm.findViewById(R.id.btnDriverLanguageConfirmAddress).isShown());
        confirm.findViewById(R.id.btnSaveConfirmAddress).performClick();
        Host.waitFor("the booking", confirm::isFinishing);

        int id = Host.server().lastService(tel);
        Host.server().move(id, 6);
        String page = Connector.getDataGET("", "/web/solicitud_realizada/" + id);
        Host.server().move(id, 8);
        assertTrue(page, page.contains("Taxi " + licence + ","));
    }

    @Test
    public void aSearchAndNotesWithAmpersandOrAngleBracketsReachTheServerIntact() throws Exception {
        Host.server();
        AddressFinder finder = Robolectric.buildActivity(AddressFinder.class, new Intent(RuntimeEnvironment.getApplication(),
                AddressFinder.class).putExtra("key_address", "Calle Mayor, 1")).setup().get();
        ((TextView) finder.findViewById(R.id.tv_find_address)).setText("Goya 10 & Madrid");
        finder.findViewById(R.id.btn_search_address).performClick();
        ListView list = (ListView) finder.findViewById(R.id.lv_find_address);
        Host.waitFor("the results", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

        String tel = "600700015";
        ConfirmAddress confirm = BookingTest.confirmAddress(tel, false);
        ((EditText) confirm.findViewById(R.id.etReference)).setText("Portal 2 & 3, bell <B>");
        confirm.findViewById(R.id.ibAdd2Favorite).performClick();
        BookingTest.answerDialog("Home & Work");
        confirm.findViewById(R.id.btnSaveConfirmAddress).performClick();
        Host.waitFor("the booking", confirm::isFinishing);
        String favorites = Connector.getData(new XmlBuilder().xmlListadoFavoritas(tel, "1234"), "/direccionesfavoritas/listado");
        assertTrue(favorites, favorites.contains("<alias>Home &amp; Work</alias>"));
        assertTrue(favorites, favorites.contains("<datos_extra>Portal 2 &amp; 3, bell &lt;B&gt;</datos_extra>"));
        Host.server().move(Host.server().lastService(tel), 8);
    }
}
