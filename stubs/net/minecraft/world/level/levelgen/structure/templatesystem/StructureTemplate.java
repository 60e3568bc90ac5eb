// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate: a saved
// box of blocks (and entities) that can be filled from a level, read from a vanilla structure file's tag, saved to a tag
// and placed (rotated) into a level.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class StructureTemplate {
    /** The palettes (read by the mod through reflection under this name). */
    private final List<Palette> f_74482_ = new ArrayList<>();
    private final List<StructureEntityInfo> entities = new ArrayList<>();
    private Vec3i size = Vec3i.f_123288_;
    private String author = "?";

    public Vec3i m_163801_() { return size; }

    public void m_74612_(String author) { this.author = author; }

    /** Captures the blocks of the box (except those of the ignored block) into one palette. */
    public void m_163802_(Level level, BlockPos min, Vec3i size, boolean withEntities, Block ignore) {
        if (size.m_123341_() < 1 || size.m_123342_() < 1 || size.m_123343_() < 1) return;
        List<StructureBlockInfo> infos = new ArrayList<>();
        BlockPos max = min.m_7918_(size.m_123341_() - 1, size.m_123342_() - 1, size.m_123343_() - 1);
        for (BlockPos p : BlockPos.m_121940_(min, max)) {
            BlockState s = level.m_8055_(p);
            if (ignore != null && s.m_60713_(ignore)) continue;
            BlockPos rel = new BlockPos(p.m_123341_() - min.m_123341_(), p.m_123342_() - min.m_123342_(), p.m_123343_() - min.m_123343_());
            infos.add(new StructureBlockInfo(rel, s, null));
        }
        f_74482_.clear();
        f_74482_.add(new Palette(infos));
        this.size = size;
    }

    /** Sets the template to one palette of these blocks in a box of this size (a template the stand-in makes). */
    void set(Vec3i size, List<StructureBlockInfo> blocks) {
        f_74482_.clear();
        f_74482_.add(new Palette(blocks));
        entities.clear();
        this.size = size;
    }

    /** Reads a vanilla structure file's tag: size, palette (or palettes), blocks {pos, state, nbt}, entities. */
    public void load(CompoundTag tag) {
        ListTag sz = tag.m_128437_("size", 3);
        size = new Vec3i(sz.m_128763_(0), sz.m_128763_(1), sz.m_128763_(2));
        f_74482_.clear();
        ListTag blocks = tag.m_128437_("blocks", 10);
        List<ListTag> palettes = new ArrayList<>();
        if (tag.m_128441_("palettes")) {
            ListTag all = tag.m_128437_("palettes", 9);
            for (int i = 0; i < all.size(); i++) palettes.add((ListTag) all.get(i));
        } else {
            palettes.add(tag.m_128437_("palette", 10));
        }
        for (ListTag palette : palettes) {
            List<BlockState> states = new ArrayList<>();
            for (int i = 0; i < palette.size(); i++) {
                states.add(NbtUtils.m_247651_(net.minecraft.core.registries.BuiltInRegistries.BLOCK, palette.m_128728_(i)));
            }
            List<StructureBlockInfo> infos = new ArrayList<>();
            for (int i = 0; i < blocks.size(); i++) {
                CompoundTag b = blocks.m_128728_(i);
                ListTag pos = b.m_128437_("pos", 3);
                CompoundTag nbt = b.m_128441_("nbt") ? b.m_128469_("nbt") : null;
                infos.add(new StructureBlockInfo(new BlockPos(pos.m_128763_(0), pos.m_128763_(1), pos.m_128763_(2)),
                        states.get(b.m_128451_("state")), nbt));
            }
            f_74482_.add(new Palette(infos));
        }
        entities.clear();
        ListTag ents = tag.m_128437_("entities", 10);
        for (int i = 0; i < ents.size(); i++) {
            CompoundTag e = ents.m_128728_(i);
            ListTag pos = e.m_128437_("pos", 6);
            entities.add(new StructureEntityInfo(new Vec3(pos.m_128772_(0), pos.m_128772_(1), pos.m_128772_(2)),
                    e.m_128469_("nbt")));
        }
    }

    /** save: the vanilla structure file's tag (blocks {pos, state as an index into the palette, nbt}, palette, size). */
    public CompoundTag m_74618_(CompoundTag tag) {
        ListTag blocks = new ListTag(), palette = new ListTag();
        List<BlockState> states = new ArrayList<>();
        if (!f_74482_.isEmpty()) {
            for (StructureBlockInfo i : f_74482_.get(0).m_74652_()) {
                if (!states.contains(i.f_74676_())) { states.add(i.f_74676_()); palette.add(NbtUtils.m_129202_(i.f_74676_())); }
                CompoundTag b = new CompoundTag();
                b.m_128365_("pos", ints(i.f_74675_().m_123341_(), i.f_74675_().m_123342_(), i.f_74675_().m_123343_()));
                b.m_128405_("state", states.indexOf(i.f_74676_()));
                if (i.f_74677_() != null) b.m_128365_("nbt", i.f_74677_().m_6426_());
                blocks.add(b);
            }
        }
        tag.m_128365_("blocks", blocks);
        tag.m_128365_("palette", palette);
        tag.m_128365_("size", ints(size.m_123341_(), size.m_123342_(), size.m_123343_()));
        tag.m_128359_("author", author);
        return tag;
    }

    private static ListTag ints(int... values) {
        ListTag list = new ListTag();
        for (int v : values) list.add(IntTag.m_128679_(v));
        return list;
    }

    /** A position of the template turned by the mirror and rotation about the pivot. */
    public static BlockPos m_74593_(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        int x = pos.m_123341_(), y = pos.m_123342_(), z = pos.m_123343_();
        if (mirror == Mirror.LEFT_RIGHT) {
            z = -z;
        } else if (mirror == Mirror.FRONT_BACK) {
            x = -x;
        }
        int px = pivot.m_123341_(), pz = pivot.m_123343_();
        switch (rotation) {
            case COUNTERCLOCKWISE_90: return new BlockPos(px - pz + z, y, px + pz - x);
            case CLOCKWISE_90: return new BlockPos(px + pz - z, y, pz - px + x);
            case CLOCKWISE_180: return new BlockPos(px + px - x, y, pz + pz - z);
            default: return new BlockPos(x, y, z);
        }
    }

    /** Places the first palette's blocks (with their block entity data) at the position, rotated as the settings say,
     *  then its entities unless the settings ignore them. */
    public boolean m_230328_(ServerLevel level, BlockPos pos, BlockPos pivot, StructurePlaceSettings settings, RandomSource random, int flags) {
        if (f_74482_.isEmpty()) return false;
        for (StructureBlockInfo i : settings.m_74387_(f_74482_, pos).m_74652_()) {
            BlockPos at = m_74593_(i.f_74675_(), settings.mirror(), settings.rotation(), BlockPos.f_121853_).m_121955_(pos);
            level.m_7731_(at, i.f_74676_(), flags);
            if (i.f_74677_() != null && level.m_7702_(at) != null) level.m_7702_(at).m_142466_(i.f_74677_().m_6426_());
        }
        if (!settings.ignoresEntities()) {
            for (StructureEntityInfo e : entities) {
                BlockPos block = BlockPos.m_274561_(e.pos().f_82479_, e.pos().f_82480_, e.pos().f_82481_);
                BlockPos turned = m_74593_(block, settings.mirror(), settings.rotation(), BlockPos.f_121853_).m_121955_(pos);
                Entity made = EntityType.m_20645_(e.nbt().m_6426_(), level, x -> x);
                if (made == null) continue;
                made.m_6034_(turned.m_123341_() + (e.pos().f_82479_ - block.m_123341_()), turned.m_123342_() + (e.pos().f_82480_ - block.m_123342_()),
                        turned.m_123343_() + (e.pos().f_82481_ - block.m_123343_()));
                level.m_7967_(made);
            }
        }
        return true;
    }

    /** One palette: the blocks of the template, positions relative to its corner. */
    public static final class Palette {
        private final List<StructureBlockInfo> blocks;

        public Palette(List<StructureBlockInfo> blocks) {
            this.blocks = List.copyOf(blocks);
        }

        public List<StructureBlockInfo> m_74652_() { return blocks; }
    }

    /** One entity of a template: its position in the template and its saved data (with its "id"). */
    public record StructureEntityInfo(Vec3 pos, CompoundTag nbt) {}

    /** One block of a template. */
    public record StructureBlockInfo(BlockPos f_74675_, BlockState f_74676_, CompoundTag f_74677_) {}
}
