/*
 * Exercises village groups by driving their parts by hand on one shared test server. Recruits are
 * spawned onto scoreboard teams and enrolled through VillageNPCGroupManager. PatrolVillageGoal,
 * FollowTargetOrLeaderGoal and LeaderTargetForwarderGoal are run by calling their goal methods
 * directly, with no server ticks in between. Other tests cover the group queue, the auto fixer,
 * troop columns and garrison loans, elite selection, the under-attack check and squads. Each test
 * uses its own village ids and distant coordinates, but config values such as SQUAD_ZONE_RADIUS
 * and SQUAD_DEBUG are global and are set and put back inside the tests that change them.
 */
package com.example.villagerecruits.npcgroups;

import static org.junit.jupiter.api.Assertions.*;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.diplomacy.VRDiplomacy;
import com.example.villagerecruits.economy.AbstractRecruit;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.entities.RecruitEntity;
import com.talhanation.recruits.init.ModEntityTypes;
import com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Village groups: patrol and follow goals moving their recruits, the group queue, the elite quota, "under attack". */
class NpcGroupsTest {
    /**
     * Shared overworld, set once in start.
     */
    static ServerLevel level;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        level = TestServer.overworld();
        // No wild recruit rolls elite on joining here (an elite is never made leader); the quota test marks its own.
        com.example.villagerecruits.config.VRConfig.COMMON.ELITE_ENABLED.set(false);
    }

    /**
     * Spawns a recruit at height -60; for a non-null team it is added to the scoreboard team of
     * that name, using the team the first lookup returns and the second call otherwise. A null
     * team leaves it teamless.
     */
    static RecruitEntity recruit(String team, double x, double z) {
        RecruitEntity r = ModEntityTypes.RECRUIT.get().m_20615_(level);
        r.m_6034_(x, -60, z);
        level.m_7967_(r);
        if (team != null) {
            var board = level.m_6188_();
            board.m_6546_(r.m_6302_(), board.m_83489_(team) != null ? board.m_83489_(team) : board.m_83492_(team));
        }
        return r;
    }

    @Test
    void leaderPatrolsAndMembersFollowOrTakeTheSharedTarget() {
        BlockPos center = new BlockPos(1000, -60, 1000);
        VillageFactionManager.getOrCreate("village_p").center = center;
        RecruitEntity leader = recruit("village_p", 1000, 1000);
        RecruitEntity member = recruit("village_p", 1040, 1000);
        // The first recruit added becomes the group's leader, as the check on g.leader shows; the
        // member starts 40 blocks east of him.
        VillageNPCGroupManager.addMember(level, "village_p", center, leader.m_20148_());
        VillageNPCGroupManager.addMember(level, "village_p", center, member.m_20148_());
        VillageNPCGroupManager.NPCGroup g = VillageNPCGroupManager.findGroupByMemberPublic(level, "village_p", member.m_20148_());
        assertNotNull(g);
        assertEquals(leader.m_20148_(), g.leader);

        // The leader walks the village (no roads: around its centre); the far member comes back to him.
        PatrolVillageGoal patrol = new PatrolVillageGoal(leader, "village_p");
        assertTrue(patrol.m_8036_());
        patrol.m_8056_();
        patrol.m_8037_();
        assertNotNull(leader.m_21573_().m_26567_(), "the leader is sent somewhere");
        FollowTargetOrLeaderGoal follow = new FollowTargetOrLeaderGoal(member, "village_p");
        assertTrue(follow.m_8036_());
        follow.m_8056_();
        // The starting distance is kept to show that the steps below bring the member closer.
        double before = member.m_20280_(leader);
        follow.m_8037_();
        // No server ticks run here, so the member moves only through these 20 direct steps.
        for (int i = 0; i < 20; i++) member.m_21573_().m_7638_();
        assertTrue(member.m_20280_(leader) < before, "the member closes on his leader");

        // A shared target that is no enemy is not taken up.
        g.sharedTarget = recruit("village_n", 1010, 1000);
        follow.m_8037_();
        assertNull(member.m_5448_());
        // The leader's target is shared with the group and the member takes it.
        RecruitEntity enemy = recruit("village_q", 1010, 1000);
        // ENEMY is set before the leader takes his target, so the forwarder and the follow goal
        // both see a hostile.
        VRDiplomacy.setSymmetric(FactionEvents.recruitsDiplomacyManager, "village_p", "village_q", DiplomacyStatus.ENEMY, level);
        leader.m_6710_(enemy);
        LeaderTargetForwarderGoal forward = new LeaderTargetForwarderGoal(leader, "village_p");
        assertTrue(forward.m_8036_());
        forward.m_8037_();
        assertSame(enemy, g.sharedTarget);
        assertFalse(patrol.m_8036_(), "no patrol while fighting");
        follow.m_8037_();
        assertSame(enemy, member.m_5448_());
        // Once the leader drops his target, stopping the forwarder empties the group's shared
        // target.
        leader.m_6710_(null);
        forward.m_8041_();
        assertNull(g.sharedTarget);
    }

    @Test
    void groupQueueGivesBackTheGoalsOfEachRole() {
        BlockPos center = new BlockPos(-1000, -60, 1000);
        VillageFactionManager.getOrCreate("village_r").center = center;
        RecruitEntity leader = recruit("village_r", -1000, 1000);
        RecruitEntity member = recruit("village_r", -1002, 1000);
        VillageNPCGroupManager.addMember(level, "village_r", center, leader.m_20148_());
        VillageNPCGroupManager.addMember(level, "village_r", center, member.m_20148_());
        // All village goals are stripped from both recruits so that only the queue can put them
        // back.
        VillageNPCGroupManager.removeVillageGoals(leader);
        VillageNPCGroupManager.removeVillageGoals(member);
        assertFalse(VillageNPCGroupManager.hasVillageGoals(member));
        // After a reset, ten process calls with nothing in between; the leader must come back with
        // a patrol goal and the member with a follow goal only.
        VillageRecruitGroupQueue.reset();
        for (int i = 0; i < 10; i++) VillageRecruitGroupQueue.process(level);
        assertTrue(hasGoal(leader, PatrolVillageGoal.class));
        assertTrue(hasGoal(member, FollowTargetOrLeaderGoal.class));
        assertFalse(hasGoal(member, PatrolVillageGoal.class));
    }

    @Test
    void autoFixerEnrolsStraySoldiersButNotThoseAwayOnDuty() {
        BlockPos center = new BlockPos(1000, -60, -1000);
        VillageFaction f = VillageFactionManager.getOrCreate("village_u");
        f.center = center;
        RecruitEntity stray = recruit("village_u", 1004, -1000);
        RecruitEntity away = recruit("village_u", 1300, -1000);
        // VR_Convoy marks the far recruit, 300 blocks from the centre, as away with a convoy.
        away.getPersistentData().m_128379_("VR_Convoy", true);
        f.addRecruit(stray.m_20148_());
        f.addRecruit(away.m_20148_());
        // autoFixOffset is set to the game time mod 600, lining the village's slot up with the
        // current tick, so the one direct END-phase call below reaches it.
        f.autoFixOffset = (int) (level.m_46467_() % 600);
        VillageAutoFixer.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END, level.m_7654_()));
        assertNotNull(VillageNPCGroupManager.getGroupForRecruit(level, stray.m_20148_()));
        assertNull(VillageNPCGroupManager.getGroupForRecruit(level, away.m_20148_()), "a convoy man stays with his convoy");
    }

    @Test
    void aColumnsMenTheFullGarrisonHasNoRoomForGoBackToTheirVillage() {
        // full lies 48 blocks east of home. Its 63 men plus the column's 3 would make 66, while
        // the checks expect 64 there and the other 2 back at home.
        BlockPos home = new BlockPos(3000, -60, -3000), full = new BlockPos(3048, -60, -3000);
        VillageFaction f = VillageFactionManager.getOrCreate("village_col");
        f.center = home;
        f.additionalCenters.add(full);
        for (int i = 0; i < 63; i++) f.addAbstractRecruit(full, AbstractRecruit.conscript(List.of()));
        TroopColumnManager.sendExisting(level, f, home, full, List.of(AbstractRecruit.conscript(List.of()),
                AbstractRecruit.conscript(List.of()), AbstractRecruit.conscript(List.of())), f.id);
        // 400 ticks for the column to arrive and the spare men to walk home.
        TestServer.ticks(400);
        assertEquals(64, f.getAbstractRecruits(full).size());
        assertEquals(2, f.getAbstractRecruits(home).size(), "the two the garrison had no room for went home");
    }

    @Test
    void anEndedAllianceRecallsOnlyTheColumnsBoundForThatAlly() {
        // owner lends two conscripts to each of two allies; each man is marked lentBy the owner.
        VillageFaction owner = VillageFactionManager.getOrCreate("village_lender"),
                ended = VillageFactionManager.getOrCreate("village_exally"), kept = VillageFactionManager.getOrCreate("village_ally");
        owner.center = new BlockPos(3400, -60, -3400);
        ended.center = new BlockPos(3424, -60, -3400);
        kept.center = new BlockPos(3400, -60, -3424);
        var diplo = FactionEvents.recruitsDiplomacyManager;
        VRDiplomacy.setSymmetric(diplo, owner.id, ended.id, DiplomacyStatus.ALLY, level);
        VRDiplomacy.setSymmetric(diplo, owner.id, kept.id, DiplomacyStatus.ALLY, level);
        for (VillageFaction host : List.of(ended, kept))
            TroopColumnManager.sendExisting(level, owner, owner.center, host.center, List.of(
                    AbstractRecruit.conscript(List.of()).lentBy(owner.id), AbstractRecruit.conscript(List.of()).lentBy(owner.id)), host.id);
        // Only the alliance with village_exally ends, right after both columns have set out.
        VRDiplomacy.setSymmetric(diplo, owner.id, ended.id, DiplomacyStatus.NEUTRAL, level);
        TestServer.ticks(400);
        assertEquals(2, com.example.villagerecruits.party.GarrisonLoans.at(kept, kept.center, owner.id).size(),
                "the column bound for the ally still allied marched on and garrisons it");
        assertEquals(0, com.example.villagerecruits.party.GarrisonLoans.at(ended, ended.center, owner.id).size());
        // The two men bound for the former ally are back in the owner's home garrison, while the
        // other two stay on loan with the host still allied.
        assertEquals(2, owner.getAbstractRecruits(owner.center).size(), "the recalled column came home");
    }

    /**
     * True when any entry that m_148105_ gives from the recruit's f_21345_ has an m_26015_ of the
     * given type; used to see which goal classes the queue attached.
     */
    private static boolean hasGoal(RecruitEntity r, Class<?> type) {
        return r.f_21345_.m_148105_().stream().anyMatch(w -> type.isInstance(w.m_26015_()));
    }

    @Test
    void eliteQuotaPrefersItsMinimumAndCapsUnlessShortOfMen() {
        List<UUID> pool = new ArrayList<>();
        List<UUID> elites = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            RecruitEntity r = recruit(null, 5000 + i, 0);
            // Joining rolls the elite chance: the first four are elite, the rest ordinary whatever it rolled.
            r.getPersistentData().m_128379_(EliteRecruitManager.ELITE_FLAG, i < 4);
            if (i < 4) elites.add(r.m_20148_());
            pool.add(r.m_20148_());
        }
        // Four men with at least 1 and at most 2 elites; the pool has only 2 ordinary men, so 2
        // elites fill the rest.
        List<UUID> party = EliteQuota.select(level, pool, 4, 1, 2);
        assertEquals(4, party.size());
        assertEquals(2, party.stream().filter(elites::contains).count(), "min 1, max 2, two ordinary men left");
        // Asking 5 with just 2 ordinary men forces 3 elites, over the cap of 2.
        party = EliteQuota.select(level, pool, 5, 1, 2);
        assertEquals(3, party.stream().filter(elites::contains).count(), "the cap gives way when ordinary men run out");
        // Three men with min 1 and max 1: one elite and two ordinary.
        assertEquals(1, EliteQuota.select(level, pool, 3, 1, 1).stream().filter(elites::contains).count());
        // clampMin(5, 2) must give 2.
        assertEquals(2, EliteQuota.clampMin(5, 2));
    }

    @Test
    void villageIsUnderAttackOnlyByAssaultTroopsAtWar() {
        TestServer.forceload(new BlockPos(0, 0, -3000)); // the test area is kept loaded, as the player is away
        BlockPos center = new BlockPos(0, -60, -3000);
        RecruitEntity raider = recruit("village_s", 3, -3000);
        // VR_Attacker marks the raider as an assault troop; the same recruit with the flag cleared
        // must not count.
        raider.getPersistentData().m_128379_("VR_Attacker", true);
        // No status is set yet between village_s and village_t, so the flag alone gives no attack.
        assertFalse(VillageUnderAttack.isUnderAttack(level, "village_t", center), "not at war");
        VRDiplomacy.setSymmetric(FactionEvents.recruitsDiplomacyManager, "village_s", "village_t", DiplomacyStatus.ENEMY, level);
        // A tick passes after each change before the village is asked again; the explanation must
        // name the raider's village.
        TestServer.ticks(1);
        assertTrue(VillageUnderAttack.explain(level, "village_t", center).contains("village_s"));
        raider.getPersistentData().m_128379_("VR_Attacker", false);
        TestServer.ticks(1);
        assertFalse(VillageUnderAttack.isUnderAttack(level, "village_t", center), "a wandering soldier is no attack");
    }

    /** Without roads the leader's ring patrol reaches out to squadZoneRadius. */
    @Test
    void roadlessLeaderPatrolsARingOfSquadZoneRadius() {
        BlockPos center = new BlockPos(-1000, -60, -1000);
        VillageFactionManager.getOrCreate("village_z").center = center;
        RecruitEntity leader = recruit("village_z", -1000, -1000);
        VillageNPCGroupManager.addMember(level, "village_z", center, leader.m_20148_());
        PatrolVillageGoal patrol = new PatrolVillageGoal(leader, "village_z");
        // The radius is raised to 100 here and set back to 40 after the loop but before the
        // assertion, so a failing check does not leave it at 100.
        com.example.villagerecruits.config.VRConfig.COMMON.SQUAD_ZONE_RADIUS.set(100.0);
        double far = 0;
        // Thirty restarts sample the patrol's waypoints; far keeps the largest of the x and z
        // offsets from the centre.
        for (int i = 0; i < 30; i++) {
            patrol.m_8056_();
            patrol.m_8037_();
            BlockPos w = leader.m_21573_().m_26567_();
            far = Math.max(far, Math.max(Math.abs(w.m_123341_() - center.m_123341_()), Math.abs(w.m_123343_() - center.m_123343_())));
        }
        com.example.villagerecruits.config.VRConfig.COMMON.SQUAD_ZONE_RADIUS.set(40.0);
        // The ring must reach past 16 blocks but stay within the radius of 100.
        assertTrue(far > 16 && far <= 100, "ring reach " + far);
    }

    /** A squad drops an enemy past the chase leash; squadDebug tells the nearest player where its soldiers head. */
    @Test
    void squadDropsEnemiesPastTheLeashAndReportsHeadingsWithSquadDebug() {
        var cfg = com.example.villagerecruits.config.VRConfig.COMMON;
        while (level.m_46467_() % cfg.SQUAD_REBUILD_INTERVAL.get() != 0) TestServer.ticks(1);
        BlockPos spawn = level.m_220360_();
        // The village centre is put 20 blocks along x from the level's spawn point.
        BlockPos center = new BlockPos(spawn.m_123341_() + 20, -60, spawn.m_123343_());
        VillageFactionManager.getOrCreate("village_s").center = center;
        List<RecruitEntity> soldiers = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            RecruitEntity r = recruit("village_s", center.m_123341_() + i, center.m_123343_());
            VillageNPCGroupManager.addMember(level, "village_s", center, r.m_20148_());
            soldiers.add(r);
        }
        // SQUAD_DEBUG starts on, so the first toggle turns it off and the second turns it back on
        // for the squad ticks below.
        cfg.SQUAD_DEBUG.set(true);
        TestServer.command("vrsquaddebug"); // off again through the toggle...
        assertFalse(cfg.SQUAD_DEBUG.get());
        TestServer.command("vrsquaddebug"); // ...and on
        VillageSquadManager.tick(level); // the squads are built on this tick (and walk)
        // ticks(0) is used only for the lines it returns, here the headings from the squad tick
        // just before.
        List<String> told = TestServer.ticks(0);
        assertNotNull(VillageSquadManager.squadZoneOf(soldiers.get(0).m_20148_()), "squads formed");

        // The leash is the garrison defence radius times CHASE_LEASH_FRACTION; the new target is
        // spawned 10 blocks beyond it on x.
        double leash = cfg.GARRISON_DEFENSE_RADIUS.get() * cfg.CHASE_LEASH_FRACTION.get();
        soldiers.get(0).m_6710_(recruit("village_t", center.m_123341_() + leash + 10, center.m_123343_()));
        VillageSquadManager.tick(level); // rebuilt again: headings that did not change are not told again
        List<String> again = TestServer.ticks(0);
        // Debug is switched off before the assertions, so a failure does not leave it on.
        cfg.SQUAD_DEBUG.set(false);
        assertNull(soldiers.get(0).m_5448_(), "an enemy past the leash is dropped");
        // No line of the second batch may contain ": - -> ".
        assertTrue(again.stream().noneMatch(l -> l.contains(": - -> ")), again.toString());
        // The first batch must hold at least one line starting "[squad " that contains " -> ".
        assertTrue(told.stream().anyMatch(l -> l.startsWith("[squad ") && l.contains(" -> ")), told.toString());
    }
}
