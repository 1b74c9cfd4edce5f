package com.soltatro.android.stubs;

import com.soltatro.android.BoxEngineService;
import com.soltatro.android.EngineSocketProtector;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-ins for the engines' native libraries, kaa_xray and kaa_box, which can't run in
 * Robolectric (Robolectric shadows, named in robolectric.properties). Each takes its config,
 * refuses one that its engine could not run, and reports running until stopped; the box engine
 * first looks up its outbound server through the engine, as the native engine does.
 */
public final class NativeEngineStandIn {
    /** The config each engine runs, while it runs. */
    static volatile String xray, box;
    static volatile EngineSocketProtector protector;

    private NativeEngineStandIn() {}

    @Implements(className = "com.soltatro.android.NativeXray", isInAndroidSdk = false)
    public static class Xray {
        /**
         * Robolectric runs this empty method in place of the class's own static initializer, so
         * nothing that initializer does takes place.
         */
        @Implementation protected static void __staticInitializer__() {}

        @Implementation
        protected static int start(String config, String file, EngineSocketProtector protect) {
            try {
                JSONObject inbound = new JSONObject(config).getJSONArray("inbounds").getJSONObject(0);
                if (!"socks".equals(inbound.getString("protocol")) || !"127.0.0.1".equals(inbound.getString("listen")))
                    return 1;
            } catch (Exception unreadable) {
                return 1;
            }
            protector = protect;
            xray = config;
            return 0;
        }

        @Implementation protected static void stop() { xray = null; }

        @Implementation protected static boolean running() { return xray != null; }
    }

    @Implements(className = "com.soltatro.android.NativeBox", isInAndroidSdk = false)
    public static class Box {
        @Implementation protected static void __staticInitializer__() {}

        @Implementation
        protected static int start(String config, String dir, int tunFd, EngineSocketProtector protect,
                BoxEngineService platform) {
            try {
                JSONObject root = new JSONObject(config);
                if (tunFd < 0 || !"tun".equals(root.getJSONArray("inbounds").getJSONObject(0).getString("type")))
                    return 1;
                JSONArray outbounds = root.getJSONArray("outbounds");
                String server = outbounds.getJSONObject(0).getString("server");
                if (!server.matches("[0-9.]+|.*:.*")) {
                    Method lookup = BoxEngineService.class.getDeclaredMethod("lookup", String.class, String.class);
                    lookup.setAccessible(true);
                    if (((String) lookup.invoke(platform, "ip4", server)).isEmpty()) return 1;
                }
            } catch (Exception unreachable) {
                return 1;
            }
            protector = protect;
            box = config;
            return 0;
        }

        @Implementation protected static void stop() { box = null; }

        @Implementation protected static boolean running() { return box != null; }
    }
}
