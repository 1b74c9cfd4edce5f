/*
 * Drives TV sign-in end to end through MainActivity and Backend. A TV shows a pairing code, shows
 * the same code after a restart, and reaches home once a phone approves it; a denied code gives
 * way to a new one after a click. A signed-in phone approves or denies codes typed, scanned or
 * opened from a link, while a signed-out phone stays on login. The code helper reads the current
 * code off the screen.
 */
package com.soltatro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.soltatro.android.stubs.Backend;
import com.soltatro.android.stubs.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TvTest {
    static final String EMAIL = "egor@example.com";

    @Before
    public void host() {
        Host.install();
    }

    /**
     * Returns what follows ": " in the first text that starts with the label string, with U+2066
     * and U+2069 (the Unicode left-to-right isolate and pop-directional-isolate marks) removed. It
     * returns an empty string while no such text is shown, which the tests read as no code yet.
     */
    static String code(MainActivity activity) {
        for (String text : Host.texts(activity)) {
            if (text.startsWith(I18n.text(R.string.kaa_message_8e0018f5d7) + ": "))
                return text.substring(text.indexOf(": ") + 2).replace("\u2066", "").replace("\u2069", "");
        }
        return "";
    }

    @Test
    public void aTvSignsInWhenAPhoneApprovesItsQr() throws Exception {
        // Backend.decideTv looks the account up by email and throws if there is none, so the
        // account is made by signing in, then logged out so the TV starts signed out.
        SignInTest.signIn(EMAIL).api.logout();
        Host.restart();
        Host.tv(true);
        ActivityController<MainActivity> before = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity tv = before.get();
        Host.until(() -> !code(tv).isEmpty());
        String first = code(tv);
        assertTrue(Host.texts(tv).contains(I18n.text(R.string.kaa_message_4c9a488058)));
        // The first activity is fully torn down, so the second start has to bring the pending
        // pairing back from what was saved.
        before.pause().stop().destroy();
        Host.restart();
        MainActivity again = SignInTest.start();
        Host.until(() -> !code(again).isEmpty());
        // The same code shows the pending request was restored, not replaced by a new start.
        assertEquals("a pending pairing is shown again after a restart", first, code(again));
        Backend.decideTv(EMAIL, first, "approved");
        Host.until(() -> "home".equals(again.page));
        assertTrue(again.api.canResumeSession());
        // One native session: Backend.tvPoll marks an approved request expired after signing it
        // in, so one approval signs the TV in once.
        assertEquals(1, Backend.nativeSessions(EMAIL));
    }

    @Test
    public void aDeniedQrIsReplacedByANewOne() throws Exception {
        SignInTest.signIn(EMAIL).api.logout();
        Host.restart();
        Host.tv(true);
        MainActivity tv = SignInTest.start();
        Host.until(() -> !code(tv).isEmpty());
        String first = code(tv);
        Backend.decideTv(EMAIL, first, "denied");
        Host.until(() -> Host.texts(tv).contains(I18n.text(R.string.kaa_message_5923eefd86)));
        Host.click(tv, I18n.text(R.string.kaa_message_f3cd6da7b8));
        // The new code must differ from the denied one, which shows the click started a new
        // request.
        Host.until(() -> !code(tv).isEmpty() && !code(tv).equals(first));
    }

    @Test
    public void thePhoneApprovesByScanLinkOrTypedCode() {
        MainActivity signedOut = SignInTest.start();
        signedOut.requestTvPairingApproval("ABCD-1234");
        // Asking for approval while signed out leaves the login page in place.
        assertEquals("login", signedOut.page);

        MainActivity phone = SignInTest.signIn(EMAIL);
        phone.tvApproval();
        // "abcd" matches no TV request, and the dialog text checked next must follow.
        Host.type(phone, I18n.text(R.string.kaa_message_baa9e1e07a), "abcd");
        Host.click(phone, I18n.text(R.string.kaa_message_a42aee58d6));
        assertEquals(I18n.text(R.string.kaa_message_acccd10d6d), Host.dialog());
        String typed = Backend.tvRequest("Living room TV");
        // Backend matches user_code with equals against an upper-case code, so approval succeeding
        // from lower-case input shows the app upper-cases the typed code before sending it.
        Host.type(phone, I18n.text(R.string.kaa_message_baa9e1e07a), typed.toLowerCase());
        Host.click(phone, I18n.text(R.string.kaa_message_a42aee58d6));
        Host.until(() -> Host.dialog().contains("Living room TV"));
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        Host.until(() -> Host.dialog().equals(I18n.text(R.string.kaa_message_71e5e728a0)));
        assertEquals("approved", Backend.tvStatus(typed));

        String scanned = Backend.tvRequest("Bedroom TV");
        Host.click(phone, I18n.text(R.string.kaa_message_729a3542fb));
        // The scanned link has the accepted form: https, the API host, /tv, and the code in the
        // fragment.
        Host.camera(phone, "https://app.service.example/tv#code=" + scanned);
        Host.until(() -> Host.dialog().contains("Bedroom TV"));
        Host.answer(DialogInterface.BUTTON_NEGATIVE);
        Host.until(() -> "denied".equals(Backend.tvStatus(scanned)));

        String linked = Backend.tvRequest("Kitchen TV");
        // A new activity opened by an ACTION_VIEW intent for the link has to bring up the approval
        // dialog for that TV.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW,
            Uri.parse("https://app.service.example/tv#code=" + linked))).setup();
        Host.until(() -> Host.dialog().contains("Kitchen TV"));
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        Host.until(() -> "approved".equals(Backend.tvStatus(linked)));
        // The code is already approved, and Backend's pendingTv finds only pending requests, so
        // this attempt gives the dialog checked next.
        phone.requestTvPairingApproval(linked);
        Host.until(() -> Host.dialog().equals(I18n.text(R.string.kaa_message_7a0eecf658)));
    }
}
