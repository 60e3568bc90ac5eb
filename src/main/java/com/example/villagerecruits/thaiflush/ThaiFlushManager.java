/*
 * Gives each player who has completed the leader dex a single bow-armed companion named
 * Thai_Flush, and uses that companion's stored supplies to run the player's recruit groups. Every
 * 20 player ticks, maintain checks eligibility and whether the companion is enabled. It then finds
 * the body, fetches it from an unloaded chunk or respawns it, brings it to the owner or holds it
 * in place, and re-applies its gear, team and ownership. Per-player state lives in ThaiFlushData
 * and is shared by the tick, the death, join, interact and respawn handlers, and the public panel
 * and storage methods. Every fifth maintain call, the owner's groups are fed, equipped and topped
 * up with hires, all paid from the companion's storage.
 */
package com.example.villagerecruits.thaiflush;

import com.example.villagerecruits.armory.ArmorKit;
import com.example.villagerecruits.armory.ArmoryAccess;
import com.example.villagerecruits.armory.ArmoryIds;
import com.example.villagerecruits.armory.ArmorySlot;
import com.example.villagerecruits.armory.GearKey;
import com.example.villagerecruits.armory.GearSet;
import com.example.villagerecruits.armory.TroopClass;
import com.example.villagerecruits.armory.TroopKind;
import com.example.villagerecruits.armory.cost.ArmoryPricing;
import com.example.villagerecruits.armory.cost.ItemPrice;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.curios.CuriosBridge;
import com.example.villagerecruits.data.NameDexSaveData;
import com.example.villagerecruits.diplomacy.LeaderHireManager;
import com.example.villagerecruits.diplomacy.LeaderInteractionManager;
import com.example.villagerecruits.food.FoodRetreat;
import com.example.villagerecruits.namedex.NameDex;
import com.example.villagerecruits.network.S2CThaiFlushData;
import com.example.villagerecruits.network.VRNetwork;
import com.example.villagerecruits.util.PlayerCompanions;
import com.example.villagerecruits.util.RecruitEquip;
import com.example.villagerecruits.util.VRSpawn;
import com.talhanation.recruits.RecruitEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.init.ModEntityTypes;
import com.talhanation.recruits.world.RecruitsGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Keeps the Thai_Flush companion of players who completed the leader dex: spawns, leads,
 * equips and removes it, and services the owner's recruit groups.
 */
@Mod.EventBusSubscriber
public final class ThaiFlushManager {
    /**
     * The MARKER flag in an entity's persistent data is the only test isThaiFlush uses. OWNER
     * holds the owner's UUID, which the death and join handlers read to find the right
     * PlayerState.
     */
    public static final String MARKER = "VR_ThaiFlush", OWNER = "VR_ThaiFlushOwner";
    /**
     * Both values are in ticks: 3000 is the wait after the companion dies, and 1200 is how long it
     * stays put after the owner dies. At 20 ticks a second these are 150 and 60 seconds.
     */
    public static final int RESPAWN_TICKS = 3000, OWNER_DEATH_HOLD_TICKS = 1200;
    /**
     * The distance thresholds are squared so they can be compared with m_20280_ values directly.
     * 36 means 6 blocks, and beyond that the companion walks toward its owner.
     */
    private static final double WALK_DISTANCE_SQR = 36D;
    /**
     * 100 means 10 blocks. Past this while walking, the companion also drops its current targets
     * so a fight does not keep it behind.
     */
    private static final double COMBAT_BREAK_DISTANCE_SQR = 100D;
    /**
     * 400 means 20 blocks. Past this the companion is placed next to the owner instead of walking.
     */
    private static final double TELEPORT_DISTANCE_SQR = 400D;

    private ThaiFlushManager() {}

    /**
     * Null-safe, and true only when the marker flag is set. The entity type alone does not decide
     * it.
     */
    public static boolean isThaiFlush(Entity entity) {
        return entity != null && entity.getPersistentData().m_128471_(MARKER);
    }

    /**
     * An empty leader list gives false, so a dex with no leaders can never count as complete.
     * Otherwise the player's count must equal the number of leader names exactly.
     */
    public static boolean leadersComplete(UUID playerId) {
        List<String> all = NameDex.allLeaderNames();
        return !all.isEmpty() && NameDex.countOf(playerId, false) == all.size();
    }

    /**
     * Runs only for server players in the END phase, and only when the player's tick counter is a
     * multiple of 20.
     */
    @SubscribeEvent public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.side.isClient()) return;
        if (!(event.player instanceof ServerPlayer player) || player.f_19797_ % 20 != 0) return;
        maintain(player);
    }

    /**
     * The order matters: eligibility, then the enabled flag, then find or fetch or respawn, then
     * follow or hold, then sync the UUID, record the place and restore the body, and last the
     * group service.
     */
    private static void maintain(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        NameDexSaveData.get(level);
        ThaiFlushData data = ThaiFlushData.get(level);
        ThaiFlushData.PlayerState state = data.state(player.m_20148_());
        // If the dex is no longer complete, any body is removed and both the UUID and a pending
        // respawn are cleared. The data is marked only when one of them actually changed.
        if (!leadersComplete(player.m_20148_())) {
            AbstractRecruitEntity old = find(level.m_7654_(), state.entityId);
            if (old != null) old.m_146870_();
            if (state.entityId != null || state.respawnAt != 0L) { state.entityId = null; state.respawnAt = 0L; data.m_77762_(); }
            return;
        }
        // Turning the companion off removes the body and clears the UUID but leaves respawnAt
        // alone, so a respawn wait still in progress survives a toggle.
        if (!state.enabled) {
            AbstractRecruitEntity old = find(level.m_7654_(), state.entityId);
            if (old != null) old.m_146870_();
            if (state.entityId != null) { state.entityId = null; data.m_77762_(); }
            return;
        }

        AbstractRecruitEntity thai = find(level.m_7654_(), state.entityId);
        // Time is read from one fixed level of the server, so the respawn, hold and fetch
        // timestamps share one clock whatever dimension the player is in.
        long now = level.m_7654_().m_129783_().m_46467_();
        if (thai == null) {
            // An unloaded chunk can hide a living UUID. Ask for the body to be fetched before
            // ever treating it as dead; a true death sets respawnAt.
            if (state.entityId != null && state.respawnAt == 0L) {
                // Fetch attempts are throttled by PlayerCompanions.FETCH_COOLDOWN using recallAt.
                // Returning without spawning keeps a body that is only unloaded from being
                // duplicated.
                if (now - state.recallAt >= PlayerCompanions.FETCH_COOLDOWN) {
                    state.recallAt = now;
                    PlayerCompanions.fetchUnloaded(player, state.entityId, state.lastAt, state.lastDim);
                }
                return;
            }
            // This point is reached with no UUID or with a death pending. For example, a death at
            // time 10000 sets respawnAt to 13000, and the first maintain call at or after 13000
            // spawns the new body.
            if (state.respawnAt > now) return; thai = spawn(player); if (thai == null) return;
            state.entityId = thai.m_20148_(); state.respawnAt = 0L; data.m_77762_();
            player.m_213846_(Component.m_237113_("Thai_Flush has arrived.").m_130940_(ChatFormatting.GOLD));
        }
        // followResumeAt is set by onDeath. While it lies in the future, bringToOwner is skipped.
        // Once it has passed, it is reset to 0 a single time.
        boolean holdingDeathLocation = state.followResumeAt > now;
        if (!holdingDeathLocation) {
            if (state.followResumeAt != 0L) { state.followResumeAt = 0L; data.m_77762_(); }
            thai = bringToOwner(thai, player);
            // Null means a move to another dimension did not give back a recruit. The next pass
            // finds the body again by UUID.
            if (thai == null) return;
        }
        // Moving to another dimension can give back a different entity object, so the stored UUID
        // is synced to the one now in use.
        if (!thai.m_20148_().equals(state.entityId)) { state.entityId = thai.m_20148_(); data.m_77762_(); }
        rememberPlace(data, state, thai);
        maintainBody(thai, player);
        // maintainBody always sets follow state 1, so the hold override has to come after it or it
        // would be undone every pass.
        if (holdingDeathLocation) { thai.setFollowState(2); thai.m_21573_().m_26573_(); }
        // Because maintain runs only on multiples of 20, this test passes on every fifth call.
        if (player.f_19797_ % 100 == 0) serviceGroups(player, data, state);
    }

    /**
     * Builds a bowman-type recruit and places it, centred, at the first clear spot at or above the
     * player. The marker, owner and body setup are all applied before the entity enters the level.
     */
    private static AbstractRecruitEntity spawn(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        AbstractRecruitEntity thai = (AbstractRecruitEntity) ModEntityTypes.BOWMAN.get().m_20615_(level);
        if (thai == null) return null;
        // Any failure of the reflective initSpawn call is ignored, so a recruit without that
        // method keeps its default spawn data.
        try { thai.getClass().getMethod("initSpawn").invoke(thai); } catch (Exception ignored) {}
        BlockPos at = VRSpawn.firstBodyClearAtOrAbove(level, player.m_146903_(), player.m_146904_(), player.m_146907_());
        thai.m_7678_(at.m_123341_() + .5D, at.m_123342_(), at.m_123343_() + .5D, player.m_146908_(), 0F);
        thai.getPersistentData().m_128379_(MARKER, true); thai.getPersistentData().m_128362_(OWNER, player.m_20148_());
        thai.setOwnerUUID(Optional.of(player.m_20148_())); thai.setIsOwned(true); thai.setGroupUUID(null); thai.setFollowState(1);
        // The gear and tags are applied before the final level call, so onJoin already sees the
        // marker and OWNER and records the new UUID.
        thai.m_21530_(); maintainBody(thai, player); level.m_7967_(thai); return thai;
    }

    /**
     * For example, at 15 blocks the squared distance is 225. That is not above 400, but it is
     * above 36 and 100, so targets are cleared and the companion paths to the owner at speed 1.25.
     */
    private static AbstractRecruitEntity bringToOwner(AbstractRecruitEntity thai, ServerPlayer owner) {
        if (thai.m_9236_() != owner.m_9236_()) {
            // A dimension change gives back an Entity that may not be a recruit. The caller treats
            // null as "try again next pass".
            Entity moved = thai.m_5489_(owner.m_284548_());
            if (!(moved instanceof AbstractRecruitEntity recruit)) return null;
            thai = recruit;
        }
        if (thai.m_20280_(owner) > TELEPORT_DISTANCE_SQR) {
            BlockPos at = VRSpawn.firstBodyClearAtOrAbove(owner.m_284548_(), owner.m_146903_(), owner.m_146904_(), owner.m_146907_());
            thai.m_6021_(at.m_123341_() + .5D, at.m_123342_(), at.m_123343_() + .5D); thai.m_21573_().m_26573_();
        } else if (thai.m_20280_(owner) > WALK_DISTANCE_SQR) {
            if (thai.m_20280_(owner) > COMBAT_BREAK_DISTANCE_SQR) { thai.m_6710_(null); thai.m_6703_(null); }
            thai.m_21573_().m_5624_(owner, 1.25D);
        }
        return thai;
    }

    /**
     * Re-applies everything on each call, but gear is replaced only when the item differs or lacks
     * the Unbreakable tag, so a body that is already correct keeps its items.
     */
    private static void maintainBody(AbstractRecruitEntity thai, ServerPlayer owner) {
        thai.getPersistentData().m_128379_(MARKER, true); thai.getPersistentData().m_128362_(OWNER, owner.m_20148_());
        thai.setOwnerUUID(Optional.of(owner.m_20148_())); thai.setIsOwned(true); thai.setFollowState(1); thai.m_21530_();
        thai.m_6593_(Component.m_237113_("Thai_Flush").m_130940_(ChatFormatting.GOLD)); thai.m_20340_(true);
        ensureArmor(thai, EquipmentSlot.HEAD, Items.f_42472_); ensureArmor(thai, EquipmentSlot.CHEST, Items.f_42473_);
        ensureArmor(thai, EquipmentSlot.LEGS, Items.f_42474_); ensureArmor(thai, EquipmentSlot.FEET, Items.f_42475_);
        ItemStack held = thai.m_21205_();
        // The bow is replaced if it is the wrong item, lacks the tag, or has either enchantment
        // below the required level. The replacement is a fresh stack, so extra enchantments on the
        // old bow are not kept.
        if (!held.m_150930_(Items.f_42411_) || !held.m_41784_().m_128471_("Unbreakable")
                || held.getEnchantmentLevel(Enchantments.f_44988_) < 3 || held.getEnchantmentLevel(Enchantments.f_44952_) < 1) {
            ItemStack bow = new ItemStack(Items.f_42411_); bow.m_41663_(Enchantments.f_44988_, 3); bow.m_41663_(Enchantments.f_44952_, 1);
            thai.m_8061_(EquipmentSlot.MAINHAND, unbreakable(bow));
        }
        // This is a top-up, not a fill: below 8 bread, 16 more are added, and one f_42412_ is
        // added only when none is present.
        if (thai.getInventory().m_18947_(Items.f_42406_) < 8) thai.getInventory().m_19173_(new ItemStack(Items.f_42406_, 16));
        if (thai.getInventory().m_18947_(Items.f_42412_) < 1) thai.getInventory().m_19173_(new ItemStack(Items.f_42412_, 1));
        // Thai_Flush stays out of recruit groups and takes the owner's faction and scoreboard team.
        if (thai.getGroupUUID().isPresent()) { UUID old = thai.getGroupUUID().get(); RecruitEvents.recruitsGroupsManager.removeMember(old, thai.m_20148_(), owner.m_284548_()); thai.setGroupUUID(null); }
        // With no team the value is empty and the VillageFactionID key is removed instead of being
        // stored as an empty string.
        String faction = owner.m_5647_() == null ? "" : owner.m_5647_().m_5758_();
        if (faction.isEmpty()) thai.getPersistentData().m_128473_("VillageFactionID"); else thai.getPersistentData().m_128359_("VillageFactionID", faction);
        // If the companion is on some other scoreboard team, it is taken off it. It is then put on
        // the owner's team when that is a PlayerTeam it is not already on.
        var current = owner.m_36329_().m_83500_(thai.m_6302_());
        if (current != null && current != owner.m_5647_()) owner.m_36329_().m_6519_(thai.m_6302_(), current);
        if (owner.m_5647_() instanceof PlayerTeam team && current != team) owner.m_36329_().m_6546_(thai.m_6302_(), team);
    }

    /**
     * Marks the data only when the block position or dimension really changed, so an idle
     * companion does not mark it every second. These values are what fetchUnloaded is given.
     */
    private static void rememberPlace(ThaiFlushData data, ThaiFlushData.PlayerState state, AbstractRecruitEntity thai) {
        BlockPos at = thai.m_20183_(); String dim = thai.m_9236_().m_46472_().m_135782_().toString();
        if (at.equals(state.lastAt) && dim.equals(state.lastDim)) return;
        state.lastAt = at; state.lastDim = dim; data.m_77762_();
    }
    /**
     * Changes the given stack in place and returns that same stack.
     */
    private static ItemStack unbreakable(ItemStack s) { s.m_41784_().m_128379_("Unbreakable", true); return s; }
    private static void ensureArmor(AbstractRecruitEntity t, EquipmentSlot slot, net.minecraft.world.item.Item item) { ItemStack s = t.m_6844_(slot); if (!s.m_150930_(item) || !s.m_41784_().m_128471_("Unbreakable")) t.m_8061_(slot, unbreakable(new ItemStack(item))); }

    /**
     * At HIGHEST priority, so this runs before other death listeners. A dying owner starts the
     * hold on a living companion, and a dying companion schedules its own respawn.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ThaiFlushData data = ThaiFlushData.get(player.m_284548_());
            ThaiFlushData.PlayerState state = data.existing(player.m_20148_());
            AbstractRecruitEntity thai = state == null ? null : find(player.m_20194_(), state.entityId);
            if (state != null && thai != null && thai.m_6084_()) {
                // Keep the companion at the death location for a while instead of following the respawned owner.
                state.followResumeAt = player.m_20194_().m_129783_().m_46467_() + OWNER_DEATH_HOLD_TICKS;
                thai.m_21573_().m_26573_(); data.m_77762_();
            }
            return;
        }
        // Needs the OWNER tag and a server level. state(owner) is used here rather than existing,
        // so the owner's entry is there even if it was missing.
        if (event.getEntity() instanceof AbstractRecruitEntity thai && isThaiFlush(thai) && thai.m_9236_() instanceof ServerLevel level && thai.getPersistentData().m_128403_(OWNER)) {
            UUID owner = thai.getPersistentData().m_128342_(OWNER); ThaiFlushData data = ThaiFlushData.get(level); ThaiFlushData.PlayerState state = data.state(owner);
            // Clearing the UUID sends maintain straight to the respawnAt wait instead of the
            // unloaded-fetch path.
            state.entityId = null;
            state.respawnAt = level.m_7654_().m_129783_().m_46467_() + RESPAWN_TICKS; data.m_77762_();
        }
    }

    /**
     * When a tagged body loads or spawns, its owner's state takes its UUID and any pending respawn
     * is cancelled. This is how a fetched body ends the wait.
     */
    @SubscribeEvent public static void onJoin(EntityJoinLevelEvent event) {
        if (!event.getLevel().m_5776_() && event.getEntity() instanceof AbstractRecruitEntity thai && isThaiFlush(thai) && thai.getPersistentData().m_128403_(OWNER) && event.getLevel() instanceof ServerLevel level) {
            ThaiFlushData data = ThaiFlushData.get(level); ThaiFlushData.PlayerState state = data.state(thai.getPersistentData().m_128342_(OWNER));
            state.entityId = thai.m_20148_(); state.respawnAt = 0L; data.m_77762_();
        }
    }

    /**
     * Every interaction with the companion is cancelled, on both sides and with either hand, so
     * default recruit handling never runs. Only a main-hand click on the server goes on to the
     * owner check.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getTarget() instanceof AbstractRecruitEntity thai) || !isThaiFlush(thai)) return;
        event.setCanceled(true);
        if (event.getHand() != InteractionHand.MAIN_HAND || event.getLevel().m_5776_()) return;
        if (event.getEntity() instanceof ServerPlayer player && thai.getPersistentData().m_128403_(OWNER) && player.m_20148_().equals(thai.getPersistentData().m_128342_(OWNER))) openPanel(player);
        else event.getEntity().m_213846_(Component.m_237113_("Only Thai_Flush's companion may command him."));
    }

    /**
     * Offers the teleport link only when the companion is found and alive. Clicking it runs the
     * /vrthai teleport command.
     */
    @SubscribeEvent public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ThaiFlushData.PlayerState state = ThaiFlushData.get(player.m_284548_()).existing(player.m_20148_());
        AbstractRecruitEntity thai = state == null ? null : find(player.m_20194_(), state.entityId);
        if (thai == null || !thai.m_6084_()) return;
        Component button = Component.m_237113_("[Respawn on Thai_Flush]").m_130938_(s -> s.m_131140_(ChatFormatting.GOLD).m_131162_(true)
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/vrthai teleport"))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("Teleport to your living companion"))));
        player.m_213846_(Component.m_237113_("Thai_Flush survived. ").m_130940_(ChatFormatting.YELLOW).m_7220_(button));
    }

    public static void openPanel(ServerPlayer player) { VRNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), S2CThaiFlushData.build(player)); }
    /**
     * The page is clamped to 0 or 1, so the title reads "1/2" or "2/2". The title style also
     * carries a string holding the current breadTargetStacks.
     */
    public static void openStorage(ServerPlayer player, int page) {
        ThaiFlushData data = ThaiFlushData.get(player.m_284548_()); ThaiFlushData.PlayerState state = data.state(player.m_20148_()); int safePage = Math.max(0, Math.min(1, page));
        ThaiFlushInventory inventory = new ThaiFlushInventory(data, state, safePage);
        int breadAvailable = count(state.storage, Items.f_42406_);
        Component title = Component.m_237113_((safePage + 1) + "/2 | Bread available: " + breadAvailable).m_130938_(s -> s.m_131138_("vr:thai-storage:" + state.breadTargetStacks));
        player.m_5893_(new SimpleMenuProvider((id, inv, ignored) -> ChestMenu.m_39246_(id, inv, inventory), title));
    }
    /**
     * Only the sign of delta is used, and only while a companion storage menu is open. For
     * example, a target of 0 with delta -5 stays 0, and the upper limit is STORAGE_SIZE.
     */
    public static void changeBreadTarget(ServerPlayer player, int delta) { if (!(player.f_36096_ instanceof ChestMenu menu) || !(menu.m_39261_() instanceof ThaiFlushInventory)) return; ThaiFlushData data = ThaiFlushData.get(player.m_284548_()); ThaiFlushData.PlayerState state = data.state(player.m_20148_()); state.breadTargetStacks = Math.max(0, Math.min(ThaiFlushData.STORAGE_SIZE, state.breadTargetStacks + (delta < 0 ? -1 : 1))); data.m_77762_(); }
    public static void backFromStorage(ServerPlayer player) { if (!(player.f_36096_ instanceof ChestMenu menu) || !(menu.m_39261_() instanceof ThaiFlushInventory)) return; player.m_6915_(); openPanel(player); }
    /**
     * Returns false without changing anything when the dex is incomplete. It calls maintain at
     * once, so enabling spawns the companion right away unless a respawn wait is still pending.
     */
    public static boolean toggleEnabled(ServerPlayer player) { ThaiFlushData data = ThaiFlushData.get(player.m_284548_()); ThaiFlushData.PlayerState state = data.state(player.m_20148_()); if (!leadersComplete(player.m_20148_())) return false; state.enabled = !state.enabled; if (!state.enabled) { AbstractRecruitEntity thai = find(player.m_20194_(), state.entityId); if (thai != null) thai.m_146870_(); state.entityId = null; } data.m_77762_(); maintain(player); return state.enabled; }
    /**
     * Returns 1 on success and 0 otherwise. It moves the player to the companion's own level at
     * the first clear spot, then plays a sound there.
     */
    public static int teleportPlayer(ServerPlayer player) { ThaiFlushData.PlayerState state = ThaiFlushData.get(player.m_284548_()).existing(player.m_20148_()); AbstractRecruitEntity thai = state == null ? null : find(player.m_20194_(), state.entityId); if (thai == null || !thai.m_6084_() || !(thai.m_9236_() instanceof ServerLevel target)) { player.m_213846_(Component.m_237113_("Thai_Flush is not alive right now.").m_130940_(ChatFormatting.RED)); return 0; } BlockPos at = VRSpawn.firstBodyClearAtOrAbove(target, thai.m_146903_(), thai.m_146904_(), thai.m_146907_()); player.m_8999_(target, at.m_123341_() + .5D, at.m_123342_(), at.m_123343_() + .5D, player.m_146908_(), player.m_146909_()); target.m_5594_(null, player.m_20183_(), SoundEvents.f_11852_, player.m_5720_(), 1F, 1F); return 1; }
    /**
     * Scans every server level by UUID, but only accepts recruits that carry the marker.
     */
    private static AbstractRecruitEntity find(MinecraftServer server, UUID id) { if (server == null || id == null) return null; for (ServerLevel level : server.m_129785_()) { Entity e = level.m_8791_(id); if (e instanceof AbstractRecruitEntity recruit && isThaiFlush(recruit)) return recruit; } return null; }

    /**
     * Skipped while the player has the storage menu open, so storage is not changed under their
     * hands. Per group the order is bread request, feeding, equipping, then auto-hiring, and the
     * data is marked at the end either way.
     */
    private static void serviceGroups(ServerPlayer player, ThaiFlushData data, ThaiFlushData.PlayerState state) {
        if (player.f_36096_ instanceof ChestMenu menu && menu.m_39261_() instanceof ThaiFlushInventory) return;
        LeaderInteractionManager.requestCompanionBread(player, state.storage, state.breadTargetStacks, false);
        for (RecruitsGroup group : RecruitEvents.recruitsGroupsManager.getPlayerGroups(player)) {
            ThaiFlushData.GroupSettings settings = state.settings(group.getUUID());
            if (state.feedTroops) feedGroup(player.m_20194_(), group, state);
            equipGroup(player.m_20194_(), group, settings, state);
            // Hiring needs the owner to be on a team. For example, with buyAt 2, stopAt 5 and 2
            // members, up to 3 hires are tried, and the loop stops at the first one that fails.
            if (settings.autoBuy && group.members.size() <= settings.buyAt && player.m_5647_() != null) {
                int missing = Math.max(0, settings.stopAt - group.members.size());
                for (int i = 0; i < missing && LeaderHireManager.hireFromThai(player, settings.troopType, group.getUUID(), state.storage); i++) {}
            }
        }
        data.m_77762_();
    }
    /**
     * Iterates over a copy of the member list. Each missing food unit costs 1 bread or 3 f_42405_
     * from storage and gives one bread. Running out ends feeding for the whole group, refreshing
     * the food cache only if this recruit got something. With a floor of 4 and 1 food carried, 3
     * bread are given.
     */
    private static void feedGroup(net.minecraft.server.MinecraftServer server, RecruitsGroup group, ThaiFlushData.PlayerState state) { for (UUID id : java.util.List.copyOf(group.members)) { AbstractRecruitEntity recruit = findAnyRecruit(server, id); if (recruit == null) continue; int floor = VRConfig.COMMON.FOOD_RATION_FLOOR.get(); int missing = floor - FoodRetreat.countFood(recruit); for (int i = 0; i < missing; i++) { if (!take(state.storage, Items.f_42406_, 1) && !take(state.storage, Items.f_42405_, 3)) { if (i > 0) FoodRetreat.invalidateFoodCache(recruit); return; } recruit.getInventory().m_19173_(new ItemStack(Items.f_42406_)); } if (missing > 0) FoodRetreat.invalidateFoodCache(recruit); } }
    /**
     * Does nothing when no gear is configured, and skips the companion itself. Sidearms are only
     * issued to ranged kinds.
     */
    private static void equipGroup(net.minecraft.server.MinecraftServer server, RecruitsGroup group, ThaiFlushData.GroupSettings settings, ThaiFlushData.PlayerState state) { if (settings.gear.isEmpty()) return; for (UUID id : java.util.List.copyOf(group.members)) { AbstractRecruitEntity recruit = findAnyRecruit(server, id); if (recruit == null || isThaiFlush(recruit)) continue; ServerLevel level = (ServerLevel) recruit.m_9236_(); TroopClass rank = TroopClass.of(level, recruit); TroopKind kind = TroopKind.of(recruit); issueBestArmor(level, state, settings, recruit, rank, kind); issueBestHand(level, state, settings, recruit, rank, kind, EquipmentSlot.MAINHAND, 0); issueBestHand(level, state, settings, recruit, rank, kind, EquipmentSlot.OFFHAND, 1); if (kind.isRanged()) issueBestSidearm(level, state, settings, recruit, rank, kind); issueBestCurios(level, state, settings, recruit, rank, kind); } }
    /**
     * Tries tiers 3 down to 1 and builds the list of slots that differ from the kit. If none
     * differ, it stops, because the highest defined tier is already worn. The whole kit is charged
     * at once, so if it cannot be paid for, nothing is equipped and the next lower tier is tried.
     */
    private static void issueBestArmor(ServerLevel level, ThaiFlushData.PlayerState state, ThaiFlushData.GroupSettings settings, AbstractRecruitEntity recruit, TroopClass rank, TroopKind kind) { for (int tier = 3; tier >= 1; tier--) { GearSet set = settings.gear.get(new GearKey(rank, kind, tier)); if (set == null || set.armor.isEmpty()) continue; ArmorKit kit = set.armor.get(ArmoryAccess.indexFor(recruit, set.armor.size())); List<ItemPrice> costs = new ArrayList<>(); List<java.util.Map.Entry<EquipmentSlot, ItemStack>> changes = new ArrayList<>(); for (ArmorySlot armorySlot : ArmorKit.SLOTS) { String pin = kit.get(armorySlot); ItemStack want = ArmoryIds.build(pin); EquipmentSlot slot = armorySlot.vanillaSlot(); if (!want.m_41619_() && !ArmoryIds.sameAs(recruit.m_6844_(slot), want)) { costs.add(ArmoryPricing.priceOf(level, pin)); changes.add(java.util.Map.entry(slot, want)); } } if (changes.isEmpty()) return; if (ThaiFlushStock.chargeAll(level, state, costs)) { for (var change : changes) RecruitEquip.equip(recruit, change.getKey(), change.getValue()); return; } } }
    /**
     * listKind 0 selects the main-hand list and any other value the offhand list. Already wearing
     * the best available pick ends the search, and an unaffordable pick falls through to a lower
     * tier.
     */
    private static void issueBestHand(ServerLevel level, ThaiFlushData.PlayerState state, ThaiFlushData.GroupSettings settings, AbstractRecruitEntity recruit, TroopClass rank, TroopKind kind, EquipmentSlot slot, int listKind) { for (int tier = 3; tier >= 1; tier--) { GearSet set = settings.gear.get(new GearKey(rank, kind, tier)); if (set == null) continue; List<String> pins = listKind == 0 ? set.main : set.offhand; if (pins.isEmpty()) continue; String pin = ArmoryAccess.pickFor(recruit, pins); ItemStack want = ArmoryIds.build(pin); if (want.m_41619_()) continue; if (ArmoryIds.sameAs(recruit.m_6844_(slot), want)) return; if (ThaiFlushStock.charge(level, state, ArmoryPricing.priceOf(level, pin))) { RecruitEquip.equip(recruit, slot, want); return; } } }
    /**
     * The sidearm counts as present if any inventory slot holds a matching item. A purchased one
     * is added to the inventory, not equipped.
     */
    private static void issueBestSidearm(ServerLevel level, ThaiFlushData.PlayerState state, ThaiFlushData.GroupSettings settings, AbstractRecruitEntity recruit, TroopClass rank, TroopKind kind) { for (int tier = 3; tier >= 1; tier--) { GearSet set = settings.gear.get(new GearKey(rank, kind, tier)); if (set == null || set.sidearm.isEmpty()) continue; String pin = ArmoryAccess.pickFor(recruit, set.sidearm); ItemStack want = ArmoryIds.build(pin); if (want.m_41619_()) continue; if (containsSame(recruit, want)) return; if (ThaiFlushStock.charge(level, state, ArmoryPricing.priceOf(level, pin))) { recruit.getInventory().m_19173_(want); return; } } }
    /**
     * Gathers every curio slot name from all tiers in first-seen order. Each slot then gets its
     * own tier search, where break ends that slot only.
     */
    private static void issueBestCurios(ServerLevel level, ThaiFlushData.PlayerState state, ThaiFlushData.GroupSettings settings, AbstractRecruitEntity recruit, TroopClass rank, TroopKind kind) { java.util.Set<String> slots = new java.util.LinkedHashSet<>(); for (int tier = 3; tier >= 1; tier--) { GearSet set = settings.gear.get(new GearKey(rank, kind, tier)); if (set != null) slots.addAll(set.curios.keySet()); } for (String slot : slots) for (int tier = 3; tier >= 1; tier--) { GearSet set = settings.gear.get(new GearKey(rank, kind, tier)); if (set == null || set.curioPins(slot).isEmpty()) continue; String pin = ArmoryAccess.pickFor(recruit, set.curioPins(slot)); ItemStack want = ArmoryIds.build(pin); if (want.m_41619_()) continue; if (ArmoryIds.sameAs(CuriosBridge.worn(recruit, slot), want)) break; if (ThaiFlushStock.charge(level, state, ArmoryPricing.priceOf(level, pin))) { CuriosBridge.equip(recruit, slot, want); break; } } }
    private static boolean containsSame(AbstractRecruitEntity recruit, ItemStack wanted) { for (int i = 0; i < recruit.getInventory().m_6643_(); i++) if (ArmoryIds.sameAs(recruit.getInventory().m_8020_(i), wanted)) return true; return false; }
    /**
     * Sums stack sizes across all matching stacks, not the number of stacks.
     */
    public static int count(NonNullList<ItemStack> storage, Item item) { int total = 0; for (ItemStack stack : storage) if (stack.m_150930_(item)) total += stack.m_41613_(); return total; }
    /**
     * Checks the total first, so nothing is consumed unless the whole amount is there. For
     * example, stacks of 3 and 5 with a take of 4 leave the first slot emptied and the second at
     * 4.
     */
    public static boolean take(NonNullList<ItemStack> storage, Item item, int amount) { if (amount <= 0) return true; if (count(storage, item) < amount) return false; int left = amount; for (int i = 0; i < storage.size() && left > 0; i++) { ItemStack stack = storage.get(i); if (!stack.m_150930_(item)) continue; int used = Math.min(left, stack.m_41613_()); stack.m_41774_(used); left -= used; if (stack.m_41619_()) storage.set(i, ItemStack.f_41583_); } return true; }
    /**
     * Same scan as find but without the marker check, so it returns any recruit with that UUID.
     */
    private static AbstractRecruitEntity findAnyRecruit(net.minecraft.server.MinecraftServer server, UUID id) { if (server == null || id == null) return null; for (ServerLevel level : server.m_129785_()) { Entity e = level.m_8791_(id); if (e instanceof AbstractRecruitEntity recruit) return recruit; } return null; }
}
