/*
 * Picks a subscription URL for trial recovery and returns the first one the server will serve.
 * Candidates go into a LinkedHashSet, which keeps first positions and drops duplicates: the
 * caller's public URL comes first if a listed device has it, then devices with a hardware id, then
 * the rest. With publicUrl A and devices [A without hwid, B with hwid], the order is A, B.
 */
package com.soltatro.android;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class TrialDeviceRecovery {
  static final class Result {
    final String url;
    final String raw;
    Result(String url, String raw) { this.url = url; this.raw = raw; }
  }
  interface Fetch { String get(String url) throws Exception; }

  static Result load(JSONArray devices, String publicUrl, Fetch fetch) throws Exception {
    Set<String> candidates = new LinkedHashSet<>();
    if (publicUrl != null) {
      for (int i = 0; i < devices.length(); i++) {
        JSONObject device = devices.optJSONObject(i);
        if (device != null && publicUrl.equals(device.optString("url")) && Api.subscriptionUrl(publicUrl)) {
          candidates.add(publicUrl);
        }
      }
    }
    for (boolean withHwid : new boolean[] { true, false }) {
      for (int i = 0; i < devices.length(); i++) {
        JSONObject device = devices.optJSONObject(i);
        // optBoolean defaults to false, so devices without hwid_present fall into the second pass.
        if (device == null || device.optBoolean("hwid_present") != withHwid) continue;
        String url = device.optString("url");
        if (Api.subscriptionUrl(url)) candidates.add(url);
      }
    }
    for (String url : candidates) {
      try {
        return new Result(url, fetch.get(url));
      } catch (SubscriptionFetch.Failure failure) {
        // A slot already bound to another device: try the next candidate.
        // All other responses remain authoritative.
        if (failure.status != 409 || !"DEVICE_SLOT_ALREADY_BOUND".equals(failure.code)) throw failure;
      }
    }
    // No valid candidate means no trial is offered; otherwise every candidate was bound elsewhere.
    throw candidates.isEmpty()
      ? new UserErrors.Failure(UserErrors.Kind.TRIAL_UNAVAILABLE)
      : new UserErrors.Failure(UserErrors.Kind.TRIAL_DEVICES_BOUND);
  }
}
