// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.projectile.Arrow: an arrow shot by its owner. It flies by
// its motion (gravity 0.05, drag 0.99 a tick), hurts the first living entity in its way other than its owner for its
// speed times its base damage, and stops where it meets a block, lying there.
package net.minecraft.world.entity.projectile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Arrow extends AbstractArrow {
    private Entity owner;
    private double baseDamage = 2.0;
    private boolean inGround;

    public Arrow(EntityType<? extends Arrow> type, Level level) {
        super(type, level);
    }

    /** An arrow leaving the shooter's eyes. */
    public Arrow(Level level, LivingEntity shooter) {
        this(EntityType.f_20548_, level);
        this.owner = shooter;
        Vec3 eyes = shooter.m_146892_();
        m_6034_(eyes.f_82479_, eyes.f_82480_ - 0.1, eyes.f_82481_);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (inGround || !(m_9236_() instanceof ServerLevel level)) return;
        Vec3 motion = m_20184_();
        double len = Math.sqrt(motion.m_82556_());
        int steps = Math.max(1, (int) Math.ceil(len / 0.25));
        for (int i = 0; i < steps; i++) {
            Vec3 at = m_20182_().m_82549_(motion.m_82490_(1.0 / steps));
            m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            if (level.m_8055_(m_20183_()).m_60838_(level, m_20183_())) {
                inGround = true;
                m_20256_(Vec3.f_82478_);
                return;
            }
            AABB box = new AABB(at.f_82479_ - 0.25, at.f_82480_ - 0.25, at.f_82481_ - 0.25, at.f_82479_ + 0.25, at.f_82480_ + 0.25, at.f_82481_ + 0.25);
            for (LivingEntity hit : level.m_6443_(LivingEntity.class, box, e -> e != owner && e.m_6084_())) {
                hit.m_6469_(new DamageSource(DamageTypes.ARROW, this, owner), (float) Math.ceil(len * baseDamage));
                m_146870_();
                return;
            }
        }
        m_20256_(new Vec3(motion.f_82479_ * 0.99, motion.f_82480_ * 0.99 - 0.05, motion.f_82481_ * 0.99));
    }
}
