package com.example.villagerecruits.structures.workers;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Converts a vanilla structure template into the Workers template form: {@code name},
 * {@code width}/{@code height}/{@code depth} and a {@code blocks} list of
 * {@code x, y, z}, {@code block} (the id) and {@code state}. Air, structure voids and
 * jigsaw blocks are left out. Returns null for an empty template.
 */
public final class VanillaToWorkerStructure {
    private VanillaToWorkerStructure() {}

    public static CompoundTag convert(StructureTemplate template, String name) {
        if (template == null) return null;
        CompoundTag saved = template.m_74618_(new CompoundTag());
        ListTag size = saved.m_128437_("size", 3);
        if (size.size() != 3) return null;
        // A block's state is either written in place or an index into the palette.
        ListTag palette = saved.m_128437_("palette", 10);
        ListTag src = saved.m_128437_("blocks", 10);
        ListTag blocks = new ListTag();
        for (int i = 0; i < src.size(); i++) {
            CompoundTag b = src.m_128728_(i);
            CompoundTag state = b.m_128425_("state", 10) ? b.m_128469_("state")
                    : b.m_128451_("state") < palette.size() ? palette.m_128728_(b.m_128451_("state")) : new CompoundTag();
            String id = state.m_128461_("Name");
            if (id.isEmpty() || id.endsWith(":air") || id.endsWith("_air")
                    || id.endsWith(":structure_void") || id.endsWith(":jigsaw")) continue;
            ListTag pos = b.m_128437_("pos", 3);
            if (pos.size() != 3) continue;
            CompoundTag out = new CompoundTag();
            out.m_128405_("x", pos.m_128763_(0));
            out.m_128405_("y", pos.m_128763_(1));
            out.m_128405_("z", pos.m_128763_(2));
            out.m_128359_("block", id);
            out.m_128365_("state", state.m_6426_());
            blocks.add(out);
        }
        if (blocks.isEmpty()) return null;
        CompoundTag nbt = new CompoundTag();
        nbt.m_128359_("name", name == null ? "" : name);
        nbt.m_128405_("width", size.m_128763_(0));
        nbt.m_128405_("height", size.m_128763_(1));
        nbt.m_128405_("depth", size.m_128763_(2));
        nbt.m_128365_("blocks", blocks);
        return nbt;
    }
}
