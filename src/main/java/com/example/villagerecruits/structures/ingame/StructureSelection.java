package com.example.villagerecruits.structures.ingame;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;

/**
 * The two corners each player has marked for an in-game structure capture
 * (see {@link InGameStructurePack#capture}), with their box outlined in
 * particles while the selection is open.
 */
public final class StructureSelection {

    private StructureSelection() {}

    private record Box(ServerLevel level, BlockPos a, BlockPos b) {}

    private static final Map<UUID, Box> SELECTIONS = new HashMap<>();

    /** Draws the edges of every open selection in {@code level}. */
    public static void tickOutlines(ServerLevel level) {
        for (Box box : SELECTIONS.values()) {
            if (box.level() != level || box.a() == null || box.b() == null) continue;
            int x0 = Math.min(box.a().m_123341_(), box.b().m_123341_()), x1 = Math.max(box.a().m_123341_(), box.b().m_123341_()) + 1;
            int y0 = Math.min(box.a().m_123342_(), box.b().m_123342_()), y1 = Math.max(box.a().m_123342_(), box.b().m_123342_()) + 1;
            int z0 = Math.min(box.a().m_123343_(), box.b().m_123343_()), z1 = Math.max(box.a().m_123343_(), box.b().m_123343_()) + 1;
            for (int x = x0; x <= x1; x++) for (int y : new int[]{y0, y1}) for (int z : new int[]{z0, z1}) dot(level, x, y, z);
            for (int y = y0; y <= y1; y++) for (int x : new int[]{x0, x1}) for (int z : new int[]{z0, z1}) dot(level, x, y, z);
            for (int z = z0; z <= z1; z++) for (int x : new int[]{x0, x1}) for (int y : new int[]{y0, y1}) dot(level, x, y, z);
        }
    }

    /** Marks the player's first ({@code second} false) or second corner in {@code level}. */
    public static void setCorner(UUID player, ServerLevel level, boolean second, BlockPos pos) {
        Box old = SELECTIONS.get(player);
        BlockPos a = old == null || old.level() != level ? null : old.a();
        BlockPos b = old == null || old.level() != level ? null : old.b();
        SELECTIONS.put(player, second ? new Box(level, a, pos) : new Box(level, pos, b));
    }

    /** The player's first or second corner, or null. */
    public static BlockPos corner(UUID player, boolean second) {
        Box box = SELECTIONS.get(player);
        return box == null ? null : second ? box.b() : box.a();
    }

    /** Forgets the player's selection. */
    public static void clear(UUID player) {
        SELECTIONS.remove(player);
    }

    public static void clearAll() {
        SELECTIONS.clear();
    }

    private static void dot(ServerLevel level, int x, int y, int z) {
        level.m_8767_(ParticleTypes.f_123797_, x, y, z, 1, 0.0, 0.0, 0.0, 0.0);
    }
}
