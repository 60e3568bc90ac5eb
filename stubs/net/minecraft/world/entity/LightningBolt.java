// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.LightningBolt: a lightning strike (a visual one only
// shows); it goes away after a few ticks.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class LightningBolt extends Entity {
    private boolean visualOnly;
    private int life = 2;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    /** moveTo a point */
    public void m_20219_(Vec3 pos) { m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, m_146908_(), m_146909_()); }

    /** setVisualOnly */
    public void m_20874_(boolean visualOnly) { this.visualOnly = visualOnly; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (--life < 0) m_146870_();
    }
}
