/*
 * Round-trips each saved-data holder through its CompoundTag form and checks what comes back, then
 * runs the ladder sweep on a live level. Several holders keep their state in static collections,
 * so their blocks reset or clear the static store, write the tag, alter or clear the store, load,
 * and compare; the others are instances rebuilt by a static load. The consent block shows load
 * replacing the set, while the name-dex block shows entries the saved tag does not carry surviving
 * the load.
 */
package com.example.villagerecruits.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.economy.materials.PlayerStorageChest;
import com.example.villagerecruits.namedex.NameDex;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager.NPCGroup;
import com.example.villagerecruits.structures.workers.PlayerBuildConsent;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** The saved-data classes keep what they hold through save and load, and the rules they carry. */
class SaveDataRoundTripTest {

    @Test
    void savedDataKeepsItsFieldsThroughSaveAndLoad() {
        UUID id = UUID.randomUUID();

        CommanderSaveData.reset();
        CommanderSaveData.Rec rec = new CommanderSaveData.Rec(id, 2, 40L);
        rec.lastPos = new BlockPos(5, 70, -9).m_121878_();
        CommanderSaveData.records(77L).add(rec);
        CompoundTag commanders = new CommanderSaveData().m_7176_(new CompoundTag());
        // Resetting after writing leaves the loaded tag as the only way the record can return.
        CommanderSaveData.reset();
        CommanderSaveData.load(commanders);
        // The record is looked up under the key 77L it was filed under, and its first entry is
        // compared field by field.
        CommanderSaveData.Rec back = CommanderSaveData.recordsIfPresent(77L).get(0);
        assertEquals(id, back.uuid);
        assertEquals(2, back.index);
        assertEquals(40L, back.deadSince);
        assertEquals(rec.lastPos, back.lastPos);

        PlayerBuildConsent.ENABLED.clear();
        PlayerBuildConsent.ENABLED.add(123L);
        CompoundTag consent = new PlayerBuildConsentSaveData().m_7176_(new CompoundTag());
        // Added after saving: load must drop it, leaving exactly the saved 123.
        PlayerBuildConsent.ENABLED.add(999L);
        PlayerBuildConsentSaveData.load(consent);
        // Set.copyOf compares contents only, whatever collection type ENABLED is.
        assertEquals(Set.of(123L), Set.copyOf(PlayerBuildConsent.ENABLED));

        PlayerStorageChest.BY_CENTER.clear();
        PlayerStorageChest.BY_CENTER.put(7L, new java.util.LinkedHashSet<>(List.of(new BlockPos(1, 64, -2))));
        CompoundTag storage = new PlayerStorageSaveData().m_7176_(new CompoundTag());
        PlayerStorageChest.BY_CENTER.clear();
        PlayerStorageSaveData.load(storage);
        assertEquals(Set.of(new BlockPos(1, 64, -2)), PlayerStorageChest.BY_CENTER.get(7L));

        NameDex.reset();
        NameDex.ELITES.put(id, new java.util.LinkedHashSet<>(List.of("Aldo", "Bruna")));
        CompoundTag dex = new NameDexSaveData().m_7176_(new CompoundTag());
        NameDex.reset();
        NameDex.LEADERS.put(id, new java.util.LinkedHashSet<>(List.of("Carlo"))); // met before the data was first opened
        NameDexSaveData.load(dex);
        assertEquals(Set.of("Aldo", "Bruna"), NameDex.ELITES.get(id));
        // Carlo was never in the saved tag; he remains because load leaves LEADERS entries it does
        // not carry.
        assertEquals(Set.of("Carlo"), NameDex.LEADERS.get(id));

        VillageDemolitionData demolitions = new VillageDemolitionData();
        // Each int array holds six values; the check below reads index 4 of the second array,
        // which is 61.
        VillageDemolitionData.Job job = new VillageDemolitionData.Job(10, -20, "village_1_2_3",
                List.of(new int[] {0, 60, 0, 4, 70, 4}, new int[] {8, 60, 8, 9, 61, 9}));
        // Progress fields are given values so the round trip shows they are written and read back.
        job.boxIndex = 1;
        job.partial = true;
        demolitions.jobs.add(job);
        VillageDemolitionData.Job jobBack = VillageDemolitionData.load(demolitions.m_7176_(new CompoundTag())).jobs.get(0);
        assertEquals("village_1_2_3", jobBack.factionId);
        assertEquals(2, jobBack.boxes.size());
        assertEquals(61, jobBack.boxes.get(1)[4]);
        assertEquals(1, jobBack.boxIndex);
        assertTrue(jobBack.partial);

        VillageGroupSaveData groups = new VillageGroupSaveData();
        NPCGroup g = new NPCGroup();
        g.groupID = "g1";
        g.leader = id;
        g.members.add(id);
        g.patrolCenter = new BlockPos(1, 2, 3);
        g.isAttackGroup = true;
        g.attackerFactionID = "village_a";
        groups.groups.put("g1", g);
        NPCGroup gBack = VillageGroupSaveData.load(groups.m_7176_(new CompoundTag())).groups.get("g1");
        assertEquals(id, gBack.leader);
        assertTrue(gBack.members.contains(id));
        assertEquals(new BlockPos(1, 2, 3), gBack.patrolCenter);
        assertTrue(gBack.isAttackGroup);
        assertEquals("village_a", gBack.attackerFactionID);
        // defenderFactionID was never set, so it must come back null.
        assertNull(gBack.defenderFactionID);

        RebellionData rebellions = new RebellionData();
        // With 500 given, tick 499 counts as on cooldown and tick 500 does not, and a different
        // position has no cooldown at all.
        rebellions.setCooldown(new BlockPos(4, 64, 4), 500L);
        RebellionData rebBack = RebellionData.load(rebellions.m_7176_(new CompoundTag()));
        assertTrue(rebBack.isOnCooldown(new BlockPos(4, 64, 4), 499L));
        assertFalse(rebBack.isOnCooldown(new BlockPos(4, 64, 4), 500L));
        assertFalse(rebBack.isOnCooldown(new BlockPos(5, 64, 4), 0L));
    }

    @Test
    void ladderSweepTakesDownOnlyExpiredLaddersStillStanding() throws Exception {
        TestServer.start();
        ServerLevel level = TestServer.overworld();
        // Three cases: an expired entry whose block is still standing, an expired entry whose
        // block was replaced by another, and an entry expiring 1000 ticks ahead.
        BlockPos expired = new BlockPos(30, 70, 30);
        BlockPos replaced = new BlockPos(31, 70, 30);
        BlockPos fresh = new BlockPos(32, 70, 30);
        level.m_46597_(expired, Blocks.f_50155_.m_49966_());
        level.m_46597_(replaced, Blocks.f_50069_.m_49966_());
        level.m_46597_(fresh, Blocks.f_50155_.m_49966_());
        long now = level.m_46467_();
        ListTag list = new ListTag();
        // Each entry holds the packed position under Pos and its expiry tick under Expires; two of
        // them expired one tick ago.
        for (Object[] l : new Object[][] {{expired, now - 1}, {replaced, now - 1}, {fresh, now + 1000}}) {
            CompoundTag t = new CompoundTag();
            t.m_128356_("Pos", ((BlockPos) l[0]).m_121878_());
            t.m_128356_("Expires", (Long) l[1]);
            list.add(t);
        }
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("Ladders", list);
        ClimbLadderData data = ClimbLadderData.load(tag);

        // Only the first position should change: an expired entry is removed only if its block is
        // still in place.
        data.sweep(level);

        assertTrue(level.m_8055_(expired).m_60795_(), "expired ladder taken down");
        assertEquals(Blocks.f_50069_, level.m_8055_(replaced).m_60734_(), "a block that replaced a ladder stays");
        assertEquals(Blocks.f_50155_, level.m_8055_(fresh).m_60734_(), "an unexpired ladder stays");
        // 10 is the NBT type id for compound tags; after the sweep only the unexpired entry is
        // saved.
        ListTag left = data.m_7176_(new CompoundTag()).m_128437_("Ladders", 10);
        assertEquals(1, left.size());
        assertEquals(fresh.m_121878_(), left.m_128728_(0).m_128454_("Pos"));
    }
}
