/*
 * Robolectric tests that drive the client's account screens against a stub server: the navigation
 * menu with and without a logged-in client, the profile screen's name and camera-photo update, the
 * paged ride history, swipe-to-remove on scheduled bookings, favourites reached after a
 * LoginSignup result, and the entry screen reading an encrypted saved login. The book and schedule
 * helpers post hand-built XML straight to /servicios/nuevo, so the screens find their data already
 * on the server. Pictures arrive asynchronously, so waitForPicture keeps moving the main looper's
 * clock until a bitmap of the expected width is shown. The field linked records whether the last
 * test created the symbolic link at SAVED, and the @After method deletes the saved files and that
 * link only in that case.
 */
package com.fenroLix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenroLix.Utils.Cifrado;
import com.fenroLix.activities.ConfirmAddress;
import com.fenroLix.activities.FavoriteAddresses;
import com.fenroLix.activities.Fenrolix;
import com.fenroLix.activities.FinalizedServiceInfo;
import com.fenroLix.activities.LoginSignup;
import com.fenroLix.activities.MainNavegation;
import com.fenroLix.activities.Preferences;
import com.fenroLix.activities.ScheduleServices;
import com.fenroLix.activities.ServicesHistory;
import com.fenroLix.io.Connector;
import com.fenroLix.items.Servicio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;

/** The menu and the client's own screens: profile, history, scheduled services, favourites, the old entry. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * A fixed absolute directory; theOldEntryScreenReadsTheSavedLogin turns it into a symbolic
     * link to the application's files directory, so anything written under SAVED lands among the
     * app's own files.
     */
    static final Path SAVED = Paths.get("/data/data/com.Smartcab.Cabit/files");

    /** Books on the server as ConfirmAddress does (/servicios/nuevo); part: the record's inside after the login. */
    static void book(String tel, String part) throws Exception {
        // The returned server is not used; the call stays ahead of the post so the server is set
        // up before Connector sends the record.
        Host.server();
        // The record is built by hand: a login block with the fixed PIN 1234, then part verbatim,
        // so part must be well-formed XML that belongs inside record after login.
        Connector.getData("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<record>\n<login>\n<telefono>" + tel
                + "</telefono>\n<pin>1234</pin>\n</login>\n" + part + "</record>", "/servicios/nuevo");
    }

    /** A scheduled booking with its own passengers, reference and (i odd) the pet option. */
    static void schedule(String tel, int i, String favorite) throws Exception {
        // Example: schedule(tel, 3, "") books Calle 3, number 3, floor 3A, extras Door 3, a
        // deferred date of 2030-01-03 08:00, 4 passengers and pet true. Because i is appended
        // after "2030-01-0", only i from 1 to 9 gives a two-digit day; favorite goes verbatim
        // after caracteristicas.
        book(tel, "<direccion>\n<nombre>Calle " + i + "</nombre>\n<numero>" + i + "</numero>\n<piso>" + i
                + "A</piso>\n<latitud>40.42</latitud>\n<longitud>-3.70</longitud>\n<datos_extra>Door " + i
                + "</datos_extra>\n</direccion>\n<fecha_servicio_diferido>2030-01-0" + i
                + " 08:00</fecha_servicio_diferido><passengers>" + (i + 1) + "</passengers>\n<caracteristicas>\n<pet>"
                + (i % 2 == 1) + "</pet>\n</caracteristicas>\n" + favorite);
    }

    /**
     * The cast means a missing id or a view that is not a TextView fails the test with an
     * exception rather than an assertion message.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * True only for a BitmapDrawable of exactly that width; the tests use it to tell the 16-pixel
     * served avatar from the 32-pixel cropped photo and from anything else the view may hold.
     */
    static boolean bitmapShown(ImageView v, int width) {
        return v.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() == width;
    }

    /** Picasso hands its pictures over in batches 200 ms apart: the clock must move. */
    static void waitForPicture(String what, ImageView v, int width) throws Exception {
        Host.waitFor(what, () -> {
            // Each poll moves the main looper's clock by 100 ms, so two polls cover one 200 ms
            // batch; without moving the clock the delayed hand-over would never run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return bitmapShown(v, width);
        });
    }

    /** The device's media provider as far as the camera intent needs it: it indexes the photo's file under its own URI. */
    public static class MediaScanner extends ContentProvider {
        /**
         * Answers every call, whatever the method, by treating arg as a file path and returning
         * its file URI under EXTRA_STREAM.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle b = new Bundle();
            b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return b;
        }
        /**
         * Returning true lets the provider register; the other operations are never needed here
         * and return null or 0.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * A blank size-by-size bitmap compressed at quality 90; the tests tell pictures apart by width
     * and, for the crop, by comparing these exact bytes.
     */
    static byte[] jpeg(int size) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * A new instance is created for each test, so this is true only after the saved-login test has
     * reached the point of creating its link.
     */
    private boolean linked;

    @After
    public void removeSavedLogin() throws Exception {
        // The named files are removed through the link before the link itself; Files.delete on a
        // symbolic link removes the link, not the directory it points to.
        if (linked && Files.isSymbolicLink(SAVED)) {
            for (String f : new String[] {"keystore", "ciphertext", "settings.dat"}) Files.deleteIfExists(SAVED.resolve(f));
            Files.delete(SAVED);
        }
    }

    @Test
    public void theMenuShowsTheClientAndOpensItsScreens() throws Exception {
        MyApp app = Host.logIn("601000001", "1234", "Ana");
        // The avatar URL points at the stub server, so the menu has to fetch the picture over
        // HTTP.
        app.setAvatar(Host.server().url() + "/img/ana.png");
        MainNavegation menu = Robolectric.buildActivity(MainNavegation.class).setup().get();
        assertEquals("Ana", text(menu.getWindow().getDecorView(), R.id.tvUserName));
        // With a client logged in, the placeholder text is hidden.
        assertEquals(View.GONE, menu.findViewById(R.id.tvPlaceholder).getVisibility());
        ImageView avatar = (ImageView) menu.findViewById(R.id.btnLogIn);
        waitForPicture("the avatar", avatar, 16);

        // The two arrays are paired by index; ibClose pairs with null, meaning no screen may
        // start. A fresh menu is built each round because most clicks finish it.
        int[] buttons = {R.id.btnSchedule, R.id.btnFav, R.id.btnHistory, R.id.btnLogIn, R.id.ibClose};
        Class<?>[] screens = {ScheduleServices.class, FavoriteAddresses.class, ServicesHistory.class, Preferences.class, null};
        for (int i = 0; i < buttons.length; i++) {
            MainNavegation m = Robolectric.buildActivity(MainNavegation.class).setup().get();
            m.findViewById(buttons[i]).performClick();
            Intent next = shadowOf(m).getNextStartedActivity();
            // Compares class names, with null on both sides when no activity was started.
            assertEquals(screens[i] == null ? null : screens[i].getName(),
                    next == null ? null : next.getComponent().getClassName());
            // Every button except btnLogIn must finish the menu; the expected value is false only
            // for that one.
            assertEquals(buttons[i] != R.id.btnLogIn, m.isFinishing());   // Preferences returns to the menu
        }

        // The three saved-login files are created empty so that log-out has something to delete;
        // the next assertion expects the whole files directory to be empty afterwards, so any
        // other file there would fail it.
        File dir = app.getFilesDir();
        for (String f : new String[] {"keystore", "ciphertext", "settings.dat"}) new File(dir, f).createNewFile();
        menu.findViewById(R.id.btnLogOut).performClick();
        assertEquals(0, dir.list().length);
        assertNull(app.getTel());
        assertNull(app.getNombre());
        assertEquals(menu.getString(R.string.deleted_credentials), ShadowToast.getTextOfLatestToast());
        assertTrue(menu.isFinishing());

        // A menu built after log-out shows the placeholder and hides log-out, and the same
        // btnLogIn button now leads to LoginSignup instead of Preferences.
        MainNavegation stranger = Robolectric.buildActivity(MainNavegation.class).setup().get();
        assertEquals(View.VISIBLE, stranger.findViewById(R.id.tvPlaceholder).getVisibility());
        assertEquals(View.GONE, stranger.findViewById(R.id.btnLogOut).getVisibility());
        stranger.findViewById(R.id.btnLogIn).performClick();
        assertEquals(LoginSignup.class.getName(), shadowOf(stranger).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNewNameAndCameraPhotoReachTheServer() throws Exception {
        MyApp app = Host.logIn("601000002", "1234", "Ana");
        app.setAvatar(Host.server().url() + "/img/ana.png");
        // Registered before Preferences is built so that the camera permission is granted and the
        // capture intent resolves when the camera button is clicked.
        camera(app);

        Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
        EditText name = (EditText) prefs.findViewById(R.id.prefEtName);
        assertEquals("Ana", name.getText().toString());
        waitForPicture("the avatar", (ImageView) prefs.findViewById(R.id.prefAvatar), 16);

        prefs.findViewById(R.id.prefPhotoCamera).performClick();
        // The capture is started for result; the test writes a 64-pixel JPEG to the file named by
        // its EXTRA_OUTPUT, as a camera app would.
        Intent shot = shadowOf(prefs).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        Uri photo = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(Paths.get(photo.getPath()), jpeg(64));
        // Request code 1 with null data, so the screen must find the photo through the URI it
        // chose itself rather than through the result intent.
        prefs.onActivityResult(1, Activity.RESULT_OK, null);

        // After the photo, the screen asks for a crop of that same URI with a new output file of
        // its own.
        Intent crop = shadowOf(prefs).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(photo, crop.getData());
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        byte[] croppedJpeg = jpeg(32);
        Files.write(Paths.get(cropped.getPath()), croppedJpeg);
        // Request code 3 returns the cropped file's URI as data; the preview must then switch to
        // the 32-pixel picture.
        prefs.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(cropped));
        waitForPicture("the preview", (ImageView) prefs.findViewById(R.id.prefAvatar), 32);

        // A non-ASCII character checks that the name survives the round trip to the server
        // unchanged.
        name.setText("Ana Mar\u00eda");
        prefs.findViewById(R.id.prefIbSend).performClick();
        // Finishing only follows the server's reply, so the assertions below see the updated
        // state.
        Host.waitFor("the reply", prefs::isFinishing);
        assertEquals(prefs.getString(R.string.data_updated_successfully), ShadowToast.getTextOfLatestToast());
        assertEquals("Ana Mar\u00eda", app.getNombre());
        // The avatar URL the app now holds must serve exactly the cropped bytes, which shows that
        // the cropped picture was uploaded and not the 64-pixel original.
        assertTrue(java.util.Arrays.equals(croppedJpeg, served(app.getAvatar())));
    }

    /** The host's camera app, allowed to the app, and its media scanner. */
    static void camera(MyApp app) {
        // Grants CAMERA, registers an activity for ACTION_IMAGE_CAPTURE so the package manager
        // resolves the intent, and installs MediaScanner under MediaStore's authority.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "com.android.camera.Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
    }

    /**
     * Reads the whole response in 4096-byte chunks; the loop ends as soon as read returns 0 or -1.
     */
    static byte[] served(String url) throws Exception {
        ByteArrayOutputStream served = new ByteArrayOutputStream();
        try (InputStream in = new URL(url).openStream()) {
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) served.write(b, 0, n);
        }
        return served.toByteArray();
    }

    @Test
    public void theHistoryPagesAsItIsScrolled() throws Exception {
        StubServer server = Host.server();
        server.addClient("601000003", "1234", "Ana");
        // Twelve rides, each moved to state 8; a first page of 10 leaves the last two for a second
        // page.
        for (int i = 0; i < 12; i++) server.move(server.book("601000003", "Calle " + i, 40.42, -3.70), 8);

        // Without a login, history first asks LoginSignup; a cancelled result must finish the
        // screen.
        ServicesHistory stranger = Robolectric.buildActivity(ServicesHistory.class).setup().get();
        Intent ask = shadowOf(stranger).getNextStartedActivityForResult().intent;
        assertEquals(LoginSignup.class.getName(), ask.getComponent().getClassName());
        shadowOf(stranger).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertTrue(stranger.isFinishing());

        Host.logIn("601000003", "1234", "Ana");
        ServicesHistory history = Robolectric.buildActivity(ServicesHistory.class).setup().get();
        ListView list = (ListView) history.findViewById(R.id.listServicesHistory);
        Host.waitFor("the first page", () -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
        // The ten rows do not all fit, so reaching row 9 requires scrolling.
        assertTrue(list.getLastVisiblePosition() < 9);
        list.setSelection(9);
        // laid out at its end, then nudged again while the second page is on its way
        for (int i = 0; i < 2; i++) {
            // A forced measure and layout at the new selection lets the list notice that it is at
            // its end; the second pass comes while the next page is still on its way.
            list.requestLayout();
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        }
        Host.waitFor("the second page", () -> list.getAdapter().getCount() == 12);
        // The pause and idle give any duplicate request time to land; a count still at 12 shows
        // that the extra nudge did not append the second page twice.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12, list.getAdapter().getCount());

        list.setSelection(11);
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt counts only the visible children, so the position is offset by the first
        // visible one.
        View row = list.getChildAt(11 - list.getFirstVisiblePosition());
        list.performItemClick(row, 11, 0);
        Intent info = shadowOf(history).getNextStartedActivity();
        assertEquals(FinalizedServiceInfo.class.getName(), info.getComponent().getClassName());
        Servicio s = info.getParcelableExtra("service");
        // The last row holds the first ride booked, Calle 0, and the same service travels to
        // FinalizedServiceInfo through the intent.
        assertEquals("Calle 0", s.address);
        FinalizedServiceInfo screen = Robolectric.buildActivity(FinalizedServiceInfo.class, info).setup().get();
        assertEquals("Calle 0", text(screen.getWindow().getDecorView(), R.id.valueAddress));
    }

    /** A swipe on a row as it gets it: down, move, up, then the click. */
    static void swipe(View row, float from, float to) {
        // All three events share the down time t and y = 20, 50 ms apart, with the move halfway;
        // after the click the clock moves 300 ms so that anything the row posted with a delay
        // runs.
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 20, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (from + to) / 2, 20, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, 20, 0));
        row.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void aScheduledServiceIsRemovedFromItsRow() throws Exception {
        Host.logIn("601000004", "1234", "Ana");
        for (int i = 1; i <= 3; i++) schedule("601000004", i, "");
        // The three bookings received consecutive ids, so the first one is the last id minus 2.
        int first = Host.server().lastService("601000004") - 2;

        ScheduleServices screen = Robolectric.buildActivity(ScheduleServices.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.listScheduleServices);
        Host.waitFor("the list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        View row = list.getChildAt(0);
        View remove = row.findViewById(R.id.btn_remove);
        assertEquals("Calle 1", text(row, R.id.txtCalle));
        // Passengers are i + 1, so the first booking (i = 1) shows 2.
        assertEquals("2", text(row, R.id.txtPassenger));

        // A leftward swipe (250 to 50) reveals the remove button, a rightward one hides it again,
        // and a third swipe brings it back for the click.
        swipe(row, 250, 50);
        assertTrue(remove.isShown());
        swipe(row, 50, 250);
        assertFalse(remove.isShown());
        swipe(row, 250, 50);
        remove.performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.ask_exit_service), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor("the row to go", () -> list.getAdapter().getCount() == 2);
        // The removed booking now reports state 4 on the server, while the untouched booking next
        // to it still reports 13.
        assertEquals(4, Host.server().estado(first));
        assertEquals(13, Host.server().estado(first + 1));
        shadowOf(Looper.getMainLooper()).idle();
        View next = list.getChildAt(0);
        assertEquals("Calle 2", text(next, R.id.txtCalle));
        assertEquals("3", text(next, R.id.txtPassenger));
        assertEquals("Door 2", text(next, R.id.txtExtras));
        // With i = 2 the pet option is false, so the features line is hidden.
        assertEquals(View.GONE, next.findViewById(R.id.txtCaracteristicas).getVisibility());
    }

    @Test
    public void aFavouriteOpensConfirmAddressAfterTheLogin() throws Exception {
        Host.server().addClient("601000005", "1234", "Ana");
        // Booking number 5, with a favourite block aliased Casa that is not the default.
        schedule("601000005", 5, "<favorite>\n<alias>Casa</alias>\n<default>false</default>\n</favorite>\n");

        FavoriteAddresses screen = Robolectric.buildActivity(FavoriteAddresses.class).setup().get();
        Intent ask = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(LoginSignup.class.getName(), ask.getComponent().getClassName());
        // The extras are handed back as a LoginSignup result; empresa is passed as the string
        // "false".
        shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("telefono", "601000005")
                .putExtra("pin", "1234").putExtra("empresa", "false").putExtra("nombre", "Ana"));
        ListView list = (ListView) screen.findViewById(R.id.lisFav);
        // Waits for the single favourite row to be laid out, not merely for the adapter to exist.
        Host.waitFor("the favourites", () -> list.getAdapter() != null && list.getChildCount() == 1);
        assertEquals("Casa", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent confirm = shadowOf(screen).getNextStartedActivity();
        assertEquals(ConfirmAddress.class.getName(), confirm.getComponent().getClassName());
        assertEquals("Calle 5", confirm.getStringExtra("serv_nombre"));
        assertEquals("40.42", confirm.getStringExtra("serv_latitud"));
        assertEquals("5A", confirm.getStringExtra("piso"));
        assertEquals("Door 5", confirm.getStringExtra("reference"));
        // The favourite's fields reach ConfirmAddress as string extras, with favorito set to "1".
        assertEquals("1", confirm.getStringExtra("favorito"));
    }

    @Test
    public void theOldEntryScreenReadsTheSavedLogin() throws Exception {
        // With nothing saved, the entry screen shows no content and leaves its login field null.
        Fenrolix empty = Robolectric.buildActivity(Fenrolix.class).setup().get();
        assertEquals(0, ((ViewGroup) empty.findViewById(android.R.id.content)).getChildCount());
        assertNull(ReflectionHelpers.getField(empty, "login"));

        Files.createDirectories(SAVED.getParent());
        Files.deleteIfExists(SAVED);
        // Set before the link exists so the @After step still runs if a later line fails; that
        // step checks for the link itself before deleting anything.
        linked = true;
        Files.createSymbolicLink(SAVED, RuntimeEnvironment.getApplication().getFilesDir().toPath());
        // saved as LoginFragment saves it when "remember" is ticked
        byte[] key = ((DESedeKeySpec) SecretKeyFactory.getInstance("DESede").getKeySpec(
                KeyGenerator.getInstance("DESede").generateKey(), DESedeKeySpec.class)).getKey();
        // A fresh random DESede key is written raw as keystore, and the same key, through Cifrado,
        // encrypts the phone and PIN joined by a newline into ciphertext.
        Files.write(SAVED.resolve("keystore"), key);
        new Cifrado(SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(key))).cifrar(
                new ByteArrayInputStream("601000006\n1234".getBytes("UTF-8")),
                new FileOutputStream(SAVED.resolve("ciphertext").toFile()));

        // With the saved files present, the screen shows the app name exactly once and holds the
        // decrypted phone and PIN in its login and pass fields.
        Fenrolix saved = Robolectric.buildActivity(Fenrolix.class).setup().get();
        ArrayList<View> title = new ArrayList<View>();
        saved.getWindow().getDecorView().findViewsWithText(title, saved.getString(R.string.app_name), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, title.size());
        assertEquals("601000006", ReflectionHelpers.getField(saved, "login"));
        assertEquals("1234", ReflectionHelpers.getField(saved, "pass"));
        // Reading the saved login must not create settings.dat.
        assertFalse(Files.exists(SAVED.resolve("settings.dat")));
    }
}
