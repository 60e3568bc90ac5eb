/*
 * Carries a leader's order for one of his villages to attack another faction's village with a
 * requested troop count, written and read as two centres followed by the amount. On the server the
 * handler checks leadership and faction membership. Then, under the shared faction lock, it
 * confirms the attacker owns the source village, that the target belongs to a different faction
 * and is not contested by a third one, and makes sure both faction records exist. If the relation
 * is not already enemy, it sets it to enemy on both sides, then asks the field army manager to
 * order the attack. A missing sender is dropped silently; every other refusal and the final result
 * reach the player as chat.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.diplomacy.AttackLockManager;
import com.example.villagerecruits.diplomacy.VRDiplomacy;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class C2SCommandAttack {
    private final BlockPos attackerCenter;
    private final BlockPos targetCenter;
    /** Requested number of troops; negative values are treated as 0 when handled. */
    private final int      amount;

    public C2SCommandAttack(BlockPos attackerCenter, BlockPos targetCenter, int amount) {
        this.attackerCenter = attackerCenter;
        this.targetCenter   = targetCenter;
        this.amount         = amount;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(attackerCenter); buf.m_130064_(targetCenter); buf.m_130130_(amount);
    }

    public static C2SCommandAttack decode(FriendlyByteBuf buf) {
        // Reads the fields in the same order that encode writes them: attacker centre, target
        // centre, then amount.
        return new C2SCommandAttack(buf.m_130135_(), buf.m_130135_(), buf.m_130242_());
    }

    public static void handle(C2SCommandAttack msg, java.util.function.Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sp = ctx.getSender();
            if (sp == null) return;
            ServerLevel level = sp.m_20194_().m_129783_(); // CHECKSTYLE:OFF
            // Only the faction leader may command an attack. Checked here, before any resource is touched.
            if (!VRQueries.isTeamLeader(sp)) { feedback(sp, "Only the faction leader can command attacks."); return; }
            String attackerId = VRQueries.viewerId(sp);
            if (attackerId == null) { feedback(sp, "You are not in a faction."); return; }
            // Hold the faction lock across attacker availability, declaration, and commit.
            synchronized (VillageFactionManager.FACTION_LOCK) {
                if (!VRQueries.isOwnCenter(level, attackerId, msg.attackerCenter)) {
                    feedback(sp, "That village is not yours."); return;
                }
                String defId = VRQueries.factionIdAtCenter(level, msg.targetCenter);
                // A null owner means no village stands at that centre, and an owner equal to the
                // attacker is refused so a faction cannot attack itself.
                if (defId == null || defId.equals(attackerId)) { feedback(sp, "Invalid attack target."); return; }
                // Only a contest held by another faction blocks the order; a lock already held by
                // the attacker itself lets a follow-up attack through.
                if (AttackLockManager.isContestedByOther(level, msg.targetCenter,
                        attackerId, level.m_46467_())) {
                    feedback(sp, "That village is already under attack by another faction."); return;
                }
                VillageFaction attacker = VillageFactionManager.getOrCreate(attackerId);
                // Called only for its side effect, so the defender's faction record exists before
                // the declaration and the order refer to it.
                VillageFactionManager.getOrCreate(defId);
                // The army marches from the claim centre that contains the chosen village when
                // there is one, and from the chosen centre itself when no claim is found.
                BlockPos attGroupCenter = VillageClaimIntegration.getClaimCenterAt(level, msg.attackerCenter);
                if (attGroupCenter == null) attGroupCenter = msg.attackerCenter;
                int amount = Math.max(0, msg.amount);
                // Declare war before ordering the attack, so the whole campaign is covered by one declaration.
                com.talhanation.recruits.world.RecruitsDiplomacyManager diplo =
                        com.talhanation.recruits.FactionEvents.recruitsDiplomacyManager;
                // With no diplomacy manager available, no war is declared but the attack is still
                // ordered. A relation that is already ENEMY is left untouched.
                if (diplo != null && diplo.getRelation(attackerId, defId)
                        != com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus.ENEMY) {
                    VRDiplomacy.setSymmetric(diplo, attackerId, defId,
                            com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus.ENEMY,
                            level);
                }
                // The result message is shown whether or not the order succeeded.
                com.example.villagerecruits.npcgroups.FieldArmyManager.Result result = com.example.villagerecruits.npcgroups.FieldArmyManager.orderAttack(
                        level, attacker, attGroupCenter, defId, msg.targetCenter, amount);
                feedback(sp, result.message());
            } // CHECKSTYLE:ON
        });
        ctx.setPacketHandled(true);
    }

    /**
     * Every message from this handler carries the same bracketed tag, so players can tell its
     * replies apart in chat.
     */
    private static void feedback(ServerPlayer sp, String text) {
        sp.m_213846_(Component.m_237113_("[Village Recruits] " + text));
    }
}
