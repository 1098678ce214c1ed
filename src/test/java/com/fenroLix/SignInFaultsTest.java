/*
 * Drives the sign-in screens under Robolectric into their failure paths: empty or mismatched
 * fields that must stop a request before it is sent, and server refusals that must show as a toast
 * while the screen stays open and no phone is stored in the app. Accounts are seeded through
 * Host.server() before a screen is built. The helpers type, next, signUp and signUpOn come from
 * SignInTest. Each test builds fresh screens, types and clicks, then waits with Host.waitFor on a
 * toast, a dialog closing or the screen finishing before it asserts.
 */
package com.fenroLix;

import static com.fenroLix.SignInTest.app;
import static com.fenroLix.SignInTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.fenroLix.activities.FacebookLogin;
import com.fenroLix.activities.LoginForm;
import com.fenroLix.activities.SignupForm;
import com.fenroLix.activities.Verification;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the sign-in screens refuse, and how they take the server's refusals. */
@RunWith(RobolectricTestRunner.class)
public class SignInFaultsTest {

    @Test
    public void loginFormSendsNothingWithAnEmptyFieldAndRefusesAWrongPassword() throws Exception {
        // The client's password is pw11, but the first click leaves the password field empty. The
        // form must then show neither a dialog nor a toast, which is how the test tells that
        // nothing went out.
        Host.server().addClient("600600011", "pw11", "Pia");
        LoginForm form = Robolectric.buildActivity(LoginForm.class).setup().get();
        type(form, R.id.etPhone_Login, "600600011");
        form.findViewById(R.id.btnLogin_Login).performClick();
        // Runs the main looper's pending tasks, so anything the click posted has happened before
        // the null checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getLatestToast());

        // a refused login also forgets a saved one
        File keystore = new File(app().getFilesDir(), "keystore");
        // An empty keystore file is created so that its removal after the refused login can be
        // checked.
        keystore.createNewFile();
        type(form, R.id.etPassword_Login, "wrong");
        form.findViewById(R.id.btnLogin_Login).performClick();
        // The wrong password reaches the server, so the toast arrives later and has to be waited
        // for rather than read at once.
        Host.waitFor("the refusal", () -> ShadowToast.getLatestToast() != null);
        assertEquals(form.getString(R.string.fail_login), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing() || keystore.exists());
        assertNull(app().getTel());
    }

    @Test
    public void signupFormChecksItsFieldsAndShowsTheServersRefusal() throws Exception {
        Host.server().addClient("600600012", "pw12", "Ivo");
        SignupForm form = Robolectric.buildActivity(SignupForm.class).setup().get();
        // The form's dialog must have appeared and then be hidden again before typing starts.
        // After that, later isShowing checks can only see a dialog that a sign-up request opens.
        Host.waitFor("the lists", () -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        type(form, R.id.etName_Signup, "Ivo");
        type(form, R.id.etPhone_Signup, "600600012");
        type(form, R.id.etEmail1Signup, "ivo@mail.example");
        type(form, R.id.etEmail2Signup, "ivo@mail.example");
        type(form, R.id.etPassword1_Signup, "pw12");
        // Only the second password is still empty. The toast is read straight after the click with
        // no waiting, so it must come from the form's own check.
        form.findViewById(R.id.btnLogin_Singup).performClick();
        assertEquals(form.getString(R.string.llene_campos), ShadowToast.getTextOfLatestToast());
        type(form, R.id.etPassword2_Signup, "pw13");
        form.findViewById(R.id.btnLogin_Singup).performClick();
        assertEquals(form.getString(R.string.error_contrasenas), ShadowToast.getTextOfLatestToast());
        // Mismatched passwords stop the form before any request, so the dialog stays hidden.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        type(form, R.id.etPassword2_Signup, "pw12");
        form.findViewById(R.id.btnLogin_Singup).performClick();
        // With both passwords alike the request goes out for a phone already seeded. The server's
        // message is shown word for word, and the form neither finishes nor starts another screen.
        Host.waitFor("the refusal", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("This phone number is already registered", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void verificationRefusesAWrongCodeOrAShortPhoneThenConfirmsTheTypedOne() throws Exception {
        SignInTest.signUp("600600013", "pw13");
        Verification verification = Robolectric.buildActivity(Verification.class).setup().get();
        // No button is clicked: filling the PIN field is enough to make the screen act. A
        // four-digit phone is turned down on the spot with the phone hint and no dialog.
        type(verification, R.id.etPhone_Login, "6006");
        type(verification, R.id.et6DigitPIN, "000000");
        assertEquals(verification.getString(R.string.login_hint_phone), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // Picks a code that cannot match: if the real code is 000000 the test sends 111111,
        // otherwise 000000.
        String wrong = Host.server().activationCode("600600013").equals("000000") ? "111111" : "000000";
        type(verification, R.id.etPhone_Login, "600600013");
        type(verification, R.id.et6DigitPIN, wrong);
        Host.waitFor("the refusal", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(verification.getString(R.string.fail_login), ShadowToast.getTextOfLatestToast());
        assertFalse(verification.isFinishing());
        assertNull(app().getTel());

        // the right code confirms the phone typed here, and that phone is handed on
        type(verification, R.id.et6DigitPIN, Host.server().activationCode("600600013"));
        Host.waitFor("the confirmation", () -> verification.isFinishing());
        assertEquals("600600013", app().getTel());
        assertEquals("600600013", SignInTest.next(verification, LoginForm.class).getStringExtra("telefono"));
    }

    @Test
    public void facebookSignupWithoutAPhoneShowsTheServersAnswerAndStays() throws Exception {
        Host.server();
        FacebookLogin fb = Robolectric.buildActivity(FacebookLogin.class, new Intent()
                .putExtra("email", "leo@mail.example").putExtra("name", "Leo").putExtra("fb_uid", "fb600600014"))
                .setup().get();
        // The button is looked up only once the form holding it exists.
        Host.waitFor("the form", () -> fb.findViewById(R.id.ButtonLoginEnter) != null);
        fb.findViewById(R.id.ButtonLoginEnter).performClick();
        // Clicking with no phone typed still gets an answer from the server, whose own text
        // becomes the toast.
        Host.waitFor("the refusal", () -> ShadowToast.getLatestToast() != null);
        assertEquals("Please give your phone number and country", ShadowToast.getTextOfLatestToast());
        assertFalse(fb.isFinishing());
    }

    @Test
    public void aNameAndPasswordWithAmpersandAndAngleBracketSignUpAndLogIn() throws Exception {
        Host.server();
        SignupForm form = Robolectric.buildActivity(SignupForm.class).setup().get();
        Host.waitFor("the lists", () -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        // & and < are special in XML, yet the name and password must come back unchanged after
        // passing through sign-up, verification and login.
        SignInTest.signUpOn(form, "Eva & Ana", "600600015", "p&w<15");
        Host.waitFor("the sign-up", form::isFinishing);

        // Each screen is built from the intent the previous one started, so phone and password
        // travel only through extras. LoginForm then logs in without a click.
        Verification verification = Robolectric.buildActivity(Verification.class, SignInTest.next(form, Verification.class)).setup().get();
        type(verification, R.id.et6DigitPIN, Host.server().activationCode("600600015"));
        Host.waitFor("the confirmation", verification::isFinishing);
        LoginForm login = Robolectric.buildActivity(LoginForm.class, SignInTest.next(verification, LoginForm.class)).setup().get();
        Host.waitFor("the login", login::isFinishing);
        assertEquals("p&w<15", app().getPin());
        assertEquals("Eva & Ana", app().getNombre());
    }
}
