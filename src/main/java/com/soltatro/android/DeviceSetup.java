/*
 * Finds a usable subscription link for a device or, failing that, creates and activates a new
 * device. Progress is kept in one Store record per device, so a rerun passes the same create and
 * activate operation ids. load reads the backend device list and tries known and hardware-reported
 * ids through link and fetch before it falls back to create and activate. The Guard runs between
 * backend and store steps, so the caller can abort between them. The record moves from pending
 * (operation ids and body), to one holding a claim token, to complete with a device id.
 */
package com.soltatro.android;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Recover or create a bounded device binding without repeating a mutating operation. */
final class DeviceSetup {
    /**
     * Holds one JSON record per caller device id; load reads it once and overwrites it at each
     * step of progress.
     */
    interface Store {
        JSONObject read(String deviceId) throws Exception;
        void write(String deviceId, JSONObject value) throws Exception;
    }
    /**
     * The operation strings passed to create and activate come from the stored record, so a rerun
     * after a crash passes the same values.
     */
    interface Backend {
        JSONObject devices() throws Exception;
        String link(String deviceId) throws Exception;
        String fetch(String url) throws Exception;
        JSONObject create(JSONObject body, String operation) throws Exception;
        JSONObject activate(String claimToken, String operation) throws Exception;
    }
    /**
     * Any exception it throws ends load at that point.
     */
    interface Guard { void check() throws Exception; }
    /**
     * Holds the subscription URL, the raw body fetched from it, and the backend device id it
     * belongs to.
     */
    static final class Result {
        final String url;
        final String raw;
        final String deviceId;
        Result(String u, String r, String d) { url = u; raw = r; deviceId = d; }
    }

    /**
     * Returns the value only when it is a JSON string, else empty, so a missing key, JSON null or
     * number reads as no value.
     */
    private static String string(JSONObject value, String key) {
        Object v = value.opt(key);
        return v instanceof String ? (String) v : "";
    }

    /**
     * Makes fresh random ids for create and activate, and copies body by reserializing it, so
     * later edits to the caller's object don't reach the stored record.
     */
    private static JSONObject newPending(JSONObject body) throws Exception {
        return Api.obj(
            "create_operation", UUID.randomUUID().toString(),
            "activate_operation", UUID.randomUUID().toString(),
            "body", new JSONObject(body.toString())
        );
    }

    /**
     * Returns null when no listed device binds and a new one may not be made: an empty deviceId, a
     * record already marked complete, or no free slot.
     */
    static Result load(String deviceId, String hwid, JSONObject body, Backend backend,
            Store store, Guard guard) throws Exception {
        guard.check();
        JSONObject snapshot = backend.devices();
        guard.check();
        JSONArray devices = snapshot.optJSONArray("devices");
        // A missing or non-array devices field counts as a malformed response, before the store is
        // touched.
        if (devices == null) throw new UserErrors.Failure(UserErrors.Kind.INVALID_RESPONSE);

        // An empty deviceId disables the store: nothing is read or written and creation is never
        // attempted.
        JSONObject pending = deviceId.isEmpty() ? null : store.read(deviceId);
        String pendingDeviceId = pending == null ? "" : pending.optString("device_id");
        // Insertion order sets the try order and duplicates drop out, e.g. an hwid that is also
        // HWID_REPORTED is tried once.
        LinkedHashSet<String> ids = new LinkedHashSet<>();

        // Try the already known device ids first, then every device that
        // reported a hardware identity.
        for (String preferred : Arrays.asList(hwid, pendingDeviceId)) {
            // A preferred id is added only while the backend still lists it, so a stale stored id
            // is skipped.
            for (int i = 0; i < devices.length(); i++) {
                JSONObject item = devices.optJSONObject(i);
                if (item != null && !preferred.isEmpty()
                        && preferred.equals(item.optString("id"))) ids.add(preferred);
            }
        }
        for (int i = 0; i < devices.length(); i++) {
            JSONObject item = devices.optJSONObject(i);
            if (item != null && "HWID_REPORTED".equals(item.optString("identity_level"))) {
                ids.add(item.optString("id"));
            }
        }
        for (String id : ids) {
            guard.check();
            String url = backend.link(id);
            guard.check();
            // An invalid link aborts the whole load rather than moving on to the next id.
            if (!Api.subscriptionUrl(url)) throw new UserErrors.Failure(UserErrors.Kind.INVALID_LINK);
            try {
                String raw = backend.fetch(url);
                guard.check();
                // Marking the record complete makes a later load that finds no bindable device
                // return null instead of creating one.
                if (!deviceId.isEmpty()) store.write(deviceId, Api.obj("complete", true, "device_id", id));
                return new Result(url, raw, id);
            } catch (SubscriptionFetch.Failure e) {
                // Only a 409 with DEVICE_SLOT_ALREADY_BOUND moves on to the next candidate; any
                // other failure propagates.
                if (e.status != 409 || !"DEVICE_SLOT_ALREADY_BOUND".equals(e.code)) throw e;
            }
        }

        if (deviceId.isEmpty() || (pending != null && pending.optBoolean("complete"))) return null;
        if (pending == null) {
            // Missing fields read as 0 or false, so a snapshot without slot data blocks creation.
            if (snapshot.optBoolean("device_limit_overage")
                    || snapshot.optInt("remaining_device_slots") <= 0
                    || snapshot.optInt("device_limit") < 1) return null;
            pending = newPending(body);
            guard.check();
            // Written before create is called, so a crash after create still leaves the operation
            // ids for the next run.
            store.write(deviceId, pending);
        }

        String claim = "";
        boolean recovered = false;
        // Allows at most two create calls; the second only follows a tokenless reply that allows a
        // retry. claim starts empty even if the record holds a claim_token, so create is called
        // again with the stored operation id.
        for (int attempt = 0; claim.isEmpty() && attempt < 2; attempt++) {
            guard.check();
            JSONObject created = backend.create(
                pending.getJSONObject("body"),
                pending.getString("create_operation")
            );
            guard.check();
            claim = string(created, "claim_token");
            String claimedId = string(created, "claimed_device_id");
            // When the reply names an already claimed device, the record is completed and that
            // device's link is fetched instead of activating.
            if (!claimedId.isEmpty()) {
                store.write(deviceId, Api.obj("complete", true, "device_id", claimedId));
                String url = backend.link(claimedId);
                guard.check();
                if (!Api.subscriptionUrl(url)) throw new UserErrors.Failure(UserErrors.Kind.INVALID_LINK);
                String raw = backend.fetch(url);
                guard.check();
                return new Result(url, raw, claimedId);
            }
            if (claim.isEmpty()) {
                String claimState = created.optString("claim_state");
                // A second tokenless reply, or one that disallows retry, fails; e.g. a first reply
                // EXPIRED with retry_allowed true leads to one more create with new ids.
                if (recovered || !created.optBoolean("retry_allowed")
                        || !("EXPIRED".equals(claimState) || "CREATED".equals(claimState))) {
                    throw new UserErrors.Failure(UserErrors.Kind.INVALID_RESPONSE);
                }
                recovered = true;
                // One retry is allowed: store fresh operation keys before
                // the second creation attempt.
                pending = newPending(pending.getJSONObject("body"));
                store.write(deviceId, pending);
                continue;
            }
            // The token is persisted before activate, so a failure during activation leaves it in
            // the record.
            pending.put("claim_token", claim);
            store.write(deviceId, pending);
        }
        if (claim.isEmpty()) throw new UserErrors.Failure(UserErrors.Kind.INVALID_RESPONSE);
        guard.check();
        JSONObject active = backend.activate(
            claim,
            pending.getString("activate_operation")
        );
        // getString throws if either field is missing, so a partial activation reply fails before
        // the record changes.
        String url = active.getString("subscription_url");
        String activeDeviceId = active.getString("id");
        if (!Api.subscriptionUrl(url)) throw new UserErrors.Failure(UserErrors.Kind.INVALID_LINK);
        pending.put("device_id", activeDeviceId)
            .put("subscription_url", url)
            .put("complete", true)
            .remove("claim_token");
        guard.check();
        // Persisted before the fetch, so a failed fetch still leaves a complete record and a rerun
        // does not activate again.
        store.write(deviceId, pending);
        guard.check();
        String raw = backend.fetch(url);
        guard.check();
        return new Result(url, raw, activeDeviceId);
    }
}
