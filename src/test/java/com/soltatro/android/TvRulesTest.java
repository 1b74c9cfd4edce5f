/*
 * Checks TV pairing rules without a screen. TvPairingState must refuse a start reply with any one
 * of six fields broken, keep its first deadline and restore only for its own installation.
 * TvPairingUri must give a code only for the exact TV page link. Api, through a recording
 * transport, must tell the server of a cancel, forget the stored pairing, and answer cancelled to
 * new starts while a cancellation is recorded, until tvPairReset.
 */
package com.soltatro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TvRulesTest {
    /**
     * A random installation id, fixed for the class; restore is tried with it and with a fresh
     * UUID to show a saved state belongs to one installation.
     */
    static final String INSTALLATION = UUID.randomUUID().toString();

    /**
     * A well-formed start reply echoing the given request id; expires_in of 600 seconds is what
     * yields the 601_000 deadline when started at 1000 ms.
     */
    static JSONObject start(String request) throws Exception {
        return Api.obj("request_id", request, "user_code", "ABCD-1234",
            "verification_uri", "https://app.service.example/tv",
            "verification_uri_complete", "https://app.service.example/tv#code=ABCD-1234",
            "qr_svg", "<svg/>", "qr_png", "iVBORw0KGgo=", "expires_in", 600, "interval", 5);
    }

    @Test
    public void aStartIsCheckedWholeAndItsDeadlineNeverExtended() throws Exception {
        TvPairingState state = TvPairingState.create(INSTALLATION, "TV");
        for (Object[] broken : new Object[][] {{"request_id", UUID.randomUUID().toString()},
            {"verification_uri", "https://evil.example/tv"}, {"verification_uri_complete", "https://app.service.example/tv?code=ABCD-1234"},
            {"interval", 1}, {"qr_png", "not base64!"}, {"qr_svg", "<html/>"}}) {
            // put overwrites one field of an otherwise good reply, so each refusal comes from that
            // field alone, and its name serves as the assertion message.
            JSONObject reply = start(state.request).put((String) broken[0], broken[1]);
            assertThrows((String) broken[0], IllegalArgumentException.class, () -> state.started(reply, 1000));
        }
        state.started(start(state.request), 1000);
        // Deadline is start time plus expires_in seconds: 1000 + 600 × 1000 = 601_000.
        assertEquals(601_000, state.expiresAt);
        state.started(start(state.request), 5000);
        assertEquals("a restart keeps the earlier deadline", 601_000, state.expiresAt);
        // 4000 is earlier than the last start at 5000, so this reply is refused rather than
        // accepted.
        assertThrows("a clock gone back", IllegalArgumentException.class, () -> state.started(start(state.request), 4000));
        assertFalse(state.expired(600_000));
        assertTrue(state.expired(601_000));
        // True even though 4000 is before the 601_000 deadline; 4000 is earlier than the last
        // start at 5000.
        assertTrue(state.expired(4000));
        assertEquals("expired", state.publicState(700_000).getString("status"));
        // While pending, a time past the deadline reads as expired; once the phase is approved the
        // status stays approved at the same time.
        state.phase = "approved";
        assertEquals("approved", state.publicState(700_000).getString("status"));

        TvPairingState restored = TvPairingState.restore(state.json().toString(), INSTALLATION);
        assertEquals("ABCD-1234", restored.code);
        assertThrows(IllegalArgumentException.class,
            () -> TvPairingState.restore(state.json().toString(), UUID.randomUUID().toString()));
        // Restoring also fails when the saved JSON holds a phase value restore does not accept.
        assertThrows(IllegalArgumentException.class,
            () -> TvPairingState.restore(state.json().put("phase", "done").toString(), INSTALLATION));
    }

    @Test
    public void onlyTheTvPageOfTheApiHostGivesACode() {
        assertEquals("AB12-CD34", TvPairingUri.code("https://app.service.example/tv#code=AB12-CD34"));
        // Lower-case letters give an empty code rather than being upper-cased.
        assertEquals("", TvPairingUri.code("https://app.service.example/tv#code=ab12-cd34"));
        assertTrue(TvPairingUri.isDestination("https://APP.service.example/tv"));
        for (String link : new String[] {"http://app.service.example/tv#code=AB12-CD34",
            "https://other.example/tv#code=AB12-CD34", "https://app.service.example:8443/tv#code=AB12-CD34",
            "https://app.service.example/tv?code=AB12-CD34", "https://app.service.example/tv/#code=AB12-CD34",
            "https://app.service.example/tv#" + "x".repeat(128)}) {
            // Each link differs from the accepted form in one way: plain http, another host, an
            // explicit port, a query instead of a fragment, a trailing slash, or a fragment 128
            // characters long. None may be both a destination and carry a code.
            assertFalse(link, TvPairingUri.isDestination(link) && !TvPairingUri.code(link).isEmpty());
        }
        // Without the hyphen, eight characters are not a valid code.
        assertFalse(TvPairingUri.validCode("AB12CD34"));
    }

    @Test
    public void aCancelledPairingIsToldToTheServerAndForgotten() throws Exception {
        Map<String, String> store = new HashMap<>();
        List<String> calls = new ArrayList<>();
        Api api = Api.forTests(new Api.SessionStore() {
            public String get(String key) { return store.getOrDefault(key, ""); }
            public void put(String key, String value) { store.put(key, value); }
            public void remove(String key) { store.remove(key); }
        }, INSTALLATION, new SessionCookies(), (url, body, nativeSession) -> {
            calls.add(url.substring(url.indexOf("/tv/")));
            return url.endsWith("/tv/start") ? start(body.getString("request_id")).toString() : "{}";
        });
        assertEquals("pending", api.tvPairStart("TV").getString("status"));
        assertTrue(store.containsKey("tv_pairing"));
        api.tvPairCancel();
        // Exactly these two calls, in this order: one start, one cancel.
        assertEquals(List.of("/tv/start", "/tv/cancel"), calls);
        assertEquals("new", api.tvPairingSnapshot().getString("status"));
        assertFalse(store.containsKey("tv_pairing"));

        // A recorded cancellation makes tvPairStart answer cancelled instead of pending;
        // tvPairReset clears it so the next start is pending again.
        api.requestTvPairCancel();
        assertEquals("a recorded cancellation holds back a new start", "cancelled", api.tvPairStart("TV").getString("status"));
        api.tvPairReset();
        assertEquals("pending", api.tvPairStart("TV").getString("status"));
    }
}
