package com.example.villagerecruits.technology;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Research a member of a player faction asked for, per faction id. The village steward
 * prefers a request over its own reading of the situation.
 */
public final class ResearchRequests {

    private static final Map<String, Technology> REQUESTS = new ConcurrentHashMap<>();

    private ResearchRequests() {}

    /** A member's request: the faction's one request, replacing any earlier one. */
    public static void request(String factionId, Technology tech) {
        if (factionId != null && tech != null) REQUESTS.put(factionId, tech);
    }

    /** The technology requested for the faction, or null. */
    public static Technology requested(String factionId) {
        return factionId == null ? null : REQUESTS.get(factionId);
    }

    /** Drops the faction's request once it has been started. */
    public static void clear(String factionId) {
        if (factionId != null) REQUESTS.remove(factionId);
    }

    public static void reset() {
        REQUESTS.clear();
    }
}
