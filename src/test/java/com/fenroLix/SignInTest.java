/*
 * Walks the sign-in flow end to end under Robolectric: choosing between login and sign-up, logging
 * in, remembering a login across starts, signing up, verifying, Facebook sign-in and two web
 * pages. Tests seed or reach accounts through Host.server(), build each screen, type and click,
 * then wait with Host.waitFor. They then read the result intent, the next started intent and the
 * fields stored in MyApp. A saved login is two files, keystore and ciphertext, reached through the
 * symbolic link made by linkSavedLogin. removeSavedLogin clears them after every test so none
 * carries over.
 */
package com.fenroLix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.fenroLix.Utils.Cifrado;
import com.fenroLix.Utils.XmlBuilder;
import com.fenroLix.activities.ConfirmarAlta;
import com.fenroLix.activities.FacebookLogin;
import com.fenroLix.activities.LoginForm;
import com.fenroLix.activities.LoginSignup;
import com.fenroLix.activities.MapsActivity;
import com.fenroLix.activities.PasswordRecovery;
import com.fenroLix.activities.SignupForm;
import com.fenroLix.activities.SplashActivity;
import com.fenroLix.activities.TermsAndConditions;
import com.fenroLix.activities.Verification;
import com.fenroLix.io.Connector;
import com.facebook.login.widget.LoginButton;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Scanner;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Choosing, logging in, remembering, signing up, verifying and Facebook, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * The absolute files path the app uses for its saved login. linkSavedLogin points it at
     * Robolectric's files folder so the tests can read what the app writes there.
     */
    static final Path SAVED = Paths.get("/data/data/com.Smartcab.Cabit/files");

    /**
     * The application Robolectric created for this test, cast to MyApp so the stored phone, pin,
     * name and the rest can be read.
     */
    static MyApp app() {
        return (MyApp) RuntimeEnvironment.getApplication();
    }

    /**
     * Replaces the whole text of the field; an id that is missing or not an EditText fails with an
     * exception.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Takes the next intent the activity started off the shadow's queue, fails unless it targets
     * screen, and returns it so a test can build that screen from it. Two calls in a row therefore
     * see two different starts.
     */
    static Intent next(Activity a, Class<?> screen) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Signs up by the app's own request, as SignupForm sends it; the activation code. */
    static String signUp(String tel, String pin) throws Exception {
        Host.server();
        // Sends the sign-up request without SignupForm's fields: the arguments are given by
        // position, with pin passed twice.
        Connector.getData(new XmlBuilder().xmlCreateUser("false", "1", "Madrid", "Eva", tel, pin, pin,
                "eva@mail.example", "en", ""), "/clientes/signup");
        // The account is not usable yet; callers confirm it with the code returned here.
        return Host.server().activationCode(tel);
    }

    /**
     * A login counts as accepted only when the reply contains the codigo element 004; any other
     * reply yields false.
     */
    static boolean loginAccepted(String tel, String pin) throws Exception {
        return Connector.getData(new XmlBuilder().xmlLoginCliente(tel, pin), "/servicios/login")
                .contains("<codigo>004</codigo>");
    }

    /** The host's part: the app's fixed files path leads to its files folder. */
    static void linkSavedLogin() throws Exception {
        // Creates the parent folder if needed and removes any link a previous test left, since
        // creating a symbolic link over an existing path throws.
        Files.createDirectories(SAVED.getParent());
        Files.deleteIfExists(SAVED);
        Files.createSymbolicLink(SAVED, app().getFilesDir().toPath());
    }

    @After
    public void removeSavedLogin() throws Exception {
        // Deleting SAVED removes only the link, not the folder it points to. The three files are
        // then deleted from the real files folder, whether or not this test linked, so the next
        // test starts with no saved login.
        Files.deleteIfExists(SAVED);
        for (String f : new String[] {"keystore", "ciphertext", "settings.dat"}) {
            new File(app().getFilesDir(), f).delete();
        }
    }

    @Test
    public void loginSignupOpensLoginSignupVerificationAndFacebook() {
        Host.server();
        // This one LoginSignup receives all three clicks, each read back with next in the order
        // they were started.
        LoginSignup choose = Robolectric.buildActivity(LoginSignup.class).setup().get();
        choose.findViewById(R.id.btnLogin_LoginSignup).performClick();
        Intent login = next(choose, LoginForm.class);
        // LoginForm opens with FORWARD_RESULT while the chooser finishes, so LoginForm's result
        // goes to whoever opened the chooser.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertTrue(choose.isFinishing());
        choose.findViewById(R.id.btnSignUp_LoginSingup).performClick();
        next(choose, SignupForm.class);
        choose.findViewById(R.id.txtReEntryCode).performClick();
        next(choose, Verification.class);

        // Facebook's own sign-in screen opens for a result that comes back to the button's callback
        choose = Robolectric.buildActivity(LoginSignup.class).setup().get();
        LoginButton facebook = (LoginButton) choose.findViewById(R.id.btnLoginFacebook_Login);
        facebook.performClick();
        Intent signIn = shadowOf(choose).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.FacebookActivity", signIn.getComponent().getClassName());
        // A cancelled result delivered through the shadow reaches the button's callback, which
        // must show connection_error.
        shadowOf(choose).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        assertEquals(choose.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginFormLogsInAndReturnsTheClient() throws Exception {
        Host.server().addClient("600600001", "pw1", "Lola");
        LoginForm form = Robolectric.buildActivity(LoginForm.class).setup().get();
        type(form, R.id.etPhone_Login, "600600001");
        type(form, R.id.etPassword_Login, "pw1");
        form.findViewById(R.id.btnLogin_Login).performClick();
        Host.waitFor("the login", () -> form.isFinishing());

        // The result extras must equal what MyApp stores, and the avatar must be a URL under the
        // server's /img/avatar/.
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        Bundle back = shadowOf(form).getResultIntent().getExtras();
        assertEquals("600600001", app().getTel());
        assertEquals("pw1", app().getPin());
        assertEquals("false", app().getEmpresa());
        assertEquals("Lola", app().getNombre());
        assertTrue(app().getAvatar().startsWith(Host.server().url() + "/img/avatar/"));
        assertEquals(app().getTel(), back.getString("telefono"));
        assertEquals(app().getPin(), back.getString("pin"));
        assertEquals(app().getEmpresa(), back.getString("empresa"));
        assertEquals(app().getNombre(), back.getString("nombre"));
        assertEquals(app().getAvatar(), back.getString("avatar"));
    }

    @Test
    public void rememberMeLogsInAtTheNextStart() throws Exception {
        Host.server().addClient("600600002", "pw2", "Rita");
        // Linking first makes the remembered login, written under the app's fixed path, land in
        // getFilesDir where the checks read it.
        linkSavedLogin();
        LoginForm form = Robolectric.buildActivity(LoginForm.class).setup().get();
        type(form, R.id.etPhone_Login, "600600002");
        type(form, R.id.etPassword_Login, "pw2");
        ((CheckBox) form.findViewById(R.id.chckBoxRememberPassword)).setChecked(true);
        form.findViewById(R.id.btnLogin_Login).performClick();
        Host.waitFor("the login", () -> form.isFinishing());
        File dir = app().getFilesDir();
        assertTrue(new File(dir, "keystore").exists());
        assertTrue(new File(dir, "ciphertext").exists());
        assertFalse(new File(dir, "settings.dat").exists());
        // ISO-8859-1 maps every byte to one character, so any ciphertext decodes, and the plain
        // password must not appear in it.
        assertFalse(new String(Files.readAllBytes(new File(dir, "ciphertext").toPath()), "ISO-8859-1").contains("pw2"));

        // Clearing MyApp means the phone, pin and name Splash ends with can only come from the
        // saved files.
        app().clear();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Host.waitFor("the saved login", () -> splash.isFinishing());
        assertEquals("600600002", app().getTel());
        assertEquals("pw2", app().getPin());
        assertEquals("Rita", app().getNombre());
        Intent maps = next(splash, MapsActivity.class);

        // MapsActivity is built from the intent Splash started, after clearing again, and must
        // reach the same client from the files by itself.
        app().clear();
        Robolectric.buildActivity(MapsActivity.class, maps).setup();
        Host.waitFor("the map's saved login", () -> "600600002".equals(app().getTel()));
        assertEquals("pw2", app().getPin());
        assertEquals("false", app().getEmpresa());
    }

    @Test
    public void aRefusedSavedLoginIsDeleted() throws Exception {
        Host.server();
        linkSavedLogin();
        File keystore = new File(app().getFilesDir(), "keystore");
        // The saved login is phone and password separated by a newline. This pair is unknown to
        // the server, so Splash must show fail_login and delete both files.
        saveLogin("600600098\nnot-a-client");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Host.waitFor("the saved login", () -> splash.isFinishing());
        assertEquals(splash.getString(R.string.fail_login), ShadowToast.getTextOfLatestToast());
        assertFalse(keystore.exists() || new File(app().getFilesDir(), "ciphertext").exists());
        assertNull(app().getTel());

        // Saved again because Splash removed it, so MapsActivity's own refusal path can be
        // checked.
        saveLogin("600600098\nnot-a-client");
        Robolectric.buildActivity(MapsActivity.class).setup();
        Host.waitFor("the map's saved login", () -> !keystore.exists());
        assertFalse(new File(app().getFilesDir(), "ciphertext").exists());
        assertNull(app().getTel());
    }

    @Test
    public void aSavedLoginOutlivesAFailedConnection() throws Exception {
        // Kept so the finally block can restore the server address; otherwise a failing assertion
        // would leave later tests aimed at the dead port.
        String server = Host.server().url();
        linkSavedLogin();
        File keystore = new File(app().getFilesDir(), "keystore");
        saveLogin("600600097\npw97");
        System.setProperty("fenrolix.server", "http://127.0.0.1:1");   // nothing answers there
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            Host.waitFor("the saved login", () -> splash.isFinishing());
            // When nothing answers, the screens show connection_error and keep both files, unlike
            // a refusal.
            assertEquals(splash.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
            assertTrue(keystore.exists() && new File(app().getFilesDir(), "ciphertext").exists());

            Robolectric.buildActivity(MapsActivity.class).setup();
            // Each screen adds one toast, so counts of 2 and then 3 show that MapsActivity and
            // then LoginForm have reported the failure.
            Host.waitFor("the map's saved login", () -> ShadowToast.shownToastCount() == 2);
            assertEquals(splash.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
            assertTrue(keystore.exists() && new File(app().getFilesDir(), "ciphertext").exists());

            LoginForm form = Robolectric.buildActivity(LoginForm.class).setup().get();
            type(form, R.id.etPhone_Login, "600600097");
            type(form, R.id.etPassword_Login, "pw97");
            form.findViewById(R.id.btnLogin_Login).performClick();
            Host.waitFor("the login", () -> ShadowToast.shownToastCount() == 3);
            assertEquals(splash.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
            assertTrue(keystore.exists() && new File(app().getFilesDir(), "ciphertext").exists());
        } finally {
            System.setProperty("fenrolix.server", server);
        }
    }

    /** A saved login as LoginForm writes it: the key, and the login encrypted with it. */
    static void saveLogin(String login) throws Exception {
        // Uses a fresh DESede key on each call. Its raw bytes, taken through DESedeKeySpec, go to
        // keystore, and the login encrypted by Cifrado under that key goes to ciphertext. SAVED
        // must already be linked, or writing under it fails.
        SecretKey key = KeyGenerator.getInstance("DESede").generateKey();
        Files.write(SAVED.resolve("keystore"), ((DESedeKeySpec) SecretKeyFactory.getInstance("DESede")
                .getKeySpec(key, DESedeKeySpec.class)).getKey());
        new Cifrado(key).cifrar(new ByteArrayInputStream(login.getBytes("UTF-8")),
                new FileOutputStream(SAVED.resolve("ciphertext").toFile()));
    }

    /** Fills the sign-up form, both e-mails and both passwords alike, and sends it. */
    static void signUpOn(SignupForm form, String name, String tel, String pin) {
        // Both e-mails and both passwords get the same values, so the form's own checks pass and
        // only the server can refuse.
        type(form, R.id.etName_Signup, name);
        type(form, R.id.etPhone_Signup, tel);
        type(form, R.id.etEmail1Signup, "eva@mail.example");
        type(form, R.id.etEmail2Signup, "eva@mail.example");
        type(form, R.id.etPassword1_Signup, pin);
        type(form, R.id.etPassword2_Signup, pin);
        form.findViewById(R.id.btnLogin_Singup).performClick();
    }

    @Test
    public void signupFormCreatesTheAccountAndOpensVerification() throws Exception {
        Host.server();
        SignupForm form = Robolectric.buildActivity(SignupForm.class).setup().get();
        Spinner countries = (Spinner) form.findViewById(R.id.spPaises);
        Spinner zones = (Spinner) form.findViewById(R.id.signup_select_timezone);
        // The country spinner fills once the lists arrive: Spain comes first, and the time-zone
        // spinner holds six entries.
        Host.waitFor("the countries", () -> countries.getCount() > 0);
        assertEquals("Spain", countries.getItemAtPosition(0));
        assertEquals(6, zones.getCount());

        // The terms intent is taken off the queue here, so the later next call sees Verification.
        form.findViewById(R.id.linkcondiciones).performClick();
        next(form, TermsAndConditions.class);

        signUpOn(form, "Eva", "600600003", "pw3");
        Host.waitFor("the sign-up", () -> form.isFinishing());
        Intent verification = next(form, Verification.class);
        assertEquals("600600003", verification.getStringExtra("telefono"));
        assertEquals("pw3", verification.getStringExtra("pin"));
        assertEquals("false", verification.getStringExtra("empresa"));
        assertNotNull(Host.server().activationCode("600600003"));
        // The account is not yet usable: its activation code exists, but the login is refused.
        assertFalse(loginAccepted("600600003", "pw3"));
    }

    @Test
    public void verificationConfirmsAndLogsInThroughLoginForm() throws Exception {
        String code = signUp("600600004", "pw4");
        // These are the extras SignupForm passes on; typing the code is enough to trigger
        // confirmation.
        Intent extras = new Intent().putExtra("telefono", "600600004").putExtra("pin", "pw4")
                .putExtra("empresa", "false").putExtra("requestCode", 0);
        Verification verification = Robolectric.buildActivity(Verification.class, extras).setup().get();
        type(verification, R.id.et6DigitPIN, code);
        Host.waitFor("the confirmation", () -> verification.isFinishing());
        assertEquals(verification.getString(R.string.ok_verification), ShadowToast.getTextOfLatestToast());
        Intent login = next(verification, LoginForm.class);
        assertEquals("600600004", login.getStringExtra("telefono"));
        assertEquals("pw4", login.getStringExtra("pin"));

        app().clear();
        // Built from Verification's intent after clearing MyApp, LoginForm logs in with the phone
        // and pin it carries, without a click.
        LoginForm form = Robolectric.buildActivity(LoginForm.class, login).setup().get();
        Host.waitFor("the login", () -> form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertEquals("Eva", app().getNombre());
    }

    @Test
    public void confirmarAltaConfirmsTheAccount() throws Exception {
        String code = signUp("600600005", "pw5");
        ConfirmarAlta confirm = Robolectric.buildActivity(ConfirmarAlta.class,
                new Intent().putExtra("telefono", "600600005").putExtra("requestCode", 7)).setup().get();
        type(confirm, R.id.edit_codigo, code);
        confirm.findViewById(R.id.ButtonConfirmarAlta).performClick();
        // First waits for the server to accept the login, showing the code was taken, then for the
        // screen to finish. The result echoes the requestCode 7 it was started with.
        Host.waitFor("the confirmation", () -> loginAccepted("600600005", "pw5"));
        Host.waitFor("the result", () -> confirm.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        assertEquals(7, shadowOf(confirm).getResultIntent().getIntExtra("requestCode", 0));
    }

    @Test
    public void facebookLoginCreatesTheClientThenLogsHimIn() throws Exception {
        Host.server();
        Intent fb = new Intent().putExtra("email", "sol@mail.example").putExtra("name", "Sol")
                .putExtra("fb_uid", "fb600600006");
        FacebookLogin first = Robolectric.buildActivity(FacebookLogin.class, fb).setup().get();
        // On the first visit for this fb_uid, FacebookLogin shows a form with a five-entry country
        // spinner and a phone field.
        Host.waitFor("the form", () -> first.findViewById(R.id.signup_select_country) != null);
        Spinner countries = (Spinner) first.findViewById(R.id.signup_select_country);
        assertEquals(5, countries.getCount());
        type(first, R.id.signup_edit_phone, "600600006");
        first.findViewById(R.id.ButtonLoginEnter).performClick();
        Host.waitFor("the new client", () -> first.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(first).getResultCode());
        Intent created = shadowOf(first).getResultIntent();
        assertEquals("600600006", created.getStringExtra("telefono"));
        assertEquals("Sol", created.getStringExtra("nombre"));
        // The password is never typed: it comes back in the result, and the server accepts it for
        // the new phone.
        assertTrue(loginAccepted("600600006", created.getStringExtra("pin")));

        // The same Facebook extras a second time find the client and finish with the same pin,
        // without the form.
        FacebookLogin again = Robolectric.buildActivity(FacebookLogin.class, fb).setup().get();
        Host.waitFor("the login", () -> again.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        Intent known = shadowOf(again).getResultIntent();
        assertEquals(created.getStringExtra("pin"), known.getStringExtra("pin"));

        // LoginSignup hands it on to LoginForm, which logs in with it
        LoginSignup choose = Robolectric.buildActivity(LoginSignup.class).setup().get();
        // Calls the fragment's onActivityResult directly with request code 300 and the known
        // client's intent. It must start LoginForm carrying that phone and pin.
        Fragment fragment = choose.getFragmentManager().findFragmentById(R.id.login_signup_fragment);
        fragment.onActivityResult(300, Activity.RESULT_OK, known);
        Intent login = next(choose, LoginForm.class);
        assertEquals("600600006", login.getStringExtra("telefono"));
        assertEquals(known.getStringExtra("pin"), login.getStringExtra("pin"));
    }

    @Test
    public void passwordRecoveryAndTermsLoadTheirPages() throws Exception {
        Host.server();
        LoginForm form = Robolectric.buildActivity(LoginForm.class).setup().get();
        form.findViewById(R.id.txtPasswordRecovery).performClick();
        Intent recovery = next(form, PasswordRecovery.class);
        assertPage(Robolectric.buildActivity(PasswordRecovery.class, recovery).setup().get(),
                "/web/password_recovery", "Password recovery");
        assertPage(Robolectric.buildActivity(TermsAndConditions.class).setup().get(),
                "/web/terms_and_conditions", "Terms and conditions");
    }

    static void assertPage(Activity screen, String path, String title) throws Exception {
        ViewGroup content = (ViewGroup) screen.findViewById(android.R.id.content);
        // The screen's WebView is the first child of the content view, and the URL it loaded must
        // be the server address plus path.
        WebView web = (WebView) content.getChildAt(0);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(Host.server().url() + path, url);
        // The page is also fetched directly: it must answer 200, and the \A delimiter reads the
        // whole body as one token, which must contain the title.
        HttpURLConnection get = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, get.getResponseCode());
        assertTrue(new Scanner(get.getInputStream(), "UTF-8").useDelimiter("\\A").next().contains(title));
    }
}
