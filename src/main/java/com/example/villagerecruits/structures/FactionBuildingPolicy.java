/*
 * Narrows lists of building candidates to the building keys listed by a faction's special type,
 * for both regular worker structures and production structures. Both filters read the keys through
 * selected. They return the input list unchanged when the faction has no special type, its type
 * lists no keys, or no candidate matches, so a non-empty input never comes back empty.
 */
package com.example.villagerecruits.structures;

import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.special.SpecialFactionManager;
import com.example.villagerecruits.special.SpecialFactionType;
import com.example.villagerecruits.structures.production.ProductionStructurePool;
import com.example.villagerecruits.structures.production.ProductionSubtype;
import com.example.villagerecruits.structures.workers.WorkerStructureProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class FactionBuildingPolicy {

    private FactionBuildingPolicy() {}

    /**
     * Gives an empty set when the faction has no special type or its type lists no keys; otherwise
     * a HashSet copy of those keys.
     */
    private static Set<String> selected(String factionId) {
        VillageFaction faction = VillageFactionManager.getFaction(factionId);
        SpecialFactionType type = SpecialFactionManager.typeOf(faction);
        return type == null || type.buildingKeys().isEmpty()
                ? Set.of()
                : new HashSet<>(type.buildingKeys());
    }

    public static List<WorkerStructureProvider.Candidate> regular(String factionId,
            WorkerStructureProvider.Category category,
            List<WorkerStructureProvider.Candidate> candidates) {
        Set<String> selected = selected(factionId);
        if (selected.isEmpty()) return candidates;
        List<WorkerStructureProvider.Candidate> assigned = new ArrayList<>();
        for (var candidate : candidates)
            if (candidate.category == category && selected.contains(candidate.key)) assigned.add(candidate);
        // Falling back to the whole list means a selection that matches nothing in this category
        // never leaves the caller with no choice.
        return assigned.isEmpty() ? candidates : assigned;
    }

    public static List<String> production(String factionId,
            ProductionSubtype subtype,
            List<String> candidates) {
        Set<String> selected = selected(factionId);
        if (selected.isEmpty()) return candidates;
        List<String> assigned = new ArrayList<>();
        // Walks the selected set rather than the candidates, so the result follows HashSet
        // iteration order, not the order of the candidates list.
        for (String key : selected)
            if (ProductionStructurePool.subtypeOf(key) == subtype && candidates.contains(key)) assigned.add(key);
        return assigned.isEmpty() ? candidates : assigned;
    }
}
