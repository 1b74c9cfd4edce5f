/*
 * Keeps the app's signed-in state against one HTTPS origin: cookies plus three CSRF tokens
 * (mini-app, pay and native), stored as versioned JSON in a key-value store so they survive
 * restarts. The get and post helpers go through request, which renews the mini-app scope when
 * needed, sends through an Exchange (by default requestOnce over HttpURLConnection), and
 * afterwards drains queued revocations and TV cancellations. Email and Google logins end in
 * finishLogin, which queues the old native session for revocation and then enrolls a new one with
 * a recovery secret, so an interrupted enrollment can be resumed. A TV pairing state is persisted
 * under its own key, and a cancel marker in the store is acted on at the next poll or request. A
 * logout journal with a signed_out flag blocks session restore until a verified login clears it,
 * and identityEpoch changes whenever the identity may have changed.
 */
package com.soltatro.android;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance per process is handed out by shared(); the public entry points that change session
 * state synchronize on that instance.
 */
final class Api {
    static final String ORIGIN = "https://app.service.example";
    static final String MINI = "/api/miniapp/v1";
    static final String PAY = "/api/pay/v1";
    /**
     * NATIVE is built on PAY, so native paths also contain the pay prefix, and requestOnce's
     * raw.contains(PAY) test picks payCsrf for native POSTs unless they are revocation or TV
     * requests.
     */
    static final String NATIVE = PAY + "/native/session";

    private static Api shared;
    /**
     * Guards against re-entry: completeTvCancellation posts through request, and request would
     * otherwise call drainTvCancellation again.
     */
    private boolean drainingTvCancellation;
    /**
     * Set when a cancel is requested for a pairing whose approved native session is the current
     * one; while set, canResumeSession reports false.
     */
    private volatile boolean tvCancelledAuth;
    private volatile TvPairingState tvPairing;

    static synchronized Api shared(Context context) throws Exception {
        // The application context is kept so the singleton does not hold on to an Activity.
        if (shared == null) shared = new Api(context.getApplicationContext());
        return shared;
    }

    final Vault vault;
    private final SessionStore store;
    final String hwid;
    final SessionCookies cookies;
    /**
     * csrf is the mini-app token and payCsrf the pay token; an empty string means no token, and
     * validCsrf accepts it.
     */
    volatile String csrf = "";
    volatile String payCsrf = "";
    private volatile String nativeCsrf = "";
    private volatile String accountKey = "";
    /**
     * Request id of an in-flight native refresh, persisted so that a retry after a crash reuses
     * the same id.
     */
    private String pendingRefresh = "";
    /**
     * idempotencyUrl, idempotencyKey and expectedMutationAccount are non-empty only while
     * postIdempotent is running, and the finally block there resets them.
     */
    private String idempotencyUrl = "";
    private String idempotencyKey = "";
    private String expectedMutationAccount = "";
    /**
     * pendingEnroll and enrollmentRecovery are either both set or both empty; restoreSession
     * rejects a saved session where only one is present.
     */
    private volatile String pendingEnroll = "";
    private volatile String enrollmentRecovery = "";
    /**
     * Non-null only while drainQueue is sending one queued entry; in that window requestOnce sends
     * that entry's cookies and revocationCsrf instead of the live session's.
     */
    private SessionCookies revocationCookies;
    private String revocationCsrf = "";
    /**
     * Incremented on login, on clearing, and when a native reply names a different account;
     * postForIdentity compares it to detect an account switch.
     */
    private volatile long identityEpoch;

    /**
     * One network attempt for a URL; a null body means GET. Tests can inject a fake in place of
     * requestOnce.
     */
    interface Exchange { String send(String url, JSONObject body, boolean nativeSession)
        throws Exception; }
    interface SessionStore {
        String get(String key) throws Exception; void put(String key, String value) throws Exception;
        void remove(String key); }
    private final Exchange exchange;

    /**
     * Reuses the installation id saved in the vault, or generates and saves a random UUID on first
     * run, then restores the saved session and TV pairing. Vault failures propagate to the caller.
     */
    Api(Context context) throws Exception {
        exchange = this::requestOnce;
        vault = new Vault(context);
        store = storage(vault);
        cookies = new SessionCookies();
        String saved = vault.get("hwid");
        hwid = saved.isEmpty() ? UUID.randomUUID().toString() : saved;
        if (saved.isEmpty()) vault.put("hwid", hwid);
        restoreSession();
        restoreTvPairing();
    }

    /**
     * Unlike the production constructor, this one does not restore any saved session or pairing.
     */
    Api(Vault vault, String hwid, SessionCookies cookies, Exchange exchange) {
        this.vault = vault;
        this.hwid = hwid;
        this.cookies = cookies;
        this.exchange = exchange == null ? this::requestOnce : exchange;
        this.store = storage(vault);
    }

    /**
     * Backed directly by a SessionStore with no Vault; the restore flag chooses whether saved
     * state is loaded.
     */
    private Api(SessionStore store, String hwid, SessionCookies cookies, Exchange exchange,
        boolean restore) {
        vault = null;
        this.store = store;
        this.hwid = hwid;
        this.cookies = cookies;
        this.exchange = exchange == null ? this::requestOnce : exchange;
        if (restore) {
            restoreSession();
            restoreTvPairing();
        }
    }

    Api(Vault vault, String hwid, SessionCookies cookies) {
        this(vault, hwid, cookies, null);
    }

    /**
     * A null vault gives a null store. All persistence then becomes a no-op: persistSession
     * reports success, and restore, revocation and journal steps return early.
     */
    private static SessionStore storage(Vault vault) {
        return vault == null ? null : new SessionStore() {
            public String get(String key) throws Exception { return vault.get(key); }
            public void put(String key, String value) throws Exception { vault.put(key, value); }
            public void remove(String key) { vault.remove(key); }
        };
    }

    static Api forTests(SessionStore store, String hwid, SessionCookies cookies, Exchange exchange) {
        return new Api(store, hwid, cookies, exchange, true);
    }

    /**
     * validCsrf accepts an empty string, so the emptiness check is needed to require a real native
     * token next to the native cookie.
     */
    private boolean nativeReady() {
        return cookies.hasNativeSession() && !nativeCsrf.isEmpty() && validCsrf(nativeCsrf);
    }

    private boolean enrollmentReady() {
        // A 43-character recovery secret is the unpadded base64url form of the 32 random bytes
        // produced in finishLogin.
        return !pendingEnroll.isEmpty() && enrollmentRecovery.matches("[A-Za-z0-9_-]{43}");
    }

    /**
     * Empty counts as valid (no operation). Otherwise the value must equal UUID's own lowercase
     * rendering, so an uppercase UUID that fromString accepts is still rejected.
     */
    private static boolean validOperation(String value) {
        try {
            return value.isEmpty() || UUID.fromString(value).toString().equals(value);
        } catch (IllegalArgumentException exception) { return false; }
    }

    String accountKey() { return accountKey; }

    private static boolean validCsrf(String value) {
        return value.isEmpty() || value.matches("[A-Za-z0-9_-]{20,160}");
    }

    /**
     * Loads the saved session unless the logout journal says signed out. Any malformed or
     * inconsistent field makes clearSession discard everything rather than keep part of the state.
     */
    private void restoreSession() {
        if (store == null) return;
        try {
            String journal = store.get("api_logout");
            // optBoolean defaults to true, so a journal without a signed_out field also blocks
            // restore.
            if (!journal.isEmpty() && new JSONObject(journal).optBoolean("signed_out",
                true)) return;
            String encoded = store.get("api_session");
            if (encoded.isEmpty()) return;
            JSONObject root = new JSONObject(encoded);
            String mini = root.getString("csrf"), pay = root.getString("pay_csrf");
            String nativeToken = root.optString("native_csrf");
            String refresh = root.optString("pending_refresh");
            String account = root.optString("account_key");
            String enroll = root.optString("pending_enroll");
            String recovery = root.optString("enrollment_recovery");
            // The enroll.isEmpty() != recovery.isEmpty() check rejects a saved enrollment id
            // without its secret, or the reverse.
            if (root.getInt("version") != 1 || !validCsrf(mini)
                || !validCsrf(pay) || !validCsrf(nativeToken)
                || !validOperation(refresh)
                || !validOperation(enroll)
                || enroll.isEmpty() != recovery.isEmpty()
                || !(recovery.isEmpty() || recovery.matches("[A-Za-z0-9_-]{43}"))
                || !(account.isEmpty() || account.matches("[a-f0-9]{64}"))
                || !cookies.restore(root.getString("cookies"), !enroll.isEmpty())) {
                clearSession();
                return;
            }
            // Tokens are kept only when their scope's cookies survived restore, so a token is
            // never left without the cookie it goes with.
            if (!cookies.hasScope(MINI)) mini = "";
            if (!cookies.hasScope(PAY)) pay = "";
            if (!cookies.hasNativeSession()) nativeToken = "";
            csrf = mini;
            payCsrf = pay;
            nativeCsrf = nativeToken;
            // nativeReady() reads the restored native CSRF token
            if (!nativeReady()) refresh = "";
            // A pending refresh id is only useful while a native session can be refreshed.
            pendingRefresh = refresh;
            accountKey = account;
            pendingEnroll = enroll;
            enrollmentRecovery = recovery;
        } catch (Exception ignored) {
            clearSession();
        }
    }

    /**
     * Returns false when the store write fails; callers that need durability use
     * requirePersistence instead.
     */
    private boolean persistSession() {
        if (store == null) return true;
        try {
            store.put("api_session", obj("version", 1, "csrf", csrf,
                "pay_csrf", payCsrf, "native_csrf", nativeCsrf,
                "pending_refresh", pendingRefresh,
                "pending_enroll", pendingEnroll,
                "enrollment_recovery", enrollmentRecovery, "account_key", accountKey,
                "cookies", cookies.snapshot()).toString());
            return true;
        } catch (Exception ignored) { return false; }
    }

    /**
     * Turns a failed save into INVALID_RESPONSE. Refresh, enroll and recover call it before
     * sending, so their request ids and secrets are on disk first.
     */
    private void requirePersistence() throws UserErrors.Failure {
        if (persistSession()) return;
        throw new UserErrors.Failure(UserErrors.Kind.INVALID_RESPONSE);
    }

    boolean canResumeSession() {
        // && binds tighter than ||, so the pay scope counts only together with a well-formed,
        // non-empty pay token.
        return !tvCancelledAuth && (nativeReady() || enrollmentReady()
            || cookies.hasScope(MINI) || cookies.hasScope(PAY) && !payCsrf.isEmpty()
            && validCsrf(payCsrf));
    }

    /**
     * Makes sure a mini-app cookie and CSRF token exist. Without the cookie it falls back in order
     * to native refresh, enrollment resume, and finally the pay cabinet, which is expected to set
     * the mini-app cookie; then it fetches a fresh token from web-session.
     */
    synchronized void ensureMiniSession() throws Exception {
        boolean hadMini = cookies.hasScope(MINI);
        if (hadMini && !csrf.isEmpty() && validCsrf(csrf)) return;
        csrf = "";
        // A native refresh or enrollment resume also installs mini_csrf through adoptNativeReply,
        // so those branches return without fetching web-session.
        if (!hadMini) {
            if (nativeReady()) { refreshNativeSession(); return; }
            if (enrollmentReady()) { resumeEnrollment(); return; }
            if (!cookies.hasScope(PAY) || payCsrf.isEmpty() || !validCsrf(payCsrf)) {
                clearSession();
                throw new SessionExpired();
            }
            post(PAY + "/cabinet", obj());
            if (!cookies.hasScope(MINI)) {
                throw new UserErrors.Failure(UserErrors.Kind.INVALID_RESPONSE);
            }
        }
        // request does not run ensureMiniSession for the web-session path, which stops this call
        // from recursing back here.
        String session = get(MINI + "/web-session").optString("csrf");
        if (session.isEmpty() || !validCsrf(session)) {
            throw new UserErrors.Failure(UserErrors.Kind.INVALID_RESPONSE);
        }
        csrf = session;
        persistSession();
    }

    /**
     * Handles only a 401 from a non-native-session call to the API origin. Login endpoints, TV
     * endpoints and enroll during a pending enrollment are exempt. A 401 on a native path, or one
     * with no native fallback, ends the session; otherwise access cookies and web tokens are
     * dropped, and SessionRenewalRequired tells request to renew and retry.
     */
    synchronized void checkSessionResponse(URI uri, boolean nativeSession, int status)
        throws HttpFailure {
        if (status != 401 || nativeSession || !SessionCookies.apiOrigin(uri)) return;
        String path = uri.getPath();
        if (SessionCookies.scope(path, NATIVE + "/tv")) return;
        if (SessionCookies.scope(path, PAY) && (path.startsWith(PAY + "/email/")
            || path.startsWith(PAY + "/google/")))
            return;
        if ((PAY + "/native/session/enroll").equals(path) && enrollmentReady()) return;
        if (!SessionCookies.scope(path, MINI) && !SessionCookies.scope(path, PAY)) return;
        if (SessionCookies.scope(path, NATIVE) || (!nativeReady() && !enrollmentReady())) {
            clearSession();
            throw new SessionExpired();
        }
        cookies.clearAccess();
        csrf = "";
        payCsrf = "";
        persistSession();
        throw new SessionRenewalRequired();
    }

    /**
     * Builds the error code. Example: status 429 with body {"detail":{"code":"RATE_LIMITED"}}
     * gives code RATE_LIMITED; with body "oops" the code stays HTTP_429 unless legacyCode maps the
     * text to something non-empty.
     */
    static HttpFailure serverFailure(int status, String body, int retryAfter) {
        String code = "HTTP_" + status;
        String text = body == null ? "" : body.trim();
        // A bare uppercase body such as INVALID_CODE is used as the code directly, without JSON
        // parsing.
        if (!text.matches("[A-Z][A-Z0-9_]{2,100}")) {
            try {
                Object detail = new JSONObject(text).opt("detail");
                if (detail instanceof String) text = (String) detail;
                else if (detail instanceof JSONObject) {
                    JSONObject inner = (JSONObject) detail;
                    text = inner.optString("code");
                    if (text.isEmpty()) text = inner.optString("message");
                } else text = "";
            } catch (JSONException error) { text = ""; }
        }
        if (text.matches("[A-Z][A-Z0-9_]{2,100}")) code = text;
        else {
            text = UserErrors.legacyCode(text);
            if (!text.isEmpty()) code = text;
        }
        // retryAfter comes from requestOnce's Retry-After parsing and is passed through unchanged.
        return new HttpFailure(status, code, UserErrors.server(status, code), retryAfter);
    }

    static class HttpFailure extends SubscriptionFetch.Failure {
        HttpFailure(int status, String code, String message, int retryAfter) {
            super(status, code, message, retryAfter);
        }
    }

    /**
     * Thrown when the session cannot be recovered; state has usually been cleared by clearSession
     * before it is thrown.
     */
    static final class SessionExpired extends HttpFailure {
        SessionExpired() {
            super(401, "SESSION_EXPIRED", I18n.text(R.string.kaa_message_acc6af2a89), 0);
        }
    }

    /**
     * Signals that web access was dropped but a native session or enrollment can renew it; request
     * catches it for bodiless calls.
     */
    static final class SessionRenewalRequired extends HttpFailure {
        SessionRenewalRequired() {
            super(401, "SESSION_RENEWAL_REQUIRED",
                I18n.text(R.string.kaa_message_7a39bf2576), 0);
        }
    }

    /**
     * Uses status 409 to report that the signed-in account is not the one an operation was started
     * for.
     */
    static final class AccountChanged extends HttpFailure {
        AccountChanged() {
            super(409, "ACCOUNT_CHANGED",
                I18n.text(R.string.kaa_message_92cc3bfd2a), 0);
        }
    }

    /**
     * Arguments alternate key, value; an odd count throws ArrayIndexOutOfBoundsException when it
     * reads the missing value.
     */
    static JSONObject obj(Object... pairs) throws JSONException {
        JSONObject value = new JSONObject();
        for (int index = 0; index < pairs.length; index += 2) value.put(pairs[index].toString(), pairs[index + 1]);
        return value;
    }

    /**
     * Accepts only HTTPS links on the API host at the default port, with no user info, query or
     * fragment, and one of two token path shapes; any parse error means rejection.
     */
    static boolean subscriptionUrl(String raw) {
        try {
            URI uri = new URI(raw);
            return "https".equals(uri.getScheme()) && "app.service.example".equals(uri.getHost())
                && uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443)
                && uri.getRawQuery() == null && uri.getFragment() == null
                && (uri.getPath().matches("/sub/[A-Za-z0-9_-]{20,200}")
                || uri.getPath().matches("/invite/sub/[A-Za-z0-9_.-]{20,300}"));
        } catch (Exception exception) { return false; }
    }

    /**
     * Main entry for every get and post. It renews the mini-app session for mini-app paths, sends
     * once, retries once after a renewal for bodiless calls, then runs background drains.
     * IOExceptions become user-facing transport failures.
     */
    synchronized String request(String raw, JSONObject body, boolean nativeSession)
        throws Exception {
        try {
            URI target = URI.create(raw);
            // Checked again after ensureMiniSession, because a native refresh there can switch
            // accountKey between the two checks.
            checkMutationAccount(raw);
            if (!nativeSession && SessionCookies.apiOrigin(target)
                && SessionCookies.scope(target.getPath(), MINI)
                && !target.getPath().equals(MINI + "/web-session")) ensureMiniSession();
            checkMutationAccount(raw);
            String response;
            try {
                response = exchange.send(raw, body, nativeSession);
            } catch (SessionRenewalRequired interrupted) {
                if (body != null || nativeSession
                    || SessionCookies.scope(target.getPath(), NATIVE)) throw interrupted;
                ensureMiniSession();
                response = exchange.send(raw, null, false);
            }
            // Drains are skipped while a revocation is in flight, and the TV drain is skipped on
            // TV paths, because completeTvCancellation itself posts to a TV path.
            if (revocationCookies == null) {
                drainRevocations();
                if (!SessionCookies.scope(target.getPath(), NATIVE + "/tv"))
                    drainTvCancellation();
            }
            return response;
        } catch (HttpFailure | UserErrors.Failure expected) {
            throw expected;
        } catch (IOException exception) {
            throw UserErrors.transport(exception);
        }
    }

    /**
     * Sends one request to the fixed origin, attaching cookies and CSRF, installation and device
     * headers depending on the path kind. It then reads at most 2 MiB, updates session state from
     * the response, and turns statuses of 300 and above into HttpFailure.
     */
    private String requestOnce(String raw, JSONObject body, boolean nativeSession) throws Exception {
        URI target = URI.create(raw);
        // A prefix check on the raw string stops cookies and tokens from being sent to any other
        // origin.
        if (!raw.startsWith(ORIGIN + "/"))
            throw new UserErrors.Failure(UserErrors.Kind.INVALID_LINK);
        HttpURLConnection connection = (HttpURLConnection) target.toURL().openConnection();
        // Redirects are not followed; a 3xx therefore reaches the status >= 300 branch and becomes
        // an error.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        connection.setRequestProperty("User-Agent", "KAA-Android/1.0.3 sing-box/1.12.12");
        connection.setRequestProperty("Origin", ORIGIN);
        connection.setRequestProperty("Accept", nativeSession
            ? "application/vnd.kaa.native.v1+json, application/json, text/plain"
            : "application/json, text/plain");
        connection.setRequestProperty("Accept-Language", AppLanguage.current());
        if (nativeSession) {
            connection.setRequestProperty("X-HWID", hwid);
            connection.setRequestProperty("X-Device-OS", "Android");
            connection.setRequestProperty("X-Ver-OS", Build.VERSION.RELEASE);
            connection.setRequestProperty("X-Device-Model", Build.MANUFACTURER + " "
                + Build.MODEL);
        }
        // TV requests carry no cookies and no native CSRF. Revocation requests carry the queued
        // entry's credentials instead of the live ones.
        boolean tvRequest = SessionCookies.scope(target.getPath(), NATIVE + "/tv");
        boolean revocationRequest = revocationCookies != null
            && SessionCookies.scope(target.getPath(), NATIVE);
        if (SessionCookies.scope(target.getPath(), NATIVE)) {
            connection.setRequestProperty("X-Native-Installation", hwid);
            String token = tvRequest ? "" : revocationRequest ? revocationCsrf : nativeCsrf;
            if (!token.isEmpty()) connection.setRequestProperty("X-Native-CSRF", token);
        }
        String cookie = tvRequest ? "" : (revocationRequest ? revocationCookies : cookies).header(target);
        if (!cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
        if (body != null) {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("X-CSRF-Token", revocationRequest || tvRequest ? ""
                : raw.contains(PAY) ? payCsrf : csrf);
            // postIdempotent supplies a fixed key for its URL; any other POST gets a fresh random
            // UUID.
            connection.setRequestProperty("Idempotency-Key", operationKeyFor(raw));
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try {
            int status = connection.getResponseCode();
            // getErrorStream can return null, which leaves the body empty.
            InputStream stream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = "";
            if (stream != null) {
                try (InputStream input = stream; ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                    byte[] chunk = new byte[8192];
                    int count;
                    while ((count = input.read(chunk)) != -1) {
                        // 2 << 20 is 2,097,152 bytes; the check runs before each write, so the
                        // buffer never grows past that limit.
                        if (buffer.size() + count > (2 << 20))
                            throw new UserErrors.Failure(UserErrors.Kind.RESPONSE_TOO_LARGE);
                        buffer.write(chunk, 0, count);
                    }
                    text = buffer.toString("UTF-8");
                }
            }
            // Replies to revocations must not change the live session, so cookie updates and 401
            // handling are skipped for them.
            if (!revocationRequest) {
                checkSessionResponse(target, nativeSession, status);
                // Short-circuiting means the body is parsed as JSON only for a 200 reply on the
                // poll path.
                boolean tvApproved = status == 200 && target.getPath().equals(NATIVE + "/tv/poll") && "approved".equals(new JSONObject(text).optString("status"));
                if (tvApproved && tvCancellationRequested()) {
                    throw new HttpFailure(409, "TV_PAIRING_CANCELLED", I18n.text(R.string.kaa_message_f8dddb538e), 0);
                }
                // These replies issue a whole new native session. New cookies are first loaded
                // into a throwaway jar and checked for native, pay and mini-app scopes before the
                // live jar is touched.
                if (status == 200 && (tvApproved
                    || target.getPath().equals(NATIVE + "/refresh")
                    || target.getPath().equals(NATIVE + "/enroll")
                    || target.getPath().equals(NATIVE + "/recover"))) {
                    JSONObject reply = new JSONObject(text);
                    validateNativeReply(reply);
                    SessionCookies replacement = new SessionCookies();
                    replacement.receive(target, connection.getHeaderFields());
                    if (!replacement.hasNativeSession() || !replacement.hasScope(PAY)
                        || !replacement.hasScope(MINI))
                        throw new UserErrors.Failure(UserErrors.Kind.INVALID_RESPONSE);
                    // Snapshot of every field that the next two calls can change, so a failure
                    // leaves memory as it was before this reply.
                    String oldCookies = cookies.snapshot();
                    String oldMini = csrf;
                    String oldPay = payCsrf;
                    String oldNative = nativeCsrf;
                    String oldAccount = accountKey;
                    String oldRefresh = pendingRefresh;
                    String oldEnroll = pendingEnroll;
                    String oldRecovery = enrollmentRecovery;
                    try {
                        cookies.receive(target, connection.getHeaderFields());
                        // Callers such as refreshNativeSession adopt the same reply again; by then
                        // the account matches, so the second call only sets the same values and
                        // saves again.
                        adoptNativeReply(reply);
                    } catch (Exception interrupted) {
                        cookies.restore(oldCookies);
                        csrf = oldMini;
                        payCsrf = oldPay;
                        nativeCsrf = oldNative;
                        accountKey = oldAccount;
                        pendingRefresh = oldRefresh;
                        pendingEnroll = oldEnroll;
                        enrollmentRecovery = oldRecovery;
                        throw interrupted;
                    }
                } else {
                    // TV responses never write cookies into the live jar; TV approval goes through
                    // the branch above instead.
                    if (!tvRequest) {
                        cookies.receive(target, connection.getHeaderFields());
                        persistSession();
                    }
                }
            }
            if (status >= 300) {
                int seconds;
                // A missing, non-numeric or HTTP-date Retry-After falls back to 15 seconds.
                try { seconds = Integer.parseInt(connection.getHeaderField("Retry-After")); }
                catch (Exception ignored) { seconds = 15; }
                throw serverFailure(status, text, seconds);
            }
            return text;
        } finally {
            // disconnect runs on success and failure alike.
            connection.disconnect();
        }
    }

    /**
     * Bodies that are not JSON objects become INVALID_RESPONSE.
     */
    JSONObject get(String path) throws Exception {
        String text = request(ORIGIN + path, null, false);
        try { return new JSONObject(text); }
        catch (JSONException exception) { throw new UserErrors.Failure(UserErrors.Kind.INVALID_RESPONSE); }
    }

    JSONObject post(String path, JSONObject body) throws Exception {
        String text = request(ORIGIN + path, body, false);
        try { return new JSONObject(text); }
        catch (JSONException exception) { throw new UserErrors.Failure(UserErrors.Kind.INVALID_RESPONSE); }
    }

    /**
     * Errors are swallowed, leaving no pairing in memory. tvCancelledAuth is recomputed so a
     * cancel recorded before a restart still blocks a session approved for that pairing.
     */
    private void restoreTvPairing() {
        if (store == null) return;
        try {
            String encoded = store.get("tv_pairing");
            if (!encoded.isEmpty()) tvPairing = TvPairingState.restore(encoded, hwid);
            tvCancelledAuth = tvCancellationRequested() && tvPairing != null
                && !tvPairing.nativeHash.isEmpty()
                && tvPairing.nativeHash.equals(nativeFingerprint());
        } catch (Exception ignored) {}
    }

    /**
     * Writes the store before updating memory, so a failed write leaves the old pairing active.
     */
    private void saveTvPairing(TvPairingState state) throws Exception {
        if (store == null) throw new UserErrors.Failure(UserErrors.Kind.INVALID_RESPONSE);
        store.put("tv_pairing", state.json().toString());
        tvPairing = state;
    }

    /**
     * SHA-256 of the cookie header sent to native paths, as 64 hex characters. It ties a pairing
     * to the exact native session it approved.
     */
    private String nativeFingerprint() throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
            .digest(cookies.header(URI.create(ORIGIN + NATIVE)).getBytes(StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder();
        for (byte value : digest) {
            result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return result.toString();
    }

    /**
     * The marker is either "all" or a specific pairing's request id; a stale id from an earlier
     * pairing does not match the current one.
     */
    private boolean tvCancellationRequested() throws Exception {
        if (store == null) return false;
        String request = store.get("tv_pair_cancel");
        TvPairingState pairing = tvPairing;
        return "all".equals(request) || pairing != null && pairing.request.equals(request);
    }

    boolean tvPairCancellationPending() throws Exception { return tvCancellationRequested(); }

    JSONObject tvPairingSnapshot() throws Exception {
        TvPairingState pairing = tvPairing;
        if (pairing == null) return obj("status", "new");
        return pairing.publicState(System.currentTimeMillis());
    }

    /**
     * Records the cancel first; if the pairing's approved session is the current one, it also
     * blocks resume until completeTvCancellation clears it.
     */
    void requestTvPairCancel() throws Exception {
        if (store == null) throw new UserErrors.Failure(UserErrors.Kind.INVALID_RESPONSE);
        TvPairingState pairing = tvPairing;
        store.put("tv_pair_cancel", pairing == null ? "all" : pairing.request);
        if (pairing != null && !pairing.nativeHash.isEmpty()
            && pairing.nativeHash.equals(nativeFingerprint())) tvCancelledAuth = true;
    }

    /**
     * Creates and saves a pairing if none exists and only contacts the server while the pairing is
     * pending and not expired. The cancel marker is checked again after the network call, since a
     * cancel can arrive meanwhile.
     */
    synchronized JSONObject tvPairStart(String deviceName) throws Exception {
        if (tvCancellationRequested()) return obj("status", "cancelled");
        TvPairingState pairing = tvPairing;
        if (pairing == null) {
            pairing = TvPairingState.create(hwid, deviceName);
            saveTvPairing(pairing);
        }
        if (!"pending".equals(pairing.phase) || pairing.expired(System.currentTimeMillis())) {
            return pairing.publicState(System.currentTimeMillis());
        }
        JSONObject reply = post(NATIVE + "/tv/start", pairing.body());
        if (tvCancellationRequested()) { completeTvCancellation(true); return obj("status", "cancelled"); }
        // Works on a copy through a JSON round trip so the saved pairing is replaced only after
        // started() succeeds.
        TvPairingState next = TvPairingState.restore(pairing.json().toString(), hwid);
        next.started(reply, System.currentTimeMillis());
        saveTvPairing(next);
        return next.publicState(System.currentTimeMillis());
    }

    /**
     * Polls a pending pairing and accepts only the four known statuses. On approval it adopts the
     * native session, clears the signed-out flag and records that session's fingerprint.
     */
    synchronized JSONObject tvPairPoll() throws Exception {
        if (tvCancellationRequested()) { completeTvCancellation(true); return obj("status", "cancelled"); }
        TvPairingState pairing = tvPairing;
        if (pairing == null) return obj("status", "new");
        if (!"pending".equals(pairing.phase) || pairing.expired(System.currentTimeMillis())) {
            return pairing.publicState(System.currentTimeMillis());
        }
        JSONObject reply = post(NATIVE + "/tv/poll", pairing.pollBody());
        String phase = reply.optString("status");
        if (!Arrays.asList("pending", "approved", "denied", "expired").contains(phase)) {
            throw new UserErrors.Failure(UserErrors.Kind.INVALID_RESPONSE);
        }
        TvPairingState next = TvPairingState.restore(pairing.json().toString(), hwid);
        if ("approved".equals(phase)) {
            // requestOnce already installed the approved session's cookies; this repeats the token
            // adoption and saves again.
            adoptNativeReply(reply);
            acceptVerifiedLogin();
            next.nativeHash = nativeFingerprint();
        }
        next.phase = phase;
        saveTvPairing(next);
        // Checked after saving, so a cancel that raced with the poll still destroys the newly
        // approved session.
        if (tvCancellationRequested()) { completeTvCancellation(true); return obj("status", "cancelled"); }
        return next.publicState(System.currentTimeMillis());
    }

    /**
     * Finishes pairing only after approval with a usable native session; the session stays and
     * only the pairing record is dropped.
     */
    void tvPairAccept() throws Exception {
        if (tvCancellationRequested()) {
            throw new HttpFailure(409, "TV_PAIRING_CANCELLED", I18n.text(R.string.kaa_message_f8dddb538e), 0);
        }
        if (tvPairing == null || !"approved".equals(tvPairing.phase) || !nativeReady()) {
            throw new UserErrors.Failure(UserErrors.Kind.INVALID_RESPONSE);
        }
        store.remove("tv_pairing");
        tvPairing = null;
        tvCancelledAuth = false;
    }

    /**
     * Records a cancel, then carries it out at once, clearing the session when it came from this
     * pairing.
     */
    synchronized void tvPairCancel() throws Exception { requestTvPairCancel(); completeTvCancellation(true); }

    synchronized void tvPairReset() throws Exception {
        // With no pairing there is nothing to cancel, so only a leftover cancel marker is removed.
        if (tvPairing != null) { requestTvPairCancel(); completeTvCancellation(true); } else if (store != null) { store.remove("tv_pair_cancel"); }
    }

    /**
     * The local session is cleared before the server call, so a failed cancel post still leaves no
     * usable authority. If the post throws, the pairing and marker stay for a later drain to
     * retry.
     */
    private void completeTvCancellation(boolean destroyAuthority) throws Exception {
        TvPairingState pairing = tvPairing;
        if (pairing == null) {
            if (store != null) store.remove("tv_pair_cancel");
            return;
        }
        boolean boundToAccount = !pairing.nativeHash.isEmpty()
            && pairing.nativeHash.equals(nativeFingerprint());
        if (destroyAuthority && boundToAccount) {
            clearSession();
            tvCancelledAuth = false;
        }
        post(NATIVE + "/tv/cancel", pairing.pollBody());
        store.remove("tv_pairing");
        tvPairing = null;
        store.remove("tv_pair_cancel");
    }

    /**
     * Runs after ordinary requests with destroyAuthority false; failures are ignored and retried
     * on a later request.
     */
    private void drainTvCancellation() {
        if (drainingTvCancellation || store == null) return;
        drainingTvCancellation = true;
        try {
            if (tvCancellationRequested()) completeTvCancellation(false);
        } catch (Exception ignored) {}
        finally { drainingTvCancellation = false; }
    }

    /**
     * Verifies the emailed code and hands the reply to finishLogin.
     */
    synchronized void login(String challenge, String code) throws Exception {
        finishLogin(post(PAY + "/email/verify", obj("challenge_id", challenge, "code", code)));
    }

    /**
     * Starts a fresh identity: it queues the old native session for revocation, wipes native and
     * mini-app state, keeps the new pay token, and enrolls a native session. If enrollment is
     * unavailable, it falls back to a web session obtained through the pay cabinet.
     */
    synchronized void finishLogin(JSONObject verified) throws Exception {
        identityEpoch++;
        // Must run before the fields below are cleared, because pendingRevocations reads the
        // current native session and pending enrollment.
        queueNativeRevocation();
        cookies.clearNativeSession();
        cookies.clearMiniSession();
        nativeCsrf = "";
        pendingRefresh = "";
        accountKey = "";
        payCsrf = verified.getString("csrf");
        csrf = "";
        tvCancelledAuth = false;
        pendingEnroll = UUID.randomUUID().toString();
        // 32 random bytes encode to 43 base64url characters without padding, which enrollmentReady
        // and restoreSession expect.
        byte[] recovery = new byte[32];
        new SecureRandom().nextBytes(recovery);
        enrollmentRecovery = Base64.getUrlEncoder().withoutPadding().encodeToString(recovery);
        // The enrollment id and secret are saved before the network call, so a crash
        // mid-enrollment can be resumed through the recover endpoint.
        requirePersistence();
        acceptVerifiedLogin();
        try {
            enrollNativeSession();
            return;
        } catch (SessionExpired expired) {
            throw expired;
        } catch (HttpFailure failure) {
            // A 401 from enroll means the pay session no longer authorizes it; resumeEnrollment
            // tries recover with the saved secret.
            if (failure.status == 401) { resumeEnrollment(); return; }
            // These statuses mean native sessions are not offered, so the pending enrollment is
            // dropped and the web session is used.
            if (failure.status == 404 || failure.status == 501
                || failure.status == 503
                && "NATIVE_SESSIONS_DISABLED".equals(failure.code)) {
                pendingEnroll = "";
                enrollmentRecovery = "";
                requirePersistence();
            } else if (failure.status >= 500) {
                // Other server errors keep the pending enrollment and fall back to the web session.
            } else throw failure;
        } catch (IOException ignored) {
            // Network failures keep the pending enrollment and fall back to the web session.
        }
        // Fallback web login: the cabinet call is expected to set the mini-app cookie, and
        // web-session then supplies its token.
        post(PAY + "/cabinet", obj());
        csrf = get(MINI + "/web-session").getString("csrf");
        requirePersistence();
    }

    /**
     * Clears signed_out in an existing journal while keeping its queued revocations, so the next
     * restore accepts the session.
     */
    private void acceptVerifiedLogin() throws Exception {
        if (store == null) return;
        String journal = store.get("api_logout");
        if (journal.isEmpty()) return;
        JSONObject value = new JSONObject(journal);
        value.put("signed_out", false);
        store.put("api_logout", value.toString());
    }

    private void enrollNativeSession() throws Exception {
        adoptNativeReply(post(NATIVE + "/enroll", obj("request_id", pendingEnroll,
            "recovery_secret", enrollmentRecovery,
            "device_name", Build.MANUFACTURER + " " + Build.MODEL,
            "platform", "Android", "app_version", "1.0.3")));
    }

    /**
     * Completes an interrupted enrollment through recover. Only NATIVE_ENROLLMENT_NOT_FOUND leads
     * to a new enroll, and that needs a valid pay session.
     */
    private void resumeEnrollment() throws Exception {
        if (!enrollmentReady()) { clearSession(); throw new SessionExpired(); }
        requirePersistence();
        try {
            adoptNativeReply(post(NATIVE + "/recover", obj("request_id", pendingEnroll,
                "recovery_secret", enrollmentRecovery)));
        } catch (HttpFailure failure) {
            if (failure.status != 404 || !"NATIVE_ENROLLMENT_NOT_FOUND".equals(failure.code)) {
                throw failure;
            }
            if (!cookies.hasScope(PAY) || payCsrf.isEmpty() || !validCsrf(payCsrf)) {
                clearSession();
                throw new SessionExpired();
            }
            enrollNativeSession();
        }
    }

    /**
     * A 404 is reported as Google sign-in being unavailable rather than as a server error.
     */
    JSONObject googleStart() throws Exception {
        try { return post(PAY + "/google/start", obj()); }
        catch (HttpFailure failure) {
            if (failure.status == 404) throw new UserErrors.Failure(UserErrors.Kind.GOOGLE_UNAVAILABLE);
            throw failure;
        }
    }

    synchronized JSONObject googleLogin(String challenge, String token) throws Exception {
        JSONObject reply = post(PAY + "/google/verify", obj("challenge", challenge, "id_token", token));
        // Only an approved reply starts a session; other replies go back to the caller unchanged.
        if (reply.optBoolean("approved")) finishLogin(reply);
        return reply;
    }

    synchronized void googleEmailLogin(String proof, String challenge, String code) throws Exception {
        finishLogin(post(PAY + "/google/email/verify",
            obj("proof", proof, "challenge_id", challenge, "code", code)));
    }

    String subscription(String raw) throws Exception {
        if (!subscriptionUrl(raw)) throw new UserErrors.Failure(UserErrors.Kind.INVALID_LINK);
        return subscription(raw, () -> { });
    }

    /**
     * Fetched with native-session headers through SubscriptionFetch.load, which receives
     * Thread::sleep as its wait function and the caller's refresh callback.
     */
    String subscription(String raw, Runnable refresh) throws Exception {
        if (!subscriptionUrl(raw)) throw new UserErrors.Failure(UserErrors.Kind.INVALID_LINK);
        return SubscriptionFetch.load(() -> request(raw, null, true), Thread::sleep, refresh);
    }

    String subscriptionForAccount(String raw, String requestedAccount) throws Exception {
        return subscriptionForAccount(raw, requestedAccount, () -> { });
    }

    String subscriptionForAccount(String raw, String requestedAccount, Runnable refresh)
        throws Exception {
        if (!subscriptionUrl(raw)) throw new UserErrors.Failure(UserErrors.Kind.INVALID_LINK);
        return SubscriptionFetch.load(() -> subscriptionAttemptForAccount(raw, requestedAccount),
            Thread::sleep, refresh);
    }

    /**
     * Checked on each attempt under the lock, so no attempt is sent after the account has switched
     * from the one requested.
     */
    private synchronized String subscriptionAttemptForAccount(String raw,
        String requestedAccount) throws Exception {
        if (requestedAccount == null || !requestedAccount.equals(accountKey)) {
            throw new AccountChanged();
        }
        return request(raw, null, true);
    }

    /**
     * Every session-issuing reply needs all three tokens in valid form and a 64-hex-digit account
     * key.
     */
    private static void validateNativeReply(JSONObject reply) throws Exception {
        for (String field : new String[]{"csrf", "mini_csrf", "native_csrf"}) {
            if (reply.optString(field).isEmpty() || !validCsrf(reply.optString(field))) {
                throw new UserErrors.Failure(UserErrors.Kind.INVALID_RESPONSE);
            }
        }
        if (!reply.optString("account_key").matches("[a-f0-9]{64}")) {
            throw new UserErrors.Failure(UserErrors.Kind.INVALID_RESPONSE);
        }
    }

    /**
     * Installs the tokens from a validated reply and clears refresh and enrollment state. It also
     * bumps identityEpoch when a different account replaces a known one, and fails if saving
     * fails.
     */
    private void adoptNativeReply(JSONObject reply) throws Exception {
        validateNativeReply(reply);
        if (!cookies.hasNativeSession()) {
            throw new UserErrors.Failure(UserErrors.Kind.INVALID_RESPONSE);
        }
        if (!accountKey.isEmpty() && !accountKey.equals(reply.getString("account_key"))) identityEpoch++;
        payCsrf = reply.getString("csrf");
        csrf = reply.getString("mini_csrf");
        nativeCsrf = reply.getString("native_csrf");
        accountKey = reply.getString("account_key");
        pendingRefresh = "";
        pendingEnroll = "";
        enrollmentRecovery = "";
        requirePersistence();
    }

    /**
     * A refresh id is created once and saved before sending, so a retried refresh reuses it
     * instead of starting a second refresh.
     */
    private void refreshNativeSession() throws Exception {
        if (!nativeReady()) { clearSession(); throw new SessionExpired(); }
        if (pendingRefresh.isEmpty()) pendingRefresh = UUID.randomUUID().toString();
        requirePersistence();
        adoptNativeReply(post(NATIVE + "/refresh", obj("request_id", pendingRefresh)));
    }

    synchronized void clearAccountLogin() {
        clearSession();
        tvCancelledAuth = false;
    }

    long identityEpoch() { return identityEpoch; }

    /**
     * The epoch is checked again after ensureMiniSession because a native refresh there can switch
     * accounts. The current accountKey then binds the mutation.
     */
    synchronized JSONObject postForIdentity(String path, JSONObject body, long expectedEpoch)
        throws Exception {
        if (identityEpoch != expectedEpoch) throw new AccountChanged();
        ensureMiniSession();
        if (identityEpoch != expectedEpoch) throw new AccountChanged();
        return postIdempotent(path, body, UUID.randomUUID().toString(),
            accountKey.isEmpty() ? null : accountKey);
    }

    /**
     * Only the URL registered by postIdempotent reuses its key; other calls get a fresh UUID.
     */
    String operationKeyFor(String raw) {
        return raw.equals(idempotencyUrl) ? idempotencyKey : UUID.randomUUID().toString();
    }

    /**
     * Runs only for the URL of the current idempotent mutation, and fails when accountKey no
     * longer matches the account it was started for.
     */
    private void checkMutationAccount(String raw) throws AccountChanged {
        if (raw.equals(idempotencyUrl) && !expectedMutationAccount.isEmpty()
            && !expectedMutationAccount.equals(accountKey)) throw new AccountChanged();
    }

    synchronized JSONObject postIdempotent(String path, JSONObject body, String operationId)
        throws Exception { return postIdempotent(path, body, operationId, null); }

    /**
     * The operation id must be a canonical lowercase UUID. A non-null but empty expected account
     * is treated as a mismatch.
     */
    synchronized JSONObject postIdempotent(String path, JSONObject body, String operationId,
        String expectedAccount) throws Exception {
        if (!UUID.fromString(operationId).toString().equals(operationId)) {
            throw new IllegalArgumentException("Invalid operation ID");
        }
        if (expectedAccount != null
            && (expectedAccount.isEmpty() || !expectedAccount.equals(accountKey))) {
            throw new AccountChanged();
        }
        idempotencyUrl = ORIGIN + path;
        idempotencyKey = operationId;
        expectedMutationAccount = expectedAccount == null ? "" : expectedAccount;
        try { return post(path, body); }
        finally { idempotencyUrl = ""; idempotencyKey = ""; expectedMutationAccount = ""; }
    }

    /**
     * Combines revocations already saved with the current native session and the pending
     * enrollment, so both can be revoked on the server later.
     */
    private JSONArray pendingRevocations() throws Exception {
        JSONArray values = new JSONArray();
        if (store == null) return values;
        String current = store.get("api_revocations");
        if (!current.isEmpty()) {
            JSONArray saved = new JSONArray(current);
            for (int index = 0; index < saved.length(); index++) values.put(saved.get(index));
        }
        if (nativeReady()) values.put(obj("cookies", cookies.snapshot(), "csrf", nativeCsrf));
        if (enrollmentReady()) values.put(obj("request_id", pendingEnroll,
            "recovery_secret", enrollmentRecovery));
        return values;
    }

    private void queueNativeRevocation() throws Exception {
        if (store == null) return;
        JSONArray values = pendingRevocations();
        if (values.length() > 0) store.put("api_revocations", values.toString());
    }

    /**
     * Tries each queued entry with its own credentials. Malformed entries are dropped, a 401
     * counts as already revoked, other HTTP errors stay queued, and a transport error stops the
     * pass with the rest kept in order.
     */
    private JSONArray drainQueue(JSONArray input) throws Exception {
        JSONArray remaining = new JSONArray();
        for (int index = 0; index < input.length(); index++) {
            JSONObject entry = input.getJSONObject(index);
            SessionCookies entryCookies = new SessionCookies();
            String path;
            JSONObject body;
            if (entry.has("request_id")) {
                String operation = entry.optString("request_id"),
                    recovery = entry.optString("recovery_secret");
                if (operation.isEmpty() || !validOperation(operation)
                    || !recovery.matches("[A-Za-z0-9_-]{43}")) continue;
                // Enrollment entries need no cookies or CSRF; the request id and recovery secret
                // prove ownership.
                path = "/cancel-enrollment";
                body = obj("request_id", operation, "recovery_secret", recovery);
                revocationCsrf = "";
            } else {
                if (!entryCookies.restore(entry.optString("cookies")) || !entryCookies.hasNativeSession()
                    || entry.optString("csrf").isEmpty() || !validCsrf(entry.optString("csrf"))) {
                    continue;
                }
                path = "/logout"; body = obj(); revocationCsrf = entry.getString("csrf");
            }
            revocationCookies = entryCookies;
            try {
                // Sent through exchange directly, so none of request's renewal, 401 handling or
                // drains run; revocationCookies makes requestOnce use this entry's credentials.
                exchange.send(ORIGIN + NATIVE + path, body, false);
            } catch (HttpFailure failure) {
                if (failure.status != 401) remaining.put(entry);
            } catch (Exception ignored) {
                remaining.put(entry);
                for (int next = index + 1; next < input.length(); next++) remaining.put(input.get(next));
                return remaining;
            } finally {
                revocationCookies = null;
                revocationCsrf = "";
            }
        }
        return remaining;
    }

    /**
     * Works through the standalone queue first, then the list inside the logout journal, writing
     * back what is left; errors leave both for a later request.
     */
    private void drainRevocations() {
        if (store == null || revocationCookies != null) return;
        try {
            String current = store.get("api_revocations");
            if (!current.isEmpty()) {
                JSONArray remaining = drainQueue(new JSONArray(current));
                if (remaining.length() == 0) store.remove("api_revocations");
                else store.put("api_revocations", remaining.toString());
            }
            String journal = store.get("api_logout");
            if (!journal.isEmpty()) {
                JSONObject value = new JSONObject(journal);
                JSONArray remaining = drainQueue(value.optJSONArray("revocations") == null
                    ? new JSONArray() : value.getJSONArray("revocations"));
                value.put("revocations", remaining);
                store.put("api_logout", value.toString());
            }
        } catch (Exception ignored) {
        } finally {
            revocationCookies = null;
            revocationCsrf = "";
        }
    }

    /**
     * Bumps the epoch so identity-bound callers see the change, then empties every in-memory
     * credential.
     */
    private void clearMemory() {
        identityEpoch++;
        cookies.clear();
        csrf = "";
        payCsrf = "";
        nativeCsrf = "";
        pendingRefresh = "";
        pendingEnroll = "";
        enrollmentRecovery = "";
        accountKey = "";
    }

    /**
     * Marks the journal signed out while keeping its revocation list, then deletes the saved
     * session; store errors are ignored so clearing itself does not fail.
     */
    private synchronized void clearSession() {
        clearMemory();
        if (store == null) return;
        try {
            String journal = store.get("api_logout");
            JSONObject value = journal.isEmpty() ? obj("version", 1, "revocations",
                new JSONArray()) : new JSONObject(journal);
            value.put("signed_out", true);
            store.put("api_logout", value.toString());
        } catch (Exception ignored) {}
        try { store.remove("api_session"); } catch (Exception ignored) {}
    }

    /**
     * Queues every revocable credential into the journal first, so the server-side logout survives
     * a crash or network failure. It then wipes local state and tries the revocations and any
     * pending TV cancel at once.
     */
    synchronized void logout() throws Exception {
        if (store == null) { clearMemory(); return; }
        JSONArray revocations = pendingRevocations();
        String journal = store.get("api_logout");
        if (!journal.isEmpty()) {
            JSONArray saved = new JSONObject(journal).optJSONArray("revocations");
            if (saved != null) for (int index = 0; index < saved.length(); index++) revocations.put(saved.get(index));
        }
        store.put("api_logout", obj("version", 1, "signed_out", true,
            "revocations", revocations).toString());
        // The cancel marker is written before clearMemory changes the cookie fingerprint used to
        // tie the pairing to this session.
        if (tvPairing != null) requestTvPairCancel();
        clearMemory();
        try { store.remove("api_session"); } catch (Exception ignored) {}
        try { store.remove("api_revocations"); } catch (Exception ignored) {}
        drainRevocations();
        drainTvCancellation();
    }
}
