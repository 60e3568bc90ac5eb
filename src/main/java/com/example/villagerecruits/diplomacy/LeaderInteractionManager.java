/*
 * Runs chat conversations between a player and a recruit leader: clickable menus, free bread on
 * per-player cooldowns, leader-only village orders and member permissions, and wars the player
 * asks for. Each menu button runs a /village_leader command that comes back into a public method
 * here, so a menu and its setters form a round trip. The order and permission setters all resolve
 * their faction, leadership and village center through orderCtx. requestWar queues war requests in
 * PENDING_WARS, and tick resolves each one later through decide, which weighs range, intel, rival
 * assaults, strength and spare soldiers before ordering a field army.
 */
package com.example.villagerecruits.diplomacy;

import com.example.villagerecruits.assessment.FactionAssessment;
import com.example.villagerecruits.assessment.FactionAssessmentManager;
import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.PlayerAutoOrders;
import com.example.villagerecruits.faction.PlayerVillagePermissions;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.intel.IntelAccess;
import com.example.villagerecruits.intel.IntelData;
import com.example.villagerecruits.intel.IntelRecord;
import com.example.villagerecruits.intel.IntelState;
import com.example.villagerecruits.intel.ScoutPartyFactory;
import com.example.villagerecruits.npcgroups.FieldArmyManager;
import com.example.villagerecruits.structures.workers.PlayerBuildConsent;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;
import com.talhanation.recruits.world.RecruitsFaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Player-facing leader interactions: free food and player-initiated war. */
public class LeaderInteractionManager {

    /**
     * Radius passed to localStrengthNear for both sides in decide, so strength is measured around
     * the marching center and around the defended center, not across whole factions.
     */
    private static final double LOCAL_RADIUS = 120.0;
    /**
     * decide refuses the war when FieldArmyManager.sendable reports fewer soldiers than this.
     */
    private static final int MIN_ATTACKERS = 15;

    /**
     * Per player, the world tick at which giveFood may hand out bread again. A missing entry reads
     * as 0, so a player's first request always passes. These are plain static maps, shared by
     * every level and held only in memory.
     */
    private static final Map<UUID, Long> FOOD_NEXT_TIME = new HashMap<>();
    /**
     * Cooldown lanes for requestCompanionBread, picked by its secondary flag. They are independent
     * of FOOD_NEXT_TIME and of each other, so one player can draw bread through all three lanes in
     * the same tick.
     */
    private static final Map<UUID, Long> THAI_FOOD_NEXT_TIME = new HashMap<>();
    private static final Map<UUID, Long> SECONDARY_FOOD_NEXT_TIME = new HashMap<>();

    /**
     * A war request captured when it is made. dueTick is the world tick from which tick() passes
     * it to decide. attackerCenter is the marching point used if the attacker's centers cannot be
     * resolved by then.
     */
    private static final class PendingWar {
        final UUID playerId; final String attackerFactionId, targetFactionId;
        final BlockPos attackerCenter; final long dueTick;
        PendingWar(UUID playerId, String attacker, String target, BlockPos center, long due) {
            this.playerId=playerId; attackerFactionId=attacker; targetFactionId=target; attackerCenter=center; dueTick=due;
        }
    }
    /**
     * Filled by requestWar and drained by tick. There is no per-player limit or de-duplication, so
     * each repeated request gets its own decision.
     */
    private static final List<PendingWar> PENDING_WARS = new ArrayList<>();

    private LeaderInteractionManager() { }

    /** Open the leader menu. */
    public static void openMenu(ServerPlayer player, AbstractRecruitEntity leader) {
        if (player == null || leader == null) return;
        if (!VRConfig.COMMON.LEADER_INTERACTION_ENABLED.get()) return;

        String leaderName = leader.m_7755_().getString();
        VillageFaction faction = VillageFactionManager.getFactionForPlayer(player);
        // Because of the short-circuit, factionLeader can only be true inside a player faction.
        // The two flags together pick which buttons are shown.
        boolean playerFaction = faction != null && PlayerBuildConsent.isPlayerFaction(faction.id);
        boolean factionLeader = playerFaction && isFactionLeader(player, faction.id);
        MutableComponent msg = speaker(leaderName)
                .m_7220_(Component.m_237113_(factionLeader ? "At your service. Your orders? " : "What do you need, soldier? ")
                        .m_130940_(ChatFormatting.YELLOW))
                .m_7220_(button("[Get Food]", ChatFormatting.GREEN, "/village_leader food",
                        "Ask the leader for free bread"));
        // In a player faction, only its leader sees the orders and permissions buttons and nobody
        // sees Request War. In any other faction the war request is offered instead.
        if (playerFaction) {
            if (factionLeader) {
                msg = msg.m_7220_(Component.m_237113_("  "))
                        .m_7220_(button("[Village Orders]", ChatFormatting.LIGHT_PURPLE, "/village_leader orders",
                                "Tell this village to attack or expand on its own"))
                        .m_7220_(Component.m_237113_("  "))
                        .m_7220_(button("[Village Permissions]", ChatFormatting.BLUE, "/village_leader perms",
                                "Choose whether your members can break blocks or open chests here"));
            }
        } else {
            msg = msg.m_7220_(Component.m_237113_("  "))
                    .m_7220_(button("[Request War]", ChatFormatting.RED, "/village_leader warlist",
                            "Ask the leader to go to war with another faction"));
        }
        if (VRConfig.COMMON.LEADER_HIRE_ENABLED.get()) {
            msg = msg.m_7220_(Component.m_237113_("  "))
                    .m_7220_(button("[Hire Troops]", ChatFormatting.AQUA, "/village_leader hire",
                            "Buy elite troops for emeralds"));
        }
        // Rebellion is offered only outside player factions and only when its config switch is on.
        // Hiring, above, depends on its switch alone.
        if (!playerFaction && VRConfig.COMMON.LEADER_REBEL_ENABLED.get()) {
            msg = msg.m_7220_(Component.m_237113_("  "))
                    .m_7220_(button("[Start Rebellion]", ChatFormatting.DARK_RED, "/village_leader rebel",
                            "Convince the leader to break away and found your own faction"));
        }
        player.m_213846_(msg);
    }

    /**
     * Acts on the center orderCtx picks with no explicit center, which is the faction center
     * nearest the player.
     */
    public static void openOrders(ServerPlayer player) {
        if (player == null) return;
        if (!VRConfig.COMMON.LEADER_INTERACTION_ENABLED.get()) return;
        Ctx ctx = orderCtx(player);
        if (ctx == null) return;

        // Each toggle's command carries the negated current state, so a click flips it. With
        // attack on, for example, the button sends "autoattack false".
        boolean atk = PlayerAutoOrders.isAttackEnabled(ctx.level, ctx.center);
        boolean exp = PlayerAutoOrders.isExpandEnabled(ctx.level, ctx.center);
        player.m_213846_(leaderLine("Orders for the village at [" + ctx.center.m_123341_() + ", "
                + ctx.center.m_123343_() + "]:"));
        player.m_213846_(Component.m_237113_("  ")
                .m_7220_(Component.m_237113_("Auto Attack: ").m_130940_(ChatFormatting.YELLOW))
                .m_7220_(state(atk))
                .m_7220_(Component.m_237113_("  "))
                .m_7220_(button(atk ? "[Stand Down]" : "[Attack On Sight]",
                        atk ? ChatFormatting.GRAY : ChatFormatting.RED,
                        "/village_leader autoattack " + !atk,
                        atk ? "Stop raiding enemies on their own"
                                : "Let this village pick its own targets and raid them")));
        player.m_213846_(Component.m_237113_("  ")
                .m_7220_(Component.m_237113_("Auto Expand: ").m_130940_(ChatFormatting.YELLOW))
                .m_7220_(state(exp))
                .m_7220_(Component.m_237113_("  "))
                .m_7220_(button(exp ? "[Stay Put]" : "[Settle New Land]",
                        exp ? ChatFormatting.GRAY : ChatFormatting.GREEN,
                        "/village_leader autoexpand " + !exp,
                        exp ? "Stop founding new villages"
                                : "Let this village found new villages when it is rich enough")));
    }

    /**
     * Passing a null center makes orderCtx use the nearest center and keeps the coordinates out of
     * the reply.
     */
    public static void setAutoAttack(ServerPlayer player, boolean on) {
        setAutoAttack(player, null, on);
    }

    /**
     * With a non-null center, orderCtx accepts it only if it matches one of the faction's own
     * centers. The reply then gets those coordinates appended through orderedFor.
     */
    public static void setAutoAttack(ServerPlayer player, BlockPos center, boolean on) {
        Ctx ctx = orderCtx(player, center);
        if (ctx == null) return;
        PlayerAutoOrders.setAttack(ctx.level, ctx.center, on);
        player.m_213846_(leaderLine((on
                ? "Understood. We will strike our enemies when the odds favour us."
                : "As you wish. We will not march unless you order it.")
                + orderedFor(ctx, center)));
    }

    public static void setAutoExpand(ServerPlayer player, boolean on) {
        setAutoExpand(player, null, on);
    }

    /**
     * Same flow as setAutoAttack: resolve the context, store the flag for that center, then
     * confirm with an optional coordinate suffix.
     */
    public static void setAutoExpand(ServerPlayer player, BlockPos center, boolean on) {
        Ctx ctx = orderCtx(player, center);
        if (ctx == null) return;
        PlayerAutoOrders.setExpand(ctx.level, ctx.center, on);
        player.m_213846_(leaderLine((on
                ? "Understood. We will send settlers out once we can afford it."
                : "As you wish. We will settle no new land.")
                + orderedFor(ctx, center)));
    }

    /**
     * Lists break and chest toggles for every other online player whose team name equals the
     * faction id. The leader is left out of the list.
     */
    public static void openPermissions(ServerPlayer player) {
        if (player == null) return;
        if (!VRConfig.COMMON.LEADER_INTERACTION_ENABLED.get()) return;
        Ctx ctx = orderCtx(player);
        if (ctx == null) return;

        player.m_213846_(leaderLine("Permissions for the village at [" + ctx.center.m_123341_() + ", "
                + ctx.center.m_123343_() + "]:"));
        List<ServerPlayer> members = factionMembers(ctx.level, ctx.faction.id, player.m_20148_());
        // With nobody else online, the leader gets a single note and no toggle rows.
        if (members.isEmpty()) {
            player.m_213846_(Component.m_237113_("  (No other faction members online. You already have full access here.)")
                    .m_130940_(ChatFormatting.GRAY));
            return;
        }
        // Reads use the long centerKey, while the setters receive the BlockPos itself. Both refer
        // to the same village center.
        long ck = VillageFaction.centerKey(ctx.center);
        for (ServerPlayer member : members) {
            String uuid = member.m_20148_().toString();
            boolean brk = PlayerVillagePermissions.isBreakGranted(ctx.level, ctx.faction.id, ck, member.m_20148_());
            boolean chest = PlayerVillagePermissions.isChestGranted(ctx.level, ctx.faction.id, ck, member.m_20148_());
            // One row per member. Each button embeds the member's UUID string and the negated
            // state, so a click routes back to setBreakPermission or setChestPermission and flips
            // only that grant.
            player.m_213846_(Component.m_237113_("  ")
                    .m_7220_(Component.m_237113_(member.m_36316_().getName()).m_130940_(ChatFormatting.AQUA))
                    .m_7220_(Component.m_237113_("  break ").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(state(brk))
                    .m_7220_(Component.m_237113_(" "))
                    .m_7220_(button(brk ? "[Revoke]" : "[Allow]", brk ? ChatFormatting.GRAY : ChatFormatting.GREEN,
                            "/village_leader breakperm " + uuid + " " + !brk,
                            brk ? "Stop " + member.m_36316_().getName() + " breaking village blocks"
                                    : "Let " + member.m_36316_().getName() + " break village blocks here"))
                    .m_7220_(Component.m_237113_("   chest ").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(state(chest))
                    .m_7220_(Component.m_237113_(" "))
                    .m_7220_(button(chest ? "[Revoke]" : "[Allow]", chest ? ChatFormatting.GRAY : ChatFormatting.GREEN,
                            "/village_leader chestperm " + uuid + " " + !chest,
                            chest ? "Stop " + member.m_36316_().getName() + " opening village chests"
                                    : "Let " + member.m_36316_().getName() + " open village chests here")));
        }
    }

    public static void setBreakPermission(ServerPlayer player, String uuidStr, boolean on) {
        setBreakPermission(player, null, uuidStr, on);
    }

    public static void setBreakPermission(ServerPlayer player, BlockPos center, String uuidStr, boolean on) {
        Ctx ctx = orderCtx(player, center);
        if (ctx == null) return;
        UUID target = parseUuid(uuidStr);
        if (target == null) { player.m_213846_(leaderLine("I don't know that person.")); return; }
        PlayerVillagePermissions.setBreakGranted(ctx.level, ctx.faction.id, ctx.center, target, on);
        // The name is looked up after the grant is stored. An offline target still gets the grant
        // and is named by the short UUID form from nameOf.
        String name = nameOf(ctx.level, target);
        player.m_213846_(leaderLine(on
                ? name + " may now break and rebuild " + villageWord(ctx, center) + "."
                : name + " may no longer break " + villageWord(ctx, center) + "'s stones."));
        // Only the nearest-center path, the one used from the chat menu, redraws the permissions
        // list so the leader sees the new state. Calls with an explicit center only reply.
        if (center == null) {
            openPermissions(player);
        }
    }

    public static void setChestPermission(ServerPlayer player, String uuidStr, boolean on) {
        setChestPermission(player, null, uuidStr, on);
    }

    /**
     * Mirrors setBreakPermission but stores the chest grant, with the same check order and the
     * same redraw only when center is null.
     */
    public static void setChestPermission(ServerPlayer player, BlockPos center, String uuidStr, boolean on) {
        Ctx ctx = orderCtx(player, center);
        if (ctx == null) return;
        UUID target = parseUuid(uuidStr);
        if (target == null) { player.m_213846_(leaderLine("I don't know that person.")); return; }
        PlayerVillagePermissions.setChestGranted(ctx.level, ctx.faction.id, ctx.center, target, on);
        String name = nameOf(ctx.level, target);
        player.m_213846_(leaderLine(on
                ? name + " may now take from " + villageWord(ctx, center) + "'s stores."
                : name + " may no longer open " + villageWord(ctx, center) + "'s stores."));
        if (center == null) {
            openPermissions(player);
        }
    }

    /**
     * Compares each online player's team name with factionId and skips the excluded id. A null
     * factionId yields an empty list.
     */
    private static List<ServerPlayer> factionMembers(ServerLevel level, String factionId, UUID exclude) {
        List<ServerPlayer> out = new ArrayList<>();
        if (factionId == null) return out;
        for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) {
            if (p.m_20148_().equals(exclude)) continue;
            if (p.m_5647_() != null && factionId.equals(p.m_5647_().m_5758_())) {
                out.add(p);
            }
        }
        return out;
    }

    private static UUID parseUuid(String s) {
        try { return UUID.fromString(s); } catch (IllegalArgumentException e) { return null; }
    }

    /**
     * Online players are named by m_36316_().getName(). Offline ones fall back to the first eight
     * characters of the UUID text, which is the part before its first hyphen.
     */
    private static String nameOf(ServerLevel level, UUID id) {
        ServerPlayer p = level.m_7654_().m_6846_().m_11259_(id);
        if (p != null) return p.m_36316_().getName();
        String s = id.toString();
        return s.substring(0, Math.min(8, s.length()));
    }

    /**
     * No suffix for a null center, because then the order applied to the village nearest the
     * player.
     */
    private static String orderedFor(Ctx ctx, BlockPos chosen) {
        if (chosen == null) return "";
        return " (" + ctx.center.m_123341_() + ", " + ctx.center.m_123343_() + ")";
    }

    /**
     * Same choice as orderedFor: "this village" for the nearest-center flow, explicit coordinates
     * when a center was named.
     */
    private static String villageWord(Ctx ctx, BlockPos chosen) {
        if (chosen == null) return "this village";
        return "the village at (" + ctx.center.m_123341_() + ", " + ctx.center.m_123343_() + ")";
    }

    /**
     * Carries what orderCtx resolved so each order or permission setter receives level, faction
     * and center together.
     */
    private record Ctx(ServerLevel level, VillageFaction faction, BlockPos center) { }

    private static Ctx orderCtx(ServerPlayer player) {
        return orderCtx(player, null);
    }

    /**
     * The checks run in order: has a faction, the faction passes
     * PlayerBuildConsent.isPlayerFaction, the player is its leader, and a center resolves. Each
     * failure sends its own refusal and returns null, so callers only need the null check.
     */
    private static Ctx orderCtx(ServerPlayer player, BlockPos chosen) {
        if (player == null) return null;
        ServerLevel level = player.m_284548_();
        VillageFaction faction = VillageFactionManager.getFactionForPlayer(player);
        if (faction == null) {
            player.m_213846_(leaderLine("You are not one of ours."));
            return null;
        }
        if (!PlayerBuildConsent.isPlayerFaction(faction.id)) {
            player.m_213846_(leaderLine("This village answers to no one but itself."));
            return null;
        }
        if (!isFactionLeader(player, faction.id)) {
            player.m_213846_(leaderLine("Only our leader can give that order."));
            return null;
        }
        // A chosen center goes through ownCenter, so a position the faction does not hold counts
        // as no center at all.
        BlockPos center = chosen != null
                ? ownCenter(faction, chosen)
                : VillageFactionManager.getNearestCenterOfFaction(level, faction, player.m_20183_());
        if (center == null) {
            player.m_213846_(leaderLine("We have no village here to command."));
            return null;
        }
        return new Ctx(level, faction, center);
    }

    /**
     * Matches by centerKey rather than by BlockPos equality, and returns the faction's own stored
     * position. Returns null when nothing matches.
     */
    private static BlockPos ownCenter(VillageFaction faction, BlockPos chosen) {
        long key = VillageFaction.centerKey(chosen);
        for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(faction)) {
            if (c != null && VillageFaction.centerKey(c) == key) return c;
        }
        return null;
    }

    /**
     * Returns false when belongsToOtherFaction says so, when the recruits faction is unknown, or
     * when the lookup throws anything at all, which includes an unset
     * FactionEvents.recruitsFactionManager.
     */
    public static boolean isFactionLeader(ServerPlayer player, String factionId) {
        try {
            if (PlayerVillagePermissions.belongsToOtherFaction(player, factionId)) return false;
            RecruitsFaction rf = FactionEvents.recruitsFactionManager.getFactionByStringID(factionId);
            return rf != null && player.m_20148_().equals(rf.getTeamLeaderUUID());
        } catch (Throwable t) {
            return false;
        }
    }

    private static MutableComponent state(boolean on) {
        return on ? Component.m_237113_("ON").m_130940_(ChatFormatting.GREEN)
                : Component.m_237113_("OFF").m_130940_(ChatFormatting.GRAY);
    }

    /** Give free bread to the player (with cooldown). */
    public static void giveFood(ServerPlayer player) {
        if (player == null) return;
        if (!VRConfig.COMMON.LEADER_INTERACTION_ENABLED.get()) return;
        ServerLevel level = player.m_284548_();
        VillageFaction faction = VillageFactionManager.getFactionForPlayer(player);
        if (faction == null) {
            player.m_213846_(leaderLine("You are not one of ours."));
            return;
        }
        // The cooldown is measured in ticks of the player's current level.
        long now = level.m_46467_();
        long cooldown = VRConfig.COMMON.LEADER_FOOD_COOLDOWN_TICKS.get();
        long next = FOOD_NEXT_TIME.getOrDefault(player.m_20148_(), 0L);
        if (now < next) {
            // Rounds the remaining ticks up to whole seconds at 20 ticks each. With 41 ticks left,
            // (41 + 19) / 20 gives 3s.
            long secs = (next - now + 19) / 20;
            player.m_213846_(leaderLine("I just gave you food. Come back in " + secs + "s."));
            return;
        }
        int amount = VRConfig.COMMON.LEADER_FOOD_AMOUNT.get();
        ItemStack bread = new ItemStack(Items.f_42406_, amount);
        boolean added = player.m_150109_().m_36054_(bread);
        // If the add reports failure and the stack is not empty, what is left in it goes to
        // m_36176_.
        if (!added && !bread.m_41619_()) {
            player.m_36176_(bread, false);
        }
        // The cooldown is stamped after the handout, however the bread was delivered.
        FOOD_NEXT_TIME.put(player.m_20148_(), now + cooldown);
        player.m_213846_(leaderLine("Here, take this bread for you and your soldiers."));
    }

    // Tops up a companion's bread storage towards targetStacks stacks, on a cooldown
    // lane separate from giveFood(). Only works while the player's faction holds land.
    public static boolean requestCompanionBread(ServerPlayer player,
                                                NonNullList<ItemStack> storage,
                                                int targetStacks,
                                                boolean secondary) {
        // Returns false, with no cooldown started, on null input, a non-positive target or a
        // disabled feature.
        if (player == null || storage == null || targetStacks <= 0
                || !VRConfig.COMMON.LEADER_INTERACTION_ENABLED.get()) return false;
        VillageFaction faction = VillageFactionManager.getFactionForPlayer(player);
        // Needs at least one center from resolveCenters, claimed or stored, so a faction with no
        // land gets nothing.
        if (faction == null || resolveCenters(player.m_284548_(), faction.id).isEmpty()) return false;

        // The target is counted in items at 64 per stack. Clamping targetStacks first keeps the
        // multiplication by 64 from overflowing int.
        int target = Math.min(0x01FFFFFF, targetStacks) * 64;
        int current = 0;
        // Counts bread in every slot, wherever it sits, so bread spread over several partial
        // stacks still counts toward the target.
        for (ItemStack stack : storage) {
            if (stack.m_150930_(Items.f_42406_)) current += stack.m_41613_();
        }
        if (current >= target) return false;

        // The clock is read through player.m_20194_().m_129783_(), not the player's own level as
        // in giveFood.
        long now = player.m_20194_().m_129783_().m_46467_();
        Map<UUID, Long> lane = secondary ? SECONDARY_FOOD_NEXT_TIME : THAI_FOOD_NEXT_TIME;
        if (now < lane.getOrDefault(player.m_20148_(), 0L)) return false;
        // Asks only for the shortfall, capped by the config amount. With targetStacks 2 the target
        // is 128; with 100 bread stored and an amount of 32, this requests 28.
        int requested = Math.min(VRConfig.COMMON.LEADER_FOOD_AMOUNT.get(), target - current);
        int added = addToStorage(storage, new ItemStack(Items.f_42406_, requested));
        // A failed add leaves the lane's cooldown untouched, so the next call can try again
        // straight away.
        if (added <= 0) return false;
        lane.put(player.m_20148_(), now + VRConfig.COMMON.LEADER_FOOD_COOLDOWN_TICKS.get());
        return true;
    }

    /**
     * Works in two passes. First it merges into stacks that ItemStack.m_150942_ accepts, up to
     * each stack's free room. Then it places the rest in empty slots. Returns how many items
     * moved. Example: 16 incoming, one bread stack of 60 with room for 64 takes 4, and an empty
     * slot takes the other 12, so it returns 16.
     */
    private static int addToStorage(NonNullList<ItemStack> storage, ItemStack incoming) {
        int before = incoming.m_41613_();
        for (ItemStack stack : storage) {
            if (incoming.m_41619_()) break;
            if (!ItemStack.m_150942_(stack, incoming)) continue;
            int move = Math.min(incoming.m_41613_(), stack.m_41741_() - stack.m_41613_());
            if (move > 0) {
                stack.m_41769_(move);
                incoming.m_41774_(move);
            }
        }
        for (int i = 0; i < storage.size() && !incoming.m_41619_(); i++) {
            if (storage.get(i).m_41619_()) {
                int move = Math.min(incoming.m_41613_(), incoming.m_41741_());
                // Each empty slot gets a split of at most m_41741_ items. Anything left over after
                // the last slot stays in incoming and is left out of the returned count.
                storage.set(i, incoming.m_255036_(move));
                incoming.m_41774_(move);
            }
        }
        return before - incoming.m_41613_();
    }

    // --- War ---

    /** Candidate war targets, from the given center or else from all of the faction's centers. */
    public static List<String> warCandidates(ServerPlayer player, BlockPos fromCenter) {
        List<String> candidates = new ArrayList<>();
        if (player == null) return candidates;
        if (!VRConfig.COMMON.LEADER_INTERACTION_ENABLED.get()) return candidates;
        ServerLevel level = player.m_284548_();
        VillageFaction faction = VillageFactionManager.getFactionForPlayer(player);
        // Only factions whose id starts with "village_" can go to war through the leader. Any
        // other caller gets an empty list.
        if (faction == null || !faction.id.startsWith("village_")) return candidates;
        RecruitsDiplomacyManager diplo = FactionEvents.recruitsDiplomacyManager;
        if (diplo == null) return candidates;
        // A given fromCenter limits the range test to that single center. Otherwise every resolved
        // center of the faction counts.
        List<BlockPos> myCenters = fromCenter != null ? java.util.List.of(fromCenter) : resolveCenters(level, faction.id);
        if (myCenters.isEmpty()) return candidates;
        collectWarTargets(level, faction, diplo, myCenters, candidates);
        return candidates;
    }

    /** Send the war target list to the player. */
    public static void sendWarTargets(ServerPlayer player) {
        if (player == null) return;
        if (!VRConfig.COMMON.LEADER_INTERACTION_ENABLED.get()) return;
        ServerLevel level = player.m_284548_();
        VillageFaction faction = VillageFactionManager.getFactionForPlayer(player);
        if (faction == null || !faction.id.startsWith("village_")) {
            player.m_213846_(leaderLine("You are not one of ours."));
            return;
        }
        RecruitsDiplomacyManager diplo = FactionEvents.recruitsDiplomacyManager;
        if (diplo == null) {
            player.m_213846_(leaderLine("I cannot weigh a war right now."));
            return;
        }
        List<BlockPos> myCenters = resolveCenters(level, faction.id);
        if (myCenters.isEmpty()) {
            player.m_213846_(leaderLine("We have no land to march from."));
            return;
        }

        // radius is used only in the log line below. The range test itself rereads ATTACK_RADIUS
        // in collectWarTargets.
        double radius = VRConfig.COMMON.ATTACK_RADIUS.get();
        List<String> candidates = new ArrayList<>();
        collectWarTargets(level, faction, diplo, myCenters, candidates);

        if (candidates.isEmpty()) {
            System.out.println("[VR LEADER] Nessun bersaglio per " + faction.id
                    + " (myCenters=" + myCenters.size() + ", radius=" + radius
                    + ", fazioni=" + VillageFactionManager.getAllFactions().size() + ")");
            player.m_213846_(leaderLine("There is no one worth attacking nearby."));
            return;
        }

        player.m_213846_(leaderLine("Who shall we attack?"));
        // One button per candidate. It runs the war command with that faction id, which leads to
        // requestWar.
        for (String id : candidates) {
            MutableComponent line = Component.m_237113_("  ")
                    .m_7220_(button("[" + id + "]", ChatFormatting.GOLD, "/village_leader war " + id,
                            "Ask the leader to declare war on " + id));
            player.m_213846_(line);
        }
    }

    /** Collect attackable target faction ids (skipping allies). */
    private static void collectWarTargets(ServerLevel level, VillageFaction faction,
                                          RecruitsDiplomacyManager diplo,
                                          List<BlockPos> myCenters, List<String> out) {
        // Squared radius, so it can be compared with m_123331_ results directly. A radius of 100
        // gives 10000.
        double radiusSq = (double) VRConfig.COMMON.ATTACK_RADIUS.get() * VRConfig.COMMON.ATTACK_RADIUS.get();
        for (VillageFaction other : VillageFactionManager.getAllFactions()) {
            // Skips the faction itself and null entries. Allies are dropped next; every other
            // relation, neutral or enemy, stays a candidate.
            if (other == null || other.id == null || other.id.equals(faction.id)) continue;
            RecruitsDiplomacyManager.DiplomacyStatus rel = diplo.getRelation(faction.id, other.id);
            if (rel == RecruitsDiplomacyManager.DiplomacyStatus.ALLY) continue;
            List<BlockPos> theirCenters = com.example.villagerecruits.claim
                    .VillageClaimIntegration.getCentersForFaction(level, other.id);
            if (theirCenters == null || theirCenters.isEmpty()) continue;
            boolean inRange = false;
            // The labelled break leaves both loops at the first pair of centers within range,
            // because one such pair is enough to add the faction.
            outer:
            for (BlockPos myCenter : myCenters) {
                for (BlockPos theirCenter : theirCenters) {
                    if (myCenter.m_123331_(theirCenter) <= radiusSq) { inRange = true; break outer; }
                }
            }
            if (inRange) out.add(other.id);
        }
    }

    /** A player asks the leader for war against a faction. */
    public static void requestWar(ServerPlayer player, String targetId) {
        if (player == null || targetId == null) return;
        if (!VRConfig.COMMON.LEADER_INTERACTION_ENABLED.get()) return;
        ServerLevel level = player.m_284548_();
        VillageFaction faction = VillageFactionManager.getFactionForPlayer(player);
        if (faction == null || !faction.id.startsWith("village_")) {
            player.m_213846_(leaderLine("You are not one of ours."));
            return;
        }
        // Asking for war on one's own faction is refused before anything is queued.
        if (targetId.equals(faction.id)) {
            player.m_213846_(leaderLine("I will not turn our blades on ourselves."));
            return;
        }
        VillageFaction target = VillageFactionManager.getFaction(targetId);
        if (target == null) {
            player.m_213846_(leaderLine("I do not know who you mean."));
            return;
        }
        // The marching point is fixed now as the faction center nearest the player. decide may
        // later swap it for a closer one.
        BlockPos attackerCenter = VillageFactionManager.getNearestCenterOfFaction(level, faction, player.m_20183_());
        if (attackerCenter == null) {
            player.m_213846_(leaderLine("We have no land to march from."));
            return;
        }

        // The answer waits LEADER_WAR_THINK_TICKS ticks. tick checks the due time against the
        // level it is given.
        long delay = VRConfig.COMMON.LEADER_WAR_THINK_TICKS.get();
        PENDING_WARS.add(new PendingWar(player.m_20148_(), faction.id, targetId, attackerCenter,
                level.m_46467_() + delay));
        player.m_213846_(leaderLine("Hmm... let me consider it."));
    }

    /** Resolve pending war decisions when their delay elapses. */
    public static void tick(ServerLevel level) {
        // Returns at once when nothing is queued, so the per-tick cost is nothing when no war is
        // pending.
        if (PENDING_WARS.isEmpty()) return;
        long now = level.m_46467_();
        Iterator<PendingWar> it = PENDING_WARS.iterator();
        while (it.hasNext()) {
            PendingWar pw = it.next();
            // Entries that are not yet due stay queued for a later tick.
            if (now < pw.dueTick) continue;
            decide(level, pw);
            // A due entry is removed once decide returns, whatever the outcome. A refused or
            // scouting-only request must be made again to be reconsidered.
            it.remove();
        }
    }

    // Applies the strength ratio check. An unrevealed enemy must be
    // scouted before a field army is sent.
    private static void decide(ServerLevel level, PendingWar pw) {
        // If the requester is offline when the decision falls due, the request is dropped without
        // a message.
        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(pw.playerId);
        if (player == null) return;
        VillageFaction attacker = VillageFactionManager.getFaction(pw.attackerFactionId);
        // The player must still be on the attacker's team and the attacking faction must still
        // exist. Otherwise the request lapses.
        if (attacker == null
                || player.m_5647_() == null || !pw.attackerFactionId.equals(player.m_5647_().m_5758_())) {
            player.m_213846_(leaderLine("That request no longer stands."));
            return;
        }
        VillageFaction defender = VillageFactionManager.getFaction(pw.targetFactionId);
        if (defender == null) {
            player.m_213846_(leaderLine("They are gone. There is no war to wage."));
            return;
        }
        RecruitsDiplomacyManager diplo = FactionEvents.recruitsDiplomacyManager;
        if (diplo == null) { player.m_213846_(leaderLine("I cannot weigh a war right now.")); return; }
        RecruitsDiplomacyManager.DiplomacyStatus rel = diplo.getRelation(pw.attackerFactionId, pw.targetFactionId);
        if (rel == RecruitsDiplomacyManager.DiplomacyStatus.ALLY) {
            player.m_213846_(leaderLine("We are bound by alliance to them. I will not betray it."));
            return;
        }
        // Also decides, further down, whether diplomacy is changed and which reply prefix is used.
        boolean alreadyEnemy = (rel == RecruitsDiplomacyManager.DiplomacyStatus.ENEMY);

        List<BlockPos> defCenters = com.example.villagerecruits.claim.VillageClaimIntegration
                .getCentersForFaction(level, pw.targetFactionId);
        if (defCenters == null || defCenters.isEmpty()) {
            player.m_213846_(leaderLine("They have no land to march on."));
            return;
        }
        // Falls back to the center recorded at request time when the attacker's centers cannot be
        // resolved.
        List<BlockPos> ourCenters = resolveCenters(level, pw.attackerFactionId);
        BlockPos defenderCenter = null, attackFrom = pw.attackerCenter;
        double bestSq = Double.MAX_VALUE;
        if (ourCenters == null || ourCenters.isEmpty()) {
            ourCenters = new ArrayList<>();
            ourCenters.add(pw.attackerCenter);
        }
        // Picks the closest pair of attacker and defender centers, and with it both attackFrom and
        // defenderCenter. With ours at distances of 300 and 80 from two defender centers, the one
        // at 80 wins.
        for (BlockPos ours : ourCenters) {
            if (ours == null) continue;
            for (BlockPos b : defCenters) {
                if (b == null) continue;
                double d = b.m_123331_(ours);
                if (d < bestSq) { bestSq = d; defenderCenter = b; attackFrom = ours; }
            }
        }
        if (defenderCenter == null) {
            player.m_213846_(leaderLine("They have no land to march on."));
            return;
        }
        double radius = VRConfig.COMMON.ATTACK_RADIUS.get();
        // Compared squared. A radius of 200 allows bestSq up to 40000.
        if (bestSq > radius * radius) {
            player.m_213846_(leaderLine("They are too far for us to reach."));
            return;
        }

        // Without intel the war does not start. If scouts are already out the leader waits.
        // Otherwise scouts are dispatched, their mission is recorded and the record is marked
        // SCOUTING, and the player must ask again later.
        if (!IntelAccess.mayAttack(level, attacker, pw.targetFactionId, defenderCenter)) {
            boolean looking = IntelAccess.isScouting(pw.attackerFactionId,
                    VillageFaction.centerKey(defenderCenter));
            if (looking) {
                player.m_213846_(leaderLine("Our scouts are still out there. I will not march blind."));
                return;
            }
            IntelRecord record = IntelData.get(pw.attackerFactionId,
                    VillageFaction.centerKey(defenderCenter));
            ScoutPartyFactory.DispatchResult dispatch = ScoutPartyFactory.dispatchDetailed(
                    level, attacker, attackFrom, record);
            if (!dispatch.sent()) {
                player.m_213846_(leaderLine("We do not know their lands, and cannot send scouts: "
                        + (dispatch.refusal() == null ? "the party could not set out."
                        : dispatch.refusal())));
                return;
            }
            IntelData.MISSIONS.add(dispatch.mission());
            IntelData.setState(level, record, IntelState.SCOUTING);
            player.m_213846_(leaderLine("We do not know their lands. Five recruits have set out as scouts first."));
            return;
        }

        // Back off while another faction's army is already assaulting this village.
        if (AttackLockManager.isContestedByOther(
                level, defenderCenter, pw.attackerFactionId, level.m_46467_())) {
            player.m_213846_(leaderLine(
                    "Another army is already assaulting them. We will wait our turn."));
            return;
        }

        // Missing assessments trigger one full recompute before the request is given up as
        // unmeasurable.
        FactionAssessment att = FactionAssessmentManager.get(pw.attackerFactionId);
        FactionAssessment def = FactionAssessmentManager.get(pw.targetFactionId);
        if (att == null || def == null) {
            FactionAssessmentManager.forceRecompute(level);
            att = FactionAssessmentManager.get(pw.attackerFactionId);
            def = FactionAssessmentManager.get(pw.targetFactionId);
        }
        if (att == null || def == null) {
            player.m_213846_(leaderLine("I cannot gauge their strength yet. Ask me again later."));
            return;
        }
        double attLocal = att.localStrengthNear(attackFrom, LOCAL_RADIUS);
        double defLocal = def.localStrengthNear(defenderCenter, LOCAL_RADIUS);
        double tot = attLocal + defLocal;
        // The attacker's share of the combined local strength. With 30 against 20 the ratio is
        // 0.6. When both are zero it is 0.5.
        double ratio = (tot <= 0) ? 0.5 : attLocal / tot;
        if (ratio < VRConfig.COMMON.ATTACK_MIN_STRENGTH_RATIO.get()) {
            player.m_213846_(leaderLine("They are far too strong for us. It would be a slaughter."));
            return;
        }
        // sendable is checked against MIN_ATTACKERS and then passed to orderAttack as the force
        // size.
        int sendable = FieldArmyManager.sendable(level, attacker, attackFrom);
        if (sendable < MIN_ATTACKERS) {
            player.m_213846_(leaderLine("We have too few soldiers to spare. Not yet."));
            return;
        }

        // The symmetric ENEMY relation is set only when the two factions are not enemies already,
        // and it is set before the army is ordered out.
        if (!alreadyEnemy) {
            VRDiplomacy.setSymmetric(diplo, pw.attackerFactionId, pw.targetFactionId,
                    RecruitsDiplomacyManager.DiplomacyStatus.ENEMY, level);
        }
        FieldArmyManager.Result march = FieldArmyManager.orderAttack(
                level, attacker, attackFrom, pw.targetFactionId, defenderCenter, sendable);
        // A successful march is prefixed according to alreadyEnemy. A failed one is reported with
        // only the manager's message.
        player.m_213846_(leaderLine(march.ok()
                ? (alreadyEnemy ? "We are already at war — " : "As you command — ") + march.message()
                : march.message()));
    }

    // --- Helpers ---

    private static List<BlockPos> resolveCenters(ServerLevel level, String factionId) {
        // Centers from the claim integration win when any exist. Otherwise the faction manager's
        // stored centers are used, and an empty list replaces null.
        List<BlockPos> claimed = com.example.villagerecruits.claim.VillageClaimIntegration
                .getCentersForFaction(level, factionId);
        if (claimed != null && !claimed.isEmpty()) return claimed;
        VillageFaction vf = VillageFactionManager.getFaction(factionId);
        List<BlockPos> mem = VillageFactionManager.getAllCentersOfFaction(vf);
        return (mem != null) ? mem : new ArrayList<>();
    }

    private static MutableComponent speaker(String leaderName) {
        // Prefix in the leader's own name, used as the opening of the main menu.
        return Component.m_237113_("<" + leaderName + "> ").m_130940_(ChatFormatting.GOLD);
    }

    private static MutableComponent leaderLine(String text) {
        // Standard "[Leader]" prefix for every reply, with the text in yellow.
        return Component.m_237113_("[Leader] ").m_130940_(ChatFormatting.GOLD)
                .m_7220_(Component.m_237113_(text).m_130940_(ChatFormatting.YELLOW));
    }

    private static MutableComponent button(String label, ChatFormatting color, String command, String hover) {
        // A click runs the command as the player through RUN_COMMAND. Hovering shows the hint
        // text.
        return Component.m_237113_(label).m_130948_(
                Style.f_131099_.m_131140_(color).m_131136_(true)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_(hover))));
    }
}
