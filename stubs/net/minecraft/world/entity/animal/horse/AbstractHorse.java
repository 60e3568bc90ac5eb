// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.animal.horse.AbstractHorse: a horse-like mount that may
// be tamed by an owner.
package net.minecraft.world.entity.animal.horse;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public abstract class AbstractHorse extends Animal implements OwnableEntity {
    private UUID owner;

    public AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) {
        super(type, level);
    }

    @Override
    public UUID m_21805_() { return owner; }

    /** setOwnerUUID */
    public void m_30586_(UUID owner) { this.owner = owner; }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (owner != null) tag.m_128362_("Owner", owner);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A tag without a UUID Owner clears the owner here; Minecraft also converts a legacy
        // name-string Owner.
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
    }
}
