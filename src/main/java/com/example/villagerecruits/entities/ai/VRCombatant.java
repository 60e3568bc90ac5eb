/*
 * Decides from boolean persistent-data tags whether an entity holds a combat role that may acquire
 * targets. Both the attack-center walk and the target scan check it before acting.
 */
package com.example.villagerecruits.entities.ai;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

/** Persistent-data tags for the mod's combat roles. */
public final class VRCombatant {
    public static final String TAG_ATTACKER = "VR_Attacker";
    public static final String TAG_RAIDER = "VR_ConvoyRaider";
    public static final String TAG_HUNTER = "VR_Hunter";
    public static final String TAG_HUNT_SCOUT = "VR_HunterScout";
    public static final String TAG_BEDDING = "VR_BeddingDown";
    public static final String TAG_COLUMN = "VR_Column";
    public static final String TAG_FIELD_ARMY = "VR_FieldArmy";
    public static final String TAG_VILLAGE_SCOUT = "VR_Scout";
    public static final String TAG_CONVOY = "VR_Convoy";
    public static final String TAG_COURIER = "VR_ConvoyLead";

    private VRCombatant() {}

    /** True if the entity carries a combat role tag that lets it acquire targets. */
    public static boolean acquires(LivingEntity entity) {
        if (entity == null) return false;
        CompoundTag tag = entity.getPersistentData();
        if (tag.m_128471_(TAG_ATTACKER) || tag.m_128471_(TAG_RAIDER)) return true;
        // Convoy members fight, but the convoy lead, marked by the courier tag, does not.
        if (tag.m_128471_(TAG_CONVOY) && !tag.m_128471_(TAG_COURIER)) return true;
        if (tag.m_128471_(TAG_VILLAGE_SCOUT)) return true;
        if (tag.m_128471_(TAG_COLUMN) || tag.m_128471_(TAG_FIELD_ARMY) || tag.m_128471_(TAG_BEDDING)) return true;
        // Hunters acquire targets unless they are also tagged as hunt scouts. An entity with none
        // of these role tags returns false.
        return tag.m_128471_(TAG_HUNTER) && !tag.m_128471_(TAG_HUNT_SCOUT);
    }
}
