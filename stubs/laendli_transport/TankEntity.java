// Stand-in for Laendli Transportation's light tank (laendli_transport:tank_light): a hull with health that a
// crewman boards; each tick it moves by its velocity (its driver sets heading and velocity) and carries its
// riders along; with nobody aboard it rolls to a stop. Persistent data is the entity's own.
package laendli_transport;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class TankEntity extends LivingEntity {
    public TankEntity(EntityType<? extends TankEntity> type, Level level) {
        super(type, level);
        setSize(3.0F, 2.0F);
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // Nobody at the controls: it slows to a stop.
        if (m_20197_().isEmpty()) m_20256_(m_20184_().m_82490_(0.5));
    }
}
