/*
 * Tests connection rules on the JVM: binding a device through DeviceSetup against a scripted
 * backend and an in-memory store, the order in which trial recovery tries links, the retry limits
 * of subscription fetches, subscription list parsing, and dashboard refresh throttling. The fakes
 * log every backend call in order, so tests assert the exact sequence of reads and mutations, not
 * just the final result. Failures are checked by the UserErrors kind they carry.
 */
package com.soltatro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionRulesTest {
    /**
     * Three links on one host that differ only in their token; the device test later moves one to
     * another host to check that it is refused.
     */
    static final String URL_A = "https://app.service.example/sub/aaaaaaaaaaaaaaaaaaaaaaaa";
    static final String URL_B = "https://app.service.example/sub/bbbbbbbbbbbbbbbbbbbbbbbb";
    static final String URL_C = "https://app.service.example/sub/cccccccccccccccccccccccc";

    /**
     * The 409 answer a fetch gets when the link's device slot is already bound to another device.
     */
    static SubscriptionFetch.Failure bound() {
        return new SubscriptionFetch.Failure(409, "DEVICE_SLOT_ALREADY_BOUND", "bound", 0);
    }

    /** A device backend whose answers the test sets, recording each call. */
    static final class Devices implements DeviceSetup.Backend {
        /**
         * Every backend call in order, with its argument, for sequence assertions.
         */
        final List<String> calls = new ArrayList<>();
        JSONObject devices;
        final Map<String, String> links = new HashMap<>();
        final List<String> boundUrls = new ArrayList<>();
        /**
         * Answers for create, consumed one per call; a create with the queue empty throws.
         */
        final List<JSONObject> creations = new ArrayList<>();
        /**
         * When set, activate throws it, simulating a lost answer after the device was created.
         */
        Exception activateFailure;

        public JSONObject devices() { calls.add("devices"); return devices; }
        public String link(String id) { calls.add("link " + id); return links.get(id); }
        public String fetch(String url) throws Exception {
            calls.add("fetch " + url);
            // Links listed in boundUrls fail as already bound; every other link fetches
            // successfully.
            if (boundUrls.contains(url)) throw bound();
            return "raw";
        }
        public JSONObject create(JSONObject body, String operation) {
            calls.add("create " + operation);
            return creations.remove(0);
        }
        public JSONObject activate(String claim, String operation) throws Exception {
            calls.add("activate " + operation);
            if (activateFailure != null) throw activateFailure;
            // Every successful activation yields device "new" with URL_C.
            return Api.obj("id", "new", "subscription_url", URL_C);
        }
    }

    static final class Store implements DeviceSetup.Store {
        final Map<String, String> values = new HashMap<>();
        public JSONObject read(String id) throws Exception {
            // Values are kept as strings, so each read returns a new object; an unknown id gives
            // null.
            return values.containsKey(id) ? new JSONObject(values.get(id)) : null;
        }
        public void write(String id, JSONObject value) { values.put(id, value.toString()); }
    }

    static JSONObject snapshot(int remaining, JSONObject... devices) throws Exception {
        // Device limit 3 with the given number of free slots and no overage.
        return Api.obj("devices", new JSONArray(List.of(devices)), "device_limit", 3,
            "remaining_device_slots", remaining, "device_limit_overage", false);
    }

    static DeviceSetup.Result load(Devices backend, Store store) throws Exception {
        // Local id "local", hardware id "hwid" and a device body named Phone; the final callback
        // does nothing.
        return DeviceSetup.load("local", "hwid", Api.obj("name", "Phone"), backend, store, () -> {});
    }

    @Test
    public void deviceSetupLinksAKnownDeviceBeforeCreatingOne() throws Exception {
        Devices backend = new Devices();
        // a and b report a hardware id, c was only created; links exist for a and b, and a's link
        // is already bound.
        backend.devices = snapshot(1, Api.obj("id", "a", "identity_level", "HWID_REPORTED"),
            Api.obj("id", "b", "identity_level", "HWID_REPORTED"), Api.obj("id", "c", "identity_level", "CREATED"));
        backend.links.put("a", URL_A);
        backend.links.put("b", URL_B);
        backend.boundUrls.add(URL_A);
        Store store = new Store();
        DeviceSetup.Result result = load(backend, store);
        assertEquals("b", result.deviceId);
        // a is skipped after its fetch fails as bound, b succeeds, and c is never asked for a
        // link, nor is any device created.
        assertEquals(List.of("devices", "link a", "fetch " + URL_A, "link b", "fetch " + URL_B), backend.calls);
        assertTrue(store.read("local").getBoolean("complete"));

        backend.links.put("b", "https://elsewhere.example/sub/bbbbbbbbbbbbbbbbbbbbbbbb");
        // With b's link on another host and a fresh store, loading fails instead of accepting it.
        assertThrows(UserErrors.Failure.class, () -> load(backend, new Store()));
    }

    @Test
    public void deviceSetupCreatesNothingWithoutAFreeSlot() throws Exception {
        Devices backend = new Devices();
        backend.devices = snapshot(0);
        // With zero free slots, load returns null after only reading the device list.
        assertNull(load(backend, new Store()));
        assertEquals(List.of("devices"), backend.calls);
    }

    @Test
    public void anInterruptedActivationIsRetriedWithTheSameOperationKeys() throws Exception {
        Devices backend = new Devices();
        backend.devices = snapshot(1);
        backend.creations.add(Api.obj("claim_token", "claim"));
        backend.activateFailure = new java.io.IOException("lost");
        Store store = new Store();
        // The first load creates a claim and then fails at activation; the same store is reused
        // for the retry.
        assertThrows(java.io.IOException.class, () -> load(backend, store));
        backend.activateFailure = null;
        backend.creations.add(Api.obj("claim_token", "claim"));
        assertEquals("new", load(backend, store).deviceId);
        List<String> mutations = new ArrayList<>();
        for (String call : backend.calls) if (call.startsWith("create") || call.startsWith("activate")) mutations.add(call);
        assertEquals(4, mutations.size());
        // Entries 0 and 2 are the two creates and 1 and 3 the two activations; equal strings mean
        // the operation keys were reused from the store.
        assertEquals(mutations.get(0), mutations.get(2));
        assertEquals(mutations.get(1), mutations.get(3));
        assertTrue(store.read("local").getBoolean("complete"));
    }

    @Test
    public void anExpiredClaimIsRetriedOnceWithFreshKeys() throws Exception {
        Devices backend = new Devices();
        backend.devices = snapshot(1);
        backend.creations.add(Api.obj("claim_state", "EXPIRED", "retry_allowed", true));
        backend.creations.add(Api.obj("claim_token", "claim"));
        assertEquals("new", load(backend, new Store()).deviceId);
        // calls[0] is the device list and calls[1] and calls[2] are the two creates; different
        // operation keys show the expired claim was retried with fresh ones.
        assertNotEquals(backend.calls.get(1), backend.calls.get(2));

        Devices refused = new Devices();
        refused.devices = snapshot(1);
        refused.creations.add(Api.obj("claim_state", "EXPIRED", "retry_allowed", true));
        refused.creations.add(Api.obj("claim_state", "EXPIRED", "retry_allowed", true));
        // A second expired claim is not retried again and fails.
        assertThrows(UserErrors.Failure.class, () -> load(refused, new Store()));
    }

    @Test
    public void trialRecoveryTriesThePublicLinkThenBoundDevicesThenTheRest() throws Exception {
        JSONArray devices = new JSONArray()
            .put(Api.obj("url", URL_A, "hwid_present", false))
            .put(Api.obj("url", URL_B, "hwid_present", true))
            .put(Api.obj("url", URL_C, "hwid_present", false))
            .put(Api.obj("url", "https://elsewhere.example/sub/x", "hwid_present", true));
        List<String> tried = new ArrayList<>();
        // Every fetch fails as bound and records its link, so the full trial order is visible.
        TrialDeviceRecovery.Fetch allBound = url -> { tried.add(url); throw bound(); };
        UserErrors.Failure failure = assertThrows(UserErrors.Failure.class,
            () -> TrialDeviceRecovery.load(devices, URL_C, allBound));
        assertEquals(UserErrors.Kind.TRIAL_DEVICES_BOUND, failure.kind);
        // The public link C goes first, then B, the only listed device with a hardware id on the
        // same host, then A; the link on another host is never tried.
        assertEquals(List.of(URL_C, URL_B, URL_A), tried);
        // With no public link and fetches succeeding, the first device tried, B, is the one
        // loaded.
        assertEquals(URL_B, TrialDeviceRecovery.load(devices, null, url -> url).url);
        assertEquals(UserErrors.Kind.TRIAL_UNAVAILABLE, assertThrows(UserErrors.Failure.class,
            () -> TrialDeviceRecovery.load(new JSONArray(), URL_A, url -> url)).kind);
    }

    @Test
    public void subscriptionFetchRetriesOnlyWhilePreparingAndWithinBounds() throws Exception {
        List<Long> waits = new ArrayList<>();
        int[] fetches = {0};
        SubscriptionFetch.Fetch preparing = () -> {
            fetches[0]++;
            // The first preparing answer carries a retry delay of 0, later ones 120.
            throw new SubscriptionFetch.Failure(503, "SUBSCRIPTION_NODES_PREPARING", "", fetches[0] == 1 ? 0 : 120);
        };
        assertThrows(SubscriptionFetch.PreparingTimeout.class, () -> SubscriptionFetch.load(preparing, waits::add, () -> {}));
        // Five fetches are made before load gives up with PreparingTimeout.
        assertEquals(5, fetches[0]);
        // The 0 delay becomes a 1000 ms wait and each 120 becomes 30000 ms, so the waits are
        // bounded at both ends.
        assertEquals(List.of(1000L, 30000L, 30000L, 30000L), waits);
        SubscriptionFetch.Fetch other = () -> { throw new SubscriptionFetch.Failure(503, "MAINTENANCE", "", 5); };
        assertEquals("MAINTENANCE", assertThrows(SubscriptionFetch.Failure.class,
            () -> SubscriptionFetch.load(other, waits::add, () -> {})).code);
        // A non-preparing error is rethrown at once, so no wait is added to the four already
        // recorded.
        assertEquals(4, waits.size());
    }

    static String base64(String lines) {
        // Subscription bodies are parsed here as base64 of newline-separated links.
        return Base64.getEncoder().encodeToString(lines.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void configsParseListsKeepUnsupportedLinesAndRefuseUnsafeOnes() throws Exception {
        String reality = "vless://id@fr.example:443?type=tcp&security=reality&pbk=k#France";
        // The comment line and the awg line are dropped; the xhttp line over reality is kept but
        // unsupported, giving three configs.
        List<JSONObject> configs = Configs.parse(base64(reality + "\n# note\n"
            + "hysteria2://p+w%2F@pl.example#Poland\n"
            + "vless://id@lte.example:443?type=xhttp&security=reality#LTE\n"
            + "awg://retired.example#Old"));
        assertEquals(3, configs.size());
        assertTrue(Configs.supported(configs.get(0)));
        assertEquals("Reality", Configs.protocolLabel(configs.get(0)));
        assertEquals(443, configs.get(1).getInt("server_port"));
        // Hysteria2 with no port gets 443, and its password is percent-decoded while '+' stays as
        // it is.
        assertEquals("p+w/", configs.get(1).getString("password"));
        assertFalse("xhttp needs tls", Configs.supported(configs.get(2)));
        assertEquals(0, Configs.preferredIndex(configs, ""));
        assertEquals(UserErrors.Kind.UNSAFE_CONFIGURATION, assertThrows(UserErrors.ArgumentFailure.class,
            () -> Configs.parse(reality.replace("#", "&allowInsecure=1#"))).kind);
        assertEquals(UserErrors.Kind.NO_CONFIGURATIONS, assertThrows(UserErrors.ArgumentFailure.class,
            () -> Configs.parse(base64("awg://retired.example#Old"))).kind);
        assertEquals(UserErrors.Kind.INVALID_CONFIGURATION, assertThrows(UserErrors.ArgumentFailure.class,
            () -> Configs.parse("{\"kaa_native_version\":2,\"profiles\":[]}")).kind);
    }

    @Test
    public void theDashboardIsAskedForAtMostOnceATtlUnlessTheSessionChanged() throws Exception {
        HomeDashboardRefresh refresh = new HomeDashboardRefresh();
        assertFalse(refresh.begin(1000, 0, false, 1, true, true, false, false, false));
        assertFalse(refresh.begin(1000, 0, false, 1, true, true, true, true, false));
        // Of the first three calls, only this one with the given flag combination asks.
        assertTrue(refresh.begin(1000, 0, false, 1, true, true, true, false, false));
        // One second later in the same session is still too soon, even when the previous attempt
        // failed.
        assertFalse("a failed attempt waits too", refresh.begin(2000, 0, false, 1, true, true, true, false, false));
        assertTrue("a new session asks at once", refresh.begin(2000, 0, false, 2, true, true, true, false, false));
        // With 30000 as the second argument, 40000 is refused and 61000 asks.
        assertFalse(refresh.begin(40_000, 30_000, true, 3, true, true, true, false, false));
        assertTrue(refresh.begin(61_000, 30_000, true, 3, true, true, true, false, false));

        JSONObject trial = Api.obj("entitled", false, "home_trial", Api.obj("state", "active", "used_bytes", 1));
        String key = HomeDashboardRefresh.presentationKey(trial, true, false);
        trial.getJSONObject("home_trial").put("used_bytes", 2);
        // For a non-entitled trial the key includes used bytes, so a change in usage must redraw.
        assertNotEquals(key, HomeDashboardRefresh.presentationKey(trial, true, false));
        JSONObject paid = Api.obj("entitled", true, "expires", "x", "home_trial", Api.obj("used_bytes", 1));
        String paidKey = HomeDashboardRefresh.presentationKey(paid, true, false);
        paid.getJSONObject("home_trial").put("used_bytes", 2);
        // For an entitled account, trial usage does not affect the key.
        assertEquals(paidKey, HomeDashboardRefresh.presentationKey(paid, true, false));
    }
}
