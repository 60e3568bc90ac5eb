/*
 * Swaps a non-worker recruit's main-hand weapon for a shield-breaking item from its own inventory
 * while its target blocks with a shield, and swaps the earlier item back once that stops. The tick
 * handler keeps four persistent-data keys: the stowed item's registry id, whose non-empty value
 * marks a breaker as drawn, the tick of the last draw, the tick the target was last seen blocking,
 * and the entity id of the target drawn against. A successful draw also fires an immediate strike
 * through ShieldBreakerFlurry. The public helpers report which breaker a recruit should be given,
 * whether one is drawn, and whether one is already carried.
 */
package com.example.villagerecruits.combat;

import com.example.villagerecruits.armory.ArmoryAccess;
import com.example.villagerecruits.armory.auto.ShieldBreakers;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.VillageEquipmentTiers;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.workers.entities.AbstractWorkerEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraftforge.common.ToolActions;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "village_recruits")
public final class ShieldBreakerSwitch {

    /**
     * Registry id of the main-hand item from before the draw; stowing removes it.
     */
    private static final String STOWED = "VR_StowedWeapon";

    private static final String LAST_DRAW = "VR_BreakerDrawAt";
    private static final String LAST_GUARD = "VR_BreakerGuardAt";
    /**
     * Entity id of the target at draw time, or -1 when there was none.
     */
    private static final String AGAINST = "VR_BreakerTarget";

    private ShieldBreakerSwitch() {}

    @SubscribeEvent
    public static void onTick(LivingEvent.LivingTickEvent event) {
        if (!VRConfig.COMMON.SHIELD_BREAKER_SWITCH_ENABLED.get()) return;
        if (!(event.getEntity() instanceof AbstractRecruitEntity recruit)) return;
        // Worker entities are also recruit subclasses, so they are excluded here explicitly.
        if (recruit instanceof AbstractWorkerEntity) return;
        if (!(recruit.m_9236_() instanceof ServerLevel level)) return;

        CompoundTag data = recruit.getPersistentData();
        String stowed = data.m_128461_(STOWED);
        // A missing key reads as empty, so only a stored id counts as drawn.
        boolean drawn = stowed != null && !stowed.isEmpty();

        LivingEntity target = recruit.m_5448_();
        boolean guarded = target != null && target.m_6084_() && isBlockingWithShield(target);
        if (!guarded && !drawn) return;

        long now = level.m_46467_();
        int interval = VRConfig.COMMON.SHIELD_BREAKER_SWITCH_TICKS.get();

        // Refreshed on every tick the target blocks, so the stow check below measures time since
        // the shield was last up, not since the draw.
        if (guarded) data.m_128356_(LAST_GUARD, now);

        if (!drawn) {
            // A breaker already in hand needs no swap, and nothing is recorded, so that recruit is
            // not in the drawn state.
            if (ShieldBreakers.breaksShields(recruit.m_21205_().m_41720_())) return;
            // An absent stamp reads as 0. With interval 40 and a draw at tick 1000, the next draw
            // is possible at tick 1040.
            long lastDraw = data.m_128454_(LAST_DRAW);
            // cooldown between draws; a clock that went backwards allows a new draw
            if (now >= lastDraw && now - lastDraw < interval) return;
            drawBreaker(level, recruit, now, target);
            return;
        }

        long guardAt = data.m_128454_(LAST_GUARD);
        boolean sameTarget = target != null && target.m_6084_()
                && data.m_128451_(AGAINST) == target.m_19879_();
        // With interval 40 and the last block at tick 500, the shield counts as gone from tick
        // 540. A clock earlier than the stamp also counts as gone.
        boolean shieldGone = now < guardAt || now - guardAt >= interval;
        // Stows when the target changed, died or was lost, or when its shield has been down for a
        // full interval.
        if (!sameTarget || shieldGone) {
            stowBreaker(recruit, stowed);
        }
    }

    /**
     * Keeps the main-hand stack from before the switch so its id can be stored for the return
     * swap. State is written and a strike made only if the hand then holds a breaker, so a failed
     * search leaves the draw cooldown untouched.
     */
    private static void drawBreaker(ServerLevel level, AbstractRecruitEntity recruit, long now,
                                    LivingEntity target) {
        ItemStack before = recruit.m_21205_();
        recruit.switchMainHandItem(stack -> !stack.m_41619_()
                && ShieldBreakers.breaksShields(stack.m_41720_()));
        if (!ShieldBreakers.breaksShields(recruit.m_21205_().m_41720_())) return;

        CompoundTag data = recruit.getPersistentData();
        data.m_128359_(STOWED, idOf(before));
        data.m_128356_(LAST_DRAW, now);
        data.m_128405_(AGAINST, target == null ? -1 : target.m_19879_());

        ShieldBreakerFlurry.strikeNow(level, recruit, target);
    }

    /**
     * Switches to the first stack whose registry id matches the stored one. Both keys are cleared
     * whether or not a match was found, so the recruit leaves the drawn state either way.
     */
    private static void stowBreaker(AbstractRecruitEntity recruit, String stowedId) {
        recruit.switchMainHandItem(stack -> !stack.m_41619_()
                && stowedId.equals(idOf(stack)));

        CompoundTag data = recruit.getPersistentData();
        data.m_128473_(STOWED);
        data.m_128473_(AGAINST);
    }

    /**
     * Used both to record and to match the stowed item. Gives empty text for an empty stack or an
     * item with no registry key.
     */
    private static String idOf(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return "";
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return key == null ? "" : key.toString();
    }

    /**
     * True only while the entity is actively using a vanilla shield or an item that reports the
     * shield-block tool action.
     */
    private static boolean isBlockingWithShield(LivingEntity entity) {
        if (!entity.m_21254_()) return false;
        ItemStack use = entity.m_21211_();
        return !use.m_41619_()
                && (use.m_41720_() instanceof ShieldItem
                || use.canPerformAction(ToolActions.SHIELD_BLOCK));
    }

    /**
     * Gives the empty stack for workers, non-soldier recruits and recruits without a known
     * faction. Otherwise asks the armory for a breaker at the faction's best equipment tier;
     * nothing is equipped here.
     */
    public static ItemStack wantedFor(ServerLevel level, AbstractRecruitEntity recruit) {
        if (recruit == null) return ItemStack.f_41583_;
        if (recruit instanceof AbstractWorkerEntity) return ItemStack.f_41583_;
        if (VillageNPCGroupManager.isNonSoldierRecruit(recruit)) return ItemStack.f_41583_;

        String facId = recruit.getPersistentData().m_128461_("VillageFactionID");
        if (facId == null || facId.isEmpty()) return ItemStack.f_41583_;
        VillageFaction faction = VillageFactionManager.getFaction(facId);
        if (faction == null) return ItemStack.f_41583_;

        return ArmoryAccess.shieldBreakerFor(level, faction, recruit, VillageEquipmentTiers.bestTierFor(faction));
    }

    public static boolean isDrawn(AbstractRecruitEntity recruit) {
        if (recruit == null) return false;
        // Checks key presence, while the tick handler checks for a non-empty value.
        return recruit.getPersistentData().m_128441_(STOWED);
    }

    /**
     * Checks the main hand first, then every inventory slot. A null inventory counts as carrying
     * none.
     */
    public static boolean alreadyCarriesOne(AbstractRecruitEntity recruit) {
        if (recruit == null) return false;
        if (ShieldBreakers.breaksShields(recruit.m_21205_().m_41720_())) return true;
        SimpleContainer inv = recruit.getInventory();
        if (inv == null) return false;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack stack = inv.m_8020_(i);
            if (!stack.m_41619_() && ShieldBreakers.breaksShields(stack.m_41720_())) return true;
        }
        return false;
    }
}
