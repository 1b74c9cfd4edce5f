/*
 * Checks the VPN flow from the home screen: a connect click makes the activity start Android's
 * consent request, the result is fed back through Robolectric's shadow, and the service mode,
 * screen texts, notification and engine configs are checked. It covers connecting and
 * disconnecting, switching location while connected, and each way a connection ends: consent
 * refused, no network, the box engine's process killed, the VPN revoked, and the service stopped
 * from outside, each with its own dialog.
 */
package com.soltatro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;

import com.soltatro.android.stubs.EngineProcesses;
import com.soltatro.android.stubs.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VpnTest {
    static final String EMAIL = "gleb@example.com";

    @Before
    public void host() {
        Host.install();
    }

    static void consent(MainActivity activity, int result) {
        // Must follow a click that asked for consent; with no activity started for a result,
        // getNextStartedActivityForResult returns null and reading its intent throws.
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Answers the consent intent with the given result code, as the system consent screen
        // would.
        shadowOf(activity).receiveResult(consent, result, null);
    }

    static String notification() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Reads the text extra of notification id 1; String.valueOf gives "null" for a missing
        // text instead of throwing.
        return String.valueOf(shadowOf(manager).getNotification(1).extras.getCharSequence("android.text"));
    }

    /** Connects the selected location from home, with Android's consent. */
    static MainActivity connected(String email) {
        MainActivity activity = HomeTest.trial(email);
        Host.click(activity, I18n.text(R.string.kaa_message_25d7671517));
        assertTrue(Host.texts(activity).contains(I18n.text(R.string.kaa_vpn_connecting)));
        consent(activity, Activity.RESULT_OK);
        // Returns only once the service reports ON, so callers start from a running connection.
        Host.until(() -> SoltaTroService.mode() == PowerConnectView.ON);
        return activity;
    }

    @Test
    public void connectsTheSelectedLocationAndDisconnects() {
        MainActivity activity = connected(EMAIL);
        assertTrue(Host.texts(activity).contains(I18n.text(R.string.kaa_vpn_connected)));
        assertEquals(I18n.text(R.string.kaa_vpn_connected), notification());
        // In Backend's subscription the first line, France Paris, is on fr.service.example, so
        // seeing that host in the box config shows the selected location reached the engine.
        assertTrue("the box engine runs the location", Host.engineConfig("box").contains("fr.service.example"));
        assertNotNull("the service follows the physical network", SoltaTroService.physicalNetworkSnapshot());
        Host.click(activity, I18n.text(R.string.kaa_message_d53ed34281));
        Host.until(() -> Host.service(SoltaTroService.class) == null);
        assertEquals(PowerConnectView.OFF, SoltaTroService.mode());
        assertTrue(Host.texts(activity).contains(I18n.text(R.string.kaa_vpn_disconnected)));
        // An empty config after the service is gone shows the box engine's config was cleared on
        // disconnect.
        assertEquals("", Host.engineConfig("box"));
    }

    @Test
    public void anotherLocationWhileConnectedSwitchesToIt() {
        MainActivity activity = connected(EMAIL);
        activity.locations();
        Host.click(activity, "Lyon LTE");
        // In Backend's subscription Lyon LTE is the only line on lte.service.example and uses the
        // xhttp transport; the switch is done once the xray config carries that host.
        Host.until(() -> Host.engineConfig("xray").contains("lte.service.example"));
        Host.until(() -> SoltaTroService.mode() == PowerConnectView.ON);
        assertTrue("the TUN goes to xray's SOCKS port", Host.engineConfig("box").contains("\"type\":\"socks\""));
    }

    @Test
    public void eachEndIsToldWithItsReason() {
        MainActivity activity = HomeTest.trial(EMAIL);
        Host.click(activity, I18n.text(R.string.kaa_message_25d7671517));
        consent(activity, Activity.RESULT_CANCELED);
        // Refused consent ends at once with its own dialog and leaves the mode OFF.
        assertEquals(I18n.text(R.string.kaa_vpn_start_denied), Host.dialog());
        assertEquals(PowerConnectView.OFF, SoltaTroService.mode());

        // With the network off, consent is given but the start fails; the network is turned back
        // on before the next case.
        Host.network(false);
        Host.click(activity, I18n.text(R.string.kaa_message_25d7671517));
        consent(activity, Activity.RESULT_OK);
        Host.until(() -> Host.dialog().equals(I18n.text(R.string.kaa_vpn_start_failed)));
        Host.network(true);

        Host.click(activity, I18n.text(R.string.kaa_message_25d7671517));
        consent(activity, Activity.RESULT_OK);
        Host.until(() -> SoltaTroService.mode() == PowerConnectView.ON);
        // Killing the box engine's process while ON must bring up the start-failed dialog and
        // remove the connected text.
        EngineProcesses.kill(BoxEngineService.class);
        MainActivity died = activity;
        Host.until(() -> Host.dialog().equals(I18n.text(R.string.kaa_vpn_start_failed)) && !Host.texts(died).contains(I18n.text(R.string.kaa_vpn_connected)));

        Host.click(activity, I18n.text(R.string.kaa_message_25d7671517));
        consent(activity, Activity.RESULT_OK);
        Host.until(() -> SoltaTroService.mode() == PowerConnectView.ON);
        ((SoltaTroService) Host.service(SoltaTroService.class)).onRevoke();
        // onRevoke is the VpnService callback the system calls when the VPN is taken away; calling
        // it directly imitates that and must give the revoked dialog.
        Host.until(() -> Host.dialog().equals(I18n.text(R.string.kaa_vpn_revoked)));

        Host.click(activity, I18n.text(R.string.kaa_message_25d7671517));
        consent(activity, Activity.RESULT_OK);
        Host.until(() -> SoltaTroService.mode() == PowerConnectView.ON);
        // A stop from outside the app gets its own dialog, apart from revoke, and leaves the mode
        // OFF.
        Host.stopService(SoltaTroService.class);
        Host.until(() -> Host.dialog().equals(I18n.text(R.string.kaa_vpn_system_stopped)));
        assertEquals(PowerConnectView.OFF, SoltaTroService.mode());
    }
}
