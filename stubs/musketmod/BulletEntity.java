// Stand-in for Musket Mod's bullet entity (musketmod:bullet): a ball that flies straight by its motion and hurts the
// first living entity in its way for the damage it was fired with; it is gone when it meets a block or after 100 ticks.
package musketmod;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class BulletEntity extends Entity {
    public Entity shooter;
    public float damage = 16.0F;
    private int age;

    public BulletEntity(EntityType<? extends BulletEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!(m_9236_() instanceof ServerLevel level)) return;
        if (++age > 100) { m_146870_(); return; }
        Vec3 motion = m_20184_();
        int steps = Math.max(1, (int) Math.ceil(Math.sqrt(motion.m_82556_()) / 0.25));
        for (int i = 0; i < steps && m_6084_(); i++) {
            Vec3 at = m_20182_().m_82549_(motion.m_82490_(1.0 / steps));
            m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            if (level.m_8055_(m_20183_()).m_60838_(level, m_20183_())) { m_146870_(); return; }
            AABB box = new AABB(at.f_82479_ - 0.3, at.f_82480_ - 0.3, at.f_82481_ - 0.3, at.f_82479_ + 0.3, at.f_82480_ + 0.3, at.f_82481_ + 0.3);
            for (LivingEntity hit : level.m_6443_(LivingEntity.class, box, e -> e != shooter && e.m_6084_())) {
                hit.m_6469_(level.m_269111_().m_269333_(shooter instanceof LivingEntity l ? l : hit), damage);
                m_146870_();
                return;
            }
        }
    }
}
