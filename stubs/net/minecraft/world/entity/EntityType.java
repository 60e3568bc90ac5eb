// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.EntityType: the kind of an entity, able to make one.
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Each constant kind is built from a factory and registered under the minecraft namespace as the
 * class loads; lookups by id and description ids then go through the Forge entity registry.
 */
public class EntityType<T extends Entity> {
    /** Makes an entity of a kind in a level. */
    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }

    /** lightning_bolt */
    public static final EntityType<LightningBolt> f_20465_ = vanilla("lightning_bolt", LightningBolt::new, MobCategory.MISC);
    /** villager */
    public static final EntityType<Villager> f_20492_ = vanilla("villager", Villager::new, MobCategory.MISC);
    /** sheep */
    public static final EntityType<Sheep> f_20520_ = vanilla("sheep", Sheep::new, MobCategory.CREATURE);
    /** cow */
    public static final EntityType<Cow> f_20557_ = vanilla("cow", Cow::new, MobCategory.CREATURE);
    /** horse */
    public static final EntityType<net.minecraft.world.entity.animal.horse.Horse> f_20457_ =
            vanilla("horse", net.minecraft.world.entity.animal.horse.Horse::new, MobCategory.CREATURE);
    /** zombie */
    public static final EntityType<net.minecraft.world.entity.monster.Zombie> f_20501_ =
            vanilla("zombie", net.minecraft.world.entity.monster.Zombie::new, MobCategory.MONSTER);
    /** creeper */
    public static final EntityType<net.minecraft.world.entity.monster.Creeper> f_20558_ =
            vanilla("creeper", net.minecraft.world.entity.monster.Creeper::new, MobCategory.MONSTER);
    /** enderman */
    public static final EntityType<net.minecraft.world.entity.monster.EnderMan> f_20566_ =
            vanilla("enderman", net.minecraft.world.entity.monster.EnderMan::new, MobCategory.MONSTER);
    /** arrow */
    public static final EntityType<net.minecraft.world.entity.projectile.Arrow> f_20548_ =
            vanilla("arrow", net.minecraft.world.entity.projectile.Arrow::new, MobCategory.MISC);

    private static <T extends Entity> EntityType<T> vanilla(String name, EntityFactory<T> factory, MobCategory category) {
        EntityType<T> type = new EntityType<>(factory, category, name);
        ForgeRegistries.ENTITY_TYPES.register(new ResourceLocation("minecraft", name), type);
        return type;
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final String id;

    public EntityType(EntityFactory<T> factory, MobCategory category, String id) {
        this.factory = factory;
        this.category = category;
        this.id = id;
    }

    /** create: a new entity of this kind in the level (not yet added to it). */
    public T m_20615_(Level level) {
        // Calls the factory directly, unlike Minecraft, which first returns null when the kind's
        // feature flags are not enabled in the level.
        return factory.m_20721_(this, level);
    }

    /** getKey: the registry id of the kind, or null. */
    public static ResourceLocation m_20613_(EntityType<?> type) { return ForgeRegistries.ENTITY_TYPES.getKey(type); }

    /** byString: the registered kind with that id. */
    public static Optional<EntityType<?>> m_20632_(String id) {
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        if (rl == null) return Optional.empty();
        return Optional.ofNullable(ForgeRegistries.ENTITY_TYPES.getValue(rl));
    }

    /** loadEntityRecursive: makes the entity its "id" names, loads the tag into it and hands it to the function. */
    public static Entity m_20645_(CompoundTag tag, Level level, Function<Entity, Entity> then) {
        EntityType<?> type = m_20632_(tag.m_128461_("id")).orElse(null);
        if (type == null) return null;
        Entity e = type.m_20615_(level);
        if (e == null) return null;
        e.m_20258_(tag);
        // Passengers under the tag are not loaded in this stub, unlike Minecraft, which also makes
        // each one listed under Passengers and sets it riding the entity.
        return then.apply(e);
    }

    /** getDescriptionId: "entity.namespace.path". */
    public String m_20675_() {
        ResourceLocation key = m_20613_(this);
        return key == null ? "entity." + id : "entity." + key.m_135827_() + "." + key.m_135815_();
    }

    /** getCategory */
    public MobCategory m_20674_() { return category; }

    public String toString() { return id; }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        /** of */
        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        /** build */
        public EntityType<T> m_20712_(String id) {
            return new EntityType<>(factory, category, id);
        }
    }
}
