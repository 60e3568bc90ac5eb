/*
 * Runs two special companions for each player from the player's saved ReveData state. Reve is a
 * respawning bodyguard that follows its owner. HEROBRINE is bought with emerald blocks, gains
 * levels that unlock lightning, teleport and summoned soldiers, and earns souls from kills to pay
 * for those summons. Every 20th server tick of each player, maintainPlayer first removes
 * everything if the player lacks the full elite roster, then spawns or steers Reve, keeps
 * HEROBRINE's stats, AI and target, tends its summons, and every 100 ticks auto-summons and
 * resupplies. Forge event handlers add melee crits, soul credit, death and rejoin bookkeeping,
 * interaction blocking and respawn links, and public methods serve the panel and storage actions.
 * The managed entities are recognised by persistent-data markers and an owner UUID, and ability
 * cooldowns live in static maps keyed by entity UUID.
 */
package com.example.villagerecruits.reve;

import com.example.villagerecruits.armory.ArmoryIds;
import com.example.villagerecruits.armory.cost.ArmoryPricing;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.NameDexSaveData;
import com.example.villagerecruits.diplomacy.LeaderInteractionManager;
import com.example.villagerecruits.economy.merchant.RecruitBuyPricing;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.events.VillageGriefProtection;
import com.example.villagerecruits.faction.ShieldBannerPainter;
import com.example.villagerecruits.firearms.FirearmArsenal;
import com.example.villagerecruits.namedex.NameDex;
import com.example.villagerecruits.network.S2CReveData;
import com.example.villagerecruits.network.VRNetwork;
import com.example.villagerecruits.util.PlayerCompanions;
import com.example.villagerecruits.util.RecruitEquip;
import com.example.villagerecruits.util.VRSpawn;
import com.talhanation.recruits.RecruitEvents;
import com.talhanation.recruits.config.RecruitsServerConfig;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.ai.UseShield;
import com.talhanation.recruits.init.ModEntityTypes;
import com.talhanation.recruits.util.AttackUtil;
import com.talhanation.recruits.world.RecruitsGroup;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "village_recruits")
public final class ReveManager {
    /**
     * Boolean persistent-data flags that tell the three kinds of managed recruit apart; isReve,
     * isHerobrine and isSummon read them, and onJoin relies on them to decide whether a loading
     * entity is still the tracked one.
     */
    public static final String REVE_MARKER = "VR_Reve";
    public static final String HEROBRINE_MARKER = "VR_Herobrine";
    public static final String SUMMON_MARKER = "VR_HerobrineSummon";
    /**
     * Owner UUID written into every managed recruit's persistent data; onDeath, onJoin, onInteract
     * and basicEnemyCandidate read this tag rather than the recruit's own owner field.
     */
    public static final String OWNER = "VR_ReveOwner";
    /**
     * Links a summon to the HEROBRINE that created it; onJoin discards any summon whose stored
     * value differs from the player's current herobrineId.
     */
    public static final String HERO = "VR_HerobrineMaster";
    /**
     * 1200 ticks during which Reve stands still after its owner dies; onDeath sets
     * reveFollowResumeAt to now plus this value, and maintainReve holds Reve until the clock
     * passes it.
     */
    public static final int OWNER_DEATH_HOLD_TICKS = 20 * 60;
    /**
     * Price of one HEROBRINE level in buyHerobrineLevel; unlike the purchase price in VRConfig, it
     * is a fixed constant.
     */
    public static final int HEROBRINE_LEVEL_COST_BLOCKS = 50;

    private ReveManager() { }
    /**
     * Distances are kept squared so they compare directly against squared-distance results: past 6
     * blocks a companion walks back, past 20 it is teleported.
     */
    private static final double WALK_DISTANCE_SQR = 6.0 * 6.0;
    private static final double TELEPORT_DISTANCE_SQR = 20.0 * 20.0;
    /**
     * HEROBRINE may chase only while within 40 blocks of its owner or group anchor, and within 6
     * blocks of its target it drops a raised shield.
     */
    private static final double HEROBRINE_CHASE_FROM_OWNER_SQR = 40.0 * 40.0;
    private static final double HEROBRINE_SHIELD_LOWER_SQR = 6.0 * 6.0;
    /**
     * Fixed modifier ids let addPermanent see that a bonus is already present, so applying it
     * again does not stack a second copy.
     */
    private static final UUID HERO_MOVEMENT = UUID.fromString("7e7e0000-0000-4000-8000-000000000001");
    private static final UUID HERO_DAMAGE = UUID.fromString("7e7e0000-0000-4000-8000-000000000002");
    private static final UUID HERO_SPEED = UUID.fromString("7e7e0000-0000-4000-8000-000000000003");
    /**
     * Maps a victim's UUID to every HEROBRINE that landed a qualifying hit on it; onDeath removes
     * the entry and pays souls. Like the cooldown maps below, it lives only in memory and starts
     * empty after a restart.
     */
    private static final Map<UUID, Set<UUID>> SOUL_CREDIT = new HashMap<>();
    /**
     * World time at which each HEROBRINE may next use normal lightning, major lightning or
     * teleport; a missing entry reads as 0, so a new HEROBRINE can use each ability at once.
     */
    private static final Map<UUID, Long> NORMAL_LIGHTNING_AT = new HashMap<>();
    private static final Map<UUID, Long> MAJOR_LIGHTNING_AT = new HashMap<>();
    private static final Map<UUID, Long> TELEPORT_AT = new HashMap<>();
    /**
     * True only while strike deals lightning damage; onHurt runs inside that damage call on the
     * same thread and uses the flag to keep the melee crit off ability damage.
     */
    private static final ThreadLocal<Boolean> ABILITY_DAMAGE = ThreadLocal.withInitial(() -> false);

    /**
     * A null entity is never managed; each check reads only its own flag.
     */
    public static boolean isReve(Entity e) { return e != null && e.getPersistentData().m_128471_(REVE_MARKER); }
    public static boolean isHerobrine(Entity e) { return e != null && e.getPersistentData().m_128471_(HEROBRINE_MARKER); }
    public static boolean isSummon(Entity e) { return e != null && e.getPersistentData().m_128471_(SUMMON_MARKER); }

    /**
     * An empty elite list counts as incomplete, so with no elites defined nobody qualifies. For
     * example, with 12 elite names, a count of 12 qualifies and a count of 11 does not.
     */
    public static boolean elitesComplete(UUID playerId) {
        List<String> all = NameDex.allEliteNames();
        return !all.isEmpty() && NameDex.countOf(playerId, true) == all.size();
    }

    public static boolean isLeaderCompanion(Entity e) { return isReve(e); }
    /**
     * Returns null when the owner tag is absent, including for null entities.
     */
    public static UUID companionOwner(Entity e) { return e != null && e.getPersistentData().m_128403_(OWNER) ? e.getPersistentData().m_128342_(OWNER) : null; }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the server's end-of-tick phase counts, and only every 20th tick of the player's own
        // tick counter, so each player is maintained about once a second.
        if (event.phase != TickEvent.Phase.END || event.side.isClient() || !(event.player instanceof ServerPlayer player)) return;
        if (player.f_19797_ % 20 != 0) return;
        maintainPlayer(player);
    }

    private static void maintainPlayer(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        NameDexSaveData.get(level);
        // Every branch below that changes this state also flags the data, which is what gets the
        // change saved.
        ReveData data = ReveData.get(level);
        ReveData.PlayerState state = data.state(player.m_20148_());

        // Without the complete elite roster, Reve and any HEROBRINE run are removed.
        if (!elitesComplete(player.m_20148_())) {
            // Captured before discardHerobrineRun resets the run, so the data is still flagged
            // when there was something to clear.
            boolean hadRun = state.herobrineId != null || !state.summons.isEmpty() || state.souls != 0;
            discardLoaded(player.m_20194_(), state.reveId);
            discardHerobrineRun(player.m_20194_(), state);
            // Reve's id and respawn timer are cleared as well, so regaining the roster spawns a
            // fresh Reve on the next run instead of waiting out a timer.
            if (state.reveId != null || state.reveRespawnAt != 0L) {
                state.reveId = null;
                state.reveRespawnAt = 0L;
                data.m_77762_();
            }
            if (hadRun) data.m_77762_();
            return;
        }

        // Disabling affects Reve only; the HEROBRINE handling below still runs either way.
        if (!state.enabled) {
            discardLoaded(player.m_20194_(), state.reveId);
            if (state.reveId != null) { state.reveId = null; data.m_77762_(); }
        } else {
            maintainReve(player, data, state);
        }

        // HEROBRINE is tended only while loaded and alive; when its id is set but findRecruit
        // finds it in no loaded level, recallUnloadedHerobrine may pull it back from its last
        // remembered place.
        AbstractRecruitEntity hero = findRecruit(player.m_20194_(), state.herobrineId);
        if (hero != null && hero.m_6084_()) {
            rememberHerobrinePlace(data, state, hero);
            maintainHerobrine(player, data, state, hero);
            maintainSummons(player, data, state, hero);
        } else if (hero == null && state.herobrineId != null) {
            recallUnloadedHerobrine(player, data, state);
        }

        // Runs every fifth maintenance pass, since the caller already gates on multiples of 20. It
        // is skipped while the player's open chest menu shows a ReveInventory, so storage and
        // stock are not changed under the open chest.
        if (player.f_19797_ % 100 == 0 && hero != null && hero.m_6084_() && (!(player.f_36096_ instanceof ChestMenu menu) || !(menu.m_39261_() instanceof ReveInventory))) {
            // Bread is requested into Reve's storage only when the saved HEROBRINE food is bread;
            // the data is flagged only when the request reports success.
            if (state.food.m_150930_(Items.f_42406_) && LeaderInteractionManager.requestCompanionBread(player, state.storage, state.breadTargetStacks, true)) data.m_77762_();
            autoSummonSoldiers(player, hero);
            resupply(player.m_284548_(), data, state, hero);
        }
    }

    /**
     * Flags the data only when the block position or dimension actually changed, so a HEROBRINE
     * standing still causes no repeated saves.
     */
    private static void rememberHerobrinePlace(ReveData data, ReveData.PlayerState state, AbstractRecruitEntity hero) {
        BlockPos at = hero.m_20183_(); String dim = hero.m_9236_().m_46472_().m_135782_().toString();
        if (at.equals(state.herobrineAt) && dim.equals(state.herobrineDim)) return;
        state.herobrineAt = at; state.herobrineDim = dim; data.m_77762_();
    }

    /**
     * Recalls only in protect-owner mode. herobrineRecallAt is stamped before the fetch is tried,
     * so a failed fetch still waits the full PlayerCompanions.FETCH_COOLDOWN, measured on the same
     * server clock used for Reve's timers.
     */
    private static void recallUnloadedHerobrine(ServerPlayer player, ReveData data, ReveData.PlayerState state) {
        if (!state.protectOwner) return;
        long now = player.m_20194_().m_129783_().m_46467_();
        if (now - state.herobrineRecallAt < PlayerCompanions.FETCH_COOLDOWN) return; state.herobrineRecallAt = now;
        AbstractRecruitEntity fetched = PlayerCompanions.fetchUnloaded(player, state.herobrineId, state.herobrineAt, state.herobrineDim);
        if (fetched != null && fetched.m_6084_()) { rememberHerobrinePlace(data, state, fetched); maintainHerobrine(player, data, state, fetched); }
    }

    private static void maintainReve(ServerPlayer player, ReveData data, ReveData.PlayerState state) {
        long now = player.m_20194_().m_129783_().m_46467_(); AbstractRecruitEntity reve = findRecruit(player.m_20194_(), state.reveId);
        if (reve == null) {
            // Zero means no respawn is pending; with an id also set, Reve is treated as alive
            // elsewhere.
            if (state.reveId != null && state.reveRespawnAt == 0L) return; // Reve is alive but not loaded; never create a second one
            // A dead Reve waits until reveRespawnAt; a value of 0 with no id spawns at once.
            if (state.reveRespawnAt > now) return; reve = spawnReve(player);
            // spawnReve has already stored the id; this step also clears the respawn timer and
            // flags the data.
            if (reve == null) return; state.reveId = reve.m_20148_(); state.reveRespawnAt = 0L; data.m_77762_();
            player.m_213846_(Component.m_237113_("Reve has arrived.").m_130940_(ChatFormatting.LIGHT_PURPLE));
        }
        // True during the hold that onDeath starts when the owner dies.
        boolean holding = state.reveFollowResumeAt > now;
        // When the hold has expired, it is cleared once to 0. bringNear may move Reve to another
        // dimension and return a different entity object, which is why reve is reassigned and a
        // null result ends the pass.
        if (!holding) { if (state.reveFollowResumeAt != 0L) { state.reveFollowResumeAt = 0L; data.m_77762_(); } reve = bringNear(reve, player, 1.25, true); if (reve == null) return; }
        maintainReveBody(reve, player);
        // Applied after maintainReveBody, which sets follow state 1, so the hold's follow state 2
        // and stopped path win for this pass.
        if (holding) { reve.setFollowState(2); reve.m_21573_().m_26573_(); }
        // Keeps the stored id pointing at whatever entity bringNear returned, so findRecruit keeps
        // finding Reve.
        if (!reve.m_20148_().equals(state.reveId)) { state.reveId = reve.m_20148_(); data.m_77762_(); }
    }

    private static AbstractRecruitEntity spawnReve(ServerPlayer player) {
        // A null entity from the type means nothing is spawned and the caller retries on a later
        // pass.
        AbstractRecruitEntity reve = ModEntityTypes.RECRUIT.get().m_20615_(player.m_284548_()); if (reve == null) return null;
        // The spawn point is the first clear spot at or above the player, centred on the block.
        initSpawn(reve); BlockPos at = safeAt(player.m_284548_(), player.m_20183_());
        reve.m_7678_(at.m_123341_() + .5, at.m_123342_(), at.m_123343_() + .5, player.m_146908_(), 0F);
        reve.getPersistentData().m_128379_(REVE_MARKER, true); reve.getPersistentData().m_128379_("VR_Elite", true);
        reve.getPersistentData().m_128379_("VR_VillageLeader", true); reve.getPersistentData().m_128362_(OWNER, player.m_20148_());
        // The id is stored and flagged before the entity is added to the world. onJoin fires on
        // that add and discards any Reve whose UUID does not equal reveId, so this order is what
        // keeps the new Reve.
        maintainReveBody(reve, player); disableDrops(reve); ReveData data = ReveData.get(player.m_284548_()); data.state(player.m_20148_()).reveId = reve.m_20148_(); data.m_77762_(); player.m_284548_().m_7967_(reve); return reve;
    }

    /**
     * Reapplied on every pass, so ownership, markers, name, gear and food are restored even if
     * something else changed them. Gear is replaced only when it differs.
     */
    private static void maintainReveBody(AbstractRecruitEntity reve, ServerPlayer owner) {
        setOwned(reve, owner); reve.setFollowState(1); reve.getPersistentData().m_128379_(REVE_MARKER, true); reve.getPersistentData().m_128379_("VR_Elite", true); reve.getPersistentData().m_128379_("VR_VillageLeader", true);
        reve.m_6593_(Component.m_237113_("Reve").m_130940_(ChatFormatting.LIGHT_PURPLE)); reve.m_20340_(true);
        ensureReveGear(reve, EquipmentSlot.HEAD, enchanted(Items.f_42472_, Enchantments.f_44965_, 4));
        ensureReveGear(reve, EquipmentSlot.CHEST, enchanted(Items.f_42473_, Enchantments.f_44965_, 4));
        ensureReveGear(reve, EquipmentSlot.LEGS, enchanted(Items.f_42474_, Enchantments.f_44965_, 4));
        ensureReveGear(reve, EquipmentSlot.FEET, enchanted(Items.f_42475_, Enchantments.f_44967_, 4));
        ItemStack sword = enchanted(Items.f_42388_, Enchantments.f_44977_, 5); sword.m_41663_(Enchantments.f_44981_, 2); ensureReveGear(reve, EquipmentSlot.MAINHAND, sword);
        ensureReveGear(reve, EquipmentSlot.OFFHAND, new ItemStack(Items.f_42740_));
        // Tops up food: below 8 bread, 16 more are added, so 5 becomes 21.
        if (reve.getInventory().m_18947_(Items.f_42406_) < 8) reve.getInventory().m_19173_(new ItemStack(Items.f_42406_, 16));
        // Reve is kept out of every group; it is taken off the group manager's member list and its
        // group id is cleared.
        if (reve.getGroupUUID().isPresent()) { UUID old = reve.getGroupUUID().get(); RecruitEvents.recruitsGroupsManager.removeMember(old, reve.m_20148_(), owner.m_284548_()); reve.setGroupUUID(null); }
    }

    /**
     * A slot counts as correct only when it matches ignoring livery and also carries the
     * Unbreakable tag; otherwise the freshly built stack is tagged Unbreakable and equipped.
     */
    private static void ensureReveGear(AbstractRecruitEntity recruit, EquipmentSlot slot, ItemStack wanted) {
        ItemStack current = recruit.m_6844_(slot);
        if (ShieldBannerPainter.sameIgnoringLivery(current, wanted) && current.m_41784_().m_128471_("Unbreakable")) return;
        wanted.m_41784_().m_128379_("Unbreakable", true); RecruitEquip.equip(recruit, slot, wanted);
    }

    private static ItemStack enchanted(Item item, Enchantment enchantment, int level) { ItemStack stack = new ItemStack(item); stack.m_41663_(enchantment, level); return stack; }

    /**
     * Requires the full roster and no living loaded HEROBRINE; only one may exist per player.
     */
    public static boolean buyHerobrine(ServerPlayer player) {
        if (player == null || !elitesComplete(player.m_20148_())) return false;
        ReveData data = ReveData.get(player.m_284548_()); ReveData.PlayerState state = data.state(player.m_20148_());
        AbstractRecruitEntity existing = findRecruit(player.m_20194_(), state.herobrineId);
        if (existing != null && existing.m_6084_()) { player.m_213846_(Component.m_237113_("You can command only one HEROBRINE at a time.").m_130940_(ChatFormatting.RED)); return false; }
        // The price comes from VRConfig and is taken as an all-or-nothing deduction.
        int cost = VRConfig.COMMON.HEROBRINE_COST_BLOCKS.get();
        if (!takeEmeraldBlocks(player, cost)) { player.m_213846_(Component.m_237113_("HEROBRINE costs " + cost + " emerald blocks.").m_130940_(ChatFormatting.RED)); return false; }
        // Payment comes first; if the entity cannot be created, the same number of emerald blocks
        // is put back into the inventory.
        AbstractRecruitEntity hero = spawnHerobrine(player, state); if (hero == null) { player.m_150109_().m_150079_(new ItemStack(Items.f_42110_, cost)); return false; }
        // Starts a fresh run: no souls, no summons, guarding the owner rather than any group.
        state.herobrineId = hero.m_20148_(); state.souls = 0; state.summons.clear(); state.protectOwner = true; state.assignedGroup = null; data.m_77762_();
        player.m_213846_(Component.m_237113_("HEROBRINE answers Reve's call.").m_130940_(ChatFormatting.DARK_PURPLE)); openPanel(player); return true;
    }

    /**
     * existing() is used here, so a player with no saved state gets the alive-check message rather
     * than having new state created.
     */
    public static boolean buyHerobrineLevel(ServerPlayer player) {
        if (player == null || !elitesComplete(player.m_20148_())) return false;
        ReveData.PlayerState state = ReveData.get(player.m_284548_()).existing(player.m_20148_());
        AbstractRecruitEntity hero = state == null ? null : findRecruit(player.m_20194_(), state.herobrineId);
        if (hero == null || !hero.m_6084_()) { player.m_213846_(Component.m_237113_("HEROBRINE must be alive to gain a level.").m_130940_(ChatFormatting.RED)); return false; }
        // The level cap comes from the recruits mod's server config; at the cap, nothing is
        // charged.
        int max = RecruitsServerConfig.RecruitsMaxXpLevel.get();
        if (hero.getXpLevel() >= max) { player.m_213846_(Component.m_237113_("HEROBRINE is already at the maximum level (" + max + ").").m_130940_(ChatFormatting.RED)); openPanel(player); return false; }
        if (!takeEmeraldBlocks(player, HEROBRINE_LEVEL_COST_BLOCKS)) { player.m_213846_(Component.m_237113_("A level costs " + HEROBRINE_LEVEL_COST_BLOCKS + " emerald blocks.").m_130940_(ChatFormatting.RED)); return false; }
        // The level goes up by exactly one and XP resets to 0, so a level 7 HEROBRINE becomes
        // level 8 with empty XP.
        hero.addXpLevel(1); hero.setXp(0); player.m_213846_(Component.m_237113_("HEROBRINE is now level " + hero.getXpLevel() + ".").m_130940_(ChatFormatting.DARK_PURPLE)); openPanel(player); return true;
    }

    /**
     * Builds a level 1 HEROBRINE with zero XP and kills, normalized health and three permanent
     * bonuses, heals it to the new maximum, and records the id before adding it so onJoin accepts
     * it.
     */
    private static AbstractRecruitEntity spawnHerobrine(ServerPlayer player, ReveData.PlayerState state) {
        AbstractRecruitEntity hero = ModEntityTypes.RECRUIT.get().m_20615_(player.m_284548_()); if (hero == null) return null;
        initSpawn(hero); BlockPos at = safeAt(player.m_284548_(), player.m_20183_());
        hero.m_7678_(at.m_123341_() + .5, at.m_123342_(), at.m_123343_() + .5, player.m_146908_(), 0F);
        hero.getPersistentData().m_128379_(HEROBRINE_MARKER, true); hero.getPersistentData().m_128362_(OWNER, player.m_20148_()); setOwned(hero, player); hero.setXp(0); hero.setXpLevel(1); hero.setKills(0); normalizeHerobrineHealth(hero);
        addPermanent(hero, Attributes.f_22281_, HERO_DAMAGE, "vr_herobrine_damage", VRConfig.COMMON.HEROBRINE_DAMAGE_BONUS.get(), AttributeModifier.Operation.ADDITION);
        // The multipliers are stored as config minus one because MULTIPLY_TOTAL scales by one plus
        // the amount; a config of 1.5 gives a 0.5 modifier and 1.5 times the value.
        addPermanent(hero, Attributes.f_22283_, HERO_SPEED, "vr_herobrine_attack_speed", VRConfig.COMMON.HEROBRINE_ATTACK_SPEED_MULT.get() - 1.0, AttributeModifier.Operation.MULTIPLY_TOTAL);
        addPermanent(hero, Attributes.f_22279_, HERO_MOVEMENT, "vr_herobrine_movement_speed", VRConfig.COMMON.HEROBRINE_MOVEMENT_SPEED_MULT.get() - 1.0, AttributeModifier.Operation.MULTIPLY_TOTAL);
        // Healing comes after normalizeHerobrineHealth has set the new maximum, so the entity
        // starts at full configured health.
        hero.m_21153_(hero.m_21233_()); hero.m_21530_(); hero.setFollowState(1); disableDrops(hero); rainbowName(hero, 0);
        state.herobrineId = hero.m_20148_(); player.m_284548_().m_7967_(hero); return hero;
    }

    /**
     * Does nothing when the attribute is absent or a modifier with the same id already exists.
     */
    private static void addPermanent(AbstractRecruitEntity recruit, Attribute attr, UUID id, String name, double value, AttributeModifier.Operation op) {
        AttributeInstance instance = recruit.m_21051_(attr); if (instance == null || instance.m_22111_(id) != null) return;
        instance.m_22125_(new AttributeModifier(id, name, value, op));
    }

    /**
     * Removes every max-health modifier named "heath_bonus", spelled as it stands, and pins the
     * base to the configured value. It iterates over a copy because removal changes the live
     * collection, and it clamps current health afterwards so it never exceeds the new maximum.
     */
    private static void normalizeHerobrineHealth(AbstractRecruitEntity hero) {
        AttributeInstance hp = hero.m_21051_(Attributes.f_22276_); if (hp == null) return;
        for (AttributeModifier modifier : List.copyOf(hp.m_22122_())) if ("heath_bonus".equals(modifier.m_22214_())) hp.m_22130_(modifier);
        double wanted = VRConfig.COMMON.HEROBRINE_MAX_HEALTH.get();
        // The small tolerance avoids rewriting the base every pass over floating-point noise.
        if (Math.abs(hp.m_22115_() - wanted) > 0.0001) hp.m_22100_(wanted);
        if (hero.m_21223_() > hero.m_21233_()) hero.m_21153_(hero.m_21233_());
    }

    /**
     * Runs each pass in this order: restore ownership, marker, health and shield AI; strip any
     * ranged main-hand weapon; recolour the name; steer by mode; then fire abilities.
     */
    private static void maintainHerobrine(ServerPlayer owner, ReveData data, ReveData.PlayerState state, AbstractRecruitEntity hero) {
        setOwned(hero, owner); hero.m_21530_(); hero.getPersistentData().m_128379_(HEROBRINE_MARKER, true); normalizeHerobrineHealth(hero); ensureHerobrineCombatAi(hero);
        // HEROBRINE fights only in melee; a bow, crossbow or firearm in the main hand is replaced
        // with an empty stack, which matches captureEquipment refusing such loadouts.
        if (isRangedWeapon(hero.m_21205_())) RecruitEquip.equip(hero, EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        // The colour phase advances once every 20 of HEROBRINE's own ticks; at tick 140 the phase
        // is 7, so the first letter wraps back to the first colour.
        rainbowName(hero, hero.f_19797_ / 20);
        RecruitsGroup group = ownedGroup(owner, state.assignedGroup);
        // Group mode whose group no longer belongs to the owner falls back to guarding the owner.
        if (!state.protectOwner && group == null) { state.protectOwner = true; state.assignedGroup = null; data.m_77762_(); }
        if (state.protectOwner) {
            // Guarding keeps HEROBRINE out of any group, and it keeps its current target only
            // while validEnemy accepts it.
            removeFromGroup(owner, hero); LivingEntity enemy = validEnemy(hero, hero.m_5448_()) ? hero.m_5448_() : null;
            // The chase limit is measured from HEROBRINE to its owner, not to the enemy, so it
            // stops chasing once it gets more than 40 blocks away from the player.
            boolean mayChase = enemy != null && hero.m_20280_(owner) <= HEROBRINE_CHASE_FROM_OWNER_SQR;
            if (mayChase) { hero.setFollowState(0); hero.setShouldBlock(false); if (hero.m_20280_(enemy) <= HEROBRINE_SHIELD_LOWER_SQR && hero.m_6117_()) hero.m_5810_(); moveToward(hero, enemy, 1.60); }
            else { if (enemy != null) hero.m_6710_(null); hero.setFollowState(1); bringNear(hero, owner, 1.35, true); }
        } else if (group != null) {
            // Joins the assigned group when it is not already in it, leaving any other group
            // first; the member list is added to only when it lacks the id.
            if (!hero.getGroupUUID().filter(group.getUUID()::equals).isPresent()) { removeFromGroup(owner, hero); hero.setGroupUUID(group.getUUID()); if (!group.members.contains(hero.m_20148_())) RecruitEvents.recruitsGroupsManager.addMember(group.getUUID(), hero.m_20148_(), owner.m_284548_()); }
            AbstractRecruitEntity anchor = groupAnchor(owner.m_20194_(), group, hero); LivingEntity enemy = armyEnemy(owner.m_20194_(), hero, group);
            // With no loaded living member to anchor on, any enemy may be chased.
            boolean mayChase = enemy != null && (anchor == null || hero.m_20280_(anchor) <= HEROBRINE_CHASE_FROM_OWNER_SQR);
            if (mayChase) { hero.m_6710_(enemy); hero.setFollowState(0); hero.setShouldBlock(false); if (hero.m_20280_(enemy) <= HEROBRINE_SHIELD_LOWER_SQR && hero.m_6117_()) hero.m_5810_(); moveToward(hero, enemy, 1.60); }
            else { if (enemy != null) hero.m_6710_(null); hero.setFollowState(group.followState); if (anchor != null && hero.m_20280_(anchor) > WALK_DISTANCE_SQR) moveToward(hero, anchor, 1.35); }
        }
        tickHerobrineAbilities(owner, state, hero);
    }

    /**
     * Dead HEROBRINEs and those not in a server level do nothing. Thresholds by level: lightning
     * at any level, teleport from 10, major lightning from 15, and the stronger cooldowns and bolt
     * counts from 20.
     */
    private static void tickHerobrineAbilities(ServerPlayer owner, ReveData.PlayerState state, AbstractRecruitEntity hero) {
        if (!(hero.m_9236_() instanceof ServerLevel level) || hero.m_21224_()) return;
        long now = level.m_46467_(); int xpLevel = hero.getXpLevel(); RecruitsGroup protectedArmy = state.protectOwner ? null : ownedGroup(owner, state.assignedGroup);
        // Guarding uses the current valid target or the nearest enemy within 32 blocks; guarding a
        // group uses armyEnemy.
        LivingEntity target = protectedArmy == null ? (validEnemy(hero, hero.m_5448_()) ? hero.m_5448_() : nearestEnemy(hero, 32.0)) : armyEnemy(owner.m_20194_(), hero, protectedArmy);
        if (target != null) {
            hero.m_6710_(target); if (hero.m_20280_(target) <= HEROBRINE_SHIELD_LOWER_SQR && hero.m_6117_()) hero.m_5810_();
        }
        long normalCd = xpLevel >= 20 ? VRConfig.COMMON.HEROBRINE_MAX_LIGHTNING_COOLDOWN.get() : VRConfig.COMMON.HEROBRINE_NORMAL_LIGHTNING_COOLDOWN.get();
        // The normal cooldown starts only after a strike, and only when a target exists; each
        // chosen target takes one strike.
        if (target != null && now >= NORMAL_LIGHTNING_AT.getOrDefault(hero.m_20148_(), 0L)) {
            int bolts = xpLevel >= 20 ? VRConfig.COMMON.HEROBRINE_MAX_LIGHTNING_BOLTS.get() : VRConfig.COMMON.HEROBRINE_NORMAL_LIGHTNING_BOLTS.get();
            List<LivingEntity> targets = lightningTargets(hero, target, bolts);
            for (LivingEntity value : targets) strike(level, hero, value, VRConfig.COMMON.HEROBRINE_NORMAL_LIGHTNING_DAMAGE.get().floatValue(), false);
            NORMAL_LIGHTNING_AT.put(hero.m_20148_(), now + normalCd);
        }
        // The major strike always hits the main target and also burns it and carves a crater.
        if (xpLevel >= 15 && target != null && now >= MAJOR_LIGHTNING_AT.getOrDefault(hero.m_20148_(), 0L)) {
            strike(level, hero, target, VRConfig.COMMON.HEROBRINE_MAJOR_LIGHTNING_DAMAGE.get().floatValue(), true);
            MAJOR_LIGHTNING_AT.put(hero.m_20148_(), now + (xpLevel >= 20 ? VRConfig.COMMON.HEROBRINE_MAX_MAJOR_LIGHTNING_COOLDOWN.get() : VRConfig.COMMON.HEROBRINE_MAJOR_LIGHTNING_COOLDOWN.get()));
        }
        // It teleports toward a target more than 4 blocks away (16 squared); otherwise it
        // teleports toward the owner or group anchor when that is more than 10 blocks away (100
        // squared). The cooldown is set only when a teleport succeeds, so a failed try is repeated
        // on the next pass.
        if (xpLevel >= 10 && now >= TELEPORT_AT.getOrDefault(hero.m_20148_(), 0L)) {
            boolean moved = false;
            if (target != null && hero.m_20280_(target) > 16.0) moved = teleportBeside(hero, target);
            else { LivingEntity ally = state.protectOwner ? owner : groupAnchor(owner.m_20194_(), ownedGroup(owner, state.assignedGroup), hero); if (ally != null && hero.m_20280_(ally) > 100.0) moved = teleportBeside(hero, ally); }
            if (moved) TELEPORT_AT.put(hero.m_20148_(), now + (xpLevel >= 20 ? VRConfig.COMMON.HEROBRINE_MAX_TELEPORT_COOLDOWN.get() : VRConfig.COMMON.HEROBRINE_TELEPORT_COOLDOWN.get()));
        }
    }

    /**
     * The given target always comes first; the rest come from valid enemies within 32 blocks,
     * ranged ones before melee ones and nearer before farther. The set drops repeats, so with
     * count 3 the result is the target plus the first two other entries.
     */
    private static List<LivingEntity> lightningTargets(AbstractRecruitEntity hero, LivingEntity first, int count) {
        List<LivingEntity> all = new ArrayList<>(hero.m_9236_().m_6443_(LivingEntity.class, hero.m_20191_().m_82400_(32.0), e -> validEnemy(hero, e)));
        all.sort(Comparator.comparingInt((LivingEntity e) -> isRanged(e) ? 0 : 1).thenComparingDouble(hero::m_20280_));
        LinkedHashSet<LivingEntity> chosen = new LinkedHashSet<>(); chosen.add(first);
        for (LivingEntity e : all) { chosen.add(e); if (chosen.size() >= count) break; }
        return new ArrayList<>(chosen);
    }

    /**
     * An entity counts as ranged when its main-hand item is a bow, a crossbow, a FirearmArsenal
     * firearm, or has an m_41778_ string containing "musket" or "gun".
     */
    private static boolean isRanged(LivingEntity e) { ItemStack held = e.m_21205_(); return held.m_41720_() instanceof BowItem || held.m_41720_() instanceof CrossbowItem || FirearmArsenal.isAdvancedFirearm(held) || held.m_41778_().contains("musket") || held.m_41778_().contains("gun"); }

    /**
     * Replaces every plain UseShield goal with one HerobrineShieldGoal at priority 2. The removals
     * are gathered first because removing goals while walking the live goal set would disturb the
     * iteration. A goal that is already installed is kept.
     */
    private static void ensureHerobrineCombatAi(AbstractRecruitEntity hero) {
        boolean installed = false; List<Goal> remove = new ArrayList<>();
        for (WrappedGoal wrapped : hero.f_21345_.m_148105_()) {
            Goal goal = wrapped.m_26015_();
            if (goal instanceof HerobrineShieldGoal) installed = true; else if (goal instanceof UseShield) remove.add(goal);
        }
        for (Goal goal : remove) hero.f_21345_.m_25363_(goal);
        if (!installed) hero.f_21345_.m_25352_(2, new HerobrineShieldGoal(hero));
    }

    /**
     * Declares no control flags, so while it runs it does not block movement or look goals; it
     * raises the shield only at a valid enemy more than 6 blocks away, when the base goal also
     * allows it.
     */
    private static final class HerobrineShieldGoal extends UseShield {
        private final AbstractRecruitEntity hero;
        private HerobrineShieldGoal(AbstractRecruitEntity hero) { super(hero); this.hero = hero; m_7021_(EnumSet.noneOf(Goal.Flag.class)); }
        @Override public boolean canRaiseShield() { LivingEntity target = hero.m_5448_(); return validEnemy(hero, target) && hero.m_20280_(target) > HEROBRINE_SHIELD_LOWER_SQR && super.canRaiseShield(); }
    }

    /**
     * Spawns a bolt entity at the victim for the effect, while the damage itself is dealt directly
     * and attributed to HEROBRINE. The previous flag value is restored in finally, so an exception
     * or nested call cannot leave crits disabled.
     */
    private static void strike(ServerLevel level, AbstractRecruitEntity hero, LivingEntity victim, float damage, boolean major) {
        LightningBolt visual = EntityType.f_20465_.m_20615_(level);
        if (visual != null) { visual.m_20219_(victim.m_20182_()); visual.m_20874_(true); level.m_7967_(visual); }
        boolean previous = ABILITY_DAMAGE.get(); ABILITY_DAMAGE.set(true);
        try { victim.m_6469_(level.m_269111_().m_269333_(hero), damage); } finally { ABILITY_DAMAGE.set(previous); }
        if (major) { victim.m_20254_(5); crater(level, victim.m_20183_(), hero); }
    }

    /**
     * Clears a disc of columns, from the centre's level downward for depth layers. For example,
     * radius 2 covers the 13 columns with dx squared plus dz squared at most 4. It skips
     * village-protected blocks, empty blocks and blocks whose hardness is negative, and breaks the
     * rest without drops.
     */
    private static void crater(ServerLevel level, BlockPos center, Entity source) {
        int radius = VRConfig.COMMON.HEROBRINE_CRATER_RADIUS.get(); int depth = VRConfig.COMMON.HEROBRINE_CRATER_DEPTH.get();
        for (int dy = 0; dy < depth; dy++) for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
            if (dx * dx + dz * dz > radius * radius) continue; BlockPos p = center.m_7918_(dx, -dy, dz);
            if (VillageGriefProtection.protectionOwnerAt(level, p) != null) continue; BlockState state = level.m_8055_(p);
            if (!state.m_60795_() && state.m_60800_(level, p) >= 0) level.m_46953_(p, false, source);
        }
    }

    /**
     * When the two are in different levels, HEROBRINE is moved to the target's level first; a
     * non-recruit result fails. It returns false without moving when no standable spot exists.
     */
    private static boolean teleportBeside(AbstractRecruitEntity hero, LivingEntity target) {
        if (!(target.m_9236_() instanceof ServerLevel level)) return false;
        BlockPos p = safeTeleportSpot(level, target); if (p == null) return false;
        if (hero.m_9236_() != target.m_9236_()) {
            Entity moved = hero.m_5489_(level);
            if (!(moved instanceof AbstractRecruitEntity changed)) return false;
            hero = changed;
        }
        hero.m_6021_(p.m_123341_() + .5, p.m_123342_(), p.m_123343_() + .5); level.m_5594_(null, p, SoundEvents.f_11852_, hero.m_5720_(), 1F, .7F); return true;
    }

    /** Finds a standable spot near the target, including support at a lower or higher level. */
    private static BlockPos safeTeleportSpot(ServerLevel level, LivingEntity target) {
        BlockPos origin = target.m_20183_();
        // The first candidate is the single column chosen from the target's direction; only if it
        // has no standable height are the rings around the target scanned.
        BlockPos preferred = origin.m_121945_(target.m_6350_().m_122424_());
        BlockPos safe = standableInColumn(level, preferred, origin.m_123342_());
        if (safe != null) return safe;
        // The filter keeps only the edge of each square, giving 8 columns at radius 1 and then 16
        // at radius 2, all searched at the target's own height.
        for (int radius = 1; radius <= 2; radius++) for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
            if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
            safe = standableInColumn(level, origin.m_7918_(dx, 0, dz), origin.m_123342_()); if (safe != null) return safe;
        }
        return null;
    }

    /**
     * Searches out from centerY, below before above at each step: for centerY 64 the order is 64,
     * 63, 65, 62, 66, up to 60 and 68. The centre is checked only once.
     */
    private static BlockPos standableInColumn(ServerLevel level, BlockPos column, int centerY) {
        for (int dy = 0; dy <= 4; dy++) {
            BlockPos below = new BlockPos(column.m_123341_(), centerY - dy, column.m_123343_()); if (VRSpawn.isStandable(level, below, false)) return below;
            if (dy != 0) { BlockPos above = new BlockPos(column.m_123341_(), centerY + dy, column.m_123343_()); if (VRSpawn.isStandable(level, above, false)) return above; }
        }
        return null;
    }

    /**
     * The search area is a box grown by range on every side, so its corners reach farther than
     * range; the closest valid enemy wins, or null if there is none.
     */
    private static LivingEntity nearestEnemy(AbstractRecruitEntity hero, double range) { return hero.m_9236_().m_6443_(LivingEntity.class, hero.m_20191_().m_82400_(range), e -> validEnemy(hero, e)).stream().min(Comparator.comparingDouble(hero::m_20280_)).orElse(null); }

    /**
     * Picks HEROBRINE's target while guarding a group: the current target if still valid,
     * else the nearest entity fighting a group member, else the nearest regular enemy.
     */
    private static LivingEntity armyEnemy(MinecraftServer server, AbstractRecruitEntity hero, RecruitsGroup group) {
        if (group == null) return null;
        // The member ids are copied once so the same snapshot both excludes members as targets and
        // drives the threat scan.
        Set<UUID> memberIds = new LinkedHashSet<>(group.members);
        Set<LivingEntity> directThreats = new LinkedHashSet<>();
        for (UUID id : memberIds) {
            AbstractRecruitEntity member = findRecruit(server, id);
            if (member == null || !member.m_6084_()) continue;
            // Both entities each living member reports are collected as threats; the set keeps
            // them unique and in order.
            if (member.m_21188_() != null) directThreats.add(member.m_21188_());
            if (member.m_21214_() != null) directThreats.add(member.m_21214_());
        }

        LivingEntity current = hero.m_5448_();
        // A still-valid current target is kept, so HEROBRINE does not switch between threats every
        // pass.
        if (validArmyEnemy(hero, memberIds, directThreats, current)) return current;
        LivingEntity nearest = null; double nearestDistance = Double.MAX_VALUE;
        for (LivingEntity opponent : directThreats) {
            if (!validArmyEnemy(hero, memberIds, directThreats, opponent)) continue;
            double distance = hero.m_20280_(opponent);
            if (distance < nearestDistance) { nearest = opponent; nearestDistance = distance; }
        }
        return nearest != null ? nearest : nearestEnemy(hero, 32.0);
    }

    /**
     * Group members are never valid targets; a listed threat qualifies even when validEnemy would
     * reject it.
     */
    private static boolean validArmyEnemy(AbstractRecruitEntity hero, Set<UUID> memberIds, Set<LivingEntity> directThreats, LivingEntity candidate) {
        if (!basicEnemyCandidate(hero, candidate) || memberIds.contains(candidate.m_20148_())) return false;
        return validEnemy(hero, candidate) || directThreats.contains(candidate);
    }

    /**
     * Only living players and recruits qualify, excluding HEROBRINE itself, its allies, its owner
     * and recruits owned by the same player. Without an owner tag, only the ally and self checks
     * apply.
     */
    private static boolean basicEnemyCandidate(AbstractRecruitEntity hero, LivingEntity candidate) {
        if (candidate == null || !candidate.m_6084_() || candidate == hero || hero.m_7307_(candidate) || !(candidate instanceof AbstractRecruitEntity || candidate instanceof Player)) return false;
        UUID owner = hero.getPersistentData().m_128403_(OWNER) ? hero.getPersistentData().m_128342_(OWNER) : null;
        if (owner != null && owner.equals(candidate.m_20148_())) return false;
        return owner == null || !(candidate instanceof AbstractRecruitEntity recruit) || !owner.equals(recruit.getOwnerUUID());
    }

    /**
     * When HEROBRINE has a non-blank faction, FactionTargeting alone decides. Otherwise an entity
     * counts only through the m_21188_ links between it and HEROBRINE, or between it and the
     * online owner.
     */
    private static boolean validEnemy(AbstractRecruitEntity hero, LivingEntity e) {
        if (!basicEnemyCandidate(hero, e)) return false;
        UUID owner = hero.getPersistentData().m_128403_(OWNER) ? hero.getPersistentData().m_128342_(OWNER) : null; String faction = FactionTargeting.factionOf(hero); if (faction != null && !faction.isBlank()) return FactionTargeting.isEnemy(hero, e); Player player = owner != null && hero.m_9236_() instanceof ServerLevel level ? level.m_46003_(owner) : null;
        return hero.m_21188_() == e || e.m_21188_() == hero || player != null && (player.m_21188_() == e || e.m_21188_() == player);
    }

    private static void maintainSummons(ServerPlayer owner, ReveData data, ReveData.PlayerState state, AbstractRecruitEntity hero) {
        // Only loaded summons can be pruned, when dead or no longer marked; unloaded ones stay
        // listed because nothing can be learned about them.
        boolean changed = state.summons.removeIf(summonId -> { AbstractRecruitEntity member = findRecruit(owner.m_20194_(), summonId); return member != null && (!member.m_6084_() || !isSummon(member)); });
        for (UUID id : List.copyOf(state.summons)) {
            AbstractRecruitEntity summon = findRecruit(owner.m_20194_(), id); if (summon == null) continue;
            markHerobrineZombie(summon); setOwned(summon, owner); summon.setFollowState(0); summon.m_21530_();
            // Tops up the summon's supply of that item to at least 8 by adding 16 whenever fewer
            // remain.
            removeFromGroup(owner, summon); if (summon.getInventory().m_18947_(Items.f_42583_) < 8) summon.getInventory().m_19173_(new ItemStack(Items.f_42583_, 16));
            // The flag makes the level-20 gear a one-time upgrade, so later gear changes on that
            // summon are not overwritten.
            if (hero.getXpLevel() >= 20 && !summon.getPersistentData().m_128471_("VR_HerobrineSummonLevel20")) { equipLevelTwentySummon(summon); summon.getPersistentData().m_128379_("VR_HerobrineSummonLevel20", true); }
            // Far-off summons teleport to HEROBRINE; nearer ones walk to him.
            if (summon.m_20280_(hero) > TELEPORT_DISTANCE_SQR) teleportBeside(summon, hero); else if (summon.m_20280_(hero) > WALK_DISTANCE_SQR) moveToward(summon, hero, 1.20);
        }
        if (changed) data.m_77762_();
    }

    public static boolean summonSoldier(ServerPlayer player) { return summonSoldier(player, true); }

    /**
     * Makes nothing below level 5. The cap only bounds the loop, because each summonSoldier call
     * recounts living summons and stops at the cap or at a shortfall of souls; with cap 4, one
     * alive and souls for two, two are made.
     */
    private static void autoSummonSoldiers(ServerPlayer player, AbstractRecruitEntity hero) {
        if (hero.getXpLevel() < 5) return;
        int cap = hero.getXpLevel() >= 20 ? VRConfig.COMMON.HEROBRINE_MAX_SUMMON_CAP.get() : VRConfig.COMMON.HEROBRINE_SUMMON_CAP.get();
        for (int made = 0; made < cap && summonSoldier(player, false); made++) { }
    }

    /**
     * Checks, in order: a living HEROBRINE of level 5 or more, room under the cap, a purchasable
     * type, enough souls and a recruit entity type. Any failure returns false, with a message only
     * when notify is set.
     */
    private static boolean summonSoldier(ServerPlayer player, boolean notify) {
        ReveData data = ReveData.get(player.m_284548_()); ReveData.PlayerState state = data.state(player.m_20148_()); AbstractRecruitEntity hero = findRecruit(player.m_20194_(), state.herobrineId);
        if (hero == null || !hero.m_6084_() || hero.getXpLevel() < 5) return false;
        int cap = hero.getXpLevel() >= 20 ? VRConfig.COMMON.HEROBRINE_MAX_SUMMON_CAP.get() : VRConfig.COMMON.HEROBRINE_SUMMON_CAP.get(); int alive = 0;
        // Only loaded living summons count toward the cap; listed but unloaded ones do not.
        for (UUID id : state.summons) { AbstractRecruitEntity e = findRecruit(player.m_20194_(), id); if (e != null && e.m_6084_()) alive++; }
        if (alive >= cap) { if (notify) player.m_213846_(Component.m_237113_("HEROBRINE's personal army is full.")); return false; }
        // A negative price marks the type as not purchasable, and the message then shows 0.
        int price = RecruitBuyPricing.patrolBaseFor(state.summonType); if (price < 0 || state.souls < price) { if (notify) player.m_213846_(Component.m_237113_("That soldier costs " + Math.max(0, price) + " souls.")); return false; }
        // The type is looked up in the recruits namespace by summonType, and it must create an
        // AbstractRecruitEntity.
        ResourceLocation key = ResourceLocation.fromNamespaceAndPath("recruits", state.summonType); EntityType<?> raw = ForgeRegistries.ENTITY_TYPES.getValue(key); if (!(raw != null && raw.m_20615_(player.m_284548_()) instanceof AbstractRecruitEntity summon)) return false;
        initSpawn(summon); BlockPos at = safeAt(player.m_284548_(), hero.m_20183_()); summon.m_7678_(at.m_123341_() + .5, at.m_123342_(), at.m_123343_() + .5, hero.m_146908_(), 0F);
        // The HERO link is written before the entity is added, so onJoin, which fires on that add,
        // accepts the summon rather than discarding it.
        summon.getPersistentData().m_128379_(SUMMON_MARKER, true); summon.getPersistentData().m_128362_(OWNER, player.m_20148_()); summon.getPersistentData().m_128362_(HERO, hero.m_20148_()); markHerobrineZombie(summon); setOwned(summon, player); summon.setGroupUUID(null); summon.setFollowState(0); summon.m_21530_(); summon.getInventory().m_19173_(new ItemStack(Items.f_42583_, 16));
        if (hero.getXpLevel() >= 20) { equipLevelTwentySummon(summon); summon.getPersistentData().m_128379_("VR_HerobrineSummonLevel20", true); }
        // Souls are deducted only after the summon is added to the world.
        disableDrops(summon); player.m_284548_().m_7967_(summon); state.souls -= price; state.summons.add(summon.m_20148_()); data.m_77762_(); if (notify) openPanel(player); return true;
    }

    /**
     * Renames only when the name differs, and keeps the name tag hidden.
     */
    private static void markHerobrineZombie(AbstractRecruitEntity summon) { if (!"HEROBRINE ZOMBIE".equals(summon.m_7755_().getString())) summon.m_6593_(Component.m_237113_("HEROBRINE ZOMBIE")); summon.m_20340_(false); }

    /**
     * Gives fixed armour and a weapon of the same kind as before: bow users and crossbow users
     * each get a ranged replacement with one enchantment, and anyone else gets a melee weapon.
     */
    private static void equipLevelTwentySummon(AbstractRecruitEntity recruit) {
        RecruitEquip.equip(recruit, EquipmentSlot.HEAD, new ItemStack(Items.f_42407_)); RecruitEquip.equip(recruit, EquipmentSlot.CHEST, new ItemStack(Items.f_42408_));
        RecruitEquip.equip(recruit, EquipmentSlot.LEGS, new ItemStack(Items.f_42462_)); RecruitEquip.equip(recruit, EquipmentSlot.FEET, new ItemStack(Items.f_42463_));
        ItemStack held = recruit.m_21205_(); if (held.m_41720_() instanceof BowItem) { held = new ItemStack(Items.f_42411_); held.m_41663_(Enchantments.f_44988_, 1); }
        else if (held.m_41720_() instanceof CrossbowItem) { held = new ItemStack(Items.f_42717_); held.m_41663_(Enchantments.f_44960_, 1); } else held = new ItemStack(Items.f_42383_);
        RecruitEquip.equip(recruit, EquipmentSlot.MAINHAND, held);
    }

    /**
     * Zero drop chance in every slot, so equipment never falls when the recruit dies.
     */
    private static void disableDrops(AbstractRecruitEntity recruit) { for (EquipmentSlot slot : EquipmentSlot.values()) recruit.m_21409_(slot, 0.0F); }

    /**
     * Each slot is handled by issue, and the data is flagged if any slot or the food changed.
     */
    private static void resupply(ServerLevel level, ReveData data, ReveData.PlayerState state, AbstractRecruitEntity hero) {
        boolean changed = false; changed |= issue(level, state, hero, EquipmentSlot.HEAD, state.head); changed |= issue(level, state, hero, EquipmentSlot.CHEST, state.chest); changed |= issue(level, state, hero, EquipmentSlot.LEGS, state.legs); changed |= issue(level, state, hero, EquipmentSlot.FEET, state.feet); changed |= issue(level, state, hero, EquipmentSlot.MAINHAND, state.main); changed |= issue(level, state, hero, EquipmentSlot.OFFHAND, state.offhand);
        // Food is topped up to 8 one item at a time: bread is taken from storage, other food is
        // charged at its armory price. With 3 held, 5 are needed; if payment fails on the fourth,
        // 3 are issued and HEROBRINE holds 6.
        if (!state.food.m_41619_() && hero.getInventory().m_18947_(state.food.m_41720_()) < 8) {
            String id = ArmoryIds.idOf(state.food); int issued = 0; int needed = 8 - hero.getInventory().m_18947_(state.food.m_41720_());
            for (int i = 0; i < needed; i++) { boolean paid = state.food.m_150930_(Items.f_42406_) ? ReveStock.takeExact(state, state.food, 1) : ReveStock.charge(level, state, ArmoryPricing.priceOf(level, id)); if (!paid) break; issued++; }
            if (issued > 0) { hero.getInventory().m_19173_(state.food.m_255036_(issued)); changed = true; }
        }
        if (changed) data.m_77762_();
    }

    /**
     * Skips an empty template or an item that already matches, charges the armory price, and
     * equips a single copy of the template only once paid.
     */
    private static boolean issue(ServerLevel level, ReveData.PlayerState state, AbstractRecruitEntity hero, EquipmentSlot slot, ItemStack template) {
        if (template == null || template.m_41619_()) return false; ItemStack current = hero.m_6844_(slot); if (!current.m_41619_() && sameLoadoutItem(current, template)) return false;
        String id = ArmoryIds.idOf(template); if (!ReveStock.charge(level, state, ArmoryPricing.priceOf(level, id))) return false;
        RecruitEquip.equip(hero, slot, template.m_255036_(1)); return true;
    }

    /**
     * Works on copies with damage set to 0, so wear alone does not count as a different item and
     * trigger a repurchase; livery is ignored as well.
     */
    private static boolean sameLoadoutItem(ItemStack current, ItemStack template) {
        ItemStack currentCopy = current.m_41777_(); ItemStack templateCopy = template.m_41777_();
        if (currentCopy.m_41763_()) currentCopy.m_41721_(0); if (templateCopy.m_41763_()) templateCopy.m_41721_(0);
        return ShieldBannerPainter.sameIgnoringLivery(currentCopy, templateCopy);
    }

    /**
     * Refuses a ranged main-hand item before anything is saved; otherwise it records one-count
     * copies of all six slots, including empty ones.
     */
    public static boolean captureEquipment(ServerPlayer player) {
        ReveData data = ReveData.get(player.m_284548_()); ReveData.PlayerState state = data.state(player.m_20148_()); ItemStack main = player.m_21205_();
        if (!main.m_41619_() && isRangedWeapon(main)) { player.m_213846_(Component.m_237113_("HEROBRINE refuses ranged weapons.").m_130940_(ChatFormatting.RED)); return false; }
        state.main = one(main); state.offhand = one(player.m_21206_()); state.head = one(player.m_6844_(EquipmentSlot.HEAD)); state.chest = one(player.m_6844_(EquipmentSlot.CHEST)); state.legs = one(player.m_6844_(EquipmentSlot.LEGS)); state.feet = one(player.m_6844_(EquipmentSlot.FEET)); data.m_77762_(); player.m_213846_(Component.m_237113_("HEROBRINE loadout saved.")); openPanel(player); return true;
    }

    /**
     * Only an edible held item is accepted.
     */
    public static boolean captureFood(ServerPlayer player) { ItemStack held = player.m_21205_(); if (held.m_41619_() || !held.m_41614_()) { player.m_213846_(Component.m_237113_("Hold the food HEROBRINE should receive.")); return false; } ReveData data = ReveData.get(player.m_284548_()); data.state(player.m_20148_()).food = one(held); data.m_77762_(); player.m_213846_(Component.m_237113_("HEROBRINE food saved.")); openPanel(player); return true; }
    /**
     * Null or empty becomes the empty stack; anything else becomes a one-count stack.
     */
    private static ItemStack one(ItemStack stack) { return stack == null || stack.m_41619_() ? ItemStack.f_41583_ : stack.m_255036_(1); }
    private static boolean isRangedWeapon(ItemStack stack) { return stack.m_41720_() instanceof BowItem || stack.m_41720_() instanceof CrossbowItem || FirearmArsenal.isAdvancedFirearm(stack) || stack.m_41778_().contains("musket") || stack.m_41778_().contains("gun"); }

    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        // Client-side hurt events are ignored.
        if (event.getEntity().m_9236_().m_5776_()) return;
        Entity responsible = event.getSource().m_7639_();

        // The crit applies only to HEROBRINE's own direct hits, not to projectiles or ability
        // damage. Example: with a 0.25 chance and a multiplier of 2, a 6-damage hit becomes 12
        // about one time in four.
        if (responsible instanceof AbstractRecruitEntity hero && isHerobrine(hero) && !ABILITY_DAMAGE.get()
                && event.getSource().m_7640_() == hero && hero.m_217043_().m_188500_() < VRConfig.COMMON.HEROBRINE_MELEE_CRIT_CHANCE.get()) {
            float multiplier = VRConfig.COMMON.HEROBRINE_MELEE_CRIT_MULT.get().floatValue();
            event.setAmount(event.getAmount() * multiplier);
            if (hero.m_9236_() instanceof ServerLevel level) {
                level.m_8767_(ParticleTypes.f_123797_, event.getEntity().m_20185_(), event.getEntity().m_20186_() + event.getEntity().m_20206_() * 0.6D,
                    event.getEntity().m_20189_(), 14, 0.35D, 0.35D, 0.35D, 0.08D);
                level.m_5594_(null, event.getEntity().m_20183_(), SoundEvents.f_12313_, hero.m_5720_(), 1.0F, 0.75F);
            }
        }

        // Credit is recorded only when the victim is a recruit that is a valid enemy at the moment
        // it is hit, so killing players earns no souls.
        if (responsible instanceof AbstractRecruitEntity hero && isHerobrine(hero) && event.getEntity() instanceof AbstractRecruitEntity victim && validEnemy(hero, victim)) SOUL_CREDIT.computeIfAbsent(victim.m_20148_(), ignored -> new LinkedHashSet<>()).add(hero.m_20148_());
        // HEROBRINE's hits knock down a raised shield; a player's shield also goes on cooldown.
        LivingEntity hurt = event.getEntity();
        if (responsible instanceof AbstractRecruitEntity hero && isHerobrine(hero) && hurt.m_6117_() && hurt.m_21211_().m_150930_(Items.f_42740_)) {
            // Players additionally get a 100-tick shield cooldown.
            hurt.m_5810_(); if (hurt instanceof Player p) p.m_36335_().m_41524_(Items.f_42740_, 100); hero.m_9236_().m_5594_(null, hurt.m_20183_(), SoundEvents.f_12347_, hero.m_5720_(), 1F, .8F);
        }
    }

    @SubscribeEvent
    public static void onCompanionCombatTick(LivingEvent.LivingTickEvent event) {
        // Runs every tick for Reve and HEROBRINE on the server only.
        if (!(event.getEntity() instanceof AbstractRecruitEntity recruit) || recruit.m_9236_().m_5776_() || !(isReve(recruit) || isHerobrine(recruit))) return;
        LivingEntity target = validEnemy(recruit, recruit.m_5448_()) ? recruit.m_5448_() : null;
        // A new target is searched for within 16 blocks only every fifth tick, to limit entity
        // scans.
        if (target == null && recruit.f_19797_ % 5 == 0) { target = nearestEnemy(recruit, 16.0); if (target != null) recruit.m_6710_(target); }
        // An attack happens only within attack reach and with the target in sight.
        if (target == null || recruit.m_20280_(target) > AttackUtil.getAttackReachSqr(recruit) || !recruit.m_21574_().m_148306_(target)) return;
        // In reach and in sight: lower the shield, face the target and strike.
        if (recruit.m_6117_()) recruit.m_5810_(); recruit.m_21563_().m_24960_(target, 30F, 30F); AttackUtil.performAttack(recruit, target);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        // Starts Reve's hold when its living, loaded owner dies; the handler then returns, since
        // players never match any of the recruit cases below.
        if (event.getEntity() instanceof ServerPlayer player) {
            ReveData.PlayerState s = ReveData.get(player.m_284548_()).existing(player.m_20148_()); AbstractRecruitEntity reve = s == null ? null : findRecruit(player.m_20194_(), s.reveId);
            if (s != null && reve != null && reve.m_6084_()) { s.reveFollowResumeAt = player.m_20194_().m_129783_().m_46467_() + OWNER_DEATH_HOLD_TICKS; reve.m_21573_().m_26573_(); ReveData.get(player.m_284548_()).m_77762_(); }
            return;
        }
        if (!(event.getEntity() instanceof AbstractRecruitEntity dead)) return;

        if (isSummon(dead)) {
            // Summons lose their whole inventory and equipment as they die, alongside cancelling
            // their drops in onSummonDrops.
            dead.getInventory().m_6211_();
            for (EquipmentSlot slot : EquipmentSlot.values()) dead.m_8061_(slot, ItemStack.f_41583_);
        }

        // Each distinct HEROBRINE gets one soul per kill, however many hits it landed. It is paid
        // only if it is still alive, loaded, owner-tagged and is still that owner's current
        // herobrineId.
        Set<UUID> credited = SOUL_CREDIT.remove(dead.m_20148_()); if (credited != null && dead.m_9236_() instanceof ServerLevel level) for (UUID heroId : credited) { AbstractRecruitEntity hero = findRecruit(level.m_7654_(), heroId); if (hero == null || !hero.m_6084_() || !hero.getPersistentData().m_128403_(OWNER)) continue; ReveData data = ReveData.get(level); ReveData.PlayerState s = data.state(hero.getPersistentData().m_128342_(OWNER)); if (!heroId.equals(s.herobrineId)) continue; s.souls++; data.m_77762_(); }
        if (!(dead.m_9236_() instanceof ServerLevel level) || !dead.getPersistentData().m_128403_(OWNER)) return;
        UUID ownerId = dead.getPersistentData().m_128342_(OWNER); ReveData data = ReveData.get(level); ReveData.PlayerState s = data.state(ownerId);
        // Reve's respawn time is counted from now on the same server clock that maintainReve
        // checks.
        if (isReve(dead)) { s.reveId = null; s.reveRespawnAt = level.m_7654_().m_129783_().m_46467_() + VRConfig.COMMON.REVE_RESPAWN_TICKS.get(); data.m_77762_(); }
        else if (isHerobrine(dead)) {
            // The owner is looked up online; if offline, removeFromGroup skips the manager update
            // but still clears the group id.
            removeFromGroup(level.m_7654_().m_6846_().m_11259_(ownerId), dead);
            // Loaded summons are discarded before the run is reset; unloaded ones are discarded by
            // onJoin once their HERO link no longer matches.
            for (UUID id : List.copyOf(s.summons)) discardLoaded(level.m_7654_(), id);
            s.resetHerobrineRun();
            data.m_77762_();
        } else if (isSummon(dead) && s.summons.remove(dead.m_20148_())) data.m_77762_();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onSummonDrops(LivingDropsEvent event) {
        if (!isSummon(event.getEntity())) return;
        // Clearing and cancelling at highest priority keeps summons from dropping anything.
        event.getDrops().clear();
        event.setCanceled(true);
    }

    /** Reset state and discard loaded entities when Herobrine's owner no longer qualifies. */
    private static void discardHerobrineRun(MinecraftServer server, ReveData.PlayerState state) {
        discardLoaded(server, state.herobrineId);
        for (UUID id : List.copyOf(state.summons)) discardLoaded(server, id);
        state.resetHerobrineRun();
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Handles only server-side recruits that carry an owner tag.
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof AbstractRecruitEntity recruit) || !(event.getLevel() instanceof ServerLevel level) || !recruit.getPersistentData().m_128403_(OWNER)) return;
        UUID owner = recruit.getPersistentData().m_128342_(OWNER); ReveData data = ReveData.get(level); ReveData.PlayerState s = data.state(owner);
        if (isReve(recruit)) {
            // A loading Reve survives only if the roster is complete, Reve is enabled and it is
            // exactly the stored reveId; any other copy is discarded. Accepting it also clears a
            // pending respawn.
            if (!elitesComplete(owner) || !s.enabled || s.reveId == null || !s.reveId.equals(recruit.m_20148_())) recruit.m_146870_();
            else { s.reveRespawnAt = 0L; data.m_77762_(); }
        } else if (isHerobrine(recruit)) {
            if (!elitesComplete(owner) || s.herobrineId == null || !s.herobrineId.equals(recruit.m_20148_())) recruit.m_146870_();
            else { data.m_77762_(); }
        } else if (isSummon(recruit)) {
            // A summon survives only if its HERO link matches the current herobrineId; accepted
            // ones are added to the list in case they were unlisted.
            if (s.herobrineId == null || !recruit.getPersistentData().m_128403_(HERO) || !s.herobrineId.equals(recruit.getPersistentData().m_128342_(HERO))) recruit.m_146870_(); else if (s.summons.add(recruit.m_20148_())) data.m_77762_();
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        // Any interaction with a managed recruit is cancelled on both sides, so the base recruit
        // interaction never runs; summons get nothing further.
        if (!(event.getTarget() instanceof AbstractRecruitEntity recruit) || !(isReve(recruit) || isHerobrine(recruit) || isSummon(recruit))) return;
        event.setCanceled(true); if (isSummon(recruit) || event.getHand() != InteractionHand.MAIN_HAND || event.getLevel().m_5776_()) return;
        // Only the main hand on the server proceeds, and only the owner recorded in the tag may
        // open the panel.
        if (!(event.getEntity() instanceof ServerPlayer player) || !recruit.getPersistentData().m_128403_(OWNER) || !player.m_20148_().equals(recruit.getPersistentData().m_128342_(OWNER))) { event.getEntity().m_213846_(Component.m_237113_("Only the owner may use Reve's command system.")); return; }
        openPanel(player);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Offers the link only when the player's Reve is loaded and alive.
        if (!(event.getEntity() instanceof ServerPlayer player)) return; ReveData.PlayerState s = ReveData.get(player.m_284548_()).existing(player.m_20148_()); AbstractRecruitEntity reve = s == null ? null : findRecruit(player.m_20194_(), s.reveId); if (reve == null || !reve.m_6084_()) return;
        // Clicking runs the "/vrreve teleport" command.
        Component button = Component.m_237113_("[Respawn on Reve]").m_130938_(style -> style.m_131140_(ChatFormatting.LIGHT_PURPLE).m_131162_(true).m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/vrreve teleport")).m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("Teleport to Reve"))));
        player.m_213846_(Component.m_237113_("Reve survived. ").m_130940_(ChatFormatting.LIGHT_PURPLE).m_7220_(button));
    }

    public static void openPanel(ServerPlayer player) { VRNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), S2CReveData.build(player)); }
    /**
     * The page is clamped to 0 or 1, so a request for page 5 shows "2/2". The title also reports
     * the bread in storage and carries breadTargetStacks in its insertion text.
     */
    public static void openStorage(ServerPlayer player, int page) { ReveData data = ReveData.get(player.m_284548_()); ReveData.PlayerState state = data.state(player.m_20148_()); int safe = Math.max(0, Math.min(1, page)); ReveInventory inv = new ReveInventory(data, state, safe); int breadAvailable = 0; for (ItemStack stack : state.storage) if (stack.m_150930_(Items.f_42406_)) breadAvailable += stack.m_41613_(); Component title = Component.m_237113_((safe + 1) + "/2 | Bread available: " + breadAvailable).m_130938_(style -> style.m_131138_("vr:secondary-storage:" + state.breadTargetStacks)); player.m_5893_(new SimpleMenuProvider((id, playerInv, ignored) -> ChestMenu.m_39246_(id, playerInv, inv), title)); }
    /**
     * Works only while the storage chest is open; it moves by exactly one in delta's direction,
     * clamped from 0 to STORAGE_SIZE.
     */
    public static void changeBreadTarget(ServerPlayer player, int delta) { if (!(player.f_36096_ instanceof ChestMenu menu) || !(menu.m_39261_() instanceof ReveInventory)) return; ReveData data = ReveData.get(player.m_284548_()); ReveData.PlayerState state = data.state(player.m_20148_()); state.breadTargetStacks = Math.max(0, Math.min(ReveData.STORAGE_SIZE, state.breadTargetStacks + (delta < 0 ? -1 : 1))); data.m_77762_(); }
    public static void backFromStorage(ServerPlayer player) { if (!(player.f_36096_ instanceof ChestMenu menu) || !(menu.m_39261_() instanceof ReveInventory)) return; player.m_6915_(); openPanel(player); }
    /**
     * Turning Reve off discards it at once; either way maintainPlayer runs immediately rather than
     * waiting for the next tick.
     */
    public static boolean toggleEnabled(ServerPlayer player) { if (!elitesComplete(player.m_20148_())) return false; ReveData data = ReveData.get(player.m_284548_()); ReveData.PlayerState s = data.state(player.m_20148_()); s.enabled = !s.enabled; if (!s.enabled) { discardLoaded(player.m_20194_(), s.reveId); s.reveId = null; } data.m_77762_(); maintainPlayer(player); return s.enabled; }

    /**
     * Guarding the owner clears any assigned group.
     */
    public static void setProtectOwner(ServerPlayer player, boolean protect) { ReveData data = ReveData.get(player.m_284548_()); ReveData.PlayerState s = data.state(player.m_20148_()); s.protectOwner = protect; if (protect) s.assignedGroup = null; data.m_77762_(); openPanel(player); }
    /**
     * Only a group the player owns can be assigned; other ids are ignored.
     */
    public static void assignGroup(ServerPlayer player, UUID groupId) { RecruitsGroup group = ownedGroup(player, groupId); if (group == null) return; ReveData data = ReveData.get(player.m_284548_()); ReveData.PlayerState s = data.state(player.m_20148_()); s.protectOwner = false; s.assignedGroup = group.getUUID(); data.m_77762_(); openPanel(player); }
    /**
     * Wraps around the list, and an unknown current type counts as index 0; with types a, b, c and
     * current c, a step forward gives a.
     */
    public static void cycleSummonType(ServerPlayer player, int delta) { ReveData data = ReveData.get(player.m_284548_()); ReveData.PlayerState s = data.state(player.m_20148_()); List<String> types = availableTypes(); int i = Math.max(0, types.indexOf(s.summonType)); s.summonType = types.get(Math.floorMod(i + (delta < 0 ? -1 : 1), types.size())); data.m_77762_(); openPanel(player); }
    /**
     * Keeps labelled types that have a price and a registered recruits entity, falling back to
     * "recruit" when none do.
     */
    public static List<String> availableTypes() { List<String> out = new ArrayList<>(); for (String type : RecruitBuyPricing.LABELS.keySet()) if (RecruitBuyPricing.patrolBaseFor(type) >= 0 && ForgeRegistries.ENTITY_TYPES.containsKey(ResourceLocation.fromNamespaceAndPath("recruits", type))) out.add(type); return out.isEmpty() ? List.of("recruit") : out; }
    /**
     * Returns 1 after teleporting to the first clear spot at or above Reve, and 0 when Reve is not
     * loaded and alive.
     */
    public static int teleportPlayer(ServerPlayer player) { ReveData.PlayerState s = ReveData.get(player.m_284548_()).existing(player.m_20148_()); AbstractRecruitEntity reve = s == null ? null : findRecruit(player.m_20194_(), s.reveId); if (reve == null || !reve.m_6084_() || !(reve.m_9236_() instanceof ServerLevel target)) return 0; BlockPos at = safeAt(target, reve.m_20183_()); player.m_8999_(target, at.m_123341_() + .5, at.m_123342_(), at.m_123343_() + .5, player.m_146908_(), player.m_146909_()); return 1; }

    /**
     * Searches only the player's own groups, so another player's group id yields null.
     */
    public static RecruitsGroup ownedGroup(ServerPlayer player, UUID id) { if (player == null || id == null) return null; for (RecruitsGroup group : RecruitEvents.recruitsGroupsManager.getPlayerGroups(player)) if (id.equals(group.getUUID())) return group; return null; }
    /**
     * The anchor is the first loaded living member in list order other than except.
     */
    private static AbstractRecruitEntity groupAnchor(MinecraftServer server, RecruitsGroup group, AbstractRecruitEntity except) { if (group == null) return null; for (UUID id : List.copyOf(group.members)) { if (except != null && id.equals(except.m_20148_())) continue; AbstractRecruitEntity e = findRecruit(server, id); if (e != null && e.m_6084_()) return e; } return null; }
    private static void removeFromGroup(ServerPlayer owner, AbstractRecruitEntity recruit) { if (recruit == null || recruit.getGroupUUID().isEmpty()) return; UUID old = recruit.getGroupUUID().get(); if (owner != null) RecruitEvents.recruitsGroupsManager.removeMember(old, recruit.m_20148_(), owner.m_284548_()); recruit.setGroupUUID(null); }
    /**
     * Copies the owner's team name into VillageFactionID, or removes that tag when the name is
     * blank, and adds the recruit to the owner's PlayerTeam when there is one.
     */
    private static void setOwned(AbstractRecruitEntity recruit, ServerPlayer owner) { recruit.getPersistentData().m_128362_(OWNER, owner.m_20148_()); recruit.setOwnerUUID(Optional.of(owner.m_20148_())); recruit.setIsOwned(true); String faction = owner.m_5647_() == null ? "" : owner.m_5647_().m_5758_(); if (faction.isBlank()) recruit.getPersistentData().m_128473_("VillageFactionID"); else recruit.getPersistentData().m_128359_("VillageFactionID", faction); if (owner.m_5647_() instanceof PlayerTeam team) owner.m_36329_().m_6546_(recruit.m_6302_(), team); }
    /**
     * First moves the recruit to the target's level if needed, returning the new entity or null.
     * Then it teleports when more than 20 blocks away or walks when more than 6; with breakCombat
     * set, past 10 blocks it also drops both of its combat targets.
     */
    private static AbstractRecruitEntity bringNear(AbstractRecruitEntity recruit, LivingEntity target, double speed, boolean breakCombat) { if (recruit.m_9236_() != target.m_9236_() && target.m_9236_() instanceof ServerLevel destination) { Entity moved = recruit.m_5489_(destination); if (!(moved instanceof AbstractRecruitEntity movedRecruit)) return null; recruit = movedRecruit; } if (recruit.m_20280_(target) > TELEPORT_DISTANCE_SQR) teleportBeside(recruit, target); else if (recruit.m_20280_(target) > WALK_DISTANCE_SQR) { if (breakCombat && recruit.m_20280_(target) > 100.0) { recruit.m_6710_(null); recruit.m_6703_(null); } moveToward(recruit, target, speed); } return recruit; }
    private static void moveToward(AbstractRecruitEntity recruit, LivingEntity target, double speed) { recruit.m_21573_().m_5624_(target, speed); }
    private static BlockPos safeAt(ServerLevel level, BlockPos around) { return VRSpawn.firstBodyClearAtOrAbove(level, around.m_123341_(), around.m_123342_(), around.m_123343_()); }
    /**
     * Calls a public no-argument initSpawn by reflection when the entity class has one; any
     * failure is ignored and the entity spawns without it.
     */
    private static void initSpawn(AbstractRecruitEntity recruit) { try { recruit.getClass().getMethod("initSpawn").invoke(recruit); } catch (Exception ignored) { } }
    /**
     * Searches every loaded level for the UUID and returns null for unloaded or non-recruit
     * entities.
     */
    public static AbstractRecruitEntity findRecruit(MinecraftServer server, UUID id) { if (server == null || id == null) return null; for (ServerLevel level : server.m_129785_()) { Entity e = level.m_8791_(id); if (e instanceof AbstractRecruitEntity recruit) return recruit; } return null; }
    private static void discardLoaded(MinecraftServer server, UUID id) { AbstractRecruitEntity e = findRecruit(server, id); if (e != null) e.m_146870_(); }
    /**
     * Counts everything first so the deduction is all-or-nothing, then takes from stacks in
     * inventory order; needing 50 from a stack of 64 leaves 14.
     */
    private static boolean takeEmeraldBlocks(ServerPlayer player, int amount) { int have = 0; for (ItemStack s : player.m_150109_().f_35974_) if (s.m_150930_(Items.f_42110_)) have += s.m_41613_(); if (have < amount) return false; int left = amount; for (ItemStack s : player.m_150109_().f_35974_) if (s.m_150930_(Items.f_42110_) && left > 0) { int n = Math.min(left, s.m_41613_()); s.m_41774_(n); left -= n; } player.m_150109_().m_6596_(); return true; }
    /**
     * Colours each letter of "HEROBRINE" from a seven-colour cycle offset by phase, so successive
     * phases shift the rainbow by one letter.
     */
    private static void rainbowName(AbstractRecruitEntity hero, int phase) { ChatFormatting[] colors = {ChatFormatting.RED, ChatFormatting.GOLD, ChatFormatting.YELLOW, ChatFormatting.GREEN, ChatFormatting.AQUA, ChatFormatting.BLUE, ChatFormatting.LIGHT_PURPLE}; Component name = Component.m_237119_(); String raw = "HEROBRINE"; for (int i = 0; i < raw.length(); i++) name = name.m_6881_().m_7220_(Component.m_237113_(String.valueOf(raw.charAt(i))).m_130940_(colors[Math.floorMod(i + phase, colors.length)])); hero.m_6593_(name); hero.m_20340_(true); }
}
