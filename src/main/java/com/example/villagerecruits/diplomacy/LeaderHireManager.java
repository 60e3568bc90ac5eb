/*
 * Sells recruit soldiers to members of a village faction through clickable chat menus, and through
 * a storage-paid path for another UI. The chat flow runs from openHireMenu to openGroupSelection,
 * whose buttons run "/village_leader hire <type> [group] [count]" commands that end in hire, which
 * repeats hireOne up to a capped count. Each unit is looked up in the static OPTIONS catalogue,
 * priced by buyerCost, spawned on a free block beside the player and passed to
 * CommandEvents.handleRecruiting; only after that succeeds is it handed to the level, and any
 * recruit tax is credited to the faction's nearest village. hireFromThai follows the same steps
 * but takes the price from a supplied item list after recruiting succeeds.
 */
package com.example.villagerecruits.diplomacy;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.events.ExtraClassesCompat;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.thaiflush.ThaiFlushManager;
import com.example.villagerecruits.util.VRSpawn;
import com.talhanation.recruits.CommandEvents;
import com.talhanation.recruits.RecruitEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.world.RecruitsGroup;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;

/**
 * Hire commands offered to the village leader. Soldiers bought here are spawned next to the
 * player and recruited, optionally into one of the player's existing Recruits groups.
 */
public final class LeaderHireManager {
    /**
     * Only static members are used, so the class is never instantiated.
     */
    private LeaderHireManager() {}

    /** Sentinel group id meaning "recruit without joining a group". */
    private static final String NO_GROUP = "none";

    /**
     * One purchasable unit. Cost is read live from config.
     */
    private static final class HireOption {
        /**
         * id doubles as the registry path looked up under the "recruits" namespace and as the
         * argument of the hire command; label is only used in chat text.
         */
        final String id;
        final String label;
        final java.util.function.Supplier<Integer> cost;
        /** Whether the type can currently be hired (optional-mod types depend on their mod being present). */
        final java.util.function.Supplier<Boolean> available;

        HireOption(String id, String label, java.util.function.Supplier<Integer> cost,
                   java.util.function.Supplier<Boolean> available) {
            this.id = id;
            this.label = label;
            this.cost = cost;
            this.available = available;
        }
    }

    /** An available hire option with its resolved emerald cost, for UI rendering. */
    public record Offer(String typeId, String label, int cost) {}

    /**
     * The hire options currently available from this player's own faction, with their emerald
     * costs. Empty when the player has no faction or leader interaction or hiring is off.
     */
    public static java.util.List<Offer> offersFor(net.minecraft.server.level.ServerPlayer player,
                                                  net.minecraft.core.BlockPos villageCenter) {
        // Every early return hands back this same empty list, so callers never get null.
        java.util.List<Offer> out = new java.util.ArrayList<>();
        if (player == null) return out;
        if (!com.example.villagerecruits.config.VRConfig.COMMON.LEADER_INTERACTION_ENABLED.get()) return out;
        if (!com.example.villagerecruits.config.VRConfig.COMMON.LEADER_HIRE_ENABLED.get()) return out;
        com.example.villagerecruits.faction.VillageFaction faction =
                com.example.villagerecruits.faction.VillageFactionManager.getFactionForPlayer(player);
        if (faction == null) return out;
        // Catalogue order is kept, and options whose availability check fails are skipped rather
        // than listed with a price.
        for (HireOption opt : OPTIONS) {
            if (!opt.available.get()) continue;
            out.add(new Offer(opt.id, opt.label, buyerCost(faction, player, opt, villageCenter)));
        }
        return out;
    }

    /** The fixed hire catalogue. Optional-mod types are only offered while their mod is present. */
    private static final List<HireOption> OPTIONS = new java.util.ArrayList<>();
    static {
        // The cost and availability suppliers are read on each use, so config or compat flag
        // changes show up in the next menu without rebuilding this list.
        OPTIONS.add(new HireOption("recruit", "Recruit", () -> VRConfig.COMMON.LEADER_HIRE_COST_RECRUIT.get(), () -> true));
        OPTIONS.add(new HireOption("recruit_shieldman", "Shieldman", () -> VRConfig.COMMON.LEADER_HIRE_COST_SHIELDMAN.get(), () -> true));
        OPTIONS.add(new HireOption("bowman", "Bowman", () -> VRConfig.COMMON.LEADER_HIRE_COST_BOWMAN.get(), () -> true));
        OPTIONS.add(new HireOption("crossbowman", "Crossbowman", () -> VRConfig.COMMON.LEADER_HIRE_COST_CROSSBOWMAN.get(), () -> true));
        OPTIONS.add(new HireOption("nomad", "Nomad", () -> VRConfig.COMMON.LEADER_HIRE_COST_NOMAD.get(), () -> true));
        OPTIONS.add(new HireOption("horseman", "Horseman", () -> VRConfig.COMMON.LEADER_HIRE_COST_HORSEMAN.get(), () -> true));
        OPTIONS.add(new HireOption("captain", "Captain", () -> VRConfig.COMMON.LEADER_HIRE_COST_CAPTAIN.get(), () -> ExtraClassesCompat.CAPTAIN_MOD_PRESENT));
        OPTIONS.add(new HireOption("siege_engineer", "Siege Engineer", () -> VRConfig.COMMON.LEADER_HIRE_COST_SIEGE_ENGINEER.get(), () -> ExtraClassesCompat.SIEGE_MOD_PRESENT));
    }

    /** Bulk-buy amounts offered in the group menu (only those within the per-purchase cap). */
    private static final int[] BULK_STEPS = {5, 10, 25};

    /** Show the hire catalogue with each unit's emerald cost. */
    public static void openHireMenu(ServerPlayer player) {
        // The interaction switch is checked before the hire switch, so with interaction off the
        // player gets no message at all, while with only hiring off the leader refuses aloud.
        if (player == null) return;
        if (!VRConfig.COMMON.LEADER_INTERACTION_ENABLED.get()) return;
        if (!VRConfig.COMMON.LEADER_HIRE_ENABLED.get()) {
            player.m_213846_(leaderLine("I have no soldiers to sell."));
            return;
        }
        com.example.villagerecruits.faction.VillageFaction faction =
                com.example.villagerecruits.faction.VillageFactionManager.getFactionForPlayer(player);
        if (faction == null) {
            player.m_213846_(leaderLine("You are not one of ours."));
            return;
        }
        // May be null when no village of the faction is found; buyerCost then skips the port
        // captain discount.
        var villageCenter = com.example.villagerecruits.faction.VillageFactionManager
                .getNearestCenterOfFaction(player.m_284548_(), faction, player.m_20183_());

        player.m_213846_(leaderLine("These soldiers will fight for you. Pick your coin's worth:"));
        for (HireOption opt : OPTIONS) {
            if (!opt.available.get()) continue;
            // The price shown here comes from the same buyerCost used at purchase time, so a
            // leader sees base cost and other members see base plus tax.
            int cost = buyerCost(faction, player, opt, villageCenter);
            MutableComponent line = Component.m_237113_("  ")
                    .m_7220_(button("[" + opt.label + "]", ChatFormatting.AQUA,
                            "/village_leader hire " + opt.id, "Hire a " + opt.label + " for " + cost + " emeralds"))
                    .m_7220_(Component.m_237113_(" - " + cost + " emeralds").m_130940_(ChatFormatting.GREEN));
            player.m_213846_(line);
        }
    }

    /** After picking a soldier type, list the player's groups as destinations. */
    public static void openGroupSelection(ServerPlayer player, String typeId) {
        // Reached from the hire menu buttons; the faction and option are checked again because the
        // command can be typed by hand with any type id.
        if (player == null || typeId == null) return;
        if (!VRConfig.COMMON.LEADER_INTERACTION_ENABLED.get()) return;
        if (!VRConfig.COMMON.LEADER_HIRE_ENABLED.get()) {
            player.m_213846_(leaderLine("I have no soldiers to sell."));
            return;
        }
        com.example.villagerecruits.faction.VillageFaction faction =
                com.example.villagerecruits.faction.VillageFactionManager.getFactionForPlayer(player);
        if (faction == null) {
            player.m_213846_(leaderLine("You are not one of ours."));
            return;
        }
        HireOption opt = findOption(typeId);
        if (opt == null || !opt.available.get()) {
            player.m_213846_(leaderLine("I cannot get you one of those."));
            return;
        }
        // One row is sent per group the Recruits group manager reports for this player; with no
        // groups, only the "No group" row appears.
        List<RecruitsGroup> groups = RecruitEvents.recruitsGroupsManager.getPlayerGroups(player);
        player.m_213846_(leaderLine("Which group should the " + opt.label + " join?"));
        for (RecruitsGroup g : groups) {
            player.m_213846_(groupLine(typeId, opt, g.getUUID().toString(), g.getName(), " (" + g.getSize() + ")"));
        }
        // The sentinel row is always last and sends the literal NO_GROUP argument, which hireOne
        // treats as recruiting without a group.
        player.m_213846_(groupLine(typeId, opt, NO_GROUP, "No group", ""));
    }

    /** A destination row: the single-buy group button plus bulk buttons within the per-purchase cap. */
    private static MutableComponent groupLine(String typeId, HireOption opt, String groupArg, String label, String suffix) {
        // Single-buy and bulk buttons share this command prefix; bulk buttons only append the
        // count.
        String cmd = "/village_leader hire " + typeId + " " + groupArg;
        MutableComponent line = Component.m_237113_("  ")
                .m_7220_(button("[" + label + "]", ChatFormatting.AQUA, cmd, "Buy one " + opt.label + " for \"" + label + "\""))
                .m_7220_(Component.m_237113_(suffix).m_130940_(ChatFormatting.GRAY));
        // Read once per row, so all bulk buttons in a line use the same cap.
        final int max = VRConfig.COMMON.LEADER_HIRE_MAX_PER_PURCHASE.get();
        for (int n : BULK_STEPS) {
            // BULK_STEPS is ascending, so the first step above the cap ends the loop: with a cap
            // of 10 the row gets x5 and x10, with a cap of 4 it gets no bulk buttons.
            if (n > max) break;
            line = line.m_7220_(Component.m_237113_(" "))
                    .m_7220_(button("[x" + n + "]", ChatFormatting.GREEN, cmd + " " + n,
                            "Buy " + n + " " + opt.label + "s at once"));
        }
        return line;
    }

    /** Buy one soldier of {@code typeId} into {@code groupArg} ({@link #NO_GROUP} for none). */
    public static void hire(ServerPlayer player, String typeId, String groupArg) {
        // Single purchase is a bulk order of one.
        hire(player, typeId, groupArg, 1);
    }

    /**
     * Buy up to {@code wanted} soldiers, stopping early at the first unit that cannot be hired.
     * Only the first unit reports a refusal to the player.
     */
    public static void hire(ServerPlayer player, String typeId, String groupArg, int wanted) {
        // A null player or a player without a faction gives a null village center; the inner
        // overload still runs and hireOne then reports the refusal.
        com.example.villagerecruits.faction.VillageFaction faction =
                player == null ? null : com.example.villagerecruits.faction.VillageFactionManager.getFactionForPlayer(player);
        var villageCenter = faction == null ? null : com.example.villagerecruits.faction.VillageFactionManager
                .getNearestCenterOfFaction(player.m_284548_(), faction, player.m_20183_());
        hire(player, villageCenter, typeId, groupArg, wanted);
    }

    /**
     * Core order loop; villageCenter is only used for pricing, while tax always goes to the
     * village nearest the player at the time of each purchase.
     */
    public static void hire(ServerPlayer player, net.minecraft.core.BlockPos villageCenter,
                            String typeId, String groupArg, int wanted) {
        if (player == null || typeId == null) return;
        if (!VRConfig.COMMON.LEADER_INTERACTION_ENABLED.get()) return;
        if (!VRConfig.COMMON.LEADER_HIRE_ENABLED.get()) return;

        final int max = VRConfig.COMMON.LEADER_HIRE_MAX_PER_PURCHASE.get();
        // The count is clamped to between 1 and the per-purchase cap: wanted 25 with a cap of 10
        // gives 10, and wanted 0 or a negative number still gives 1.
        final int count = Math.max(1, Math.min(wanted, max));
        // Used only for the label in the confirmation text; a null result leaves the generic word
        // "soldier".
        HireOption label = findOption(typeId);
        int bought = 0;
        for (int i = 0; i < count; i++) {
            // bought == 0 is true only while nothing has been hired yet, so refusal messages are
            // spoken for the first attempt and suppressed after a partial order.
            if (!hireOne(player, villageCenter, typeId, groupArg, bought == 0)) break;
            bought++;
        }
        // With nothing hired, the refusal already sent by hireOne is the only feedback and the
        // menu is not reopened.
        if (bought <= 0) return;

        final String what = label == null ? "soldier" : label.label;
        final String where = groupName(player, groupArg);
        // For example, an order of 10 that fails on the fourth unit reports "3 ...s"; a full order
        // of one or of many gets its own wording.
        if (bought < count) {
            // The order stopped early: report what was actually hired.
            player.m_213846_(leaderLine("That is all I can spare - " + bought + " " + what
                    + (bought == 1 ? "" : "s") + " for you." + where));
        } else if (bought == 1) {
            player.m_213846_(leaderLine("A fine " + what + " for you. Lead them well." + where));
        } else {
            player.m_213846_(leaderLine(bought + " " + what + "s for you. Lead them well." + where));
        }
        // Without the panel UI, reopen the chat menu.
        if (!VRConfig.COMMON.LEADER_PANEL_UI.get()) openHireMenu(player);
    }

    /**
     * One purchase: resolve the group, create the recruit next to the player and hand it to
     * Recruits' recruiting logic, then credit any tax to the nearest village of the faction.
     *
     * @return false when nothing was hired and the caller's bulk loop should stop.
     */
    private static boolean hireOne(ServerPlayer player, net.minecraft.core.BlockPos villageCenter,
                                   String typeId, String groupArg, boolean speakOnRefusal) {
        ServerLevel level = player.m_284548_();
        com.example.villagerecruits.faction.VillageFaction faction =
                com.example.villagerecruits.faction.VillageFactionManager.getFactionForPlayer(player);
        if (faction == null) {
            if (speakOnRefusal) player.m_213846_(leaderLine("You are not one of ours."));
            return false;
        }
        HireOption opt = findOption(typeId);
        if (opt == null || !opt.available.get()) {
            if (speakOnRefusal) player.m_213846_(leaderLine("I cannot get you one of those."));
            return false;
        }

        // Resolve the group before spawning anything.
        RecruitsGroup group = null;
        // The sentinel is matched without regard to case, so "NONE" also means no group.
        if (groupArg != null && !groupArg.equalsIgnoreCase(NO_GROUP)) {
            UUID gid;
            try {
                // A malformed id refuses before any entity is created, so nothing needs undoing.
                gid = UUID.fromString(groupArg);
            } catch (IllegalArgumentException e) {
                if (speakOnRefusal) player.m_213846_(leaderLine("That's not one of your groups."));
                return false;
            }
            // The id must belong to one of the player's own groups; a valid UUID of another
            // player's group is refused like an unknown one.
            for (RecruitsGroup g : RecruitEvents.recruitsGroupsManager.getPlayerGroups(player)) {
                if (g.getUUID().equals(gid)) { group = g; break; }
            }
            if (group == null) {
                if (speakOnRefusal) player.m_213846_(leaderLine("That's not one of your groups."));
                return false;
            }
        }

        // A null entry means no entity type is registered under "recruits:" plus the option id.
        var rawType = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES
                .getValue(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("recruits", opt.id));
        if (rawType == null) {
            if (speakOnRefusal) player.m_213846_(leaderLine("I cannot get you one of those."));
            return false;
        }

        // The unchecked cast assumes each catalogue id names an entity type whose instances are
        // AbstractRecruitEntity.
        @SuppressWarnings("unchecked")
        AbstractRecruitEntity recruit = ((EntityType<? extends AbstractRecruitEntity>) rawType).m_20615_(level);
        if (recruit == null) {
            if (speakOnRefusal) player.m_213846_(leaderLine("I cannot get you one of those."));
            return false;
        }

        // Run the type's own spawn initialisation when it has one; types without it are left as created.
        try {
            // getMethod finds only a public no-argument initSpawn, inherited ones included; a
            // missing method or any exception it throws is swallowed and the recruit continues as
            // created.
            recruit.getClass().getMethod("initSpawn").invoke(recruit);
        } catch (Exception e) {
        }
        // The recruit carries the full buyer price, tax included, when it is handed to
        // handleRecruiting.
        recruit.setCost(buyerCost(faction, player, opt, villageCenter));
        // The four horizontal neighbours are tried first; only when all are blocked does the
        // search move to the player's own column.
        BlockPos spawnPos = safeSpawnNear(level, player.m_20183_());
        recruit.m_7678_(spawnPos.m_123341_() + 0.5, spawnPos.m_123342_(), spawnPos.m_123343_() + 0.5,
                level.f_46441_.m_188501_() * 360F, 0F);

        // group == null means no group (a requested id was validated above).
        boolean hired = CommandEvents.handleRecruiting(player, group, recruit, true);
        // On refusal the created recruit is passed to m_146870_ and the bulk loop stops; it is
        // never handed to the level.
        if (!hired) {
            recruit.m_146870_();
            return false;
        }
        recruit.setFollowState(1);

        // This step comes only after recruiting succeeded, so a refused purchase never reaches the
        // level.
        level.m_7967_(recruit);

        // Tax is computed again per unit and credited under the key of the nearest village center,
        // independent of the villageCenter used for pricing.
        int tax = taxCost(faction, player, opt);
        if (tax > 0) {
            var nearest = com.example.villagerecruits.faction.VillageFactionManager
                    .getNearestCenterOfFaction(level, faction, player.m_20183_());
            if (nearest != null) {
                com.example.villagerecruits.economy.merchant.VillageMerchantManager.creditTax(
                        level, com.example.villagerecruits.faction.VillageFaction.centerKey(nearest), tax);
            }
        }
        return true;
    }

    /**
     * Emerald Thai UI path: pay with emeralds from a storage snapshot and add the recruit to the
     * given group. Emeralds are only taken once the recruiting succeeded.
     */
    public static boolean hireFromThai(ServerPlayer player, String typeId, UUID groupId,
                                       NonNullList<ItemStack> storage) {
        // Unlike the chat path, a group is required here; there is no no-group option.
        if (player == null || groupId == null || storage == null) return false;
        com.example.villagerecruits.faction.VillageFaction faction =
                com.example.villagerecruits.faction.VillageFactionManager.getFactionForPlayer(player);
        if (faction == null) return false;
        HireOption opt = findOption(typeId);
        if (opt == null || !opt.available.get()) return false;

        // Same ownership rule as hireOne: the group must be one of this player's own.
        RecruitsGroup group = null;
        for (RecruitsGroup candidate : RecruitEvents.recruitsGroupsManager.getPlayerGroups(player)) {
            if (candidate.getUUID().equals(groupId)) { group = candidate; break; }
        }
        if (group == null) return false;

        net.minecraft.core.BlockPos villageCenter = VillageFactionManager
                .getNearestCenterOfFaction(player.m_284548_(), faction, player.m_20183_());
        // Negative configured prices are treated as free, so the balance check below cannot pass
        // with a negative amount.
        int price = Math.max(0, buyerCost(faction, player, opt, villageCenter));
        // The storage is only counted here; nothing is removed until recruiting has succeeded.
        if (ThaiFlushManager.count(storage, net.minecraft.world.item.Items.f_42616_) < price) return false;

        var rawType = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES
                .getValue(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("recruits", opt.id));
        if (rawType == null) return false;
        @SuppressWarnings("unchecked")
        AbstractRecruitEntity recruit = ((EntityType<? extends AbstractRecruitEntity>) rawType).m_20615_(player.m_284548_());
        if (recruit == null) return false;
        try {
            recruit.getClass().getMethod("initSpawn").invoke(recruit);
        } catch (Exception e) {
        }
        net.minecraft.core.BlockPos spawnPos = safeSpawnNear(player.m_284548_(), player.m_20183_());
        recruit.m_7678_(spawnPos.m_123341_() + 0.5, spawnPos.m_123342_(), spawnPos.m_123343_() + 0.5,
                player.m_284548_().f_46441_.m_188501_() * 360F, 0F);
        // The price is paid from the storage, so the recruiting itself is free.
        recruit.setCost(0);
        // On refusal the storage is untouched and the recruit is passed to m_146870_.
        if (!CommandEvents.handleRecruiting(player, group, recruit, true)) {
            recruit.m_146870_();
            return false;
        }
        // If taking the payment fails after recruiting, the recruit is passed to m_146870_ and
        // false is returned; the earlier count check normally keeps this from happening.
        if (!ThaiFlushManager.take(storage, net.minecraft.world.item.Items.f_42616_, price)) {
            recruit.m_146870_();
            return false;
        }
        recruit.setFollowState(1);
        player.m_284548_().m_7967_(recruit);
        // Tax is credited on top of the storage payment in the same way as the chat path, with
        // leaders crediting none.
        int tax = taxCost(faction, player, opt);
        if (tax > 0) {
            var nearest = VillageFactionManager.getNearestCenterOfFaction(player.m_284548_(), faction, player.m_20183_());
            if (nearest != null) {
                com.example.villagerecruits.economy.merchant.VillageMerchantManager.creditTax(
                        player.m_284548_(), com.example.villagerecruits.faction.VillageFaction.centerKey(nearest), tax);
            }
        }
        return true;
    }

    /** Human-readable suffix for the confirmation line, or "" when no group was joined. */
    private static String groupName(ServerPlayer player, String groupArg) {
        // Any unparsable or unknown id yields an empty suffix instead of an error, since the
        // purchase itself is already done.
        if (groupArg == null || groupArg.equalsIgnoreCase(NO_GROUP)) return "";
        try {
            UUID gid = UUID.fromString(groupArg);
            for (RecruitsGroup g : RecruitEvents.recruitsGroupsManager.getPlayerGroups(player)) {
                if (g.getUUID().equals(gid)) return " Sent to \"" + g.getName() + "\".";
            }
        } catch (IllegalArgumentException ignored) {
        }
        return "";
    }

    // --- helpers ---

    private static BlockPos safeSpawnNear(ServerLevel level, BlockPos playerPos) {
        // Direction.Plane.HORIZONTAL iterates the four compass directions, so the first clear
        // neighbour in that order wins.
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos feet = playerPos.m_121945_(dir);
            if (VRSpawn.isBodyClear(level, feet)) return feet;
        }
        // Fallback when every neighbour is blocked; it scans from the player's own block upward.
        return VRSpawn.firstBodyClearAtOrAbove(level,
                playerPos.m_123341_(), playerPos.m_123342_(), playerPos.m_123343_());
    }

    /**
     * Linear scan over the catalogue; a null or unknown id returns null, which every caller treats
     * as "cannot get you one of those".
     */
    private static HireOption findOption(String typeId) {
        for (HireOption o : OPTIONS) if (o.id.equals(typeId)) return o;
        return null;
    }

    /**
     * Tax needs both the config switch and MerchantPricing.isPlayerFaction to hold; otherwise
     * buyerCost returns the base price and taxCost returns 0.
     */
    private static boolean taxApplies(com.example.villagerecruits.faction.VillageFaction faction) {
        return com.example.villagerecruits.config.VRConfig.COMMON.RECRUIT_BUY_TAX_ENABLED.get()
                && com.example.villagerecruits.economy.merchant.MerchantPricing.isPlayerFaction(faction);
    }

    /** The purchase price shown to the buyer: base cost plus the recruit tax for non-leaders. */
    private static int buyerCost(com.example.villagerecruits.faction.VillageFaction faction,
                                 ServerPlayer player, HireOption opt,
                                 net.minecraft.core.BlockPos villageCenter) {
        // Base price is read from config on every call.
        int base = opt.cost.get();
        // Ports hire captains at half price, rounded up.
        if ("captain".equals(opt.id) && villageCenter != null
                && com.example.villagerecruits.economy.VillageSpecialization.isPort(
                        player.m_284548_(), faction, villageCenter)) {
            // Integer division with +1 rounds up: a base of 7 becomes 4, 6 becomes 3 and 1 stays
            // 1.
            base = (base + 1) / 2;
        }
        // The discounted base is what the tax is added to; the tax itself is not halved.
        if (!taxApplies(faction)) return base;
        boolean leader = LeaderInteractionManager.isFactionLeader(player, faction.id);
        // For example, a base of 20 with a recruit tax of 3 costs 23 for a member and 20 for the
        // faction leader.
        return leader ? base : base + com.example.villagerecruits.economy.merchant.MerchantData.recruitTaxFor(faction.id, opt.id);
    }

    /** The tax credited to the village for one unit; leaders pay none. */
    private static int taxCost(com.example.villagerecruits.faction.VillageFaction faction,
                               ServerPlayer player, HireOption opt) {
        // Mirrors the tax part of buyerCost, so the amount credited to the village equals the
        // markup the buyer paid.
        if (!taxApplies(faction)) return 0;
        boolean leader = LeaderInteractionManager.isFactionLeader(player, faction.id);
        return leader ? 0 : com.example.villagerecruits.economy.merchant.MerchantData.recruitTaxFor(faction.id, opt.id);
    }

    /**
     * Every leader reply shares this "[Leader] " prefix in gold, followed by the text in yellow.
     */
    private static MutableComponent leaderLine(String text) {
        return Component.m_237113_("[Leader] ").m_130940_(ChatFormatting.GOLD)
                .m_7220_(Component.m_237113_(text).m_130940_(ChatFormatting.YELLOW));
    }

    /**
     * Builds a clickable label that runs the given command when clicked and shows the hover text;
     * the command text is passed through unchanged.
     */
    private static MutableComponent button(String label, ChatFormatting color, String command, String hover) {
        return Component.m_237113_(label).m_130948_(Style.f_131099_
                .m_131140_(color)
                .m_131136_(true)
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_(hover))));
    }
}
