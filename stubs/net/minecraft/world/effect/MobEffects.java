// Stand-in for Minecraft 1.20.1's net.minecraft.world.effect.MobEffects: the status effects the mod applies or checks.
package net.minecraft.world.effect;

public class MobEffects {
    /** speed */
    public static final MobEffect f_19596_ = new MobEffect("speed");
    /** strength */
    public static final MobEffect f_19600_ = new MobEffect("strength");
    /** regeneration */
    public static final MobEffect f_19605_ = new MobEffect("regeneration");
    /** resistance */
    public static final MobEffect f_19606_ = new MobEffect("resistance");
    /** fire resistance */
    public static final MobEffect f_19607_ = new MobEffect("fire_resistance");
    /** blindness */
    public static final MobEffect f_19610_ = new MobEffect("blindness");
    /** health boost */
    public static final MobEffect f_19616_ = new MobEffect("health_boost");
    /** glowing */
    public static final MobEffect f_19619_ = new MobEffect("glowing");
    /** levitation */
    public static final MobEffect f_19620_ = new MobEffect("levitation");
}
