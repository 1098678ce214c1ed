/*
 * Stand-in for the Google Maps host under Robolectric (no Google Play services there): a
 * Robolectric shadow of UiSettings, registered for every test in robolectric.properties.
 */
package stubs.maps;

import com.google.android.gms.maps.UiSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Accepts the settings the app makes; there are no map controls to show or hide. */
@Implements(UiSettings.class)
public class ShadowUiSettings {
    @Implementation protected void setCompassEnabled(boolean enabled) {}
    @Implementation protected void setMyLocationButtonEnabled(boolean enabled) {}
}
