/*
 * Founds three AI villages once through the shared server and tests the mod's announcements
 * against them. On entering a claim, its name is shown coloured by relation. A hit village soldier
 * raises an enemy alert with a cooldown and a glow. Accepting a diplomacy offer is broadcast. The
 * population ledger reports a village as decimated. PopulationLossState's rules are also checked
 * directly. The server, the villages and the player are shared by all tests, so each test first
 * sets the team and relations it depends on. Helpers move the player and collect the chat lines
 * sent after a given message count.
 */
package com.example.villagerecruits.announce;

import static org.junit.jupiter.api.Assertions.*;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageFoundingData;
import com.example.villagerecruits.data.VillagePerishSaveData;
import com.example.villagerecruits.diplomacy.PlayerDiplomacyConsent;
import com.example.villagerecruits.diplomacy.VRDiplomacy;
import com.example.villagerecruits.economy.VillagePopulationLedger;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.talhanation.recruits.ClaimEvents;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.entities.RecruitEntity;
import com.talhanation.recruits.init.ModBlocks;
import com.talhanation.recruits.init.ModEntityTypes;
import com.talhanation.recruits.world.RecruitsClaim;
import com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Announcements: the village name on entering its claim, the enemy alert of a hit village soldier,
 * diplomacy broadcasts, and a village told decimated or perished as its people die. AI villages are founded
 * the way the mod does it (founding block authorised, wild recruits joining).
 */
class AnnounceTest {
    static ServerLevel level;
    static ServerPlayer player;
    /**
     * HOME lies 400 blocks west of the first village and is asserted to be outside every claim, so
     * it serves as the neutral spot the player returns to.
     */
    static final BlockPos HOME = new BlockPos(6000, -60, 6000);
    /**
     * a has three recruits, b one and c two. The hit test uses a's first recruit and both of c's.
     */
    static VillageFaction a, b, c;

    @BeforeAll
    static void foundVillages() throws Exception {
        TestServer.start();
        level = TestServer.overworld();
        player = TestServer.player();
        goTo(HOME);
        // Centres 400 blocks apart keep each village's forceloaded square of plus and minus 112
        // blocks separate: a's ends at x 6512 and b's starts at 6688.
        a = found(new BlockPos(6400, -60, 6000), 3);
        b = found(new BlockPos(6800, -60, 6000), 1);
        c = found(new BlockPos(7200, -60, 6000), 2);
    }

    /**
     * Asserting the exact centre makes a founding that picked up another village's faction fail
     * here, not in a later assertion.
     */
    static VillageFaction found(BlockPos center, int recruits) {
        VillageFaction f = TestServer.foundVillage(center, recruits);
        assertEquals(center, f.center);
        return f;
    }

    /**
     * Collects living recruits within 112 blocks of f's centre that belong to f by its id. Order
     * is not guaranteed, and the tests only take the first one or two.
     */
    static List<RecruitEntity> recruitsOf(VillageFaction f) {
        return level.m_6443_(RecruitEntity.class, new AABB(f.center).m_82400_(112),
                r -> r.m_6084_() && r.m_5647_() != null && f.id.equals(r.m_5647_().m_5758_()));
    }

    /**
     * Adding 0.5 places the player in the middle of the block on x and z.
     */
    static void goTo(BlockPos p) { player.m_6034_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5); }

    /**
     * Reuses the team when one with this id exists and creates it otherwise, so several tests can
     * join the same team.
     */
    static void joinTeam(String id) {
        var board = level.m_6188_();
        board.m_6546_(player.m_6302_(), board.m_83489_(id) != null ? board.m_83489_(id) : board.m_83492_(id));
    }

    /**
     * Sets the relation both ways, so x toward y and y toward x agree.
     */
    static void relation(VillageFaction x, VillageFaction y, DiplomacyStatus s) {
        VRDiplomacy.setSymmetric(FactionEvents.recruitsDiplomacyManager, x.id, y.id, s, level);
    }

    /** The player walks to p: the one claim name he is shown by the next area pass, null when none. */
    static Component entering(BlockPos p) {
        goTo(p);
        int from = player.receivedMessages().size();
        // The do-while runs at least one tick, then stops when game time modulo 20 is 3. For
        // example, if a tick ends at time 104, ticking continues until 123. At most 20 ticks pass,
        // so the once-a-second area pass gets to run after the move.
        do TestServer.ticks(1); while (level.m_46467_() % 20 != 3); // the area pass, once a second
        // Only lines exactly equal to one of these four claim names count, so alerts and other
        // chat are ignored.
        List<String> names = List.of(claimName(a), claimName(b), claimName(c), "Outland");
        List<Component> shown = player.receivedMessages().subList(from, player.receivedMessages().size()).stream()
                .filter(m -> names.contains(m.getString())).toList();
        // More than one name after a single move would mean a repeated or doubled announcement.
        assertTrue(shown.size() <= 1, shown.toString());
        return shown.isEmpty() ? null : shown.get(0);
    }

    static String claimName(VillageFaction f) { return VillageClaimIntegration.getClaimAt(level, f.center).getName(); }

    static Integer colour(ChatFormatting f) { return f.m_126665_(); }

    static List<String> sentSince(int from) {
        List<Component> all = player.receivedMessages();
        return all.subList(from, all.size()).stream().map(Component::getString).toList();
    }

    @Test
    void enteringAVillageClaimShowsItsNameColouredByRelation() {
        joinTeam(a.id);
        relation(a, b, DiplomacyStatus.ALLY);
        relation(a, c, DiplomacyStatus.NEUTRAL);
        // HOME is outside every claim, so nothing is shown there.
        assertNull(entering(HOME));
        Component own = entering(a.center);
        assertEquals(claimName(a), own.getString());
        assertEquals(colour(ChatFormatting.GREEN), own.m_7383_().color());
        // Moving 20 blocks while still inside a's claim shows nothing, because only a change of
        // claim announces.
        assertNull(entering(a.center.m_7918_(20, 0, 20)), "staying inside repeats nothing");
        // With the player in a, ally b shows in aqua and neutral c in yellow.
        assertEquals(colour(ChatFormatting.AQUA), entering(b.center).m_7383_().color());
        assertEquals(colour(ChatFormatting.YELLOW), entering(c.center).m_7383_().color());

        // Leaving is silent, and so is a claim of a faction the addon does not run.
        FactionEvents.recruitsFactionManager.addTeam("outsiders", "Outsiders", java.util.UUID.randomUUID(), "Someone",
                new CompoundTag(), (byte) 1, ChatFormatting.GRAY);
        // This spot is 600 blocks south of HOME, away from the three village claims, so the only
        // claim there is Outland.
        BlockPos out = new BlockPos(6000, -60, 6600);
        RecruitsClaim claim = new RecruitsClaim("Outland",
                FactionEvents.recruitsFactionManager.getFactionByStringID("outsiders"));
        claim.setCenter(new ChunkPos(out));
        claim.addChunk(new ChunkPos(out));
        ClaimEvents.recruitsClaimManager.addOrUpdateClaim(level, claim);
        // Walking from c's claim to Outland is silent, which covers both leaving a claim and
        // entering a claim of a faction the addon does not run.
        assertNull(entering(out));
        relation(a, b, DiplomacyStatus.ENEMY);
        // Having left b, the player entering it again is told its name, now red because b became
        // an enemy.
        assertEquals(colour(ChatFormatting.RED), entering(b.center).m_7383_().color(), "re-entering announces again");
    }

    @Test
    void hitVillageSoldierAlertsItsFactionOnceAndTheEnemyGlows() {
        joinTeam(a.id);
        relation(a, c, DiplomacyStatus.ENEMY);
        goTo(a.center);
        RecruitEntity soldier = recruitsOf(a).get(0);
        RecruitEntity enemy = recruitsOf(c).get(0);
        VillageNPCGroupManager.NPCGroup group = VillageNPCGroupManager.findVillageGroupNear(level, a.id, a.center, 64);
        // Clearing the group's shared target first means the assertSame below proves this hit set
        // it.
        group.sharedTarget = null;
        int from = player.receivedMessages().size();
        // The soldier takes 1 damage from a source attributed to the enemy recruit.
        soldier.m_6469_(level.m_269111_().m_269333_(enemy), 1f);
        List<String> told = sentSince(from);
        // The alert ends with the enemy's block coordinates, x, y and z separated by commas.
        assertTrue(told.stream().anyMatch(l -> l.startsWith("[Village] Enemy spotted: ") && l.contains(" of ")
                && l.endsWith(" at " + enemy.m_20183_().m_123341_() + ", " + enemy.m_20183_().m_123342_() + ", "
                        + enemy.m_20183_().m_123343_())), told.toString());
        assertSame(enemy, group.sharedTarget);
        assertTrue(enemy.m_21023_(MobEffects.f_19619_), "the enemy glows");

        // Within the cooldown the same enemy alerts no one; a player far from enemy and village is not told.
        group.sharedTarget = null;
        from = player.receivedMessages().size();
        soldier.m_6469_(level.m_269111_().m_269333_(enemy), 1f);
        // The message count is unchanged because the same enemy is still within the cooldown.
        assertEquals(from, player.receivedMessages().size(), "cooldown");
        // c was founded with two recruits so a second enemy without a cooldown of its own is
        // available.
        RecruitEntity other = recruitsOf(c).get(1);
        goTo(HOME);
        group.sharedTarget = null;
        soldier.m_6469_(level.m_269111_().m_269333_(other), 1f);
        // The player is back at HOME, far from both enemy and village, so the alert reaches no
        // one.
        assertEquals(from, player.receivedMessages().size(), "too far away");
        assertFalse(other.m_21023_(MobEffects.f_19619_), "no glow when nobody was told");
        // An alert that told nobody starts no cooldown: the player coming home hears of the same enemy.
        goTo(a.center);
        group.sharedTarget = null;
        soldier.m_6469_(level.m_269111_().m_269333_(other), 1f);
        // The glow is only applied once someone is told, so the glow here shows this alert went
        // out.
        assertTrue(other.m_21023_(MobEffects.f_19619_), "told once a player is near");
    }

    @Test
    void acceptedDiplomacyIsBroadcastAndAnEndedAllianceSaysSo() {
        // Creates a player-led faction "pf" with the player as its leader, so diplomacy offers to
        // it are accepted through the player's command.
        FactionEvents.recruitsFactionManager.addTeam("pf", "Player Folk", player.m_20148_(), player.m_6302_(),
                new CompoundTag(), (byte) 0, ChatFormatting.BLUE);
        joinTeam("pf");
        VillageFactionManager.getOrCreate("pf").center = new BlockPos(5000, -60, 5000);
        // Offers are cleared first, and the accept commands then name the three offers 1, 2 and 3
        // in the order they are made.
        PlayerDiplomacyConsent.clearAll();
        PlayerDiplomacyConsent.offer(level, b.id, "pf", DiplomacyStatus.ALLY);
        String out = String.join("\n", TestServer.command("vr_diplomacy accept 1"));
        assertTrue(out.contains(" have formed an alliance.")
                && out.contains("(you can disable these messages in the config)"), out);
        // Accepting a neutral status after an alliance announces that the alliance ended, not a
        // new relation.
        PlayerDiplomacyConsent.offer(level, b.id, "pf", DiplomacyStatus.NEUTRAL);
        out = String.join("\n", TestServer.command("vr_diplomacy accept 2"));
        assertTrue(out.contains("The alliance between ") && out.contains(" has ended."), out);

        VRConfig.COMMON.ANNOUNCE_DIPLOMACY.set(false);
        PlayerDiplomacyConsent.offer(level, b.id, "pf", DiplomacyStatus.ALLY);
        out = String.join("\n", TestServer.command("vr_diplomacy accept 3"));
        // The setting is restored before the assertions, so a failure cannot leave announcements
        // off for later tests.
        VRConfig.COMMON.ANNOUNCE_DIPLOMACY.set(true);
        assertFalse(out.contains("formed an alliance"), out);
        // With announcements off, the accepted alliance still takes effect, and only the broadcast
        // is skipped.
        assertEquals(DiplomacyStatus.ALLY, FactionEvents.recruitsDiplomacyManager.getRelation("pf", b.id));
    }

    @Test
    void villageThatLostThreeQuartersOfItsPeopleIsAnnouncedDecimated() {
        // d is founded away from a, b and c so its deaths leave their recruit counts alone.
        VillageFaction d = found(new BlockPos(6000, -60, 7000), 4);
        List<RecruitEntity> people = recruitsOf(d);
        assertEquals(4, people.size());
        for (RecruitEntity r : people.subList(0, 3)) r.m_6074_();
        VillagePerishSaveData.History h = VillagePerishSaveData.get(level).villages.get(VillageFaction.centerKey(d.center));
        // The peak counts all four villagers, the three dead with the one living.
        assertEquals(4, h.peak, "the dead and the living");
        assertEquals(3, h.deaths);
        // A recruit with a real owner dying there is no villager of it.
        RecruitEntity owned = ModEntityTypes.RECRUIT.get().m_20615_(level);
        owned.m_6034_(d.center.m_123341_() + 4.5, -60, d.center.m_123343_() + 0.5);
        owned.setOwnerUUID(java.util.Optional.of(player.m_20148_()));
        level.m_7967_(owned);
        owned.m_6074_();
        // The owned recruit dies next to d but is not counted, so deaths stay at 3.
        assertEquals(3, h.deaths);

        // The ledger's pass samples the village at once after deaths: one survivor of four.
        int from = player.receivedMessages().size();
        // Calling the ledger directly samples d right after the deaths. With 1 of 4 left, three
        // quarters have died, so d is reported decimated with its centre's x and z.
        VillagePopulationLedger.tick(level);
        assertEquals(List.of("[Village] " + VillageFactionManager.generatedNameFor(d.id) + "'s village at [6000, 7000] "
                + "has been decimated. 1 residents remain. (you can disable these messages in the config)"),
                sentSince(from));
        assertTrue(h.decimated);
    }

    @Test
    void populationLossRules() {
        // observe takes the living count and the game time.
        PopulationLossState s = new PopulationLossState();
        assertEquals(PopulationLossState.Notice.NONE, s.observe(8, 0));
        s.deaths = 5;
        // With a peak of 8 from the first observation, three quarters is 6, so 5 deaths stay below
        // it and 6 reach it.
        assertEquals(PopulationLossState.Notice.NONE, s.observe(2, 100), "fewer than 3/4 of the peak died");
        s.deaths = 6;
        assertEquals(PopulationLossState.Notice.DECIMATED, s.observe(2, 200));
        assertEquals(PopulationLossState.Notice.NONE, s.observe(2, 300), "decimated once");
        // Empty for 200 ticks running before it perishes; people back in between restart the wait.
        assertEquals(PopulationLossState.Notice.NONE, s.observe(0, 400));
        assertEquals(PopulationLossState.Notice.NONE, s.observe(1, 500));
        assertEquals(PopulationLossState.Notice.NONE, s.observe(0, 550));
        assertEquals(PopulationLossState.Notice.NONE, s.observe(0, 749));
        // The village was empty at 400, then had one person at 500, which restarted the wait.
        // Empty again from 550, it perishes at 550 plus 200, which is 750, not 749.
        assertEquals(PopulationLossState.Notice.PERISHED, s.observe(0, 750));
        assertEquals(PopulationLossState.Notice.NONE, s.observe(0, 2000), "perished once");
        // Back to 3/4 of the peak: the loss is forgotten.
        assertEquals(PopulationLossState.Notice.NONE, s.observe(6, 2100));
        assertEquals(0, s.deaths);
        assertFalse(s.decimated || s.perished);
    }
}
