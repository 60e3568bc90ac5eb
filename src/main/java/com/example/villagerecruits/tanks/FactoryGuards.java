/*
 * Keeps a configured number of the faction's recruits posted at a tank factory. tick finds living
 * faction recruits within 48 blocks of the anchor, counts those whose TAG_GUARD holds this site's
 * key, and tags and renames the nearest eligible others until the count is met. Each guard then
 * targets the first living hostile player from FactoryWatch, or walks back to its post. The mark
 * lives on the soldier, so nothing is kept here.
 */
package com.example.villagerecruits.tanks;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.npcgroups.EliteRecruitManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.example.villagerecruits.structures.production.ProductionSubtype;
import com.example.villagerecruits.structures.production.VillageProductionManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/**
 * Soldiers POSTED at a tank factory's door: existing soldiers of the village, renamed and made
 * to hold a post. They open fire on whoever {@link FactoryWatch} marks hostile.
 */
public final class FactoryGuards {

    /**
     * The tag's value is the anchor's packed long written as a string, which ties a guard to a
     * single site.
     */
    public static final String TAG_GUARD = "VR_FactoryGuard";
    private static final double RECRUIT_RADIUS = 48.0;

    private FactoryGuards() {}

    /**
     * True for a guard of any site, because only the key's presence is checked.
     */
    public static boolean isGuard(Entity e) {
        return e != null && e.getPersistentData().m_128441_(TAG_GUARD);
    }

    public static void tick(ServerLevel level, VillageProductionManager.Site site, VillageFaction faction) {
        if (site == null || faction == null || site.subtype != ProductionSubtype.TANK_FACTORY) return;
        if (site.anchor == null) return; // run once a second by the production tick
        if (!VRConfig.COMMON.FACTORY_GUARDS_ENABLED.get()) return;
        String siteTag = Long.toString(site.anchor.m_121878_());
        AABB box = new AABB(site.anchor).m_82400_(RECRUIT_RADIUS);
        // The box is the anchor block grown by 48 on every side. A recruit qualifies when its team
        // name equals the faction id.
        List<AbstractRecruitEntity> around = level.m_6443_(AbstractRecruitEntity.class, box,
                r -> r.m_6084_() && !r.m_213877_() && r.m_5647_() != null
                        && faction.id.equals(r.m_5647_().m_5758_()));
        List<AbstractRecruitEntity> guards = new ArrayList<>();
        for (AbstractRecruitEntity r : around) {
            if (siteTag.equals(r.getPersistentData().m_128461_(TAG_GUARD))) guards.add(r);
        }
        int want = VRConfig.COMMON.FACTORY_GUARD_COUNT.get();
        // Surplus guards are kept; this only tops up. For example, with a wanted count of 3 and
        // one guard found, the two nearest eligible recruits are drafted.
        if (guards.size() < want) {
            around.sort(Comparator.comparingDouble(r -> r.m_20238_(net.minecraft.world.phys.Vec3.m_82512_(site.anchor))));
            for (AbstractRecruitEntity r : around) {
                if (guards.size() >= want) break;
                // isGuard also skips guards of other sites. Non-soldier recruits, commanders and
                // village leaders are never drafted.
                if (isGuard(r) || VillageNPCGroupManager.isNonSoldierRecruit(r)) continue;
                if (r.getPersistentData().m_128471_("VR_Commander")
                        || r.getPersistentData().m_128471_("VR_VillageLeader")) continue;
                r.getPersistentData().m_128359_(TAG_GUARD, siteTag);
                r.m_6593_(Component.m_237113_(EliteRecruitManager.isElite(r) ? "Elite Factory Guard" : "Factory Guard"));
                guards.add(r);
            }
        }
        List<UUID> hostile = new ArrayList<>(FactoryWatch.hostilesAt(site));
        for (int i = 0; i < guards.size(); i++) {
            AbstractRecruitEntity g = guards.get(i);
            // Guard i holds post i. Guards beyond the listed posts fall back to the anchor.
            BlockPos post = i < site.guardPosts.size() ? site.guardPosts.get(i) : site.anchor;
            Player target = null;
            // Every guard ends up with the same target: the first hostile id that resolves to a
            // living player in this level.
            for (UUID id : hostile) {
                Player p = level.m_46003_(id);
                if (p != null && p.m_6084_()) {
                    target = p;
                    break;
                }
            }
            if (target != null) {
                g.m_6710_(target);
            } else if (g.m_20275_(post.m_123341_() + 0.5, post.m_123342_(), post.m_123343_() + 0.5) > 4.0) {
                g.m_21573_().m_26519_(post.m_123341_() + 0.5, post.m_123342_(), post.m_123343_() + 0.5, 1.0);
            }
        }
    }

    public static void reset() {
        // Guards are marked on the soldiers themselves; nothing is kept here between worlds.
    }
}
