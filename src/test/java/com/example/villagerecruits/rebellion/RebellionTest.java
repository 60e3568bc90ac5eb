package com.example.villagerecruits.rebellion;

import static org.junit.jupiter.api.Assertions.*;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageFoundingData;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.RecruitEntity;
import com.talhanation.recruits.init.ModBlocks;
import com.talhanation.recruits.init.ModEntityTypes;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/**
 * A player rebellion asked of the village leader ("village_leader rebel", the chat menu's button):
 * refused to outsiders, to members without recruits of their own and while the village is content;
 * accepted otherwise, and once the player raises his own faction the leader defects to it.
 */
class RebellionTest {

    static String say(String cmd) throws Exception { return String.join("\n", TestServer.command(cmd)); }

    static RecruitEntity spawn(ServerLevel level, BlockPos at) {
        RecruitEntity r = ModEntityTypes.RECRUIT.get().m_20615_(level);
        r.m_6034_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
        level.m_7967_(r);
        return r;
    }

    @Test
    void leaderRefusesThenAcceptsAndDefectsToTheNewFaction() throws Exception {
        TestServer.start();
        ServerLevel level = TestServer.overworld();
        ServerPlayer player = TestServer.player();
        BlockPos center = new BlockPos(5000, 64, 5000);
        player.m_6034_(center.m_123341_() + 0.5, 64, center.m_123343_() + 8.5);
        level.m_46597_(center, ModBlocks.RECRUIT_BLOCK.get().m_49966_());
        VillageFoundingData.get(level).authorize(center);
        for (int i = 0; i < 4; i++) {
            RecruitEntity r = spawn(level, center.m_7918_(2 + i, 0, 0));
        }
        VillageFaction village = VillageFactionManager.getFactionOwningNearestCenter(level, center);
        assertEquals(center, village.center);

        String cmd = "village_leader rebel";
        assertTrue(say(cmd).contains("You are not one of ours."));

        level.m_6188_().m_6546_(player.m_6302_(), level.m_6188_().m_83489_(village.id));
        assertTrue(say(cmd).contains("Too few soldiers of your own (0 of 3)."));

        for (int i = 0; i < 3; i++) assertTrue(spawn(level, center.m_7918_(-3, 0, 6 + i)).hire(player, null, false));
        VRConfig.COMMON.PLAYER_REBEL_THRESHOLD.set(1.0);
        assertTrue(say(cmd).contains("The people are not angry enough to follow you"));

        VRConfig.COMMON.PLAYER_REBEL_THRESHOLD.set(0.0);
        assertTrue(say(cmd).contains("So be it."));
        assertTrue(VillageRebellionManager.hasRebellionFor(village.id), "parent reserved for this uprising");
        assertTrue(say(cmd).contains("We have already agreed."));

        // The player raises his own banner: the leader (and a share of the garrison) defect.
        FactionEvents.recruitsFactionManager.addTeam("rebels", "Rebels", player.m_20148_(), "Player",
                new CompoundTag(), (byte) 1, ChatFormatting.RED);
        level.m_6188_().m_6546_(player.m_6302_(), level.m_6188_().m_83492_("rebels"));
        String out = String.join("\n", TestServer.ticks(40));
        long defectors = level.m_45976_(AbstractRecruitEntity.class, new AABB(center).m_82400_(128.0)).stream()
                .filter(r -> "rebels".equals(r.getPersistentData().m_128461_("VillageFactionID"))
                        && r.m_5647_() != null && "rebels".equals(r.m_5647_().m_5758_()))
                .count();
        assertTrue(out.contains("We are with you. " + defectors + " of us march"), out);
        assertTrue(defectors >= 1);
    }

    @Test
    void aRebellionOutOfSightIsFoughtToItsEnd() throws Exception {
        TestServer.start();
        TestServer.command("tp 7000 -60 7000");
        TestServer.foundVillage(new BlockPos(7005, -60, 7005), 8);
        TestServer.ticks(40);
        TestServer.command("tp 9000 -60 9000");
        TestServer.ticks(200);
        // The whole garrison rises, so no defender is left: no roll of the fight decides it, only whether the
        // rebel lasts through the siege's grace (the issue-35 mend) to take the village.
        assertTrue(say("village_force_rebellion 100").contains("Rebellion forced for 'village_7005_-60_7005'"));
        String out = String.join("\n", TestServer.ticks(400));
        assertTrue(out.contains("has conquered a village from"), out);
    }
}
