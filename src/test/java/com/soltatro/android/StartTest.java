/*
 * Starts MainActivity under Robolectric and checks that the sign-in heading shows first, that
 * clicking the help label brings up the notification-settings hint and the version line, and that
 * both globe drawables decode and map back to their resource names.
 */
package com.soltatro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.BitmapFactory;

import com.soltatro.android.stubs.Host;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void host() {
        Host.install();
    }

    @Test
    public void startsOnSignInAndShowsHelpWithTheVersion() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Host.texts(activity).contains(I18n.text(R.string.kaa_login_heading)));
        Host.click(activity, I18n.text(R.string.kaa_nav_help));
        List<String> texts = Host.texts(activity);
        assertTrue(texts.contains(I18n.text(R.string.kaa_notification_settings_hint)));
        // The version goes through I18n.ltr before formatting, so this line matches only if the
        // screen formats it the same way.
        assertTrue(texts.contains(I18n.text(R.string.kaa_about_version, I18n.ltr("1.0.3"))));
    }

    @Test
    public void theGlobeArtIsFoundUnderItsIds() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        for (int id : new int[] {R.drawable.kaa_earth_texture, R.drawable.kaa_hologram}) {
            // decodeResource returns null when the data can't be decoded as an image, so a
            // non-null result shows each id holds real bitmap data.
            assertNotNull(BitmapFactory.decodeResource(resources, id));
        }
        assertEquals("kaa_earth_texture", resources.getResourceEntryName(R.drawable.kaa_earth_texture));
        assertEquals("kaa_hologram", resources.getResourceEntryName(R.drawable.kaa_hologram));
    }
}
