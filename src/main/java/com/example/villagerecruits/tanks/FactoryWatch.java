package com.example.villagerecruits.tanks;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.contracts.FactionReputation;
import com.example.villagerecruits.diplomacy.VRDiplomacy;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.structures.production.ProductionSubtype;
import com.example.villagerecruits.structures.production.VillageProductionManager;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.Team;

/**
 * Watches a tank factory's floor. Members and allies walk in freely; an outsider below
 * factoryEntryMinRep is told to leave (unless below factorySilentBelowRep) and given
 * factoryTrespassGraceTicks; below factoryHostileAtRep, or at war, he is hostile at once. Once
 * fired on he stays hostile in the same factory for factoryTrespassReentryTicks; a member of a
 * neutral faction who outstays his grace brings war on his faction (factoryTrespassDeclaresWar).
 * While anybody unwelcome is inside, the crew is evacuated.
 */
public final class FactoryWatch {

    /** Half-width of the watched floor around the site anchor. */
    private static final double FLOOR_RADIUS = 10.0;
    private static final long WARN_INTERVAL_TICKS = 200L;

    /** site anchor key + player: when he was first warned. */
    private static final Map<String, Long> WARNED_AT = new HashMap<>();
    /** site anchor key + player: until when he is shot on sight. */
    private static final Map<String, Long> HOSTILE_UNTIL = new HashMap<>();
    /** Hostile players currently inside, per site anchor key. */
    private static final Map<Long, Set<UUID>> HOSTILE_INSIDE = new HashMap<>();

    private FactoryWatch() {}

    public static void tick(ServerLevel level, VillageProductionManager.Site site, VillageFaction faction) {
        if (site == null || faction == null || site.subtype != ProductionSubtype.TANK_FACTORY) return;
        if (site.anchor == null) return; // run once a second by the production tick
        long now = level.m_46467_();
        long siteKey = site.anchor.m_121878_();
        Set<UUID> hostile = new HashSet<>();
        List<ServerPlayer> unwelcome = new ArrayList<>();
        for (ServerPlayer p : level.m_6443_(ServerPlayer.class, new AABB(site.anchor).m_82400_(FLOOR_RADIUS),
                p -> p.m_6084_() && !p.m_5833_() && !p.m_7500_())) {
            Team team = p.m_5647_();
            String theirs = team == null ? null : team.m_5758_();
            if (theirs != null && FactionTargeting.allied(theirs, faction.id)) continue;
            int rep = FactionReputation.get(p.m_20148_(), faction.id);
            if (rep >= VRConfig.COMMON.FACTORY_ENTRY_MIN_REP.get()) continue;
            unwelcome.add(p);
            String key = siteKey + "|" + p.m_20148_();
            boolean atWar = theirs != null && FactionTargeting.atWar(theirs, faction.id);
            if (atWar || rep < VRConfig.COMMON.FACTORY_HOSTILE_AT_REP.get()
                    || now < HOSTILE_UNTIL.getOrDefault(key, 0L)) {
                hostile.add(p.m_20148_());
                HOSTILE_UNTIL.put(key, now + VRConfig.COMMON.FACTORY_TRESPASS_REENTRY_TICKS.get());
                continue;
            }
            Long warned = WARNED_AT.get(key);
            if (warned == null) {
                WARNED_AT.put(key, now);
                warned = now;
            }
            if ((now - warned) % WARN_INTERVAL_TICKS == 0L && rep >= VRConfig.COMMON.FACTORY_SILENT_BELOW_REP.get()) {
                p.m_213846_(Component.m_237113_("[Factory] ").m_130940_(ChatFormatting.GOLD)
                        .m_7220_(Component.m_237113_("You are trespassing in " + faction.id
                                + "'s tank factory. Leave now.").m_130940_(ChatFormatting.RED)));
            }
            int grace = VRConfig.COMMON.FACTORY_TRESPASS_GRACE_TICKS.get();
            if (grace >= 0 && now - warned >= grace) {
                hostile.add(p.m_20148_());
                HOSTILE_UNTIL.put(key, now + VRConfig.COMMON.FACTORY_TRESPASS_REENTRY_TICKS.get());
                // A member of a neutral faction ignored the order: his faction is declared war on.
                if (theirs != null && VRConfig.COMMON.FACTORY_TRESPASS_DECLARES_WAR.get()) {
                    VRDiplomacy.setSymmetric(FactionEvents.recruitsDiplomacyManager, faction.id, theirs,
                            RecruitsDiplomacyManager.DiplomacyStatus.ENEMY, level);
                }
            }
        }
        // Forget the warnings of those who left.
        Set<String> inside = new HashSet<>();
        for (ServerPlayer p : unwelcome) inside.add(siteKey + "|" + p.m_20148_());
        WARNED_AT.keySet().removeIf(k -> k.startsWith(siteKey + "|") && !inside.contains(k));
        HOSTILE_INSIDE.put(siteKey, hostile);

        BlockPos muster = faction.center != null ? faction.center : site.center;
        List<UUID> crew = new ArrayList<>();
        if (site.workerId != null) crew.add(site.workerId);
        for (UUID id : site.crewIds) if (id != null) crew.add(id);
        for (UUID id : crew) {
            Entity e = level.m_8791_(id);
            if (e == null) continue;
            if (unwelcome.isEmpty()) FactoryEvacuation.release(id);
            else FactoryEvacuation.flee(level, e, muster);
        }
    }

    /** The hostile players on the site's floor at the last watch. */
    public static Set<UUID> hostilesAt(VillageProductionManager.Site site) {
        if (site == null || site.anchor == null) return Set.of();
        return HOSTILE_INSIDE.getOrDefault(site.anchor.m_121878_(), Set.of());
    }

    public static void reset() {
        WARNED_AT.clear();
        HOSTILE_UNTIL.clear();
        HOSTILE_INSIDE.clear();
    }
}
