package com.example.villagerecruits.wiki;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.network.C2SWikiOpened;
import com.example.villagerecruits.network.S2CWikiReminder;
import com.example.villagerecruits.network.VRNetwork;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Reminds a player on login that the wiki exists, until they open it once
 * ({@link C2SWikiOpened#TAG}) or have been reminded wikiReminderMaxTimes times (0 = no limit).
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class WikiReminder {
    /** Persistent player tag: how many logins the player was reminded on. */
    public static final String TIMES_TAG = "VR_WikiReminders";

    private WikiReminder() {}

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !VRConfig.COMMON.WIKI_REMINDER_ENABLED.get()) return;
        CompoundTag data = player.getPersistentData();
        if (data.m_128471_(C2SWikiOpened.TAG)) return;
        int max = VRConfig.COMMON.WIKI_REMINDER_MAX_TIMES.get();
        int times = data.m_128451_(TIMES_TAG);
        if (max > 0 && times >= max) return;
        data.m_128405_(TIMES_TAG, times + 1);
        VRNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new S2CWikiReminder());
    }
}
