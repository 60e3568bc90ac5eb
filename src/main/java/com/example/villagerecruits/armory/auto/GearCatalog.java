package com.example.villagerecruits.armory.auto;

import com.example.villagerecruits.armory.ArmorySlot;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Every registered item that can fill a slot, scored by {@link GearStats} and
 * sorted best first. Built once per slot and kept until {@link #invalidate}.
 */
public final class GearCatalog {
    private GearCatalog() {}

    /** One catalogue piece: its id, the item and its score in the slot. */
    public record Candidate(String id, Item item, double score) {}

    private static final Map<ArmorySlot, List<Candidate>> CACHE = new EnumMap<>(ArmorySlot.class);

    /** The pieces that fit a slot, best first. */
    public static synchronized List<Candidate> forSlot(ArmorySlot slot) {
        if (slot == null) return List.of();
        List<Candidate> cached = CACHE.get(slot);
        if (cached != null) return cached;
        List<Candidate> out = new ArrayList<>();
        for (Item item : ForgeRegistries.ITEMS.getValues()) {
            double score = GearStats.score(item, slot);
            if (score <= 0) continue;
            ResourceLocation key = ForgeRegistries.ITEMS.getKey(item);
            if (key == null) continue;
            out.add(new Candidate(key.toString(), item, score));
        }
        out.sort(Comparator.comparingDouble(Candidate::score).reversed().thenComparing(Candidate::id));
        List<Candidate> frozen = List.copyOf(out);
        CACHE.put(slot, frozen);
        return frozen;
    }

    /** Drops the catalogue (registries or datapacks changed). */
    public static synchronized void invalidate() {
        CACHE.clear();
    }
}
