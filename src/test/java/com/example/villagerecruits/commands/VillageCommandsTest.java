/*
 * Runs the mod's chat commands as text through TestServer.command and checks both the reply and
 * the state each command changes. A @BeforeAll sets up three villages once for the whole class: AI
 * villages A and B founded through TestServer.foundVillage, and the player-led faction P founded
 * through a Recruits claim plus a recruit joining inside it. The static fields hold these
 * villages, and every test shares them. Most commands act on the village nearest the player, who
 * stands at HOME beside A, so any test that moves the player sends him back with goHome. Tests run
 * by @Order, and unmarked tests take JUnit's default order, after Order(1) and before the last two
 * tests, which change the factions and centres for good.
 */
package com.example.villagerecruits.commands;

import static org.junit.jupiter.api.Assertions.*;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageFoundingData;
import com.example.villagerecruits.diplomacy.AssaultManager;
import com.example.villagerecruits.faction.PlayerAutoOrders;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.example.villagerecruits.structures.production.ProductionSubtype;
import com.example.villagerecruits.structures.production.VillageProductionManager;
import com.example.villagerecruits.structures.workers.PlayerBuildConsent;
import com.example.villagerecruits.structures.workers.VillageBuilderManager;
import com.example.villagerecruits.structures.workers.WorkerStructureProvider;
import com.talhanation.recruits.ClaimEvents;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.entities.RecruitEntity;
import com.talhanation.recruits.init.ModBlocks;
import com.talhanation.recruits.init.ModEntityTypes;
import com.talhanation.recruits.world.RecruitsClaim;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The debug/admin/player commands of the first commit's commands folder, typed as
 * text. An AI village (A) is founded next to the player the way the mod does it (founding block
 * authorised, recruit block, a wild recruit joining); a player faction (P, led by the player) gets
 * its village through a Recruits claim and a recruit joining inside it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VillageCommandsTest {
    static ServerLevel level;
    static ServerPlayer player;
    /**
     * HOME is five blocks from A_CENTER in x and z, so commands aimed at the nearest village reach
     * A; P lies 305 blocks toward negative z and B 295 blocks toward positive z.
     */
    static final BlockPos HOME = new BlockPos(2000, -60, 2000);
    static final BlockPos A_CENTER = new BlockPos(2005, -60, 2005);
    static final BlockPos P_CENTER = new BlockPos(2005, -60, 1700);
    static final BlockPos B_CENTER = new BlockPos(2005, -60, 2300);
    /**
     * These are set once in foundVillages and read by every test; tests change their points,
     * relations and centres, so later results depend on the order the tests run in.
     */
    static VillageFaction a, b, p;

    @BeforeAll
    static void foundVillages() throws Exception {
        TestServer.start();
        level = TestServer.overworld();
        player = TestServer.player();
        goHome();
        // AI villages: the founding block authorises the spot, a wild recruit joining founds it.
        a = foundAiVillage(A_CENTER, 4);
        b = foundAiVillage(B_CENTER, 1);
        assertNotEquals(a.id, b.id);

        // Player faction "playerland" led by the player, its claim made through Recruits.
        FactionEvents.recruitsFactionManager.addTeam("playerland", "Playerland", player.m_20148_(), "Player",
                new CompoundTag(), (byte) 1, ChatFormatting.BLUE);
        // The player joins the level's team named playerland, matching the leader id given to the
        // Recruits faction just above.
        level.m_6188_().m_6546_(player.m_6302_(), level.m_6188_().m_83492_("playerland"));
        // A one-chunk claim on P_CENTER's chunk, registered with the Recruits claim manager, gives
        // P its territory.
        RecruitsClaim claim = new RecruitsClaim("Playerland", FactionEvents.recruitsFactionManager.getFactionByStringID("playerland"));
        claim.setCenter(new ChunkPos(P_CENTER));
        claim.addChunk(new ChunkPos(P_CENTER));
        ClaimEvents.recruitsClaimManager.addOrUpdateClaim(level, claim);
        TestServer.forceload(P_CENTER); // kept loaded, as the player is away
        // As for an AI village, the recruit block is placed and the spot authorised before a
        // recruit joins two blocks east; that join founds P's village, which the check on center
        // confirms.
        level.m_46597_(P_CENTER, ModBlocks.RECRUIT_BLOCK.get().m_49966_());
        VillageFoundingData.get(level).authorize(P_CENTER);
        TestServer.joinRecruit(P_CENTER.m_7918_(2, 0, 0));
        p = VillageFactionManager.getFaction("playerland");
        assertNotNull(p.center, "player village founded");
        TestServer.ticks(20);
    }

    /**
     * Founds the village through TestServer and fails setup unless its centre is exactly the block
     * given.
     */
    static VillageFaction foundAiVillage(BlockPos center, int recruits) {
        VillageFaction f = TestServer.foundVillage(center, recruits);
        assertEquals(center, f.center);
        return f;
    }

    static void goHome() { player.m_6034_(HOME.m_123341_() + 0.5, HOME.m_123342_(), HOME.m_123343_() + 0.5); }


    /**
     * Replies come back as a list of lines, and joining them with newlines lets a test search one
     * string; the force-attack check for "\nForced" relies on those newlines.
     */
    static String text(List<String> lines) { return String.join("\n", lines); }

    /** The last command of a clickable button starting with prefix sent to the player. */
    static String lastClick(String prefix) {
        // Gathers every match over all messages the player has received, in order, so the last
        // entry is the newest offer; the result is null when nothing matches.
        List<String> found = new ArrayList<>();
        for (Component c : player.receivedMessages()) collectClicks(c, prefix, found);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /**
     * Searches depth-first, because a button can sit on the root component or on any nested
     * sibling.
     */
    private static void collectClicks(Component c, String prefix, List<String> out) {
        ClickEvent e = c.m_7383_() == null ? null : c.m_7383_().clickEvent();
        if (e != null && e.getValue().startsWith(prefix)) out.add(e.getValue());
        for (Component s : c.siblings()) collectClicks(s, prefix, out);
    }

    @Test
    void climbTestListsNearbyRecruits() {
        // The expected count comes from the same 32-block box around the player that the reply
        // names, and it must reach at least A's four recruits.
        String out = text(TestServer.command("vrclimbtest"));
        int near = level.m_45976_(com.talhanation.recruits.entities.AbstractRecruitEntity.class,
                new net.minecraft.world.phys.AABB(player.m_20182_(), player.m_20182_()).m_82400_(32.0)).size();
        assertTrue(near >= 4);
        assertTrue(out.contains(near + " recruit(s) within 32 blocks"), out);
    }

    @Test
    void debugCombatAndGroupTpAndDebugRecruit() {
        String out = text(TestServer.command("vrdebugcombat"));
        // Picks the first NPC group whose id begins with A's id; the combat report must name that
        // group and show it out of combat.
        VillageNPCGroupManager.NPCGroup g = VillageNPCGroupManager.getAllGroups(level).values().stream()
                .filter(x -> x.groupID.startsWith(a.id)).findFirst().orElseThrow();
        assertTrue(out.contains(g.groupID) && out.contains("in combat: §aNO"), out);

        // An unknown group id is refused by name before the real teleport is tried.
        assertTrue(text(TestServer.command("vrdebuggrouptp nosuch")).contains("No NPC group 'nosuch'"));
        out = text(TestServer.command("vrdebuggrouptp " + g.groupID));
        assertTrue(out.contains("Teleported to"), out);
        // After the teleport the player stands on the group leader's block; goHome then puts him
        // back so later commands still find A nearest.
        BlockPos leaderAt = level.m_8791_(g.leader).m_20183_();
        assertEquals(leaderAt, player.m_20183_());
        goHome();

        out = text(TestServer.command("vrdebugrecruit"));
        assertTrue(out.contains("faction: §f" + a.id), out);
    }

    @Test
    @Order(1) // before the growth boost, whose turbo lets the village start a worksite of its own
    void debugBuildStartsAWorksiteAndBuildFastCompletesIt() {
        // The structure files the game ships: every candidate template holds a small stone box.
        BlockPos box = new BlockPos(2500, 100, 2500);
        // A 3x3x3 stone box, two blocks past its corner on each axis, matching the size passed for
        // every candidate key in the loop below.
        for (BlockPos q : BlockPos.m_121940_(box, box.m_7918_(2, 2, 2))) level.m_46597_(q, Blocks.f_50069_.m_49966_());
        for (WorkerStructureProvider.Candidate c : WorkerStructureProvider.allCandidates()) {
            level.m_215082_().m_230359_(new ResourceLocation(c.key)).m_163802_(level, box, new Vec3i(3, 3, 3), false, null);
        }
        // vrdebugbuild must add exactly one worker job for A, and vrbuildfast must complete it so
        // the job count falls back to its earlier value.
        int jobs = VillageBuilderManager.WORKER_JOBS.size();
        String out = text(TestServer.command("vrdebugbuild"));
        assertTrue(out.contains("Worksite started for §f" + a.id), out);
        assertEquals(jobs + 1, VillageBuilderManager.WORKER_JOBS.size());

        out = text(TestServer.command("vrbuildfast"));
        assertFalse(out.isEmpty());
        assertEquals(jobs, VillageBuilderManager.WORKER_JOBS.size(), out);
    }

    @Test
    void buildTurboArmsTheBuilder() {
        // The reply shows seconds, the tick setting divided by 20 with integer division; for
        // example, 1200 ticks shows (60s), and 1210 would show the same.
        long secs = VRConfig.COMMON.BUILDER_TURBO_DURATION_TICKS.get() / 20L;
        String out = text(TestServer.command("vrbuildturbo"));
        assertTrue(out.contains("TURBO") && out.contains("(" + secs + "s)"), out);
    }

    @Test
    void givePointsAddsToTheTreasury() {
        // A's treasury grows by exactly the amount given, and the reply quotes the new total.
        int before = a.getPoints();
        String out = text(TestServer.command("vrgivepoints 100"));
        assertEquals(before + 100, a.getPoints());
        assertTrue(out.contains("Treasury now: §f" + a.getPoints()), out);
    }

    @Test
    void squadDebugTogglesTheSetting() {
        // The reply names the state after the toggle; the second call at the end flips it back, so
        // other tests see the setting as it was.
        boolean before = VRConfig.COMMON.SQUAD_DEBUG.get();
        String out = text(TestServer.command("vrsquaddebug"));
        assertEquals(!before, VRConfig.COMMON.SQUAD_DEBUG.get());
        assertTrue(out.contains("Squad debug " + (before ? "§cOFF" : "§aON")), out);
        TestServer.command("vrsquaddebug");
    }

    @Test
    void boostStartsAndEndsWhenTheTimeIsUp() {
        // One second is 20 ticks, so 30 ticks runs past the end, and any message during them
        // counts as the end being announced.
        String out = text(TestServer.command("vrboost 1"));
        assertTrue(out.contains("Growth boost started for §f" + a.id + "§a: 1s."), out);
        List<String> later = TestServer.ticks(30);
        assertFalse(later.isEmpty(), "the end of the boost is announced");
    }

    @Test
    void centresCenterEconomyVillagersAndStatus() {
        // The count in the reply must match the integration's own list of centres, and A must
        // appear with its centre coordinates.
        String out = text(TestServer.command("vrcenters"));
        assertTrue(out.contains("Village centres: §f" + VillageClaimIntegration.getAllCentersWithFactions(level).size()), out);
        assertTrue(out.contains(a.id + " §7@ 2005, -60, 2005"), out);

        out = text(TestServer.command("village_center"));
        assertTrue(out.contains("claim of §f" + a.id), out);

        out = text(TestServer.command("village_economy"));
        assertTrue(out.contains("Treasury: §f" + a.getPoints()) && out.contains("WOOD: §f"), out);

        out = text(TestServer.command("vrvillagers"));
        assertTrue(out.contains("Villagers of " + a.id), out);

        out = text(TestServer.command("village evolution"));
        assertTrue(out.contains(a.id), out);

        out = text(TestServer.command("vrvillages"));
        assertTrue(out.contains("ONLINE §f2005_-60_2005") && out.contains("Treasury: §f" + a.getPoints()), out);

        out = text(TestServer.command("vrsleep"));
        assertTrue(out.contains(a.id), out);
    }

    @Test
    void reveAutoSellAndWorkersSayWhatHappened() {
        // With no Reve alive and nothing to sell, both commands still answer with what happened.
        assertTrue(text(TestServer.command("vrreve teleport")).contains("You have no living Reve to teleport to."));
        assertTrue(text(TestServer.command("vrautosell")).contains("Auto-sell pass run: nothing sold"));

        BlockPos anchor = A_CENTER.m_7918_(-24, 0, 0);
        // A lumber site 24 blocks west of A's centre is given 20 ticks and then reported as one
        // worker; the finally removes it so later economy checks do not see it.
        VillageProductionManager.registerSite(level, a.id, a.center, anchor, ProductionSubtype.LUMBER);
        try {
            TestServer.ticks(20);
            String out = text(TestServer.command("village_economy"));
            assertTrue(out.contains("Workers: §f1"), out);
        } finally {
            VillageProductionManager.removeSiteAt(level, anchor);
        }
    }

    @Test
    void verifyCheckCountsUnverifiedStructures() {
        // The reply must use the total number of candidate structures as its denominator.
        int all = WorkerStructureProvider.allCandidates().size();
        String out = text(TestServer.command("vrverifycheck"));
        assertTrue(out.contains("§7/§f" + all), out);
        out = text(TestServer.command("vrtest status"));
        assertTrue(out.contains("No active session"), out);
    }

    @Test
    void leaderButtonsSetTheOrdersOfThePlayersVillage() {
        // Three blocks from P's centre, still inside P's claimed chunk, the player's leader orders
        // reach P; the second call turns attack back off.
        player.m_6034_(P_CENTER.m_123341_() + 0.5, -60, P_CENTER.m_123343_() + 3.5);
        try {
            String out = text(TestServer.command("village_leader autoattack true"));
            assertTrue(PlayerAutoOrders.isAttackEnabled(level, p.center), out);
            TestServer.command("village_leader autoattack false");
            assertFalse(PlayerAutoOrders.isAttackEnabled(level, p.center));
        } finally {
            goHome();
        }
    }

    @Test
    void buildConsentSwitchesThePlayerVillage() {
        BlockPos c = p.center;
        // The command takes a centre as x y z; A's centre belongs to no player-faction village and
        // is refused.
        String at = c.m_123341_() + " " + c.m_123342_() + " " + c.m_123343_();
        String out = text(TestServer.command("vrbuildconsent off " + at));
        assertFalse(PlayerBuildConsent.isEnabled(level, c), out);
        out = text(TestServer.command("vrbuildconsent on " + at));
        assertTrue(PlayerBuildConsent.isEnabled(level, c));
        assertTrue(out.contains("start building"), out);
        out = text(TestServer.command("vrbuildconsent on 2005 -60 2005"));
        assertTrue(out.contains("No player-faction village"), out);
    }

    @Test
    void loansAndColumnsReportWhatIsOnTheRoad() {
        // Nothing has been lent, sent or expanded at this point, so every listing reports that it
        // is empty.
        assertTrue(text(TestServer.command("vrloans")).contains("Nobody is lent out"));
        assertTrue(text(TestServer.command("vrloans recall")).contains("Nobody had arrived"));
        assertTrue(text(TestServer.command("vrcolumns")).contains("No troop columns on the road"));
        assertTrue(text(TestServer.command("vrexpansions")).contains("No expansions in progress"));
    }

    @Test
    void forceAttackSendsTheNearestVillageAgainstItsEnemy() {
        // Until A and B are enemies there is no target; once they are, the command names attacker
        // and target with their centres, and a third try hits the cooldown. The enemy relation
        // stays for later tests.
        assertTrue(text(TestServer.command("village_force_attack")).contains("No valid enemy village found"));
        FactionEvents.recruitsDiplomacyManager.setRelation(a.id, b.id, RecruitsDiplomacyManager.DiplomacyStatus.ENEMY, level);
        String out = text(TestServer.command("village_force_attack"));
        assertTrue(out.contains("\nForced ") && out.contains(a.id + " (" + A_CENTER + ")")
                && out.contains(b.id + " (" + B_CENTER + ")"), out);
        assertTrue(text(TestServer.command("village_force_attack")).contains("cooldown active"));
    }

    @Test
    void joinDefenseDeploysADefendingPlayer() {
        // A attacks P, and as P's leader the player is offered a clickable join-defense command,
        // whose leading slash is stripped before it is run as text.
        AssaultManager.launch(level, a, A_CENTER, p, p.center, false);
        String join = lastClick("/village_join_defense ");
        assertNotNull(join, "the defender's player is offered to defend");
        try {
            String out = text(TestServer.command(join.substring(1)));
            assertTrue(out.contains("deployed to defend"), out);
            BlockPos at = player.m_20183_(); // on the ground under the floating test village
            // Only x and z are compared, because y is replaced by the centre's; the squared
            // distance must stay under 30 squared, that is 900, which means within 30 blocks.
            assertTrue(new BlockPos(at.m_123341_(), p.center.m_123342_(), at.m_123343_()).m_123331_(p.center) < 30 * 30, at.toString());
        } finally {
            goHome();
        }
        // An unknown assault id gets the no-longer-available reply.
        assertTrue(text(TestServer.command("village_join_defense 9999")).contains("no longer available"));
    }

    @Test
    void joinAssaultEnlistsAnAttackingPlayer() {
        // A and P are made enemies before P's assault on A is launched.
        FactionEvents.recruitsDiplomacyManager.setRelation(a.id, p.id, RecruitsDiplomacyManager.DiplomacyStatus.ENEMY, level);
        // z 1852.5 is the midpoint between P at 1700 and A at 2005.
        player.m_6034_(2005.5, -60, 1852.5); // both villages within simulation distance
        AssaultManager.launch(level, p, p.center, a, A_CENTER, false);
        goHome();
        // The player is sent home before the offer is read; joining a second time gives the
        // already-joined reply.
        String join = lastClick("/village_join_assault ");
        assertNotNull(join, "the attacker's player is offered to join");
        assertTrue(text(TestServer.command(join.substring(1))).contains("You joined the assault"));
        assertTrue(text(TestServer.command(join.substring(1))).contains("already joined"));
    }

    @Test
    void spawnerPlacedByHandIsMarkedManual() {
        BlockPos at = new BlockPos(2600, 64, 2600);
        // A spawner placed by setting the block is marked Natural, and a player's block-place
        // event at the same spot clears that mark.
        level.m_46597_(at, com.example.villagerecruits.ModBlocks.TOWER_SPAWNER.get().m_49966_());
        var be = (com.example.villagerecruits.blocks.TowerSpawnerBlockEntity) level.m_7702_(at);
        assertTrue(be.m_187482_().m_128471_("Natural"));
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.BlockEvent.EntityPlaceEvent(
                new net.minecraftforge.common.util.BlockSnapshot(level, at, Blocks.f_50016_.m_49966_()),
                Blocks.f_50069_.m_49966_(), level.m_8055_(at), player));
        assertFalse(be.m_187482_().m_128471_("Natural"));
    }

    /** A forced expansion founds a new centre of the village on the ground it finds. Candidates also obey the
     *  natural-village spacing (refuseTower) and the player-claim keep-out, so that spacing is lowered with the
     *  search ring; the world has no terrain but what is laid: the ring and a pad at each chunk's middle. */
    @Test
    @Order(Integer.MAX_VALUE - 1)
    void forceExpandFoundsANewSiteOnSolidGround() {
        var min = VRConfig.COMMON.EXPANSION_MIN_DISTANCE;
        var radius = VRConfig.COMMON.EXPANSION_SEARCH_RADIUS;
        var natural = VRConfig.COMMON.NATURAL_VILLAGE_MIN_DISTANCE;
        // The three spacing settings are saved and set to 200, 201 and 200, so the search ring and
        // the spacing rules agree; the finally restores the saved values.
        int[] was = {min.get(), radius.get(), natural.get()};
        min.set(200);
        radius.set(201);
        natural.set(200);
        try {
            // Lays stone one block below A's centre on every column whose distance from it lies
            // between 199 and 202, the band the search radius of 201 falls in.
            for (int dx = -202; dx <= 202; dx++) for (int dz = -202; dz <= 202; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d < 199 || d > 202) continue;
                BlockPos q = A_CENTER.m_7918_(dx, -1, dz);
                level.m_46597_(q, Blocks.f_50069_.m_49966_());
                // Also lays a 3x3 stone pad at y 63 around the middle of each ring column's chunk,
                // found as x >> 4 times 16 plus 8; for example, x 2207 is in chunk 137, whose
                // middle is 2200.
                BlockPos mid = new BlockPos((q.m_123341_() >> 4) * 16 + 8, 63, (q.m_123343_() >> 4) * 16 + 8);
                for (BlockPos m : BlockPos.m_121940_(mid.m_7918_(-1, 0, -1), mid.m_7918_(1, 0, 1))) level.m_46597_(m, Blocks.f_50069_.m_49966_());
            }
            // The new centre is appended to A's list, so its index equals the old size; it must
            // lie more than 180 blocks from A_CENTER and have A as the owner of the nearest
            // centre.
            int centres = VillageFactionManager.getAllCentersOfFaction(a).size();
            String out = text(TestServer.command("village_force_expand"));
            assertTrue(out.contains("Spot found") && out.contains("Forced expansion of " + a.id + " completed."), out);
            assertEquals(centres + 1, VillageFactionManager.getAllCentersOfFaction(a).size(), out);
            BlockPos site = VillageFactionManager.getAllCentersOfFaction(a).get(centres);
            assertTrue(Math.sqrt(site.m_123331_(A_CENTER)) > 180, site.toString());
            assertEquals(a, VillageFactionManager.getFactionOwningNearestCenter(level, site));
        } finally {
            min.set(was[0]);
            radius.set(was[1]);
            natural.set(was[2]);
        }
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void forceRebellionSplitsTheGarrison() {
        // Three more recruits join A, west of its centre, before the split.
        for (int i = 0; i < 3; i++) TestServer.joinRecruit(A_CENTER.m_7918_(-2 - i, 0, 0));
        int factions = VillageFactionManager.getAllFactions().size();
        // The split must create exactly one new faction whose id starts with village_rebel_; it
        // runs last because it changes the faction set for good.
        String out = text(TestServer.command("village_force_rebellion 50"));
        assertTrue(VillageFactionManager.getAllFactions().stream().anyMatch(f -> f.id.startsWith("village_rebel_")), out);
        assertEquals(factions + 1, VillageFactionManager.getAllFactions().size());
    }

    @Test
    void permissionLevelsGateTheDebugCommands() {
        // At permission level 0 every debug command in the first list is unknown, as if it did not
        // exist, while every command in the second list still parses; the finally restores level
        // 4.
        player.setPermissionLevel(0);
        try {
            for (String op : List.of("vrclimbtest", "vrdebugbuild", "vrdebugcombat", "vrdebuggrouptp x", "vrdebugrecruit",
                    "village_force_expand", "village_force_rebellion", "vrgivepoints 5", "vrsquaddebug", "vrboost 5",
                    "vrbuildfast", "vrbuildturbo", "vrcenters", "vrverifycheck", "vrexpansions", "village_force_attack",
                    "vrcolumns", "vrsleep", "vrtest status")) {
                assertTrue(text(TestServer.command(op)).contains("Unknown command"), op + " needs level 2");
            }
            for (String anyone : List.of("village_center", "village_economy", "village evolution", "vrvillagers",
                    "vrvillages", "vrloans", "village_join_assault 9999", "village_join_defense 9999")) {
                assertFalse(text(TestServer.command(anyone)).contains("Unknown command"), anyone + " is open to all");
            }
        } finally {
            player.setPermissionLevel(4);
        }
    }
}
