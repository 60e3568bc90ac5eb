// Stand-in for the Workers mod's com.talhanation.workers.init.ModEntityTypes: the worker and work-area entity kinds as
// registry objects; written from its callers in this project.
package com.talhanation.workers.init;

import com.talhanation.workers.entities.AnimalFarmerEntity;
import com.talhanation.workers.entities.BuilderEntity;
import com.talhanation.workers.entities.CookEntity;
import com.talhanation.workers.entities.FarmerEntity;
import com.talhanation.workers.entities.FishermanEntity;
import com.talhanation.workers.entities.LumberjackEntity;
import com.talhanation.workers.entities.MerchantEntity;
import com.talhanation.workers.entities.MinerEntity;
import com.talhanation.workers.entities.workarea.AnimalPenArea;
import com.talhanation.workers.entities.workarea.BuildArea;
import com.talhanation.workers.entities.workarea.CropArea;
import com.talhanation.workers.entities.workarea.FishingArea;
import com.talhanation.workers.entities.workarea.KitchenArea;
import com.talhanation.workers.entities.workarea.LumberArea;
import com.talhanation.workers.entities.workarea.MiningArea;
import com.talhanation.workers.entities.workarea.StorageArea;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModEntityTypes {
    public static final String MOD_ID = "workers";

    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, MOD_ID);

    public static final RegistryObject<EntityType<BuilderEntity>> BUILDER = ENTITY_TYPES.register("builder",
            () -> EntityType.Builder.m_20704_(BuilderEntity::new, MobCategory.CREATURE).m_20712_("builder"));
    public static final RegistryObject<EntityType<MerchantEntity>> MERCHANT = ENTITY_TYPES.register("merchant",
            () -> EntityType.Builder.m_20704_(MerchantEntity::new, MobCategory.CREATURE).m_20712_("merchant"));
    public static final RegistryObject<EntityType<FishermanEntity>> FISHERMAN = ENTITY_TYPES.register("fisherman",
            () -> EntityType.Builder.m_20704_(FishermanEntity::new, MobCategory.CREATURE).m_20712_("fisherman"));
    public static final RegistryObject<EntityType<MinerEntity>> MINER = ENTITY_TYPES.register("miner",
            () -> EntityType.Builder.m_20704_(MinerEntity::new, MobCategory.CREATURE).m_20712_("miner"));
    public static final RegistryObject<EntityType<LumberjackEntity>> LUMBERJACK = ENTITY_TYPES.register("lumberjack",
            () -> EntityType.Builder.m_20704_(LumberjackEntity::new, MobCategory.CREATURE).m_20712_("lumberjack"));
    public static final RegistryObject<EntityType<FarmerEntity>> FARMER = ENTITY_TYPES.register("farmer",
            () -> EntityType.Builder.m_20704_(FarmerEntity::new, MobCategory.CREATURE).m_20712_("farmer"));
    public static final RegistryObject<EntityType<CookEntity>> COOK = ENTITY_TYPES.register("cook",
            () -> EntityType.Builder.m_20704_(CookEntity::new, MobCategory.CREATURE).m_20712_("cook"));
    public static final RegistryObject<EntityType<AnimalFarmerEntity>> ANIMAL_FARMER = ENTITY_TYPES.register("animal_farmer",
            () -> EntityType.Builder.m_20704_(AnimalFarmerEntity::new, MobCategory.CREATURE).m_20712_("animal_farmer"));
    public static final RegistryObject<EntityType<BuildArea>> BUILDAREA = ENTITY_TYPES.register("buildarea",
            () -> EntityType.Builder.m_20704_(BuildArea::new, MobCategory.MISC).m_20712_("buildarea"));
    public static final RegistryObject<EntityType<CropArea>> CROPAREA = ENTITY_TYPES.register("croparea",
            () -> EntityType.Builder.m_20704_(CropArea::new, MobCategory.MISC).m_20712_("croparea"));
    public static final RegistryObject<EntityType<FishingArea>> FISHINGAREA = ENTITY_TYPES.register("fishingarea",
            () -> EntityType.Builder.m_20704_(FishingArea::new, MobCategory.MISC).m_20712_("fishingarea"));
    public static final RegistryObject<EntityType<LumberArea>> LUMBERAREA = ENTITY_TYPES.register("lumberarea",
            () -> EntityType.Builder.m_20704_(LumberArea::new, MobCategory.MISC).m_20712_("lumberarea"));
    public static final RegistryObject<EntityType<MiningArea>> MININGAREA = ENTITY_TYPES.register("miningarea",
            () -> EntityType.Builder.m_20704_(MiningArea::new, MobCategory.MISC).m_20712_("miningarea"));
    public static final RegistryObject<EntityType<StorageArea>> STORAGEAREA = ENTITY_TYPES.register("storagearea",
            () -> EntityType.Builder.m_20704_(StorageArea::new, MobCategory.MISC).m_20712_("storagearea"));
    public static final RegistryObject<EntityType<KitchenArea>> KITCHEN_AREA = ENTITY_TYPES.register("kitchen_area",
            () -> EntityType.Builder.m_20704_(KitchenArea::new, MobCategory.MISC).m_20712_("kitchen_area"));
    public static final RegistryObject<EntityType<AnimalPenArea>> ANIMAL_PEN_AREA = ENTITY_TYPES.register("animal_pen_area",
            () -> EntityType.Builder.m_20704_(AnimalPenArea::new, MobCategory.MISC).m_20712_("animal_pen_area"));
}
