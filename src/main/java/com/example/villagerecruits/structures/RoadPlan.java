package com.example.villagerecruits.structures;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

/**
 * Un piano stradale pronto da posare: le liste di posizioni che
 * {@link RoadPlacer} svuota, fase per fase, e la callback di fine posa.
 */
public class RoadPlan {

    /** Uno scalino: posizione, verso della salita e se sta sulla carreggiata. */
    public static class Stair {
        public final BlockPos pos;
        public final Direction facing;
        public final boolean carriageway;
        public Stair(BlockPos pos, Direction facing, boolean carriageway) {
            this.pos = pos;
            this.facing = facing;
            this.carriageway = carriageway;
        }
    }

    public ServerLevel level;
    /** Centro del villaggio proprietario; null per un piano anonimo. */
    public BlockPos owner;
    /** Eseguita da RoadPlacer quando l'ultima coda del piano e' vuota. */
    public Runnable onPlaced;

    public final List<BlockPos> flattenBlocks = new ArrayList<>();
    public final List<BlockPos> fillBlocks = new ArrayList<>();
    public final List<BlockPos> clearBlocks = new ArrayList<>();
    public final List<BlockPos> roadBlocks = new ArrayList<>();
    public final List<BlockPos> grassBlocks = new ArrayList<>();
    public final List<BlockPos> treeClearBlocks = new ArrayList<>();
    public final List<BlockPos> sideClearBlocks = new ArrayList<>();
    public final List<BlockPos> plankBlocks = new ArrayList<>();
    public final List<BlockPos> bridgeClearBlocks = new ArrayList<>();
    public final List<BlockPos> strayDeckClearBlocks = new ArrayList<>();
    public final List<BlockPos> fenceDownBlocks = new ArrayList<>();
    public final List<BlockPos> fenceClearBlocks = new ArrayList<>();
    public final List<BlockPos> fenceBlocks = new ArrayList<>();
    public final List<Stair> stairBlocks = new ArrayList<>();
    public final List<BlockPos> stairClearBlocks = new ArrayList<>();

    public RoadPlan(ServerLevel level, BlockPos owner) {
        this.level = level;
        this.owner = owner;
    }

    /** Aggiunge {@code r} alla callback di fine posa (dopo quelle gia' presenti). */
    public void whenPlaced(Runnable r) {
        if (r == null) return;
        Runnable prev = onPlaced;
        onPlaced = prev == null ? r : () -> { prev.run(); r.run(); };
    }

    @Override
    public String toString() {
        return "RoadPlan{owner=" + owner + ", road=" + roadBlocks.size() + ", planks=" + plankBlocks.size()
                + ", stairs=" + stairBlocks.size() + "}";
    }
}
