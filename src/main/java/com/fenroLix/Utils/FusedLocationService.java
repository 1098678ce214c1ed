package com.fenroLix.Utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Gets one location fix per getLocation call from the GPS and network providers, whichever
 * answers first, and hands it to the callback on the main thread. Without location permission
 * or with both providers off no fix is asked for and the callback is not called.
 */
public class FusedLocationService {

    public static abstract class LocationResult {
        public abstract void gotLocation(Location location);
    }

    private static final String[] PROVEEDORES = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private LocationManager lm;

    public FusedLocationService(Context context) {
        lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void getLocation(final LocationResult locationResult) {
        final LocationListener[] listeners = new LocationListener[PROVEEDORES.length];
        final boolean[] entregado = {false};
        for (int i = 0; i < PROVEEDORES.length; i++) {
            listeners[i] = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // Runs on the main thread. The first fix wins: every listener of this call is
                    // removed, so the other provider's fix is never delivered.
                    if (entregado[0]) {
                        return;
                    }
                    entregado[0] = true;
                    for (LocationListener listener : listeners) {
                        lm.removeUpdates(listener);
                    }
                    locationResult.gotLocation(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
        }
        for (int i = 0; i < PROVEEDORES.length; i++) {
            try {
                if (lm.isProviderEnabled(PROVEEDORES[i])) {
                    lm.requestSingleUpdate(PROVEEDORES[i], listeners[i], Looper.getMainLooper());
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }
}
