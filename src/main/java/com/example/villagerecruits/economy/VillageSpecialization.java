/*
 * Each village center gets a production specialization that is stored per chunk in
 * VillageSpecializationData. The faction's capital center always reads as CAPITAL, whatever is
 * stored. When a village is conquered or founded, its entry is reset. AI owners get one picked
 * from their stock shortfalls, while player owners get a one-time choice that choose consumes.
 * Port eligibility is worked out at that moment from nearby water columns and an ocean biome scan,
 * then stored. Production, material and population-growth amounts are scaled by the effective
 * specialization at the nearest owned center.
 */
package com.example.villagerecruits.economy;

import com.example.villagerecruits.data.VillageSpecializationData;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.events.ExtraClassesCompat;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.TerrainOracle;
import com.example.villagerecruits.structures.production.ProductionSubtype;
import com.example.villagerecruits.structures.workers.PlayerBuildConsent;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.QuartPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.BiomeSource;

/** Per-village production specialization, keyed by the chunk of the village center. */
public final class VillageSpecialization {
    private VillageSpecialization() {}

    /**
     * The label and description strings are display text. The effect of each type is applied by
     * productionAmount, populationGrowth and isPort.
     */
    public enum Type {
        DEFAULT("Default", "No production bonus"),
        FARMING("Farming", "2x wheat, cattle and sheep earnings"),
        MINING("Mining", "2x stone and ore earnings"),
        WOOD_CHOPPING("Wood Chopping", "2x wood earnings"),
        PORT("Port", "Captains cost half base price"),
        CAPITAL("Capital", "1.5x population growth");

        public final String label;
        public final String description;

        Type(String label, String description) {
            this.label = label;
            this.description = description;
        }

        /**
         * Parsing trims the value and ignores case, so " port " gives PORT. Null or unknown names
         * fall back to DEFAULT instead of throwing.
         */
        public static Type parse(String value) {
            if (value == null) return DEFAULT;
            try { return Type.valueOf(value.trim().toUpperCase(Locale.ROOT)); }
            catch (IllegalArgumentException ignored) { return DEFAULT; }
        }
    }

    /**
     * Example: a center at x=37, z=-5 maps to chunk 2, -1. Every center in the same chunk shares
     * one stored state.
     */
    private static long key(BlockPos center) {
        return ChunkPos.m_45589_(center.m_123341_() >> 4, center.m_123343_() >> 4);
    }

    /**
     * Compares chunk coordinates only, so two positions in the same chunk count as the same
     * center. Null on either side gives false.
     */
    private static boolean sameCenter(BlockPos a, BlockPos b) {
        return a != null && b != null
            && a.m_123341_() >> 4 == b.m_123341_() >> 4 && a.m_123343_() >> 4 == b.m_123343_() >> 4;
    }

    /**
     * The capital check comes before the stored state, so a capital reads as CAPITAL even though
     * onConquered and onFounded store DEFAULT for it.
     */
    public static Type effective(ServerLevel level, VillageFaction faction, BlockPos center) {
        if (faction != null && sameCenter(faction.center, center)) return Type.CAPITAL;
        return VillageSpecializationData.get(level).state(key(center)).type;
    }

    /**
     * Always false for the capital. Otherwise it reports the stored choice flag.
     */
    public static boolean choiceAvailable(ServerLevel level, VillageFaction faction, BlockPos center) {
        return faction != null && !sameCenter(faction.center, center)
            && VillageSpecializationData.get(level)
                .state(key(center)).choiceAvailable;
    }

    /** Reset to the default, then let a player owner choose or pick one for an AI owner. */
    public static void onConquered(ServerLevel level, VillageFaction newOwner, BlockPos center) {
        if (level == null || newOwner == null || center == null) return;
        var data = VillageSpecializationData.get(level);
        var state = data.state(key(center));
        // All three fields are reset before any branch, so a conquered capital is left with
        // DEFAULT stored and no choice.
        state.type = Type.DEFAULT;
        state.choiceAvailable = false;
        state.portEligible = false;
        if (!sameCenter(newOwner.center, center)) {
            state.portEligible = portEligible(level, center);
            if (PlayerBuildConsent.isPlayerFaction(newOwner.id)) {
                state.choiceAvailable = true;
            } else {
                state.type = chooseForAi(newOwner, state.portEligible);
            }
        }
        // The data is flagged for saving on every path that gets past the null checks.
        data.m_77762_();
    }

    /** Pick a specialization when an AI faction founds a non-capital village; player villages stay default. */
    public static void onFounded(ServerLevel level, VillageFaction owner, BlockPos center) {
        if (level == null || owner == null || center == null) return;
        var data = VillageSpecializationData.get(level);
        var state = data.state(key(center));
        state.type = Type.DEFAULT;
        state.choiceAvailable = false;
        state.portEligible = false;
        // The port flag is computed only when an AI founds a non-capital village. Player-founded
        // villages keep the port flag false and have no choice.
        if (!sameCenter(owner.center, center)
                && !PlayerBuildConsent.isPlayerFaction(owner.id)) {
            state.portEligible = portEligible(level, center);
            state.type = chooseForAi(owner, state.portEligible);
        }
        data.m_77762_();
    }

    public static boolean choose(ServerLevel level, VillageFaction faction, BlockPos center, Type requested) {
        if (level == null || faction == null || center == null || requested == null) return false;
        // CAPITAL cannot be requested. The choiceAvailable check also rejects the capital center
        // and any village whose choice has already been used.
        if (requested == Type.CAPITAL || !choiceAvailable(level, faction, center)) return false;
        var data = VillageSpecializationData.get(level);
        var state = data.state(key(center));
        if (requested == Type.PORT && !state.portEligible) return false;
        state.type = requested;
        // Choosing DEFAULT leaves the choice open. Any other type closes it until the next
        // conquest resets the state.
        state.choiceAvailable = requested == Type.DEFAULT;
        data.m_77762_();
        return true;
    }

    /**
     * Checks run in a fixed order and the first shortfall wins. For example, 40 food gives FARMING
     * even when stone and wood are also low. Only when food is at least 64, stone at least 128,
     * ores at least 32 and wood at least 128 does the result become PORT or DEFAULT.
     */
    private static Type chooseForAi(VillageFaction faction, boolean portEligible) {
        int food = VillageEquipmentStock.get(faction, "food_grain") + VillageEquipmentStock.get(faction, "food_meat");
        if (food < 64) return Type.FARMING;
        int stone = VillageMaterialStock.get(faction, ResourceFamily.STONE);
        int ores = 0;
        for (var e : faction.oreCounts.entrySet()) {
            String id = e.getKey();
            // An ore id counts if it contains any of the three substrings. Negative counts add
            // nothing.
            if (id.contains("raw_") || id.contains("ore") || id.contains("coal")) ores += Math.max(0, e.getValue());
        }
        if (stone < 128 || ores < 32) return Type.MINING;
        int wood = VillageMaterialStock.get(faction, ResourceFamily.WOOD);
        if (wood < 128) return Type.WOOD_CHOPPING;
        return portEligible ? Type.PORT : Type.DEFAULT;
    }

    /**
     * Reads the flag stored at conquest or founding. The terrain is not scanned again.
     */
    public static boolean portChoiceEligible(ServerLevel level, BlockPos center) {
        return level != null && center != null
            && VillageSpecializationData.get(level)
                .state(key(center)).portEligible;
    }

    /** Needs the captain mod, at least 250 known water columns within 120 blocks, and an ocean biome within 500 blocks. */
    public static boolean portEligible(ServerLevel level, BlockPos center) {
        // Every block column in a disk of radius 120 is checked, which is roughly 45,000 columns.
        // Columns unknown to TerrainOracle are skipped, not counted as dry.
        if (!ExtraClassesCompat.CAPTAIN_MOD_PRESENT || level == null || center == null) return false;
        int wetColumns = 0;
        int localRadius = 120;
        for (int dx = -localRadius; dx <= localRadius; dx += 1) {
            for (int dz = -localRadius; dz <= localRadius; dz += 1) {
                if (dx * dx + dz * dz > localRadius * localRadius) continue;
                int x = center.m_123341_() + dx;
                int z = center.m_123343_() + dz;
                if (!TerrainOracle.known(level, x, z)) continue;
                // Integer.MIN_VALUE marks a column without water. The scan stops at the 250th wet
                // column and moves straight on to the slower ocean check.
                if (TerrainOracle.waterY(level, x, z) != Integer.MIN_VALUE && ++wetColumns >= 250) {
                    return nearOcean(level, center, 500);
                }
            }
        }
        return false;
    }

    /**
     * Samples the biome source on a 32-block grid within the circle, at the center's own height.
     * Any exception gives false, so an unavailable generator simply means no port.
     */
    private static boolean nearOcean(ServerLevel level, BlockPos center, int radius) {
        try {
            BiomeSource source = level.m_7726_().m_8481_().m_62218_();
            var sampler = level.m_7726_().m_214994_().m_224579_();
            int step = 32;
            for (int dx = -radius; dx <= radius; dx += step) {
                for (int dz = -radius; dz <= radius; dz += step) {
                    if (dx * dx + dz * dz > radius * radius) continue;
                    var biome = source.m_203407_(
                        QuartPos.m_175400_(center.m_123341_() + dx), QuartPos.m_175400_(center.m_123342_()),
                        QuartPos.m_175400_(center.m_123343_() + dz), sampler);
                    if (biome.m_203656_(BiomeTags.f_207603_)) return true;
                }
            }
        } catch (Throwable ignored) {
            return false;
        }
        return false;
    }

    public static int productionAmount(ServerLevel level, BlockPos center, ProductionSubtype subtype, int amount) {
        // A non-positive amount or a missing subtype or center is returned unchanged.
        if (amount <= 0 || subtype == null || center == null) return amount;
        // The faction may be null here. In that case effective skips the capital check and uses
        // the stored type.
        VillageFaction faction = VillageFactionManager.getFactionOwningNearestCenter(level, center);
        Type type = effective(level, faction, center);
        boolean farming = type == Type.FARMING && (subtype == ProductionSubtype.FARM
            || subtype == ProductionSubtype.COW || subtype == ProductionSubtype.WOOL);
        boolean mining = type == Type.MINING && subtype == ProductionSubtype.MINE;
        boolean lumber = type == Type.WOOD_CHOPPING && subtype == ProductionSubtype.LUMBER;
        // Example: a FARMING village producing 5 from a COW subtype yields 10. A MINING village's
        // FARM output stays at 5.
        return farming || mining || lumber ? amount * 2 : amount;
    }

    /** Mine bonuses apply only to stone; other mine materials keep their amount. */
    public static int materialAmount(ServerLevel level, BlockPos center, ProductionSubtype subtype, ResourceFamily family, int amount) {
        // Mine output of any family other than STONE is returned before the specialization is even
        // looked up.
        if (subtype == ProductionSubtype.MINE && family != ResourceFamily.STONE) return amount;
        return productionAmount(level, center, subtype, amount);
    }

    public static int populationGrowth(ServerLevel level, VillageFaction faction, BlockPos center, int base) {
        if (base <= 0 || effective(level, faction, center) != Type.CAPITAL) return base;
        // Half the base goes up as the bonus. For odd bases, the dropped half is added back on a
        // random coin flip, so a base of 5 gives 7 or 8, which averages 7.5.
        int bonus = base / 2;
        if ((base & 1) != 0 && level.f_46441_.m_188499_()) bonus++;
        return base + bonus;
    }

    public static boolean isPort(ServerLevel level, VillageFaction faction, BlockPos center) {
        return effective(level, faction, center) == Type.PORT;
    }
}
