/*
 * Adjusts damage that players take from recruits in two passes. onLivingHurt scales the incoming
 * amount by a config multiplier chosen by whether the recruit holds a musketmod weapon, with
 * exemptions for Herobrine and, optionally, for elites. onLivingDamage then clamps the resulting
 * final amount to a fraction of the player's max HP and passes any overflow to
 * applyExcessKnockback.
 */
package com.example.villagerecruits.events;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.npcgroups.EliteRecruitManager;
import com.example.villagerecruits.reve.ReveManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Scales hits from recruits to players, and caps any single hit to a
 * fraction of the target's max HP (configurable).
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public class PlayerDamageReduction {

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) {
            return;
        }
        if (!(event.getEntity() instanceof Player)) {
            return;
        }

        DamageSource source = event.getSource();
        Entity responsible = source.m_7639_();

        // Only hits whose source yields a recruit from m_7639_ are scaled; any other responsible
        // entity leaves the amount alone.
        if (responsible instanceof AbstractRecruitEntity recruit) {
            boolean isElite = EliteRecruitManager.isElite(recruit);

            // Herobrine skips the player-damage reduction entirely.
            if (ReveManager.isHerobrine(recruit)) return;

            // Elites can be exempted from the reduction; musket-armed recruits
            // use their own multiplier.
            if (VRConfig.COMMON.PLAYER_DAMAGE_REDUCTION_ENABLED.get()) {
                // The multiplier applies unless the elite exemption is on and the recruit is
                // elite, so with the exemption off an elite is still scaled. The Herobrine return
                // above skips only this pass; onLivingDamage has no such check, so the HP cap
                // still applies to it.
                if (!VRConfig.COMMON.ELITE_NO_PLAYER_DAMAGE_DEBUFF.get() || !isElite) {
                    double mult = isGunOrMusket(recruit.m_21205_())
                            ? VRConfig.COMMON.PLAYER_DAMAGE_FROM_GUN_RECRUITS_MULT.get()
                            : VRConfig.COMMON.PLAYER_DAMAGE_FROM_RECRUITS_MULT.get();
                    // For example, a 10-point hit with a multiplier of 0.5 becomes 5.
                    event.setAmount((float) (event.getAmount() * mult));
                }
            }
        }
    }

    /**
     * Cap the final damage applied to players from recruits at a fraction
     * of the target's max HP, with configurable overflow knockback.
     */
    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) {
            return;
        }
        if (!VRConfig.COMMON.PLAYER_DAMAGE_HP_CAP_ENABLED.get()) {
            return;
        }

        if (!(event.getEntity() instanceof Player player)) return;

        DamageSource source = event.getSource();
        Entity responsible = source.m_7639_();
        if (!(responsible instanceof AbstractRecruitEntity recruit)) return;

        // Worked case: 20 max HP and a fraction of 0.25 give a cap of 5, so an 8-point hit is set
        // to 5 and the 3 excess points go to knockback.
        float cap = (float) (player.m_21233_() *
                VRConfig.COMMON.PLAYER_DAMAGE_HP_CAP_FRACTION.get());
        float amount = event.getAmount();
        // A cap of zero or below disables clamping, and hits at or under the cap pass unchanged.
        if (cap <= 0 || amount <= cap) return;

        float excess = amount - cap;
        event.setAmount(cap);

        applyExcessKnockback(player, recruit, excess);
    }

    /**
     * Knocks the player away from the recruit in proportion to the overflow
     * damage, scaled by config. Capped at 1.0.
     */
    private static void applyExcessKnockback(Player player, AbstractRecruitEntity recruit, float excess) {
        double scale = VRConfig.COMMON.PLAYER_DAMAGE_HP_CAP_KNOCKBACK.get();
        if (scale <= 0.0 || excess <= 0.0f) return;
        // Strength grows linearly with the overflow and is clamped to 1.0. With 3 excess and a
        // scale of 0.2 it is 0.6, while 10 excess at the same scale reaches the clamp.
        double strength = Math.min(1.0, excess * scale);
        if (strength <= 0.0) return;
        player.m_147240_(strength,
                recruit.m_20185_() - player.m_20185_(),
                recruit.m_20189_() - player.m_20189_());
        player.f_19864_ = true;
    }

    private static boolean isGunOrMusket(ItemStack stack) {
        // Matching compares the exact string from m_41778_, so only these five musketmod items
        // count; every other weapon, including those of other gun mods, takes the general recruit
        // multiplier.
        if (stack == null || stack.m_41619_()) return false;
        String id = stack.m_41778_();
        return id.equals("item.musketmod.musket")
                || id.equals("item.musketmod.musket_with_bayonet")
                || id.equals("item.musketmod.musket_with_scope")
                || id.equals("item.musketmod.blunderbuss")
                || id.equals("item.musketmod.pistol");
    }
}
