package com.fenroLix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.fenroLix.activities.LoginSignup;
import com.fenroLix.activities.MapsActivity;
import com.fenroLix.activities.SplashActivity;
import com.google.android.gms.maps.SupportMapFragment;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app starts from its launcher: the splash, then the map, which asks a stranger to log in. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void theSplashHandsOnToTheMapWhichAsksToLogIn() {
        Host.server();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), next.getComponent().getClassName());

        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, next).setup().get();
        assertNotNull((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map));
        ArrayList<View> buttons = new ArrayList<View>();
        maps.getWindow().getDecorView().findViewsWithText(buttons,
                maps.getString(R.string.accept_button), View.FIND_VIEWS_WITH_TEXT);
        ArrayList<View> message = new ArrayList<View>();
        maps.getWindow().getDecorView().findViewsWithText(message,
                maps.getString(R.string.must_log_in), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, message.size());

        ((Button) buttons.get(0)).performClick();
        assertEquals(LoginSignup.class.getName(),
                shadowOf(maps).getNextStartedActivity().getComponent().getClassName());
    }
}
