// Part of the Recruits stand-in (no counterpart by this name): Recruits' faction screen for a player who founds one,
// opened by its key (RecruitsKeys, U): a name box and "Create", which sends the name to the server
// (MessageCreateFaction), where the player becomes the new faction's leader; it draws nothing.
package com.talhanation.recruits.client.gui.faction;

import com.talhanation.recruits.RecruitsMod;
import com.talhanation.recruits.network.MessageCreateFaction;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.gui.widget.ExtendedButton;

public class FactionScreen extends Screen {
    private String name = "";

    public FactionScreen() {
        super(Component.m_237113_("Faction"));
    }

    @Override
    protected void m_7856_() {
        int left = f_96543_ / 2 - 80, top = f_96544_ / 2 - 30;
        EditBox box = new EditBox(f_96547_, left, top, 160, 18, Component.m_237113_("Name"));
        box.m_94199_(32);
        box.m_94144_(name);
        box.m_94151_(s -> name = s);
        m_142416_(box);
        m_142416_(new ExtendedButton(left, top + 24, 160, 20, Component.m_237113_("Create"), b -> {
            RecruitsMod.SIMPLE_CHANNEL.sendToServer(new MessageCreateFaction(name));
            m_7379_();
        }));
    }
}
