// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.entity.BlockEntityType: a kind of block entity, with
// the factory that makes one and the blocks it belongs to.
package net.minecraft.world.level.block.entity;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityType<T extends BlockEntity> {
    private static final Map<BlockEntityType<?>, ResourceLocation> KEYS = new ConcurrentHashMap<>();

    /** banner */
    public static final BlockEntityType<BlockEntity> f_58935_ = register("banner", null);
    /** chest */
    public static final BlockEntityType<ChestBlockEntity> f_58918_ = register("chest", ChestBlockEntity::new);

    private final BlockEntitySupplier<? extends T> factory;
    private final Set<Block> validBlocks;

    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
        this.factory = factory;
        this.validBlocks = validBlocks;
    }

    private static <T extends BlockEntity> BlockEntityType<T> register(String name, BlockEntitySupplier<T> factory) {
        BlockEntityType<T> type = new BlockEntityType<>(factory, Set.of());
        KEYS.put(type, new ResourceLocation(name));
        return type;
    }

    /** The id the type is registered under, or null. */
    public static ResourceLocation m_58954_(BlockEntityType<?> type) { return KEYS.get(type); }

    /** Records the id a type is registered under (done when a registry registers it). */
    public static void setKey(BlockEntityType<?> type, ResourceLocation id) { KEYS.put(type, id); }

    public T create(BlockPos pos, BlockState state) { return factory == null ? null : factory.create(pos, state); }

    public boolean isValid(BlockState state) { return validBlocks.contains(state.m_60734_()); }

    /** Builds a block entity type from its factory and blocks. */
    public static final class Builder<T extends BlockEntity> {
        private final BlockEntitySupplier<? extends T> factory;
        private final Set<Block> blocks;

        private Builder(BlockEntitySupplier<? extends T> factory, Set<Block> blocks) {
            this.factory = factory;
            this.blocks = blocks;
        }

        public static <T extends BlockEntity> Builder<T> m_155273_(BlockEntitySupplier<? extends T> factory, Block... blocks) {
            return new Builder<>(factory, Set.of(blocks));
        }

        /** The type (the data-fixer type argument is not used here). */
        public BlockEntityType<T> m_58966_(Object dataType) { return new BlockEntityType<>(factory, blocks); }
    }

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }
}
