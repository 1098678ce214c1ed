/*
 * Stand-in for the Google Maps host under Robolectric (no Google Play services there): a
 * Robolectric shadow of BitmapDescriptorFactory, registered for every test in
 * robolectric.properties.
 */
package stubs.maps;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/** fromResource gives one BitmapDescriptor per resource id, so a test can compare icons with assertSame. */
@Implements(BitmapDescriptorFactory.class)
public class ShadowBitmapDescriptorFactory {
    private static final Map<Integer, BitmapDescriptor> byResource = new HashMap<>();

    @Implementation
    protected static BitmapDescriptor fromResource(int id) {
        BitmapDescriptor icon = byResource.get(id);
        if (icon == null) {
            icon = new BitmapDescriptor(ObjectWrapper.wrap(id));
            byResource.put(id, icon);
        }
        return icon;
    }
}
