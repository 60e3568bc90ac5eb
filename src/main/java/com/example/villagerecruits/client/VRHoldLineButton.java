package com.example.villagerecruits.client;

import com.example.villagerecruits.client.food.ClientGroupHoldLine;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.network.C2SGroupHoldLine;
import com.example.villagerecruits.network.VRNetwork;
import com.talhanation.recruits.client.gui.CommandScreen;
import com.talhanation.recruits.client.gui.group.RecruitsCommandButton;
import com.talhanation.recruits.world.RecruitsGroup;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/** Hold-the-line toggle for the command screen, shown only when food retreat
 * is enabled in the common config.
 */
public final class VRHoldLineButton {

    private VRHoldLineButton() { }

    private static final Component TEXT_ON = Component.m_237113_("Hold the line!");
    private static final Component TEXT_OFF = Component.m_237113_("Allow retreat!");

    private static final Component TOOLTIP = Component.m_237113_(
            "Holding: nobody in the selected groups leaves a fight to eat, however badly hurt. "
          + "Allowing: a man at low health breaks contact, eats and rejoins once recovered. "
          + "Hold the line where ground cannot be given up - a gate, a wall, a bridge - and pay for it in men.");

    /** Relabels the last installed button from the cache, run when the server's reply arrives. */
    private static Runnable relabel = () -> { };

    public static void install(CommandScreen screen, int x, int y, List<RecruitsGroup> groups) {
        if (screen == null) return;
        if (!VRConfig.COMMON.FOOD_RETREAT_ENABLED.get()) return;

        // Lit until every selected group is holding, so one click settles the whole selection.
        Set<UUID> selected = selected(groups);
        boolean anyActive = !selected.isEmpty();
        // On open, send the selection to the server without a new value.
        if (anyActive) VRNetwork.CHANNEL.sendToServer(new C2SGroupHoldLine(selected, null));

        RecruitsCommandButton button = new RecruitsCommandButton(x, y, label(selected), press -> {
            Set<UUID> now = selected(groups);
            if (now.isEmpty()) return;
            boolean next = !allOn(now);
            for (UUID g : now) { ClientGroupHoldLine.set(g, next);
            }
            VRNetwork.CHANNEL.sendToServer(new C2SGroupHoldLine(now, next));
            press.m_93666_(label(now));
        });
        button.m_257544_(Tooltip.m_257550_(TOOLTIP));
        // Greyed out when nothing is selected
        button.f_93623_ = anyActive;
        screen.m_142416_(button);
        relabel = () -> button.m_93666_(label(selected(groups)));
    }

    public static void relabel() {
        relabel.run();
    }

    private static Component label(Set<UUID> selected) {
        // The button says what a click will do, not what the command is.
        return allOn(selected) ? TEXT_OFF : TEXT_ON;
    }

    private static boolean allOn(Set<UUID> selected) {
        if (selected.isEmpty()) return false;
        for (UUID g : selected) if (!ClientGroupHoldLine.isOn(g)) return false;
        return true;
    }

    private static Set<UUID> selected(List<RecruitsGroup> groups) {
        Set<UUID> out = new LinkedHashSet<>();
        if (groups == null) return out;
        for (RecruitsGroup g : groups) {
            if (!g.isDisabled()) out.add(g.getUUID());
        }
        return out;
    }
}
