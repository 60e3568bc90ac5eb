package com.example.villagerecruits.contracts;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.VillagerNobleEntity;
import com.talhanation.workers.entities.AbstractWorkerEntity;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.Villager;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Forge events that advance the active contracts and settle standing:
 * <ul>
 *   <li>a villager, worker or noble killed by a monster on claimed ground raises
 *       {@link ContractData#addPressure pressure} on the nearest centre of that village;</li>
 *   <li>a player killing a hostile mob near their Cull centre fills the cull;</li>
 *   <li>a player killing a faction soldier settles bounties on that faction, and killing
 *       an attacker near a siege centre settles the siege;</li>
 *   <li>a player killing the named prey settles a hunt;</li>
 *   <li>killing village soldiers, officers or villagers costs standing.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class ContractProgressEvents {

    private ContractProgressEvents() {}

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) return;
        if (!VRConfig.COMMON.CONTRACTS_ENABLED.get()) return;

        LivingEntity dead = event.getEntity();
        Entity source = event.getSource().m_7639_();

        // A hostile mob in the village costs the village — no player credit here.
        if (source instanceof Monster) {
            notePressureFromMonsterKill(level, dead);
            return;
        }

        if (!(source instanceof ServerPlayer player)) return;

        if (dead instanceof Monster) {
            progressMonsterKill(level, player, dead);
        } else if (dead instanceof AbstractRecruitEntity recruit) {
            progressSoldierKill(level, player, recruit);
            penaliseVillageKill(level, player, recruit);
        } else if (dead instanceof ServerPlayer victimPlayer) {
            progressHunt(level, player, victimPlayer);
        } else if (dead instanceof Villager) {
            penaliseVillagerKill(level, player, dead);
        }
    }

    // ── contract hooks ───────────────────────────────────────────────────────

    /** Credits a {@link ContractType#HUNT} contract when the killer took on the named prey. */
    private static void progressHunt(ServerLevel level, ServerPlayer player, ServerPlayer victim) {
        List<Contract> mine = ContractData.ACTIVE.get(player.m_20148_());
        if (mine == null || mine.isEmpty()) return;
        for (Contract c : List.copyOf(mine)) {
            if (c.type != ContractType.HUNT || c.isComplete()) continue;
            if (!victim.m_20148_().equals(c.targetPlayer)) continue;
            ContractManager.advance(level, player, c, 1);
        }
    }

    /** A villager killed by a monster weakens the village that owns that ground. */
    private static void notePressureFromMonsterKill(ServerLevel level, LivingEntity victim) {
        // Only villagers, workers and nobles count as village folk.
        boolean villageFolk = victim instanceof Villager
                || victim instanceof AbstractWorkerEntity
                || (Object) victim instanceof VillagerNobleEntity;
        if (!villageFolk) {
            return;
        }
        String factionId = VillageClaimIntegration.getFactionIdAt(level, victim.m_20183_());
        if (factionId == null) return;
        VillageFaction faction = VillageFactionManager.getFaction(factionId);
        if (faction == null) return;
        BlockPos center = VillageFactionManager.getNearestCenterOfFaction(
                level, faction, victim.m_20183_());
        if (center == null) return;
        ContractData.addPressure(level, VillageFaction.centerKey(center),
                VRConfig.COMMON.CONTRACT_PRESSURE_PER_CASUALTY.get(),
                VRConfig.COMMON.CONTRACT_MOB_PRESSURE_CAP.get());
    }

    /** A hostile mob dying near a player's Cull contract fills the cull. */
    private static void progressMonsterKill(ServerLevel level, ServerPlayer player, LivingEntity victim) {
        List<Contract> mine = ContractData.ACTIVE.get(player.m_20148_());
        if (mine == null || mine.isEmpty()) return;
        double radiusSq = (double) VRConfig.COMMON.CONTRACT_MOB_RADIUS.get()
                * VRConfig.COMMON.CONTRACT_MOB_RADIUS.get();
        for (Contract c : List.copyOf(mine)) {
            if (c.type != ContractType.CULL_MOBS || c.isComplete()) continue;
            BlockPos center = ContractManager.centerOf(c);
            if (center == null) continue;
            if (center.m_123331_(victim.m_20183_()) > radiusSq) continue;
            ContractManager.advance(level, player, c, 1);
        }
    }

    /**
     * Killing a recruit of a different faction settles BOUNTY contracts on that
     * faction, and siege attackers settle BREAK_SIEGE contracts near their target.
     *
     * <p>The victim's faction is resolved through {@link FactionTargeting}.</p>
     */
    private static void progressSoldierKill(ServerLevel level, ServerPlayer player,
                                            AbstractRecruitEntity victim) {
        List<Contract> mine = ContractData.ACTIVE.get(player.m_20148_());
        if (mine == null || mine.isEmpty()) return;
        // Civilians and nobles are not soldiers; their deaths are penalised, not credited.
        if (victim instanceof AbstractWorkerEntity || (Object) victim instanceof VillagerNobleEntity) {
            return;
        }
        String victimFaction = FactionTargeting.factionOf(victim);
        if (victimFaction == null) return;
        boolean besieger = victim.getPersistentData().m_128471_("VR_Attacker");
        double siegeRadiusSq = (double) VRConfig.COMMON.CONTRACT_SIEGE_RADIUS.get()
                * VRConfig.COMMON.CONTRACT_SIEGE_RADIUS.get();

        for (Contract c : List.copyOf(mine)) {
            if (c.isComplete()) continue;
            if (c.type == ContractType.BOUNTY) {
                if (victimFaction.equals(c.targetFactionId)) {
                    ContractManager.advance(level, player, c, 1);
                }
            } else if (c.type == ContractType.BREAK_SIEGE) {
                if (!besieger || victimFaction.equals(c.factionId)) continue;
                BlockPos center = ContractManager.centerOf(c);
                if (center == null) continue;
                if (center.m_123331_(victim.m_20183_()) > siegeRadiusSq) continue;
                ContractManager.advance(level, player, c, 1);
            }
        }
    }

    // ── standing penalties ──────────────────────────────────────────────────

    /**
     * Killing an established village asset no player hired — an AI soldier,
     * an assassinated officer, or a townsperson. Costs the standing it took to build.
     */
    private static void penaliseVillageKill(ServerLevel level, ServerPlayer player,
                                            AbstractRecruitEntity victim) {
        String factionId = FactionTargeting.factionOf(victim);
        if (factionId == null) return;

        if (!VillageFactionManager.isAiVillageFaction(factionId)
                && !VRConfig.COMMON.PLAYER_FACTION_REPUTATION.get()) return;

        // Only ownerless or village-owned recruits count; player-owned ones are skipped.
        if (victim.getOwnerUUID() != null && !VillageFactionManager.FAKE_OWNER.equals(victim.getOwnerUUID())) {
            return;
        }

        boolean officer = isOfficer(victim);
        boolean civilian = (victim instanceof AbstractWorkerEntity)
                || ((Object) victim) instanceof VillagerNobleEntity;

        int loss;
        RepReason reason;
        if (officer) {
            loss = VRConfig.COMMON.REPUTATION_LOSS_ASSASSINATION.get();
            reason = RepReason.ASSASSINATION;
        } else if (civilian) {
            loss = VRConfig.COMMON.REPUTATION_LOSS_VILLAGER.get();
            reason = RepReason.VILLAGER_KILLED;
        } else {
            loss = VRConfig.COMMON.REPUTATION_LOSS_SOLDIER.get();
            reason = RepReason.SOLDIER_KILLED;
        }

        FactionReputation.add(level, player.m_20148_(), factionId, -loss, reason);

        if (officer) {
            player.m_213846_(Component.m_237113_("[Standing] ").m_130940_(ChatFormatting.GOLD)
                    .m_7220_(Component.m_237113_("You have assassinated an officer of "
                            + Contract.factionDisplay(level, factionId) + ". (-" + loss + ")")
                            .m_130940_(ChatFormatting.DARK_RED)));
        }
    }

    /** Commanders and village leaders. */
    private static boolean isOfficer(AbstractRecruitEntity v) {
        CompoundTag tag = v.getPersistentData();
        return tag.m_128471_("VR_Commander") || tag.m_128471_("VR_VillageLeader");
    }

    /**
     * Killing a villager on a faction's claimed ground costs standing with that faction.
     */
    private static void penaliseVillagerKill(ServerLevel level, ServerPlayer player, LivingEntity victim) {
        String factionId = VillageClaimIntegration.getFactionIdAt(level, victim.m_20183_());
        if (factionId == null) return;
        if (!VillageFactionManager.isAiVillageFaction(factionId)
                && !VRConfig.COMMON.PLAYER_FACTION_REPUTATION.get()) return;
        FactionReputation.add(level, player.m_20148_(), factionId,
                -VRConfig.COMMON.REPUTATION_LOSS_VILLAGER.get(), RepReason.VILLAGER_KILLED);
    }
}
