package com.example.villagerecruits.wiki;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.network.C2SWikiOpened;
import com.example.villagerecruits.network.S2CWikiReminder;
import com.example.villagerecruits.network.VRNetwork;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Reminds a player a few seconds after login that the wiki exists, until they open it once
 * ({@link C2SWikiOpened#TAG}) or have been reminded wikiReminderMaxTimes times (0 = no limit).
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class WikiReminder {
    /** Persistent player tag: how many logins the player was reminded on. */
    public static final String TIMES_TAG = "VR_WikiReminders";

    /** Ticks after login before the reminder is sent. */
    private static final int DELAY_TICKS = 100;
    /** Players logged in and not yet reminded. */
    private static final Set<UUID> DUE = ConcurrentHashMap.newKeySet();

    private WikiReminder() {}

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !VRConfig.COMMON.WIKI_REMINDER_ENABLED.get()) return;
        CompoundTag data = player.getPersistentData();
        if (data.m_128471_(C2SWikiOpened.TAG)) return;
        int max = VRConfig.COMMON.WIKI_REMINDER_MAX_TIMES.get();
        int times = data.m_128451_(TIMES_TAG);
        if (max > 0 && times >= max) return;
        DUE.add(player.m_20148_());
    }

    /** Sends the reminder a few seconds into the player's session. */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
                || player.f_19797_ < DELAY_TICKS || !DUE.remove(player.m_20148_())) return;
        CompoundTag data = player.getPersistentData();
        if (data.m_128471_(C2SWikiOpened.TAG)) return;
        data.m_128405_(TIMES_TAG, data.m_128451_(TIMES_TAG) + 1);
        VRNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new S2CWikiReminder());
    }
}
