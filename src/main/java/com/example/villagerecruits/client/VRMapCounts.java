/*
 * Prints the player's faction counts in the top-left corner of the Recruits world map. Opening the
 * map asks the server for material counts; every frame then reads whatever VRClientCache holds.
 * The overview line appears only once hasOverview is set, and the materials line plus one line per
 * equipment entry only once hasMaterials is set, so nothing of either shows before its reply
 * arrives.
 */
package com.example.villagerecruits.client;

import com.example.villagerecruits.network.C2SRequestMaterials;
import com.example.villagerecruits.network.VRClientCache;
import com.example.villagerecruits.network.VRNetwork;
import com.talhanation.recruits.client.gui.worldmap.WorldMapScreen;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** The faction's counts in the world map's corner: villages and points from the overview, materials and equipment stock. */
@Mod.EventBusSubscriber(modid = "village_recruits", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class VRMapCounts {

    private VRMapCounts() { }

    @SubscribeEvent
    public static void onMapOpen(ScreenEvent.Init.Post event) {
        // Sent whenever the map screen is initialised, so reopening the map refreshes the cached
        // counts.
        if (event.getScreen() instanceof WorldMapScreen) VRNetwork.CHANNEL.sendToServer(new C2SRequestMaterials());
    }

    @SubscribeEvent
    public static void onMapRender(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof WorldMapScreen)) return;
        GuiGraphics g = event.getGuiGraphics();
        Font font = Minecraft.m_91087_().f_91062_;
        // Lines stack 10 pixels apart from y = 4; without an overview the materials line moves up
        // to the top.
        int y = 4;
        if (VRClientCache.hasOverview) {
            g.m_280488_(font, "Villages: " + VRClientCache.villageCount + "   Economy: " + VRClientCache.economyPoints
                    + "   Expansion: " + VRClientCache.expansionPoints, 4, y, 0xFFFFFF);
            y += 10;
        }
        if (!VRClientCache.hasMaterials) return;
        g.m_280488_(font, "Wood " + VRClientCache.woodStock + "  Stone " + VRClientCache.stoneStock + "  Sand "
                + VRClientCache.sandStock + "  Wool " + VRClientCache.woolStock + "  (cap " + VRClientCache.materialCap + ")",
                4, y, 0xD0D0D0);
        for (Map.Entry<String, Integer> e : VRClientCache.equipmentStock.entrySet()) {
            y += 10;
            // Negative stock is drawn red (0xFF5555), anything else grey.
            g.m_280488_(font, e.getKey() + ": " + e.getValue(), 4, y, e.getValue() < 0 ? 0xFF5555 : 0xA0A0A0);
        }
    }
}
