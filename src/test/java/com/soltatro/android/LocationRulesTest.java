/*
 * Checks the location rules directly, with no screens involved. It covers how tagged outbound
 * configs become list items and how those items are filtered by search terms and category. It also
 * covers when a latency result is kept or dropped by generation and network, how the latency queue
 * holds one job per key and cancels them, and how a physical network is picked from candidates.
 * Every test builds its own inputs, so each assertion pins one exact rule.
 */
package com.soltatro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationRulesTest {
    /**
     * Builds a minimal outbound config from a tag and a protocol type, with a fixed server, port
     * 443 and TLS enabled; a test that needs a transport adds it to the returned object
     * afterwards.
     */
    static JSONObject config(String tag, String type) throws Exception {
        return Api.obj("type", type, "tag", tag, "server", "host.example", "server_port", 443,
            "tls", Api.obj("enabled", true));
    }

    @Test
    public void itemsTakeTheirCountryTitleAndRoleFromTheTag() throws Exception {
        List<JSONObject> configs = new ArrayList<>();
        configs.add(config("🇫🇷 France | Paris", "vless"));
        configs.add(config("[PL] | Main", "vless"));
        configs.add(config("Poland France", "hysteria2"));
        configs.add(config("FRANKFURT", "hysteria2"));
        configs.add(config("PL main", "hysteria2"));
        configs.add(config("", "vless"));
        // The assertions read items by index, so items keep the order of the configs: index 0 is
        // the Paris config and index 5 is the one with the empty tag.
        List<LocationPresentation.Item> items = LocationPresentation.items(configs);
        assertEquals("FR", items.get(0).countryCode);
        assertEquals("Paris", items.get(0).title);
        assertFalse(items.get(0).reserve);
        assertEquals("PL", items.get(1).countryCode);
        assertEquals(I18n.text(R.string.kaa_location_main), items.get(1).title);
        // This tag names two countries, so no single code is picked and the item falls under
        // OTHER; its hysteria2 type is what makes it a reserve.
        assertEquals("both countries count as other", "OTHER", items.get(2).countryCode);
        assertTrue("Hysteria2 is a reserve", items.get(2).reserve);
        // The letters FR inside FRANKFURT are not taken as a country code, so this item also lands
        // in OTHER.
        assertEquals("FR inside a word is no code", "OTHER", items.get(3).countryCode);
        // The tag "PL main" carries a main marker, so this hysteria2 item is not marked as a
        // reserve.
        assertFalse("a main marker keeps Hysteria2 main", items.get(4).reserve);
        // An empty tag gets a numbered title built from the config's position: the sixth config
        // gets number 6.
        assertEquals(I18n.text(R.string.kaa_location_number, I18n.number(6)), items.get(5).title);
    }

    @Test
    public void theFilterMatchesEveryTermWithinTheCategory() throws Exception {
        List<JSONObject> configs = new ArrayList<>();
        configs.add(config("🇫🇷 France | Paris", "vless"));
        configs.add(config("🇵🇱 Poland | Warsaw", "hysteria2"));
        JSONObject lte = config("🇫🇷 FR | LTE", "vless");
        lte.put("transport", Api.obj("type", "xhttp"));
        configs.add(lte);
        List<LocationPresentation.Item> items = LocationPresentation.items(configs);
        // A blank or space-only query matches everything in category 0, so all three items come
        // back. With no query, category 1 keeps one item, category 2 keeps the Warsaw item and
        // category 3 keeps the xhttp item titled LTE.
        assertEquals(3, LocationPresentation.filter(items, "  ", 0).size());
        assertEquals(1, LocationPresentation.filter(items, "", 1).size());
        assertEquals("Warsaw", LocationPresentation.filter(items, "", 2).get(0).title);
        assertEquals("LTE", LocationPresentation.filter(items, "", 3).get(0).title);
        // A Russian query for France matches both French items, so country names also match in
        // another language. Case is ignored, and every term must match: "FRANCE paris" finds one
        // item, while "france backup" finds none because no item matches "backup".
        assertEquals(2, LocationPresentation.filter(items, "франция", 0).size());
        assertEquals(1, LocationPresentation.filter(items, "FRANCE paris", 0).size());
        assertEquals(0, LocationPresentation.filter(items, "france backup", 0).size());
        assertEquals("LTE", LocationPresentation.filter(items, "lte", 0).get(0).title);
    }

    @Test
    public void latencyResultsCountOnlyForTheCurrentGenerationAndNetwork() {
        LatencyState state = new LatencyState();
        // Before any network is set, fresh returns null even for a key that could be stored.
        assertNull("no network, nothing fresh", state.fresh("a", 0, 1000));
        state.network(7, "wifi");
        // With a ttl of 1000, this stored result counts as fresh at time 500 but not at 1100.
        LocationLatency.Result old = state.result("a", LocationLatency.State.OK, 20, 443, 100);
        state.values.put(state.key("a"), old);
        assertEquals(20, state.fresh("a", 500, 1000).milliseconds);
        assertNull("stale after the ttl", state.fresh("a", 1100, 1000));
        // Cancelling makes the result built earlier unacceptable. A new result for "a" is then
        // accepted, and a second one for the same key is refused.
        state.cancel();
        assertFalse(state.accept(old));
        assertTrue(state.accept(state.result("a", LocationLatency.State.OK, 20, 443, 100)));
        assertFalse(state.accept(state.result("a", LocationLatency.State.OK, 30, 443, 200)));
        // Under the same network id 7, a different link description counts as a change.
        assertTrue(state.changed(7, "other link"));
        // This result is created under network 7, so it is dropped once network 8 becomes current.
        LocationLatency.Result before = state.result("b", LocationLatency.State.OK, 20, 443, 100);
        state.network(8, "wifi");
        assertFalse("a result of another network is dropped", state.accept(before));
    }

    @Test
    public void theQueueRunsOneJobAKeyAndCancelsThemAll() throws Exception {
        // Try-with-resources closes the queue even when an assertion fails; the explicit close
        // inside the block lets the test check that a closed queue refuses new work.
        try (LatencyQueue queue = new LatencyQueue()) {
            CountDownLatch release = new CountDownLatch(1);
            CountDownLatch done = new CountDownLatch(2);
            // Each job blocks on the release latch, so both jobs are still occupied while cancel
            // runs; an interrupt ends the wait without an error.
            Runnable blocked = () -> { try { release.await(); } catch (InterruptedException stop) { } };
            // The third argument is the completion callback, and the done latch expects exactly
            // two calls, one for each accepted job.
            assertTrue(queue.submit("a", blocked, done::countDown));
            assertFalse("one job a key", queue.submit("a", blocked, done::countDown));
            assertTrue(queue.submit("b", blocked, done::countDown));
            assertTrue(queue.contains("a"));
            queue.cancel();
            // Cancel must fire both completion callbacks within five seconds, even though the jobs
            // have not been released.
            assertTrue(done.await(5, TimeUnit.SECONDS));
            assertFalse(queue.pending());
            // Releasing the latch lets any worker that is still blocked return before the queue is
            // closed.
            release.countDown();
            queue.close();
            assertFalse("a closed queue takes nothing", queue.submit("c", () -> {}, () -> {}));
        }
    }

    @Test
    public void thePhysicalNetworkIsChosenByValidationPreferenceTransportAndCurrency() {
        List<PhysicalNetworkSelection.Candidate> candidates = new ArrayList<>();
        // An empty candidate list yields null.
        assertNull(PhysicalNetworkSelection.choose(candidates));
        candidates.add(new PhysicalNetworkSelection.Candidate("cell", true, false, 1, false));
        candidates.add(new PhysicalNetworkSelection.Candidate("wifi", false, true, 2, true));
        // Trace: cell has the second constructor argument set and wifi does not, so cell wins,
        // even though wifi has the higher number and the last flag set.
        assertEquals("validated first", "cell", PhysicalNetworkSelection.choose(candidates));
        candidates.add(new PhysicalNetworkSelection.Candidate("ethernet", true, false, 3, false));
        // Among candidates whose second and third arguments match, the higher number wins:
        // ethernet with 3 beats cell with 1.
        assertEquals("ethernet", PhysicalNetworkSelection.choose(candidates));
        candidates.add(new PhysicalNetworkSelection.Candidate("preferred", true, true, 0, false));
        // Setting the third argument outranks the number, so "preferred" with 0 beats ethernet
        // with 3.
        assertEquals("preferred", PhysicalNetworkSelection.choose(candidates));
        candidates.add(new PhysicalNetworkSelection.Candidate("b", true, true, 0, true));
        // On a full tie, the candidate with the last flag set wins; between two such candidates,
        // the smaller id wins, so "a" beats "b".
        assertEquals("current wins a tie", "b", PhysicalNetworkSelection.choose(candidates));
        candidates.add(new PhysicalNetworkSelection.Candidate("a", true, true, 0, true));
        assertEquals("then the smallest id", "a", PhysicalNetworkSelection.choose(candidates));
    }
}
