// Stand-in for an Immersive Aircraft vehicle (every airframe the mod registers): a craft with health and its
// size, no gravity, that each tick moves by its velocity (set by whoever flies it) and carries its riders;
// unpiloted it slows to a stop.
// With the Recruits compat loaded (immersiveaircraftscompat) a recruit pilot flies it at what he targets.
package immersive_aircraft;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;

public class AircraftEntity extends LivingEntity {
    /** The compat's cruise speed toward a pilot's target, in blocks a tick. */
    private static final double ATTACK_SPEED = 0.4;

    public AircraftEntity(EntityType<? extends AircraftEntity> type, Level level, float width, float height) {
        super(type, level);
        setSize(width, height);
        m_20242_(true);
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (m_146895_() instanceof Mob pilot && pilot.m_5448_() != null && pilot.m_5448_().m_6084_()
                && ModList.get().isLoaded("immersiveaircraftscompat")) {
            Vec3 to = pilot.m_5448_().m_20182_().m_82546_(m_20182_());
            double len = Math.sqrt(to.f_82479_ * to.f_82479_ + to.f_82480_ * to.f_82480_ + to.f_82481_ * to.f_82481_);
            if (len > 1.0) {
                m_20256_(to.m_82490_(ATTACK_SPEED / len));
                m_146922_((float) Math.toDegrees(Math.atan2(-to.f_82479_, to.f_82481_)));
            }
        }
        // Nobody at the controls: it slows to a stop.
        if (m_20197_().isEmpty()) m_20256_(m_20184_().m_82490_(0.9));
    }
}
