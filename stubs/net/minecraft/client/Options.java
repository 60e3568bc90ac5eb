// Stand-in for Minecraft 1.20.1's net.minecraft.client.Options: the client options; here the volume slider of
// every sound category, kept in memory, and the key bindings (the hotbar's number keys, and the mods' ones that join at
// client start).
package net.minecraft.client;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;

public class Options {
    private final Map<SoundSource, OptionInstance<Double>> soundSourceVolumes = new EnumMap<>(SoundSource.class);
    private final List<KeyMapping> keyMappings = new ArrayList<>();
    /** keyHotbarSlots: the number keys 1 to 9, each selecting its hotbar slot. */
    public final KeyMapping[] f_92056_ = new KeyMapping[9];

    public Options() {
        for (int i = 0; i < 9; i++) keyMappings.add(f_92056_[i] = new KeyMapping("key.hotbar." + (i + 1), 49 + i, "key.categories.inventory"));
    }

    /** The key bindings, as the controls screen lists them. */
    public List<KeyMapping> keyMappings() {
        return List.copyOf(keyMappings);
    }

    /** Adds a key binding (Forge's RegisterKeyMappingsEvent does this for the mods). */
    public void addKeyMapping(KeyMapping mapping) {
        keyMappings.add(mapping);
    }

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
