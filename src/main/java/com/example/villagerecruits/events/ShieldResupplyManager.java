package com.example.villagerecruits.events;

import com.example.villagerecruits.armory.ArmoryAccess;
import com.example.villagerecruits.armory.ArmorySlot;
import com.example.villagerecruits.armory.Loadout;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.VillageEquipmentTiers;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.faction.ShieldBannerPainter;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.firearms.musket.MusketGuns;
import com.example.villagerecruits.reve.ReveManager;
import com.example.villagerecruits.util.RecruitEquip;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.CommanderEntity;
import com.talhanation.recruits.entities.RecruitShieldmanEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.ToolActions;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Coordinatore degli scudi: riarma i soldati e dipinge il blasone della fazione. */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class ShieldResupplyManager {
    private ShieldResupplyManager() {}

    /** Tick tra un controllo e l'altro (sfasati per entità). */
    private static final int INTERVAL = 40;
    private static final String IRON = "iron_ingot";

    @SubscribeEvent
    public static void onTick(LivingEvent.LivingTickEvent event) {
        boolean resupply = VRConfig.COMMON.SHIELD_RESUPPLY_ENABLED.get();
        boolean banner = VRConfig.COMMON.SHIELD_BANNER_ENABLED.get();
        if (!resupply && !banner) return;
        LivingEntity e = event.getEntity();
        if (e.m_9236_().m_5776_()) return;
        if (!(e instanceof AbstractRecruitEntity recruit)) return;
        if (!VillageSoldierSupport.isVillageSoldier(recruit)) return;
        if ((recruit.f_19797_ + (recruit.m_19879_() & 31)) % INTERVAL != 0) return;
        if (!(recruit.m_9236_() instanceof ServerLevel level)) return;
        RecruitGearDedupe.sweep(level, recruit);
        VillageFaction fac = VillageFactionManager.getFaction(recruit.getPersistentData().m_128461_("VillageFactionID"));
        MusketGuns.autoIssue(level, fac, recruit);
        if (!(recruit instanceof CommanderEntity)) VillageRecruitEvolution.applyArmoryPins(level, fac, recruit); // commanders: at their upkeep

        ItemStack off = recruit.m_21206_();
        boolean holdsShield = !off.m_41619_() && off.m_41720_().canPerformAction(off, ToolActions.SHIELD_BLOCK);
        boolean shieldman = recruit instanceof RecruitShieldmanEntity;
        boolean commanderWantsShield = recruit instanceof CommanderEntity
                && (!VRConfig.COMMON.COMMANDER_RANGED.get() || VRConfig.COMMON.COMMANDER_RANGED_SHIELD.get());
        // Armory: NEVER means no shield at all, ALWAYS forces one on any recruit.
        Loadout loadout = ArmoryAccess.loadoutFor(level, recruit);
        if (loadout.shield == Loadout.ShieldRule.NEVER) return;
        boolean armoryWantsShield = loadout.shield == Loadout.ShieldRule.ALWAYS;
        // Solo chi porta o deve portare uno scudo.
        if (!shieldman && !commanderWantsShield && !holdsShield && !armoryWantsShield) return;
        String facId = recruit.getPersistentData().m_128461_("VillageFactionID");
        if (facId == null || facId.isEmpty()) return;

        // Ridipinge lo scudo già in mano con il blasone della fazione.
        if (banner && holdsShield && ShieldBannerPainter.apply(off, facId)) {
            RecruitEquip.equip(recruit, EquipmentSlot.OFFHAND, off);
        }

        // Reve, Herobrine and summons keep their own gear.
        if (ReveManager.isReve(recruit) || ReveManager.isHerobrine(recruit) || ReveManager.isSummon(recruit))
            return;

        if (!resupply) return;
        // Se sta combattendo un vivo non si smonta scudo a metà duello.
        if (recruit.m_5448_() != null && recruit.m_5448_().m_6084_()) return;

        // Soglia di durabilità configurabile: si riarma solo quando lo scudo è quasi rotto.
        // Uno scudo senza durabilità non si considera logoro.
        boolean needsRestock;
        if (holdsShield) {
            int max = off.m_41776_();
            double remaining = max <= 0 ? 1.0 : (double) (max - off.m_41773_()) / max;
            needsRestock = remaining <= VRConfig.COMMON.SHIELD_RESUPPLY_THRESHOLD.get();
        } else {
            needsRestock = true;
        }
        if (!needsRestock) return;

        VillageFaction faction = VillageFactionManager.getFaction(facId);
        if (faction == null) return;
        // La gear stock (se adottata) decide da sé cosa, quando e come serve allo scudo.
        if (!faction.gear.isEmpty()) {
            if (!ArmoryAccess.pinnedItemFor(level, faction, recruit,
                    ArmorySlot.OFFHAND, VillageEquipmentTiers.bestTierFor(faction)).m_41619_()) return;
        }

        int cost = VRConfig.COMMON.SHIELD_RESUPPLY_IRON_COST.get();
        if (!VillageEquipmentStock.spend(level, faction, IRON, cost)) return; // ferro della fazione a secco → niente scudo

        ItemStack fresh = new ItemStack(Items.f_42740_);
        if (banner) ShieldBannerPainter.apply(fresh, facId);
        RecruitEquip.equip(recruit, EquipmentSlot.OFFHAND, fresh);
    }
}
