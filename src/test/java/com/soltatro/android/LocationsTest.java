/*
 * Drives the locations screen through the stub host and backend. A signed-out visit shows a
 * message instead of the list. A trial account sees the backend's locations, which the search
 * field and category chips narrow down. Pings fill in latencies and stop when the tab is left. A
 * chosen location survives a restart, while an unsupported one is refused.
 */
package com.soltatro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soltatro.android.stubs.Host;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationsTest {
    static final String EMAIL = "vera@example.com";

    @Before
    public void host() {
        // Each test installs the stub host before any activity is started, and the helpers used
        // below depend on it.
        Host.install();
    }

    @Test
    public void theListIsSearchedAndFilteredByCategory() {
        MainActivity signedOut = SignInTest.start();
        // A signed-out user who opens the locations page gets a message rather than the list.
        signedOut.locations();
        assertTrue(Host.texts(signedOut).contains(I18n.text(R.string.kaa_message_6238265570)));

        MainActivity activity = HomeTest.trial(EMAIL);
        Host.click(activity, I18n.text(R.string.kaa_nav_locations));
        List<String> texts = Host.texts(activity);
        // Every location the stub backend serves must appear, including the reserve item and the
        // gRPC entry.
        for (String title : new String[] {"Paris", "Warsaw", "Lyon LTE", I18n.text(R.string.kaa_location_reserve), "gRPC"}) {
            assertTrue(title, texts.contains(title));
        }
        assertTrue(texts.toString().contains(I18n.text(R.string.kaa_message_f32bde33be)));
        // A Cyrillic query for Poland keeps Warsaw and hides Paris. The field is then cleared, so
        // the LTE chip is tested on the full list.
        Host.type(activity, I18n.text(R.string.kaa_message_7639f3fbbb), "польша");
        assertTrue(Host.texts(activity).contains("Warsaw"));
        assertFalse(Host.texts(activity).contains("Paris"));
        Host.type(activity, I18n.text(R.string.kaa_message_7639f3fbbb), "");
        Host.click(activity, I18n.text(R.string.kaa_location_lte));
        texts = Host.texts(activity);
        assertTrue(texts.contains("Lyon LTE"));
        assertFalse(texts.contains("Warsaw"));
        // Warsaw is not in the LTE category, so searching for it inside that category leaves
        // nothing and the empty-result text appears.
        Host.type(activity, I18n.text(R.string.kaa_message_7639f3fbbb), "Warsaw");
        assertTrue(Host.texts(activity).contains(I18n.text(R.string.kaa_message_3c7e260dd2)));
    }

    @Test
    public void pingsMeasureEachLocationAndStopWhenTheTabIsLeft() {
        MainActivity activity = HomeTest.trial(EMAIL);
        Host.click(activity, I18n.text(R.string.kaa_nav_locations));
        // Waits until at least one row shows the no-response text, then counts the rows whose text
        // ends with the milliseconds unit.
        Host.until(() -> Host.texts(activity).contains(I18n.text(R.string.kaa_ping_no_response)));
        long measured = Host.texts(activity).stream().filter(text -> text.endsWith(" мс")).count();
        assertEquals("Paris, Warsaw and LTE answer; the reserve's port is closed", 3, measured);
        Host.click(activity, I18n.text(R.string.kaa_nav_home));
        // Leaving the tab must stop latency measurement.
        assertFalse(activity.latency().active());
    }

    @Test
    public void aChosenLocationIsKeptAcrossARestartAndAnUnsupportedOneRefused() {
        MainActivity activity = HomeTest.trial(EMAIL);
        assertTrue(Host.texts(activity).contains("Paris"));
        activity.locations();
        // The gRPC row's text is its title plus a suffix string; tapping it leaves the page on
        // locations, so the choice is refused.
        Host.click(activity, "gRPC" + I18n.text(R.string.kaa_message_512208dc39));
        assertEquals("locations", activity.page);
        Host.click(activity, "Warsaw");
        assertEquals("home", activity.page);
        assertTrue(Host.texts(activity).contains("Warsaw"));
        // After the restart, a newly started activity still shows Warsaw as the chosen location.
        Host.restart();
        assertTrue(Host.texts(SignInTest.start()).contains("Warsaw"));
    }
}
