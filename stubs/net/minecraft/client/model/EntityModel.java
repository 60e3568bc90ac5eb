// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.EntityModel: the model an entity is drawn with
// (nothing is drawn here).
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;

public abstract class EntityModel<T extends Entity> {
}
