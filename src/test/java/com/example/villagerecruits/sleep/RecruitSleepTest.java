package com.example.villagerecruits.sleep;

import static org.junit.jupiter.api.Assertions.*;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.data.VillageFoundingData;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.entities.RecruitEntity;
import com.talhanation.recruits.init.ModBlocks;
import com.talhanation.recruits.init.ModEntityTypes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.junit.jupiter.api.Test;

/**
 * Garrison sleep as the world tick drives it: an AI village founded the way the mod does it, with a
 * bed (a home point) beside its recruits, sends its garrison to bed and the one beside it lies down and stays there.
 */
class RecruitSleepTest {

    @Test
    void villageGarrisonGoesToBedAndLiesDown() throws Exception {
        TestServer.start();
        ServerLevel level = TestServer.overworld();
        BlockPos center = new BlockPos(4000, -60, 4000); // on the ground, kept loaded
        TestServer.forceload(center);
        level.m_46597_(center, ModBlocks.RECRUIT_BLOCK.get().m_49966_());
        VillageFoundingData.get(level).authorize(center);
        List<RecruitEntity> garrison = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            RecruitEntity r = ModEntityTypes.RECRUIT.get().m_20615_(level);
            r.m_6034_(center.m_123341_() + 2.5 + i, center.m_123342_(), center.m_123343_() + 0.5);
            level.m_7967_(r);
            garrison.add(r);
        }
        VillageFaction f = VillageFactionManager.getFactionOwningNearestCenter(level, center);
        assertEquals(center, f.center, "village founded");

        // A bed the village owns, right beside its recruits.
        Block bedBlock = new Block("test_bed", BlockBehaviour.Kind.PASSABLE);
        BlockTags.f_13038_.add(bedBlock);
        BlockPos bed = center.m_7918_(3, 0, 1);
        level.m_46597_(bed, bedBlock.m_49966_());
        level.m_8904_().m_217919_(bed, PoiTypes.HOME);

        TestServer.ticks(200);
        RecruitEntity sleeper = garrison.stream().filter(r -> bed.equals(RecruitSleep.bedOf(r))).findFirst()
                .orElseThrow(() -> new AssertionError("nobody was sent to the bed"));
        assertTrue(RecruitSleep.isAsleep(sleeper), "lay down in the bed");
        assertEquals(bed, sleeper.m_21257_().orElse(null));
        assertEquals(1, garrison.stream().filter(RecruitSleep::isTurningIn).count(), "one bed, one sleeper");
        TestServer.ticks(400);
        assertTrue(RecruitSleep.isAsleep(sleeper), "sleeps on until woken");
        assertTrue(sleeper.m_20275_(bed.m_123341_() + 0.5, sleeper.m_20186_(), bed.m_123343_() + 0.5) < 0.01, "a sleeper lies still in his bed");
    }
}
