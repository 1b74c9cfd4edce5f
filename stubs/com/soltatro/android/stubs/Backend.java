package com.soltatro.android.stubs;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the KAA backend, which can't be had here: an HTTPS server on 127.0.0.1:443 that
 * answers the requests of ../shared/API.md for https://app.service.example (the test JVM's hosts
 * file maps the name here and trusts the certificate the build makes). It keeps real state in
 * memory: accounts, one-time codes, sessions and their CSRF tokens, native sessions, devices,
 * subscriptions, trials, referral points, quotes and TV requests. What only a person or a payment
 * does (a paid subscription, points, the Telegram bot's confirmation) is set by the static calls
 * below, never by default.
 */
public final class Backend {
    static final String PAY = "/api/pay/v1", MINI = "/api/miniapp/v1", NATIVE = PAY + "/native/session";
    static final String ORIGIN = "https://app.service.example";
    static final String CHECKOUT = "__Secure-kaa_checkout", WEB = "vpn_miniapp_session";
    static final String NATIVE_COOKIE = "__Secure-kaa_native";
    static final String GOOGLE_CLIENT = "kaa-android.apps.example";
    static final long MINUTE = 60_000L, DAY = 24 * 60 * MINUTE;
    static final long TRIAL_BYTES = 1L << 30;
    static final int REWARD = 100, DAY_COST = 10, DEVICE_LIMIT = 3;
    static final List<String> LOCALES = Arrays.asList(
        "ru", "en", "es", "pt", "fr", "de", "zh-Hans", "hi", "ar", "id", "uk", "kk", "uz", "ky", "tg");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final byte[] GOOGLE_KEY = bytes(32);
    private static HttpsServer server;
    private static State state = new State();

    private Backend() {}

    // Accounts and what belongs to them.

    static final class Account {
        final String id = token(12), email, key = hex(digest(token(32)));
        final String referral = token(16);
        long paidUntil, points;
        int deviceLimit = DEVICE_LIMIT;
        boolean google, telegram, botConfirmed;
        String telegramToken = "", locale = "ru";
        boolean explicitLocale;
        Trial trial;
        final List<Device> devices = new ArrayList<>();
        final List<JSONObject> friends = new ArrayList<>(), history = new ArrayList<>();
        Account(String email) { this.email = email; }
        boolean entitled(long now) { return paidUntil > now; }
    }

    static final class Trial {
        final Subscription subscription;
        long firstUse, usedBytes;
        Trial(Subscription subscription) { this.subscription = subscription; }
        String state(long now) {
            if (firstUse > 0 && now >= firstUse + DAY) return "expired";
            return usedBytes >= TRIAL_BYTES ? "exhausted" : "active";
        }
    }

    static final class Subscription {
        final String token = token(32);
        final Account account;
        final boolean trial;
        final long readyAt;
        String hwid = "";
        Subscription(Account account, boolean trial, long now) {
            this.account = account; this.trial = trial; readyAt = now + 1000;
        }
        String url() { return ORIGIN + "/sub/" + token; }
    }

    static final class Device {
        final String id = UUID.randomUUID().toString(), name;
        final Subscription subscription;
        Device(String name, Subscription subscription) { this.name = name; this.subscription = subscription; }
    }

    static final class Claim {
        final String token = token(24), name, hwid;
        final Account account;
        final long created;
        Device device;
        Claim(Account account, String name, String hwid, long created) {
            this.account = account; this.name = name; this.hwid = hwid; this.created = created;
        }
    }

    static final class Session {
        final String value, csrf = token(32);
        final Account account;
        final String origin; // the native session it was issued under, or ""
        Session(Account account, int length, String origin) {
            this.account = account; value = token(length); this.origin = origin;
        }
    }

    static final class Enrollment {
        final String request, secret;
        final Account account;
        Session nativeSession;
        Enrollment(String request, String secret, Account account) {
            this.request = request; this.secret = secret; this.account = account;
        }
    }

    static final class Challenge {
        final String id = token(24), email, code = String.format("%06d", RANDOM.nextInt(1_000_000));
        final long expires;
        int attempts;
        boolean used;
        Challenge(String email, long now) { this.email = email; expires = now + 10 * MINUTE; }
    }

    static final class Quote {
        final String id;
        final Account account;
        final int days;
        final long cost, balance, paidUntil, expires;
        Quote(Account account, int days, long now) {
            this.account = account; this.days = days;
            String token = token(16);
            id = token + "." + hex(digest(token + account.key + days));
            cost = (long) days * DAY_COST; balance = account.points; paidUntil = account.paidUntil;
            expires = now + 2 * MINUTE;
        }
    }

    static final class TvRequest {
        final String installation, request, secret, device, code;
        final long expires;
        String status = "pending";
        Account approvedBy;
        TvRequest(String installation, String request, String secret, String device, String code, long now) {
            this.installation = installation; this.request = request; this.secret = secret;
            this.device = device; this.code = code; expires = now + 10 * MINUTE;
        }
    }

    static final class State {
        long offset;
        boolean googleEnabled = true;
        final Map<String, Account> accounts = new LinkedHashMap<>();
        final Map<String, Challenge> challenges = new HashMap<>();
        final Map<String, String[]> googleChallenges = new HashMap<>();
        final Map<String, Object[]> proofs = new HashMap<>();
        final Map<String, Session> checkout = new HashMap<>(), web = new HashMap<>(), natives = new HashMap<>();
        final Map<String, Enrollment> enrollments = new HashMap<>();
        final Map<String, Subscription> subscriptions = new HashMap<>();
        final Map<String, Claim> claims = new HashMap<>(), claimOperations = new HashMap<>();
        final Map<String, Quote> quotes = new HashMap<>();
        final Map<String, String[]> confirmations = new HashMap<>();
        final Map<String, TvRequest> tv = new HashMap<>();
        final List<String[]> outbox = new ArrayList<>();
    }

    // Calls of the tests and the start example.

    /** Starts the server once per JVM and begins with no accounts. */
    public static synchronized void start() {
        state = new State();
        if (server != null) return;
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            char[] password = System.getProperty("backend.password").toCharArray();
            try (InputStream input = new FileInputStream(System.getProperty("backend.keystore"))) {
                keys.load(input, password);
            }
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(managers.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.setExecutor(Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "kaa-backend");
                thread.setDaemon(true);
                return thread;
            }));
            server.createContext("/", Backend::exchange);
            server.start();
        } catch (Exception failure) {
            throw new IllegalStateException("Backend stand-in did not start", failure);
        }
    }

    /** The letters sent so far, as "email: code". */
    public static synchronized List<String> outbox() {
        List<String> letters = new ArrayList<>();
        for (String[] letter : state.outbox) letters.add(letter[0] + ": " + letter[1]);
        return letters;
    }

    /** The code of the newest letter to this address. */
    public static synchronized String code(String email) {
        for (int index = state.outbox.size() - 1; index >= 0; index--) {
            if (state.outbox.get(index)[0].equals(email)) return state.outbox.get(index)[1];
        }
        throw new IllegalStateException("No letter to " + email);
    }

    /** A TV asks to sign in, as the app on another TV does: its pending request's code. */
    public static synchronized String tvRequest(String device) {
        String code = "TVTV-" + String.format("%04d", RANDOM.nextInt(10_000));
        TvRequest request = new TvRequest(UUID.randomUUID().toString(), UUID.randomUUID().toString(),
            token(43), device, code, now());
        state.tv.put(request.request, request);
        return code;
    }

    /** A signed-in phone approves or denies the TV's code, as the app on another phone does. */
    public static synchronized void decideTv(String email, String code, String status) {
        for (TvRequest request : state.tv.values()) {
            if (request.code.equals(code)) {
                request.status = status;
                request.approvedBy = account(email);
            }
        }
    }

    public static synchronized String tvStatus(String code) {
        for (TvRequest request : state.tv.values()) if (request.code.equals(code)) return request.status;
        return "";
    }

    /** A payment: the account is entitled for this many more days. */
    public static synchronized void pay(String email, int days) {
        Account account = signUp(email);
        account.paidUntil = Math.max(now(), account.paidUntil) + days * DAY;
    }

    /** A friend who joined by the account's link; a purchase credits the reward. */
    public static synchronized void referFriend(String email, String stage) throws JSONException {
        Account account = account(email);
        boolean purchased = "purchased".equals(stage);
        account.friends.add(obj("friend_number", account.friends.size() + 1, "stage", stage,
            "joined_at", iso(now()), "reward_points", purchased ? REWARD : 0));
        if (purchased) credit(account, REWARD, "referral_reward");
    }

    /** The Telegram bot confirms the account's pending link. */
    public static synchronized void telegramBot(String email) {
        Account account = account(email);
        if (!account.telegramToken.isEmpty()) account.botConfirmed = true;
    }

    /** VPN traffic on the account's trial. */
    public static synchronized void trialTraffic(String email, long bytes) {
        account(email).trial.usedBytes += bytes;
    }

    /** The server drops the account's web sessions, as when they time out. */
    public static synchronized void expireWebSessions(String email) {
        Account account = account(email);
        state.checkout.values().removeIf(session -> session.account == account);
        state.web.values().removeIf(session -> session.account == account);
    }

    public static synchronized int nativeSessions(String email) {
        Account account = account(email);
        return (int) state.natives.values().stream().filter(session -> session.account == account).count();
    }

    /** A device made in the web cabinet: its personal subscription link. */
    public static synchronized String cabinetDevice(String email) {
        Account account = account(email);
        Subscription subscription = new Subscription(account, false, now());
        state.subscriptions.put(subscription.token, subscription);
        account.devices.add(new Device("Web cabinet", subscription));
        return subscription.url();
    }

    /** The account's devices, each with its hardware id once bound. */
    public static synchronized List<String> devices(String email) {
        List<String> devices = new ArrayList<>();
        for (Device device : account(email).devices) devices.add(device.name + ":" + device.subscription.hwid);
        return devices;
    }

    public static synchronized boolean paid(String email) { return account(email).entitled(now()); }

    public static synchronized long points(String email) { return account(email).points; }

    public static synchronized String locale(String email) { return account(email).locale; }

    /** The account's language as chosen on another device. */
    public static synchronized void chooseLocale(String email, String locale) {
        account(email).locale = locale;
        account(email).explicitLocale = true;
    }

    public static synchronized void advance(long millis) { state.offset += millis; }

    public static synchronized void googleEnabled(boolean enabled) { state.googleEnabled = enabled; }

    /** A Google ID token as Google's credential stand-in issues it, bound to a client and nonce. */
    public static String googleToken(String email, String clientId, String nonce) {
        try {
            String payload = Base64.getUrlEncoder().withoutPadding().encodeToString(obj("iss",
                "accounts.google.example", "aud", clientId, "nonce", nonce, "email", email,
                "exp", now() + 10 * MINUTE).toString().getBytes(StandardCharsets.UTF_8));
            // Unlike a real Google ID token, which is a three-part JWT signed with RSA by Google,
            // this one has two parts, the payload and an HMAC-SHA256 made with GOOGLE_KEY, a
            // random key that lasts only as long as the JVM.
            return payload + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(sign(payload));
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static Account account(String email) {
        Account account = state.accounts.get(email);
        if (account == null) throw new IllegalStateException("No account " + email);
        return account;
    }

    // The server.

    /** A request as the handlers read it, and the reply they build. */
    static final class Call {
        final String method, path, query;
        final Headers headers;
        final Map<String, String> cookies = new HashMap<>();
        final JSONObject body;
        int status = 200;
        String reply = "{}";
        final List<String> setCookies = new ArrayList<>();
        String retryAfter;

        Call(HttpExchange exchange) throws Exception {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getRawPath();
            query = exchange.getRequestURI().getRawQuery();
            headers = exchange.getRequestHeaders();
            for (String line : headers.getOrDefault("Cookie", new ArrayList<>())) {
                for (String part : line.split(";")) {
                    String[] pair = part.trim().split("=", 2);
                    if (pair.length == 2) cookies.put(pair[0], pair[1]);
                }
            }
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        }

        String header(String name) {
            String value = headers.getFirst(name);
            return value == null ? "" : value;
        }

        Call json(JSONObject value) { reply = value.toString(); return this; }
    }

    /** An answer with a status ≥ 300 and {"detail": code}. */
    static final class Refusal extends Exception {
        final int status;
        final String code;
        Refusal(int status, String code) { super(code); this.status = status; this.code = code; }
    }

    private static void exchange(HttpExchange exchange) {
        try {
            Call call;
            try {
                call = new Call(exchange);
                synchronized (Backend.class) {
                    try {
                        route(call);
                    } catch (Refusal refusal) {
                        call.status = refusal.status;
                        call.reply = obj("detail", refusal.code).toString();
                    }
                }
            } catch (JSONException malformed) {
                call = null;
            }
            byte[] reply = (call == null ? "{\"detail\":\"INVALID_REQUEST\"}" : call.reply)
                .getBytes(StandardCharsets.UTF_8);
            Headers headers = exchange.getResponseHeaders();
            headers.set("Content-Type", "application/json");
            if (call != null) {
                for (String cookie : call.setCookies) headers.add("Set-Cookie", cookie);
                if (call.retryAfter != null) headers.set("Retry-After", call.retryAfter);
            }
            exchange.sendResponseHeaders(call == null ? 400 : call.status, reply.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(reply);
            }
        } catch (Exception broken) {
            exchange.close();
        }
    }

    private static final Pattern DEVICE_LINK = Pattern.compile(MINI + "/devices/([0-9a-f-]{36})/link");

    private static void route(Call call) throws Exception {
        String path = call.path;
        if ("GET".equals(call.method)) {
            if (path.startsWith("/sub/")) { subscription(call, path.substring(5)); return; }
            if ((MINI + "/web-session").equals(path)) { call.json(obj("csrf", web(call).csrf)); return; }
            Account account = web(call).account;
            switch (path) {
                case MINI + "/dashboard": call.json(dashboard(account)); return;
                case MINI + "/account":
                    call.json(obj("email", account.email, "telegram_linked", account.telegram)); return;
                case MINI + "/devices": call.json(devices(account)); return;
                case MINI + "/account/language": call.json(language(account)); return;
                case MINI + "/referral": call.json(referral(account)); return;
                case MINI + "/referral/friends": call.json(friends(account, call.query)); return;
                case MINI + "/referral/history":
                    call.json(obj("items", new JSONArray(account.history))); return;
                default: throw new Refusal(404, "NOT_FOUND");
            }
        }
        if (!"POST".equals(call.method)) throw new Refusal(405, "METHOD_NOT_ALLOWED");
        switch (path) {
            case PAY + "/email/start": emailStart(call); return;
            case PAY + "/email/verify": emailVerify(call); return;
            case PAY + "/google/start": googleStart(call); return;
            case PAY + "/google/verify": googleVerify(call); return;
            case PAY + "/google/email/verify": googleEmailVerify(call); return;
            case PAY + "/cabinet": cabinet(call); return;
            case NATIVE + "/enroll": enroll(call); return;
            case NATIVE + "/recover": recover(call); return;
            case NATIVE + "/refresh": refresh(call); return;
            case NATIVE + "/logout": logout(call); return;
            case NATIVE + "/cancel-enrollment": cancelEnrollment(call); return;
            case NATIVE + "/tv/start": tvStart(call); return;
            case NATIVE + "/tv/poll": tvPoll(call); return;
            case NATIVE + "/tv/cancel": tvCancel(call); return;
            default: break;
        }
        Session session = web(call);
        if (!session.csrf.equals(call.header("X-CSRF-Token"))) throw new Refusal(403, "CSRF_INVALID");
        Account account = session.account;
        Matcher link = DEVICE_LINK.matcher(path);
        if (link.matches()) { deviceLink(call, account, link.group(1)); return; }
        switch (path) {
            case MINI + "/trial/activate": trial(call, account); return;
            case MINI + "/devices": deviceCreate(call, account); return;
            case MINI + "/devices/activate": deviceActivate(call, account); return;
            case MINI + "/account/language": languageSet(call, account); return;
            case MINI + "/account/telegram/start": telegramStart(call, account); return;
            case MINI + "/account/telegram/confirm": telegramConfirm(call, account); return;
            case MINI + "/referral/bonus/preview": preview(call, account); return;
            case MINI + "/referral/bonus/confirm": confirm(call, account); return;
            case MINI + "/tv/lookup": call.json(tvLookup(call)); return;
            case MINI + "/tv/approve": tvDecide(call, account, "approved"); return;
            case MINI + "/tv/deny": tvDecide(call, account, "denied"); return;
            default: throw new Refusal(404, "NOT_FOUND");
        }
    }

    // Sessions.

    private static Session web(Call call) throws Refusal {
        Session session = state.web.get(call.cookies.getOrDefault(WEB, ""));
        if (session == null) throw new Refusal(401, "SESSION_EXPIRED");
        return session;
    }

    private static Session checkout(Call call) throws Refusal {
        Session session = state.checkout.get(call.cookies.getOrDefault(CHECKOUT, ""));
        if (session == null) throw new Refusal(401, "SESSION_EXPIRED");
        if (!session.csrf.equals(call.header("X-CSRF-Token"))) throw new Refusal(403, "CSRF_INVALID");
        return session;
    }

    private static Session nativeSession(Call call) throws Refusal {
        Session session = state.natives.get(call.cookies.getOrDefault(NATIVE_COOKIE, ""));
        if (session == null || !session.csrf.equals(call.header("X-Native-CSRF"))
            || !session.origin.equals(call.header("X-Native-Installation"))) {
            throw new Refusal(401, "SESSION_EXPIRED");
        }
        return session;
    }

    private static Session newCheckout(Call call, Account account, String origin) {
        Session session = new Session(account, 32, origin);
        state.checkout.put(session.value, session);
        call.setCookies.add(CHECKOUT + "=" + session.value + "; Path=" + PAY + "; Max-Age=86400; Secure; HttpOnly; SameSite=Lax");
        return session;
    }

    private static Session newWeb(Call call, Account account, String origin) {
        Session session = new Session(account, 32, origin);
        state.web.put(session.value, session);
        call.setCookies.add(WEB + "=" + session.value + "; Path=" + MINI + "; Max-Age=86400; Secure; HttpOnly; SameSite=Lax");
        return session;
    }

    /** A native session's reply: all three sessions, and the account's key. */
    private static void nativeReply(Call call, Session nativeSession, JSONObject reply) throws JSONException {
        call.setCookies.add(NATIVE_COOKIE + "=" + nativeSession.value + "; Path=" + NATIVE + "; Secure; HttpOnly; SameSite=Strict");
        reply.put("csrf", newCheckout(call, nativeSession.account, nativeSession.value).csrf)
            .put("mini_csrf", newWeb(call, nativeSession.account, nativeSession.value).csrf)
            .put("native_csrf", nativeSession.csrf)
            .put("account_key", nativeSession.account.key);
        call.json(reply);
    }

    /** A native session is keyed by its cookie; its origin holds the installation it belongs to. */
    private static Session newNative(Account account, String installation) {
        Session session = new Session(account, 43, installation);
        state.natives.put(session.value, session);
        return session;
    }

    private static void revoke(Session nativeSession) {
        state.natives.remove(nativeSession.value);
        state.checkout.values().removeIf(session -> session.origin.equals(nativeSession.value));
        state.web.values().removeIf(session -> session.origin.equals(nativeSession.value));
    }

    // Sign-in.

    private static void emailStart(Call call) throws Exception {
        String email = call.body.optString("email").trim().toLowerCase();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Refusal(422, "EMAIL_INVALID");
        Challenge challenge = new Challenge(email, now());
        state.challenges.put(challenge.id, challenge);
        state.outbox.add(new String[] {email, challenge.code});
        call.json(obj("challenge_id", challenge.id));
    }

    /** Checks a code once; five wrong tries or ten minutes end the challenge. */
    private static Challenge useChallenge(String id, String code) throws Refusal {
        Challenge challenge = state.challenges.get(id);
        if (challenge == null || challenge.used || now() >= challenge.expires || challenge.attempts >= 5)
            throw new Refusal(400, "EMAIL_CODE_REJECTED");
        if (!challenge.code.equals(code)) {
            challenge.attempts++;
            throw new Refusal(400, "EMAIL_CODE_REJECTED");
        }
        challenge.used = true;
        return challenge;
    }

    private static Account signUp(String email) {
        return state.accounts.computeIfAbsent(email, Account::new);
    }

    private static void emailVerify(Call call) throws Exception {
        Challenge challenge = useChallenge(call.body.optString("challenge_id"), call.body.optString("code"));
        call.json(obj("csrf", newCheckout(call, signUp(challenge.email), "").csrf));
    }

    private static void googleStart(Call call) throws Exception {
        if (!state.googleEnabled) throw new Refusal(404, "GOOGLE_UNAVAILABLE");
        String challenge = token(24), nonce = token(24);
        state.googleChallenges.put(challenge, new String[] {nonce, Long.toString(now() + 10 * MINUTE)});
        call.json(obj("challenge", challenge, "client_id", GOOGLE_CLIENT, "nonce", nonce));
    }

    /** A new Google email gets an account; one already held by an email account is confirmed by code. */
    private static void googleVerify(Call call) throws Exception {
        String[] challenge = state.googleChallenges.remove(call.body.optString("challenge"));
        if (challenge == null || now() >= Long.parseLong(challenge[1])) throw new Refusal(400, "GOOGLE_PROOF_EXPIRED");
        String[] token = call.body.optString("id_token").split("\\.");
        JSONObject claims;
        try {
            // Only the two-part form googleToken makes is accepted here, so a real three-part
            // Google JWT is refused.
            if (token.length != 2 || !MessageDigest.isEqual(sign(token[0]), Base64.getUrlDecoder().decode(token[1])))
                throw new Refusal(400, "GOOGLE_PROOF_REJECTED");
            claims = new JSONObject(new String(Base64.getUrlDecoder().decode(token[0]), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | JSONException malformed) {
            throw new Refusal(400, "GOOGLE_PROOF_REJECTED");
        }
        if (!GOOGLE_CLIENT.equals(claims.optString("aud")) || !challenge[0].equals(claims.optString("nonce")))
            throw new Refusal(400, "GOOGLE_PROOF_REJECTED");
        if (now() >= claims.optLong("exp")) throw new Refusal(400, "GOOGLE_PROOF_EXPIRED");
        String email = claims.getString("email");
        Account existing = state.accounts.get(email);
        if (existing != null && !existing.google) {
            Challenge confirm = new Challenge(email, now());
            state.challenges.put(confirm.id, confirm);
            state.outbox.add(new String[] {email, confirm.code});
            String proof = token(32);
            state.proofs.put(proof, new Object[] {confirm.id, existing});
            call.json(obj("approved", false, "proof", proof, "challenge_id", confirm.id, "email", email));
            return;
        }
        Account account = signUp(email);
        account.google = true;
        call.json(obj("approved", true, "csrf", newCheckout(call, account, "").csrf));
    }

    private static void googleEmailVerify(Call call) throws Exception {
        Object[] proof = state.proofs.get(call.body.optString("proof"));
        if (proof == null || !proof[0].equals(call.body.optString("challenge_id")))
            throw new Refusal(400, "GOOGLE_PROOF_REJECTED");
        useChallenge((String) proof[0], call.body.optString("code"));
        state.proofs.remove(call.body.optString("proof"));
        Account account = (Account) proof[1];
        account.google = true;
        call.json(obj("csrf", newCheckout(call, account, "").csrf));
    }

    private static void cabinet(Call call) throws Exception {
        Session session = checkout(call);
        newWeb(call, session.account, session.origin);
    }

    private static void enroll(Call call) throws Exception {
        Session session = checkout(call);
        String request = call.body.optString("request_id"), secret = call.body.optString("recovery_secret");
        if (!uuid(request) || !secret.matches("[A-Za-z0-9_-]{43}")) throw new Refusal(422, "INVALID_REQUEST");
        Enrollment enrollment = state.enrollments.get(request);
        if (enrollment == null) {
            enrollment = new Enrollment(request, secret, session.account);
            state.enrollments.put(request, enrollment);
        } else if (!enrollment.secret.equals(secret) || enrollment.account != session.account) {
            throw new Refusal(409, "NATIVE_ENROLLMENT_CONFLICT");
        }
        recoverSession(call, enrollment);
    }

    private static void recover(Call call) throws Exception {
        Enrollment enrollment = state.enrollments.get(call.body.optString("request_id"));
        if (enrollment == null || !enrollment.secret.equals(call.body.optString("recovery_secret")))
            throw new Refusal(404, "NATIVE_ENROLLMENT_NOT_FOUND");
        recoverSession(call, enrollment);
    }

    private static void recoverSession(Call call, Enrollment enrollment) throws Exception {
        String installation = call.header("X-Native-Installation");
        if (installation.isEmpty()) throw new Refusal(422, "INSTALLATION_REQUIRED");
        if (enrollment.nativeSession != null) revoke(enrollment.nativeSession);
        enrollment.nativeSession = newNative(enrollment.account, installation);
        nativeReply(call, enrollment.nativeSession, new JSONObject());
    }

    private static void refresh(Call call) throws Exception {
        nativeReply(call, nativeSession(call), new JSONObject());
    }

    private static void logout(Call call) throws Exception {
        Session session = nativeSession(call);
        revoke(session);
        state.enrollments.values().removeIf(enrollment -> enrollment.nativeSession == session);
    }

    private static void cancelEnrollment(Call call) {
        Enrollment enrollment = state.enrollments.get(call.body.optString("request_id"));
        if (enrollment == null || !enrollment.secret.equals(call.body.optString("recovery_secret"))) return;
        state.enrollments.remove(enrollment.request);
        if (enrollment.nativeSession != null) revoke(enrollment.nativeSession);
    }

    // The account.

    private static JSONObject dashboard(Account account) throws JSONException {
        long now = now();
        JSONObject reply = obj("entitled", account.entitled(now),
            "expires", account.paidUntil > 0 ? iso(account.paidUntil) : JSONObject.NULL);
        if (account.entitled(now)) return reply;
        Trial trial = account.trial;
        return reply.put("home_trial", trial == null
            ? obj("state", "available", "waiting_first_connection", false, "expires", "",
                "used_bytes", 0, "total_bytes", TRIAL_BYTES)
            : obj("state", trial.state(now), "waiting_first_connection", trial.firstUse == 0,
                "expires", trial.firstUse == 0 ? "" : iso(trial.firstUse + DAY),
                "used_bytes", trial.usedBytes, "total_bytes", TRIAL_BYTES));
    }

    /** One trial an account, for an unpaid one: its device is one subscription link. */
    private static void trial(Call call, Account account) throws Exception {
        long now = now();
        if (account.entitled(now) || account.trial != null && !"active".equals(account.trial.state(now)))
            throw new Refusal(409, "TRIAL_UNAVAILABLE");
        if (account.trial == null) {
            Subscription subscription = new Subscription(account, true, now);
            state.subscriptions.put(subscription.token, subscription);
            account.trial = new Trial(subscription);
        }
        Subscription subscription = account.trial.subscription;
        call.json(obj("devices", new JSONArray().put(obj("url", subscription.url(),
            "hwid_present", !subscription.hwid.isEmpty())), "public_url", subscription.url()));
    }

    private static int limit(Account account) { return account.entitled(now()) ? account.deviceLimit : 0; }

    private static JSONObject devices(Account account) throws JSONException {
        JSONArray items = new JSONArray();
        for (Device device : account.devices) {
            items.put(obj("id", device.id, "name", device.name,
                "identity_level", device.subscription.hwid.isEmpty() ? "CREATED" : "HWID_REPORTED"));
        }
        int limit = limit(account);
        return obj("devices", items, "device_limit", limit,
            "remaining_device_slots", Math.max(0, limit - account.devices.size()),
            "device_limit_overage", account.devices.size() > limit && limit > 0);
    }

    private static void deviceLink(Call call, Account account, String id) throws Exception {
        for (Device device : account.devices) {
            if (device.id.equals(id)) { call.json(obj("subscription_url", device.subscription.url())); return; }
        }
        throw new Refusal(404, "DEVICE_NOT_FOUND");
    }

    /** Repeats of one operation answer from its claim; a claim expires after ten minutes. */
    private static void deviceCreate(Call call, Account account) throws Exception {
        String operation = call.header("Idempotency-Key");
        Claim claim = state.claimOperations.get(account.id + ":" + operation);
        if (claim == null) {
            String hwid = call.body.optString("hwid");
            for (Device device : account.devices) {
                if (!hwid.isEmpty() && hwid.equals(device.subscription.hwid)) {
                    call.json(obj("claimed_device_id", device.id));
                    return;
                }
            }
            if (account.devices.size() >= limit(account)) throw new Refusal(409, "DEVICE_LIMIT_REACHED");
            claim = new Claim(account, call.body.optString("name"), hwid, now());
            state.claims.put(claim.token, claim);
            state.claimOperations.put(account.id + ":" + operation, claim);
        }
        if (claim.device != null) call.json(obj("claimed_device_id", claim.device.id));
        else if (now() >= claim.created + 10 * MINUTE) call.json(obj("claim_state", "EXPIRED", "retry_allowed", true));
        else call.json(obj("claim_token", claim.token));
    }

    private static void deviceActivate(Call call, Account account) throws Exception {
        Claim claim = state.claims.get(call.body.optString("claim_token"));
        if (claim == null || claim.account != account || now() >= claim.created + 10 * MINUTE)
            throw new Refusal(409, "CLAIM_INVALID");
        if (claim.device == null) {
            if (account.devices.size() >= limit(account)) throw new Refusal(409, "DEVICE_LIMIT_REACHED");
            Subscription subscription = new Subscription(account, false, now());
            state.subscriptions.put(subscription.token, subscription);
            claim.device = new Device(claim.name, subscription);
            account.devices.add(claim.device);
        }
        call.json(obj("id", claim.device.id, "subscription_url", claim.device.subscription.url()));
    }

    /** Bound to the first hardware id that fetches it; nodes take a second to prepare. */
    private static void subscription(Call call, String token) throws Exception {
        Subscription subscription = state.subscriptions.get(token);
        if (subscription == null) throw new Refusal(404, "SUBSCRIPTION_NOT_FOUND");
        String hwid = call.header("X-HWID");
        if (hwid.isEmpty()) throw new Refusal(400, "HWID_REQUIRED");
        if (!subscription.hwid.isEmpty() && !subscription.hwid.equals(hwid))
            throw new Refusal(409, "DEVICE_SLOT_ALREADY_BOUND");
        long now = now();
        Account account = subscription.account;
        if (subscription.trial) {
            String trial = account.trial.state(now);
            if ("exhausted".equals(trial)) throw new Refusal(403, "TRAFFIC_EXHAUSTED");
            if ("expired".equals(trial)) throw new Refusal(403, "SUBSCRIPTION_EXPIRED");
        } else if (!account.entitled(now)) {
            throw new Refusal(403, "SUBSCRIPTION_EXPIRED");
        }
        if (now < subscription.readyAt) {
            call.retryAfter = "1";
            throw new Refusal(503, "SUBSCRIPTION_NODES_PREPARING");
        }
        subscription.hwid = hwid;
        if (subscription.trial && account.trial.firstUse == 0) account.trial.firstUse = now;
        String user = UUID.nameUUIDFromBytes(token.getBytes(StandardCharsets.UTF_8)).toString();
        String key = Base64.getUrlEncoder().withoutPadding().encodeToString(digest("reality" + token));
        String reality = "?type=tcp&security=reality&pbk=" + key + "&sid=" + hex(digest(token)).substring(0, 8)
            + "&sni=www.example.com&fp=chrome&flow=xtls-rprx-vision";
        String lines = String.join("\n",
            "vless://" + user + "@fr.service.example:443" + reality + "#" + encode("🇫🇷 France | Paris"),
            "hysteria2://" + token + "@pl.service.example:443?sni=pl.service.example#" + encode("🇵🇱 Poland | Warsaw"),
            "vless://" + user + "@lte.service.example:443?type=xhttp&security=tls&sni=lte.service.example&path=%2Fxh&mode=auto#"
                + encode("🇫🇷 FR | Lyon LTE"),
            "vless://" + user + "@reserve.service.example:8443" + reality + "#" + encode("🇵🇱 Poland | Reserve"),
            "vless://" + user + "@fr.service.example:443?type=grpc&security=reality&pbk=" + key + "#"
                + encode("🇫🇷 France | gRPC"));
        call.reply = Base64.getEncoder().encodeToString(lines.getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject language(Account account) throws JSONException {
        return obj("locale", account.locale, "explicit", account.explicitLocale);
    }

    private static void languageSet(Call call, Account account) throws Exception {
        String locale = call.body.optString("locale");
        if (!LOCALES.contains(locale)) throw new Refusal(422, "LOCALE_UNSUPPORTED");
        account.locale = locale;
        account.explicitLocale = true;
        call.json(language(account));
    }

    private static void telegramStart(Call call, Account account) throws Exception {
        if (account.telegram) { call.json(obj("linked", true)); return; }
        account.telegramToken = token(24);
        account.botConfirmed = false;
        call.json(obj("linked", false, "url", "https://t.me/example_service_bot?start=" + account.telegramToken));
    }

    private static void telegramConfirm(Call call, Account account) throws Exception {
        if (!account.telegram && !account.botConfirmed) throw new Refusal(409, "TELEGRAM_NOT_CONFIRMED");
        account.telegram = true;
        call.json(obj("linked", true));
    }

    // The bonus programme.

    private static void credit(Account account, long points, String kind) throws JSONException {
        account.points += points;
        account.history.add(0, obj("amount", points, "kind", kind, "created_at", iso(now())));
        if (account.history.size() > 50) account.history.remove(50);
    }

    private static String reason(Account account) {
        if (account.trial != null && !account.entitled(now()) && "active".equals(account.trial.state(now())))
            return "active_trial";
        return account.points < DAY_COST ? "insufficient_points" : "ready";
    }

    private static JSONObject referral(Account account) throws JSONException {
        int qualified = 0;
        for (JSONObject friend : account.friends) if ("purchased".equals(friend.optString("stage"))) qualified++;
        String reason = reason(account);
        return obj("url", "https://referrals.example/r/" + account.referral, "balance", account.points,
            "invited", account.friends.size(), "qualified", qualified, "reward", REWARD, "day_cost", DAY_COST,
            "redemption", obj("reason", reason, "can_spend", "ready".equals(reason), "max_days", 365,
                "available_days", (int) Math.min(365, account.points / DAY_COST)));
    }

    private static JSONObject friends(Account account, String query) throws JSONException {
        int limit = 20, offset = 0;
        for (String part : (query == null ? "" : query).split("&")) {
            String[] pair = part.split("=", 2);
            if (pair.length == 2 && "offset".equals(pair[0])) offset = Math.max(0, Integer.parseInt(pair[1]));
            if (pair.length == 2 && "limit".equals(pair[0])) limit = Math.max(1, Math.min(50, Integer.parseInt(pair[1])));
        }
        JSONObject counts = obj("registered", 0, "trial_activated", 0, "connected", 0, "purchased", 0, "refunded", 0);
        for (JSONObject friend : account.friends) {
            String stage = friend.optString("stage");
            String key = "trial".equals(stage) ? "trial_activated" : stage;
            if (counts.has(key)) counts.put(key, counts.getInt(key) + 1);
        }
        JSONArray items = new JSONArray();
        for (int index = offset; index < Math.min(account.friends.size(), offset + limit); index++)
            items.put(account.friends.get(index));
        return obj("counts", counts, "items", items, "has_more", offset + limit < account.friends.size(), "limit", limit);
    }

    private static void preview(Call call, Account account) throws Exception {
        int days = call.body.optInt("days");
        if (days < 1 || days > 365) throw new Refusal(422, "BONUS_INVALID_DAYS");
        String reason = reason(account);
        if ("active_trial".equals(reason)) throw new Refusal(409, "BONUS_ACTIVE_TRIAL");
        if (account.points < (long) days * DAY_COST) throw new Refusal(409, "BONUS_INSUFFICIENT_POINTS");
        long now = now();
        Quote quote = new Quote(account, days, now);
        state.quotes.put(quote.id, quote);
        boolean entitled = account.entitled(now);
        call.json(obj("quote_id", quote.id, "target", entitled ? "primary" : "primary:new", "days", days,
            "points_cost", quote.cost, "balance_after", account.points - quote.cost,
            "device_limit", entitled ? account.deviceLimit : 1,
            "expires_after", iso(Math.max(now, account.paidUntil) + days * DAY),
            "expires_before", entitled ? iso(account.paidUntil) : JSONObject.NULL));
    }

    /** A repeat with the same operation key gets the first result. */
    private static void confirm(Call call, Account account) throws Exception {
        String operation = account.id + ":" + call.header("Idempotency-Key");
        String quoteId = call.body.optString("quote_id");
        String[] done = state.confirmations.get(operation);
        if (done != null) {
            if (!done[0].equals(quoteId)) throw new Refusal(409, "BONUS_IDEMPOTENCY_CONFLICT");
            call.reply = done[1];
            return;
        }
        Quote quote = state.quotes.get(quoteId);
        long now = now();
        if (quote == null || quote.account != account) throw new Refusal(409, "BONUS_INVALID_QUOTE");
        if (now >= quote.expires) throw new Refusal(409, "BONUS_QUOTE_EXPIRED");
        if ("active_trial".equals(reason(account))) throw new Refusal(409, "BONUS_ACTIVE_TRIAL");
        if (quote.balance != account.points || quote.paidUntil != account.paidUntil)
            throw new Refusal(409, "BONUS_STATE_CHANGED");
        if (!account.entitled(now)) account.deviceLimit = 1;
        account.paidUntil = Math.max(now, account.paidUntil) + quote.days * DAY;
        credit(account, -quote.cost, "bonus_redeem");
        state.quotes.remove(quoteId);
        call.json(obj("balance_after", account.points, "expires_after", iso(account.paidUntil),
            "device_limit", account.deviceLimit));
        state.confirmations.put(operation, new String[] {quoteId, call.reply});
    }

    // TV sign-in.

    private static TvRequest tvRequest(Call call) throws Refusal {
        TvRequest request = state.tv.get(call.body.optString("request_id"));
        if (request == null || !request.secret.equals(call.body.optString("recovery_secret"))
            || !request.installation.equals(call.body.optString("installation_id")))
            throw new Refusal(404, "TV_REQUEST_NOT_FOUND");
        return request;
    }

    private static void tvStart(Call call) throws Exception {
        JSONObject body = call.body;
        TvRequest request = state.tv.get(body.optString("request_id"));
        if (request == null) {
            if (!uuid(body.optString("request_id")) || !body.optString("recovery_secret").matches("[A-Za-z0-9_-]{43}"))
                throw new Refusal(422, "INVALID_REQUEST");
            String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
            StringBuilder code = new StringBuilder();
            for (int index = 0; index < 9; index++)
                code.append(index == 4 ? '-' : alphabet.charAt(RANDOM.nextInt(alphabet.length())));
            request = new TvRequest(body.optString("installation_id"), body.optString("request_id"),
                body.optString("recovery_secret"), body.optString("device_name"), code.toString(), now());
            state.tv.put(request.request, request);
        }
        request = tvRequest(call);
        String complete = ORIGIN + "/tv#code=" + request.code;
        BitMatrix matrix = new QRCodeWriter().encode(complete, BarcodeFormat.QR_CODE, 0, 0);
        call.json(obj("request_id", request.request, "user_code", request.code,
            "verification_uri", ORIGIN + "/tv", "verification_uri_complete", complete,
            "qr_svg", svg(matrix), "qr_png", png(matrix),
            "expires_in", Math.max(1, (request.expires - now()) / 1000), "interval", 2));
    }

    private static void tvPoll(Call call) throws Exception {
        TvRequest request = tvRequest(call);
        if ("pending".equals(request.status) && now() >= request.expires) request.status = "expired";
        if (!"approved".equals(request.status)) { call.json(obj("status", request.status)); return; }
        request.status = "expired"; // an approval signs the TV in once
        nativeReply(call, newNative(request.approvedBy, request.installation), obj("status", "approved"));
    }

    private static void tvCancel(Call call) throws Refusal {
        state.tv.remove(tvRequest(call).request);
    }

    private static TvRequest pendingTv(Call call) throws Refusal {
        for (TvRequest request : state.tv.values()) {
            if (request.code.equals(call.body.optString("user_code")) && "pending".equals(request.status)
                && now() < request.expires) return request;
        }
        throw new Refusal(404, "TV_REQUEST_NOT_FOUND");
    }

    private static JSONObject tvLookup(Call call) throws Exception {
        TvRequest request = pendingTv(call);
        return obj("device_name", request.device, "status", request.status);
    }

    private static void tvDecide(Call call, Account account, String status) throws Exception {
        TvRequest request = pendingTv(call);
        request.status = status;
        request.approvedBy = account;
    }

    private static String svg(BitMatrix matrix) {
        StringBuilder path = new StringBuilder();
        for (int y = 0; y < matrix.getHeight(); y++)
            for (int x = 0; x < matrix.getWidth(); x++)
                if (matrix.get(x, y)) path.append('M').append(x).append(' ').append(y).append("h1v1h-1z");
        return "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 " + matrix.getWidth() + " "
            + matrix.getHeight() + "\"><path d=\"" + path + "\"/></svg>";
    }

    private static String png(BitMatrix matrix) throws Exception {
        int scale = 6;
        BufferedImage image = new BufferedImage(matrix.getWidth() * scale, matrix.getHeight() * scale,
            BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                image.setRGB(x, y, matrix.get(x / scale, y / scale) ? 0x000000 : 0xFFFFFF);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ImageIO.write(image, "png", output);
        return Base64.getEncoder().encodeToString(output.toByteArray());
    }

    // Helpers.

    static long now() { return System.currentTimeMillis() + state.offset; }

    static String iso(long millis) { return Instant.ofEpochMilli(millis).truncatedTo(ChronoUnit.SECONDS).toString(); }

    static JSONObject obj(Object... pairs) throws JSONException {
        JSONObject value = new JSONObject();
        for (int index = 0; index < pairs.length; index += 2) value.put((String) pairs[index], pairs[index + 1]);
        return value;
    }

    static byte[] bytes(int count) {
        byte[] value = new byte[count];
        RANDOM.nextBytes(value);
        return value;
    }

    /** A random token of this many characters of [A-Za-z0-9_-]. */
    static String token(int length) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes(length)).substring(0, length);
    }

    static boolean uuid(String value) {
        try {
            return UUID.fromString(value).toString().equals(value);
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    static byte[] digest(String value) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    static String hex(byte[] value) {
        StringBuilder text = new StringBuilder();
        for (byte item : value) text.append(String.format("%02x", item & 0xff));
        return text.toString();
    }

    static byte[] sign(String payload) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(GOOGLE_KEY, "HmacSHA256"));
            return mac.doFinal(payload.getBytes(StandardCharsets.UTF_8));
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    static String encode(String value) {
        try {
            return java.net.URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
