// Stand-in for Forge's net.minecraftforge.event.entity.EntityMobGriefingEvent: asks whether an entity
// may grief; DENY/ALLOW override the mobGriefing rule, DEFAULT keeps it.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.Event;

@Event.HasResult
public class EntityMobGriefingEvent extends EntityEvent {
    public EntityMobGriefingEvent(Entity entity) {
        super(entity);
    }
}
