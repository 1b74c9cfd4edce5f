/*
 * Covers sign-in through the UI: email with a code, Google with a new or an existing account, and
 * a dismissed Google sheet. It also covers a saved session reopening home after a restart and
 * renewing itself, and signing out revoking the native session. Other tests reuse start and signIn
 * to reach a signed-in activity.
 */
package com.soltatro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.soltatro.android.stubs.Backend;
import com.soltatro.android.stubs.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    static final String EMAIL = "anna@example.com";

    @Before
    public void host() {
        Host.install();
    }

    static MainActivity start() {
        // Builds a MainActivity and runs it through the full Robolectric setup, so its first page
        // has been rendered when it is returned.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Signs in by email from the app's start, as a person would. */
    static MainActivity signIn(String email) {
        // Types the email, submits it, waits for the code page, enters the code the stub backend
        // issued, then waits until home is shown and loading has ended.
        MainActivity activity = start();
        Host.type(activity, I18n.text(R.string.kaa_message_42228c06d1), email);
        Host.click(activity, I18n.text(R.string.kaa_message_94b683c81c));
        Host.until(() -> "code".equals(activity.page));
        Host.type(activity, I18n.text(R.string.kaa_message_d137bee310), Backend.code(email));
        Host.click(activity, I18n.text(R.string.kaa_message_8fc9ab2eeb));
        Host.until(() -> "home".equals(activity.page) && !activity.busy);
        return activity;
    }

    @Test
    public void emailSignInRefusesEmptyFieldsAndWrongCodes() {
        MainActivity activity = start();
        // Submitting an empty email keeps the login page and shows a dialog.
        Host.click(activity, I18n.text(R.string.kaa_message_94b683c81c));
        assertEquals("login", activity.page);
        assertFalse(Host.dialog().isEmpty());
        Host.type(activity, I18n.text(R.string.kaa_message_42228c06d1), EMAIL);
        Host.click(activity, I18n.text(R.string.kaa_message_94b683c81c));
        Host.until(() -> "code".equals(activity.page));
        Host.click(activity, I18n.text(R.string.kaa_message_8fc9ab2eeb));
        assertEquals(I18n.text(R.string.kaa_message_ffe41102c8), Host.dialog());
        String code = Backend.code(EMAIL);
        // Picks a wrong code that is sure to differ from the real one: 111111 when the real code
        // is 000000, and 000000 otherwise.
        Host.type(activity, I18n.text(R.string.kaa_message_d137bee310), code.equals("000000") ? "111111" : "000000");
        Host.click(activity, I18n.text(R.string.kaa_message_8fc9ab2eeb));
        Host.until(() -> !activity.busy);
        assertEquals(I18n.text(R.string.kaa_message_68d39bfd15), Host.dialog());
        Host.type(activity, I18n.text(R.string.kaa_message_d137bee310), code);
        Host.click(activity, I18n.text(R.string.kaa_message_8fc9ab2eeb));
        Host.until(() -> "home".equals(activity.page));
        assertTrue(activity.api.canResumeSession());
        // A successful sign-in creates exactly one native session on the backend.
        assertEquals(1, Backend.nativeSessions(EMAIL));
    }

    @Test
    public void googleSignInCreatesAnAccountOrConfirmsAnExistingOneByCode() throws Exception {
        // The second argument false lets the Google sheet return the account; a new account goes
        // straight to home.
        Host.googleAccount("new.google@example.com", false);
        MainActivity activity = start();
        Host.click(activity, I18n.text(R.string.kaa_message_c5faa6d4fe));
        Host.until(() -> "home".equals(activity.page));
        assertEquals(1, Backend.nativeSessions("new.google@example.com"));
        activity.api.logout();

        // Signing in and out by email first makes the account exist, so Google sign-in for it then
        // needs a code.
        signIn(EMAIL).api.logout();
        Host.googleAccount(EMAIL, false);
        MainActivity again = start();
        Host.click(again, I18n.text(R.string.kaa_message_c5faa6d4fe));
        Host.until(() -> "code".equals(again.page));
        Host.type(again, I18n.text(R.string.kaa_message_d137bee310), Backend.code(EMAIL));
        Host.click(again, I18n.text(R.string.kaa_message_8fc9ab2eeb));
        Host.until(() -> "home".equals(again.page));
    }

    @Test
    public void aDismissedGoogleSheetLeavesTheSignInScreen() {
        // With the second argument true the sheet is dismissed, so the user stays on login and no
        // dialog is shown.
        Host.googleAccount(EMAIL, true);
        MainActivity activity = start();
        Host.click(activity, I18n.text(R.string.kaa_message_c5faa6d4fe));
        Host.until(() -> !activity.busy);
        assertEquals("login", activity.page);
        assertEquals("", Host.dialog());
    }

    @Test
    public void aSavedSessionOpensHomeAfterARestartAndRenewsItself() throws Exception {
        signIn(EMAIL);
        Host.restart();
        MainActivity activity = start();
        assertEquals("home", activity.page);
        // Once the backend expires the web sessions, this request still returns the account, which
        // shows the session was renewed.
        Backend.expireWebSessions(EMAIL);
        assertEquals(EMAIL, activity.api.get(Api.MINI + "/account").getString("email"));
    }

    @Test
    public void signOutRevokesTheNativeSession() {
        MainActivity activity = signIn(EMAIL);
        activity.profile();
        Host.until(() -> Host.texts(activity).contains(I18n.text(R.string.kaa_message_3364af49d2)));
        Host.click(activity, I18n.text(R.string.kaa_message_3364af49d2));
        // Confirming the sign-out dialog returns the user to login and leaves no native session on
        // the backend.
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        Host.until(() -> "login".equals(activity.page));
        assertFalse(activity.api.canResumeSession());
        assertEquals(0, Backend.nativeSessions(EMAIL));
    }
}
