package com.example.villagerecruits.armory;

import com.example.villagerecruits.faction.VillageFaction;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * The live bodies a faction's armory governs: its enrolled recruits that are
 * loaded in the level and alive.
 */
public final class ArmoryRoster {
    private ArmoryRoster() {}

    public static List<AbstractRecruitEntity> live(ServerLevel level, VillageFaction faction) {
        List<AbstractRecruitEntity> out = new ArrayList<>();
        if (level == null || faction == null) return out;
        for (UUID id : new ArrayList<>(faction.recruits)) {
            Entity e = level.m_8791_(id);
            if (e instanceof AbstractRecruitEntity recruit && recruit.m_6084_()) out.add(recruit);
        }
        return out;
    }
}
