/*
 * Registers the /vrstock debug command tree and answers each subcommand with chat lines about the
 * village faction whose center is nearest the calling player. Handlers resolve that faction
 * through nearest or a direct lookup, then read stock counters, production sites, workshop data,
 * ore classification or prices from the economy and production classes, and send every line
 * through safe. Only grant changes state: it raises counters or fills village chests, calls
 * m_77762_ on VillageFactionSaveData, and then reuses show to print the new stockpile. Handlers
 * return 0 when they stop early on a missing player, village, family or targeted block, and 1
 * otherwise.
 */
package com.example.villagerecruits.commands;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.economy.materials.VillagePhysicalStock;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.production.ProductionSubtype;
import com.example.villagerecruits.structures.production.VillageProductionManager;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * Debug tool for the village stockpile. Shows the per-family counters, the
 * pending/debt lines, the construction points and the minerals of the nearest village.
 *
 *   /vrstock            → stockpile of the nearest village
 *   /vrstock grant <family> <n>  → fills the stock (wood/stone/sand/wool/all)
 */
public class VrStockCommand {

    /** Sends a feedback line to the source, ignoring any exception. */
    private static void safe(CommandSourceStack src, String msg) {
        // The message is supplied lazily through the lambda, and because every handler sends
        // through here, a failed send cannot abort a handler halfway through its lines or change
        // its return code.
        try { src.m_288197_(() -> Component.m_237113_(msg), false); } catch (Exception ignored) {}
    }

    /**
     * Bare /vrstock runs show, and each literal child dispatches to its own handler with only the
     * command source.
     */
    public static void register(RegisterCommandsEvent event) {
        // IntegerArgumentType.integer(1) rejects 0 and negative amounts at parse time, so grant
        // never sees an amount below 1; the family is a single word checked later by grant itself.
        event.getDispatcher().register(Commands.m_82127_("vrstock")
            .requires(src -> src.m_6761_(2)) // op level 2 only
            .executes(ctx -> show(ctx.getSource()))
            .then(Commands.m_82127_("classify").executes(ctx -> classify(ctx.getSource())))
            .then(Commands.m_82127_("ore").executes(ctx -> ore(ctx.getSource())))
            .then(Commands.m_82127_("workshop").executes(ctx -> workshop(ctx.getSource())))
            .then(Commands.m_82127_("trace").executes(ctx -> trace(ctx.getSource())))
            .then(Commands.m_82127_("price").executes(ctx -> price(ctx.getSource())))
            .then(Commands.m_82127_("sites").executes(ctx -> sites(ctx.getSource())))
            // /vrstock grant <family> <amount> — “all” fills every family at the same time.
            .then(Commands.m_82127_("grant")
                .then(Commands.m_82129_("family", StringArgumentType.word())
                    .then(Commands.m_82129_("amount", IntegerArgumentType.integer(1))
                        .executes(ctx -> grant(ctx.getSource(),
                            StringArgumentType.getString(ctx, "family"),
                            IntegerArgumentType.getInteger(ctx, "amount")))))));
    }

    /**
     * Returns null after already sending the error, so callers only need to return 0; a console
     * source has no player and always gets null here.
     */
    private static VillageFaction nearest(CommandSourceStack source) {
        ServerPlayer player = source.m_230896_();
        if (player == null) { safe(source, "§cOnly a player can use this command."); return null; }
        ServerLevel level = (ServerLevel) player.m_9236_();
        VillageFaction faction = VillageFactionManager.getFactionOwningNearestCenter(level, player.m_20183_());
        if (faction == null) safe(source, "§cNo village found nearby!");
        return faction;
    }

    /**
     * Prints the stockpile of the nearest village; it is also the final step of grant, which
     * re-resolves the faction through nearest.
     */
    private static int show(CommandSourceStack source) {
        VillageFaction faction = nearest(source); if (faction == null) return 0;
        // The player cannot be null here, because nearest only returns a faction when the source
        // is a player.
        ServerLevel level = (ServerLevel) source.m_230896_().m_9236_();
        safe(source, "§6=== Stockpile of §b" + faction.id + " §6===");
        StringBuilder fams = new StringBuilder("§7");
        // Walks every ResourceFamily in enum order, so families with a zero counter still appear.
        for (ResourceFamily f : ResourceFamily.values()) {
            fams.append(f.name()).append("=§f").append(VillageMaterialStock.get(faction, f)).append(" §7");
        }
        safe(source, fams.toString());
        safe(source, "§7cap per family=§f" + VillageMaterialStock.capFor(level, faction)
            + " §7(maxMaterialStock × owned villages)");
        if (VillagePhysicalStock.enabled()) {
            StringBuilder phys = new StringBuilder("§7pending/debt: §f");
            for (ResourceFamily f : ResourceFamily.values()) {
                // Negative map values are clamped to 0, and a family is listed only when one of
                // the two is positive; pending 5 and debt 2 prints NAME=+5/-2, and with nothing
                // pending the line is just its prefix.
                int p = Math.max(0, faction.pendingMaterials.getOrDefault(f, 0));
                int d = Math.max(0, faction.materialDebt.getOrDefault(f, 0));
                if (p > 0 || d > 0) phys.append(f.name()).append("=+").append(p).append("/-").append(d).append(' ');
            }
            safe(source, phys.toString());
        }
        safe(source, "§7construction(free list)=§f" + faction.constructionPoints);
        if (faction.oreCounts.isEmpty()) {
            safe(source, "§7minerals: §8none");
        } else {
            StringBuilder ores = new StringBuilder("§7minerals: §f");
            for (Map.Entry<String, Integer> e : faction.oreCounts.entrySet()) {
                // Only the minecraft: namespace is stripped, so minecraft:iron_ore with 3 prints
                // iron_ore=3 while other namespaces stay visible.
                ores.append(e.getKey().replace("minecraft:", "")).append('=').append(e.getValue()).append(' ');
            }
            safe(source, ores.toString());
        }
        return 1;
    }

    /**
     * Grants one family or all of them to the nearest village, then shows the result; an unknown
     * family returns 0 before any save call.
     */
    private static int grant(CommandSourceStack source, String familyArg, int amount) {
        VillageFaction faction = nearest(source); if (faction == null) return 0;
        ServerLevel level = (ServerLevel) source.m_230896_().m_9236_();
        // Matching is case-insensitive, and only this branch also adds the amount to
        // constructionPoints, so granting a single family leaves the construction treasury
        // untouched.
        if ("all".equalsIgnoreCase(familyArg)) {
            for (ResourceFamily f : ResourceFamily.values()) grantOne(source, level, faction, f, amount);
            faction.constructionPoints += amount;
            safe(source, "§7+" + amount + " to the construction treasury of §b" + faction.id);
        } else {
            ResourceFamily f = ResourceFamily.parse(familyArg);
            if (f == null) { safe(source, "§cUnknown family: " + familyArg + " (wood/stone/sand/wool/all)"); return 0; }
            grantOne(source, level, faction, f, amount);
        }
        // Runs after either branch so every successful grant reaches the save data before show
        // prints the updated values.
        VillageFactionSaveData.get(level).m_77762_();
        return show(source);
    }

    /** Grants one family. With physical storage the items are placed into the village chests,
     *  limited by the per-family cap; otherwise only the counter is raised. */
    private static void grantOne(CommandSourceStack source, ServerLevel level, VillageFaction faction,
                                 ResourceFamily f, int amount) {
        // Without physical storage the whole amount goes to VillageMaterialStock.add and is
        // reported in full, with no cap or chest check in this method.
        if (!VillagePhysicalStock.enabled()) {
            VillageMaterialStock.add(level, faction, f, amount);
            safe(source, "§a+" + amount + " " + f.name() + " §7to §b" + faction.id);
            return;
        }
        // Chests are scanned around the faction center closest to the player; if there is no
        // center, scan stays null and nothing can be placed.
        BlockPos center = nearestCenter(level, faction, source.m_230896_().m_20183_());
        VillagePhysicalStock.ChestScan scan = center == null ? null : VillagePhysicalStock.chestsOf(level, center);
        int cap = VillageMaterialStock.capFor(level, faction);
        // Room is the cap minus the current counter, floored at 0; cap 256, current 200, amount
        // 100 gives room 56 and toPlace 56.
        int room = Math.max(0, cap - VillageMaterialStock.get(faction, f));
        int toPlace = Math.min(amount, room);
        // placeCanonical reports how many items really went into chests, which may be less than
        // toPlace when the chests fill up.
        int placed = scan != null && !scan.chests.isEmpty() && toPlace > 0
            ? VillagePhysicalStock.placeCanonical(level, faction, scan.chests, f, toPlace) : 0;
        // The counter rises only by the placed count, so it stays in step with what the chests
        // hold.
        if (placed > 0) VillageMaterialStock.addPhysical(level, faction, f, placed);
        // Anything short of the full amount is reported as partial; in the example above placed 56
        // of 100 with room below the amount prints the cap reason, while room 0 missing only
        // because of absent chests prints the space reason.
        if (placed >= amount) {
            safe(source, "§a+" + placed + " " + f.name() + " §7(items in the chests) to §b" + faction.id);
        } else {
            safe(source, "§e+" + placed + "/" + amount + " " + f.name() + " §7— the rest was NOT given ("
                + (room < amount ? "cap reached" : "no space/chests in the village") + ")");
        }
    }

    /** Center of the faction nearest to the given position; falls back to the faction's main center. */
    private static BlockPos nearestCenter(ServerLevel level, VillageFaction faction, net.minecraft.core.BlockPos pos) {
        // Picks the center with the smallest c.m_123331_(pos) value; on a tie the first center in
        // the list wins.
        java.util.List<net.minecraft.core.BlockPos> centers =
            com.example.villagerecruits.claim.VillageClaimIntegration.getCentersForFaction(level, faction.id);
        // With no claim centers it falls back to faction.center, which grantOne treats as absent
        // when null.
        if (centers == null || centers.isEmpty()) return faction.center;
        net.minecraft.core.BlockPos best = null; double bestD = Double.MAX_VALUE;
        for (net.minecraft.core.BlockPos c : centers) {
            double d = c.m_123331_(pos);
            if (d < bestD) { bestD = d; best = c; }
        }
        return best;
    }

    /** Lists the production sites of the nearest village with coordinates, load state and worker
     *  state, plus the warehouse status per village center. */
    private static int sites(CommandSourceStack source) {
        // Sites come from VillageProductionManager by faction id, and the header shows how many
        // there are.
        VillageFaction faction = nearest(source); if (faction == null) return 0;
        ServerLevel level = (ServerLevel) source.m_230896_().m_9236_();
        java.util.List<VillageProductionManager.Site> list = VillageProductionManager.sitesOf(faction.id);
        safe(source, "§6=== Production sites of §b" + faction.id + " §6(" + list.size() + ") ===");
        for (VillageProductionManager.Site s : list) {
            boolean loaded = VillageProductionManager.isSiteLoaded(level, s);
            boolean centerLoaded = VillageProductionManager.isVillageCenterLoaded(level, s);
            // Ticks since the site was last seen loaded; under 2400 ticks counts as a grace period.
            long sinceSeen = level.m_46467_() - s.lastLoadedTick;
            // States are checked in order: loaded, then center loaded, then the grace window, then
            // offline; sinceSeen 1000 ticks prints unloaded for 50s, since the count is divided by
            // 20, and 2400 ticks is the 120 s boundary.
            String state = loaded
                ? " §a[loaded]"
                : (centerLoaded
                    ? " §e[unloaded, village online → no income]"
                    : (sinceSeen < 2400L
                        ? " §e[unloaded for " + (sinceSeen / 20) + "s → grace period, no income]"
                        : " §8[offline production]"));
            // A worker counts as alive only when an id is stored and the level still finds an
            // entity for it.
            boolean workerAlive = s.workerId != null && level.m_8791_(s.workerId) != null;
            safe(source, "§7- " + s.subtype.name() + " @ " + s.anchor.m_123344_()
                + state + (workerAlive ? " §aworker alive" : " §cworker missing")
                + (s.depleted ? " §6[dug out to bedrock → residual yield]" : ""));
            // Mines with seams enabled: describe the seam yield per economy cycle.
            if (s.subtype == ProductionSubtype.MINE && VRConfig.COMMON.MINE_SEAMS_ENABLED.get()) {
                java.util.List<String> seam = com.example.villagerecruits.structures.production.MineSeams.describe(level, s);
                safe(source, "§8    seam: " + (seam.isEmpty() ? "none" : String.join(", ", seam))
                    + " §8(per economy cycle)");
            }
        }
        if (VillagePhysicalStock.enabled()) {
            // Warehouse status once per village center, not once per site.
            java.util.Set<Long> seen = new java.util.HashSet<>();
            for (VillageProductionManager.Site s : list) {
                // Sites without a center are skipped, and Set.add returns false for a center key
                // already seen, so each center is scanned and printed once even when several sites
                // share it.
                if (s.center == null || !seen.add(VillageFaction.centerKey(s.center))) continue;
                VillagePhysicalStock.ChestScan scan = VillagePhysicalStock.chestsOf(level, s.center);
                // Fallback mode takes precedence over chest count; an empty chest list adds the
                // unloaded-chunks note only when the scan was not complete.
                String mode = scan.productionFallback
                    ? "§e[warehouse: FALLBACK production chests, " + scan.chests.size() + " chests]"
                    : scan.chests.isEmpty()
                        ? "§c[warehouse: no chest" + (scan.complete ? "" : " (building chunks unloaded)") + " → stockpile credit]"
                        : "§a[warehouse: " + scan.chests.size() + " chests in buildings]";
                safe(source, "§7center " + s.center.m_123344_() + " " + mode);
            }
        } else {
            // Only the summary line is printed when physical storage is off, since no chests are
            // scanned.
            safe(source, "§8warehouse storage disabled (physicalStorage=false) → stockpile counter");
        }
        return 1;
    }

    /**
     * /vrstock trace — prints the workshop trace of the held item for the nearest village.
     */
    private static int trace(CommandSourceStack source) {
        // Resolves the player and faction itself instead of through nearest, so its messages
        // differ from show and grant.
        ServerPlayer player = source.m_230896_();
        if (player == null) { safe(source, "§cOnly a player can use this command."); return 0; }
        ServerLevel level = player.m_284548_();
        net.minecraft.world.item.ItemStack held = player.m_21205_();
        // An empty hand returns 1, because the hint is a usage reminder rather than a failure.
        if (held.m_41619_()) { safe(source, "§8hold the gear (or the ingot) you want traced"); return 1; }
        VillageFaction f = com.example.villagerecruits.faction.VillageFactionManager
            .getFactionOwningNearestCenter(level, player.m_20183_());
        if (f == null) { safe(source, "§cNo village near you."); return 0; }
        // Each line returned by VillageWorkshop.trace becomes one chat message.
        for (String line : com.example.villagerecruits.economy.VillageWorkshop.trace(level, f, held))
            safe(source, line);
        return 1;
    }

    /**
     * /vrstock workshop — describes the forge workbench of the nearest village.
     */
    private static int workshop(CommandSourceStack source) {
        // Same player and faction checks as trace, but it needs no held item.
        ServerPlayer player = source.m_230896_();
        if (player == null) { safe(source, "§cOnly a player can use this command."); return 0; }
        ServerLevel level = player.m_284548_();
        VillageFaction f = com.example.villagerecruits.faction.VillageFactionManager
            .getFactionOwningNearestCenter(level, player.m_20183_());
        if (f == null) { safe(source, "§cNo village near you."); return 0; }
        safe(source, "§6-- forge workbench: §f" + f.id + " §6--");
        // Each line from VillageWorkshop.describe is sent as it comes.
        for (String line : com.example.villagerecruits.economy.VillageWorkshop.describe(level, f))
            safe(source, line);
        return 1;
    }

    /**
     * /vrstock price — prices the held item and shows whether the nearest faction can afford it.
     */
    private static int price(CommandSourceStack source) {
        // Prices the held item by its armory id, then checks affordability against the nearest
        // faction.
        ServerPlayer player = source.m_230896_();
        if (player == null) { safe(source, "§cOnly a player can use this command."); return 0; }
        ServerLevel level = player.m_284548_();
        net.minecraft.world.item.ItemStack held = player.m_21205_();
        if (held.m_41619_()) { safe(source, "§8hold the piece of gear you want priced"); return 1; }

        String id = com.example.villagerecruits.armory.ArmoryIds.idOf(held);
        safe(source, "§6-- armory price --");
        safe(source, "§7item §f" + id);
        com.example.villagerecruits.armory.cost.ItemPrice p =
            com.example.villagerecruits.armory.cost.ArmoryPricing.priceOf(level, id);
        // A refused price stops here with 1, so no affordability line is shown for an unpriceable
        // item.
        if (p.isRefused()) {
            safe(source, "§cunpriceable: §f" + p.refusal());
            // The refusal names the leaf item that blocked pricing.
            safe(source, "§8(the named item is the LEAF that blocked the walk — make that obtainable and everything above it becomes priceable)");
            return 1;
        }
        // A free price prints the word free instead of the cost description.
        safe(source, "§aprice: §f" + (p.isFree() ? "free" : p.describe()));

        // Affordability for the nearest faction
        VillageFaction f = com.example.villagerecruits.faction.VillageFactionManager
            .getFactionOwningNearestCenter(level, player.m_20183_());
        // Without a nearby faction the affordability line is simply skipped and the command still
        // returns 1.
        if (f != null) {
            safe(source, "§7faction §f" + f.id + "§7 can afford it: "
                + (p.canAfford(f) ? "§ayes" : "§cno §7(the pin is kept and waits)"));
        }
        return 1;
    }

    /**
     * /vrstock ore — diagnoses the ore system: whether the ore index is built, whether the targeted
     * block counts as an ore, and which resource counter, material, forge result and armory price
     * the held item maps to.
     */
    private static int ore(CommandSourceStack source) {
        // Runs the ore diagnostics in a fixed order: index, targeted block, then everything about
        // the held item.
        ServerPlayer player = source.m_230896_();
        if (player == null) { safe(source, "§cOnly a player can use this command."); return 0; }
        ServerLevel level = player.m_284548_();
        // ensureBuilt runs first so the index line reports the state after a build attempt; not
        // built yet appears only if the index is still missing afterwards.
        com.example.villagerecruits.structures.production.MinableOres.ensureBuilt(level);

        safe(source, "§6-- minable ores --");
        safe(source, "§7index: §f" + (com.example.villagerecruits.structures.production.MinableOres.isBuilt()
            ? com.example.villagerecruits.structures.production.MinableOres.dropCount() + " distinct drops from ore blocks"
            : "§cnot built yet"));

        // Targeted block (max 10 blocks): is it mined by the village miner?
        net.minecraft.world.phys.Vec3 eye = player.m_146892_();
        // Casts a ray of 10 blocks from the eye along the look direction, hitting block outlines
        // and ignoring fluids.
        net.minecraft.world.phys.BlockHitResult hit = player.m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(
            eye, eye.m_82549_(player.m_20154_().m_82490_(10.0)),
            net.minecraft.world.level.ClipContext.Block.OUTLINE,
            net.minecraft.world.level.ClipContext.Fluid.NONE, player));
        // A miss prints no block line and, unlike classify, does not end the command.
        if (hit.m_6662_() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
            net.minecraft.world.level.block.state.BlockState state =
                player.m_9236_().m_8055_(hit.m_82425_());
            boolean isOre = com.example.villagerecruits.structures.production.MinableOres.isOreBlock(state);
            safe(source, "§7block §f" + net.minecraftforge.registries.ForgeRegistries.BLOCKS
                .getKey(state.m_60734_()) + " §7→ " + (isOre ? "§amined by the village miner" : "§8not an ore"));
        }

        // Held item: which resource counter it lands in.
        net.minecraft.world.item.ItemStack held = player.m_21205_();
        // With an empty hand only the index and block lines are printed.
        if (held.m_41619_()) { safe(source, "§8hold an ore/ingot to see what the village makes of it"); return 1; }
        // String.valueOf keeps a null registry key printable instead of failing the concatenation.
        String id = String.valueOf(net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(held.m_41720_()));
        // A null counter means the item has no resource counter, which also skips the material and
        // smelting lines below.
        String counter = com.example.villagerecruits.structures.production.ProductionYields.counterKeyFor(held.m_41720_());
        safe(source, "§7item §f" + id + " §7→ " + (counter == null
            ? "§8not a village resource (discarded on deposit)"
            : "§acounter §f" + counter));
        // Mined drop, smelted metal and ingot tag side by side.
        safe(source, "§7  mined drop: §f" + (com.example.villagerecruits.structures.production.MinableOres.isMinedDrop(held.m_41720_()) ? "§ayes" : "§8no")
            + "  §7smelted metal: §f" + (com.example.villagerecruits.structures.production.MinableOres.isSmeltedProduct(held.m_41720_()) ? "§ayes" : "§8no")
            + "  §7ingot tag: §f" + (com.example.villagerecruits.structures.production.MinableOres.hasTagOrSubtag(held.m_41720_(), net.minecraftforge.common.Tags.Items.INGOTS) ? "§ayes" : "§8no"));

        // Material group of the counter and the stock spendable as that material.
        if (counter != null) {
            String group = com.example.villagerecruits.economy.materials.MaterialEquivalence.groupOf(counter);
            safe(source, "§7  material: §f" + (group == null
                ? "§8stands alone (no forge material tag)"
                : "§a" + group));
            VillageFaction f = com.example.villagerecruits.faction.VillageFactionManager
                .getFactionOwningNearestCenter(level, player.m_20183_());
            if (f != null) {
                // plain is the stock of this exact counter, while get is the amount spendable as
                // its material group.
                safe(source, "§7  stock here: §f" + com.example.villagerecruits.economy.materials.VillageEquipmentStock.plain(f, counter)
                    + " §7of this item, §f" + com.example.villagerecruits.economy.materials.VillageEquipmentStock.get(f, counter)
                    + " §7spendable as this material");
            }
        }

        // Smelting result, only for namespaced counters.
        if (counter != null && counter.indexOf(':') >= 0) {
            String ingot = com.example.villagerecruits.economy.VillageEconomySystem
                .smeltResultKey(level, counter);
            safe(source, "§7  forge: §f" + (ingot == null
                ? "§8no smelting recipe (already a finished good, or the mod processes it in a machine)"
                : "smelts into §a" + ingot));
        }

        // Armory price of the held item.
        com.example.villagerecruits.armory.cost.ItemPrice pz =
            com.example.villagerecruits.armory.cost.ArmoryPricing.priceOf(level,
                com.example.villagerecruits.armory.ArmoryIds.idOf(held));
        // Unlike price, this line tolerates a null ItemPrice and prints no price; a null refusal
        // means the price is usable and is described.
        safe(source, "§7  armory: §f" + (pz != null && pz.refusal() == null
            ? "§a" + pz.describe() : "§c" + (pz == null ? "no price" : pz.refusal())));
        return 1;
    }

    /**
     * /vrstock classify - targets the block under cursor (max 10 blocks) and prints the
     * resolved material group in the player's chat.
     */
    private static int classify(CommandSourceStack source) {
        // Targets the block under the cursor with the same 10-block ray as ore.
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            safe(source, "§cOnly a player can use this command.");
            return 0;
        }

        net.minecraft.world.phys.Vec3 eye = player.m_146892_();
        net.minecraft.world.phys.Vec3 look = eye.m_82549_(player.m_20154_().m_82490_(10.0));
        net.minecraft.world.phys.BlockHitResult hit = player.m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(
                eye, look,
                net.minecraft.world.level.ClipContext.Block.OUTLINE,
                net.minecraft.world.level.ClipContext.Fluid.NONE, player));
        // A miss returns 0 here, because the block is the only subject of this command.
        if (hit.m_6662_() != net.minecraft.world.phys.HitResult.Type.BLOCK) {
            safe(source, "§cNo block targeted (max 10 blocks).");
            return 0;
        }

        net.minecraft.core.BlockPos pos = hit.m_82425_();
        net.minecraft.world.level.block.Block block = player.m_9236_().m_8055_(pos).m_60734_();
        // The registry id of the block is printed next to the group that MaterialFamilies.describe
        // resolves for it.
        safe(source, "§7" + net.minecraftforge.registries.ForgeRegistries.BLOCKS.getKey(block) + " §f→ §a"
                + com.example.villagerecruits.economy.materials.MaterialFamilies.describe(block));
        return 1;
    }
}
