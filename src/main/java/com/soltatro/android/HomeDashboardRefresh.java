/*
 * Throttles periodic account-dashboard requests and builds a comparison key for the dashboard's
 * visible state. begin is the only mutator, and it records the generation and time only when it
 * grants a request.
 */
package com.soltatro.android;

import org.json.JSONArray;
import org.json.JSONObject;

final class HomeDashboardRefresh {
    static final long TTL_MS = 30_000;

    private long generation = Long.MIN_VALUE;
    private long attemptedAt = Long.MIN_VALUE;

    /** Reserve the one periodic account-dashboard request allowed for this session state. */
    boolean begin(long now, long lastSuccessfulAt, boolean hasSuccess, long sessionGeneration,
            boolean signedIn, boolean networkAvailable, boolean foreground,
            boolean dashboardInFlight, boolean refreshInFlight) {
        // Any blocked precondition refuses without recording an attempt.
        if (!signedIn || !networkAvailable || !foreground
                || dashboardInFlight || refreshInFlight) return false;
        // A success under 30 s old blocks: with success at 100000, now 125000 refuses and now
        // 130000 passes. A zero or negative timestamp, or a clock that reads earlier than it, does
        // not block.
        if (hasSuccess && lastSuccessfulAt > 0 && now >= lastSuccessfulAt
                && now - lastSuccessfulAt < TTL_MS) return false;
        // Within one session generation an attempt also blocks for 30 s, whether or not it
        // succeeded; a new generation passes at once.
        if (generation == sessionGeneration && attemptedAt != Long.MIN_VALUE
                && now >= attemptedAt && now - attemptedAt < TTL_MS) return false;
        generation = sessionGeneration;
        attemptedAt = now;
        return true;
    }

    /** Builds a key that changes whenever the visible dashboard state changes. */
    static String presentationKey(JSONObject dashboard, boolean signedIn, boolean failed) {
        // Trial fields are read only when not entitled, and the failure flag counts only when
        // there is no dashboard; the fixed element order makes equal states give equal strings.
        boolean entitled = dashboard != null && dashboard.optBoolean("entitled");
        JSONObject trial = dashboard != null && !entitled
            ? dashboard.optJSONObject("home_trial") : null;
        JSONArray key = new JSONArray()
            .put(signedIn)
            .put(entitled)
            .put(trial != null)
            .put(dashboard == null && failed);
        if (trial != null) {
            key.put(trial.optBoolean("waiting_first_connection"))
                .put(trial.optString("expires"))
                .put(trial.optString("state"))
                .put(trial.optLong("used_bytes"))
                .put(trial.optLong("total_bytes"));
        } else if (entitled) {
            key.put(dashboard.optString("expires"));
        }
        return key.toString();
    }
}
