// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement: a grid placement of structures.
// The world is cut into square regions of `spacing` chunks; each region holds one potential start, at a chunk
// picked from the world seed, the region and the salt, at least `separation` chunks short of the region's far edge.
package net.minecraft.world.level.levelgen.structure.placement;

import java.util.Random;

import net.minecraft.world.level.ChunkPos;

public class RandomSpreadStructurePlacement extends StructurePlacement {
    private final int spacing;
    private final int separation;
    private final int salt;

    public RandomSpreadStructurePlacement(int spacing, int separation, int salt) {
        this.spacing = spacing;
        this.separation = separation;
        this.salt = salt;
    }

    /** spacing: the side of a region, in chunks. */
    public int m_205003_() { return spacing; }

    /** The potential start chunk of the region holding chunk (chunkX, chunkZ). */
    public ChunkPos m_227008_(long seed, int chunkX, int chunkZ) {
        int regionX = Math.floorDiv(chunkX, spacing);
        int regionZ = Math.floorDiv(chunkZ, spacing);
        Random random = new Random(seed + regionX * 0x5DEECE66DL + regionZ * 0x27BB2EE687B0B0FDL + salt);
        int range = Math.max(1, spacing - separation);
        int offX = random.nextInt(range);
        int offZ = random.nextInt(range);
        return new ChunkPos(regionX * spacing + offX, regionZ * spacing + offZ);
    }
}
