/*
 * Stand-in for the Google Maps host under Robolectric (no Google Play services there): a
 * Robolectric shadow of SupportMapFragment, registered for every test in robolectric.properties.
 * The real fragment still inflates from the layout's <fragment> tag.
 */
package stubs.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/** getMapAsync hands the fragment's one stand-in GoogleMap to the callback on the main looper. */
@Implements(SupportMapFragment.class)
public class ShadowSupportMapFragment {
    private GoogleMap map;

    @Implementation
    protected void getMapAsync(final OnMapReadyCallback callback) {
        if (map == null) map = Shadow.newInstanceOf(GoogleMap.class);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ShadowGoogleMap.show(map, callback);
            }
        });
    }
}
