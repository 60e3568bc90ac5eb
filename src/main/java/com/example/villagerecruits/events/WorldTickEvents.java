/*
 * Drives the mod's server-side simulation from Forge's per-level tick event by calling a long,
 * fixed sequence of subsystem tick methods once per level tick, at the END phase. The teleport
 * queue, ladder sweep, selection outlines and rally sessions run for every server level that gets
 * past the first two guards. Everything after the overworld check runs only for that level, and it
 * is skipped when the pause-when-empty setting is on and nobody is online. Most systems are gated
 * by the value of level.m_46467_() modulo an interval, and their offsets spread periodic work over
 * different passes; the others run on every pass. Each call is bracketed by VRProfiler.begin and
 * end under a label, and when profiling is enabled the whole pass's cost is recorded at the end.
 */
package com.example.villagerecruits.events;

import com.example.villagerecruits.announce.VillageAreaAnnouncer;
import com.example.villagerecruits.armory.VillageAutoArmory;
import com.example.villagerecruits.battles.BattleManager;
import com.example.villagerecruits.battles.CombatHighlight;
import com.example.villagerecruits.battles.SideCommitment;
import com.example.villagerecruits.claim.VillageFastConquest;
import com.example.villagerecruits.command.FieldCommand;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.contracts.BountyManager;
import com.example.villagerecruits.contracts.NobleFallbackSpawner;
import com.example.villagerecruits.convoy.ConvoyManager;
import com.example.villagerecruits.diplomacy.AssaultManager;
import com.example.villagerecruits.diplomacy.DefenseManager;
import com.example.villagerecruits.diplomacy.LeaderInteractionManager;
import com.example.villagerecruits.diplomacy.PlayerDiplomacyConsent;
import com.example.villagerecruits.diplomacy.VillageAutoAttack;
import com.example.villagerecruits.diplomacy.VillageAutoDiplomacy;
import com.example.villagerecruits.diplomacy.VillageAutoTrade;
import com.example.villagerecruits.diplomacy.VillageAutoTroopMovement;
import com.example.villagerecruits.economy.VillageBoostManager;
import com.example.villagerecruits.economy.VillageEconomyCycle;
import com.example.villagerecruits.economy.VillagePopulationLedger;
import com.example.villagerecruits.economy.materials.VillagePhysicalStock;
import com.example.villagerecruits.economy.materials.WorkerLootSalvage;
import com.example.villagerecruits.economy.merchant.MerchantAutoSell;
import com.example.villagerecruits.economy.merchant.MerchantOrders;
import com.example.villagerecruits.economy.merchant.VillageMerchantManager;
import com.example.villagerecruits.faction.PhantomCenterHeal;
import com.example.villagerecruits.faction.PushDiagnostics;
import com.example.villagerecruits.faction.TeamCollisionManager;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.food.RecruitStateBroadcast;
import com.example.villagerecruits.food.VillageFoodEconomy;
import com.example.villagerecruits.intel.IntelManager;
import com.example.villagerecruits.intel.ScoutMissionManager;
import com.example.villagerecruits.npcgroups.VillageCommanderManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.example.villagerecruits.npcgroups.VillageSquadManager;
import com.example.villagerecruits.rebellion.PlayerRebellionManager;
import com.example.villagerecruits.rebellion.VillageRebellionManager;
import com.example.villagerecruits.sky.AirConvoy;
import com.example.villagerecruits.sky.AirWingManager;
import com.example.villagerecruits.sky.CommissionGlow;
import com.example.villagerecruits.sky.LandingPads;
import com.example.villagerecruits.sky.LaunchPoints;
import com.example.villagerecruits.sky.SkyManager;
import com.example.villagerecruits.sky.service.ServiceStations;
import com.example.villagerecruits.sleep.GarrisonSleepManager;
import com.example.villagerecruits.structures.DoorwayClearance;
import com.example.villagerecruits.structures.TowerlessVillageHeal;
import com.example.villagerecruits.structures.VillageDemolitionManager;
import com.example.villagerecruits.structures.production.MinableOres;
import com.example.villagerecruits.structures.production.VillageProductionManager;
import com.example.villagerecruits.structures.repair.VillageRepairManager;
import com.example.villagerecruits.structures.workers.PendingPlacementResolver;
import com.example.villagerecruits.structures.workers.StructureWriteQueue;
import com.example.villagerecruits.structures.workers.VillageBuilderManager;
import com.example.villagerecruits.tanks.TankManager;
import com.example.villagerecruits.technology.EliteTraining;
import com.example.villagerecruits.technology.TechManager;
import com.example.villagerecruits.technology.VillageAutoResearch;
import com.example.villagerecruits.util.VRTeleport;
import com.example.villagerecruits.world.AnimalPopulationManager;
import com.example.villagerecruits.world.GroundItemManager;
import com.example.villagerecruits.world.RemoteTowerActivation;
import com.example.villagerecruits.world.VillageChunkLoader;
import com.example.villagerecruits.world.VillageFoundingNudge;
import com.example.villagerecruits.world.VillageTerrainScan;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "village_recruits")
public class WorldTickEvents {

    /**
     * Forge posts a LevelTickEvent for each level at both the START and END phases; the guards
     * below narrow that to one pass per server level, at END only.
     */
    @SubscribeEvent
    public static void onWorldTick(TickEvent.LevelTickEvent event) {
        // Events whose level reports m_5776_() as true stop here, so only the remaining levels
        // reach the ServerLevel cast below.
        if (event.level.m_5776_()) return;
        // Run at the END of the world tick.
        if (event.phase != TickEvent.Phase.END) return;
        // Every call below receives this ServerLevel; the cast would throw ClassCastException for
        // any level object that is not a ServerLevel.
        ServerLevel level = (ServerLevel) event.level;

        // Staggered-teleport queue. Runs before the overworld and pause gates below, so in-flight
        // teleports keep completing in every dimension and on an empty server.
        VRTeleport.tickPending(level);

        // Ladder-entity sweep, once a second.
        if (level.m_46467_() % 20L == 3L) {
            // The ladder data is fetched for the level passed in, so each dimension sweeps its own
            // data; with m_46467_() at 1203, 1203 % 20 == 3 and the sweep runs, in the same pass
            // as VillageAreaAnnouncer further down, which uses the same slot.
            com.example.villagerecruits.data.ClimbLadderData.get(level).sweep(level);
        }

        // Outline refresh matches on multiples of 10, so it runs twice as often as the 20-step
        // gates; at 1200 it runs, at 1205 it does not.
        if (level.m_46467_() % 10L == 0L) {
            // Like the ladder sweep, this sits before the overworld gate and so runs in every
            // dimension that reaches here.
            com.example.villagerecruits.structures.ingame.StructureSelection.tickOutlines(level);
        }
        // Rally sessions progress per world.
        com.example.villagerecruits.rally.RecruitRallyManager.tick(level);
        // From here on the pass is overworld-only; other dimensions have already run the teleport
        // queue, ladder sweep, outlines and rally tick, and return at this point.
        if (level.m_46472_() != Level.f_46428_) return;
        // ensureBuilt is called on every overworld pass ahead of the pause gate, so it is still
        // reached when the simulation below is skipped for an empty server.
        MinableOres.ensureBuilt(level);
        // Idle optimization: if the config asks for it, skip the simulation while no players are online.
        if (com.example.villagerecruits.config.VRConfig.COMMON.PAUSE_WHEN_NO_PLAYERS_ONLINE.get()
                && level.m_7654_().m_6846_().m_11309_() == 0) return;
        // Optional profiler: per-system wall-time and total addon tick cost.
        final boolean prof = com.example.villagerecruits.profiler.VRProfiler.isEnabled();
        // prof is read once per pass, so the start time and the final total are guarded by the
        // same value; the 0L here is never used because the total at the end is also guarded by
        // prof.
        final long profT0 = prof ? System.nanoTime() : 0L;
        // noteTick gets the current m_46467_() value before any system is timed, so the per-system
        // records made in this pass follow it.
        if (prof) com.example.villagerecruits.profiler.VRProfiler.noteTick(level.m_46467_());
        // Each begin value goes to the matching end call with a label; the label, not the variable
        // name, identifies the system, and a few labels below cover more than one call.
        long vrT0 = com.example.villagerecruits.profiler.VRProfiler.begin();
        // MobSpawnProtection, VillageChunkLoader and VillageSquadManager run on every overworld
        // pass, in this order, before any interval-gated system.
        MobSpawnProtection.tick(level);
        com.example.villagerecruits.profiler.VRProfiler.end("MobSpawnProtection", vrT0);
        // VillageLoadTracker.tick is one of the few calls after profiling starts that has no
        // begin/end bracket, so its cost shows only in the pass total.
        com.example.villagerecruits.profiler.VillageLoadTracker.tick(level);
        long vrT1 = com.example.villagerecruits.profiler.VRProfiler.begin();
        VillageChunkLoader.tick(level);
        com.example.villagerecruits.profiler.VRProfiler.end("VillageChunkLoader", vrT1);
        long vrT2 = com.example.villagerecruits.profiler.VRProfiler.begin();
        VillageSquadManager.tick(level);
        com.example.villagerecruits.profiler.VRProfiler.end("VillageSquadManager", vrT2);

        // Offset 7 of 20 is the same slot the sky block uses further down, so commanders and the
        // sky systems run in the same pass, commanders first.
        if (level.m_46467_() % 20L == 7L) {
            long vrT2b = com.example.villagerecruits.profiler.VRProfiler.begin();
            VillageCommanderManager.tick(level);
            com.example.villagerecruits.profiler.VRProfiler.end("VillageCommanderManager", vrT2b);
        }
        // Worker combat evacuation.
        long vrT2c = com.example.villagerecruits.profiler.VRProfiler.begin();
        // Runs on every pass, after the squad tick and, in slot 7, after the commander tick of the
        // same pass.
        WorkerCombatEvacuation.tick(level);
        com.example.villagerecruits.profiler.VRProfiler.end("WorkerCombatEvacuation", vrT2c);

        // Tech research progression, every TECH_RESEARCH_INTERVAL_TICKS (at least 20).
        int techInterval = Math.max(20,
                com.example.villagerecruits.config.VRConfig.COMMON.TECH_RESEARCH_INTERVAL_TICKS.get());
        // Because techInterval is at least 20, the modulo never divides by zero, and reducing the
        // offset to 25 % techInterval keeps it below the modulus. With 20 the target is 5, so
        // research runs at 5, 25, 45; with 1200 the target is 25, so it runs at 25, 1225, 2425.
        if (level.m_46467_() % techInterval == (25 % techInterval)) {
            long vrT3 = com.example.villagerecruits.profiler.VRProfiler.begin();
            TechManager.tick(level);
            com.example.villagerecruits.profiler.VRProfiler.end("TechManager", vrT3);
        }
        // Autonomous village research, every 60 s (staggered).
        if (level.m_46467_() % 1200L == 900L) {
            // The 60-second systems share the 1200 modulus but take offsets 0, 340, 460, 520, 600,
            // 620, 780, 900 and 1000, so no two of them land in the same pass; research at 900
            // runs at 900, 2100, 3300.
            long vrT3b = com.example.villagerecruits.profiler.VRProfiler.begin();
            VillageAutoResearch.tick(level);
            com.example.villagerecruits.profiler.VRProfiler.end("VillageAutoResearch", vrT3b);
        }
        // Village auto-armory, every 60 s (staggered).
        if (level.m_46467_() % 1200L == 1000L) {
            // Armory at 1000 follows research at 900 by 100 passes within the same 1200 cycle.
            long vrT3c = com.example.villagerecruits.profiler.VRProfiler.begin();
            VillageAutoArmory.tick(level);
            com.example.villagerecruits.profiler.VRProfiler.end("VillageAutoArmory", vrT3c);
        }
        // NPC-village diplomacy, every 60 s.
        if (level.m_46467_() % 1200L == 0L) {
            // Offset 0 also matches the 600-step auto-attack gate and the offset-0 gates on 20, 40
            // and 100 below, so when the value is a multiple of 1200, such as 2400, all of them
            // run in this one pass.
            long vrT4b = com.example.villagerecruits.profiler.VRProfiler.begin();
            VillageAutoDiplomacy.tick(level);
            com.example.villagerecruits.profiler.VRProfiler.end("VillageAutoDiplomacy", vrT4b);
        }
        // Fog of war upkeep, every 2 s.
        if (level.m_46467_() % 40L == 13L) {
            // Offset 13 of 40 fires at 13, 53, 93 and so on, one pass in forty.
            long vrT4c = com.example.villagerecruits.profiler.VRProfiler.begin();
            com.example.villagerecruits.fog.FogManager.tick(level);
            com.example.villagerecruits.profiler.VRProfiler.end("FogManager", vrT4c);
        }
        // Troop columns, once a second.
        if (level.m_46467_() % com.example.villagerecruits.npcgroups.TroopColumnManager.INTERVAL_TICKS == 11L) {
            long vrTcol = com.example.villagerecruits.profiler.VRProfiler.begin();
            // This gate can match only when TroopColumnManager.INTERVAL_TICKS is above 11, since a
            // remainder is always smaller than its divisor; the same holds for the field-army
            // offset 15 and the raid offset 16 below.
            com.example.villagerecruits.npcgroups.TroopColumnManager.tick(level);
            com.example.villagerecruits.profiler.VRProfiler.end("TroopColumns", vrTcol);
        }
        // Field armies, once a second.
        if (level.m_46467_() % com.example.villagerecruits.npcgroups.FieldArmyManager.INTERVAL_TICKS == 15L) {
            long vrTarmy = com.example.villagerecruits.profiler.VRProfiler.begin();
            com.example.villagerecruits.npcgroups.FieldArmyManager.tick(level);
            com.example.villagerecruits.profiler.VRProfiler.end("FieldArmies", vrTarmy);
        }
        // Player-claim raids, once a second, one tick after the field armies.
        if (level.m_46467_() % com.example.villagerecruits.claim.PlayerClaimRaidManager.INTERVAL_TICKS == 16L) {
            long vrTclaimRaid = com.example.villagerecruits.profiler.VRProfiler.begin();
            com.example.villagerecruits.claim.PlayerClaimRaidManager.tick(level);
            com.example.villagerecruits.profiler.VRProfiler.end("PlayerClaimRaids", vrTclaimRaid);
        }
        // Field command tickets.
        long vrTfld = com.example.villagerecruits.profiler.VRProfiler.begin();
        // FieldCommand.tick runs on every pass with no interval gate.
        FieldCommand.tick(level);
        com.example.villagerecruits.profiler.VRProfiler.end("FieldCommand", vrTfld);
        // Scout missions, once a second.
        if (level.m_46467_() % ScoutMissionManager.INTERVAL_TICKS == 7L) {
            long vrT3 = com.example.villagerecruits.profiler.VRProfiler.begin();
            // Offset 7 is compared against ScoutMissionManager.INTERVAL_TICKS, not 20, so it is
            // not tied to the commander slot above.
            ScoutMissionManager.tick(level);
            com.example.villagerecruits.profiler.VRProfiler.end("ScoutMissions", vrT3);
        }
        // Intel, every 10 s (staggered).
        if (level.m_46467_() % IntelManager.INTERVAL_TICKS == 130L) {
            long vrT3b = com.example.villagerecruits.profiler.VRProfiler.begin();
            // Matching 130 requires IntelManager.INTERVAL_TICKS to exceed 130.
            IntelManager.tick(level);
            com.example.villagerecruits.profiler.VRProfiler.end("IntelManager", vrT3b);
        }
        // Every 60 s (staggered), cull orphaned scout bands.
        if (level.m_46467_() % 1200L == 340L) {
            long vrT3c = com.example.villagerecruits.profiler.VRProfiler.begin();
            // cullOrphans is scheduled separately from the regular scout tick, at 340 of 1200,
            // e.g. 340, 1540, 2740.
            ScoutMissionManager.cullOrphans(level);
            com.example.villagerecruits.profiler.VRProfiler.end("ScoutOrphans", vrT3c);
        }
        // Village-area announcements, once a second.
        if (level.m_46467_() % 20L == 3L) {
            long vrTn = com.example.villagerecruits.profiler.VRProfiler.begin();
            VillageAreaAnnouncer.tick(level);
            com.example.villagerecruits.profiler.VRProfiler.end("VillageAreaAnnouncer", vrTn);
        }
        // Every 60 s (staggered), backfill village faction centers missing a name.
        if (level.m_46467_() % 1200L == 460L) {
            long vrTh = com.example.villagerecruits.profiler.VRProfiler.begin();
            // Name backfill at 460 runs 60 passes before the foreign-center heal at 520 in each
            // 1200 cycle.
            VillageFactionManager.healMissingNames(level);
            com.example.villagerecruits.profiler.VRProfiler.end("VillageNameHeal", vrTh);
        }
        // Every 60 s (staggered), heal foreign faction centers from claims.
        if (level.m_46467_() % 1200L == 520L) {
            long vrTfc = com.example.villagerecruits.profiler.VRProfiler.begin();
            VillageFactionManager.healForeignCentersFromClaims(level);
            com.example.villagerecruits.profiler.VRProfiler.end("ForeignCenterHeal", vrTfc);
        }
        // Noble fallback logic runs every 5s
        if (level.m_46467_() % 100L == 53L) {
            long vrT16 = com.example.villagerecruits.profiler.VRProfiler.begin();
            // Offset 53 of 100 runs at 53, 153, 253.
            NobleFallbackSpawner.tick(level);
            com.example.villagerecruits.profiler.VRProfiler.end("NobleFallback", vrT16);
        }

        // Elite training, every 10 s (staggered).
        if (level.m_46467_() % 200L == 31L) {
            long vrT15 = com.example.villagerecruits.profiler.VRProfiler.begin();
            // Offset 31 of 200 runs at 31, 231, 431.
            EliteTraining.tick(level);
            com.example.villagerecruits.profiler.VRProfiler.end("EliteTraining", vrT15);
        }
        // Battle scanner, every 2 s (staggered).
        if (level.m_46467_() % BattleManager.INTERVAL_TICKS == 17L) {
            long vrT13 = com.example.villagerecruits.profiler.VRProfiler.begin();
            // Offset 17 needs BattleManager.INTERVAL_TICKS above 17 to ever match.
            BattleManager.tick(level);
            com.example.villagerecruits.profiler.VRProfiler.end("BattleManager", vrT13);
        }
        // Every 60 s (staggered), cull orphaned battle squads.
        if (level.m_46467_() % 1200L == 780L) {
            long vrT13b = com.example.villagerecruits.profiler.VRProfiler.begin();
            // Orphaned battle squads are culled apart from the scan, at 780 of 1200.
            BattleManager.cullOrphans(level);
            com.example.villagerecruits.profiler.VRProfiler.end("BattleOrphans", vrT13b);
        }
        // Phantom faction-center heal, every 60 s (staggered).
        if (level.m_46467_() % 1200L == 620L) {
            long vrTPhantom = com.example.villagerecruits.profiler.VRProfiler.begin();
            // The phantom-center heal at 620 follows troop movement at 600 within the same 1200
            // cycle.
            PhantomCenterHeal.tick(level);
            com.example.villagerecruits.profiler.VRProfiler.end("PhantomCenterHeal", vrTPhantom);
        }

        // Bounties, every 5 s.
        if (level.m_46467_() % BountyManager.INTERVAL_TICKS == 55L) {
            long vrT15 = com.example.villagerecruits.profiler.VRProfiler.begin();
            // Offset 55 needs BountyManager.INTERVAL_TICKS above 55.
            BountyManager.tick(level);
            com.example.villagerecruits.profiler.VRProfiler.end("BountyManager", vrT15);
        }

        // Contracts, every 5 s (staggered).
        if (level.m_46467_() % 100L == 40L) {
            long vrT16 = com.example.villagerecruits.profiler.VRProfiler.begin();
            // Offset 40 of 100 is also used by VillagePopulationLedger further down, so in that
            // pass contracts run first and the ledger later.
            com.example.villagerecruits.contracts.ContractManager.tick(level);
            com.example.villagerecruits.profiler.VRProfiler.end("ContractManager", vrT16);
        }
        // Every 30 s: village auto-attack, player-claim wars and the legacy founder-name repair.
        if (level.m_46467_() % 600L == 0L) {
            // One bracket times all three calls below, so their combined cost is recorded under
            // the VillageAutoAttack label; they run in order at 0, 600, 1200 and so on.
            long vrT17 = com.example.villagerecruits.profiler.VRProfiler.begin();
            VillageAutoAttack.tick(level);
            com.example.villagerecruits.diplomacy.PlayerClaimWarManager.tick(level);
            com.example.villagerecruits.claim.VillageClaimIntegration.repairLegacyFounderNames(level);
            com.example.villagerecruits.profiler.VRProfiler.end("VillageAutoAttack", vrT17);
        }
        // The config value is read on each pass and used as the modulus as it stands, with no
        // lower bound and no reduced offset.
        int tradeInterval = com.example.villagerecruits.config.VRConfig.COMMON.TRADE_EVAL_INTERVAL_TICKS.get();
        // Because a remainder is always below its divisor, this matches only when
        // TRADE_EVAL_INTERVAL_TICKS is greater than 450; with 2400 it runs at 450, 2850, 5250.
        if (level.m_46467_() % tradeInterval == 450L) {
            long vrT18 = com.example.villagerecruits.profiler.VRProfiler.begin();
            VillageAutoTrade.tick(level);
            com.example.villagerecruits.profiler.VRProfiler.end("VillageAutoTrade", vrT18);
        }
        // Troop movement between villages, every 60 s (staggered).
        if (level.m_46467_() % 1200L == 600L) {
            long vrT19 = com.example.villagerecruits.profiler.VRProfiler.begin();
            // Offset 600 of 1200 lands on the same pass as the 600-step auto-attack gate, e.g. at
            // 600 and 1800, with auto-attack running first.
            VillageAutoTroopMovement.tick(level);
            com.example.villagerecruits.profiler.VRProfiler.end("VillageAutoTroopMovement", vrT19);
        }
        // Village rebellions, every REBELLION_EVAL_INTERVAL; pending rebellions once a second.
        if (level.m_46467_()
                % com.example.villagerecruits.config.VRConfig.COMMON.REBELLION_EVAL_INTERVAL.get() == 300L) {
            // This can match only when REBELLION_EVAL_INTERVAL exceeds 300; with 6000 the full
            // evaluation runs at 300, 6300, 12300.
            long vrT20 = com.example.villagerecruits.profiler.VRProfiler.begin();
            VillageRebellionManager.tick(level);
            com.example.villagerecruits.profiler.VRProfiler.end("VillageRebellionManager", vrT20);
        }
        if (level.m_46467_() % 20L == 11L) {
            long vrT21 = com.example.villagerecruits.profiler.VRProfiler.begin();
            // Pending rebellions use offset 11 of 20, the same slot MerchantOrders uses when its
            // clamped interval is 20.
            VillageRebellionManager.tickPending(level);
            com.example.villagerecruits.profiler.VRProfiler.end("VillageRebellionManager.pending", vrT21);
        }
        // Builder assignment, once a second.
        if (level.m_46467_() % 20L == 17L) {
            long vrT22 = com.example.villagerecruits.profiler.VRProfiler.begin();
            // The regular builder tick runs at 17 of 20; turboTick further down runs on every pass
            // as well, so in slot 17 both run.
            VillageBuilderManager.tick(level);
            com.example.villagerecruits.profiler.VRProfiler.end("VillageBuilderManager", vrT22);
        }
        // Resolve pending placements every tick.
        long vrT22b = com.example.villagerecruits.profiler.VRProfiler.begin();
        // Placement resolution runs on every pass, before the structure write queue is drained in
        // the same pass.
        PendingPlacementResolver.tick(level);
        com.example.villagerecruits.profiler.VRProfiler.end("PendingPlacementResolver", vrT22b);
        // Drain the structure write queue.
        long vrT22c = com.example.villagerecruits.profiler.VRProfiler.begin();
        // The write queue is drained on every pass, after the placement resolver.
        StructureWriteQueue.tick(level);
        com.example.villagerecruits.profiler.VRProfiler.end("StructureWrite", vrT22c);
        // Garrison sleep, every 5 s.
        if (level.m_46467_() % GarrisonSleepManager.INTERVAL_TICKS == 37L) {
            long vrT23s = com.example.villagerecruits.profiler.VRProfiler.begin();
            // Offset 37 needs GarrisonSleepManager.INTERVAL_TICKS above 37.
            GarrisonSleepManager.tick(level);
            com.example.villagerecruits.profiler.VRProfiler.end("GarrisonSleep", vrT23s);
        }
        // Self-heal for villages without a guard tower.
        long vrT22e = com.example.villagerecruits.profiler.VRProfiler.begin();
        // The towerless-village heal, terrain scan and temporary placement all run on every pass,
        // in this order.
        TowerlessVillageHeal.tick(level);
        com.example.villagerecruits.profiler.VRProfiler.end("TowerlessVillageHeal", vrT22e);
        // Terrain scanner.
        long vrT22c1 = com.example.villagerecruits.profiler.VRProfiler.begin();
        VillageTerrainScan.tick(level);
        com.example.villagerecruits.profiler.VRProfiler.end("VillageTerrainScan", vrT22c1);
        // Step the temporary-build placement queue.
        long vrT22d = com.example.villagerecruits.profiler.VRProfiler.begin();
        TemporaryPlacement.tick(level);
        com.example.villagerecruits.profiler.VRProfiler.end("TemporaryPlacement", vrT22d);
        // Remote tower placement every tick, activation once a second.
        long vrT22d1 = com.example.villagerecruits.profiler.VRProfiler.begin();
        // tickPlacement runs on every pass, while the activation tick below runs only in slot 15
        // of 20.
        RemoteTowerActivation.tickPlacement(level);
        com.example.villagerecruits.profiler.VRProfiler.end("RemoteTowerPlacement", vrT22d1);
        if (level.m_46467_() % 20L == 15L) {
            long vrT23 = com.example.villagerecruits.profiler.VRProfiler.begin();
            RemoteTowerActivation.tick(level);
            com.example.villagerecruits.profiler.VRProfiler.end("RemoteTowerActivation", vrT23);
        }
        // Village-founding nudge, once a second.
        if (level.m_46467_() % 20L == 5L) {
            long vrT23b = com.example.villagerecruits.profiler.VRProfiler.begin();
            // Offset 5 of 20 is shared with VillageRepairManager below, so in that pass the
            // founding nudge runs before repairs.
            VillageFoundingNudge.tick(level);
            com.example.villagerecruits.profiler.VRProfiler.end("VillageFoundingNudge", vrT23b);
        }
        long vrT24 = com.example.villagerecruits.profiler.VRProfiler.begin();
        // Demolition runs on every pass, between the founding nudge and repairs.
        VillageDemolitionManager.tick(level);
        com.example.villagerecruits.profiler.VRProfiler.end("VillageDemolitionManager", vrT24);
        // Village repairs, once a second.
        if (level.m_46467_() % 20L == 5L) {
            long vrT25 = com.example.villagerecruits.profiler.VRProfiler.begin();
            VillageRepairManager.tick(level);
            com.example.villagerecruits.profiler.VRProfiler.end("VillageRepairManager", vrT25);
        }
        if (level.m_46467_() % ConvoyManager.INTERVAL_TICKS == 13L) {
            long vrT26 = com.example.villagerecruits.profiler.VRProfiler.begin();
            // Offset 13 needs ConvoyManager.INTERVAL_TICKS above 13.
            ConvoyManager.tick(level);
            com.example.villagerecruits.profiler.VRProfiler.end("ConvoyManager", vrT26);
        }
        // Tanks run every tick.
        if (level.m_46467_() % TankManager.INTERVAL_TICKS == 0L) {
            // With offset 0 the gate matches on multiples of TankManager.INTERVAL_TICKS; if that
            // constant is 1, every pass qualifies.
            long vrT27 = com.example.villagerecruits.profiler.VRProfiler.begin();
            TankManager.tick(level);
            com.example.villagerecruits.profiler.VRProfiler.end("TankManager", vrT27);
        }
        // Air convoys and air wings hold their altitude every tick.
        AirConvoy.enforceAltitude(level);
        // Both altitude calls run on every pass and, like VillageLoadTracker, have no profiler
        // bracket.
        AirWingManager.holdAltitude(level);
        // Landing pad and launch point sweeps while those features are off.
        LandingPads.sweepIfDisabled(level);
        // Both sweeps are called on every pass; whether they act is decided inside the called
        // methods.
        LaunchPoints.sweepIfDisabled(level);

        // Sky systems, once a second.
        if (level.m_46467_() % 20L == 7L) {
            // One bracket times the four sky calls, so their combined cost is recorded under the
            // SkyManager label; this is slot 7 of 20, shared with the commander tick earlier.
            long vrT28 = com.example.villagerecruits.profiler.VRProfiler.begin();
            SkyManager.tick(level);
            CommissionGlow.tick(level);
            AirConvoy.sweepOrphans(level);
            ServiceStations.observeLoaded(level);
            com.example.villagerecruits.profiler.VRProfiler.end("SkyManager", vrT28);
        }
        if (level.m_46467_() % AirWingManager.INTERVAL_TICKS == 13L) {
            long vrT29 = com.example.villagerecruits.profiler.VRProfiler.begin();
            // Offset 13 is compared against AirWingManager.INTERVAL_TICKS, the same offset
            // ConvoyManager uses against its own interval.
            AirWingManager.tick(level);
            com.example.villagerecruits.profiler.VRProfiler.end("AirWingManager", vrT29);
        }

        if (level.m_46467_() % 100L == 70L) {
            long vrT26 = com.example.villagerecruits.profiler.VRProfiler.begin();
            // Offset 70 of 100 runs at 70, 170, 270.
            DoorwayClearance.tick(level);
            com.example.villagerecruits.profiler.VRProfiler.end("DoorwayClearance", vrT26);
        }

        if (level.m_46467_() % 20L == 10L) {
            long vrT27 = com.example.villagerecruits.profiler.VRProfiler.begin();
            // Offset 10 of 20 runs at 10, 30, 50.
            VillageProductionManager.tick(level);
            com.example.villagerecruits.profiler.VRProfiler.end("VillageProductionManager", vrT27);
        }
        if (level.m_46467_() % 40L == 15L) {
            long vrT28 = com.example.villagerecruits.profiler.VRProfiler.begin();
            // Offset 15 of 40 runs at 15, 55, 95.
            VillageMerchantManager.tick(level);
            com.example.villagerecruits.profiler.VRProfiler.end("VillageMerchantManager", vrT28);
        }
        // Merchant auto-sell, every MERCHANT_AUTOSELL_INTERVAL_TICKS (at least 100).
        if (level.m_46467_() % Math.max(100,
                com.example.villagerecruits.config.VRConfig.COMMON.MERCHANT_AUTOSELL_INTERVAL_TICKS.get()) == 35L) {
            // The clamp to at least 100 keeps offset 35 below the modulus, so the gate always has
            // a matching value; with 100 it runs at 35, 135, and with 2400 at 35, 2435.
            long vrT29 = com.example.villagerecruits.profiler.VRProfiler.begin();
            MerchantAutoSell.tick(level);
            com.example.villagerecruits.profiler.VRProfiler.end("MerchantAutoSell", vrT29);
        }
        // Merchant orders, every MERCHANT_ORDER_INTERVAL_TICKS (at least 20).
        if (level.m_46467_() % Math.max(20,
                com.example.villagerecruits.config.VRConfig.COMMON.MERCHANT_ORDER_INTERVAL_TICKS.get()) == 11L) {
            // The clamp to at least 20 keeps offset 11 reachable; with exactly 20 it shares slot
            // 11 with the pending-rebellion tick, which runs earlier in the pass.
            long vrT30 = com.example.villagerecruits.profiler.VRProfiler.begin();
            MerchantOrders.tick(level);
            com.example.villagerecruits.profiler.VRProfiler.end("MerchantOrders", vrT30);
        }

        if (level.m_46467_() % 100L == 40L) {
            long vrT30 = com.example.villagerecruits.profiler.VRProfiler.begin();
            // Runs at 40 of 100, in the same pass as ContractManager and after it.
            VillagePopulationLedger.tick(level);
            com.example.villagerecruits.profiler.VRProfiler.end("VillagePopulationLedger", vrT30);
        }
        // Economy cycle: each faction's income and production, every 3000 ticks at its own offset.
        long vrT30c = com.example.villagerecruits.profiler.VRProfiler.begin();
        // Called on every pass with no gate here; the existing comment's per-faction spacing is
        // applied inside the cycle itself.
        VillageEconomyCycle.tick(level);
        com.example.villagerecruits.profiler.VRProfiler.end("VillageEconomyCycle", vrT30c);
        // Soldiers' rations from their village's food stock, every 5 s.
        if (level.m_46467_() % 100L == 45L) {
            long vrT30d = com.example.villagerecruits.profiler.VRProfiler.begin();
            // Offset 45 of 100 runs at 45, 145, 245.
            VillageFoodEconomy.issueRations(level);
            com.example.villagerecruits.profiler.VRProfiler.end("Rations", vrT30d);
        }

        // Worker loot salvage, every 5 s.
        if (level.m_46467_() % 100L == 60L) {
            long vrT31 = com.example.villagerecruits.profiler.VRProfiler.begin();
            // Offset 60 of 100 runs at 60, 160, 260.
            WorkerLootSalvage.tick(level);
            com.example.villagerecruits.profiler.VRProfiler.end("WorkerLootSalvage", vrT31);
        }
        // Animal population upkeep.
        long vrT32 = com.example.villagerecruits.profiler.VRProfiler.begin();
        // Animal upkeep and ground item collection run on every pass.
        AnimalPopulationManager.tick(level);
        com.example.villagerecruits.profiler.VRProfiler.end("AnimalPopulationManager", vrT32);
        // Ground item collection.
        long vrT33 = com.example.villagerecruits.profiler.VRProfiler.begin();
        GroundItemManager.tick(level);
        com.example.villagerecruits.profiler.VRProfiler.end("GroundItemManager", vrT33);
        // Physical stock sync, every quarter of PHYSICAL_SYNC_INTERVAL_TICKS (at least every tick).
        int physInterval = VRConfig.COMMON.PHYSICAL_SYNC_INTERVAL_TICKS.get();
        // Integer division floors the quarter and Math.max keeps the period at least 1, so the
        // modulo never divides by zero. A setting of 400 gives period 100 and target 90; 200 gives
        // 50 and target 40; any value below 8, including zero or negative, gives period 1 and
        // target 0, so the sync runs every pass.
        int physPeriod = Math.max(1, physInterval / 4);
        if (level.m_46467_() % physPeriod == (90 % physPeriod)) {
            long vrT34 = com.example.villagerecruits.profiler.VRProfiler.begin();
            VillagePhysicalStock.tick(level);
            com.example.villagerecruits.profiler.VRProfiler.end("VillagePhysicalStock", vrT34);
        }
        // Every tick: turbo building pass.
        long vrT35 = com.example.villagerecruits.profiler.VRProfiler.begin();
        // turboTick is separate from the regular builder tick at 17 of 20 and runs on every pass.
        VillageBuilderManager.turboTick(level);
        com.example.villagerecruits.profiler.VRProfiler.end("VillageBuilderManager.turbo", vrT35);
        long vrT36 = com.example.villagerecruits.profiler.VRProfiler.begin();
        // The boost manager runs on every pass.
        VillageBoostManager.tick(level);
        com.example.villagerecruits.profiler.VRProfiler.end("VillageBoostManager", vrT36);
        // Once a second: assaults, combat highlight, side commitment, defense, leader interactions,
        // player diplomacy consent and player rebellions.
        if (level.m_46467_() % 20L == 0L) {
            // This block uses offset 0 of 20, so at multiples of 40 it runs before fast conquest
            // and push diagnostics, and at multiples of 100 before the stuck-siege fallback and
            // team collision, all in the same pass.
            long vrT37 = com.example.villagerecruits.profiler.VRProfiler.begin();
            AssaultManager.tick(level);
            com.example.villagerecruits.profiler.VRProfiler.end("AssaultManager", vrT37);
            long vrT37b = com.example.villagerecruits.profiler.VRProfiler.begin();
            // Each of the seven calls in this block has its own bracket and label, so their costs
            // are recorded apart even though they share one gate.
            CombatHighlight.tickPlayers(level);
            com.example.villagerecruits.profiler.VRProfiler.end("CombatHighlight", vrT37b);
            long vrT37c = com.example.villagerecruits.profiler.VRProfiler.begin();
            SideCommitment.tick(level);
            com.example.villagerecruits.profiler.VRProfiler.end("SideCommitment", vrT37c);
            long vrT38 = com.example.villagerecruits.profiler.VRProfiler.begin();
            DefenseManager.tick(level);
            com.example.villagerecruits.profiler.VRProfiler.end("DefenseManager", vrT38);
            long vrT39 = com.example.villagerecruits.profiler.VRProfiler.begin();
            LeaderInteractionManager.tick(level);
            com.example.villagerecruits.profiler.VRProfiler.end("LeaderInteractionManager", vrT39);
            long vrT40 = com.example.villagerecruits.profiler.VRProfiler.begin();
            PlayerDiplomacyConsent.tick(level);
            com.example.villagerecruits.profiler.VRProfiler.end("PlayerDiplomacyConsent", vrT40);
            long vrT41 = com.example.villagerecruits.profiler.VRProfiler.begin();
            PlayerRebellionManager.tick(level);
            com.example.villagerecruits.profiler.VRProfiler.end("PlayerRebellionManager", vrT41);
        }
        // Fast conquest, every 2 s.
        if (level.m_46467_() % 40L == 0L) {
            long vrT38 = com.example.villagerecruits.profiler.VRProfiler.begin();
            // Multiples of 40 are also multiples of 20, so fast conquest always runs in a pass
            // that has already run the once-a-second block above.
            VillageFastConquest.tick(level);
            com.example.villagerecruits.profiler.VRProfiler.end("VillageFastConquest", vrT38);
        }
        // Siege watch, every 2 s.
        if (level.m_46467_() % com.example.villagerecruits.battles.SiegeWatch.INTERVAL_TICKS == 0L) {
            long vrT39 = com.example.villagerecruits.profiler.VRProfiler.begin();
            // Offset 0 needs no particular size of SiegeWatch.INTERVAL_TICKS to match; it fires
            // whenever the value is a multiple of that constant.
            com.example.villagerecruits.battles.SiegeWatch.tick(level);
            com.example.villagerecruits.profiler.VRProfiler.end("SiegeWatch", vrT39);
        }
        // Stuck-siege approach fallback, every 5 s.
        if (level.m_46467_() % 100L == 0L) {
            long vrT39b = com.example.villagerecruits.profiler.VRProfiler.begin();
            // Multiples of 100 also satisfy the 20 and 40 offset-0 gates only where 40 divides
            // them too, e.g. 200 runs all three while 100 skips fast conquest.
            com.example.villagerecruits.claim.StuckSiegeRescue.tickApproachFallback(level);
            com.example.villagerecruits.profiler.VRProfiler.end("StuckSiegeRescue", vrT39b);
        }
        // Music director, every 1 s.
        if (level.m_46467_() % com.example.villagerecruits.music.MusicDirector.INTERVAL_TICKS == 9L) {
            long vrTMusic = com.example.villagerecruits.profiler.VRProfiler.begin();
            // Offset 9 needs MusicDirector.INTERVAL_TICKS above 9.
            com.example.villagerecruits.music.MusicDirector.tick(level);
            com.example.villagerecruits.profiler.VRProfiler.end("Music", vrTMusic);
        }
        // Recruit state broadcast, every 0.5 s.
        if (level.m_46467_() % RecruitStateBroadcast.INTERVAL_TICKS == 0L) {
            long vrTStates = com.example.villagerecruits.profiler.VRProfiler.begin();
            // Offset 0 matches on each multiple of RecruitStateBroadcast.INTERVAL_TICKS.
            RecruitStateBroadcast.tick(level);
            com.example.villagerecruits.profiler.VRProfiler.end("StateLabels", vrTStates);
        }
        // Every 10 s, remove NPC group members whose entities are gone.
        if (level.m_46467_() % VillageNPCGroupManager.GHOST_SWEEP_INTERVAL == 0L) {
            long vrTGhosts = com.example.villagerecruits.profiler.VRProfiler.begin();
            // The sweep matches on each multiple of GHOST_SWEEP_INTERVAL, in the same passes as
            // any other offset-0 gate whose interval divides that value.
            VillageNPCGroupManager.sweepGhostMembers(level);
            com.example.villagerecruits.profiler.VRProfiler.end("GhostRoster", vrTGhosts);
        }
        // Team collision rules, every 5 s.
        if (level.m_46467_() % 100L == 0L) {
            long vrT43 = com.example.villagerecruits.profiler.VRProfiler.begin();
            // Team collision runs at multiples of 100, after the stuck-siege fallback in the same
            // pass.
            TeamCollisionManager.enforce(level);
            com.example.villagerecruits.profiler.VRProfiler.end("TeamCollisionManager", vrT43);
        }
        // Push diagnostics, every 2 s.
        if (level.m_46467_() % 40L == 0L) {
            long vrT44 = com.example.villagerecruits.profiler.VRProfiler.begin();
            // Push diagnostics run at multiples of 40, the same passes as fast conquest.
            PushDiagnostics.tick(level);
            com.example.villagerecruits.profiler.VRProfiler.end("PushDiagnostics", vrT44);
        }
        if (prof) {
            // The total is measured from profT0, which is taken after the overworld and pause
            // gates, so the teleport queue, ladder sweep, outlines, rally tick and MinableOres are
            // not counted in it.
            com.example.villagerecruits.profiler.VRProfiler.record("_ADDON_TICK_TOTAL", System.nanoTime() - profT0);
        }
    }
}
