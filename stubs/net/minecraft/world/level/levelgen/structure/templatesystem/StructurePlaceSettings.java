// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings:
// how a structure template is placed (rotation and flags).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

public class StructurePlaceSettings {
    private Rotation rotation = Rotation.NONE;
    /**
     * The mirror is fixed at NONE with no setter, where Minecraft's settings let it be changed.
     */
    private final Mirror mirror = Mirror.NONE;
    private boolean ignoreEntities;
    private boolean flag74405;
    private boolean flag163782;
    private boolean flag74402;

    public StructurePlaceSettings m_74379_(Rotation rotation) {
        this.rotation = rotation;
        return this;
    }

    public StructurePlaceSettings m_74392_(boolean ignoreEntities) {
        this.ignoreEntities = ignoreEntities;
        return this;
    }

    public StructurePlaceSettings m_74405_(boolean v) {
        this.flag74405 = v;
        return this;
    }

    public StructurePlaceSettings m_163782_(boolean v) {
        this.flag163782 = v;
        return this;
    }

    public StructurePlaceSettings m_74402_(boolean v) {
        this.flag74402 = v;
        return this;
    }

    public Rotation rotation() { return rotation; }

    public boolean ignoresEntities() { return ignoreEntities; }

    public Mirror mirror() { return mirror; }

    /** The palette to place: the first one (templates here carry one). */
    public StructureTemplate.Palette m_74387_(List<StructureTemplate.Palette> palettes, BlockPos pos) {
        // This always returns the first palette and ignores the position, where Minecraft picks
        // one at random seeded from the position.
        if (palettes.isEmpty()) throw new IllegalStateException("No palettes");
        return palettes.get(0);
    }
}
