/*
 * Tests the mod's changes to Recruits world behaviour and to villager pickup on a live server.
 * Some steps are driven through scripted client inputs given to Main.input. Breaking an authorized
 * recruit block must also drop its founding authorization. A player claim raided by the mod's
 * field army must get no Recruits siege tick and must stay with "pf" even at zero health. Growing
 * a village claim from the map must keep the claim's centre, and a village's villager must not be
 * picked up by someone who isn't its leader.
 */
package com.example.villagerecruits.claim;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.data.FieldArmyData;
import com.example.villagerecruits.data.PlayerClaimRaidData;
import com.example.villagerecruits.data.VillageFoundingData;
import com.example.villagerecruits.diplomacy.VRDiplomacy;
import com.example.villagerecruits.faction.VillageFaction;
import com.talhanation.recruits.ClaimEvents;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.SiegeEvent;
import com.talhanation.recruits.entities.RecruitEntity;
import com.talhanation.recruits.init.ModBlocks;
import com.talhanation.recruits.world.RecruitsClaim;
import com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus;
import com.talhanation.recruits.world.RecruitsPlayerInfo;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The mod's mixins on the blocks, claims and sieges of the Recruits world and on Easy Villagers, from the start. */
class WorldMixinsTest {
    static ServerLevel level;
    static ServerPlayer player;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        level = TestServer.overworld();
        player = TestServer.player();
    }

    @Test
    void aBrokenRecruitBlockTakesItsFoundingPermissionWithIt() {
        BlockPos pos = new BlockPos(9000, 64, 9000);
        level.m_46597_(pos, ModBlocks.RECRUIT_BLOCK.get().m_49966_());
        VillageFoundingData.get(level).authorize(pos);
        // The player is moved two blocks south of and one above the block, so the break is made
        // from close by.
        Main.input("/tp 9000 65 9002");
        Main.input("break 9000 64 9000");
        assertFalse(VillageFoundingData.get(level).contains(pos));
    }

    @Test
    void aPlayerClaimUnderTheModsRaidIsNeitherBesiegedNorTakenByRecruits() {
        FactionEvents.recruitsFactionManager.addTeam("pf", "Pf", player.m_20148_(), "Player", new CompoundTag(), (byte) 1, ChatFormatting.BLUE);
        FactionEvents.recruitsFactionManager.addTeam("raiders", "Raiders", UUID.randomUUID(), "Raider", new CompoundTag(), (byte) 2, ChatFormatting.RED);
        VRDiplomacy.setSymmetric(FactionEvents.recruitsDiplomacyManager, "pf", "raiders", DiplomacyStatus.ENEMY, level);
        RecruitsClaim claim = new RecruitsClaim("Holdfast", FactionEvents.recruitsFactionManager.getFactionByStringID("pf"));
        // Chunk -500, -500 covers blocks -8000 to -7985 on x and z, so the corner at -8000, -8000
        // lies inside the claim.
        ChunkPos chunk = new ChunkPos(-500, -500);
        claim.setCenter(chunk);
        claim.addChunk(chunk);
        ClaimEvents.recruitsClaimManager.addOrUpdateClaim(level, claim);
        BlockPos corner = new BlockPos(-8000, 64, -8000);
        // The raid army of "raiders" starts at the corner, with null as its first argument.
        FieldArmyData.Army army = new FieldArmyData.Army(null, "raiders", corner);
        var team = level.m_6188_().m_83492_("raiders");
        for (int i = 0; i < 4; i++) {
            // Two march with the mod's raid army; two more of the faction stand in the claim.
            RecruitEntity r = TestServer.joinRecruit(corner.m_7918_(4 + i, 0, i < 2 ? 400 : 4));
            level.m_6188_().m_6546_(r.m_6302_(), team);
            // Only the two recruits outside the claim are adopted into the army's party. The two
            // inside belong to the faction but not to the army.
            if (i < 2) army.party.adopt(r.m_20148_());
        }
        FieldArmyData.get(level).armies.add(army);
        // Records the raid of "raiders" on "pf", linking the claim's UUID to the army id and
        // starting at the current game time.
        PlayerClaimRaidData.get(level).raids.add(new PlayerClaimRaidData.Raid(null, claim.getUUID(), army.id, "raiders", "pf", level.m_46467_()));

        // The mod's raid runs on the claim's siege state, which Recruits checks on the next tick.
        SiegeTicks sieges = new SiegeTicks();
        // The listener stays registered and collects every claim that gets a Recruits siege tick
        // from here on.
        MinecraftForge.EVENT_BUS.register(sieges);
        untilSiegeCheckIsNext();
        // Flagged under siege just before a check tick, the claim must still get no siege tick.
        claim.isUnderSiege = true;
        TestServer.ticks(1);
        assertFalse(sieges.claims.contains(claim));
        untilSiegeCheckIsNext();
        claim.isUnderSiege = true;
        // Even at zero health on a check tick, the claim must stay owned by "pf".
        claim.setHealth(0);
        TestServer.ticks(1);
        assertEquals("pf", claim.getOwnerFactionStringID());
    }

    /** The claims Recruits runs a siege tick for. */
    public static class SiegeTicks {
        final List<RecruitsClaim> claims = new ArrayList<>();

        @SubscribeEvent
        public void onTick(SiegeEvent.Tick event) {
            claims.add(event.getClaim());
        }
    }

    /** Runs ticks until the next one is a tick on which Recruits checks its claims for sieges. */
    static void untilSiegeCheckIsNext() {
        // The do-while runs at least one tick and stops once the server tick count, mod 100, is
        // 99, so the next tick count is a multiple of 100. Starting at 1234 ticks, it stops at
        // 1299.
        do TestServer.ticks(1); while (ClaimEvents.server.m_129921_() % 100 != 99);
    }

    @Test
    void aVillageClaimGrownOnTheMapKeepsItsCentreOnTheVillage() {
        // The village at block 6000, 6000 lies in chunk 375, 375, since 6000 divided by 16 is 375,
        // which is where its claim is fetched.
        VillageFaction village = TestServer.foundVillage(new BlockPos(6000, 64, 6000), 1);
        RecruitsClaim claim = ClaimEvents.recruitsClaimManager.getClaim(new ChunkPos(375, 375));
        ChunkPos anchor = claim.getCenter();
        // Makes the test player the claim's player and stores the claim again before the map is
        // opened.
        claim.setPlayer(new RecruitsPlayerInfo(player.m_20148_(), "Player"));
        ClaimEvents.recruitsClaimManager.addOrUpdateClaim(level, claim);
        Main.input("/tp 6000 64 6000");
        Minecraft.m_91087_().f_91074_.m_6034_(6000.5, 64, 6000.5); // the client's player where the server put him
        Main.input("key map_screen");
        Main.input("click 213 120");
        Main.input("click 53 120");
        Main.input("click Claim this chunk");
        RecruitsClaim stored = ClaimEvents.recruitsClaimManager.getClaim(claim.getUUID());
        // Chunk 365, 375 is ten chunks, or 160 blocks, west of the village chunk. The claim must
        // now hold it.
        assertTrue(stored.containsChunk(new ChunkPos(365, 375)));
        // The stored centre must still be the chunk it had before the growth, and a failure
        // reports the village id.
        assertEquals(anchor, stored.getCenter(), village.id);
    }

    @Test
    void aVillagesVillagerIsPickedUpOnlyByItsLeader() {
        TestServer.foundVillage(new BlockPos(-9000, 64, 9000), 1);
        Main.input("/summon minecraft:villager -8997 64 9000");
        Villager villager = level.m_45976_(Villager.class, new AABB(new BlockPos(-8997, 64, 9000)).m_82400_(2)).get(0);
        // The player stands two blocks west of the summoned villager. He joins no team of this
        // village in this test, so he is not its leader.
        Main.input("/tp -8999 64 9000");
        Main.input("sneak on");
        Main.input("interact " + villager.m_19879_());
        Main.input("sneak off");
        // After the sneaking interaction, the check on the villager must still come back false.
        assertFalse(villager.m_213877_());
    }
}
