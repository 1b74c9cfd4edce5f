/*
 * Tests the session cookie jar and the saved-session rules of Api with a controllable clock. It
 * checks which Set-Cookie headers are accepted and for which scope, and what form the native
 * session cookie must take. It also checks when a stored session is restored or dropped, and how a
 * 401 is handled depending on whether a native session can renew it.
 */
package com.soltatro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {
    static final String PAY_URL = "https://app.service.example/api/pay/v1/email/verify";
    static final String NATIVE_URL = "https://app.service.example/api/pay/v1/native/session/enroll";
    static final String VALUE = "abcdefghijklmnopqrstuvwxyz012345";
    static final String NATIVE_VALUE = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFG";
    /**
     * This is the test clock in milliseconds; the jars read this field through a lambda on every
     * call, so changing it moves time for them.
     */
    long now = 1_000_000L;

    /**
     * Builds response headers with a single Set-Cookie entry that holds every given line.
     */
    static Map<String, List<String>> cookies(String... lines) {
        return Collections.singletonMap("Set-Cookie", Arrays.asList(lines));
    }

    @Test
    public void cookiesAreTakenOnlyFromTheApiHostWithTheirOwnScope() {
        SessionCookies jar = new SessionCookies(() -> now);
        // A well-formed cookie from another host is ignored.
        jar.receive(URI.create("https://other.example/api/pay/v1/x"),
            cookies("__Secure-kaa_checkout=" + VALUE + "; Path=/api/pay/v1; Max-Age=60; Secure"));
        // Each of these four lines breaks one rule: the first lacks Secure, the second has a wider
        // path, the third has a short value, and the fourth sets a Domain. None of them grants the
        // pay scope.
        jar.receive(URI.create(PAY_URL), cookies(
            "__Secure-kaa_checkout=" + VALUE + "; Path=/api/pay/v1; Max-Age=60",
            "__Secure-kaa_checkout=" + VALUE + "; Path=/api; Max-Age=60; Secure",
            "__Secure-kaa_checkout=short; Path=/api/pay/v1; Max-Age=60; Secure",
            "__Secure-kaa_checkout=" + VALUE + "; Path=/api/pay/v1; Domain=evil.example; Max-Age=60; Secure"));
        assertFalse(jar.hasScope(SessionCookies.PAY));
        jar.receive(URI.create(PAY_URL), cookies(
            "__Secure-kaa_checkout=" + VALUE + "; Path=/api/pay/v1; Max-Age=60; Secure"));
        assertTrue(jar.hasScope(SessionCookies.PAY));
        assertFalse(jar.hasScope(SessionCookies.MINI));
        // Max-Age=60 means 60 000 ms, so the cookie has expired once the clock reaches that
        // offset.
        now += 60_000;
        assertFalse(jar.hasScope(SessionCookies.PAY));
    }

    @Test
    public void theNativeCookieComesOnlyAsAnHttpOnlySessionCookieOfTheNativePath() {
        SessionCookies jar = new SessionCookies(() -> now);
        String cookie = "__Secure-kaa_native=" + NATIVE_VALUE + "; Path=/api/pay/v1/native/session; Secure";
        // The native cookie is ignored when it comes from the pay URL, when it lacks HttpOnly, or
        // when it carries a Max-Age; only an HttpOnly session cookie from the native path counts.
        jar.receive(URI.create(PAY_URL), cookies(cookie + "; HttpOnly"));
        jar.receive(URI.create(NATIVE_URL), cookies(cookie, cookie + "; HttpOnly; Max-Age=60"));
        assertFalse(jar.hasNativeSession());
        jar.receive(URI.create(NATIVE_URL), cookies(cookie + "; HttpOnly",
            "vpn_miniapp_session=" + VALUE + "; Path=/api/miniapp/v1; Max-Age=60; Secure"));
        assertTrue(jar.hasNativeSession());
        // Moving the clock back one millisecond drops the cookies that carry an expiry, but the
        // native session cookie has none and stays.
        now -= 1;
        assertFalse("a clock gone back drops the account cookies", jar.hasScope(SessionCookies.MINI));
        assertTrue(jar.hasNativeSession());
        // A Max-Age of 0 removes the native session cookie.
        jar.receive(URI.create(NATIVE_URL), cookies(cookie + "; HttpOnly; Max-Age=0"));
        assertFalse(jar.hasNativeSession());
    }

    /** A store holding one saved session, as Api writes it. */
    Map<String, String> saved(String accountKey, boolean withNative) throws Exception {
        SessionCookies jar = new SessionCookies(() -> now);
        jar.receive(URI.create(PAY_URL), cookies(
            "vpn_miniapp_session=" + VALUE + "; Path=/api/miniapp/v1; Max-Age=600; Secure"));
        if (withNative) jar.receive(URI.create(NATIVE_URL), cookies(
            "__Secure-kaa_native=" + NATIVE_VALUE + "; Path=/api/pay/v1/native/session; Secure; HttpOnly"));
        Map<String, String> store = new HashMap<>();
        // The record is version 1 with its csrf values, the account key and the jar snapshot;
        // native_csrf is empty when no native session was set.
        store.put("api_session", Api.obj("version", 1, "csrf", VALUE, "pay_csrf", VALUE,
            "native_csrf", withNative ? VALUE : "", "account_key", accountKey,
            "cookies", jar.snapshot()).toString());
        return store;
    }

    /**
     * Builds an Api over the map-backed store with a fresh jar on the same clock and a transport
     * that always answers "{}".
     */
    Api restore(Map<String, String> store) {
        return Api.forTests(new Api.SessionStore() {
            public String get(String key) { return store.getOrDefault(key, ""); }
            public void put(String key, String value) { store.put(key, value); }
            public void remove(String key) { store.remove(key); }
        }, "hwid", new SessionCookies(() -> now), (url, body, nativeSession) -> "{}");
    }

    @Test
    public void aSavedSessionIsRestoredWholeOrNotAtAll() throws Exception {
        // A valid account key is 64 lowercase hex characters; with "not-a-key" the whole record is
        // refused and removed from the store.
        String key = "ab".repeat(32);
        assertTrue(restore(saved(key, true)).canResumeSession());
        Map<String, String> malformed = saved("not-a-key", true);
        assertFalse(restore(malformed).canResumeSession());
        assertFalse("a bad session is dropped", malformed.containsKey("api_session"));
        Map<String, String> signedOut = saved(key, true);
        // A sign-out marker stored next to an otherwise valid session blocks resuming it.
        signedOut.put("api_logout", new JSONObject().put("signed_out", true).toString());
        assertFalse(restore(signedOut).canResumeSession());
    }

    @Test
    public void a401EndsTheSessionUnlessANativeSessionCanRenewIt() throws Exception {
        URI mini = URI.create("https://app.service.example/api/miniapp/v1/dashboard");
        Api webOnly = restore(saved("ab".repeat(32), false));
        // A 401 from the pay sign-in path counts as a plain refusal. From the miniapp path, a
        // session with no native cookie throws SessionExpired and cannot be resumed.
        webOnly.checkSessionResponse(URI.create(PAY_URL), false, 401);
        assertTrue("sign-in pages answer 401 as a plain refusal", webOnly.canResumeSession());
        assertThrows(Api.SessionExpired.class, () -> webOnly.checkSessionResponse(mini, false, 401));
        assertFalse(webOnly.canResumeSession());

        Api renewable = restore(saved("ab".repeat(32), true));
        // With a native session, the same 401 throws SessionRenewalRequired instead; the miniapp
        // cookies and csrf are cleared, but the session can still be resumed through renewal.
        assertThrows(Api.SessionRenewalRequired.class, () -> renewable.checkSessionResponse(mini, false, 401));
        assertFalse(renewable.cookies.hasScope(SessionCookies.MINI));
        assertTrue(renewable.canResumeSession());
        assertEquals("", renewable.csrf);
    }
}
