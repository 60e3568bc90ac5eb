package com.example.villagerecruits.structures.workers;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Counts the beds of a Workers structure template: in the template itself, and
 * those of a placed template that stand in the world. A bed is two blocks; only
 * its head is counted (a template without the part property counts every other one).
 */
public final class StructureBedScanner {
    private StructureBedScanner() {}

    /** Beds in the template. */
    public static int countBedsInNbt(ServerLevel level, CompoundTag nbt) {
        if (nbt == null) return 0;
        ListTag blocks = nbt.m_128437_("blocks", 10);
        int heads = 0, unsided = 0;
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag b = blocks.m_128728_(i);
            if (!isBed(blockName(b))) continue;
            String part = b.m_128469_("state").m_128469_("Properties").m_128461_("part");
            if (part.isEmpty()) unsided++;
            else if ("head".equals(part)) heads++;
        }
        return heads + unsided / 2;
    }

    /**
     * Beds of the template placed at {@code origin} facing {@code facing} that now
     * stand in the world (a bed block at the head's position).
     */
    public static int countNewBeds(ServerLevel level, CompoundTag nbt, BlockPos origin, Direction facing) {
        if (level == null || nbt == null || origin == null) return 0;
        if (facing == null) facing = Direction.SOUTH;
        Direction right = facing.m_122427_();
        int width = nbt.m_128451_("width");
        ListTag blocks = nbt.m_128437_("blocks", 10);
        int heads = 0, unsided = 0;
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag b = blocks.m_128728_(i);
            if (!isBed(blockName(b))) continue;
            BlockPos wp = origin.m_5484_(facing, b.m_128451_("z"))
                    .m_5484_(right, width - 1 - b.m_128451_("x")).m_6630_(b.m_128451_("y"));
            if (!level.m_7232_(wp.m_123341_() >> 4, wp.m_123343_() >> 4)) continue;
            ResourceLocation id = ForgeRegistries.BLOCKS.getKey(level.m_8055_(wp).m_60734_());
            if (id == null || !isBed(id.toString())) continue;
            String part = b.m_128469_("state").m_128469_("Properties").m_128461_("part");
            if (part.isEmpty()) unsided++;
            else if ("head".equals(part)) heads++;
        }
        return heads + unsided / 2;
    }

    private static String blockName(CompoundTag b) {
        String s = b.m_128461_("block");
        return s.isEmpty() ? b.m_128469_("state").m_128461_("Name") : s;
    }

    private static boolean isBed(String id) {
        return id != null && id.toLowerCase(Locale.ROOT).endsWith("_bed");
    }
}
