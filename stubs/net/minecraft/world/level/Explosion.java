// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.Explosion: an explosion in a level. explode collects the
// blocks whose centre lies within its radius that can break (not air, not of negative hardness such as bedrock; none
// when it keeps blocks) and the entities within twice its radius (not its source), hands both lists to Forge's
// ExplosionEvent.Detonate, which may trim them, then hurts each living entity left by an explosion's damage naming its
// source, falling off with distance (vanilla's formula, each entity taken as fully exposed; no knockback).
// finalizeExplosion then removes the blocks left. No fire, drops, particles or sound.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;

public class Explosion {
    public enum BlockInteraction { KEEP, DESTROY }

    private final Level level;
    private final Entity source;
    private final double x, y, z;
    private final float radius;
    private final BlockInteraction blockInteraction;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, Entity source, double x, double y, double z, float radius, BlockInteraction blockInteraction) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.blockInteraction = blockInteraction;
    }

    /** explode: the blocks and entities it reaches, through Forge's detonate event; the entities left are hurt. */
    public void m_46061_() {
        Vec3 centre = new Vec3(x, y, z);
        if (blockInteraction != BlockInteraction.KEEP) {
            int r = (int) Math.ceil(radius);
            BlockPos at = BlockPos.m_274561_(x, y, z);
            for (BlockPos p : BlockPos.m_121940_(at.m_7918_(-r, -r, -r), at.m_7918_(r, r, r))) {
                BlockState state = level.m_8055_(p);
                if (Vec3.m_82512_(p).m_82554_(centre) <= radius && !state.m_60795_() && state.m_60800_(level, p) >= 0.0F) {
                    toBlow.add(p.m_7949_());
                }
            }
        }
        double reach = radius * 2.0;
        List<Entity> entities = level.m_6249_(source, new AABB(x - reach - 1, y - reach - 1, z - reach - 1,
                x + reach + 1, y + reach + 1, z + reach + 1), e -> true);
        ForgeEventFactory.onExplosionDetonate(level, this, entities, reach);
        for (Entity e : entities) {
            double dist = Math.sqrt(e.m_20238_(centre)) / reach;
            if (!(e instanceof LivingEntity living) || dist > 1.0) continue;
            double impact = 1.0 - dist;
            living.m_6469_(level.m_269111_().m_269093_(this), (float) ((int) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0)));
        }
    }

    /** finalizeExplosion: the blocks left to blow are removed. */
    public void m_46075_(boolean spawnParticles) {
        for (BlockPos p : toBlow) level.m_7471_(p, false);
    }

    /** getToBlow: the blocks it is to remove (Forge's detonate event trims this list). */
    public List<BlockPos> m_46081_() { return toBlow; }

    /** getDirectSourceEntity */
    public Entity m_253049_() { return source; }

    /** getIndirectSourceEntity: who set it off (a living source itself). */
    public LivingEntity m_252906_() { return source instanceof LivingEntity living ? living : null; }
}
