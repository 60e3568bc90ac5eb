package com.example.villagerecruits.client.sound;

import com.example.villagerecruits.config.VRClientConfig;
import com.example.villagerecruits.music.MusicKind;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;

/**
 * One streamed music track. It fades in while {@link VRMusicClient} wants its
 * kind and its volume is above zero, and fades out and stops once that no longer
 * holds, it is asked to leave, or its configured play span elapses. It plays in
 * the MASTER category, so the vanilla music manager does not handle it.
 */
public class VRMusicSound extends AbstractTickableSoundInstance {
    private static final int FADE_TICKS = 40;

    private final MusicKind kind;
    private final VRMusicTracks.Track track;
    private final int turnTicks;

    private int elapsed;
    // Set once the track should fade out and stop.
    private boolean leaving;
    private int fade;

    public VRMusicSound(MusicKind kind, VRMusicTracks.Track track, int plays) {
        super(track.event().get(), SoundSource.MASTER, SoundInstance.m_235150_());
        this.kind = kind;
        this.track = track;
        this.turnTicks = plays <= 0 ? Integer.MAX_VALUE : Math.max(80, track.durationTicks() * plays);
        this.f_119578_ = true; // loops until the play span ends or it is faded out
        this.f_119579_ = 0;
        this.f_119573_ = 0F;
        this.f_119574_ = 1F;
        this.f_119582_ = true;
        this.f_119580_ = Attenuation.NONE;
        this.f_119575_ = 0;
        this.f_119576_ = 0;
        this.f_119577_ = 0;
    }

    public MusicKind kind() {
        return kind;
    }

    public VRMusicTracks.Track track() {
        return track;
    }

    /** Ask the track to fade out and stop without waiting for the director. */
    public void fadeOutAndStop() {
        this.leaving = true;
    }

    /** True once this track is leaving and can be replaced by the next one. */
    public boolean isLeaving() {
        return leaving || elapsed >= turnTicks - FADE_TICKS;
    }

    @Override
    public boolean m_7784_() {
        return true;
    }

    @Override
    public void m_7788_() {
        this.elapsed++;
        // Fade in while the track is still wanted, otherwise fade out and stop.
        boolean wanted = !this.leaving && VRMusicClient.wants(this.kind)
                && VRClientConfig.musicVolume(this.kind) > 0F
                && this.elapsed < this.turnTicks - FADE_TICKS;
        this.fade = Mth.m_14045_(this.fade + (wanted ? 1 : -1), 0, FADE_TICKS);
        if (!wanted && this.fade <= 0) {
            this.m_119609_();
            this.f_119573_ = 0F;
            return;
        }
        this.f_119573_ = VRClientConfig.musicVolume(this.kind) * (this.fade / (float) FADE_TICKS);
    }
}
