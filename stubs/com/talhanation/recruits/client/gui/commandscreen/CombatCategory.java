// Stand-in for the Recruits mod's com.talhanation.recruits.client.gui.commandscreen.CombatCategory: the combat page
// of the command screen, which adds its buttons for the selected groups; written from its callers and the project's
// mixin on it.
package com.talhanation.recruits.client.gui.commandscreen;

import java.util.List;

import com.talhanation.recruits.client.gui.CommandScreen;
import com.talhanation.recruits.client.gui.group.RecruitsCommandButton;
import com.talhanation.recruits.world.RecruitsGroup;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class CombatCategory {
    public void createButtons(CommandScreen commandScreen, int x, int y, List<RecruitsGroup> groups, Player player) {
        commandScreen.m_142416_(new RecruitsCommandButton(x, y - 40, Component.m_237113_("Shields up"), b -> {}));
        commandScreen.m_142416_(new RecruitsCommandButton(x, y + 40, Component.m_237113_("Ranged fire"), b -> {}));
    }
}
