package com.example.villagerecruits.armory;

import com.example.villagerecruits.npcgroups.EliteRecruitManager;
import com.example.villagerecruits.npcgroups.VillageCommanderManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.CommanderEntity;

import net.minecraft.server.level.ServerLevel;

/**
 * The ranks a faction's armory authors loadouts for, strongest first:
 * the village leader, commanders, elites and ordinary soldiers.
 *
 * {@link #of} reads a live recruit's rank in that order.
 */
public enum TroopClass {
    LEADER("Leader"),
    COMMANDER("Commander"),
    ELITE("Elite"),
    SOLDIER("Soldier");

    public final String display;

    TroopClass(String display) { this.display = display; }

    /** The ranks in priority order (strongest first), as the armory lists them. */
    public static TroopClass[] byPriority() {
        return new TroopClass[]{LEADER, COMMANDER, ELITE, SOLDIER};
    }

    /** The rank of a live recruit: group leader, commander, elite, else soldier. */
    public static TroopClass of(ServerLevel level, AbstractRecruitEntity recruit) {
        if (recruit == null) return SOLDIER;
        if (level != null && VillageNPCGroupManager.isLeader(level, recruit)) return LEADER;
        if (recruit instanceof CommanderEntity || VillageCommanderManager.isCommander(recruit)) return COMMANDER;
        if (EliteRecruitManager.isElite(recruit)) return ELITE;
        return SOLDIER;
    }

    public static TroopClass byName(String s) {
        if (s == null) return null;
        for (TroopClass c : values())
            if (c.name().equalsIgnoreCase(s.trim())) return c;
        return null;
    }
}
