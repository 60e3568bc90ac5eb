/*
 * Types the Vr* commands as text through TestServer.command next to one village, then checks each
 * reply and the state the command changes. @BeforeAll authorises the founding spot, creates the
 * faction record village_400_64_400 through VillageFactionManager, and stands the player four
 * blocks away in x and z, making it the nearest village for commands that act on one. Tests that
 * switch settings or write files put them back or delete them, and the test that deletes the
 * village record is ordered to run last.
 */
package com.example.villagerecruits.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.command.CommandLog;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.contracts.FactionReputation;
import com.example.villagerecruits.contracts.RepReason;
import com.example.villagerecruits.data.VillageFoundingData;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.food.RecruitStateBroadcast;
import com.example.villagerecruits.namedex.NameDex;
import com.example.villagerecruits.profiler.VRProfiler;
import com.example.villagerecruits.structures.ingame.InGameStructurePack;
import com.example.villagerecruits.technology.TechState;
import com.example.villagerecruits.technology.Technology;
import com.example.villagerecruits.world.OfflineBuildTest;
import com.talhanation.recruits.init.ModBlocks;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The Vr* operator and player commands, typed as text next to a village founded the way the mod founds one. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VrCommandsTest {
    static final BlockPos CENTER = new BlockPos(400, 64, 400);
    static String id;
    static VillageFaction village;

    @BeforeAll
    static void foundVillage() throws Exception {
        TestServer.start();
        ServerLevel level = TestServer.overworld();
        // A founding block placed (what VillageFoundingBlockItem records), then a village recruit
        // showing up next to it (what RecruitVillageEvents does with its faction id).
        level.m_46597_(CENTER, ModBlocks.RECRUIT_BLOCK.get().m_49966_());
        VillageFoundingData.get(level).authorize(CENTER);
        // The id spells out the centre's coordinates, and replies below are matched against it.
        id = "village_400_64_400";
        VillageFactionManager.ensureFactionExists(level, id, CENTER);
        village = VillageFactionManager.getFaction(id);
        // The player stands at 404.5, 64, 404.5, which is block 404, 64, 404, where the tank
        // factory check expects its site.
        TestServer.player().m_6034_(404.5, 64, 404.5);
        TestServer.ticks(1);
    }

    private static String say(String command) {
        return String.join("\n", TestServer.command(command));
    }

    private static Path writtenFile(String reply) {
        // Takes the first token without whitespace that ends in .txt, .md or .json; the colour
        // code §f is turned into a space first so it does not stick to the path. The test fails if
        // no path is found.
        Matcher m = Pattern.compile("(\\S+\\.(txt|md|json))").matcher(reply.replace("§f", " "));
        assertTrue(m.find(), reply);
        return Path.of(m.group(1));
    }

    @Test
    void cheatSwitchesTheNearestVillageAndListsIt() {
        // Cheat mode is a flag on the faction record; once it is turned off, the list shows no
        // faction.
        assertTrue(say("vrcheat on").contains("CHEAT MODE ON for §f" + id));
        assertTrue(village.cheatMode);
        assertTrue(say("vrcheat list").contains(id));
        assertTrue(say("vrcheat off").contains("CHEAT MODE OFF"));
        assertFalse(village.cheatMode);
        assertTrue(say("vrcheat list").contains("No faction"));
    }

    @Test
    void techGrantRaisesTheNearestVillagesLevel() {
        // The level is read before the grant and must rise by exactly one; an unknown technology
        // name is refused.
        int before = TechState.level(village, Technology.MILITIA);
        assertTrue(say("vrtech grant militia").contains("militia is now level " + (before + 1)));
        assertEquals(before + 1, TechState.level(village, Technology.MILITIA));
        assertTrue(say("vrtech").contains("militia=" + (before + 1)));
        assertTrue(say("vrtech grant no_such_tech").contains("Unknown technology"));
    }

    @Test
    void fixCommandsPutOldSettingsBackToTheirDefaults() {
        // Each reset command first gets a value other than its default; its reply shows old → new,
        // and the setting ends at its default.
        VRConfig.COMMON.ANIMAL_HARD_CAP.set(12);
        assertTrue(say("vrfixanimalcap").contains("animalHardCap: 12 → " + VRConfig.COMMON.ANIMAL_HARD_CAP.getDefault()));
        assertEquals(VRConfig.COMMON.ANIMAL_HARD_CAP.getDefault(), VRConfig.COMMON.ANIMAL_HARD_CAP.get());

        VRConfig.COMMON.EXPANSION_MIN_DISTANCE.set(200);
        assertTrue(say("vrfixexpansiondist").contains("minDistanceFromOtherCenters: 200 → "));
        assertEquals(VRConfig.COMMON.EXPANSION_MIN_DISTANCE.getDefault(), VRConfig.COMMON.EXPANSION_MIN_DISTANCE.get());

        // Both stair options are flipped away from their defaults, and one command restores both.
        VRConfig.COMMON.ROAD_STEP_STAIRS.set(!VRConfig.COMMON.ROAD_STEP_STAIRS.getDefault());
        VRConfig.COMMON.ROAD_SIDE_SAFETY_STAIRS.set(!VRConfig.COMMON.ROAD_SIDE_SAFETY_STAIRS.getDefault());
        assertTrue(say("vrfixroadlevel").contains("stepStairs=" + VRConfig.COMMON.ROAD_STEP_STAIRS.getDefault()));
        assertEquals(VRConfig.COMMON.ROAD_STEP_STAIRS.getDefault(), VRConfig.COMMON.ROAD_STEP_STAIRS.get());
        assertEquals(VRConfig.COMMON.ROAD_SIDE_SAFETY_STAIRS.getDefault(), VRConfig.COMMON.ROAD_SIDE_SAFETY_STAIRS.get());
    }

    @Test
    void configStatusNamesTheChangedFile() {
        // Every setting must be at its default on entry; the finally restores the cap so later
        // checks see defaults too.
        assertTrue(say("vrconfig").contains("Everything is at its default"));
        VRConfig.COMMON.ANIMAL_HARD_CAP.set(VRConfig.COMMON.ANIMAL_HARD_CAP.getDefault() + 3);
        try {
            assertFalse(say("vrconfig").contains("Everything is at its default"));
        } finally {
            VRConfig.COMMON.ANIMAL_HARD_CAP.set(VRConfig.COMMON.ANIMAL_HARD_CAP.getDefault());
        }
    }

    @Test
    void offlineTestModeGoesOnWithSpeedAndFreeMaterialsThenOff() {
        // The arguments are the speed factor and free materials; off clears the mode.
        assertTrue(say("vroffline on 4 free").contains("speed x4, free materials=true"));
        assertTrue(OfflineBuildTest.isOn() && OfflineBuildTest.freeMaterials());
        assertTrue(say("vroffline off").contains("off"));
        assertFalse(OfflineBuildTest.isOn());
    }

    @Test
    void profilerStartsWritesItsReportAndStops() {
        // Started with 5 and given 3 ticks, the report and the stop name the same file, which is
        // then deleted.
        say("vrprofiler start 5");
        assertTrue(VRProfiler.isEnabled());
        TestServer.ticks(3);
        Path report = writtenFile(say("vrprofiler report"));
        assertTrue(Files.exists(report));
        assertEquals(report, writtenFile(say("vrprofiler stop")));
        assertFalse(VRProfiler.isEnabled());
        report.toFile().delete();
    }

    @Test
    void debugDumpWritesTheFactionRecords() throws Exception {
        String reply = say("vrdebugdump");
        // The count in the reply equals the size of the faction map, and the written file holds
        // this village's id.
        assertTrue(reply.contains("Dumped " + VillageFactionManager.getFactions().size() + " faction record(s)"), reply);
        Path file = writtenFile(reply);
        assertTrue(Files.readString(file).contains(id));
        Files.delete(file);
    }

    @Test
    void armoryDiagTogglesAndReportsTheNearestFaction() throws Exception {
        // A bare call toggles the diagnostics, so two calls return them to off.
        assertTrue(say("vrarmorydiag").contains("Armory diagnostics ON"));
        assertTrue(say("vrarmorydiag").contains("Armory diagnostics OFF"));
        assertTrue(say("vrarmorydiag doctrine").contains("Doctrine for " + id));
        String dump = say("vrarmorydiag dump");
        assertTrue(dump.contains("Armory report for " + id), dump);
        // The path is the text after "written to:" and its newline, 12 characters, trimmed.
        Path file = Path.of(dump.substring(dump.indexOf("written to:\n") + 12).trim());
        assertTrue(Files.exists(file));
        Files.delete(file);
    }

    @Test
    void statesAndFrontSwitchTheirWatching() {
        // vrstates toggles the player's watch; vrfront with no argument only reports, while on and
        // off set the state CommandLog reports.
        assertTrue(say("vrstates").contains("ON"));
        assertTrue(RecruitStateBroadcast.isWatching(TestServer.player()));
        assertTrue(say("vrstates").contains("OFF"));
        assertFalse(RecruitStateBroadcast.isWatching(TestServer.player()));

        assertTrue(say("vrfront").contains("Not recording"));
        say("vrfront on");
        assertTrue(CommandLog.watching());
        assertTrue(say("vrfront").contains("Nothing decided within 192 blocks"));
        say("vrfront off");
        assertFalse(CommandLog.watching());
    }

    @Test
    void nameDexUnlocksEveryNameOnce() {
        UUID me = TestServer.player().m_20148_();
        // The first unlock fills both lists up to every known name, and a second call records
        // none.
        String first = say("vrnamedex unlockall");
        assertTrue(first.contains("Unlocked every leader and elite for Player"));
        assertEquals(NameDex.allLeaderNames().size(), NameDex.leadersOf(me).size());
        assertEquals(NameDex.allEliteNames().size(), NameDex.elitesOf(me).size());
        assertTrue(say("vrnamedex unlockall").contains("(0 newly recorded)"));
    }

    @Test
    void structureCaptureIsListed() throws Exception {
        var server = TestServer.start();
        // Corners 400 to 402 inclusive give a 3x3x3 capture; a bad type and an id with a dot are
        // refused, and the two files written for hut are deleted afterwards.
        String reply = say("vrstructure capture hut house 400 64 400 402 66 402");
        assertTrue(reply.contains("Captured §fvr_ingame:hut §7(3x3x3"), reply);
        assertTrue(say("vrstructure").contains("vr_ingame:hut §7house"));
        assertTrue(say("vrstructure capture x nosuchtype 400 64 400 401 65 401").contains("Unknown type"));
        assertTrue(say("vrstructure capture a.b house 400 64 400 401 65 401").contains("The id must be"));
        Files.delete(InGameStructurePack.nbtFile(server, "hut"));
        Files.delete(InGameStructurePack.descriptorFile(server, "hut"));
    }

    @Test
    void tankFactoryPlacedForTheNearestVillage() {
        // The factory site goes at the player's block, and clear then reports removing none.
        assertTrue(say("vrtanks").contains("factory: NONE"));
        assertTrue(say("vrtanks factory").contains("Tank factory site placed at 404, 64, 404 for " + id));
        assertFalse(say("vrtanks").contains("factory: NONE"));
        assertTrue(say("vrtanks clear").contains("Removed §f0"));
    }

    @Test
    void villageReportsNameTheNearestVillage() {
        assertTrue(say("vrcommanders").contains(id + " §7@ 400,64,400"));
        assertTrue(say("vrconnectors").contains(id + "§7: "));
        assertTrue(say("vrbuilddiag").contains("village center 400 64 400"));
        assertTrue(say("vrintel").contains("Intelligence of " + id));
        assertTrue(say("vrstock").contains("Stockpile of §b" + id));
        assertTrue(say("vrspawnprotect").contains("§f1§a village zone(s)"));
    }

    @Test
    void contractsStandingShowsWhatTheFactionThinks() {
        assertTrue(say("vrcontracts").contains("no standing"));
        // Adds a standing of -7 with reason CONTRACT_ABANDONED; the player leads no player faction
        // here, so the pardon is refused.
        FactionReputation.add(TestServer.overworld(), TestServer.player().m_20148_(), id, -7, RepReason.CONTRACT_ABANDONED);
        assertTrue(say("vrcontracts standing").contains(id + " §c-7"));
        assertTrue(say("vrcontracts pardon Player").contains("Only a player faction's leader can pardon."));
    }

    @Test
    void emptyWorldListingsSayNothingIsGoingOn() {
        // Nothing has been started here, so each listing reports zero or none.
        assertTrue(say("vrconvoy").contains("0 convoy(s) on the road."));
        assertTrue(say("vrconvoyclear").contains("Cleared §f0"));
        assertTrue(say("vrplayerclaimraid").contains("Player-claim raids: 0"));
        assertTrue(say("vrbattlereports").contains("No distant battles are active."));
        assertTrue(say("vrbattles").contains("No battles or sieges are being fought."));
        assertTrue(say("vrbattles force").contains("is not at war with any village"));
        assertTrue(say("vrarmy").contains("No relevant field armies."));
        assertTrue(say("vrsky flights").contains("0 flight(s) in the air."));
        assertTrue(say("vrthai teleport").contains("not alive"));
        assertTrue(say("vrautosell").contains("Auto-sell pass run"));
    }

    @Test
    void skyMarkerIsLentIntoTheInventory() {
        assertTrue(say("vrsky").contains("aircraft usable=false"));
        assertTrue(say("vrsky marker").contains("Service Marker lent"));
        boolean has = false;
        // Looks for any main-inventory stack carrying an ExpiresAt tag, which the lent marker must
        // have.
        for (var stack : TestServer.player().m_150109_().f_35974_) has |= stack.m_41784_().m_128441_("ExpiresAt");
        assertTrue(has);
        assertTrue(say("vrsky pad clear").contains("No landing pad within"));
    }

    @Test
    void screenCommandsOpenTheirScreensOnTheClient() {
        // Each command opens a screen on the client, checked by the simple class name of the
        // current screen.
        say("vrwiki");
        assertEquals("WikiScreen", Minecraft.m_91087_().f_91080_.getClass().getSimpleName());
        say("vrfaction");
        assertEquals("FactionEditorHomeScreen", Minecraft.m_91087_().f_91080_.getClass().getSimpleName());
        say("vrtech editor");
        assertEquals("TechEditorHomeScreen", Minecraft.m_91087_().f_91080_.getClass().getSimpleName());
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void purgeGhostsListsThenDeletesClaimlessAiRecords() {
        // A second record, player_team, is created first; the dry run counts only this village as
        // a claimless AI record and deletes nothing, confirm then deletes it, and player_team
        // stays.
        VillageFactionManager.getOrCreate("player_team");
        String dry = say("vrpurgeghosts");
        assertTrue(dry.contains("Would delete 1 AI record(s)") && dry.contains(id), dry);
        assertTrue(VillageFactionManager.getFactions().containsKey(id));
        assertTrue(say("vrpurgeghosts confirm").contains("Deleted 1"));
        assertNull(VillageFactionManager.getFaction(id));
        assertTrue(VillageFactionManager.getFactions().containsKey("player_team"));
    }
}
