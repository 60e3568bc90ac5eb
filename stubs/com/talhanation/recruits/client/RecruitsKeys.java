// Part of the Recruits stand-in (no counterpart by this name): the Recruits mod's client key mappings, registered
// on its mod bus while the client starts, and what their clicks open: R the command screen (the player's recruit
// groups the server sent to ClientManager), M the world map, U the faction screen (founding a faction).
package com.talhanation.recruits.client;

import com.talhanation.recruits.client.gui.CommandScreen;
import com.talhanation.recruits.client.gui.faction.FactionScreen;
import com.talhanation.recruits.client.gui.worldmap.WorldMapScreen;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "recruits", value = Dist.CLIENT)
public class RecruitsKeys {
    public static final KeyMapping COMMAND_SCREEN = new KeyMapping("key.recruits.command_screen", 82, "key.categories.recruits");
    public static final KeyMapping MAP_SCREEN = new KeyMapping("key.recruits.map_screen", 77, "key.categories.recruits");
    public static final KeyMapping FACTION_SCREEN = new KeyMapping("key.recruits.faction_screen", 85, "key.categories.recruits");

    @Mod.EventBusSubscriber(modid = "recruits", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static class Registration {
        @SubscribeEvent
        public static void register(RegisterKeyMappingsEvent event) {
            event.register(COMMAND_SCREEN);
            event.register(MAP_SCREEN);
            event.register(FACTION_SCREEN);
        }
    }

    /** On the Forge bus: a click of one of the keys opens its screen in the game (no screen open). */
    @SubscribeEvent
    public static void onKey(InputEvent.Key event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91080_ != null) return;
        if (COMMAND_SCREEN.m_90859_()) minecraft.m_91152_(new CommandScreen(minecraft.f_91074_, ClientManager.groups));
        if (MAP_SCREEN.m_90859_()) minecraft.m_91152_(new WorldMapScreen());
        if (FACTION_SCREEN.m_90859_()) minecraft.m_91152_(new FactionScreen());
    }
}
