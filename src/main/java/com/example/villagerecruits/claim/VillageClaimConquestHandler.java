package com.example.villagerecruits.claim;

import com.example.villagerecruits.announce.VillageAnnouncer;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.contracts.ContractValidity;
import com.example.villagerecruits.data.VillageCenterOwnershipData;
import com.example.villagerecruits.diplomacy.AssaultRewardManager;
import com.example.villagerecruits.diplomacy.AttackLockManager;
import com.example.villagerecruits.economy.AbstractRecruit;
import com.example.villagerecruits.economy.VillageSpecialization;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.FactionSplitManager;
import com.example.villagerecruits.faction.PlayerFactionExile;
import com.example.villagerecruits.faction.VillageBannerPainter;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.faction.WarReaction;
import com.example.villagerecruits.fog.FogData;
import com.example.villagerecruits.network.VRQueries;
import com.example.villagerecruits.npcgroups.AttackGroupManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.example.villagerecruits.npcgroups.VillageRecallManager;
import com.example.villagerecruits.party.GarrisonLoans;
import com.example.villagerecruits.structures.VillageDemolitionManager;
import com.example.villagerecruits.structures.VillageSlots;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.example.villagerecruits.structures.production.VillageProductionManager;
import com.talhanation.recruits.ClaimEvent;
import com.talhanation.recruits.ClaimEvents;
import com.talhanation.recruits.SiegeEvent;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.world.RecruitsClaim;
import com.talhanation.recruits.world.RecruitsFaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * CONQUISTA DEI CLAIM VILLAGGIO
 *
 * Gestisce assedi, conquista e rimozione dei claim che contengono villaggi.
 */
@Mod.EventBusSubscriber(
        modid = "village_recruits",
        bus = Mod.EventBusSubscriber.Bus.FORGE
)
public class VillageClaimConquestHandler {

    /** ChunkPos del center → fazione proprietaria precedente (salvata al Start) */
    private static final Map<ChunkPos, String> OLD_OWNERS = new HashMap<>();

    private static boolean sameVillage(final BlockPos first, final BlockPos second) {
        if (first == null || second == null) return false;
        return first.m_123341_() >> 4 == second.m_123341_() >> 4
                && first.m_123343_() >> 4 == second.m_123343_() >> 4;
    }

    /**
     * Identifies a claim as VillageRecruits territory, either from the owner's
     * registered centers or from the persisted center ownership records.
     */
    public static boolean isVillageClaim(final ServerLevel level,
                                         final String ownerId,
                                         final BlockPos centerPos) {
        final VillageFaction ownerFaction = VillageFactionManager.getFaction(ownerId);
        if (ownerFaction != null) {
            for (BlockPos value : VillageFactionManager.getAllCentersOfFaction(ownerFaction)) {
                if (sameVillage(value, centerPos)) return true;
            }
        }
        for (BlockPos value : VillageCenterOwnershipData.get(level).getAll().keySet()) {
            if (sameVillage(value, centerPos)) return true;
        }
        return false;
    }

    /**
     * Resolves every VillageRecruits center contained by a claim, checking both the
     * faction records and the persisted center ownership records.
     */
    public static Map<BlockPos, String> villageCentersIn(final ServerLevel level,
                                                         final RecruitsClaim claim) {
        final Map<BlockPos, String> out = new LinkedHashMap<>();
        if (level == null || claim == null) return out;
        final Set<Long> chunks = new HashSet<>();
        final List<ChunkPos> claimed = claim.getClaimedChunks();
        if (claimed != null) for (ChunkPos cp : claimed) if (cp != null) chunks.add(ChunkPos.m_45589_(cp.f_45578_, cp.f_45579_));
        final ChunkPos center = claim.getCenter();
        if (center != null) chunks.add(ChunkPos.m_45589_(center.f_45578_, center.f_45579_));
        if (chunks.isEmpty()) return out;

        synchronized (VillageFactionManager.FACTION_LOCK) {
            for (VillageFaction f : VillageFactionManager.getAllFactions()) {
                if (f == null) continue;
                for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(f)) {
                    if (c == null) continue;
                    long key = ChunkPos.m_45589_(c.m_123341_() >> 4, c.m_123343_() >> 4);
                    if (chunks.contains(key)) out.putIfAbsent(c, f.id);
                }
            }
        }
        try {
            for (Map.Entry<BlockPos, String> e : VillageCenterOwnershipData.get(level).getAll().entrySet()) {
                BlockPos c = e.getKey();
                if (c == null) continue;
                long key = ChunkPos.m_45589_(c.m_123341_() >> 4, c.m_123343_() >> 4);
                if (chunks.contains(key)) out.putIfAbsent(c, e.getValue() != null ? e.getValue() : claim.getOwnerFactionStringID());
            }
        } catch (Throwable ignored) {
            // Persisted ownership data is best effort here.
        }
        return out;
    }

    public static void recordOldOwner(ChunkPos center, String oldOwner) {
        if (center == null || oldOwner == null) return;
        OLD_OWNERS.put(center, oldOwner);
    }

    /* ====================================================
       SALVATAGGIO FAZIONE PROPRIETARIA AL START DELL'ASSEDIO
       ==================================================== */

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onSiegeStart(SiegeEvent.Start event) {

        RecruitsClaim claim = event.getClaim();

        if (claim == null) return;

        if (PlayerClaimRules.isPlayerClaim(event.getLevel(), claim)) {
            // Player claims never enter the village siege workflow: the siege is cancelled
            // and the claim's siege state is reset.
            event.setCanceled(true);
            event.getLevel().m_7654_().execute(() -> {
                if (ClaimEvents.recruitsClaimManager == null) return;
                // Mutations and broadcasts run on the server thread.
                claim.isUnderSiege = false;
                boolean restored = PlayerClaimRaidManager.restoreSharedClock(event.getLevel(), claim);
                if (!restored) claim.resetHealth();
                claim.setSiegeSpeedPercent(0f);
                claim.attackingParties.clear();
                claim.defendingParties.clear();
                ClaimEvents.recruitsClaimManager.removeActiveSiege(claim);
                ClaimEvents.recruitsClaimManager.broadcastClaimUpdateToAll(event.getLevel(), claim);
            });
            return;
        }

        ChunkPos center = claim.getCenter();
        if (center == null) return;

        String oldOwner = claim.getOwnerFactionStringID();
        if (oldOwner == null) return;

        OLD_OWNERS.put(center, oldOwner);

        // Lock the contested centre and recall the garrison to it.
        BlockPos centerPos = new BlockPos(
                center.f_45578_ * 16 + 8, 64, center.f_45579_ * 16 + 8);
        AttackLockManager
                .lockIfFree(centerPos, "__siege__", event.getLevel().m_46467_());
        VillageRecallManager
                .recallToCenter(event.getLevel(), oldOwner, centerPos);

        if (VillageFactionManager.DEBUG)
            System.out.println("[VR DEBUG] Siege START → salvo oldOwner="
                    + oldOwner + " per center=" + center);
    }

    /** Ticks added to the unloaded-garrison counter for each siege tick. */
    private static final int SIEGE_TICK_INTERVAL = 100;

    /**
     * Puts the earliest outstanding claimant at the head of the attacking
     * parties. A single attacker is left untouched.
     */
    @SubscribeEvent
    public static void onSiegePriority(SiegeEvent.Tick event) {
        RecruitsClaim claim = event.getClaim();
        ServerLevel level = event.getLevel();
        if (claim == null || level == null) return;
        ChunkPos center = claim.getCenter();
        if (center == null) return;
        List<RecruitsFaction> parties = claim.attackingParties;
        if (parties == null || parties.size() < 2) return;
        List<String> present = new ArrayList<>();
        for (RecruitsFaction party : parties) {
            if (party != null && party.getStringID() != null) present.add(party.getStringID());
        }
        if (present.size() < 2) return;
        String winner = SiegeClaimants.earliest(
                SiegeClaimants.keyFor(center), present,
                level.m_46467_());
        if (winner == null) return;
        RecruitsFaction current = parties.get(0);
        if (current != null && winner.equals(current.getStringID())) return;
        for (int i = 1; i < parties.size(); i++) {
            RecruitsFaction party = parties.get(i);
            if (party != null && winner.equals(party.getStringID())) {
                parties.remove(i);
                parties.add(0, party);
                return;
            }
        }
    }

    /* ====================================================
       LA PORTA DIFESA DAGLI UOMINI, NON DAL SASSO

       Se abilitato, il tick dell'assedio viene cancellato
       finché la guarnigione del villaggio è ancora in vita.
       ==================================================== */

    @SubscribeEvent
    public static void onSiegeTick(SiegeEvent.Tick event) {
        if (!VRConfig.COMMON.SIEGE_REQUIRE_GARRISON_CLEARED.get()) return;
        RecruitsClaim claim = event.getClaim();
        ServerLevel level = event.getLevel();
        if (claim == null || level == null) return;

        ChunkPos center = claim.getCenter();
        if (center == null) return;
        String ownerId = claim.getOwnerFactionStringID();
        if (ownerId == null) return;
        BlockPos centerPos = new BlockPos(
                center.f_45578_ * 16 + 8, 64, center.f_45579_ * 16 + 8);

        boolean hasVillageAt = isVillageClaim(level, ownerId, centerPos);
        if (!hasVillageAt) return;

        // The garrison raised into a live siege of this village holds the stone while that siege has defenders standing.
        for (com.example.villagerecruits.battles.Battle b : com.example.villagerecruits.battles.BattleData.ACTIVE)
            if (!b.isOver() && b.kind == com.example.villagerecruits.battles.BattleKind.SIEGE && b.defendersAlive > 0
                    && center.equals(new ChunkPos(b.defenderCenter))) { event.setCanceled(true); return; }
        VillageNPCGroupManager.NPCGroup garrison =
                VillageNPCGroupManager.findVillageGroupNear(level, ownerId, centerPos, 64.0);

        if (garrison != null
                && VillageNPCGroupManager.pruneAndCountMembers(level, garrison) > 0) {
            // Guarnigione ancora in vita: il sasso non cede, a meno che nessun membro
            // sia rimasto caricato abbastanza a lungo.
            if (unloadedGarrisonExhausted(level, centerPos, garrison)) return;
            event.setCanceled(true);
        } else {
            // Garrison gone: reset the unloaded counter for this centre.
            unloadedGarrisonTicks.remove(Long.valueOf(
                    VillageFaction.centerKey(centerPos)));
        }
    }

    /** True once no garrison member has been loaded for the configured give-up time. */
    private static boolean unloadedGarrisonExhausted(
            ServerLevel level,
            BlockPos centerPos,
            VillageNPCGroupManager.NPCGroup garrison) {
        int giveUp = VRConfig.COMMON
                .SIEGE_UNLOADED_GARRISON_GIVEUP.get();
        if (giveUp <= 0) return false;          // 0 = nessun tetto
        long key = VillageFaction.centerKey(centerPos);
        if (anyMemberLoaded(level, garrison)) {
            unloadedGarrisonTicks.remove(Long.valueOf(key));
            return false;
        }
        int waited = unloadedGarrisonTicks.merge(key, SIEGE_TICK_INTERVAL, Integer::sum);
        return waited >= giveUp;
    }

    private static boolean anyMemberLoaded(ServerLevel level,
                                           VillageNPCGroupManager.NPCGroup garrison) {
        Entity le =
                garrison.leader != null ? level.m_8791_(garrison.leader) : null;
        if (le instanceof AbstractRecruitEntity l && l.m_6084_())
            return true;
        for (UUID id : garrison.members) {
            Entity e = level.m_8791_(id);
            if (e instanceof AbstractRecruitEntity r && r.m_6084_())
                return true;
        }
        return false;
    }

    /** Tick accumulati per centro senza membri della guarnigione caricati. */
    private static final Map<Long, Integer> unloadedGarrisonTicks =
            new HashMap<>();

    /** Azzera lo stato degli assedi. */
    public static void resetSiegeState() {
        unloadedGarrisonTicks.clear();
    }

    /**
     * Centri il cui assedio è già stato deciso da una conquista (tick di gioco),
     * così la fine dell'assedio non registra una seconda reazione di guerra.
     */
    private static final Map<ChunkPos, Long> SIEGE_DECIDED =
            new HashMap<>();

    @SubscribeEvent
    public static void onSiegeEnd(SiegeEvent.End event) {
        RecruitsClaim cl = event.getClaim();
        if (cl == null) return;
        ChunkPos c = cl.getCenter();
        if (c == null) return;
        BlockPos cp = new BlockPos(
                c.f_45578_ * 16 + 8, 64, c.f_45579_ * 16 + 8);
        AttackLockManager.clear(cp);
        Long decided = SIEGE_DECIDED.remove(c);
        // Nessuna conquista: il difensore ha tenuto.
        if (decided == null && event.getLevel() != null) {
            String now = cl.getOwnerFactionStringID();
            if (now != null)
                WarReaction.note(event.getLevel(), now, true, cp, "siege");
        }
        unloadedGarrisonTicks.remove(Long.valueOf(
                VillageFaction.centerKey(cp)));
    }

    /* ====================================================
       CLAIM RIMOSSO: il villaggio va giù, case murate in ordine
       ==================================================== */

    @SubscribeEvent
    public static void onClaimRemoved(ClaimEvent.Removed event) {
        RecruitsClaim claim = event.getClaim();
        ServerLevel level = event.getLevel();
        if (claim == null || level == null) return;

        Map<BlockPos, String> centers = villageCentersIn(level, claim);
        if (centers.isEmpty()) return;
        for (Map.Entry<BlockPos, String> entry : centers.entrySet()) {
            VillageDemolitionManager.startDemolition(level, entry.getKey(), entry.getValue());
        }
    }

    @SubscribeEvent
    public static void onClaimConquered(SiegeEvent.Success event) {
        RecruitsClaim claim = event.getClaim();
        ServerLevel level = event.getLevel();
        if (claim == null || level == null) return;
        ChunkPos center = claim.getCenter();
        if (center == null) return;

        String oldOwner = OLD_OWNERS.get(center);
        String newOwner = claim.getOwnerFactionStringID();
        if (oldOwner == null || newOwner == null) {
            OLD_OWNERS.remove(center); // evita memory leak
            return;
        }

        if (VillageFactionManager.DEBUG)
            System.out.println("[VR DEBUG] CONQUISTA EVENTO: " + oldOwner + " → " + newOwner + " su center " + center);

        if (oldOwner.equals(newOwner)) {
            OLD_OWNERS.remove(center);
            return;
        }

        Map<BlockPos, String> absorbedCenters = villageCentersIn(level, claim);
        if (absorbedCenters.isEmpty()) {
            // Nessun villaggio nel claim: il claim viene rimosso.
            OLD_OWNERS.remove(center);
            SiegeClaimants.clear(SiegeClaimants.keyFor(center));
            VillageClaimIntegration.removeClaim(level, claim);
            return;
        }

        VillageFaction def = VillageFactionManager.getFaction(oldOwner);
        if (def == null) {
            OLD_OWNERS.remove(center);
            return;
        }

        VillageFaction winner = VillageFactionManager.getOrCreate(newOwner);

        // The claimant race is resolved.
        SiegeClaimants.clear(SiegeClaimants.keyFor(center));

        // Segna l'assedio come deciso prima di registrare le reazioni di guerra.
        BlockPos repPos = new BlockPos(
                center.f_45578_ * 16 + 8, 64, center.f_45579_ * 16 + 8);
        SIEGE_DECIDED.put(center, level.m_46467_());
        WarReaction.note(level, newOwner, true, repPos, "siege");
        WarReaction.note(level, oldOwner, false, repPos, "siege");

        BlockPos prevCenter = winner.center;
        boolean sameAsDefCenter = sameVillage(prevCenter, def.center);

        if (VillageFactionManager.DEBUG) {
            System.out.println("[VR DEBUG] Winner BEFORE → id=" + winner.id +
                    " center=" + winner.center +
                    " rootBed=" + winner.rootBed +
                    " additionalCenters=" + winner.additionalCenters.size() +
                    " recruits=" + winner.recruits.size());

            System.out.println("[VR DEBUG] Defeated → id=" + def.id +
                    " center=" + def.center +
                    " rootBed=" + def.rootBed +
                    " additionalCenters=" + def.additionalCenters.size() +
                    " recruits=" + def.recruits.size());
        }

        /* ── TRASFERIMENTO CENTRI ─────────────────── */
        BlockPos conqueredCenter = VillageClaimIntegration.resolveRecordedVillageCenter(level, center, def);

        try {
            GarrisonLoans.onHostConquered(level, oldOwner, conqueredCenter);
        } catch (RuntimeException ex) {
            // Loan settlement must not abort the conquest.
        }

        boolean defCenterLost = sameVillage(def.center, conqueredCenter);

        if (winner.center == null) {
            winner.center = conqueredCenter;
        } else if (sameAsDefCenter) {
            winner.center = prevCenter;
            winner.additionalCenters.removeIf(pos -> sameVillage(pos, prevCenter));
        } else if (!sameVillage(conqueredCenter, winner.center)
                && winner.additionalCenters.stream().noneMatch(pos -> sameVillage(pos, conqueredCenter))) {
            winner.additionalCenters.add(conqueredCenter);
        }
        winner.roadsGenerated = winner.roadsGenerated || def.roadsGenerated;

        if (defCenterLost) {
            def.center = null;
        }
        def.additionalCenters.removeIf(pos -> sameVillage(pos, conqueredCenter));

        /* ── TRASFERIMENTO RECRUITS ───────────────────────────────── */

        VillageNPCGroupManager.NPCGroup group =
                VillageNPCGroupManager.findVillageGroupNear(
                        level, oldOwner, conqueredCenter, 64.0
                );

        List<UUID> conqueredMembers;
        if (group != null) {
            conqueredMembers = new ArrayList<>(group.members);
        } else {
            conqueredMembers = new ArrayList<>();
        }

        VillageNPCGroupManager.transferCenterGroup(level, oldOwner, newOwner, conqueredCenter);

        for (UUID u : conqueredMembers) {
            def.recruits.remove(u);

            Entity e = level.m_8791_(u);

            // Leased soldiers keep their real owner's banner.
            if (e instanceof AbstractRecruitEntity r && FactionTargeting.realOwnerOf(r) != null) continue;

            winner.recruits.add(u);
        }

        /*
         * Paper defenders (AbstractRecruit) are not spawned entities, so the loop above
         * cannot move them: they are destroyed with the conquered centre, pending recruits
         * are cleared, and the civilian ledger passes to the winner.
         */
        try {
            List<AbstractRecruit> onPaper =
                    new ArrayList<>(def.getAbstractRecruits(conqueredCenter));
            for (AbstractRecruit ar : onPaper) {
                def.removeAbstractRecruit(conqueredCenter, ar);
            }
            def.setPendingRecruits(conqueredCenter, 0);
            int people = def.getLedgerPop(conqueredCenter);
            if (people >= 0) winner.setLedgerPop(conqueredCenter, people);
            def.setLedgerPop(conqueredCenter, 0);
            if (!onPaper.isEmpty() && VillageFactionManager.DEBUG) {
                System.out.println("[VR DEBUG] conquest destroyed " + onPaper.size()
                        + " paper defenders of " + oldOwner + " at " + conqueredCenter);
            }
        } catch (RuntimeException ex) {
            // Ledger cleanup must not abort the conquest.
        }

        // Slot e piano città del centro conquistato passano al vincitore.
        VillageSlots.transferSlotsNearCenter(level, oldOwner, newOwner, conqueredCenter, 55);
        CityPlanManager.transferPlan(level, oldOwner, newOwner, conqueredCenter);

        /* ── TRASFERISCI PROPRIETÀ DEL CENTRO ───────────────────────────── */

        VillageCenterOwnershipData.get(level) .setOwner(conqueredCenter, newOwner);

        VillageSpecialization.onConquered(level, winner, conqueredCenter);

        /* ── GONFALONE CHE CADE → GONFALONE CHE SALE ──────────── */
        VillageBannerPainter.paint(level, conqueredCenter, newOwner);

        /* ── TRASFERISCI CIVILI DEL SETTLEMENT (worker/nobili/orfani) ──── */
        int transferredCivilians = VillageCivilianTransfer.transfer(level, oldOwner, newOwner, conqueredCenter);

        /* ── NEBBIA DI GUERRA ── */
        int recruitCount = VRQueries.countRecruitsAtCenter(level, newOwner, conqueredCenter);

        FogData.onConquered(level, conqueredCenter, oldOwner, newOwner,
                recruitCount, VRQueries.isCapital(newOwner, conqueredCenter));

        /* ── CONTRATTI ─────────────────────────────────────────
         * Contracts tied to the conquered centre are settled after the
         * ownership changes above.
         */
        ContractValidity.onCenterConquered(level, conqueredCenter, oldOwner);

        // Trasferisci i siti produttivi del villaggio conquistato.
        VillageProductionManager
                .transferSitesNearCenter(level, oldOwner, newOwner, conqueredCenter);

        // Persa la capitale con altri centri ancora in mano: la fazione si divide.
        if (defCenterLost && !def.additionalCenters.isEmpty()) {
            FactionSplitManager.onCapitalLost(level, def);
        }

        PlayerFactionExile.onVillageLost(level, def, newOwner);

        // Le fazioni rimaste senza centri vengono rimosse.
        VillageFactionManager.cleanupEmptyFactions(level);

        /* ── SYNC CLIENT ───────────────────────────────────────── */

        ClaimEvents.recruitsClaimManager.broadcastClaimsToAll(level);

        System.out.println("[VillageRecruits] Il villaggio "
                + oldOwner +
                " ha perso un centro a favore di "
                + newOwner +
                " → trasferiti centri e recruits (+" + transferredCivilians + " civili: worker/nobili/orfani), fazione rimossa solo se vuota.");

        VillageAnnouncer.announceConquest(level, oldOwner, newOwner, conqueredCenter);

        // Le fazioni villaggio vincitrici riorganizzano i gruppi d'attacco.
        if (newOwner.startsWith("village_"))
            AttackGroupManager.onConquest(level, newOwner);

        AttackLockManager.clear(conqueredCenter);

        /* ── RICOMPENSA DELL'ASSALTO ──────────────────────────────── */
        AssaultRewardManager
                .onConquer(level, newOwner, conqueredCenter);
        OLD_OWNERS.remove(center);
    }
}
