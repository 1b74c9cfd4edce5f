/*
 * Holds one TV login request: fixed proof values plus the server's code, link, QR images, deadline
 * and phase. create makes fresh proof, and body and pollBody send it to the server. started
 * applies the start reply. json and restore round-trip the state, with restore enforcing the same
 * interval and link rules. Times are epoch milliseconds passed in by the caller.
 */
package com.soltatro.android;

import java.net.URI;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

import org.json.JSONObject;

/** Durable, origin-scoped proof that this app instance started a TV login. */
final class TvPairingState {
  final String installation, request, recovery, device;
  String code = "", uri = "", svg = "", png = "";
  /**
   * expiresAt 0 means no deadline yet; interval is the poll period in seconds; nativeHash is empty
   * or 64 lower-case hex digits.
   */
  long expiresAt, observedAt; int interval = 5; String phase = "pending", nativeHash = "";

  private TvPairingState(String installation, String request, String recovery, String device) {
    // device is the only proof value not checked.
    if (!uuid(installation) || !uuid(request) || !recovery.matches("[A-Za-z0-9_-]{43}"))
      throw new IllegalArgumentException("Invalid TV proof");
    this.installation = installation; this.request = request; this.recovery = recovery; this.device = device;
  }

  /**
   * UUID.fromString also parses short forms such as 1-2-3-4-5, and comparing against its canonical
   * output rejects them; null input falls to false.
   */
  static boolean uuid(String value) {
    // Accept only the canonical lower-case UUID form.
    try { return UUID.fromString(value).toString().equals(value); } catch (Exception ignored) { return false; }
  }

  static TvPairingState create(String installation, String device) {
    // 32 random bytes encode to exactly 43 unpadded URL-safe characters, as the constructor
    // requires.
    byte[] secret = new byte[32]; new SecureRandom().nextBytes(secret);
    return new TvPairingState(installation, UUID.randomUUID().toString(),
      Base64.getUrlEncoder().withoutPadding().encodeToString(secret), device);
  }

  static TvPairingState restore(String raw, String installation) throws Exception {
    // State saved under another installation id is refused.
    if (raw == null || raw.length() > 512 * 1024) throw new IllegalArgumentException("Invalid TV proof");
    JSONObject o = new JSONObject(raw);
    if (o.getInt("version") != 1 || !installation.equals(o.getString("installation_id")))
      throw new IllegalArgumentException("Invalid TV proof");
    TvPairingState state = new TvPairingState(installation, o.getString("request_id"), o.getString("recovery_secret"), o.getString("device_name"));
    state.code = o.optString("user_code"); state.uri = o.optString("verification_uri_complete");
    state.svg = o.optString("qr_svg"); state.png = o.optString("qr_png");
    state.expiresAt = o.optLong("expires_at"); state.observedAt = o.optLong("observed_at");
    state.interval = o.optInt("interval", 5); state.phase = o.optString("phase", "pending");
    state.nativeHash = o.optString("native_hash");
    // The link is checked only once a code exists; a stored interval of 1 or an unknown phase
    // rejects the whole state.
    if ((!state.code.isEmpty() && !validPublicUri(state.uri, state.code)) || state.expiresAt < 0 || state.observedAt < 0
      || state.interval < 2 || state.interval > 60
      || !Arrays.asList("pending", "approved", "denied", "expired").contains(state.phase)
      || !(state.nativeHash.isEmpty() || state.nativeHash.matches("[a-f0-9]{64}")))
      throw new IllegalArgumentException("Invalid TV proof");
    return state;
  }

  JSONObject body() throws Exception {
    return Api.obj("installation_id", installation, "request_id", request, "recovery_secret", recovery, "device_name", device);
  }

  JSONObject pollBody() throws Exception {
    return Api.obj("installation_id", installation, "request_id", request, "recovery_secret", recovery);
  }

  JSONObject json() throws Exception {
    return Api.obj("version", 1, "installation_id", installation, "request_id", request,
      "recovery_secret", recovery, "device_name", device, "user_code", code, "verification_uri_complete", uri,
      "qr_svg", svg, "qr_png", png, "expires_at", expiresAt, "observed_at", observedAt,
      "interval", interval, "phase", phase, "native_hash", nativeHash);
  }

  void started(JSONObject start, long receivedAt) throws Exception {
    String requestId = start.getString("request_id"), userCode = start.getString("user_code");
    String uri = start.getString("verification_uri_complete"), base = start.getString("verification_uri");
    String svg = start.getString("qr_svg"), png = start.getString("qr_png");
    int expiresIn = start.getInt("expires_in"), poll = start.getInt("interval");
    // The reply must echo this request id and name the fixed TV page. Limits: expiry 1 to 3600 s,
    // poll 2 to 60 s, an SVG up to 400000 characters, and a base64 PNG up to 350000.
    if (!request.equals(requestId) || !validPublicUri(uri, userCode) || !"https://app.service.example/tv".equals(base)
      || expiresIn < 1 || expiresIn > 3600 || poll < 2 || poll > 60 || svg.length() > 400000
      || png.length() > 350000 || !png.matches("[A-Za-z0-9+/=\\r\\n]+") || !(svg.trim().startsWith("<svg") || svg.trim().startsWith("<?xml")))
      throw new IllegalArgumentException("Invalid TV start response");
    // Reject a clock that went backwards since the last observation.
    if (observedAt > receivedAt) throw new IllegalArgumentException("Clock changed");
    // Example: receivedAt 1,000,000 with expires_in 600 gives 1,600,000; min keeps an earlier
    // stored deadline, so a repeated start cannot extend it.
    long deadline = receivedAt + expiresIn * 1000L;
    expiresAt = expiresAt == 0 ? deadline : Math.min(expiresAt, deadline); observedAt = receivedAt;
    interval = poll; this.code = userCode; this.uri = uri; this.svg = svg; this.png = png;
  }

  /**
   * Never expired while no deadline exists; a now earlier than observedAt counts as expired.
   */
  boolean expired(long now) { return expiresAt > 0 && (now >= expiresAt || now < observedAt); }

  /**
   * expires_in rounds up to whole seconds and floors at 0: 1500 ms left gives 2.
   */
  JSONObject publicState(long now) throws Exception {
    // Only a pending request is shown as expired; other phases are reported as stored.
    String status = expired(now) && "pending".equals(phase) ? "expired" : phase;
    return Api.obj("status", status, "user_code", code, "verification_uri_complete", uri,
      "qr_svg", svg, "qr_png", png, "expires_in", Math.max(0L, (expiresAt - now + 999) / 1000),
      "interval", interval);
  }

  /**
   * The code must be two groups of four upper-case letters or digits. The link must be https on
   * the API host with path /tv, no port, user info or query, and fragment exactly code=<code>.
   */
  static boolean validPublicUri(String raw, String code) {
    if (code == null || !code.matches("[A-Z0-9]{4}-[A-Z0-9]{4}")) return false;
    try {
      URI uri = new URI(raw);
      return "https".equals(uri.getScheme()) && "app.service.example".equals(uri.getHost()) && uri.getPort() == -1
        && uri.getUserInfo() == null && "/tv".equals(uri.getRawPath()) && uri.getRawQuery() == null
        && ("code=" + code).equals(uri.getRawFragment());
    } catch (Exception ignored) { return false; }
  }
}
