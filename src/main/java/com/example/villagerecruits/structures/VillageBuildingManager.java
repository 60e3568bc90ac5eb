package com.example.villagerecruits.structures;

import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Costruzione immediata (senza cantiere dei Workers): una struttura vanilla del
 * bioma viene piazzata sullo slot da {@link VanillaStructurePlacer}, rivolta
 * verso il centro del villaggio.
 */
public final class VillageBuildingManager {

    private VillageBuildingManager() {}

    /** Verso in cui guarda la struttura piazzata. */
    public enum FacingDirection { NORTH, EAST, SOUTH, WEST }

    /**
     * Avvia la costruzione sullo slot per la fazione. False se la fazione non
     * esiste, non ha un centro o lo slot non e' caricato.
     */
    public static boolean tryBuildStructure(ServerLevel level, String factionId, BlockPos slot) {
        if (level == null || factionId == null || slot == null) return false;
        VillageFaction faction = VillageFactionManager.getFaction(factionId);
        if (faction == null) return false;
        BlockPos center = VillageFactionManager.getNearestCenterOfFaction(level, faction, slot);
        if (center == null) return false;
        if (!level.m_7232_(slot.m_123341_() >> 4, slot.m_123343_() >> 4)) return false;
        VanillaStructurePlacer.placeAsync(level, slot, facingToward(slot, center));
        return true;
    }

    /** Il verso da {@code from} verso {@code to}: vince l'asse con lo scarto maggiore. */
    static FacingDirection facingToward(BlockPos from, BlockPos to) {
        int dx = to.m_123341_() - from.m_123341_();
        int dz = to.m_123343_() - from.m_123343_();
        if (Math.abs(dx) >= Math.abs(dz)) return dx >= 0 ? FacingDirection.EAST : FacingDirection.WEST;
        return dz >= 0 ? FacingDirection.SOUTH : FacingDirection.NORTH;
    }
}
