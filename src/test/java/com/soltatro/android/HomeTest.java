/*
 * Drives MainActivity end to end against the stub backend through Host helpers: sign in, wait
 * until texts appear, click, type, and check toasts, dialogs, registered devices and saved
 * configs. Tests cover home access states, trial activation, binding a paid device, entering a
 * personal link and the subscription tab. shows() lets a check match rendered rows without knowing
 * their full layout.
 */
package com.soltatro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soltatro.android.stubs.Backend;
import com.soltatro.android.stubs.Host;

import java.util.List;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    static final String EMAIL = "boris@example.com";

    @Before
    public void host() {
        // Installs the stub host and backend before each test.
        Host.install();
    }

    static boolean shows(MainActivity activity, String text) {
        for (String shown : Host.texts(activity)) {
            if (shown.equals(text)) return true;
            // Matches the whole text, any single line, or a line that starts with the text
            // followed by " ·".
            for (String line : shown.split("\n")) if (line.equals(text) || line.startsWith(text + " ·")) return true;
        }
        return false;
    }

    @Test
    public void homeShowsTheAccessTheDashboardReports() {
        MainActivity activity = SignInTest.signIn(EMAIL);
        Host.until(() -> shows(activity, I18n.text(R.string.kaa_message_c38c5b6d37)));
        assertTrue(shows(activity, I18n.text(R.string.kaa_trial_activate)));
        Backend.pay(EMAIL, 30);
        activity.accountGeneration++;
        // Bumping the account generation and clearing the update time make home() fetch the
        // dashboard again instead of reusing the cached one.
        activity.dashboardUpdatedAt = 0;
        activity.home();
        Host.until(() -> shows(activity, I18n.text(R.string.kaa_access_active)));
        // After paying for 30 days, the home screen shows 29 remaining days.
        assertTrue(Host.texts(activity).toString().contains(I18n.text(R.string.kaa_remaining_days, "29")));
    }

    /** Activates the trial from home and waits for its saved connection. */
    static MainActivity trial(String email) {
        MainActivity activity = SignInTest.signIn(email);
        Host.until(() -> shows(activity, I18n.text(R.string.kaa_trial_activate)));
        Host.click(activity, I18n.text(R.string.kaa_trial_activate));
        Host.until(() -> ShadowToast.showedToast(I18n.text(R.string.kaa_trial_activated)));
        return activity;
    }

    @Test
    public void theTrialWaitsForItsNodesAndSavesItsConnection() {
        MainActivity activity = SignInTest.signIn(EMAIL);
        Host.until(() -> shows(activity, I18n.text(R.string.kaa_trial_activate)));
        Host.click(activity, I18n.text(R.string.kaa_trial_activate));
        // Shows the waiting message before the activation toast, while the trial's nodes are still
        // being prepared.
        Host.until(() -> shows(activity, I18n.text(R.string.kaa_message_7f31f1ad66)));
        Host.until(() -> ShadowToast.showedToast(I18n.text(R.string.kaa_trial_activated)));
        // The trial saves five configs.
        assertEquals(5, AccountScreens.configs(activity.api).size());
        Host.until(() -> shows(activity, I18n.text(R.string.kaa_access_trial)));
        // The trial's remaining time appears as 23 hours.
        assertTrue(Host.texts(activity).toString().contains(I18n.text(R.string.kaa_remaining_hours, "23")));
    }

    @Test
    public void aPaidAccountBindsThisDeviceOnceAndRefreshesOnDemand() {
        Backend.pay(EMAIL, 30);
        MainActivity activity = SignInTest.signIn(EMAIL);
        Host.until(() -> ShadowToast.showedToast(I18n.text(R.string.kaa_message_054aa14d1c)));
        // Signing in once registers exactly one device, named by manufacturer and model plus this
        // app's hardware id.
        assertEquals(List.of(android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + ":" + activity.api.hwid),
            Backend.devices(EMAIL));
        ShadowToast.reset();
        activity.account();
        Host.click(activity, I18n.text(R.string.kaa_message_8cb970394a));
        Host.until(() -> ShadowToast.showedToast(I18n.text(R.string.kaa_message_054aa14d1c)));
        // Refreshing from the account page reuses the bound device instead of adding one.
        assertEquals(1, Backend.devices(EMAIL).size());
        assertEquals(5, AccountScreens.configs(activity.api).size());
    }

    @Test
    public void aPersonalLinkIsFetchedAndSavedAndAForeignOneRefused() {
        Backend.pay(EMAIL, 30);
        String link = Backend.cabinetDevice(EMAIL);
        MainActivity activity = SignInTest.start();
        activity.account();
        Host.click(activity, I18n.text(R.string.kaa_message_d2c134f3fb));
        // A link on a host other than the backend's is refused and the dialog below is shown.
        Host.type(activity, I18n.text(R.string.kaa_message_f018f4925f), "https://example.com/sub/abcdefghijklmnopqrstuvwxyz");
        Host.click(activity, I18n.text(R.string.kaa_message_71038c53bb));
        Host.until(() -> !activity.busy);
        assertEquals(I18n.text(R.string.kaa_message_df18591285), Host.dialog());
        Host.type(activity, I18n.text(R.string.kaa_message_f018f4925f), link);
        Host.click(activity, I18n.text(R.string.kaa_message_71038c53bb));
        // The link issued by the backend is accepted, its configs are saved, and the app returns
        // home.
        Host.until(() -> "home".equals(activity.page));
        List<JSONObject> configs = AccountScreens.configs(activity.api);
        assertEquals(5, configs.size());
        // Home shows the title of the location chosen from the saved configs.
        assertTrue(shows(activity, activity.selectedItem(new LiveLocationPresentation(configs), configs).title));
    }

    @Test
    public void theSubscriptionTabShowsAccessAndTheSavedConnection() {
        MainActivity activity = trial(EMAIL);
        Host.click(activity, I18n.text(R.string.kaa_nav_subscription));
        Host.until(() -> shows(activity, I18n.text(R.string.kaa_access_trial)));
        // The subscription tab shows a labelled line for the saved connection and a remaining data
        // amount of 1 GB.
        assertTrue(Host.texts(activity).toString().contains(I18n.text(R.string.kaa_message_2fe8f2fd72) + ": "));
        assertTrue(Host.texts(activity).toString().contains(I18n.text(R.string.kaa_remaining_amount,
            I18n.text(R.string.kaa_data_gb, I18n.decimal(1)))));
        assertTrue(shows(activity, I18n.text(R.string.kaa_message_8cb970394a)));
    }
}
