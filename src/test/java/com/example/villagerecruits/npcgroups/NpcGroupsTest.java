package com.example.villagerecruits.npcgroups;

import static org.junit.jupiter.api.Assertions.*;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.diplomacy.VRDiplomacy;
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

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Village groups: patrol and follow goals moving their recruits, the group queue, the elite quota, "under attack". */
class NpcGroupsTest {
    static ServerLevel level;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        level = TestServer.overworld();
    }

    static RecruitEntity recruit(String team, double x, double z) {
        RecruitEntity r = ModEntityTypes.RECRUIT.get().m_20615_(level);
        r.m_6034_(x, -64, z);
        level.m_7967_(r);
        if (team != null) {
            var board = level.m_6188_();
            board.m_6546_(r.m_6302_(), board.m_83489_(team) != null ? board.m_83489_(team) : board.m_83492_(team));
        }
        return r;
    }

    @Test
    void leaderPatrolsAndMembersFollowOrTakeTheSharedTarget() {
        BlockPos center = new BlockPos(1000, -64, 1000);
        VillageFactionManager.getOrCreate("village_p").center = center;
        RecruitEntity leader = recruit("village_p", 1000, 1000);
        RecruitEntity member = recruit("village_p", 1040, 1000);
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
        double before = member.m_20280_(leader);
        follow.m_8037_();
        for (int i = 0; i < 20; i++) member.m_21573_().m_7638_();
        assertTrue(member.m_20280_(leader) < before, "the member closes on his leader");

        // A shared target that is no enemy is not taken up.
        g.sharedTarget = recruit("village_n", 1010, 1000);
        follow.m_8037_();
        assertNull(member.m_5448_());
        // The leader's target is shared with the group and the member takes it.
        RecruitEntity enemy = recruit("village_q", 1010, 1000);
        VRDiplomacy.setSymmetric(FactionEvents.recruitsDiplomacyManager, "village_p", "village_q", DiplomacyStatus.ENEMY, level);
        leader.m_6710_(enemy);
        LeaderTargetForwarderGoal forward = new LeaderTargetForwarderGoal(leader, "village_p");
        assertTrue(forward.m_8036_());
        forward.m_8037_();
        assertSame(enemy, g.sharedTarget);
        assertFalse(patrol.m_8036_(), "no patrol while fighting");
        follow.m_8037_();
        assertSame(enemy, member.m_5448_());
        leader.m_6710_(null);
        forward.m_8041_();
        assertNull(g.sharedTarget);
    }

    @Test
    void groupQueueGivesBackTheGoalsOfEachRole() {
        BlockPos center = new BlockPos(-1000, -64, 1000);
        VillageFactionManager.getOrCreate("village_r").center = center;
        RecruitEntity leader = recruit("village_r", -1000, 1000);
        RecruitEntity member = recruit("village_r", -1002, 1000);
        VillageNPCGroupManager.addMember(level, "village_r", center, leader.m_20148_());
        VillageNPCGroupManager.addMember(level, "village_r", center, member.m_20148_());
        VillageNPCGroupManager.removeVillageGoals(leader);
        VillageNPCGroupManager.removeVillageGoals(member);
        assertFalse(VillageNPCGroupManager.hasVillageGoals(member));
        VillageRecruitGroupQueue.reset();
        for (int i = 0; i < 10; i++) VillageRecruitGroupQueue.process(level);
        assertTrue(hasGoal(leader, PatrolVillageGoal.class));
        assertTrue(hasGoal(member, FollowTargetOrLeaderGoal.class));
        assertFalse(hasGoal(member, PatrolVillageGoal.class));
    }

    private static boolean hasGoal(RecruitEntity r, Class<?> type) {
        return r.f_21345_.m_148105_().stream().anyMatch(w -> type.isInstance(w.m_26015_()));
    }

    @Test
    void eliteQuotaPrefersItsMinimumAndCapsUnlessShortOfMen() {
        List<UUID> pool = new ArrayList<>();
        List<UUID> elites = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            RecruitEntity r = recruit(null, 5000 + i, 0);
            if (i < 4) {
                r.getPersistentData().m_128379_(EliteRecruitManager.ELITE_FLAG, true);
                elites.add(r.m_20148_());
            }
            pool.add(r.m_20148_());
        }
        List<UUID> party = EliteQuota.select(level, pool, 4, 1, 2);
        assertEquals(4, party.size());
        assertEquals(2, party.stream().filter(elites::contains).count(), "min 1, max 2, two ordinary men left");
        party = EliteQuota.select(level, pool, 5, 1, 2);
        assertEquals(3, party.stream().filter(elites::contains).count(), "the cap gives way when ordinary men run out");
        assertEquals(1, EliteQuota.select(level, pool, 3, 1, 1).stream().filter(elites::contains).count());
        assertEquals(2, EliteQuota.clampMin(5, 2));
    }

    @Test
    void villageIsUnderAttackOnlyByAssaultTroopsAtWar() {
        BlockPos center = new BlockPos(0, -64, -3000);
        RecruitEntity raider = recruit("village_s", 3, -3000);
        raider.getPersistentData().m_128379_("VR_Attacker", true);
        assertFalse(VillageUnderAttack.isUnderAttack(level, "village_t", center), "not at war");
        VRDiplomacy.setSymmetric(FactionEvents.recruitsDiplomacyManager, "village_s", "village_t", DiplomacyStatus.ENEMY, level);
        TestServer.ticks(1);
        assertTrue(VillageUnderAttack.explain(level, "village_t", center).contains("village_s"));
        raider.getPersistentData().m_128379_("VR_Attacker", false);
        TestServer.ticks(1);
        assertFalse(VillageUnderAttack.isUnderAttack(level, "village_t", center), "a wandering soldier is no attack");
    }
}
