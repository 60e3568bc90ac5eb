/*
 * Adds a "Rally to me" button to the Recruits command screen each time that screen is initialised.
 * Pressing it sends C2SRallyRecruits to the server with the UUIDs of the groups selected at the
 * moment of the press, since selected is evaluated inside the press handler and not when the
 * button is built.
 */
package com.example.villagerecruits.client;

import com.example.villagerecruits.network.C2SRallyRecruits;
import com.example.villagerecruits.network.VRNetwork;
import com.talhanation.recruits.client.gui.CommandScreen;
import com.talhanation.recruits.client.gui.group.RecruitsCommandButton;
import com.talhanation.recruits.world.RecruitsGroup;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Rally button for the command screen: calls the undamaged recruits of the selected groups to the player. */
@Mod.EventBusSubscriber(modid = "village_recruits", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class VRRallyButton {

    private VRRallyButton() { }

    private static final Component TOOLTIP = Component.m_237113_(
            "Every undamaged recruit of the selected groups comes to you, a few at a time.");

    @SubscribeEvent
    public static void onInit(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof CommandScreen screen)) return;
        // The button's left edge sits at the screen's horizontal centre, 64 pixels below the
        // middle.
        RecruitsCommandButton button = new RecruitsCommandButton(screen.f_96543_ / 2, screen.f_96544_ / 2 + 64,
                Component.m_237113_("Rally to me"), press -> VRNetwork.CHANNEL.sendToServer(new C2SRallyRecruits(selected(screen))));
        button.m_257544_(Tooltip.m_257550_(TOOLTIP));
        event.addListener(button);
    }

    /**
     * A group counts as selected when it is not disabled; the set keeps the screen's order, drops
     * repeated UUIDs and may be empty.
     */
    private static Set<UUID> selected(CommandScreen screen) {
        Set<UUID> out = new LinkedHashSet<>();
        for (RecruitsGroup g : screen.getGroups()) {
            if (!g.isDisabled()) out.add(g.getUUID());
        }
        return out;
    }
}
