// Stand-in for the Recruits mod's com.talhanation.recruits.client.gui.CommandScreen: the screen a player commands
// recruit groups from, its buttons made by the command categories; written from its callers in this project (it
// draws nothing).
package com.talhanation.recruits.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.talhanation.recruits.client.gui.commandscreen.CombatCategory;
import com.talhanation.recruits.world.RecruitsGroup;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class CommandScreen extends Screen {
    private final Player player;
    private final List<RecruitsGroup> groups = new ArrayList<>();
    private final CombatCategory combatCategory = new CombatCategory();

    public CommandScreen(Player player, List<RecruitsGroup> groups) {
        super(Component.m_237113_("Commands"));
        this.player = player;
        if (groups != null) this.groups.addAll(groups);
    }

    public List<RecruitsGroup> getGroups() { return groups; }

    protected void m_7856_() {
        combatCategory.createButtons(this, this.f_96543_ / 2, this.f_96544_ / 2, groups, player);
    }
}
