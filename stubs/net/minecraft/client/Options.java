// Stand-in for Minecraft 1.20.1's net.minecraft.client.Options: the client options; here the volume slider of
// every sound category, kept in memory.
package net.minecraft.client;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;

public class Options {
    private final Map<SoundSource, OptionInstance<Double>> soundSourceVolumes = new EnumMap<>(SoundSource.class);

    /** The volume option of a sound category (made at full volume the first time it is asked for). */
    public OptionInstance<Double> getSoundSourceOptionInstance(SoundSource source) {
        return soundSourceVolumes.computeIfAbsent(source, s -> new OptionInstance<>(
                "soundCategory." + s.name().toLowerCase(Locale.ROOT),
                OptionInstance.m_231498_(),
                (caption, value) -> Component.m_237110_("options.percent_value", caption, (int) Math.round(value * 100.0)),
                OptionInstance.UnitDouble.INSTANCE,
                1.0,
                value -> { }));
    }
}
