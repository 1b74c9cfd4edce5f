/*
 * Picks one network id from candidates by a fixed priority: validated first, then preferred, then
 * the higher transport value, then the current network, then the smallest id. choose keeps the
 * maximum under compare in one pass and returns null for an empty list.
 */
package com.soltatro.android;

import java.util.List;

final class PhysicalNetworkSelection {
    static final class Candidate {
        final String id;
        final boolean validated;
        final boolean preferred;
        final int transport;
        final boolean current;

        Candidate(String id, boolean validated, boolean preferred, int transport, boolean current) {
            this.id = id;
            this.validated = validated;
            this.preferred = preferred;
            this.transport = transport;
            this.current = current;
        }
    }

    static String choose(List<Candidate> candidates) {
        Candidate best = null;
        for (Candidate candidate : candidates) {
            // Strict greater-than means that a candidate with an equal id keeps the earlier one.
            if (best == null || compare(candidate, best) > 0) best = candidate;
        }
        return best == null ? null : best.id;
    }

    private static int compare(Candidate left, Candidate right) {
        // Each Boolean.compare ranks true above false, so a validated network beats a preferred
        // one that is not validated.
        int result = Boolean.compare(left.validated, right.validated);
        if (result == 0) result = Boolean.compare(left.preferred, right.preferred);
        if (result == 0) result = Integer.compare(left.transport, right.transport);
        if (result == 0) result = Boolean.compare(left.current, right.current);
        // Remaining ties go to the lexically smallest id.
        if (result == 0) result = -left.id.compareTo(right.id);
        return result;
    }
}
