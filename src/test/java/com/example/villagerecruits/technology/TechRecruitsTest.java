/*
 * Founds two villages 400 blocks apart, grants combat medics and elite training to the first only,
 * and checks through server ticks that only its recruits become medics and elites. Chances set to
 * 1 make every roll succeed, so the results follow from the ticks alone. The tests run in order on
 * the same recruits: medics first, then elite promotion, then neutral mobs. Only recruits still in
 * the world are counted, since a recruit may be promoted and replaced.
 */
package com.example.villagerecruits.technology;

import static org.junit.jupiter.api.Assertions.*;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageFoundingData;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.EliteRecruitManager;
import com.talhanation.recruits.entities.RecruitEntity;
import com.talhanation.recruits.init.ModBlocks;
import com.talhanation.recruits.init.ModEntityTypes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Technologies acting on a village's recruits through the server ticks, their chance set to 1. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TechRecruitsTest {
    static final BlockPos WITH = new BlockPos(7000, -60, 7000);
    static final BlockPos WITHOUT = new BlockPos(7000, -60, 7400);
    static ServerLevel level;
    static List<RecruitEntity> ours, theirs;

    @BeforeAll
    static void twoVillages() throws Exception {
        TestServer.start();
        level = TestServer.overworld();
        // Elite promotion is switched off in config, so any elite below comes from the technology
        // alone.
        VRConfig.COMMON.ELITE_ENABLED.set(false);
        ours = found(WITH, 7);
        theirs = found(WITHOUT, 7);
        // The player stands 10.5 blocks from WITH, so the grant commands below reach that village
        // as the nearest.
        TestServer.player().m_6034_(WITH.m_123341_() + 0.5, -60, WITH.m_123343_() - 10.5);
        TestServer.ticks(40); // the villages settle (a recruit may be promoted to commander)
        assertTrue(String.join("\n", TestServer.command("vrtech grant combat_medics")).contains("combat_medics is now level 1"));
        assertTrue(String.join("\n", TestServer.command("vrtech grant elite_training")).contains("elite_training is now level 1"));
        VRConfig.COMMON.TECH_COMBAT_MEDIC_CHANCE.set(1.0);
        VRConfig.COMMON.TECH_ELITE_TRAINING_CHANCE.set(1.0);
        // With a 200-tick interval, the 420 ticks of the elite test cover two passes.
        VRConfig.COMMON.TECH_ELITE_TRAINING_INTERVAL_TICKS.set(200);
    }

    /**
     * Places the recruit block, authorizes the founding, spawns n recruits in a row eastward from
     * the centre, then checks that the nearest faction's centre is exactly this one.
     */
    static List<RecruitEntity> found(BlockPos center, int n) {
        level.m_46597_(center, ModBlocks.RECRUIT_BLOCK.get().m_49966_());
        VillageFoundingData.get(level).authorize(center);
        List<RecruitEntity> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            RecruitEntity r = ModEntityTypes.RECRUIT.get().m_20615_(level);
            r.m_6034_(center.m_123341_() + 2.5 + i, center.m_123342_(), center.m_123343_() + 0.5); // on the ground
            level.m_7967_(r);
            out.add(r);
        }
        VillageFaction f = VillageFactionManager.getFactionOwningNearestCenter(level, center);
        assertEquals(center, f.center);
        return out;
    }

    /** The recruits still in the world (not promoted away). */
    static List<RecruitEntity> live(List<RecruitEntity> rs) {
        // A recruit counts only if the level still returns this same object for its UUID and it is
        // alive.
        return rs.stream().filter(r -> level.m_8791_(r.m_20148_()) == r && r.m_6084_()).toList();
    }

    static long medics(List<RecruitEntity> rs) {
        return live(rs).stream().filter(r -> r.getPersistentData().m_128471_(CombatMedics.TAG_MEDIC)).count();
    }

    @Test
    @Order(1)
    void combatMedicsTrainUpToTheCapAndHealTheWounded() {
        RecruitEntity wounded = live(ours).get(0);
        // Drops the recruit to 30% of his maximum health so there is a wound to heal.
        wounded.m_21153_(wounded.m_21233_() * 0.3f);
        float before = wounded.m_21223_();
        TestServer.ticks(40);
        long medics = medics(ours);
        // Chance 1 yet fewer medics than live recruits shows the cap holds; at least one shows
        // training ran.
        assertTrue(medics >= 1 && medics < live(ours).size(), "chance 1, yet capped: " + medics);
        assertEquals(0, medics(theirs), "no technology, no medics");
        assertTrue(wounded.m_21223_() > before, "the medic healed him");
    }

    @Test
    @Order(2)
    void eliteTrainingRaisesTheFactionsSoldiersOnItsRoll() {
        // First pass sets each soldier's roll, the second rolls it, and chance 1 makes every roll
        // succeed.
        TestServer.ticks(420); // the first pass sets each soldier's roll, the next one rolls
        assertTrue(live(ours).stream().allMatch(EliteRecruitManager::isElite));
        assertTrue(live(theirs).stream().noneMatch(EliteRecruitManager::isElite));
    }

    /** A creeper summoned three blocks from one of the recruits (off their line); its target after its first tick. */
    static net.minecraft.world.entity.LivingEntity creeperBeside(RecruitEntity r) {
        // Three blocks along z keeps the creeper off the row of recruits, which runs along x.
        BlockPos at = r.m_20183_().m_7918_(0, 0, 3);
        String summoned = String.join("", TestServer.command("summon minecraft:creeper " + at.m_123341_() + " " + at.m_123342_() + " " + at.m_123343_()));
        // The entity id is taken from the "(id N)" part of the summon command's output.
        net.minecraft.world.entity.Mob creeper = (net.minecraft.world.entity.Mob) level.m_6815_(Integer.parseInt(summoned.replaceAll(".*\\(id (\\d+)\\)", "$1")));
        TestServer.ticks(1);
        return creeper.m_5448_();
    }

    @Test
    @Order(3)
    void neutralMobsKeepCreepersOffTheFactionsRecruits() {
        assertTrue(String.join("\n", TestServer.command("vrtech grant neutral_mobs")).contains("neutral_mobs is now level 1"));
        assertFalse(creeperBeside(live(ours).get(0)) instanceof com.talhanation.recruits.entities.AbstractRecruitEntity);
        // Force-loading the second village lets it tick for 20 ticks so its recruits are active
        // before its creeper test.
        TestServer.forceload(WITHOUT);
        TestServer.ticks(20);
        assertTrue(creeperBeside(live(theirs).get(0)) instanceof com.talhanation.recruits.entities.AbstractRecruitEntity);
    }
}
