/*
 * Drives the mod's client screens the way a player would. Each click first draws a frame, finds a
 * widget by its label and sends a launcher click at that widget's position. The tests then check
 * the screen that follows, the server-side player, or the client cache filled by the server's
 * replies. Setup puts the test player on a "blue" scoreboard team and gives the village faction of
 * the same id a centre, and the leader panel requests are aimed at or near that centre. The tests
 * cover the leader panel's food button and its cooldown, the faction wizard's steps and saved
 * draft, and a tech wizard draft that then shows up in the research rows.
 */
package com.example.villagerecruits.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.client.faction.StepBuildingsScreen;
import com.example.villagerecruits.client.faction.StepEquipmentScreen;
import com.example.villagerecruits.client.faction.StepIdentityScreen;
import com.example.villagerecruits.client.faction.StepRelationsScreen;
import com.example.villagerecruits.client.faction.StepReviewScreen;
import com.example.villagerecruits.client.leader.LeaderPanelScreen;
import com.example.villagerecruits.client.tech.StepTechCostScreen;
import com.example.villagerecruits.client.tech.StepTechIdentityScreen;
import com.example.villagerecruits.client.tech.StepTechPlaceScreen;
import com.example.villagerecruits.client.tech.StepTechRequiresScreen;
import com.example.villagerecruits.client.tech.StepTechReviewScreen;
import com.example.villagerecruits.client.tech.StepTechUnlocksScreen;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.network.C2SRequestLeaderPanel;
import com.example.villagerecruits.network.S2CTechData;
import com.example.villagerecruits.network.VRClientCache;
import com.example.villagerecruits.network.VRNetwork;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The client screens, driven by clicks on their widgets, reach the server through their packets. */
class ClientScreensTest {
    /**
     * The village centre used by setup and by the leader panel requests; one request aims 10
     * blocks along +x and 5 along -z from it.
     */
    static final BlockPos CENTER = new BlockPos(40, 64, 40);

    @BeforeAll
    static void playerFaction() throws Exception {
        TestServer.start();
        ServerPlayer sp = TestServer.player();
        Scoreboard board = TestServer.overworld().m_6188_();
        // The team got for "blue" and the faction got or created under "blue" share one id, which
        // is what ties the test player to this faction.
        PlayerTeam team = board.m_83492_("blue");
        board.m_6546_(sp.m_6302_(), team);
        VillageFaction faction = VillageFactionManager.getOrCreate("blue");
        faction.center = CENTER;
    }

    private static Screen screen() {
        return Minecraft.m_91087_().f_91080_;
    }

    /** Clicks the open screen's first widget with this label, or the n-th ({@code skip}) such widget. */
    private static void click(String label, int skip) {
        // A frame is drawn between inputs, as in the game loop.
        screen().m_88315_(new GuiGraphics(Minecraft.m_91087_(), null), 0, 0, 0);
        for (var child : screen().m_6702_()) {
            // skip-- runs only once the label has matched, so skip counts down over matching
            // widgets alone: with skip 1 the first matching widget is passed over and the second
            // is clicked.
            if (child instanceof AbstractWidget w && w.m_6035_().getString().equals(label) && skip-- == 0) {
                // Offsets the click by one from the widget's reported position in both
                // coordinates, so it falls inside the widget's bounds rather than on its corner.
                Main.input("click " + (w.m_252754_() + 1) + " " + (w.m_252907_() + 1));
                return;
            }
        }
        // Reached when no widget carries the label, or fewer than skip + 1 do; the message names
        // the screen class so the failure shows where the click was tried.
        throw new AssertionError("no " + label + " on " + screen().getClass().getSimpleName());
    }

    private static void click(String label) {
        click(label, 0);
    }

    private static void type(String text) {
        // Each character is handed to the open screen with a second argument of 0, so the text
        // goes to the box focused by the click just before; the tests always click Name or Id
        // right before typing.
        for (char c : text.toCharArray()) screen().m_5534_(c, 0);
    }

    /**
     * Only the screen's direct widgets are listed here, not the rows inside option lists.
     */
    private static List<String> labels() {
        return screen().m_6702_().stream().filter(c -> c instanceof AbstractWidget)
                .map(c -> ((AbstractWidget) c).m_6035_().getString()).toList();
    }

    @Test
    void leaderPanelFoodButtonHandsTheBread() {
        // Starts the test with the client screen set to null, so the panel asserted next can only
        // be the one opened by the server's reply.
        Minecraft.m_91087_().m_91152_(null);
        VRNetwork.CHANNEL.sendToServer(C2SRequestLeaderPanel.fromMap(CENTER.m_7918_(10, 0, -5)));
        // A pass of zero ticks is enough for the request to reach the server and for its reply to
        // open the panel, as the next assertion checks.
        TestServer.ticks(0);
        assertInstanceOf(LeaderPanelScreen.class, screen());
        TestServer.ticks(0);

        ServerPlayer sp = TestServer.player();
        int before = sp.m_150109_().m_18947_(Items.f_42406_);
        click("Ask for food");
        assertTrue(sp.m_150109_().m_18947_(Items.f_42406_) > before);
        // The lines that ticks returns are joined, so the bread message is found whichever line
        // carries it.
        assertTrue(String.join("\n", TestServer.ticks(0)).contains("take this bread"));

        // A second ask inside the cooldown gives nothing.
        int after = sp.m_150109_().m_18947_(Items.f_42406_);
        click("Ask for food");
        assertEquals(after, sp.m_150109_().m_18947_(Items.f_42406_));
        click("Close");
        assertEquals(null, screen());
    }

    @Test
    void factionWizardKeepsItsRivalriesAndSendsTheDraft() {
        // The command opens the wizard's home screen, where New begins a blank draft.
        TestServer.command("vrfaction");
        click("New");
        assertInstanceOf(StepIdentityScreen.class, screen(), "a blank draft starts at the first step");
        click("Name");
        type("Rivals");
        click("Add");
        // Four Next clicks move the draft from the identity step to the equipment step; the
        // screens in between are not asserted.
        for (int i = 0; i < 4; i++) click("Next");
        assertInstanceOf(StepEquipmentScreen.class, screen());
        click("Next");
        assertInstanceOf(StepRelationsScreen.class, screen());
        click("-"); // the "Ordinary villages" start stance: unset -> enemy
        assertTrue(labels().contains("Enemy"), labels().toString());

        click("Next");
        assertInstanceOf(StepBuildingsScreen.class, screen());
        click("Back");
        assertTrue(labels().contains("Enemy"), "the draft keeps the stance across steps");
        // Two Next clicks after Back: one returns to the buildings step, and the next reaches
        // review.
        click("Next");
        click("Next");
        assertInstanceOf(StepReviewScreen.class, screen());

        click("Save");
        // Both cache flags set from the server's save reply must be true; the server's messages
        // serve as the failure text.
        assertTrue(VRClientCache.hasSaveResult && VRClientCache.saveOk, VRClientCache.saveMessages.toString());

        // Closing and reopening resumes the same step.
        Screen review = screen();
        // Closes the review screen through its own method rather than a launcher line; the command
        // must then hand back that same object, not a new screen on the same step.
        review.m_7379_();
        TestServer.command("vrfaction");
        assertSame(review, screen());
    }

    @Test
    void techWizardSavesCostsAPrerequisitePickedFromTheListAndAnItemFromTheInventory() {
        // The crossbow is given first, so the unlocks step lists it among the inventory items that
        // the test picks from.
        Main.input("/give @s minecraft:crossbow");
        TestServer.command("vrtech editor");
        click("New");
        assertInstanceOf(StepTechIdentityScreen.class, screen());
        click("Next");
        assertInstanceOf(StepTechIdentityScreen.class, screen(), "no id and name yet: Next stays");
        click("Id", 0);
        type("siege_work");
        click("Name", 0);
        type("Siege work");
        click("Next");
        assertInstanceOf(StepTechPlaceScreen.class, screen());
        click("+"); // tier 2
        click("Next");
        assertInstanceOf(StepTechCostScreen.class, screen());
        click("Wood");
        // After 20 goes into Wood, the Research box is cleared with three backspaces before 250 is
        // typed, so it must have held no more than three characters.
        type("20");
        click("Research");
        for (int i = 0; i < 3; i++) Main.input("key backspace");
        type("250");
        click("Next");
        assertInstanceOf(StepTechRequiresScreen.class, screen());
        click("Militia");
        // The picked prerequisite is relabelled with a check mark, U+2714, in front of its name.
        assertTrue(labels().contains("\u2714 Militia"), labels().toString());
        click("Next");
        assertInstanceOf(StepTechUnlocksScreen.class, screen());
        click("minecraft:crossbow");
        click("Next");
        assertInstanceOf(StepTechReviewScreen.class, screen());
        click("Save");
        assertTrue(VRClientCache.saveOk, VRClientCache.saveMessages.toString());
        assertEquals(List.of("Saved siege_work."), VRClientCache.saveMessages);
        String saved = VRClientCache.techDrafts.getOrDefault("siege_work", "");
        // The draft is matched as compact JSON text, so added whitespace in the serialised form
        // would fail these contains checks; unlocks list the crossbow under the key "1".
        assertTrue(saved.contains("\"tier\":2") && saved.contains("\"wood\":20") && saved.contains("\"research\":250")
                && saved.contains("\"requires\":[\"militia\"]") && saved.contains("\"unlocks\":{\"1\":[\"minecraft:crossbow\"]}"), saved);
        click("Done");
        Main.input("close");

        // The faction's research screen offers it at that price, behind Militia.
        VRNetwork.CHANNEL.sendToServer(C2SRequestLeaderPanel.fromMap(CENTER));
        TestServer.ticks(0);
        Main.input("click Research...");
        S2CTechData.Row row = VRClientCache.techRows.stream().filter(r -> r.key().equals("siege_work")).findFirst().orElseThrow();
        // Expects false for prerequisites, because the draft lists militia as required.
        assertEquals(List.of(20, 250, false), List.of(row.wood(), row.research(), row.prerequisitesMet()));
        Main.input("close");
    }
}
