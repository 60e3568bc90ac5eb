// Stand-in for the Recruits mod's com.talhanation.recruits.network.MessageUpdateClaim: a player's edit of a claim
// sent to the server, checked there (the player must lead the claim's faction or be the one who made it) and stored;
// written from its callers and the project's mixin on it.
package com.talhanation.recruits.network;

import com.talhanation.recruits.ClaimEvents;
import com.talhanation.recruits.world.RecruitsClaim;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class MessageUpdateClaim {
    private final RecruitsClaim claim;

    public MessageUpdateClaim(RecruitsClaim claim) {
        this.claim = claim;
    }

    public RecruitsClaim getClaim() { return claim; }

    /** Runs on the server for the sending player. */
    public void executeServerSide(ServerPlayer player) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) return;
        RecruitsClaim accepted = validateClaimUpdate(level, player, claim);
        if (accepted != null) ClaimEvents.recruitsClaimManager.addOrUpdateClaim(level, accepted);
    }

    /** The claim to store, or null when the player may not make this change. */
    public RecruitsClaim validateClaimUpdate(ServerLevel level, ServerPlayer player, RecruitsClaim updated) {
        if (updated == null || player == null) return null;
        if (updated.getPlayerInfo() != null && player.m_20148_().equals(updated.getPlayerInfo().getUUID())) return updated;
        if (updated.getOwnerFaction() != null && player.m_20148_().equals(updated.getOwnerFaction().getTeamLeaderUUID())) return updated;
        return null;
    }
}
