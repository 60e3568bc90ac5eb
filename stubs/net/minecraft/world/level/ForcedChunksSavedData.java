// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.ForcedChunksSavedData: the chunks a level keeps forced
// loaded, saved under "Forced" as packed chunk keys.
package net.minecraft.world.level;

import java.util.UUID;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.common.world.ForgeChunkManager;

public class ForcedChunksSavedData extends SavedData {
    private final LongSet chunks = new LongOpenHashSet();
    private final ForgeChunkManager.TicketTracker<BlockPos> blockForcedChunks = new ForgeChunkManager.TicketTracker<>();
    private final ForgeChunkManager.TicketTracker<UUID> entityForcedChunks = new ForgeChunkManager.TicketTracker<>();

    /**
     * Only the "Forced" chunk keys are loaded here and saved below, while Forge's version also
     * saves and restores the block and entity ticket trackers in this tag.
     */
    public static ForcedChunksSavedData m_151483_(CompoundTag tag) {
        ForcedChunksSavedData d = new ForcedChunksSavedData();
        for (long l : tag.m_128467_("Forced")) d.chunks.add(l);
        return d;
    }

    public LongSet m_46116_() { return chunks; }

    /** Forge's tickets held by blocks / by entities. */
    public ForgeChunkManager.TicketTracker<BlockPos> getBlockForcedChunks() { return blockForcedChunks; }

    public ForgeChunkManager.TicketTracker<UUID> getEntityForcedChunks() { return entityForcedChunks; }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128388_("Forced", chunks.toLongArray());
        return tag;
    }
}
