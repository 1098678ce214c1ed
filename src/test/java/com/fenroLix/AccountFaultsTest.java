/*
 * Robolectric tests that drive Preferences, ScheduleServices, FavoriteAddresses and
 * ServicesHistory against the test server reached through Host, each test logging in its own phone
 * number. Picture tests play the other apps' part: they call onActivityResult with request codes 1
 * (camera), 2 (gallery) and 3 (crop) and write JPEGs from AccountTest.jpeg into the files the
 * started intents name. The refusal tests check that a failed server call leaves the app's state
 * and the list rows as they were. The lifecycle tests use requests() and noDialogUp() to wait
 * until the screen's ThreadConexion threads end and then check that no dialog is still showing.
 */
package com.fenroLix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.fenroLix.activities.FavoriteAddresses;
import com.fenroLix.activities.Preferences;
import com.fenroLix.activities.ScheduleServices;
import com.fenroLix.activities.ServicesHistory;
import com.fenroLix.io.ThreadConexion;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The refusals and empty answers the account screens meet, the profile's guard on unsaved changes, and
 * the lists' waiting dialogs when the screen goes or loads again before a reply.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountFaultsTest {

    @Test
    public void aRefusedProfileUpdateKeepsTheOldProfile() throws Exception {
        MyApp app = Host.logIn("601000007", "1234", "Ana");
        // The avatar URL is kept so the last check can show it survives the refused update
        // unchanged.
        String avatar = Host.server().url() + "/img/ana.png";
        app.setAvatar(avatar);
        app.setPin("4321");   // no longer the client's password: the server answers 401
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();

        // Gallery pick: the test writes a JPEG into the cache and returns its file Uri as result
        // 2, and Preferences must answer by starting a crop on that same Uri.
        prefs.findViewById(R.id.prefPhotoGallery).performClick();
        Intent pick = shadowOf(prefs).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picked = new File(prefs.getCacheDir(), "gallery.jpg");
        Files.write(picked.toPath(), AccountTest.jpeg(64));
        prefs.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(prefs).getNextStartedActivityForResult().intent;
        assertEquals(Uri.fromFile(picked), crop.getData());
        // The crop's output extra names the file the crop result must be written to; a different
        // JPEG there lets waitForPicture tell the cropped preview from the picked one.
        Uri cropped = crop.getParcelableExtra("output");
        Files.write(new File(cropped.getPath()).toPath(), AccountTest.jpeg(32));
        prefs.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(cropped));
        AccountTest.waitForPicture("the preview", (ImageView) prefs.findViewById(R.id.prefAvatar), 32);

        ((EditText) prefs.findViewById(R.id.prefEtName)).setText("Eva");
        // isFinishing turns true once the screen has handled the reply, refusal included, so it
        // serves as the wait condition.
        prefs.findViewById(R.id.prefIbSend).performClick();
        Host.waitFor("the reply", prefs::isFinishing);
        assertEquals(prefs.getString(R.string.error_updating_data), ShadowToast.getTextOfLatestToast());
        // The refusal must leave the name and avatar held in MyApp as they were before the
        // attempt.
        assertEquals("Ana", app.getNombre());
        assertEquals(avatar, app.getAvatar());
    }

    @Test
    public void aGalleryPictureIsSentEvenWithoutACrop() throws Exception {
        MyApp app = Host.logIn("601000031", "1234", "Ana");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
        prefs.findViewById(R.id.prefPhotoGallery).performClick();
        shadowOf(prefs).getNextStartedActivityForResult();
        // A content Uri has no file path, so its bytes are registered with the shadow
        // ContentResolver for Preferences to read.
        Uri picked = Uri.parse("content://media/external/images/media/7");   // what a gallery hands back
        byte[] jpeg = AccountTest.jpeg(64);
        shadowOf(prefs.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg));
        prefs.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, shadowOf(prefs).getNextStartedActivityForResult().intent.getData());
        // Cancelling the crop, with no data, must still leave the picked picture as the one to
        // send.
        prefs.onActivityResult(3, Activity.RESULT_CANCELED, null);

        prefs.findViewById(R.id.prefIbSend).performClick();
        Host.waitFor("the reply", prefs::isFinishing);
        assertEquals(prefs.getString(R.string.data_updated_successfully), ShadowToast.getTextOfLatestToast());
        // The bytes AccountTest.served returns for the new avatar URL must equal the picked ones
        // exactly.
        assertTrue(java.util.Arrays.equals(jpeg, AccountTest.served(app.getAvatar())));
    }

    @Test
    public void aPasswordWithAnAccentStillUpdatesTheProfile() throws Exception {
        // The pin holds a non-ASCII letter; the test passes only if the update sent with it
        // succeeds and the new name is stored.
        MyApp app = Host.logIn("601000032", "contrase\u00f1a", "Ana");
        Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
        ((EditText) prefs.findViewById(R.id.prefEtName)).setText("Eva");
        prefs.findViewById(R.id.prefIbSend).performClick();
        Host.waitFor("the reply", prefs::isFinishing);
        assertEquals("Eva", app.getNombre());
    }

    @Test
    public void aCameraPhotoOutlivesTheScreenBeingRebuilt() throws Exception {
        AccountTest.camera(Host.logIn("601000033", "1234", "Ana"));
        ActivityController<Preferences> screen = Robolectric.buildActivity(Preferences.class).setup();
        screen.get().findViewById(R.id.prefPhotoCamera).performClick();
        // The camera intent carries the output Uri in EXTRA_OUTPUT, and the test writes the photo
        // there itself.
        Uri photo = shadowOf(screen.get()).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(photo.getPath()).toPath(), AccountTest.jpeg(64));
        screen.recreate();   // e.g. turned while the camera was open
        // Result 1 carries no data, so the rebuilt screen can only start the crop on the photo Uri
        // if it kept that Uri across recreate.
        screen.get().onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(photo, shadowOf(screen.get()).getNextStartedActivityForResult().intent.getData());
    }

    @Test
    public void leavingTheProfileAsksOnlyWithUnsavedChanges() {
        AccountTest.camera(Host.logIn("601000008", "1234", "Ana"));
        Preferences untouched = Robolectric.buildActivity(Preferences.class).setup().get();
        // a photo the camera never took is no change
        untouched.findViewById(R.id.prefPhotoCamera).performClick();
        shadowOf(untouched).getNextStartedActivityForResult();
        untouched.onActivityResult(1, Activity.RESULT_CANCELED, null);
        untouched.onBackPressed();
        // With nothing changed, back finishes at once and shows no dialog.
        assertTrue(untouched.isFinishing());

        Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
        ((EditText) prefs.findViewById(R.id.prefEtName)).setText("Eva");
        prefs.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(prefs.getString(R.string.changes_not_saved), shadowOf(ask).getTitle().toString());
        // The negative button keeps the screen open; idling the main looper lets the click's
        // handling run before the check.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.isFinishing());
        prefs.onBackPressed();
        // The positive button discards the edit and closes the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.isFinishing());
    }

    @Test
    public void aServiceThatCanNoLongerBeCancelledKeepsItsRow() throws Exception {
        Host.logIn("601000009", "1234", "Ana");
        // With no scheduled services for this client the screen must show tvNoServices.
        ScheduleServices none = Robolectric.buildActivity(ScheduleServices.class).setup().get();
        Host.waitFor("the empty list", () -> none.findViewById(R.id.tvNoServices).isShown());

        // AccountTest.schedule adds one service for this client, and lastService gives its id on
        // the server.
        AccountTest.schedule("601000009", 1, "");
        int id = Host.server().lastService("601000009");
        ScheduleServices screen = Robolectric.buildActivity(ScheduleServices.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.listScheduleServices);
        Host.waitFor("the list", () -> list.getAdapter() != null && list.getChildCount() == 1);
        // The state is changed on the server after the list loaded, so the row on screen is out of
        // date when the cancel is sent.
        Host.server().move(id, 8);   // meanwhile carried out

        // Swiping the row reveals its remove button, which the next line clicks.
        AccountTest.swipe(list.getChildAt(0), 250, 50);
        list.getChildAt(0).findViewById(R.id.btn_remove).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The refused cancel shows connection_error; the row must stay in the adapter and the
        // server must keep state 8.
        Host.waitFor("the refusal", () -> screen.getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(8, Host.server().estado(id));
    }

    @Test
    public void aRowScrolledOutOfViewComesBackForAnotherServiceClosed() throws Exception {
        Host.logIn("601000011", "1234", "Ana");
        // Nine services give the list rows to scroll past.
        for (int i = 1; i <= 9; i++) AccountTest.schedule("601000011", i, "");
        ScheduleServices screen = Robolectric.buildActivity(ScheduleServices.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.listScheduleServices);
        Host.waitFor("the list", () -> list.getAdapter() != null && list.getChildCount() > 0);
        View first = list.getChildAt(0);
        AccountTest.swipe(first, 250, 50);
        assertTrue(first.findViewById(R.id.btn_remove).isShown());

        // Scrolling by almost the full height pushes the first row out; the list reuses that same
        // view for another service, as assertSame checks, and no row on screen may still show its
        // remove button.
        list.scrollListBy(list.getHeight() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(list, first.getParent());
        for (int i = 0; i < list.getChildCount(); i++) {
            assertFalse(list.getChildAt(i).findViewById(R.id.btn_remove).isShown());
        }
    }

    @Test
    public void favouritesWithoutAnyOrWithoutALogin() throws Exception {
        Host.logIn("601000010", "1234", "Ana");
        // An empty favourites list must show tvNoFavorite.
        FavoriteAddresses none = Robolectric.buildActivity(FavoriteAddresses.class).setup().get();
        Host.waitFor("the empty list", () -> none.findViewById(R.id.tvNoFavorite).isShown());

        ((MyApp) none.getApplication()).clear();
        // After clear() MyApp holds no login, so the screen starts an activity for a result;
        // cancelling that must close the favourites screen.
        FavoriteAddresses stranger = Robolectric.buildActivity(FavoriteAddresses.class).setup().get();
        Intent ask = shadowOf(stranger).getNextStartedActivityForResult().intent;
        shadowOf(stranger).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertTrue(stranger.isFinishing());
    }

    /**
     * Alive ThreadConexion threads, which are the requests still in flight; comparing against a
     * set taken earlier tells when the requests started since then have ended.
     */
    static Set<Thread> requests() {
        Set<Thread> s = new HashSet<Thread>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && t instanceof ThreadConexion) s.add(t);
        }
        return s;
    }

    /**
     * False while any dialog the shadow has recorded is still showing; dismissed dialogs stay in
     * the record but do not count.
     */
    static boolean noDialogUp() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) return false;
        }
        return true;
    }

    @Test
    public void scheduledServicesLeftBeforeTheirRepliesLeaveNoDialogUp() throws Exception {
        Host.logIn("601000021", "1234", "Ana");
        // Threads alive before the screen opens are taken first, so the later wait covers only the
        // requests this screen starts.
        Set<Thread> before = requests();
        ActivityController<ScheduleServices> screen = Robolectric.buildActivity(ScheduleServices.class).create().start().resume();
        // the screen locked and unlocked, then closed, before the server answers
        screen.pause().resume().pause().stop().destroy();
        // containsAll holds once every request alive now was already there before, meaning this
        // screen's requests have ended; idling then runs the results they posted.
        Host.waitFor("the replies", () -> before.containsAll(requests()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(noDialogUp());
    }

    @Test
    public void theHistoryLoadedTwiceInQuickSuccessionLeavesNoDialogUp() throws Exception {
        Host.logIn("601000012", "1234", "Ana");
        // Pausing and resuming starts a second load while the first may still be running, and
        // every waiting dialog must be gone once both loads end.
        ActivityController<ServicesHistory> screen = Robolectric.buildActivity(ServicesHistory.class).create().start().resume();
        screen.pause().resume();
        Host.waitFor("the loads", AccountFaultsTest::noDialogUp);
    }
}
