package com.example.villagerecruits.client.sound;

import com.example.villagerecruits.config.VRClientConfig;
import com.example.villagerecruits.music.MusicKind;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side director for the mod's dynamic music. It keeps track of the
 * current {@link VRMusicSound} and starts the next track when one ends.
 */
@Mod.EventBusSubscriber(modid = "village_recruits", value = Dist.CLIENT)
public final class VRMusicClient {
    private VRMusicClient() {}

    private static final RandomSource RANDOM = RandomSource.m_216327_();

    private static MusicKind current;
    private static VRMusicSound sound;
    private static VRMusicTracks.Track lastTrack;
    private static boolean villageNoticeShown;
    private static boolean nightNoticeShown;

    /** The dynamic system wants this kind right now (regardless of its volume). */
    public static boolean wants(MusicKind kind) {
        return current != null && current == kind;
    }

    private static boolean enabled(MusicKind kind) {
        return kind != null && VRClientConfig.musicVolume(kind) > 0F;
    }

    /** A dynamic track is decided or still fading out its predecessor: hold vanilla music off. */
    public static boolean suppressesVanillaMusic() {
        return enabled(current) || sound != null && !sound.m_7801_();
    }

    /** Switches to the given kind, or releases the music with {@code null}. */
    public static void setState(MusicKind kind) {
        if (current == kind) return;
        MusicKind previous = current;
        current = kind;

        if (kind == null) {
            if (sound != null) sound.fadeOutAndStop();
            return;
        }

        if (previous != null && sound != null) sound.fadeOutAndStop();

        // A switch to a silenced kind fades the old track out and then stays silent.
        if (enabled(kind)) {
            announce(kind);
            startNextTrack();
        }
    }

    /** A config slider moved: mute, (re)start or keep playing without waiting for a new entry. */
    public static void onVolumeChanged(MusicKind kind) {
        if (kind == null || current != kind) return;
        if (!enabled(kind)) {
            if (sound != null && sound.kind() == kind) sound.fadeOutAndStop();
            return;
        }
        if (sound == null || sound.m_7801_()) {
            // Just unmuted or nothing playing: start a track now.
            sound = null;
            startNextTrack();
        }
    }

    private static void announce(MusicKind kind) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null) return;
        if (kind == MusicKind.VILLAGE) {
            if (villageNoticeShown) return;
            villageNoticeShown = true;
        } else if (kind == MusicKind.VILLAGE_NIGHT) {
            if (nightNoticeShown) return;
            nightNoticeShown = true;
        }
        String key = switch (kind) {
            case BATTLE -> "village_recruits.music.notice.battle";
            case VILLAGE_NIGHT -> "village_recruits.music.notice.night";
            default -> "village_recruits.music.notice.village";
        };
        mc.f_91074_.m_5661_(Component.m_237115_(key).m_130940_(ChatFormatting.GOLD), false);
    }

    private static void startNextTrack() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || current == null || !enabled(current)) return;
        if (mc.m_91397_() != null) mc.m_91397_().m_120186_();
        VRMusicTracks.Track next = VRMusicTracks.next(current, lastTrack, RANDOM);
        if (next == null) return;
        lastTrack = next;
        int plays = VRMusicTracks.of(current).size() <= 1 ? 0 : VRClientConfig.musicPlaysPerTrack();
        sound = new VRMusicSound(current, next, plays);
        mc.m_91106_().m_120367_(sound);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) return;

        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            // Left the world: stop instantly and reset the state and notices.
            current = null;
            lastTrack = null;
            villageNoticeShown = false;
            nightNoticeShown = false;
            if (sound != null) {
                mc.m_91106_().m_120399_(sound);
                sound = null;
            }
            return;
        }

        if (sound != null && sound.m_7801_()) sound = null;

        // A track finished fading: the random playlist moves on without any overlap.
        if (current != null && enabled(current) && sound == null) startNextTrack();
    }
}
