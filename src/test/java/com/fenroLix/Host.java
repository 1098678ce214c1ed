package com.fenroLix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

/**
 * What the tests share: the replacement server, started once on a free port with the app pointed
 * at it (Tags.URL_VIEWSERVICE is fixed when Tags loads), and the host's part of a running app.
 */
public final class Host {

    private static StubServer server;

    public static StubServer server() {
        if (server == null) {
            try {
                server = StubServer.start(0);
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
            System.setProperty("fenrolix.server", server.url());
        }
        return server;
    }

    /** A client on the server, logged in as the app does it after LoginForm. */
    public static MyApp logIn(String tel, String pin, String nombre) {
        server().addClient(tel, pin, nombre);
        MyApp app = (MyApp) RuntimeEnvironment.getApplication();
        app.setTel(tel);
        app.setPin(pin);
        app.setEmpresa("false");
        app.setNombre(nombre);
        return app;
    }

    /** Lets the main looper run until the app's threads have answered so that the condition holds. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("waited in vain for " + what, condition.call());
    }
}
