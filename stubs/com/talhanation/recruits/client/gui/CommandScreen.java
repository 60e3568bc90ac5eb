// Stand-in for the Recruits mod's com.talhanation.recruits.client.gui.CommandScreen: the screen a player commands
// recruit groups from: a button per group, which a click selects or unselects (an unselected group is disabled; its
// label greyed), "Disband group", which disbands the selected groups (their men dismissed, the group kept for hiring
// men back into), and the buttons made by the command categories; written from its callers in this project (it draws
// nothing).
package com.talhanation.recruits.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.talhanation.recruits.RecruitsMod;
import com.talhanation.recruits.client.gui.commandscreen.CombatCategory;
import com.talhanation.recruits.client.gui.group.RecruitsCommandButton;
import com.talhanation.recruits.network.MessageDisbandGroup;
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

    private static Component groupLabel(RecruitsGroup group) {
        return Component.m_237113_((group.isDisabled() ? "\u00a77" : "\u00a7a") + group.getName());
    }

    public List<RecruitsGroup> getGroups() { return groups; }

    protected void m_7856_() {
        for (int i = 0; i < groups.size(); i++) {
            RecruitsGroup group = groups.get(i);
            this.m_142416_(new RecruitsCommandButton(this.f_96543_ / 2 - 90 + (i % 3) * 90, this.f_96544_ / 2 - 90 + (i / 3) * 22,
                    groupLabel(group), b -> {
                        group.setDisabled(!group.isDisabled());
                        b.m_93666_(groupLabel(group));
                    }));
        }
        this.m_142416_(new RecruitsCommandButton(this.f_96543_ / 2 + 90, this.f_96544_ / 2 + 80, Component.m_237113_("Disband group"), b -> {
            for (RecruitsGroup group : groups) {
                if (!group.isDisabled()) RecruitsMod.SIMPLE_CHANNEL.sendToServer(new MessageDisbandGroup(group.getUUID(), true, true));
            }
        }));
        combatCategory.createButtons(this, this.f_96543_ / 2, this.f_96544_ / 2, groups, player);
    }
}
