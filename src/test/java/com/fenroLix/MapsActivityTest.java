/*
 * Checks that the main map of a logged-in client moves its camera onto a simulated GPS fix. Host
 * logs the client in, and the test grants both location permissions and enables the shadowed GPS
 * provider before MapsActivity is built. It idles the main looper after setup and again after the
 * fix so the posted map and location callbacks run. It then reads the camera through
 * ShadowGoogleMap.
 */
package com.fenroLix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.fenroLix.activities.MapsActivity;
import com.google.android.gms.maps.model.CameraPosition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.maps.ShadowGoogleMap;

/** The main map of a logged-in client follows the device's location fix. */
@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

    @Test
    public void theCameraGoesToTheLocationFix() {
        MyApp app = Host.logIn("600100001", "1234", "Ana");
        // The permissions are granted on the application shadow before the activity exists, so any
        // permission check made during setup finds them granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        Robolectric.buildActivity(MapsActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();  // the map is ready

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.4168);
        fix.setLongitude(-3.7038);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to listeners registered on the shadowed manager, and the
        // idle that follows runs whatever that delivery posted to the main looper before the
        // camera is read.
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        CameraPosition camera = ShadowGoogleMap.shown().camera();
        assertEquals(40.4168, camera.target.latitude, 1e-9);
        assertEquals(-3.7038, camera.target.longitude, 1e-9);
        // The zoom must be exactly 18, hence the zero tolerance, while the coordinates allow 1e-9
        // for double rounding.
        assertEquals(18f, camera.zoom, 0f);
    }
}
