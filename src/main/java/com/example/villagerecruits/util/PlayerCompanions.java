/*
 * Identifies player companions by asking the Reve and ThaiFlush managers. It also pulls a
 * companion that sits in an unloaded chunk back into memory so it can be found by UUID. The fetch
 * uses the saved position and dimension id, loading that spot in the named level before looking up
 * the entity.
 */
package com.example.villagerecruits.util;

import com.example.villagerecruits.reve.ReveManager;
import com.example.villagerecruits.thaiflush.ThaiFlushManager;
import com.example.villagerecruits.world.VillageChunkLoader;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class PlayerCompanions {

    private PlayerCompanions() {}

    /**
     * In ticks; this is how long VillageChunkLoader keeps the fetched spot held.
     */
    public static final long FETCH_HOLD_TICKS = 200L;
    public static final long FETCH_COOLDOWN = 200L;

    public static boolean isCompanion(Entity e) {
        if (e == null) return false;
        return ReveManager.isReve(e) || ReveManager.isHerobrine(e)
                || ReveManager.isSummon(e) || ThaiFlushManager.isThaiFlush(e);
    }

    /** Loads the companion's last known spot in its dimension and returns it if it is there. */
    public static AbstractRecruitEntity fetchUnloaded(ServerPlayer owner,
                                                      UUID id,
                                                      BlockPos lastAt,
                                                      String lastDim) {
        if (owner == null || id == null || lastAt == null
                || lastDim == null || lastDim.isBlank()) return null;
        ServerLevel where = null;
        for (ServerLevel candidate : owner.m_20194_().m_129785_()) {
            // lastDim must equal the level's full resource location string exactly; with no match
            // the method returns null.
            if (candidate.m_46472_().m_135782_().toString().equals(lastDim)) {
                where = candidate;
                break;
            }
        }
        if (where == null) return null;

        // The level equal to Level.f_46428_ is held through VillageChunkLoader. Other levels load
        // the chunk directly, where >> 4 turns block coordinates into chunk coordinates, so x 100
        // becomes chunk 6.
        if (where.m_46472_() == Level.f_46428_) {
            VillageChunkLoader.hold(
                    where, lastAt, FETCH_HOLD_TICKS, "companion: fetching an unloaded companion");
            // A missing entity or one that is not a recruit gives null.
            return where.m_8791_(id) instanceof AbstractRecruitEntity r ? r : null;
        }
        where.m_6325_(lastAt.m_123341_() >> 4, lastAt.m_123343_() >> 4);
        return where.m_8791_(id) instanceof AbstractRecruitEntity r ? r : null;
    }
}
