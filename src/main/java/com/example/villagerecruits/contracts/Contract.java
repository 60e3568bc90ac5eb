package com.example.villagerecruits.contracts;

import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.scores.PlayerTeam;

/** One contract on a village's board or in a player's hands. */
public final class Contract {

    public UUID id = UUID.randomUUID();
    public ContractType type;
    /** The faction offering the contract, and the centre whose board holds it. */
    public String factionId;
    public long centerKey;
    /** BOUNTY: the faction whose soldiers are wanted. */
    public String targetFactionId;
    /** HUNT: the player wanted. */
    public UUID targetPlayer;
    public int required = 1;
    public int progress;
    public int rewardEmeralds;
    public int rewardRep;
    /** Game time the offer (on the board) or the job (accepted) lapses; 0 = never. */
    public long expiresAt;

    public boolean isComplete() {
        return progress >= required;
    }

    /** A faction's name for chat: its team's display name, else its id. */
    public static String factionDisplay(ServerLevel level, String factionId) {
        if (factionId == null) return "?";
        VillageFaction f = VillageFactionManager.getFaction(factionId);
        if (f != null && f.specialName != null) return f.specialName;
        PlayerTeam team = level == null ? null : level.m_6188_().m_83489_(factionId);
        return team != null ? team.m_83364_().getString() : factionId;
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128362_("Id", id);
        t.m_128359_("Type", type.name());
        if (factionId != null) t.m_128359_("Faction", factionId);
        t.m_128356_("Center", centerKey);
        if (targetFactionId != null) t.m_128359_("TargetFaction", targetFactionId);
        if (targetPlayer != null) t.m_128362_("TargetPlayer", targetPlayer);
        t.m_128405_("Required", required);
        t.m_128405_("Progress", progress);
        t.m_128405_("Emeralds", rewardEmeralds);
        t.m_128405_("Rep", rewardRep);
        t.m_128356_("Expires", expiresAt);
        return t;
    }

    /** The contract saved in {@code t}, or null when its type is unknown. */
    public static Contract load(CompoundTag t) {
        Contract c = new Contract();
        try {
            c.type = ContractType.valueOf(t.m_128461_("Type"));
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (t.m_128403_("Id")) c.id = t.m_128342_("Id");
        c.factionId = t.m_128441_("Faction") ? t.m_128461_("Faction") : null;
        c.centerKey = t.m_128454_("Center");
        c.targetFactionId = t.m_128441_("TargetFaction") ? t.m_128461_("TargetFaction") : null;
        c.targetPlayer = t.m_128403_("TargetPlayer") ? t.m_128342_("TargetPlayer") : null;
        c.required = Math.max(1, t.m_128451_("Required"));
        c.progress = t.m_128451_("Progress");
        c.rewardEmeralds = t.m_128451_("Emeralds");
        c.rewardRep = t.m_128451_("Rep");
        c.expiresAt = t.m_128454_("Expires");
        return c;
    }
}
