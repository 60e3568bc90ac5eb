package com.example.villagerecruits.food;

import com.example.villagerecruits.network.S2CRecruitStates;
import com.example.villagerecruits.network.VRNetwork;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Sends each watching player the {@link RecruitStateReport} of the recruits around them.
 * Only recruits near that player are sent.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class RecruitStateBroadcast
{
    /** Ticks between state pushes. */
    public static final int INTERVAL_TICKS = 10;

    /** Radius around the player in which recruits are sent. */
    private static final double RANGE = 64.0D;

    private RecruitStateBroadcast() {}

    private static final Set<UUID> WATCHERS = new HashSet<>();

    /** Flip this player between watching and not. Returns whether they are now on. */
    public static boolean toggle(ServerPlayer player)
    {
        if (WATCHERS.remove(player.m_20148_()))
        {
            // An empty map clears the player's display.
            send(player, Map.of());
            return false;
        }
        WATCHERS.add(player.m_20148_());
        return true;
    }

    public static boolean isWatching(ServerPlayer player)
    {
        return WATCHERS.contains(player.m_20148_());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event)
    {
        WATCHERS.remove(event.getEntity().m_20148_());
    }

    /** Forget all watchers. */
    public static void reset()
    {
        WATCHERS.clear();
    }

    /** Send the states packet to one player. */
    private static void send(ServerPlayer player, Map<Integer, Byte> states)
    {
        VRNetwork.CHANNEL.send(
            PacketDistributor.PLAYER.with(() -> player),
            new S2CRecruitStates(states));
    }

    public static void tick(ServerLevel level)
    {
        // Nothing to do without watchers.
        if (WATCHERS.isEmpty()) return;
        for (ServerPlayer player : level.m_6907_())
        {
            if (!WATCHERS.contains(player.m_20148_())) continue;
            AABB box = player.m_20191_().m_82400_(RANGE);
            Map<Integer, Byte> states = new HashMap<>();
            for (AbstractRecruitEntity recruit : level.m_6443_(AbstractRecruitEntity.class, box,
                    r -> r.m_6084_()))
            {
                if (states.size() >= S2CRecruitStates.MAX_ENTRIES) break;
                states.put(recruit.m_19879_(), (byte) RecruitStateReport.of(recruit).ordinal());
            }
            send(player, states);
        }
    }
}
