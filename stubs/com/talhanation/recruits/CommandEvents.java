// Stand-in for the Recruits mod's com.talhanation.recruits.CommandEvents: the player-side recruit commands the
// project calls (hiring a recruit into a group: the recruit's cost is paid in emeralds from the player's inventory,
// not in creative, and the player's client is sent his groups); written from its callers in this project.
package com.talhanation.recruits;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.world.RecruitsGroup;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class CommandEvents {
    /** Has the player hire the recruit into the group (null: none), paying its cost; tells the player when it fails. */
    public static boolean handleRecruiting(Player player, RecruitsGroup group, AbstractRecruitEntity recruit, boolean message) {
        if (player == null || recruit == null) return false;
        int cost = player.m_7500_() ? 0 : Math.max(0, recruit.getCost());
        Inventory inv = player.m_150109_();
        int held = 0;
        for (int i = 0; i < inv.m_6643_(); i++) if (inv.m_8020_(i).m_150930_(Items.f_42616_)) held += inv.m_8020_(i).m_41613_();
        if (held < cost) {
            if (message) player.m_213846_(Component.m_237113_("The recruit costs " + cost + " emeralds."));
            return false;
        }
        boolean hired = recruit.hire(player, group, true);
        if (!hired) {
            if (message) player.m_213846_(Component.m_237113_("The recruit could not be hired."));
            return false;
        }
        for (int i = 0; i < inv.m_6643_() && cost > 0; i++) {
            ItemStack s = inv.m_8020_(i);
            if (!s.m_150930_(Items.f_42616_)) continue;
            int n = Math.min(s.m_41613_(), cost);
            s.m_41774_(n);
            cost -= n;
        }
        RecruitEvents.recruitsGroupsManager.broadcastGroupsToPlayer(player);
        return true;
    }
}
