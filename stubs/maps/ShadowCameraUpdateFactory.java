/*
 * Stand-in for the Google Maps host under Robolectric (no Google Play services there): a
 * Robolectric shadow of CameraUpdateFactory, registered for every test in robolectric.properties.
 */
package stubs.maps;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/** Makes CameraUpdates without the uninitialised factory of the real host. */
@Implements(CameraUpdateFactory.class)
public class ShadowCameraUpdateFactory {
    @Implementation
    protected static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        CameraUpdate update = Shadow.newInstanceOf(CameraUpdate.class);
        ((ShadowCameraUpdate) Shadow.extract(update)).position = CameraPosition.fromLatLngZoom(target, zoom);
        return update;
    }
}
