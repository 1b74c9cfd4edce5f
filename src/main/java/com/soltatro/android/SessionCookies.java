/*
 * Keeps an in-memory cookie jar for the API host that accepts only three known cookie names, each
 * pinned to one path scope. receive filters Set-Cookie headers from API responses into the map,
 * header builds the Cookie value for an outgoing request, and snapshot and restore move the jar to
 * and from a versioned JSON string. The map is only touched inside synchronized methods. Every
 * clock read goes through now(), which drops all account cookies when the clock moves backwards
 * and leaves only the native cookie.
 */
package com.soltatro.android;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;

final class SessionCookies {
  static final String HOST = "app.service.example";
  static final String PAY = "/api/pay/v1", MINI = "/api/miniapp/v1";
  static final String NATIVE = PAY + "/native/session";
  static final String NATIVE_COOKIE = "__Secure-kaa_native";
  /**
   * Caps a non-native cookie's lifetime in a restored snapshot, matching the 86400-second Max-Age
   * ceiling in receive.
   */
  private static final long MAX_AGE_MILLIS = 24L * 60 * 60 * 1000;
  /**
   * path is the scope the cookie is sent under and expires is in epoch milliseconds;
   * Long.MAX_VALUE marks the native cookie, which never times out.
   */
  private static final class Entry {
    final String value, path;
    final long expires;
    Entry(String v, String p, long e) { value = v; path = p; expires = e; }
  }
  /**
   * Keyed by cookie name, so each name holds at most one value; insertion order sets the order of
   * pairs in header.
   */
  private final Map<String, Entry> entries = new LinkedHashMap<>();
  private final LongSupplier clock;
  /**
   * Clock reading from the previous now() call, starting at 0; a smaller reading means the clock
   * went back.
   */
  private long lastSeen;
  SessionCookies(LongSupplier source) { clock = source; }
  SessionCookies() { this(() -> System.currentTimeMillis()); }
  /**
   * Example: readings 5000 then 3000 trigger clearAccess on the second call, and lastSeen becomes
   * 3000.
   */
  private long now() {
    long value = clock.getAsLong();
    if (value < lastSeen) clearAccess();
    lastSeen = value;
    return value;
  }
  private void prune(long now) { entries.values().removeIf(e -> e.expires <= now); }
  private static String knownScope(String name) {
    if ("__Secure-kaa_checkout".equals(name)) return PAY;
    if ("vpn_miniapp_session".equals(name)) return MINI;
    if (NATIVE_COOKIE.equals(name)) return NATIVE;
    return null;
  }
  static boolean apiOrigin(java.net.URI uri) {
    return "https".equals(uri.getScheme()) && HOST.equals(uri.getHost()) && uri.getUserInfo() == null
        && (uri.getPort() == -1 || uri.getPort() == 443);
  }
  /**
   * Matches the scope itself or a path below it: with scope /api/pay/v1, /api/pay/v1/x matches,
   * but /api/pay/v1x and null do not.
   */
  static boolean scope(String path, String scope) {
    return path != null && (path.equals(scope) || path.startsWith(scope + "/"));
  }
  synchronized void receive(java.net.URI uri, Map<String, List<String>> headers) {
    // Only responses from the API origin under the pay or mini-app prefix may set cookies.
    if (!apiOrigin(uri) || (!scope(uri.getPath(), PAY) && !scope(uri.getPath(), MINI))) return;
    long now = now();
    for (Map.Entry<String, List<String>> header : headers.entrySet()) {
      if (!"Set-Cookie".equalsIgnoreCase(header.getKey()) || header.getValue() == null) continue;
      for (String raw : header.getValue()) {
        // Oversized or malformed Set-Cookie values are ignored instead of
        // surfacing as an exception from the API response.
        if (raw == null || raw.length() > 4096) continue;
        try {
          // One raw value may hold several cookies; a parse failure skips only this raw value
          // through the catch below.
          for (HttpCookie cookie : HttpCookie.parse(raw)) {
            String scope = knownScope(cookie.getName());
            if (scope == null) continue;
            boolean nativeCookie = NATIVE_COOKIE.equals(cookie.getName());
            // The native cookie is accepted only from the native session path, and it must be
            // HttpOnly with no Domain attribute.
            if (nativeCookie && (!scope(uri.getPath(), NATIVE) || !cookie.isHttpOnly()
                || cookie.getDomain() != null)) continue;
            String domain = cookie.getDomain();
            // Every known cookie must be Secure and have a Path exactly equal to its scope; its
            // Domain must be absent or the API host, with or without a leading dot.
            if (!cookie.getSecure() || !scope.equals(cookie.getPath()) || (domain != null
                && !HOST.equalsIgnoreCase(domain) && !("." + HOST).equalsIgnoreCase(domain))) continue;
            // Other cookies need a Max-Age from 1 to 86400 s, stored as an absolute time:
            // Max-Age=3600 at now=1000 gives expires 3,601,000. Cookies with no Max-Age are
            // dropped.
            long age = cookie.getMaxAge();
            // Max-Age 0 deletes the stored cookie, even when the value would fail the format
            // checks.
            if (age == 0) entries.remove(cookie.getName());
            else if (nativeCookie) {
              // HttpCookie reports -1 when no lifetime is given, so the native cookie is stored
              // only as a session cookie with a 43-character URL-safe value.
              if (age == -1 && cookie.getValue().matches("[A-Za-z0-9_-]{43}"))
                entries.put(cookie.getName(), new Entry(cookie.getValue(), scope, Long.MAX_VALUE));
            } else if (age >= 0 && age <= 86400 && cookie.getValue().matches("[A-Za-z0-9_-]{20,160}"))
              entries.put(cookie.getName(), new Entry(cookie.getValue(), scope,
                  now + age * 1000L));
          }
        } catch (IllegalArgumentException ignored) {}
      }
    }
  }
  synchronized String header(java.net.URI uri) {
    // Non-API origins get an empty string, so no cookie leaves the host.
    if (!apiOrigin(uri)) return "";
    long now = now();
    List<String> parts = new ArrayList<>();
    Iterator<Map.Entry<String, Entry>> iterator = entries.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<String, Entry> e = iterator.next();
      Entry v = e.getValue();
      if (v.expires <= now) iterator.remove();
      else if (scope(uri.getPath(), v.path)) parts.add(e.getKey() + "=" + v.value);
    }
    return String.join("; ", parts);
  }
  synchronized boolean hasScope(String path) {
    // Routes through header so the same scope and expiry rules apply; a path that is not a valid
    // URI makes URI.create throw IllegalArgumentException.
    return !header(java.net.URI.create("https://" + HOST + path)).isEmpty();
  }
  synchronized boolean hasNativeSession() {
    // Called only for its clock check: the native cookie has no expiry and clearAccess keeps it,
    // so the result does not depend on this call.
    now();
    return entries.containsKey(NATIVE_COOKIE);
  }
  synchronized void clearNativeSession() { entries.remove(NATIVE_COOKIE); }
  synchronized void clearMiniSession() { entries.remove("vpn_miniapp_session"); }
  // Removes every account cookie; only the native bootstrap cookie survives.
  synchronized void clearAccess() {
    entries.entrySet().removeIf(e -> !NATIVE_COOKIE.equals(e.getKey()));
  }
  /**
   * Writes only unexpired entries; saved_at lets restore detect a clock that went back.
   */
  synchronized String snapshot() throws org.json.JSONException {
    long now = now();
    prune(now);
    org.json.JSONArray array = new org.json.JSONArray();
    for (Map.Entry<String, Entry> e : entries.entrySet()) {
      Entry v = e.getValue();
      array.put(new org.json.JSONObject().put("name", e.getKey()).put("path", v.path)
          .put("value", v.value).put("expires_at", v.expires));
    }
    return new org.json.JSONObject().put("version", 1).put("saved_at", now)
        .put("entries", array).toString();
  }
  /**
   * Accepts only values org.json holds as Integer or Long, so decimals and strings raise
   * JSONException instead of being coerced.
   */
  private static long integer(org.json.JSONObject object, String name)
      throws org.json.JSONException {
    Object value = object.get(name);
    if (!(value instanceof Long) && !(value instanceof Integer))
      throw new org.json.JSONException("Invalid timestamp");
    return ((Number) value).longValue();
  }
  synchronized boolean restore(String raw) { return restore(raw, false); }
  synchronized boolean restore(String raw, boolean allowMissingNative) {
    // The jar is emptied first, so every rejection leaves it empty. Cookies are staged in restored
    // and merged only after all entries pass.
    entries.clear();
    long now = now();
    if (raw == null || raw.length() > 4096) return false;
    try {
      org.json.JSONObject root = new org.json.JSONObject(raw);
      if (root.getInt("version") != 1) return false;
      long savedAt = integer(root, "saved_at");
      if (savedAt <= 0) return false;
      // A saved_at in the future means the clock went back; then only the
      // native cookie is restored, other cookies are validated but dropped.
      boolean historicalBase = savedAt > now;
      org.json.JSONArray saved = root.getJSONArray("entries");
      // There are only three known names and duplicates are rejected, so a longer array cannot be
      // valid.
      if (saved.length() > 3) return false;
      Map<String, Entry> restored = new LinkedHashMap<>();
      java.util.Set<String> names = new HashSet<>();
      for (int i = 0; i < saved.length(); i++) {
        org.json.JSONObject item = saved.getJSONObject(i);
        String name = item.getString("name"), path = item.getString("path");
        String value = item.getString("value");
        String expected = knownScope(name);
        long expires = integer(item, "expires_at");
        boolean nativeCookie = NATIVE_COOKIE.equals(name);
        // An unknown name, a wrong path, a malformed value or a repeated name rejects the whole
        // snapshot.
        if (expected == null || !expected.equals(path)
          || !value.matches(nativeCookie ? "[A-Za-z0-9_-]{43}" : "[A-Za-z0-9_-]{20,160}") || !names.add(name)) return false;
        if (nativeCookie) {
          if (expires != Long.MAX_VALUE) return false;
          restored.put(name, new Entry(value, path, expires));
        } else {
          // Expiry must fall after saved_at and at most 24 hours later: saved_at 1,000 allows
          // expires_at up to 86,401,000.
          if (expires <= savedAt || expires - savedAt > MAX_AGE_MILLIS) return false;
          // Cookies that are already expired are dropped without failing the restore.
          if (!historicalBase && expires > now) restored.put(name, new Entry(value, path, expires));
        }
      }
      // The strict form refuses a rolled-back snapshot that lacks the native cookie.
      if (historicalBase && !allowMissingNative && !restored.containsKey(NATIVE_COOKIE)) return false;
      entries.putAll(restored);
      return true;
    } catch (org.json.JSONException | IllegalArgumentException ignored) { return false; }
  }
  synchronized void clear() { entries.clear(); }
}
