// Stand-in for the Recruits mod's com.talhanation.recruits.init.ModEntityTypes: the recruit entity kinds as
// registry objects; written from its callers in this project.
package com.talhanation.recruits.init;

import com.talhanation.recruits.entities.BowmanEntity;
import com.talhanation.recruits.entities.CommanderEntity;
import com.talhanation.recruits.entities.CrossBowmanEntity;
import com.talhanation.recruits.entities.HorsemanEntity;
import com.talhanation.recruits.entities.NomadEntity;
import com.talhanation.recruits.entities.RecruitEntity;
import com.talhanation.recruits.entities.RecruitShieldmanEntity;
import com.talhanation.recruits.entities.VillagerNobleEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModEntityTypes {
    public static final String MOD_ID = "recruits";

    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, MOD_ID);

    public static final RegistryObject<EntityType<RecruitEntity>> RECRUIT = ENTITY_TYPES.register("recruit",
            () -> EntityType.Builder.m_20704_(RecruitEntity::new, MobCategory.CREATURE).m_20712_("recruit"));
    public static final RegistryObject<EntityType<RecruitShieldmanEntity>> RECRUIT_SHIELDMAN = ENTITY_TYPES.register("recruit_shieldman",
            () -> EntityType.Builder.m_20704_(RecruitShieldmanEntity::new, MobCategory.CREATURE).m_20712_("recruit_shieldman"));
    public static final RegistryObject<EntityType<BowmanEntity>> BOWMAN = ENTITY_TYPES.register("bowman",
            () -> EntityType.Builder.m_20704_(BowmanEntity::new, MobCategory.CREATURE).m_20712_("bowman"));
    public static final RegistryObject<EntityType<CrossBowmanEntity>> CROSSBOWMAN = ENTITY_TYPES.register("crossbowman",
            () -> EntityType.Builder.m_20704_(CrossBowmanEntity::new, MobCategory.CREATURE).m_20712_("crossbowman"));
    public static final RegistryObject<EntityType<HorsemanEntity>> HORSEMAN = ENTITY_TYPES.register("horseman",
            () -> EntityType.Builder.m_20704_(HorsemanEntity::new, MobCategory.CREATURE).m_20712_("horseman"));
    public static final RegistryObject<EntityType<NomadEntity>> NOMAD = ENTITY_TYPES.register("nomad",
            () -> EntityType.Builder.m_20704_(NomadEntity::new, MobCategory.CREATURE).m_20712_("nomad"));
    public static final RegistryObject<EntityType<CommanderEntity>> PATROL_LEADER = ENTITY_TYPES.register("patrol_leader",
            () -> EntityType.Builder.m_20704_(CommanderEntity::new, MobCategory.CREATURE).m_20712_("patrol_leader"));
    public static final RegistryObject<EntityType<VillagerNobleEntity>> VILLAGER_NOBLE = ENTITY_TYPES.register("villager_noble",
            () -> EntityType.Builder.m_20704_(VillagerNobleEntity::new, MobCategory.CREATURE).m_20712_("villager_noble"));
}
