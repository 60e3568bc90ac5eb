// Stand-in for Minecraft 1.20.1's net.minecraft.world.damagesource.DamageSource: what caused damage: its type and the
// entities behind it (the one that dealt it directly and the one responsible).
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final ResourceKey<DamageType> type;
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(ResourceKey<DamageType> type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public DamageSource(ResourceKey<DamageType> type, Entity entity) {
        this(type, entity, entity);
    }

    public DamageSource(ResourceKey<DamageType> type) {
        this(type, null, null);
    }

    /** is: whether this damage is of that type. */
    public boolean m_276093_(ResourceKey<DamageType> key) { return type.equals(key); }

    /** getEntity: the entity responsible. */
    public Entity m_7639_() { return causingEntity; }

    /** getEntity (the caller's Mojang name for m_7639_) */
    public Entity getEntity() { return causingEntity; }

    /** getDirectEntity: the entity that dealt the damage. */
    public Entity m_7640_() { return directEntity; }

    /** getMsgId */
    public String m_19385_() { return type.m_135782_().m_135815_(); }

    @Override
    public String toString() { return "DamageSource (" + m_19385_() + ")"; }
}
