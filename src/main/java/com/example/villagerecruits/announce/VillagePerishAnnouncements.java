/*
 * Keeps a population history for each village centre in VillagePerishSaveData, keyed by
 * VillageFaction.centerKey, and calls VillageAnnouncer when that history reports a loss. The
 * observe method takes timed samples: it adds civilians, Recruits at the centre, travellers and
 * nearby non-soldier Recruits, then passes the total to the stored History. The onDeath handler
 * and the public recordDeaths feed death counts into the same History and set nextSample to 0, so
 * the next observe samples straight away. Both paths replace a History owned by a different
 * faction, and both use travellers and sameCenter to count members who are away from home.
 */
package com.example.villagerecruits.announce;

import com.example.villagerecruits.battles.AbstractBattleArmy;
import com.example.villagerecruits.battles.AbstractBattleCombatant;
import com.example.villagerecruits.battles.Battle;
import com.example.villagerecruits.battles.BattleData;
import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.convoy.Convoy;
import com.example.villagerecruits.convoy.ConvoyData;
import com.example.villagerecruits.data.FieldArmyData;
import com.example.villagerecruits.data.TroopColumnData;
import com.example.villagerecruits.data.VillagePerishSaveData;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.faction.VillageTravelDestination;
import com.example.villagerecruits.intel.IntelData;
import com.example.villagerecruits.intel.ScoutMission;
import com.example.villagerecruits.network.VRQueries;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Perished announcements. A village's people are estimated as its civilians, the Recruits counted at its
 * centre, the non-soldier Recruits of its faction nearby, and the members of its faction from that centre
 * who are away in armies, scout missions, columns, convoys and battles. Samples are only taken while the
 * whole area around the centre is entity-ticking.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class VillagePerishAnnouncements {

    private static final int RADIUS = 112; // search radius around a village centre

    private VillagePerishAnnouncements() {}

    /**
     * Takes one sample when the History is due. It calls VillageAnnouncer whenever the History
     * returns a notice other than NONE, and passes whether that notice is PERISHED as a flag. The
     * civilians value is added as given.
     */
    public static void observe(ServerLevel level, VillageFaction faction, BlockPos center, int civilians) {
        if (!VRConfig.COMMON.ANNOUNCE_VILLAGE_PERISH.get()) return;

        VillagePerishSaveData data = VillagePerishSaveData.get(level);
        long key = VillageFaction.centerKey(center);
        VillagePerishSaveData.History history = data.villages.get(key);
        // A missing History, or one owned by another faction, is replaced with a fresh one for
        // this faction, so peak and deaths never carry over between owners.
        if (history == null || !faction.id.equals(history.owner)) {
            history = new VillagePerishSaveData.History(faction.id);
            data.villages.put(key, history);
            data.m_77762_();
        }

        long now = level.m_46467_();
        if (now < history.nextSample) return;
        // A village with recorded deaths is resampled 100 after now. Otherwise the gap is 1200
        // plus floorMod(key, 100), a 0–99 offset that spreads villages apart; key 250 gives 1250,
        // and floorMod keeps negative keys non-negative (key -3 gives 97). The timer advances
        // before the ticking check, so a skipped area waits a full gap before the next try.
        history.nextSample = now + (history.deaths > 0 ? 100 : 1200 + Math.floorMod(key, 100));
        if (!fullyTicking(level, center)) {
            history.emptySince = -1L;
            return;
        }

        // The last term counts non-soldier Recruits in a box that extends RADIUS from the centre
        // block, where each passes m_6084_ and its team's m_5758_() equals the faction id. A
        // Recruit with no team is excluded.
        int population = civilians
                + VRQueries.countRecruitsAtCenter(level, faction.id, center)
                + travellers(level, faction.id, center)
                + level.m_6443_(AbstractRecruitEntity.class,
                        new AABB(center).m_82400_(RADIUS),
                        r -> r.m_6084_()
                                && VillageNPCGroupManager.isNonSoldierRecruit(r)
                                && r.m_5647_() != null
                                && faction.id.equals(r.m_5647_().m_5758_())).size();

        // Peak and deaths are captured before observe, so the save data is only flagged when
        // observe changed one of them or produced a notice.
        int previousPeak = history.peak;
        int previousDeaths = history.deaths;
        PopulationLossState.Notice notice = history.observe(population, now);
        if (history.peak != previousPeak || history.deaths != previousDeaths
                || notice != PopulationLossState.Notice.NONE) {
            data.m_77762_();
        }
        if (notice != PopulationLossState.Notice.NONE) {
            VillageAnnouncer.announcePopulationLoss(level, faction.id, center, population,
                    notice == PopulationLossState.Notice.PERISHED);
        }
    }

    /**
     * Walks every chunk that overlaps the square reaching RADIUS blocks around the centre and
     * tests the block at each chunk's middle (x*16+8) at the centre's height. The first failing
     * chunk returns false. The >>4 shift floors the block coordinate to a chunk index, negatives
     * included: with centre x = 0, (0-112)>>4 = -7 and 112>>4 = 7, which gives 15 chunks per axis
     * and 225 checks.
     */
    private static boolean fullyTicking(ServerLevel level, BlockPos center) {
        for (int x = (center.m_123341_() - RADIUS) >> 4; x <= (center.m_123341_() + RADIUS) >> 4; x++)
            for (int z = (center.m_123343_() - RADIUS) >> 4; z <= (center.m_123343_() + RADIUS) >> 4; z++)
                if (!level.m_143340_(new BlockPos(x * 16 + 8, center.m_123342_(), z * 16 + 8)))
                    return false;
        return true;
    }

    /** Living members of faction from center who are away in armies, scout missions, columns, convoys or battles. */
    private static int travellers(ServerLevel level, String faction, BlockPos center) {
        int n = 0;
        // An army adds its own party when it left from this centre, and separately adds each
        // reinforcement party whose from matches. An army based elsewhere can still contribute
        // reinforcements sent from here.
        for (FieldArmyData.Army army : FieldArmyData.get(level).armies) {
            if (!faction.equals(army.factionId)) continue;
            if (sameCenter(center, army.origin)) n += army.party.size();
            for (FieldArmyData.Reinforcement r : army.reinforcements)
                if (sameCenter(center, r.from)) n += r.party.size();
        }
        IntelData.ensureLoaded(level);
        // Scout parties count only while MARCHING or RETURNING; any other state adds nothing.
        for (ScoutMission scout : IntelData.MISSIONS) {
            if (faction.equals(scout.observerFactionId) && sameCenter(center, scout.originCenter)
                    && (scout.state == ScoutMission.State.MARCHING || scout.state == ScoutMission.State.RETURNING))
                n += scout.party.size();
        }
        for (TroopColumnData.Column column : TroopColumnData.get(level).columns) {
            if (faction.equals(column.factionID) && sameCenter(center, column.origin)) n += column.party.size();
        }
        ConvoyData.ensureLoaded(level);
        // A travelling convoy counts as its escort plus one.
        for (Convoy convoy : ConvoyData.ACTIVE) {
            if (convoy.state == Convoy.State.TRAVELLING && faction.equals(convoy.ownerFactionId)
                    && sameCenter(center, convoy.origin)) n += convoy.escort.size() + 1;
        }
        BattleData.ensureLoaded(level);
        for (Battle battle : BattleData.ACTIVE) {
            if (battle.isOver()) continue;
            // In an abstract battle, each combatant from the attackers, the defenders and every
            // independent army is checked by its own faction and home. The continue then skips the
            // side-level counting below.
            if (battle.abstractMode) {
                java.util.ArrayList<AbstractBattleCombatant> all =
                        new java.util.ArrayList<>(battle.abstractAttackers);
                all.addAll(battle.abstractDefenders);
                for (AbstractBattleArmy army : battle.independentArmies.values()) all.addAll(army.soldiers);
                for (AbstractBattleCombatant c : all)
                    if (c.alive() && faction.equals(c.factionId) && sameCenter(center, c.home)) n++;
                continue;
            }
            // In any other battle, a side is credited only when both its faction and its centre
            // match. The count is that side's ids that are neither fallen nor withdrawn.
            if (faction.equals(battle.attackerFactionId) && sameCenter(center, battle.attackerCenter))
                for (UUID id : battle.attackers)
                    if (!battle.fallen.contains(id) && !battle.withdrawn.contains(id)) n++;
            if (faction.equals(battle.defenderFactionId) && sameCenter(center, battle.defenderCenter))
                for (UUID id : battle.defenders)
                    if (!battle.fallen.contains(id) && !battle.withdrawn.contains(id)) n++;
        }
        return n;
    }

    /**
     * Positions match when they share a centre key, so they need not be identical. A null on
     * either side never matches.
     */
    private static boolean sameCenter(BlockPos a, BlockPos b) {
        return a != null && b != null && VillageFaction.centerKey(a) == VillageFaction.centerKey(b);
    }

    /**
     * Runs at LOWEST priority and returns on a cancelled event, so a death is charged only after
     * other handlers could cancel it. Only Villagers and Recruits without a real owner are
     * considered.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent e) {
        if (!(e.getEntity().m_9236_() instanceof ServerLevel level)) return;
        if (e.isCanceled() || !VRConfig.COMMON.ANNOUNCE_VILLAGE_PERISH.get()) return;
        if (!(e.getEntity() instanceof Villager) && !(e.getEntity() instanceof AbstractRecruitEntity)) return;
        // Recruits with a real owner don't count towards any village.
        if (e.getEntity() instanceof AbstractRecruitEntity liveArmed
                && FactionTargeting.realOwnerOf(liveArmed) != null) return;

        // This is null for an entity with no team. Such an entity skips the unit lookup and may be
        // charged to a centre of any faction.
        String teamFaction = e.getEntity().m_5647_() != null ? e.getEntity().m_5647_().m_5758_() : null;
        // A faction Recruit's death is charged to the home of the battle or travelling unit he belongs to.
        if (e.getEntity() instanceof AbstractRecruitEntity recruit && teamFaction != null) {
            BattleData.ensureLoaded(level);
            Battle combatBattle = BattleData.battleOf(recruit.m_20148_());
            if (combatBattle != null) {
                // The side whose list holds the Recruit's UUID decides the home. If he is in
                // neither list, battleHome stays null and the lookup falls through to the stored
                // unit ids.
                BlockPos battleHome = combatBattle.attackers.contains(recruit.m_20148_())
                        ? combatBattle.attackerCenter
                        : combatBattle.defenders.contains(recruit.m_20148_())
                                ? combatBattle.defenderCenter : null;
                if (battleHome != null) {
                    recordDeaths(level, teamFaction, battleHome, 1);
                    return;
                }
            }
            // Checks scout missions, field armies, columns and convoys in that order. The first
            // one whose id string equals the Recruit's matching stored tag takes the death. A miss
            // in all four falls through to the nearest-centre search.
            CompoundTag memory = recruit.getPersistentData();
            IntelData.ensureLoaded(level);
            for (ScoutMission item : IntelData.MISSIONS) {
                if (item.id.toString().equals(memory.m_128461_("VR_ScoutMission"))) {
                    recordDeaths(level, teamFaction, item.originCenter, 1);
                    return;
                }
            }
            for (FieldArmyData.Army item : FieldArmyData.get(level).armies) {
                if (item.id.toString().equals(memory.m_128461_("VR_FieldArmyId"))) {
                    recordDeaths(level, teamFaction, item.origin, 1);
                    return;
                }
            }
            for (TroopColumnData.Column item : TroopColumnData.get(level).columns) {
                if (item.id.toString().equals(memory.m_128461_("VR_ColumnId"))) {
                    recordDeaths(level, teamFaction, item.origin, 1);
                    return;
                }
            }
            ConvoyData.ensureLoaded(level);
            for (Convoy item : ConvoyData.ACTIVE) {
                if (item.id.toString().equals(memory.m_128461_("VR_ConvoyId"))) {
                    recordDeaths(level, teamFaction, item.origin, 1);
                    return;
                }
            }
        }

        BlockPos where = null; String who = null;
        // Starting at 112 squared admits only centres strictly closer than 112 blocks
        // horizontally; height is ignored. For example, a centre 100 east and 50 south gives
        // 12500, under 12544, so it is accepted. On an equal distance, the earlier entry keeps the
        // place.
        double nearest = 112.0 * 112.0;
        for (var entry : VillageClaimIntegration.getAllCentersWithFactions(level).entrySet()) {
            if (teamFaction != null && !teamFaction.equals(entry.getValue())) continue;
            BlockPos c = entry.getKey();
            double dx = c.m_123341_() - e.getEntity().m_20185_(), dz = c.m_123343_() - e.getEntity().m_20189_();
            double d = dx*dx + dz*dz;
            if (d < nearest) { nearest = d; where = c; who = entry.getValue(); }
        }
        // A death with no qualifying centre in range is not recorded anywhere.
        if (where == null) return;
        // Villagers are already part of the settlement ledger.
        recordDeaths(level, who, where, 1, e.getEntity() instanceof Villager);
    }

    /**
     * Entry point for other callers; their deaths are always treated as outside the ledger.
     */
    public static void recordDeaths(ServerLevel level, String factionId, BlockPos center, int deaths) {
        recordDeaths(level, factionId, center, deaths, false);
    }

    /**
     * Adds the deaths to the centre's History and zeroes nextSample, so the next observe call that
     * passes the ticking check samples at once. Nothing is recorded for a null centre, a count of
     * zero or less, or an unknown faction.
     */
    private static void recordDeaths(ServerLevel level, String factionId, BlockPos center, int deaths,
                                     boolean civilianInLedger) {
        if (center == null || deaths <= 0 || !VRConfig.COMMON.ANNOUNCE_VILLAGE_PERISH.get()) return;
        // Only count deaths for a centre the faction still owns.
        VillageFaction faction = VillageFactionManager.getFaction(factionId);
        if (faction == null) return;
        if (!VillageTravelDestination.isOwnedBy(center, factionId)) return;
        VillagePerishSaveData data = VillagePerishSaveData.get(level);
        long key = VillageFaction.centerKey(center);
        VillagePerishSaveData.History history = data.villages.get(key);
        // A new History seeds its peak from the ledger population (clamped at 0), Recruits at the
        // centre and travellers, with a floor of 1. With a ledger of 4, 2 Recruits, no travellers
        // and one Recruit death, the peak is 7; a Villager death in the same place gives 6.
        if (history == null || !factionId.equals(history.owner)) {
            history = new VillagePerishSaveData.History(factionId);
            int preExistingSettlers = Math.max(0, faction.getLedgerPop(center));
            history.peak = Math.max(1, preExistingSettlers
                    + VRQueries.countRecruitsAtCenter(level, factionId, center)
                    + travellers(level, factionId, center)
                    // The dead are added unless they are already counted in the ledger.
                    + (civilianInLedger ? 0 : deaths));
            data.villages.put(key, history);
        }
        // Widening to long before adding caps the total at Integer.MAX_VALUE instead of wrapping
        // to a negative count.
        history.deaths = (int) Math.min(Integer.MAX_VALUE, (long) history.deaths + deaths);
        history.nextSample = 0L;
        data.m_77762_();
    }

}
