/*
 * Stand-in for the Google Maps host under Robolectric (no Google Play services there): a
 * Robolectric shadow of CameraUpdate, registered for every test in robolectric.properties.
 */
package stubs.maps;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.model.CameraPosition;

import org.robolectric.annotation.Implements;

/** A CameraUpdate is the camera position it moves to (set by ShadowCameraUpdateFactory). */
@Implements(CameraUpdate.class)
public class ShadowCameraUpdate {
    CameraPosition position;
}
