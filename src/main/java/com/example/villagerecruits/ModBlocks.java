/*
 * Declares the mod's blocks in one deferred register: two spawner blocks that carry ticking block
 * entities, a one-shot villager spawner, marker blocks for landing pads, launch points and
 * merchant posts, and a placement listener. The spawner blocks and ModBlockEntities refer to each
 * other only through suppliers, so neither side resolves the other until both registers are
 * filled. Merchant posts keep MerchantPosts in step through the two overrides on their block. Pads
 * and launch markers are recorded by the Placement event handlers, which write to LandingPads and
 * LaunchPoints.
 */
package com.example.villagerecruits;

import com.example.villagerecruits.blocks.SkySpawnerBlockEntity;
import com.example.villagerecruits.blocks.TowerSpawnerBlockEntity;
import com.example.villagerecruits.economy.merchant.MerchantPosts;
import com.example.villagerecruits.sky.LandingPads;
import com.example.villagerecruits.sky.LaunchPoints;

import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** The mod's blocks. */
public class ModBlocks {
    /**
     * Every block below is added through this register, so it must be attached to the mod event
     * bus before registration runs.
     */
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, VillageRecruitsMod.MODID);

    /** Raises a village tower where it stands, on the server, once. */
    public static final RegistryObject<Block> TOWER_SPAWNER = BLOCKS.register("tower_spawner",
            () -> new SpawnerBlock<>(TowerSpawnerBlockEntity::new,
                    ModBlockEntities.TOWER_SPAWNER::get, TowerSpawnerBlockEntity::onTick));

    /** Raises a sky village where it stands, on the server, once. */
    public static final RegistryObject<Block> SKY_SPAWNER = BLOCKS.register("sky_spawner",
            () -> new SpawnerBlock<>(SkySpawnerBlockEntity::new,
                    ModBlockEntities.SKY_SPAWNER::get, SkySpawnerBlockEntity::onTick));

    /** Puts a villager where it stands, on the server, once, and removes its own block. */
    public static final RegistryObject<Block> BASIC_VILLAGER_SPAWNER = BLOCKS.register("basic_villager_spawner",
            () -> new Block(BlockBehaviour.Properties.m_284310_()) {
                @Override
                public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
                    // Only a ServerLevel gets a villager, so on the client the block stays as it
                    // is.
                    if (!(level instanceof ServerLevel server)) return;
                    Villager v = EntityType.f_20492_.m_20615_(server);
                    // This call comes before the null check below, so it runs even when no
                    // villager could be created.
                    level.m_7471_(pos, false);
                    if (v == null) return;
                    // Adding 0.5 to the first and third coordinates puts the villager in the
                    // middle of the column; a block at (10, 64, -3) gives 10.5, 64, -2.5.
                    v.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
                    // The Forge finalize-spawn hook is fired with MobSpawnType.SPAWNER before the
                    // villager is added, so listeners can adjust it while it is not yet in the
                    // level.
                    ForgeEventFactory.onFinalizeSpawn(v, server, server.m_6436_(pos), MobSpawnType.SPAWNER, null, null);
                    server.m_7967_(v);
                }
            });

    /** Landing pads and merchant posts are invisible and walk-through. */
    public static final RegistryObject<Block> LARGE_LANDING_PAD = BLOCKS.register("large_landing_pad",
            () -> new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_60955_()));

    /**
     * Shares the large pad's properties; which size a pad is only matters when Placement registers
     * it.
     */
    public static final RegistryObject<Block> LANDING_PAD = BLOCKS.register("landing_pad",
            () -> new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_60955_()));

    /**
     * Unlike the pads, this marker is built without the m_60910_ property.
     */
    public static final RegistryObject<Block> LAUNCH_MARKER = BLOCKS.register("launch_marker",
            () -> new Block(BlockBehaviour.Properties.m_284310_().m_60955_()));

    /** A post set in the world (by hand or with a building) is known to MerchantPosts until it is removed. */
    public static final RegistryObject<Block> MERCHANT_POST = BLOCKS.register("merchant_post",
            () -> new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_60955_()) {
                @Override
                public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
                    // The post is recorded by position alone, whichever level it stands in.
                    MerchantPosts.register(pos);
                }

                @Override
                public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState now, boolean moved) {
                    // Pairs with the register call above, so a removed post no longer appears in
                    // MerchantPosts.
                    MerchantPosts.forget(pos);
                }
            });

    /**
     * A pad or launch marker laid by a player registers its record (a pad needs its headroom, else
     * it is refused); a pad he breaks is forgotten. A broken launch marker keeps its heading.
     */
    @Mod.EventBusSubscriber(modid = VillageRecruitsMod.MODID)
    public static final class Placement {
        /**
         * Lowest priority runs this after handlers of higher priority for the same event.
         */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public static void onPlaced(BlockEvent.EntityPlaceEvent event) {
            // Placements with no entity, and those in a non-server level, are neither recorded nor
            // refused.
            if (!(event.getLevel() instanceof ServerLevel level) || event.getEntity() == null) return;
            Block b = event.getPlacedBlock().m_60734_();
            // A launch marker does not return here; it falls to the next check, which returns
            // because it is not a pad.
            if (b == LAUNCH_MARKER.get()) LaunchPoints.register(event.getPos(), event.getEntity().m_146908_());
            if (b != LANDING_PAD.get() && b != LARGE_LANDING_PAD.get()) return;
            // A pad is only recorded when clearAbove reports room; the boolean tells the registry
            // whether it is the large kind.
            if (LandingPads.clearAbove(level, event.getPos())) {
                LandingPads.register(event.getPos(), b == LARGE_LANDING_PAD.get());
                return;
            }
            // Cancelling the event refuses the placement, and the placing entity is told why.
            event.setCanceled(true);
            event.getEntity().m_213846_(Component.m_237113_("\u00a7cLanding pad refused: the sky over its 3x3 is not clear."));
        }

        @SubscribeEvent(priority = EventPriority.LOWEST)
        public static void onBroken(BlockEvent.BreakEvent event) {
            // Unlike placement, this does not require a breaking entity, only a server level.
            Block b = event.getState().m_60734_();
            if ((b == LANDING_PAD.get() || b == LARGE_LANDING_PAD.get()) && event.getLevel() instanceof ServerLevel level) {
                // Only pad kinds are cleared here; nothing handles a broken launch marker, so its
                // LaunchPoints record stays.
                LandingPads.clearNear(level, event.getPos(), 0);
            }
        }
    }

    /** A block carrying a spawner block entity that ticks on the server until its job is done. */
    static final class SpawnerBlock<T extends BlockEntity> extends BaseEntityBlock {
        /**
         * Matches the shape of the static onTick methods the spawner block entities supply, so
         * they can be passed as method references.
         */
        interface Tick<T> {
            void run(Level level, BlockPos pos, BlockState state, T be);
        }

        /**
         * Makes the block entity for a position and state; called once per placed block.
         */
        private final BiFunction<BlockPos, BlockState, T> factory;
        /**
         * Held as a supplier because the block entity type is registered after this block exists
         * and is only read when a ticker is requested.
         */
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
            // Returned so the block is drawn with its model rather than the default of the base
            // entity block.
            return RenderShape.MODEL;
        }

        @Override
        public <E extends BlockEntity> BlockEntityTicker<E> m_142354_(Level level, BlockState state, BlockEntityType<E> beType) {
            // No ticker is handed out while the level's f_46443_ flag is set.
            if (level.f_46443_) return null;
            // The requested type, this block's own type and the tick adapter go to the inherited
            // m_152132_, which supplies the ticker for this block entity.
            return m_152132_(beType, type.get(), tick::run);
        }
    }
}
