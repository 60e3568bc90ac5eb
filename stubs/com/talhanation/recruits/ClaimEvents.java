// Stand-in for the Recruits mod's com.talhanation.recruits.ClaimEvents: holds the claim manager and the running
// server; when the server starts it keeps the server and loads the factions, relations, claims and groups from the
// overworld's saved data; a player who logs in is sent the claims; every 100 ticks it checks the claims for sieges. Written from its callers in this project.
package com.talhanation.recruits;

import com.talhanation.recruits.world.RecruitsClaimManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "recruits")
public class ClaimEvents {
    public static RecruitsClaimManager recruitsClaimManager = new RecruitsClaimManager();
    public static MinecraftServer server;

    /** Every 100 server ticks the claims are checked for sieges. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || server == null || server.m_129921_() % 100 != 0) return;
        recruitsClaimManager.updateSieges(server.m_129783_());
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (server != null) recruitsClaimManager.broadcastClaimsToAll(server.m_129783_());
    }

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        server = event.getServer();
        ServerLevel overworld = server.m_129783_();
        if (overworld == null) return;
        FactionEvents.recruitsFactionManager.load(overworld);
        FactionEvents.recruitsDiplomacyManager.load(overworld);
        recruitsClaimManager.load(overworld);
        RecruitEvents.recruitsGroupsManager.load(overworld);
    }
}
