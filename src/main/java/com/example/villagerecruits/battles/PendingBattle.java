package com.example.villagerecruits.battles;

import net.minecraft.core.BlockPos;

/**
 * A battle staged while one side's home is asleep: the chunks at both homes and the field are held,
 * and it starts once both sides are awake after {@link #readyAt}, or is given up at {@link #giveUpAt}.
 */
public final class PendingBattle {

    public final BattleKind kind;
    public final String attackerFactionId;
    public final BlockPos attackerCenter;
    public final String defenderFactionId;
    public final BlockPos defenderCenter;
    public final BlockPos site;
    /** Game time the warm-up ends. */
    public final long readyAt;
    /** Game time after which a side still asleep calls the battle off. */
    public final long giveUpAt;

    public PendingBattle(BattleKind kind, String attackerFactionId, BlockPos attackerCenter,
                         String defenderFactionId, BlockPos defenderCenter, BlockPos site,
                         long readyAt, long giveUpAt) {
        this.kind = kind;
        this.attackerFactionId = attackerFactionId;
        this.attackerCenter = attackerCenter;
        this.defenderFactionId = defenderFactionId;
        this.defenderCenter = defenderCenter;
        this.site = site;
        this.readyAt = readyAt;
        this.giveUpAt = giveUpAt;
    }

    /** True when the faction is either side of this battle. */
    public boolean involves(String factionId) {
        return factionId != null && (factionId.equals(attackerFactionId) || factionId.equals(defenderFactionId));
    }
}
