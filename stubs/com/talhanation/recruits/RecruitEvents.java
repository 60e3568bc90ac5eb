// Stand-in for the Recruits mod's com.talhanation.recruits.RecruitEvents: holds the recruit groups manager, and sends
// a player who logs in his groups; written from its callers in this project.
package com.talhanation.recruits;

import com.talhanation.recruits.world.RecruitsGroupsManager;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "recruits")
public class RecruitEvents {
    public static RecruitsGroupsManager recruitsGroupsManager = new RecruitsGroupsManager();

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        recruitsGroupsManager.broadcastGroupsToPlayer(event.getEntity());
    }
}
