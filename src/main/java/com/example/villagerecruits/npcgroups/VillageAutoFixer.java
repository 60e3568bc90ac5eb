package com.example.villagerecruits.npcgroups;

import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.util.OnCampaign;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Giro di riparazione di ogni villaggio, ogni {@link #PERIOD} tick, sfalsato per fazione con il
 * suo {@code autoFixOffset}: i recruit caricati della fazione che hanno perso il team vengono
 * rimessi nel team della fazione, e quelli fuori da ogni gruppo-villaggio vengono iscritti al
 * gruppo del centro più vicino.
 */
@Mod.EventBusSubscriber
public final class VillageAutoFixer {

    private static final int PERIOD = 600;

    /** Ultimo tick di giro per fazione: un solo giro per fazione e per tick. */
    private static final Map<String, Long> LAST_PASS = new HashMap<>();

    private VillageAutoFixer() {}

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server == null) return;
        for (ServerLevel level : server.m_129785_()) {
            if (level == null || !VillageFactionManager.isVillageDimensionAllowed(level)) continue;
            long now = level.m_46467_();
            for (VillageFaction f : VillageFactionManager.getAllFactions()) {
                if (f == null || f.id == null) continue;
                VillageFactionManager.ensureAutoFixOffset(f, level);
                if (now % PERIOD != f.autoFixOffset) continue;
                Long last = LAST_PASS.get(f.id);
                if (last != null && last == now) continue;
                LAST_PASS.put(f.id, now);
                fix(level, f);
                f.lastAutoFix = now;
            }
        }
    }

    private static void fix(ServerLevel level, VillageFaction f) {
        PlayerTeam team = level.m_6188_().m_83489_(f.id);
        for (UUID id : f.recruits.toArray(new UUID[0])) {
            Entity e = level.m_8791_(id);
            if (!(e instanceof AbstractRecruitEntity r) || !r.m_6084_()) continue;
            if (OnCampaign.isAwayOnDuty(level, r)) continue;   // attacchi, colonne, convogli, cacce...
            if (r.getIsOwned() || VillageNPCGroupManager.isNonSoldierRecruit(r)) continue;
            if (team != null && r.m_5647_() == null) level.m_6188_().m_6546_(r.m_6302_(), team);
            if (VillageNPCGroupManager.getGroupForRecruit(level, id) != null) continue;
            BlockPos center = VillageFactionManager.getNearestCenterOfFaction(level, f, r.m_20183_());
            if (center != null) VillageNPCGroupManager.addMember(level, f.id, center, id);
        }
    }

    public static void reset() {
        LAST_PASS.clear();
    }
}
