// Stand-in for the Recruits mod's com.talhanation.recruits.network.MessageUpdateClaim: a player's edit of a claim
// sent to the server, checked there (the player must lead the claim's faction or be the one who made it) and stored;
// a new claim is paid first, ClaimingCost emeralds times the faction's claims plus one (when the price cascades), not
// in creative; written from its callers, the project's mixin on it and the refund of a rejected new claim.
package com.talhanation.recruits.network;

import com.talhanation.recruits.ClaimEvents;
import com.talhanation.recruits.config.RecruitsServerConfig;
import com.talhanation.recruits.world.RecruitsClaim;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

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
        if (accepted == null) return;
        if (ClaimEvents.recruitsClaimManager.getClaim(accepted.getUUID()) == null && !payForNewClaim(player, accepted)) return;
        ClaimEvents.recruitsClaimManager.addOrUpdateClaim(level, accepted);
    }

    /** Takes the emeralds a new claim costs from the player; false (and he is told) when he has too few. */
    private static boolean payForNewClaim(ServerPlayer player, RecruitsClaim claim) {
        int cost = RecruitsServerConfig.ClaimingCost.get();
        if (RecruitsServerConfig.CascadeThePriceOfClaims.get()) {
            int owned = 0;
            for (RecruitsClaim c : ClaimEvents.recruitsClaimManager.getAllClaims()) {
                if (c.getOwnerFactionStringID() != null && c.getOwnerFactionStringID().equals(claim.getOwnerFactionStringID())) owned++;
            }
            cost *= owned + 1;
        }
        if (cost <= 0 || player.m_7500_()) return true;
        Inventory inv = player.m_150109_();
        int held = 0;
        for (int i = 0; i < inv.m_6643_(); i++) if (inv.m_8020_(i).m_150930_(Items.f_42616_)) held += inv.m_8020_(i).m_41613_();
        if (held < cost) {
            player.m_213846_(Component.m_237113_("A new claim costs " + cost + " emeralds."));
            return false;
        }
        for (int i = 0; i < inv.m_6643_() && cost > 0; i++) {
            ItemStack s = inv.m_8020_(i);
            if (!s.m_150930_(Items.f_42616_)) continue;
            int n = Math.min(s.m_41613_(), cost);
            s.m_41774_(n);
            cost -= n;
        }
        return true;
    }

    /** The claim to store, or null when the player may not make this change. */
    public RecruitsClaim validateClaimUpdate(ServerLevel level, ServerPlayer player, RecruitsClaim updated) {
        if (updated == null || player == null) return null;
        if (updated.getPlayerInfo() != null && player.m_20148_().equals(updated.getPlayerInfo().getUUID())) return updated;
        if (updated.getOwnerFaction() != null && player.m_20148_().equals(updated.getOwnerFaction().getTeamLeaderUUID())) return updated;
        return null;
    }
}
