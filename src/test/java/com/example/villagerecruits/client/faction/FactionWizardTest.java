/*
 * Drives /vrfaction by launcher input lines alone, moving through the wizard by button labels and
 * plain coordinates. It checks what the server writes: the faction's JSON file in the world's data
 * directory for the in-game faction pack, and the /vrspecial listing. One test creates, edits and
 * deletes a faction. The other saves a faction with an unknown item, expects the save to go
 * through with a warning, and then saves again.
 */
package com.example.villagerecruits.client.faction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.datapack.InGameWorldPack;
import com.example.villagerecruits.network.VRClientCache;
import com.example.villagerecruits.special.datapack.InGameFactionPack;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.server.Main;

import org.junit.jupiter.api.Test;

/** /vrfaction from its first screen: a new faction named, coloured and saved, then edited, then deleted (and gone from /vrspecial). */
class FactionWizardTest {

    private static void input(String... lines) {
        for (String line : lines) Main.input(line);
    }

    @Test
    void aNewFactionIsSavedEditedAndDeleted() throws Exception {
        // The file is the world data directory that start returns, plus the pack's directory and
        // red_guard.json, the id that the typed name Red Guard is saved under.
        Path file = InGameWorldPack.dataDir(TestServer.start(), InGameFactionPack.DIR).resolve("red_guard.json");

        input("/vrfaction");
        assertInstanceOf(FactionEditorHomeScreen.class, Minecraft.m_91087_().f_91080_);
        input("click New", "click Name", "type Red Guard", "click Add", "click Next", "click Random", "click Next",
                "click Auto", "click Next", "click neutral", "click Next");
        assertInstanceOf(StepEquipmentScreen.class, Minecraft.m_91087_().f_91080_);
        // tick 1 gives the server one pass to handle the save before the file is read.
        input("click Next", "click Next", "click Next", "click Save", "tick 1");
        String saved = Files.readString(file);
        // These checks run on compact JSON text, so base has to be the first key inside banner and
        // no spaces may be added.
        assertTrue(saved.contains("\"name_pool\":[\"Red Guard\"]") && saved.contains("\"banner\":{\"base\":\"white\"")
                && saved.contains("\"team_color\":\"black\"") && saved.contains("\"player_stance\":\"hostile\""), saved);

        // Back through the steps to the list, where the saved faction is the first row.
        input("click Back", "click Back", "click Back", "click Back", "click Back", "click Back", "click Back", "click Back");
        assertInstanceOf(FactionEditorHomeScreen.class, Minecraft.m_91087_().f_91080_);
        // The list's first row is selected by coordinates, 200 across and 66 down, so the row must
        // stay at that spot; + then raises the weight, which is saved as 2.
        input("click 200 66", "click Edit", "click +");
        for (int i = 0; i < 7; i++) input("click Next");
        input("click Save", "tick 1");
        assertTrue(Files.readString(file).contains("\"weight\":2"), Files.readString(file));

        input("close", "/vrfaction");
        // Reopening resumes the wizard on the step it was left on, so eight Backs walk back to the
        // list.
        for (int i = 0; i < 8; i++) input("click Back");
        // The listing puts the pack's namespace vr_ingame in front of the id, together with the
        // edited weight.
        assertTrue(TestServer.command("vrspecial").contains("  §fvr_ingame:red_guard §7weight=2"));
        input("click 200 66", "click Delete", "tick 1");
        assertFalse(Files.exists(file));
        List<String> listed = TestServer.command("vrspecial");
        assertFalse(listed.stream().anyMatch(l -> l.contains("red_guard")), "gone from the registry at once: " + listed);
    }

    @Test
    void anUnknownItemIsSavedWithAWarning() throws Exception {
        TestServer.start();
        input("/vrfaction", "click New", "click Name", "type Tan Guard", "click Add", "click Next", "click Random", "click Next",
                "click Auto", "click Next", "click neutral", "click Next", "click Item id", "type notanitem", "click Add",
                "click Next", "click Next", "click Next", "click Save", "tick 1");
        List<String> shown = VRClientCache.saveMessages;
        // The result holds the success line for vr_ingame:tan_guard followed by one warning for
        // the skipped melee entry.
        assertEquals(List.of("Saved vr_ingame:tan_guard.", "skipped melee entry: unknown item 'notanitem'"), shown);
        input("click Save", "tick 1");
        assertTrue(Minecraft.m_91087_().f_91080_.m_6702_().stream().anyMatch(w -> w instanceof AbstractButton b
                && b.m_6035_().getString().equals("Save") && b.f_93623_), "Save is offered again once the second result is in");
    }
}
