/*
 * Stand-in for the Google Maps host under Robolectric (no Google Play services there): a
 * Robolectric shadow of Marker, registered for every test in robolectric.properties.
 */
package stubs.maps;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** A marker's position and icon (for tests to read); a marker equals only itself. */
@Implements(Marker.class)
public class ShadowMarker {
    @RealObject private Marker real;
    public LatLng position;
    public BitmapDescriptor icon;

    @Implementation protected void setIcon(BitmapDescriptor icon) { this.icon = icon; }
    @Implementation @Override public boolean equals(Object o) { return o == real; }
    @Implementation @Override public int hashCode() { return System.identityHashCode(real); }
}
