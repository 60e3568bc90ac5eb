/*
 * Starts the shared test server once, then checks four client-side behaviours through it. A
 * command screen and the sound options screen are opened by launcher input lines, and their widget
 * labels are searched for the mod's entries. A fresh pose stack is made to pop past its last
 * entry. The world map's explored-chunk check is fed from the client cache's scouted positions.
 * Every open screen is closed after each test, so the next one starts from none.
 */
package com.example.villagerecruits.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.network.VRClientCache;
import com.mojang.blaze3d.vertex.PoseStack;
import com.talhanation.recruits.client.gui.CommandScreen;
import com.talhanation.recruits.client.gui.worldmap.storage.WorldMapCacheManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.SoundOptionsScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The mod's client mixins, on the screens the player opens from the launcher's start and on the map's drawing. */
class ClientMixinsTest {
    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    /**
     * Loops until no screen is left, so screens stacked on each other by a test are all closed
     * before the next test runs.
     */
    @AfterEach
    void closeScreens() {
        while (Minecraft.m_91087_().f_91080_ != null) Main.input("close");
    }

    /** The labels of the open screen's widgets, the rows of its option lists included. */
    static List<String> labels() {
        List<String> out = new ArrayList<>();
        for (GuiEventListener child : Minecraft.m_91087_().f_91080_.m_6702_()) {
            if (child instanceof AbstractWidget w) out.add(w.m_6035_().getString());
            // Option rows sit inside the list widget, not among the screen's direct children, so
            // each row's own widgets are walked as well; this is where the sound screen's sliders
            // are looked for.
            if (child instanceof OptionsList list)
                for (OptionsList.Entry row : list.m_6702_()) for (AbstractWidget w : row.children()) out.add(w.m_6035_().getString());
        }
        return out;
    }

    @Test
    void theRecruitsCommandScreenOffersTheHoldTheLineButton() {
        Main.input("key command_screen");
        assertInstanceOf(CommandScreen.class, Minecraft.m_91087_().f_91080_);
        // The labels are passed as the failure message, so a missing button shows what the screen
        // did hold.
        assertTrue(labels().contains("Hold the line!"), labels().toString());
    }

    @Test
    void theSoundOptionsCarryTheModsMusicSliders() {
        Main.input("key escape");
        Main.input("click menu.options");
        Main.input("click options.sounds");
        assertInstanceOf(SoundOptionsScreen.class, Minecraft.m_91087_().f_91080_);
        assertTrue(labels().stream().anyMatch(l -> l.contains("Battle Music")), labels().toString());
    }

    @Test
    void aRendererPoppingTheLastPoseIsStopped() {
        PoseStack poses = new PoseStack();
        poses.m_85849_();
        // Passes as long as this call returns without throwing; what the stack holds afterwards is
        // not checked.
        assertDoesNotThrow(poses::m_85850_);
    }

    @Test
    void theMapCountsScoutedChunksAsExplored() {
        // The chunk looked up is the one holding this block: x 12345 >> 4 = 771 and z -12345 >> 4
        // = -772, since the shift rounds down.
        BlockPos scouted = new BlockPos(12345, 64, -12345);
        // Replaces the whole static scouted list with this one entry, and the list stays replaced
        // for any later test in the same client.
        VRClientCache.scouted = List.of(scouted);
        assertTrue(WorldMapCacheManager.getInstance().isChunkExplored(new ChunkPos(scouted)));
    }
}
