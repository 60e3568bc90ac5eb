// Stand-in for the Recruits mod's com.talhanation.recruits.CommandEvents: the player-side recruit commands the
// project calls (hiring a recruit into a group); written from its callers in this project.
package com.talhanation.recruits;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.world.RecruitsGroup;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class CommandEvents {
    /** Has the player hire the recruit into the group (null: none); tells the player when it fails. */
    public static boolean handleRecruiting(Player player, RecruitsGroup group, AbstractRecruitEntity recruit, boolean message) {
        if (player == null || recruit == null) return false;
        boolean hired = recruit.hire(player, group, true);
        if (!hired && message) player.m_213846_(Component.m_237113_("The recruit could not be hired."));
        return hired;
    }
}
