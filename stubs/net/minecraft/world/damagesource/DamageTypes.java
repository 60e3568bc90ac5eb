// Stand-in for Minecraft 1.20.1's net.minecraft.world.damagesource.DamageTypes: the keys of the damage types the mod
// and the stand-ins use.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DamageTypes {
    private static final ResourceKey<Registry<DamageType>> REGISTRY = ResourceKey.m_135788_(new ResourceLocation("damage_type"));

    /** bad respawn point (a bed or anchor blowing up) */
    public static final ResourceKey<DamageType> f_268650_ = key("bad_respawn_point");
    /** explosion */
    public static final ResourceKey<DamageType> f_268565_ = key("explosion");
    /** player explosion (an explosion someone set off) */
    public static final ResourceKey<DamageType> f_268448_ = key("player_explosion");
    /** starve */
    public static final ResourceKey<DamageType> STARVE = key("starve");
    /** mob attack */
    public static final ResourceKey<DamageType> MOB_ATTACK = key("mob_attack");
    /** player attack */
    public static final ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack");
    /** generic kill (the kill command) */
    public static final ResourceKey<DamageType> GENERIC_KILL = key("generic_kill");
    /** in wall (suffocation) */
    public static final ResourceKey<DamageType> f_268612_ = key("in_wall");
    /** arrow */
    public static final ResourceKey<DamageType> ARROW = key("arrow");
    /** fall */
    public static final ResourceKey<DamageType> FALL = key("fall");

    private static ResourceKey<DamageType> key(String name) { return ResourceKey.m_135785_(REGISTRY, new ResourceLocation(name)); }
}
