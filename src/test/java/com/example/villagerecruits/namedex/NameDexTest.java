/*
 * Founds an eight-man village with elites off and, after 40 ticks, finds its leader among the
 * level's entities by the persistent LEADER_FLAG. It reads his LEADER_NAME and the size of the
 * names list. The player then takes a netherite sword and attacks until the leader dies or 40
 * tries pass. Then one chat line must record him as 1 of that total, and the Champions tab's first
 * block must show the same count.
 */
package com.example.villagerecruits.namedex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.npcgroups.LeaderEnhancementManager;
import com.example.villagerecruits.wiki.WikiRegistry;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;

/** The Name Dex records a village leader the player kills, and the Champions page counts him. */
class NameDexTest {

    @Test
    void killingAVillagesLeaderRecordsHimOnTheChampionsPage() throws Exception {
        TestServer.start();
        VRConfig.COMMON.ELITE_ENABLED.set(false);
        TestServer.foundVillage(new BlockPos(3000, -60, 3000), 8);
        TestServer.ticks(40); // the village elects its leader
        AbstractRecruitEntity leader = null;
        for (Entity e : TestServer.overworld().m_8583_()) {
            if (e instanceof AbstractRecruitEntity r && r.getPersistentData().m_128471_(LeaderEnhancementManager.LEADER_FLAG)) leader = r;
        }
        assertNotNull(leader, "the village has a leader");
        String name = leader.getPersistentData().m_128461_(LeaderEnhancementManager.LEADER_NAME);
        int total = LeaderEnhancementManager.names().size();

        Main.input("/give @s minecraft:netherite_sword");
        // Stops as soon as leader.m_6084_() returns false; 40 is the most attacks sent.
        for (int i = 0; i < 40 && leader.m_6084_(); i++) Main.input("attack " + leader.m_19879_());
        // Zero ticks, used here to collect the messages sent so far.
        List<String> sent = TestServer.ticks(0);
        assertTrue(sent.contains("[Index] Leader recorded: " + name + " (1/" + total + ")"), sent.toString());
        assertEquals("§61 / " + total + " found",
                WikiRegistry.get(NameDexPage.ID).tabs.get(1).blocks.get(0).text, "the client's Champions page counts him");
    }
}
