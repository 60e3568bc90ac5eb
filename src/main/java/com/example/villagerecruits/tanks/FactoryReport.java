package com.example.villagerecruits.tanks;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.network.S2CFactoryData;
import com.example.villagerecruits.network.VRNetwork;
import com.example.villagerecruits.sky.AircraftBridge;
import com.example.villagerecruits.sky.AircraftUpgrades;
import com.example.villagerecruits.sky.FittingWorks;
import com.example.villagerecruits.sky.SkyHangar;
import com.example.villagerecruits.structures.production.ProductionSubtype;
import com.example.villagerecruits.structures.production.VillageProductionManager;
import com.example.villagerecruits.technology.TechAccess;
import com.example.villagerecruits.technology.Technology;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraftforge.network.PacketDistributor;

/**
 * Builds the Machinist Foreman's report, and pushes it live to nearby players of the faction.
 *
 * <p>The report covers the crew, the line's efficiency, the ammunition cycle and the armour
 * for a tank factory, or the upgrades, airframes and queue for a hangar.</p>
 */
public final class FactoryReport {

    private FactoryReport() {}

    /** Row tones the screen paints. */
    private static final int NEUTRAL = 0, GOOD = 1, WARN = 2, BAD = 3, HEAD = 4;

    /** Radius within which a player's open page is kept live. */
    private static final double PUSH_RANGE = 48.0D;

    /** The economy's cycle, used to turn an efficiency into an expected gap between shells. */
    private static final int ECONOMY_CYCLE_TICKS = 3000;

    public static S2CFactoryData build(ServerLevel level, VillageProductionManager.Site site,
                                       VillageFaction faction) {
        List<S2CFactoryData.Row> rows = new ArrayList<>();
        long now = level.m_46467_();
        long day = TankFactoryCrew.serviceClock(level);
        double eff = TankFactoryCrew.efficiency(site, day);
        int effPct = (int) Math.round(eff * 100.0D);

        // ---- the line ----------------------------------------------------
        rows.add(row("PRODUCTION LINE", "", HEAD, -1));
        rows.add(row("Efficiency", effPct + "%",
                effPct >= 100 ? GOOD : effPct >= 50 ? WARN : BAD, effPct));
        int seniorPct = (int) Math.round(VRConfig.COMMON.TANK_FACTORY_SENIOR_SHARE.get() * 100.0D);
        int handPct = (int) Math.round(VRConfig.COMMON.TANK_FACTORY_MACHINIST_SHARE.get() * 100.0D);
        rows.add(row("", "full strength = senior " + seniorPct + "% + 2 x " + handPct + "%",
                NEUTRAL, -1));

        // ---- crew, each with where they stand in seniority ---------------
        rows.add(row("CREW", "", HEAD, -1));
        boolean foreman = TankFactoryCrew.hired(site, 0);
        String fState = foreman ? "on duty"
                : site.workerDeadSince != 0L
                        ? "lost, back in " + secs(VRConfig.COMMON.BUILDER_RESPAWN_TICKS.get()
                                - (now - site.workerDeadSince))
                        : "hiring";
        rows.add(row("Machinist Foreman", fState, foreman ? GOOD : BAD, -1));
        if (!foreman) {
            rows.add(row("",
                    "no foreman: the line runs unsupervised at "
                            + Math.round(VRConfig.COMMON.TANK_FACTORY_UNATTENDED_EFFICIENCY
                                    .get() * 100.0D) + "%", WARN, -1));
        }

        int senior = TankFactoryCrew.seniorIndex(site, day);
        long need = TankFactoryCrew.seniorityTicks();
        for (int i = 0; i < site.crewIds.length; i++) {
            String nm = "Machinist " + (i + 1);
            if (site.crewIds[i] == null && site.crewDeadSince[i] == 0L) {
                rows.add(row(nm, "hiring", WARN, -1));
            } else if (site.crewDeadSince[i] != 0L) {
                long left = VRConfig.COMMON.BUILDER_RESPAWN_TICKS.get()
                        - (now - site.crewDeadSince[i]);
                rows.add(row(nm, "lost, back in " + secs(left), BAD, -1));
            } else {
                long service = TankFactoryCrew.serviceOf(site, i, day);
                if (i == senior) {
                    rows.add(row(nm, "SENIOR (" + days(service) + ")", GOOD, -1));
                } else {
                    // progress towards seniority
                    int pct = need <= 0L ? 100 : (int) Math.min(100L, service * 100L / need);
                    rows.add(row(nm, shortDays(service) + " / " + shortDays(need),
                            NEUTRAL, pct));
                }
            }
        }

        // A hangar makes airframes rather than ordnance, so it gets its own sections
        // instead of the ammunition and armour ones.
        boolean hangar = isHangar(site);
        if (hangar) {
            hangarSections(rows, level, site, faction);
            String hTitle = "Machinist Foreman - " + (faction.id == null ? "hangar" : faction.id);
            return new S2CFactoryData(hTitle, rows);
        }

        // ---- ammunition: what is in the crates, what each tank takes ----
        rows.add(row("AMMUNITION", "", HEAD, -1));
        int ammo = TankMagazine.count(level, faction);
        int cap = VRConfig.COMMON.TANK_AMMO_CAP.get();
        int crates = TankMagazine.magazinesOf(level, faction).size();
        int room = TankMagazine.roomFor(level, faction);
        rows.add(row("Barrels (ammunition)",
                crates + ", room for " + room,
                crates > 0 && room > 0 ? GOOD : crates > 0 ? WARN : BAD, -1));
        // With a cap the bar measures against the cap; without one, against what the
        // crates can hold in total.
        int capacity = ammo + room;
        rows.add(row("Shells in the crates", cap > 0 ? ammo + " / " + cap + " (cap)"
                        : ammo + " / " + capacity,
                ammo > 0 ? GOOD : BAD, cap > 0 ? pctOf(ammo, cap) : pctOf(ammo, capacity)));
        rows.add(row("Per tank sent out", String.valueOf(
                (int) VRConfig.COMMON.TANK_AMMO_PER_LOAD.get()), NEUTRAL, -1));

        // ---- production: each turn, why it will or will not run ----------
        int fIron = TankMagazine.stocked(level, faction, Items.f_42416_);
        int fPowder = TankMagazine.stocked(level, faction, Items.f_42403_);
        int iron = VillageEquipmentStock.get(faction, "iron_ingot") + fIron;
        int powder = VillageEquipmentStock.get(faction, "minecraft:gunpowder") + fPowder;
        int needIron = VRConfig.COMMON.TANK_AMMO_IRON_PER_BATCH.get();
        int needPowder = VRConfig.COMMON.TANK_AMMO_POWDER_PER_BATCH.get();
        int batch = VRConfig.COMMON.TANK_AMMO_PER_BATCH.get();

        // A full magazine pauses production before the iron is even looked at.
        boolean ammoFull = (cap > 0 && ammo >= cap) || room <= 0;
        boolean hasIron = iron >= needIron;
        String batchLine = ammoFull
                ? room <= 0
                        ? "no room in the crates - production paused"
                        : "at the cap - production paused"
                : !hasIron
                        ? "waiting on iron"
                        : batch + " shells, about every " + expectedGap(eff);
        rows.add(row("Next batch", batchLine,
                ammoFull ? NEUTRAL : hasIron ? GOOD : BAD, -1));
        // The share held in this factory's own chests is shown as "(+n)" beside the total.
        rows.add(row("Iron per batch", iron + inChests(fIron) + " / " + needIron,
                iron >= needIron ? GOOD : BAD, pctOf(iron, needIron)));
        // the last supply order placed for this faction, if any
        String order = FactoryOrders.lastOrder(faction.id);
        if (order != null) rows.add(row("", "last order: " + order, NEUTRAL, -1));
        rows.add(row("Gunpowder per batch", powder + inChests(fPowder) + " / " + needPowder,
                powder >= needPowder ? GOOD : WARN, pctOf(powder, needPowder)));
        if (powder < needPowder) {
            rows.add(row("", "gunpowder is bought when short", NEUTRAL, -1));
        }

        // ---- armour -------------------------------------------------------
        rows.add(row("ARMOUR", "", HEAD, -1));
        boolean teched = TechAccess.isActive(faction, Technology.BATTLE_TANKS);
        rows.add(row("Battle Tanks researched", teched ? "yes" : "NO",
                teched ? GOOD : BAD, -1));
        int parked = TankStock.at(site.center);
        int maxTanks = VRConfig.COMMON.TANK_MAX_PER_VILLAGE.get();
        rows.add(row("Tanks in the shed", parked + " / " + maxTanks,
                parked > 0 ? GOOD : NEUTRAL, maxTanks > 0 ? (int) Math.min(100L,
                        parked * 100L / maxTanks) : -1));

        // Tanks out at a fight, from the deployment records; one whose vehicle is not
        // loaded in the level is marked as out of sight.
        List<TankParty.Deployment> out = TankManager.deployedFromCenter(site.center);
        if (out.isEmpty()) {
            rows.add(row("Out at a fight", "none", NEUTRAL, -1));
        } else {
            rows.add(row("Out at a fight",
                    out.size() + (out.size() == 1 ? " tank" : " tanks"), WARN, -1));
            for (TankParty.Deployment d : out) {
                boolean live = d.vehicleId != null && level.m_8791_(d.vehicleId) != null;
                String where = d.objective == null ? "unknown"
                        : d.objective.m_123341_() + ", " + d.objective.m_123343_();
                rows.add(row("", "-> " + where
                        + (live ? "" : " (out of sight)"), NEUTRAL, -1));
            }
        }

        Long asmAt = TankStock.assemblyDoneAt(site.center);
        if (asmAt != null) {
            long left = Math.max(0L, asmAt - day);
            // the whole assembly time at the current efficiency
            long total = Math.max(1L, Math.round(
                    VRConfig.COMMON.TANK_ASSEMBLY_TICKS.get() / Math.max(0.05D, eff)));
            rows.add(row("Hull on the line",
                    "ready in " + eta(left), GOOD,
                    (int) Math.min(100L, (total - left) * 100L / total)));
        } else {
            rows.add(row("Hull on the line", "nothing under way", NEUTRAL, -1));
        }

        // ---- the budget for the next hull ---------------------------------
        int costIron = VRConfig.COMMON.TANK_COST_IRON.get();
        int costGold = VRConfig.COMMON.TANK_COST_GOLD.get();
        int fGold = TankMagazine.stocked(level, faction, Items.f_42417_);
        int gold = VillageEquipmentStock.get(faction, "gold_ingot") + fGold;
        rows.add(row("Iron for the next hull", iron + inChests(fIron) + " / " + costIron,
                iron >= costIron ? GOOD : WARN, -1));
        rows.add(row("Gold for the next hull", gold + inChests(fGold) + " / " + costGold,
                gold >= costGold ? GOOD : WARN, -1));
        if (fIron + fPowder + fGold > 0) {
            rows.add(row("", "(N) is what is sitting in this factory's own chests",
                    NEUTRAL, -1));
        }

        String title = "Machinist Foreman - " + (faction.id == null ? "factory" : faction.id);
        return new S2CFactoryData(title, rows);
    }

    /** True only for an anchored site that {@link FactoryKind} judges a hangar. */
    private static boolean isHangar(VillageProductionManager.Site site) {
        return site != null && site.anchor != null && FactoryKind.isHangar(site);
    }

    /** The hangar's sections: upgrades, airframes, the queue and the next airframe's budget. */
    private static void hangarSections(List<S2CFactoryData.Row> rows, ServerLevel level,
                                       VillageProductionManager.Site site, VillageFaction faction) {
        BlockPos center = site.center;

        // ---- what is fitted, and what refuses ----------------------------
        rows.add(row("UPGRADES", "", HEAD, -1));
        // Without resolved upgrade items there is nothing to list.
        if (!AircraftUpgrades.usable()) {
            rows.add(row("Immersive Aircraft fittings", "not available", BAD, -1));
            rows.add(row("", "no upgrade item resolved - the mod is absent, or has renamed them",
                    NEUTRAL, -1));
        } else {
        AircraftUpgrades.Group last = null;
        for (AircraftUpgrades.Fitting f : AircraftUpgrades.all()) {
            int held = AircraftUpgrades.stocked(level, faction, f);
            if (f.group() != last) {
                last = f.group();
                rows.add(row(f.group().label, "", NEUTRAL, -1));
            }
            String val;
            int tone;
            if (held > 0) { val = String.valueOf(held); tone = GOOD; }
            else if (FittingWorks.canAfford(faction, f.id())) { val = "can make"; tone = GOOD; }
            else if (FittingWorks.known(f.id())) { val = "no mats"; tone = WARN; }
            else { val = "-"; tone = NEUTRAL; }
            rows.add(row("  " + f.label(), val, tone, -1));
        }
        rows.add(row("", "BARRELS are counted first and are spent as items by a refit; "
                + "anything not stocked, the hangar BUILDS when a flight needs it, out of "
                + "the village's own iron, copper, gold and coal. Put materials in the CHESTS.",
                NEUTRAL, -1));
        rows.add(row("", "\"no mats\" means it cannot be afforded right now - the leader's "
                + "reserve is respected, so held-back metal is never spent on an airframe.",
                NEUTRAL, -1));
        }

        // ---- the airframes it holds
        rows.add(row("AIRFRAMES", "", HEAD, -1));
        boolean teched = TechAccess.isActive(faction, Technology.AERONAUTICS);
        rows.add(row("Aircraft researched", teched ? "yes" : "NO", teched ? GOOD : BAD, -1));
        int parked = SkyHangar.totalAt(center);
        int max = VRConfig.COMMON.SKY_AIRCRAFT_MAX.get();
        rows.add(row("Airframes in the hangar", parked + " / " + max,
                parked > 0 ? GOOD : NEUTRAL,
                max > 0 ? (int) Math.min(100L, parked * 100L / max) : -1));
        Map<AircraftBridge.Craft, Integer> shed =
                SkyHangar.PARKED.get(VillageFaction.centerKey(center));
        if (shed != null) {
            for (Map.Entry<AircraftBridge.Craft, Integer> e : shed.entrySet()) {
                if (e.getValue() == null || e.getValue() <= 0) continue;
                rows.add(row("  " + pretty(e.getKey()), String.valueOf(e.getValue()), GOOD, -1));
            }
        }

        // ---- what is going in, and next in line
        long key = VillageFaction.centerKey(center);
        Long done = SkyHangar.ASSEMBLING.get(key);
        AircraftBridge.Craft onLine = SkyHangar.ASSEMBLING_KIND.get(key);
        if (done != null) {
            long left = Math.max(0L, done - level.m_46467_());
            rows.add(row("On the line", (onLine == null ? "airframe" : pretty(onLine))
                    + " - ready in " + eta(left), GOOD, -1));
        } else {
            rows.add(row("On the line", "nothing under way", NEUTRAL, -1));
        }
        List<AircraftBridge.Craft> queue = SkyHangar.queueOf(center);
        rows.add(row("QUEUE", queue.isEmpty() ? "empty" : String.valueOf(queue.size()),
                HEAD, -1));
        if (queue.isEmpty()) {
            rows.add(row("", "nothing ordered - the hangar picks its own next airframe",
                    NEUTRAL, -1));
        } else {
            int civilian = 0, military = 0;
            for (AircraftBridge.Craft c : queue) {
                if (isMilitary(c)) military++; else civilian++;
            }
            // Counted by role first, then each airframe listed with what it costs.
            rows.add(row("Civilian airframes", String.valueOf(civilian),
                    civilian > 0 ? GOOD : NEUTRAL, -1));
            rows.add(row("Military airframes", String.valueOf(military),
                    military > 0 ? WARN : NEUTRAL, -1));
            int n = 1;
            for (AircraftBridge.Craft c : queue) {
                rows.add(row("  " + n++ + ". " + pretty(c),
                        isMilitary(c) ? "military" : "civilian",
                        isMilitary(c) ? WARN : NEUTRAL, -1));
                rows.add(row("", "     " + costLine(c), NEUTRAL, -1));
            }
        }
        // the next airframe: the head of the queue, or the hangar's own pick when it is empty
        AircraftBridge.Craft next =
                queue.isEmpty() ? SkyHangar.wantsNext(faction, center) : queue.get(0);
        int costIron = next == null ? 0 : SkyHangar.ironCost(next);
        int costGold = next == null ? 0 : SkyHangar.goldCost(next);
        int fIron = TankMagazine.stocked(level, faction, Items.f_42416_);
        int fGold = TankMagazine.stocked(level, faction, Items.f_42417_);
        int iron = VillageEquipmentStock.get(faction, "iron_ingot") + fIron;
        int gold = VillageEquipmentStock.get(faction, "gold_ingot") + fGold;
        rows.add(row("Next airframe",
                next == null ? "none chosen" : pretty(next), next == null ? NEUTRAL : GOOD, -1));
        rows.add(row("Iron for the next airframe", iron + inChests(fIron) + " / " + costIron,
                iron >= costIron ? GOOD : WARN, -1));
        rows.add(row("Gold for the next airframe", gold + inChests(fGold) + " / " + costGold,
                gold >= costGold ? GOOD : WARN, -1));
        if (fIron + fGold > 0) {
            rows.add(row("", "(N) is what is sitting in this hangar's own chests",
                    NEUTRAL, -1));
        }
    }

    private static boolean isMilitary(AircraftBridge.Craft c) {
        return c != null && c.role == AircraftBridge.Craft.Role.MILITARY;
    }

    private static String pretty(AircraftBridge.Craft c) {
        if (c == null) return "airframe";
        String s = c.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private static String costLine(AircraftBridge.Craft c) {
        return SkyHangar.ironCost(c) + " iron, " + SkyHangar.goldCost(c) + " gold";
    }

    /**
     * Re-sends a tank factory's page to every player of its faction within range.
     * The page is built once, only if someone is there to receive it.
     */
    public static void pushLive(ServerLevel level, VillageProductionManager.Site site,
                                VillageFaction faction) {
        if (site == null || site.anchor == null || faction == null) return;
        // only tank factories are pushed
        if (site.subtype != ProductionSubtype.TANK_FACTORY) {
            return;
        }
        S2CFactoryData msg = null;

        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_20275_(site.anchor.m_123341_() + 0.5D, site.anchor.m_123342_(),
                    site.anchor.m_123343_() + 0.5D) > PUSH_RANGE * PUSH_RANGE) continue;
            String team = p.m_5647_() == null ? null : p.m_5647_().m_5758_();
            if (team == null || !team.equals(faction.id)) continue;

            if (msg == null) {
                S2CFactoryData built = build(level, site, faction);
                msg = new S2CFactoryData(built.title, built.rows, false);
            }
            VRNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), msg);
        }
    }

    /** Time until something happens, as seconds, minutes or days. */
    private static String eta(long ticks) {
        if (ticks <= 0L) return "any moment";
        long s = ticks / 20L;
        if (s < 90L) return s + "s";
        if (ticks < 24000L) return s / 60L + " min";
        return shortDays(ticks) + " (" + (s / 60L) + " min)";
    }

    /** A tick span as days, to one decimal below ten, else whole. */
    private static String shortDays(long ticks) {
        double d = ticks / 24000.0D;
        return (d < 10.0D ? String.format("%.1f", d) : String.valueOf(Math.round(d))) + "d";
    }

    /** whole-number percent, capped at 100 */
    private static int pctOf(int have, int need) {
        if (need <= 0) return 100;
        return (int) Math.min(100L, (long) have * 100L / need);
    }

    /**
     * What a figure has sitting in the factory's own chests, as a "(+n)" tail on the stock
     * line - or nothing at all when the chests hold none.
     */
    private static String inChests(int heldInside) {
        return heldInside > 0 ? " (+" + heldInside + ")" : "";
    }

    /**
     * The expected gap between batches at this efficiency.
     *
     * <p>A stopped line has no gap, so it is stated as never rather than as a number.</p>
     */
    private static String expectedGap(double efficiency) {
        if (efficiency <= 0.0D) return "never - the line is stopped";
        long ticks = Math.round(ECONOMY_CYCLE_TICKS / efficiency);
        long s = ticks / 20L;
        if (s < 90L) return s + "s";
        return String.format("%.1f min", s / 60.0D);
    }

    private static S2CFactoryData.Row row(String label, String value, int tone, int bar) {
        return new S2CFactoryData.Row(label, value, tone, bar);
    }

    /** A tick span as whole seconds, or "any moment" once it has run out. */
    private static String secs(long ticks) {
        if (ticks <= 0L) return "any moment";
        return (ticks / 20L) + "s";
    }

    /** In-game days of service, or "just hired" below a tenth of a day. */
    private static String days(long ticks) {
        double d = ticks / 24000.0D;
        if (d < 0.1D) return "just hired";
        return (d < 10.0D ? String.format("%.1f", d) : String.valueOf(Math.round(d))) + " days";
    }
}
