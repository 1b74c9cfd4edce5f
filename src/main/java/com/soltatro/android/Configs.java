/*
 * Turns subscription text into a list of outbound JSON objects and builds runtime configs from
 * them. parse accepts three shapes: a versioned profile bundle, a JSON document with an
 * "outbounds" array, or a list of links that is plain or Base64-encoded. Entries that cannot run
 * are kept in the list but marked with "_kaa_unsupported". Entries that can run must pass
 * validate, which rejects insecure TLS and raises a user error that aborts the whole parse. id,
 * indexOfId and preferredIndex pick which entry to use, and build turns that entry into either an
 * "xray" wrapper or a full config with a tun inbound, DNS and routing.
 */
package com.soltatro.android;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Configs {
    /**
     * Outbound types that parse drops from an "outbounds" array instead of listing.
     */
    private static final Set<String> INTERNAL =
        new HashSet<>(Arrays.asList("selector", "urltest", "direct", "block", "dns", "reject"));

    /**
     * Returns at least one entry or throws NO_CONFIGURATIONS. Any validation failure, bad URI or
     * bad Base64 throws for the whole input, not just for the one entry.
     */
    static List<JSONObject> parse(String raw) throws Exception {
        List<JSONObject> output = new ArrayList<>();
        String value = raw.trim();
        if (value.startsWith("{")) {
            JSONObject root = new JSONObject(value);
            // A bundle: each profile holds one link plus a display name and key.
            if (root.has("kaa_native_version")) {
                // optInt gives 0 for a non-numeric value, so only a version of exactly 1 is
                // accepted.
                if (root.optInt("kaa_native_version") != 1) {
                    throw new UserErrors.ArgumentFailure(UserErrors.Kind.INVALID_CONFIGURATION);
                }
                JSONArray profiles = root.getJSONArray("profiles");
                // At most 128 profiles are accepted; longer bundles are rejected outright.
                if (profiles.length() > 128) {
                    throw new UserErrors.ArgumentFailure(UserErrors.Kind.INVALID_CONFIGURATION);
                }
                for (int index = 0; index < profiles.length(); index++) {
                    JSONObject profile = profiles.getJSONObject(index);
                    if (retired(profile.getString("kind"))) continue;
                    // Each profile's uri goes back through parse, so it must yield exactly one
                    // entry. A Base64 or multi-line uri with several links throws here, and one
                    // that yields none throws NO_CONFIGURATIONS from the nested call.
                    List<JSONObject> parsed = parse(profile.getString("uri"));
                    if (parsed.size() != 1) {
                        throw new UserErrors.ArgumentFailure(
                            UserErrors.Kind.INVALID_CONFIGURATION
                        );
                    }
                    for (JSONObject config : parsed) {
                        // The profile name overrides the tag taken from the link fragment or host.
                        if (profile.has("name")) config.put("tag", profile.getString("name"));
                        // optString stores an empty string when the profile has no key.
                        config.put("_kaa_server_key", profile.optString("key"));
                        output.add(config);
                    }
                }
                // Reached when every profile had a retired kind.
                if (output.isEmpty()) {
                    throw new UserErrors.ArgumentFailure(UserErrors.Kind.NO_CONFIGURATIONS);
                }
                return output;
            }

            JSONArray outbounds = root.getJSONArray("outbounds");
            for (int index = 0; index < outbounds.length(); index++) {
                // Copies through a string round trip, so the markers added below land on a
                // separate object from the parsed root.
                JSONObject config = new JSONObject(outbounds.getJSONObject(index).toString());
                String type = config.optString("type");
                if (type.isEmpty() || INTERNAL.contains(type) || retired(type)) continue;
                // Unsupported entries are kept but marked; validate returns early for them.
                if (!nativeSupported(config)) config.put("_kaa_unsupported", true);
                validate(config);
                output.add(config);
            }
        } else {
            // Subscriptions without a scheme are treated as Base64-encoded link lists.
            if (!value.contains("://")) {
                // The MIME decoder tolerates line breaks in the encoded text and throws on
                // characters outside the Base64 alphabet.
                value = new String(Base64.getMimeDecoder().decode(value), StandardCharsets.UTF_8);
            }
            // Splits on both LF and CRLF line endings.
            for (String rawLine : value.split("\\r?\\n")) {
                String line = rawLine.trim();
                // Lines without a scheme, such as blank or comment lines, are skipped silently.
                if (!line.matches("[A-Za-z][A-Za-z0-9+.-]*://.*")) continue;
                // URI throws on characters such as unescaped spaces, which aborts the whole parse.
                URI uri = new URI(line);
                String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
                if (retired(scheme)) continue;
                Map<String, String> query = new HashMap<>();
                if (uri.getRawQuery() != null) {
                    // Pairs are split before decoding, so an encoded "&" or "=" inside a value
                    // survives. A repeated key keeps its last value: "sni=a&sni=b" gives "b".
                    for (String parameter : uri.getRawQuery().split("&")) {
                        String[] pair = parameter.split("=", 2);
                        query.put(decode(pair[0]), pair.length == 2 ? decode(pair[1]) : "");
                    }
                }
                // The display name comes from the fragment, or from the host when there is no
                // fragment.
                String name = uri.getRawFragment() == null
                    ? uri.getHost()
                    : decode(uri.getRawFragment());
                if (name == null || name.isBlank()) name = protocolName(scheme);

                boolean vless = "vless".equals(scheme);
                boolean hysteria = "hysteria2".equals(scheme) || "hy2".equals(scheme);
                // A link without type or security counts as plain tcp with no security.
                String type = query.getOrDefault("type", "tcp");
                String security = query.getOrDefault("security", "");
                boolean nativeCandidate = vless || hysteria;
                // Non-VLESS schemes pass this test, and only Hysteria2 is also a candidate. VLESS
                // needs tcp or xhttp with reality or tls, and xhttp only with tls, so
                // "type=xhttp&security=reality" is unsupported.
                boolean supported = !vless
                    || (Arrays.asList("tcp", "xhttp").contains(type)
                    && Arrays.asList("reality", "tls").contains(security)
                    && (!"xhttp".equals(type) || "tls".equals(security)));
                if (!nativeCandidate || !supported) {
                    // Kept as a placeholder entry so the link is still listed, but never connected.
                    String protocol = vless
                        ? "xhttp".equalsIgnoreCase(type)
                            ? "VLESS · XHTTP"
                            : "VLESS · " + type.toUpperCase(Locale.ROOT)
                        : protocolName(scheme);
                    // The identity hashes the link without its fragment, so renaming a link keeps
                    // its id.
                    output.add(Api.obj(
                        "type", scheme,
                        "tag", name,
                        "_kaa_unsupported", true,
                        "_kaa_protocol", protocol,
                        "_kaa_identity", hash(line.split("#", 2)[0])
                    ));
                    continue;
                }
                // insecure wins over allowInsecure when both are present. A value of "1" or "true"
                // in any case throws for the whole input.
                if (query.getOrDefault("insecure", query.getOrDefault("allowInsecure", "0"))
                        .matches("(?i)1|true")) {
                    throw new UserErrors.ArgumentFailure(UserErrors.Kind.UNSAFE_CONFIGURATION);
                }
                // The server name falls back from sni to peer to the URI host.
                JSONObject tls = Api.obj(
                    "enabled", true,
                    "server_name", query.getOrDefault("sni", query.getOrDefault("peer", uri.getHost()))
                );
                // getPort returns -1 when the link has no port, which becomes 443.
                JSONObject config = Api.obj(
                    "type", vless ? "vless" : "hysteria2",
                    "tag", name,
                    "server", uri.getHost(),
                    "server_port", uri.getPort() > 0 ? uri.getPort() : 443,
                    "tls", tls
                );
                if (vless && "xhttp".equals(type)) {
                    // extra must be valid JSON, or the constructor throws; rejectUnsafe then scans
                    // every nesting level of it.
                    JSONObject extra = new JSONObject(query.getOrDefault("extra", "{}"));
                    rejectUnsafe(extra);
                    config.put("transport", Api.obj(
                        "type", "xhttp",
                        "host", query.getOrDefault("host", uri.getHost()),
                        "path", query.getOrDefault("path", "/"),
                        "mode", query.getOrDefault("mode", "auto"),
                        "extra", extra
                    ));
                    // The default "h2,http/1.1" becomes ["h2", "http/1.1"].
                    tls.put("alpn", new JSONArray(Arrays.asList(
                        query.getOrDefault("alpn", "h2,http/1.1").split(",")
                    )));
                    // xhttp entries get their id from the link hash; other entries get it from the
                    // canonical JSON in id.
                    config.put("_kaa_identity", hash(line.split("#", 2)[0]));
                }
                if (vless) {
                    // decode maps a missing user part to an empty uuid.
                    config.put("uuid", decode(uri.getRawUserInfo()));
                    config.put("flow", query.getOrDefault("flow", ""));
                    // The uTLS fingerprint defaults to "chrome" when the link has no fp.
                    tls.put("utls", Api.obj(
                        "enabled", true,
                        "fingerprint", query.getOrDefault("fp", "chrome")
                    ));
                    if ("reality".equals(security)) {
                        tls.put("reality", Api.obj(
                            "enabled", true,
                            "public_key", query.get("pbk"),
                            "short_id", query.getOrDefault("sid", "")
                        ));
                    }
                } else {
                    // A plus sign in the password stays a plus; only percent escapes are decoded.
                    config.put("password", uri.getRawUserInfo() == null ? "" : uri.getUserInfo());
                    // Hysteria2 entries always advertise only the "h3" ALPN.
                    tls.put("alpn", new JSONArray().put("h3"));
                }

                // Catches a blank server.
                validate(config);
                output.add(config);
            }
        }
        // Reached when no line matched a scheme or every scheme was retired.
        if (output.isEmpty()) throw new UserErrors.ArgumentFailure(UserErrors.Kind.NO_CONFIGURATIONS);
        return output;
    }

    /**
     * Compared without case, and used on bundle kinds, outbound types and URI schemes alike.
     */
    static boolean retired(String type) {
        return "amneziawg".equalsIgnoreCase(type) || "awg".equalsIgnoreCase(type);
    }

    /**
     * Hysteria2 always qualifies. VLESS qualifies with no transport, a tcp transport, a transport
     * without a type (read as tcp) or xhttp. Every other type fails.
     */
    private static boolean nativeSupported(JSONObject config) {
        String type = config.optString("type");
        if ("hysteria2".equals(type)) return true;
        if (!"vless".equals(type)) return false;
        JSONObject transport = config.optJSONObject("transport");
        return transport == null
            || "tcp".equals(transport.optString("type", "tcp"))
            || "xhttp".equals(transport.optString("type"));
    }

    /**
     * Only supported entries are checked. Any exception from rejectUnsafe, including a JSON error,
     * becomes UNSAFE_CONFIGURATION. After that the server must be non-blank and TLS must be
     * present, enabled and not insecure.
     */
    private static void validate(JSONObject config) {
        if (!supported(config)) return;
        try {
            rejectUnsafe(config);
        } catch (Exception error) {
            throw new UserErrors.ArgumentFailure(UserErrors.Kind.UNSAFE_CONFIGURATION);
        }
        if (config.optString("server").isBlank()) {
            throw new UserErrors.ArgumentFailure(UserErrors.Kind.INVALID_CONFIGURATION);
        }
        JSONObject tls = config.optJSONObject("tls");
        if (tls == null
            || !tls.optBoolean("enabled")
            || tls.optBoolean("insecure")) {
            throw new UserErrors.ArgumentFailure(UserErrors.Kind.UNSAFE_CONFIGURATION);
        }
    }

    /**
     * Null-safe; a parse marker overrides what nativeSupported would say.
     */
    static boolean supported(JSONObject config) {
        return config != null
            && !config.optBoolean("_kaa_unsupported")
            && nativeSupported(config);
    }

    /**
     * Empty for runnable entries, otherwise a localized message.
     */
    static String unsupportedReason(JSONObject config) {
        if (supported(config)) return "";
        return I18n.text(R.string.kaa_message_f32bde33be);
    }

    static boolean hasSupported(List<JSONObject> configs) {
        for (JSONObject config : configs) if (supported(config)) return true;
        return false;
    }

    /**
     * The result is "sha256:" plus 64 hex digits. Without a stored identity the hash covers
     * canonical, so two entries that differ only in tag or display fields share an id.
     */
    static String id(JSONObject config) {
        if (config == null) return "";
        String identity = config.optString("_kaa_identity");
        if (!identity.isEmpty()) return "sha256:" + identity;
        return "sha256:" + hash(canonical(config));
    }

    /**
     * Snapshots the keys into a list, so callers may remove keys while looping over it.
     */
    private static List<String> keys(JSONObject object) {
        List<String> values = new ArrayList<>();
        Iterator<String> iterator = object.keys();
        while (iterator.hasNext()) values.add(iterator.next());
        return values;
    }

    // Stable serialization with sorted keys; display-only and internal fields are left out.
    private static String canonical(Object value) {
        // Every member is followed by a comma, including the last, so {b:2,a:1} becomes
        // {"a":1,"b":2,}. The string is only hashed, never parsed.
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            List<String> keys = keys(object);
            Collections.sort(keys);
            StringBuilder json = new StringBuilder("{");
            for (String key : keys) {
                if ("tag".equals(key)
                    || key.startsWith("_kaa_")
                    || Arrays.asList(
                        "country", "country_code", "country_name", "display_name", "sort_order"
                    ).contains(key)) continue;
                json.append(JSONObject.quote(key)).append(':')
                    .append(canonical(object.opt(key))).append(',');
            }
            return json.append('}').toString();
        }
        // Array order is kept, since it can matter.
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder json = new StringBuilder("[");
            for (int index = 0; index < array.length(); index++) {
                json.append(canonical(array.opt(index))).append(',');
            }
            return json.append(']').toString();
        }
        if (value == null || value == JSONObject.NULL) return "null";
        if (value instanceof String) return JSONObject.quote((String) value);
        return String.valueOf(value);
    }

    /**
     * Produces lowercase hex, two digits per byte, so byte -1 becomes "ff".
     */
    private static String hash(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            StringBuilder output = new StringBuilder();
            for (byte item : digest.digest(value.getBytes(StandardCharsets.UTF_8))) {
                output.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            }
            return output.toString();
        } catch (Exception error) {
            // SHA-256 is a required algorithm on Java platforms, so this branch turns the checked
            // exception into an unchecked one.
            throw new IllegalStateException(error);
        }
    }

    /**
     * Returns the first supported entry whose id matches, or -1. A match on an unsupported entry
     * is passed over.
     */
    static int indexOfId(List<JSONObject> configs, String id) {
        if (id == null || id.isEmpty()) return -1;
        for (int index = 0; index < configs.size(); index++) {
            if (id.equals(id(configs.get(index))) && supported(configs.get(index))) return index;
        }
        return -1;
    }

    /**
     * The tag is consulted only when no id is given. A stale id falls through with an empty tag,
     * so the list then picks by protocol priority.
     */
    static int preferredIndex(List<JSONObject> configs, String id, String tag) {
        int index = indexOfId(configs, id);
        return index >= 0
            ? index
            : preferredIndex(configs, id == null || id.isEmpty() ? tag : "");
    }

    /**
     * Priority is tag match, then Reality, then Hysteria2, then any supported entry. It returns 0
     * even when nothing is supported or the list is empty, so callers must check the result.
     */
    static int preferredIndex(List<JSONObject> configs, String tag) {
        if (tag != null && !tag.isEmpty()) {
            for (int index = 0; index < configs.size(); index++) {
                if (tag.equals(configs.get(index).optString("tag")) && supported(configs.get(index))) return index;
            }
        }
        for (int index = 0; index < configs.size(); index++) {
            if (supported(configs.get(index)) && protocolLabel(configs.get(index)).equals("Reality")) return index;
        }
        for (int index = 0; index < configs.size(); index++) {
            if (supported(configs.get(index)) && configs.get(index).optString("type").equals("hysteria2")) return index;
        }
        for (int index = 0; index < configs.size(); index++) if (supported(configs.get(index))) return index;
        return 0;
    }

    /**
     * Unknown types are uppercased, so "vless" becomes "VLESS".
     */
    private static String protocolName(String type) {
        switch (type) {
            case "hysteria2": case "hy2": return "Hysteria2";
            case "wireguard": case "wg": return "WireGuard";
            default: return type.toUpperCase(Locale.ROOT);
        }
    }

    /**
     * Placeholders return their stored label. VLESS with a non-tcp transport gives e.g. "VLESS ·
     * XHTTP", enabled reality gives "Reality", and other VLESS gives "VLESS · TLS".
     */
    static String protocolLabel(JSONObject config) {
        if (config == null) return I18n.text(R.string.kaa_message_0d4abb9985);
        if (config.has("_kaa_protocol")) return config.optString("_kaa_protocol");
        String type = config.optString("type");
        if (!"vless".equals(type)) return protocolName(type);
        JSONObject transport = config.optJSONObject("transport");
        if (transport != null && !"tcp".equals(transport.optString("type", "tcp"))) {
            return "VLESS · " + transport.optString("type").toUpperCase(Locale.ROOT);
        }
        JSONObject reality = config.optJSONObject("tls") == null
            ? null
            : config.optJSONObject("tls").optJSONObject("reality");
        return reality != null && reality.optBoolean("enabled") ? "Reality" : "VLESS · TLS";
    }

    /**
     * Walks every object and array level. Keys match without case, and String.valueOf makes a
     * boolean true, the number 1 and the string "TRUE" all count as enabled.
     */
    private static void rejectUnsafe(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (String key : keys(object)) {
                String lower = key.toLowerCase(Locale.ROOT);
                Object nested = object.opt(key);
                if (Arrays.asList("insecure", "allowinsecure").contains(lower)
                    && String.valueOf(nested).matches("(?i)true|1")) {
                    throw new UserErrors.ArgumentFailure(UserErrors.Kind.UNSAFE_CONFIGURATION);
                }
                // A null or JSON-null downloadSettings passes. Anything else must be an object
                // whose security is "tls", and a missing security is rejected.
                if ("downloadsettings".equals(lower) && nested != null && nested != JSONObject.NULL) {
                    boolean tls = false;
                    if (!(nested instanceof JSONObject)) {
                        throw new UserErrors.ArgumentFailure(UserErrors.Kind.UNSAFE_CONFIGURATION);
                    }
                    JSONObject download = (JSONObject) nested;
                    for (String downloadKey : keys(download)) {
                        if (downloadKey.equalsIgnoreCase("security")) {
                            if (!"tls".equalsIgnoreCase(download.optString(downloadKey))) {
                                throw new UserErrors.ArgumentFailure(
                                    UserErrors.Kind.UNSAFE_CONFIGURATION
                                );
                            }
                            tls = true;
                        }
                    }
                    if (!tls) {
                        throw new UserErrors.ArgumentFailure(UserErrors.Kind.UNSAFE_CONFIGURATION);
                    }
                }
                // Recurses even after the checks, so nested objects inside downloadSettings are
                // also scanned.
                rejectUnsafe(nested);
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int index = 0; index < array.length(); index++) rejectUnsafe(array.opt(index));
        }
    }

    /**
     * Null becomes "", and URLDecoder also turns "+" into a space.
     */
    static String decode(String value) {
        try {
            return value == null ? "" : URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Throws INVALID_CONFIGURATION for unsupported entries and reruns the parse-time safety
     * checks.
     */
    static String build(JSONObject outbound) throws Exception {
        if (!supported(outbound)) {
            throw new UserErrors.ArgumentFailure(UserErrors.Kind.INVALID_CONFIGURATION);
        }
        validate(outbound);
        JSONObject transport = outbound.optJSONObject("transport");
        if (transport != null && "xhttp".equals(transport.optString("type"))) {
            // xhttp entries are not converted: the node is wrapped with its internal "_kaa_"
            // fields still present.
            return Api.obj("_kaa_engine", "xray", "node", outbound).toString();
        }
        return buildBox(outbound);
    }

    /**
     * Builds a config whose only outbound is a local SOCKS5 proxy. It skips the supported and
     * validate checks.
     */
    static String boxForSocks(int port, String username, String password) throws Exception {
        return buildBox(Api.obj(
            "type", "socks", "server", "127.0.0.1", "server_port", port,
            "version", "5", "username", username, "password", password
        ));
    }

    /**
     * The copy leaves the caller's object unchanged while internal and display-only keys are
     * removed.
     */
    private static String buildBox(JSONObject outbound) throws Exception {
        JSONObject runtime = new JSONObject(outbound.toString());
        for (String key : keys(runtime)) {
            if (key.startsWith("_kaa_") || Arrays.asList(
                "country", "country_code", "country_name", "display_name", "sort_order"
            ).contains(key)) {
                runtime.remove(key);
            }
        }
        // The fixed tag "vpn" is the tag that the DNS detour and the final route below refer to.
        runtime.put("tag", "vpn");
        // Names the local DNS server defined below, which resolves the server's domain.
        runtime.put("domain_resolver", "bootstrap");
        JSONObject config = Api.obj("log", Api.obj("level", "warn", "timestamp", true));
        config.put("dns", Api.obj("servers", new JSONArray()
            .put(Api.obj("type", "local", "tag", "bootstrap"))
            .put(Api.obj("type", "udp", "tag", "remote-dns", "server", "1.1.1.1", "detour", "vpn")),
            "final", "remote-dns", "strategy", "ipv4_only"));
        config.put("inbounds", new JSONArray().put(Api.obj(
            "type", "tun", "tag", "tun-in", "address", new JSONArray()
                .put("172.19.0.1/30").put("fdfe:dcba:9876::1/126"),
            "mtu", 1400, "auto_route", true, "strict_route", true, "stack", "gvisor"
        )));
        config.put("outbounds", new JSONArray().put(runtime));
        // Traffic is sniffed first so that DNS packets can be hijacked, and everything else goes
        // out through "vpn".
        config.put("route", Api.obj("rules", new JSONArray()
            .put(Api.obj("action", "sniff"))
            .put(Api.obj("protocol", "dns", "action", "hijack-dns")),
            "final", "vpn", "auto_detect_interface", true));
        return config.toString();
    }
}
