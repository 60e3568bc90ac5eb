package com.example.villagerecruits;

import com.example.villagerecruits.blocks.SkySpawnerBlockEntity;
import com.example.villagerecruits.blocks.TowerSpawnerBlockEntity;

import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** The mod's blocks. */
public class ModBlocks {
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, VillageRecruitsMod.MODID);

    /** Raises a village tower where it stands, on the server, once. */
    public static final RegistryObject<Block> TOWER_SPAWNER = BLOCKS.register("tower_spawner",
            () -> new SpawnerBlock<>(TowerSpawnerBlockEntity::new,
                    ModBlockEntities.TOWER_SPAWNER::get, TowerSpawnerBlockEntity::onTick));

    /** Raises a sky village where it stands, on the server, once. */
    public static final RegistryObject<Block> SKY_SPAWNER = BLOCKS.register("sky_spawner",
            () -> new SpawnerBlock<>(SkySpawnerBlockEntity::new,
                    ModBlockEntities.SKY_SPAWNER::get, SkySpawnerBlockEntity::onTick));

    public static final RegistryObject<Block> BASIC_VILLAGER_SPAWNER = BLOCKS.register("basic_villager_spawner",
            () -> new Block(BlockBehaviour.Properties.m_284310_()));

    /** Landing pads and merchant posts are invisible and walk-through. */
    public static final RegistryObject<Block> LARGE_LANDING_PAD = BLOCKS.register("large_landing_pad",
            () -> new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_60955_()));

    public static final RegistryObject<Block> LANDING_PAD = BLOCKS.register("landing_pad",
            () -> new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_60955_()));

    public static final RegistryObject<Block> LAUNCH_MARKER = BLOCKS.register("launch_marker",
            () -> new Block(BlockBehaviour.Properties.m_284310_().m_60955_()));

    public static final RegistryObject<Block> MERCHANT_POST = BLOCKS.register("merchant_post",
            () -> new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_60955_()));

    /** A block carrying a spawner block entity that ticks on the server until its job is done. */
    static final class SpawnerBlock<T extends BlockEntity> extends BaseEntityBlock {
        interface Tick<T> {
            void run(Level level, BlockPos pos, BlockState state, T be);
        }

        private final BiFunction<BlockPos, BlockState, T> factory;
        private final Supplier<BlockEntityType<T>> type;
        private final Tick<T> tick;

        SpawnerBlock(BiFunction<BlockPos, BlockState, T> factory, Supplier<BlockEntityType<T>> type, Tick<T> tick) {
            super(BlockBehaviour.Properties.m_284310_());
            this.factory = factory;
            this.type = type;
            this.tick = tick;
        }

        @Override
        public BlockEntity m_142194_(BlockPos pos, BlockState state) {
            return factory.apply(pos, state);
        }

        @Override
        public RenderShape m_7514_(BlockState state) {
            return RenderShape.MODEL;
        }

        @Override
        public <E extends BlockEntity> BlockEntityTicker<E> m_142354_(Level level, BlockState state, BlockEntityType<E> beType) {
            if (level.f_46443_) return null;
            return m_152132_(beType, type.get(), tick::run);
        }
    }
}
