package com.example.villagerecruits.structures.production;

import com.example.villagerecruits.config.VRConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The deposit a mine sits on, drawn once from its position and the world seed:
 * coal, iron and copper always (each at its own rate, 0.4x to 1.6x), plus
 * between mineSeamCountMin and mineSeamCountMax other ores from the ore index.
 */
public final class MineSeams {

    private MineSeams() {}

    private static final String[] BACKBONE = {"minecraft:coal", "minecraft:raw_iron", "minecraft:raw_copper"};

    /** One line per ore of the mine's seam: {@code id xRATE}. */
    public static List<String> describe(ServerLevel level, VillageProductionManager.Site site) {
        List<String> out = new ArrayList<>();
        if (level == null || site == null || site.anchor == null) return out;
        if (!site.seamIds.isEmpty()) {
            for (int v = 0; v < site.seamIds.size(); v++)
                out.add(site.seamIds.get(v) + " x" + String.format(java.util.Locale.ROOT, "%.1f", v < site.seamRates.size() ? site.seamRates.get(v) : 0.0));
            return out;
        }
        Random rng = new Random(level.m_7328_() ^ site.anchor.m_121878_() * 0x9E3779B97F4A7C15L);
        for (String id : BACKBONE) out.add(id + " x" + rate(rng));
        MinableOres.ensureBuilt(level);
        List<String> others = new ArrayList<>();
        for (Item it : MinableOres.drops()) {
            String id = String.valueOf(ForgeRegistries.ITEMS.getKey(it));
            boolean backbone = false;
            for (String b : BACKBONE) backbone |= b.equals(id);
            if (!backbone) others.add(id);
        }
        int min = VRConfig.COMMON.MINE_SEAM_MIN.get();
        int max = Math.max(min, VRConfig.COMMON.MINE_SEAM_MAX.get());
        int n = Math.min(others.size(), min + rng.nextInt(max - min + 1));
        for (int i = 0; i < n; i++) out.add(others.remove(rng.nextInt(others.size())) + " x" + rate(rng));
        // Drawn once: the seam is kept on the site (saved with it) and never re-drawn.
        for (String line : out) {
            int cut = line.lastIndexOf(" x");
            site.seamIds.add(line.substring(0, cut));
            site.seamRates.add(Double.parseDouble(line.substring(cut + 2)));
        }
        VillageProductionManager.markDirtyExternal(level);
        return out;
    }

    private static String rate(Random rng) {
        return String.format(java.util.Locale.ROOT, "%.1f", 0.4 + rng.nextDouble() * 1.2);
    }
}
