/*
 * Checks that the destination map takes its camera target as the destination and shows it as an
 * address. MapsDestination is started with an origin and login extras as strings. The test waits
 * until an address for the origin appears, then simulates a drag to a new target and waits for
 * that target's address. Accept must then return lat, lng and address in the result intent.
 * Host.waitFor keeps the main looper running while the app's threads fetch each address.
 */
package com.fenroLix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.TextView;

import com.fenroLix.activities.MapsDestination;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.maps.ShadowGoogleMap;

/** Dragging the destination map makes the camera target the destination, looked up as an address. */
@RunWith(RobolectricTestRunner.class)
public class MapsDestinationTest {

    @Test
    public void theDestinationFollowsTheCameraTarget() throws Exception {
        Host.logIn("600100002", "1234", "Ana");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapsDestination.class)
                .putExtra("orig_lat", "40.4168").putExtra("orig_lng", "-3.7038")
                .putExtra("tel", "600100002").putExtra("pin", "1234");
        MapsDestination activity = Robolectric.buildActivity(MapsDestination.class, intent).setup().get();
        TextView address = (TextView) activity.findViewById(R.id.tvDestinationAddressMap);
        // A comma in the text only shows that some formatted address has arrived, not which one,
        // so the drag is made only after the origin's lookup has come back.
        Host.waitFor("the origin's address", () -> address.getText().toString().contains(","));

        ShadowGoogleMap.shown().drag(new LatLng(40.4450, -3.6897));
        // The wait is on the street name itself, so an address still left over from the origin
        // cannot satisfy it.
        Host.waitFor("the destination's address", () -> address.getText().toString().contains("Paseo de la Castellana"));

        activity.findViewById(R.id.btnMapDestinationAccept).performClick();
        Intent result = shadowOf(activity).getResultIntent();
        // The result carries the coordinates as Float strings, so the expected values are the
        // float renderings of the dragged point, for example Float.toString(40.4450f), and not the
        // doubles passed to drag.
        assertEquals(Float.toString(40.4450f), result.getStringExtra("lat"));
        assertEquals(Float.toString(-3.6897f), result.getStringExtra("lng"));
        assertTrue(result.getStringExtra("address"), result.getStringExtra("address").startsWith("Paseo de la Castellana, "));
    }
}
