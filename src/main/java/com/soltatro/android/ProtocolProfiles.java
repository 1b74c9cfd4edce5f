/*
 * Helpers for running an Xray proxy locally. They create a random secret, find a free loopback
 * port, and build an Xray JSON config that turns an outbound description into a VLESS-over-XHTTP
 * outbound with TLS, reached through a password-protected SOCKS inbound on 127.0.0.1.
 */
package com.soltatro.android;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.SecureRandom;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProtocolProfiles {
    static String secret() {
        // 24 random bytes encode to exactly 32 URL-safe Base64 chars, with no padding needed.
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static int localPort() throws Exception {
        // Port 0 makes the system pick a free loopback port. The socket closes on return, so the
        // number reflects only what was free at that moment.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    static String xray(JSONObject outbound, int port, String user, String pass) throws Exception {
        JSONObject tls = outbound.getJSONObject("tls");
        JSONObject transport = outbound.getJSONObject("transport");
        // Rejects outbounds with insecure TLS, TLS disabled, or a reality section.
        if (tls.optBoolean("insecure") || !tls.optBoolean("enabled") || tls.has("reality")) {
            throw new IllegalArgumentException("Unsafe XHTTP TLS");
        }
        // The fingerprint is "chrome" when there is no utls object or it has no fingerprint.
        String fingerprint = tls.optJSONObject("utls") == null
                ? "chrome" : tls.getJSONObject("utls").optString("fingerprint", "chrome");
        // serverName falls back to the server address, and allowInsecure is always false.
        JSONObject tlsSettings = Api.obj("serverName",
                tls.optString("server_name", outbound.getString("server")),
                "allowInsecure", false, "fingerprint", fingerprint);
        if (tls.has("alpn")) tlsSettings.put("alpn", tls.getJSONArray("alpn"));
        // host falls back to the server, path to "/" and mode to "auto", and extra is copied as
        // given.
        JSONObject xhttp = Api.obj("host", transport.optString("host", outbound.getString("server")),
                "path", transport.optString("path", "/"),
                "mode", transport.optString("mode", "auto"));
        if (transport.has("extra")) xhttp.put("extra", transport.getJSONObject("extra"));
        // A missing tls, transport, server, server_port or uuid makes the get calls throw
        // JSONException.
        JSONObject vnext = Api.obj("address", outbound.getString("server"), "port",
                outbound.getInt("server_port"), "users", new JSONArray().put(Api.obj(
                "id", outbound.getString("uuid"), "encryption", "none")));
        JSONObject vless = Api.obj("protocol", "vless", "tag", "vpn", "settings",
                Api.obj("vnext", new JSONArray().put(vnext)), "streamSettings",
                Api.obj("network", "xhttp", "security", "tls",
                        "tlsSettings", tlsSettings,
                        "xhttpSettings", xhttp));
        // The SOCKS inbound requires the given user and pass and enables UDP.
        JSONObject inbound = Api.obj("listen", "127.0.0.1", "port", port, "protocol", "socks",
                "settings", Api.obj("auth", "password", "accounts",
                        new JSONArray().put(Api.obj("user", user, "pass", pass)), "udp", true,
                        "ip", "127.0.0.1"));
        // Logging is off. The level-0 policy sets handshake to 10 and connIdle to 300 seconds.
        return Api.obj("log", Api.obj("loglevel", "none"),
                "inbounds", new JSONArray().put(inbound),
                "outbounds", new JSONArray().put(vless),
                "policy", Api.obj("levels", Api.obj("0", Api.obj("handshake", 10, "connIdle", 300))))
                .toString();
    }
}
