/*
 * Stand-in for the Google Maps host under Robolectric (no Google Play services there): a
 * Robolectric shadow of GoogleMap, registered for every test in robolectric.properties. It draws
 * nothing; it keeps the camera and the markers, fires the app's camera and click listeners, and
 * lets a test act as the user on the map shown in it (shown()).
 */
package stubs.maps;

import static com.google.android.gms.maps.GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION;
import static com.google.android.gms.maps.GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

/** A GoogleMap without a map: camera, markers and listeners, plus the user's gestures for tests. */
@Implements(GoogleMap.class)
public class ShadowGoogleMap {
    private static GoogleMap shown;
    private static Application shownIn;

    private final UiSettings uiSettings = Shadow.newInstanceOf(UiSettings.class);
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 0);
    private GoogleMap.OnCameraMoveStartedListener moveStarted;
    private GoogleMap.OnCameraIdleListener idle;
    private GoogleMap.OnMapClickListener mapClick;
    private GoogleMap.OnMarkerClickListener markerClick;

    static void show(GoogleMap map, OnMapReadyCallback callback) {
        shown = map;
        shownIn = RuntimeEnvironment.getApplication();
        callback.onMapReady(map);
    }

    @Implementation protected void setPadding(int left, int top, int right, int bottom) {}
    @Implementation protected void setMyLocationEnabled(boolean enabled) {}
    @Implementation protected UiSettings getUiSettings() { return uiSettings; }

    @Implementation
    protected void setOnCameraMoveStartedListener(GoogleMap.OnCameraMoveStartedListener l) {
        moveStarted = l;
    }

    @Implementation protected void setOnCameraIdleListener(GoogleMap.OnCameraIdleListener l) { idle = l; }
    @Implementation protected void setOnMapClickListener(GoogleMap.OnMapClickListener l) { mapClick = l; }
    @Implementation protected void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener l) { markerClick = l; }

    @Implementation
    protected Marker addMarker(MarkerOptions options) {
        Marker marker = Shadow.newInstanceOf(Marker.class);
        ShadowMarker shadow = Shadow.extract(marker);
        shadow.position = options.getPosition();
        shadow.icon = options.getIcon();
        markers.add(marker);
        return marker;
    }

    @Implementation protected void clear() { markers.clear(); }
    @Implementation protected CameraPosition getCameraPosition() { return camera; }

    @Implementation
    protected void moveCamera(CameraUpdate update) {
        move(((ShadowCameraUpdate) Shadow.extract(update)).position, REASON_DEVELOPER_ANIMATION);
    }

    @Implementation protected void animateCamera(CameraUpdate update) { moveCamera(update); }

    /** Sets the camera, then (later, on the main looper, as a real map) move-started and idle. */
    private void move(CameraPosition to, final int reason) {
        camera = to;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (moveStarted != null) moveStarted.onCameraMoveStarted(reason);
                if (idle != null) idle.onCameraIdle();
            }
        });
    }

    // ---- for tests: what is on the map, and what a user does to it ----

    /** The map last handed to an OnMapReadyCallback in this test, or null. */
    public static ShadowGoogleMap shown() {
        return shownIn == RuntimeEnvironment.getApplication() ? (ShadowGoogleMap) Shadow.extract(shown) : null;
    }

    /** Where the camera is. */
    public CameraPosition camera() { return camera; }

    public List<Marker> markers() { return markers; }

    /** The user drags the map until the camera is over {@code to}. */
    public void drag(LatLng to) {
        move(new CameraPosition(to, camera.zoom, camera.tilt, camera.bearing), REASON_GESTURE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user taps the map (not a marker) at {@code at}. */
    public void tap(LatLng at) {
        if (mapClick != null) mapClick.onMapClick(at);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user taps a marker; returns what the OnMarkerClickListener returned. */
    public boolean tap(Marker marker) {
        if (!markers.contains(marker)) throw new IllegalArgumentException("not on the map: " + marker);
        boolean handled = markerClick != null && markerClick.onMarkerClick(marker);
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }
}
