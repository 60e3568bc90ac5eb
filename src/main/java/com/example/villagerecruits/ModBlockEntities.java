/*
 * Registers the block entity types for the tower and sky spawners under the mod's id, each built
 * from its block entity constructor and the matching spawner block from ModBlocks.
 */
package com.example.villagerecruits;

import com.example.villagerecruits.blocks.SkySpawnerBlockEntity;
import com.example.villagerecruits.blocks.TowerSpawnerBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** The mod's block entities: the tower and sky-village spawners. */
public class ModBlockEntities {
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, VillageRecruitsMod.MODID);

    /**
     * The block is fetched inside the supplier, so ModBlocks.TOWER_SPAWNER must already be
     * registered when this type is built.
     */
    public static final RegistryObject<BlockEntityType<TowerSpawnerBlockEntity>> TOWER_SPAWNER =
            BLOCK_ENTITIES.register("tower_spawner", () -> BlockEntityType.Builder
                    .m_155273_(TowerSpawnerBlockEntity::new, ModBlocks.TOWER_SPAWNER.get()).m_58966_(null));

    /**
     * Same pattern as TOWER_SPAWNER, pairing SkySpawnerBlockEntity with ModBlocks.SKY_SPAWNER.
     */
    public static final RegistryObject<BlockEntityType<SkySpawnerBlockEntity>> SKY_SPAWNER =
            BLOCK_ENTITIES.register("sky_spawner", () -> BlockEntityType.Builder
                    .m_155273_(SkySpawnerBlockEntity::new, ModBlocks.SKY_SPAWNER.get()).m_58966_(null));
}
