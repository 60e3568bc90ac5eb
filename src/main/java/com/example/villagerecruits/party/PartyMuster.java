package com.example.villagerecruits.party;

import com.example.villagerecruits.assessment.CombatStrength;
import com.example.villagerecruits.assessment.MusterRoll;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.economy.AbstractRecruit;
import com.example.villagerecruits.economy.VillagePopulationLedger;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.network.VRQueries;
import com.example.villagerecruits.npcgroups.DeployEligibility;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * Gathers party members from a single source village.
 */
public final class PartyMuster {
    private PartyMuster() {}

    /**
     * How many men {@code source} could send right now: its sendable spare soldiers (see
     * {@link #sendableSoldiers}) plus, when {@code draftCivilians} is set, the ledger population
     * above the {@code CONSCRIPTION_KEEP_VILLAGERS} floor.
     */
    public static int spareMen(ServerLevel level, VillageFaction source, BlockPos home, int garrisonKeep,
                               boolean draftCivilians) {
        if (level == null || source == null || home == null) return 0;
        int soldiers = sendableSoldiers(level, source, home, garrisonKeep);
        if (!draftCivilians) return soldiers;
        int keep = VRConfig.COMMON.CONSCRIPTION_KEEP_VILLAGERS.get();
        int civilians = Math.max(0, source.getLedgerPop(home) - keep);
        return soldiers + civilians;
    }

    /**
     * Takes up to {@code count} men from {@code source}, sparing {@code garrisonKeep} fighters.
     * Paper soldiers are taken first, then loaded garrison bodies, which are captured into
     * abstract recruits and removed from the world. With {@code draftCivilians}, any remaining
     * shortfall is drafted from the village's settlers.
     */
    public static List<AbstractRecruit> raise(ServerLevel level, VillageFaction source, BlockPos home,
                                              int count, int garrisonKeep, boolean draftCivilians) {
        if (level == null || source == null || home == null || count <= 0) return List.of();

        List<AbstractRecruit> out = new ArrayList<>();
        int toTake = Math.min(count, sendableSoldiers(level, source, home, garrisonKeep));
        if (toTake > 0) {
            takeFromPaperGarrison(source, home, toTake, out);
            if (out.size() < toTake) {
                takeFromLoadedGarrison(level, source, home, toTake - out.size(), out);
            }
        }

        if (!out.isEmpty()) VillageFactionSaveData.get(level).m_77762_();

        // Any shortfall comes off the civilian population.
        if (draftCivilians && out.size() < count) {
            out.addAll(VillagePopulationLedger.draftSettlers(level, source, home, count - out.size()));
        }
        return out;
    }

    /**
     * Like {@link #raise} without civilians, but takes the strongest sendable men first. Paper
     * soldiers are rated with {@link MusterRoll#strengthOf}, loaded bodies with
     * {@link CombatStrength#of}; chosen bodies are captured and removed from the world.
     */
    public static List<AbstractRecruit> raiseStrongest(ServerLevel level, VillageFaction source, BlockPos home,
                                                       int count, int garrisonKeep) {
        if (level == null || source == null || home == null || count <= 0) return List.of();
        int toTake = Math.min(count, sendableSoldiers(level, source, home, garrisonKeep));
        if (toTake <= 0) return List.of();

        record Candidate(AbstractRecruit paper, AbstractRecruitEntity body, double strength) {}
        java.util.ArrayList<Candidate> pool = new java.util.ArrayList<>();
        for (AbstractRecruit r : MusterRoll.sendableStrongestFirst(new java.util.ArrayList<>(source.getAbstractRecruits(home)))) {
            pool.add(new Candidate(r, null, MusterRoll.strengthOf(r)));
        }
        if (level.m_143340_(home)) {
            for (AbstractRecruitEntity body : sendableBodies(level, source, home)) {
                pool.add(new Candidate(null, body, com.example.villagerecruits.assessment.CombatStrength.of(body, false)));
            }
        }
        pool.sort(Comparator.comparingDouble(Candidate::strength).reversed());

        List<AbstractRecruit> out = new ArrayList<>();
        for (Candidate c : pool) {
            if (out.size() >= toTake) break;
            if (c.paper() != null) {
                source.removeAbstractRecruit(home, c.paper());
                out.add(c.paper());
            } else if (c.body() != null && c.body().m_6084_()) {
                AbstractRecruit humanized = com.example.villagerecruits.economy.AbstractRecruit.capture(c.body());
                com.example.villagerecruits.npcgroups.VillageNPCGroupManager.removeMember(
                        level, source.id, null, c.body().m_20148_());
                c.body().m_146870_();
                out.add(humanized);
            }
        }
        if (!out.isEmpty()) VillageFactionSaveData.get(level).m_77762_();
        return out;
    }

    /** Puts the party back on {@code source}'s roster at {@code home}, stopping at the first
     *  recruit the roster refuses. */
    public static void disband(ServerLevel level, VillageFaction source, BlockPos home, List<AbstractRecruit> party) {
        if (level == null || source == null || home == null || party == null || party.isEmpty()) return;
        for (AbstractRecruit r : party) {
            if (!source.addAbstractRecruit(home, r)) break; // roster refused the recruit
        }
        VillageFactionSaveData.get(level).m_77762_();
    }

    /** Spare soldiers deployable right now: the recruit count above the garrison floor, capped by
     *  the sendable paper soldiers plus, on loaded terrain, the sendable bodies. */
    private static int sendableSoldiers(ServerLevel level, VillageFaction source, BlockPos home, int garrisonKeep) {
        int floorSpare = VRQueries.countRecruitsAtCenter(level, source.id, home) - garrisonKeep;
        if (floorSpare <= 0) return 0;
        int sendable = MusterRoll.sendableWeakestFirst(source.getAbstractRecruits(home)).size();
        if (level.m_143340_(home)) {
            sendable += sendableBodies(level, source, home).size();
        }
        return Math.min(floorSpare, sendable);
    }

    /**
     * Moves sendable paper soldiers, weakest first, from the roster into {@code out} until it
     * holds {@code count}.
     */
    private static void takeFromPaperGarrison(VillageFaction source, BlockPos home, int count,
                                              List<AbstractRecruit> out) {
        if (count <= 0) return;
        List<AbstractRecruit> rows = new ArrayList<>(source.getAbstractRecruits(home));
        if (rows.isEmpty()) return;
        for (AbstractRecruit r : MusterRoll.sendableWeakestFirst(rows)) {
            if (out.size() >= count) break;
            source.removeAbstractRecruit(home, r);
            out.add(r);
        }
    }

    /**
     * The living, deployable recruit bodies of the village's NPC group near {@code home},
     * weakest first.
     */
    private static List<AbstractRecruitEntity> sendableBodies(ServerLevel level, VillageFaction source, BlockPos home) {
        List<AbstractRecruitEntity> out = new ArrayList<>();
        VillageNPCGroupManager.NPCGroup group = VillageNPCGroupManager.findVillageGroupNear(
                level, source.id, home, 24.0);
        if (group == null || group.members.isEmpty()) return out;
        java.util.List<java.util.UUID> eligible = DeployEligibility.filterDeployable(level, group.members, group.leader);
        for (java.util.UUID uuid : eligible) {
            Entity e = level.m_8791_(uuid);
            if (e instanceof AbstractRecruitEntity r && r.m_21224_()) continue; // dead -> not sendable
            if (e instanceof AbstractRecruitEntity r) out.add(r);
        }
        out.sort(Comparator.comparingDouble(r -> com.example.villagerecruits.assessment.CombatStrength.of(r, false)));
        return out;
    }

    /** Captures up to {@code count} loaded bodies, weakest first, into {@code out}: each is turned
     *  into an abstract recruit, removed from its NPC group and discarded. */
    private static void takeFromLoadedGarrison(ServerLevel level, VillageFaction source, BlockPos home, int count,
                                               List<AbstractRecruit> out) {
        if (count <= 0) return;
        if (!level.m_143340_(home)) return;
        int target = out.size() + count;
        for (AbstractRecruitEntity body : sendableBodies(level, source, home)) {
            if (out.size() >= target) break;
            AbstractRecruit cb = com.example.villagerecruits.economy.AbstractRecruit.capture(body);
            com.example.villagerecruits.npcgroups.VillageNPCGroupManager.removeMember(level, source.id, null, body.m_20148_());
            body.m_146870_();
            out.add(cb);
        }
    }
}
