// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.NbtUtils: converters between values and tags.
package net.minecraft.nbt;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class NbtUtils {
    /** A UUID as a four-int array tag. */
    public static Tag m_129226_(UUID id) {
        CompoundTag holder = new CompoundTag();
        holder.m_128362_("v", id);
        return holder.m_128423_("v");
    }

    public static UUID m_129233_(Tag tag) {
        CompoundTag holder = new CompoundTag();
        holder.m_128365_("v", tag);
        return holder.m_128342_("v");
    }

    /** A state as {Name, Properties}. */
    public static CompoundTag m_129202_(BlockState state) {
        CompoundTag tag = new CompoundTag();
        ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.BLOCK.m_7981_(state.m_60734_());
        tag.m_128359_("Name", String.valueOf(id));
        CompoundTag props = new CompoundTag();
        for (Property<?> p : state.m_60734_().properties()) props.m_128359_(p.getName(), String.valueOf(state.valueOf(p)));
        if (!props.m_128456_()) tag.m_128365_("Properties", props);
        return tag;
    }

    /** The state a {Name, Properties} tag names; air when the block is unknown. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static BlockState m_247651_(HolderGetter<Block> blocks, CompoundTag tag) {
        if (!tag.m_128425_("Name", 8)) return Blocks.f_50016_.m_49966_();
        ResourceKey<Block> key = ResourceKey.m_135785_(Registries.f_256747_, new ResourceLocation(tag.m_128461_("Name")));
        java.util.Optional<Holder.Reference<Block>> h = blocks.get(key);
        if (h.isEmpty()) return Blocks.f_50016_.m_49966_();
        BlockState state = h.get().m_203334_().m_49966_();
        CompoundTag props = tag.m_128469_("Properties");
        for (Property p : h.get().m_203334_().properties()) {
            if (!props.m_128441_(p.getName())) continue;
            String v = props.m_128461_(p.getName());
            for (Object value : p.getPossibleValues()) {
                // Values are matched here by their toString text rather than by the property's own
                // parsing, as in the game. A value that matches none is skipped silently, where
                // the game logs a warning.
                if (String.valueOf(value).equals(v)) state = state.m_61124_(p, (Comparable) value);
            }
        }
        return state;
    }

    /** Stamps the tag with the data version it was written in. */
    public static CompoundTag m_264171_(CompoundTag tag) {
        // The data version is fixed in this stub, while the game reads it from its current
        // version.
        tag.m_128405_("DataVersion", 3465);
        return tag;
    }
}
