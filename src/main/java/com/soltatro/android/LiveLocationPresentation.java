/*
 * Builds the display list of location items once from the configs and indexes each item by tag and
 * by config id. The first item wins when several share a key. resolve chooses which lookup to use
 * from what the caller knows.
 */
package com.soltatro.android;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class LiveLocationPresentation {
    private final List<LocationPresentation.Item> items;
    private final Map<String, LocationPresentation.Item> byId = new HashMap<>();
    private final Map<String, LocationPresentation.Item> byTag = new HashMap<>();

    LiveLocationPresentation(List<JSONObject> configs) {
        items = Collections.unmodifiableList(LocationPresentation.items(configs));
        for (LocationPresentation.Item item : items) {
            byTag.putIfAbsent(item.tag, item);
            // Item index is used as a position in configs; only supported configs get an id entry,
            // so other items resolve only by tag or index.
            JSONObject config = configs.get(item.index);
            if (Configs.supported(config)) byId.putIfAbsent(Configs.id(config), item);
        }
    }

    List<LocationPresentation.Item> items() {
        return items;
    }

    LocationPresentation.Item selected(int storedIndex) {
        if (items.isEmpty()) return null;
        // Clamps the index: -3 gives the first item, and 10 with four items gives the last.
        return items.get(Math.max(0, Math.min(storedIndex, items.size() - 1)));
    }

    LocationPresentation.Item resolve(boolean hasId, String id,
                                      String tag, int fallbackIndex) {
        // Without an id the index is used. A non-empty id uses only the id map, returning null
        // when it is unknown, and a null or empty id falls back to the tag.
        if (!hasId) return selected(fallbackIndex);
        if (id != null && !id.isEmpty()) return byId.get(id);
        return byTag.get(tag);
    }
}
