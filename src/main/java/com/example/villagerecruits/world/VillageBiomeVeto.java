package com.example.villagerecruits.world;

import com.example.villagerecruits.config.VRConfig;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Biomes where no village centre may be founded ({@code villageBiomeBlacklist}). An entry is an
 * exact biome id, a {@code "namespace:*"} wildcard, or a plain word matched anywhere in the id.
 * Only the centre's biome is checked.
 */
public final class VillageBiomeVeto {

    private VillageBiomeVeto() {}

    public static boolean isVetoed(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) return false;
        List<? extends String> entries = VRConfig.COMMON.VILLAGE_BIOME_BLACKLIST.get();
        if (entries == null || entries.isEmpty()) return false;
        String id = level.m_204166_(pos).m_203543_()
                .map(k -> k.m_135782_().toString()).orElse("");
        if (id.isEmpty()) return false;
        for (String entry : entries) {
            if (entry == null || entry.isBlank()) continue;
            String e = entry.trim();
            if (e.endsWith(":*")) {
                if (id.startsWith(e.substring(0, e.length() - 1))) return true;
            } else if (e.indexOf(':') >= 0) {
                if (id.equals(e)) return true;
            } else if (id.contains(e)) {
                return true;
            }
        }
        return false;
    }
}
