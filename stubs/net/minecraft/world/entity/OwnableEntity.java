// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.OwnableEntity: an entity that may have an owner.
package net.minecraft.world.entity;

import java.util.UUID;

public interface OwnableEntity {
    /** getOwnerUUID */
    UUID m_21805_();
}
