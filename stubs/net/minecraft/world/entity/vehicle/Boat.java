// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.vehicle.Boat: a boat of a wood type that carries riders.
package net.minecraft.world.entity.vehicle;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

public class Boat extends Entity {
    private static final EntityType<Boat> TYPE = new EntityType<>(Boat::new, MobCategory.MISC, "boat");

    private Type type = Type.OAK;

    public Boat(EntityType<? extends Boat> type, Level level) {
        super(type, level);
        setSize(1.375F, 0.5625F);
    }

    public Boat(Level level, double x, double y, double z) {
        this(TYPE, level);
        m_6034_(x, y, z);
        this.f_19854_ = x;
        this.f_19855_ = y;
        this.f_19856_ = z;
    }

    /** setVariant / getVariant */
    public void m_28464_(Type type) { this.type = type; }
    public Type m_28554_() { return type; }

    @Override
    protected void m_7380_(CompoundTag tag) { tag.m_128359_("Type", type.name().toLowerCase(java.util.Locale.ROOT)); }

    @Override
    protected void m_7378_(CompoundTag tag) {
        for (Type t : Type.values()) if (t.name().equalsIgnoreCase(tag.m_128461_("Type"))) type = t;
    }

    public enum Type {
        /**
         * Only OAK exists in this stub, while Minecraft 1.20.1 has further wood types such as
         * SPRUCE and BIRCH.
         */
        OAK
    }
}
