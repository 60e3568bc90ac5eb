// Stand-in for the Recruits mod's com.talhanation.recruits.entities.AbstractRecruitEntity: the base of every recruit,
// keeping the state the project reads and writes (owner, owned, group, follow/aggro state, hold and move positions,
// the should* and listen flags, hunger, morale, xp and level, cost, inventory mirroring the equipment), with hiring
// (a player's right click on an unowned recruit hires him at his cost, none for a wild recruit, into the player's
// first group, made when he has none, and onto the player's team if he is on one), eating, the hunger clock, plain
// fighting (going for a target within 32 blocks while on no move order and hitting it in reach; the ranged kinds shoot),
// each kind's gear at spawn, walking after its owner while told to follow, to its move position and back to its hold
// position, the owner's right click opening its inventory screen, and a disband of its group carried out on it;
// written from its callers in this project. No pathfinding.
package com.talhanation.recruits.entities;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import com.talhanation.recruits.CommandEvents;
import com.talhanation.recruits.RecruitEvent;
import com.talhanation.recruits.RecruitEvents;
import com.talhanation.recruits.client.gui.RecruitInventoryScreen;
import com.talhanation.recruits.entities.ai.RecruitEatGoal;
import com.talhanation.recruits.entities.ai.RecruitFollowOwnerGoal;
import com.talhanation.recruits.entities.ai.RecruitHoldPosGoal;
import com.talhanation.recruits.entities.ai.RecruitMeleeAttackGoal;
import com.talhanation.recruits.entities.ai.RecruitMoveToPosGoal;
import com.talhanation.recruits.entities.ai.RecruitWanderGoal;
import com.talhanation.recruits.inventory.RecruitInventoryMenu;
import com.talhanation.recruits.world.RecruitsGroup;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;

public abstract class AbstractRecruitEntity extends PathfinderMob {
    /** Inventory slots 0..5 mirror the worn equipment; the pack starts at 6. */
    public static final int INVENTORY_SIZE = 18;
    /** Ticks between two steps of the hunger clock. */
    public static final int HUNGER_INTERVAL = 1200;

    private final SimpleContainer inventory = new SimpleContainer(INVENTORY_SIZE);

    private UUID ownerUUID;
    private boolean isOwned;
    private UUID groupUUID;
    private UUID protectUUID;
    private int followState;
    private int aggroState;
    private boolean shouldFollow;
    private boolean shouldHoldPos;
    private boolean shouldMovePos;
    private boolean shouldProtect;
    private boolean shouldRanged = true;
    private boolean shouldMount;
    private boolean shouldBlock;
    private boolean shouldRest;
    private boolean listen = true;
    private boolean isFollowing;
    private boolean fleeing;
    private Vec3 holdPos;
    private BlockPos movePos;
    /** Set once the recruit stands at its move position. */
    public boolean reachedMovePos;
    /** Yaw of the owner when the hold order was given; the recruit faces that way while holding. */
    public float ownerRot;
    /** True while the recruit stands in a formation. */
    public boolean isInFormation;
    /** True while the recruit keeps its formation place. */
    public boolean holdFormation;
    private float hunger = 100F;
    private float moral = 100F;
    private int xp;
    private int xpLevel = 1;
    private int kills;
    private int cost;
    private int recruitTicks;

    public AbstractRecruitEntity(EntityType<? extends AbstractRecruitEntity> type, Level level) {
        super(type, level);
        registerRecruitGoals();
    }

    // --- AI --------------------------------------------------------------------------------------------------

    /** Puts the recruit's goals (and each kind's own) into its goal selector; run once, from the constructor. */
    protected void registerRecruitGoals() {
        this.f_21345_.m_25352_(2, new RecruitEatGoal(this));
        this.f_21345_.m_25352_(3, new RecruitMeleeAttackGoal(this, 1.0D));
        this.f_21345_.m_25352_(4, new RecruitFollowOwnerGoal(this, 1.0D));
        this.f_21345_.m_25352_(5, new RecruitMoveToPosGoal(this, 1.0D));
        this.f_21345_.m_25352_(6, new RecruitHoldPosGoal(this, 1.0D));
        this.f_21345_.m_25352_(9, new RecruitWanderGoal(this));
    }

    /** aiStep */
    public void m_8107_() {
        super.m_8107_();
    }

    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().f_46443_) return;
        recruitTicks++;
        if (recruitTicks % HUNGER_INTERVAL == 0) updateHunger();
        if (movePos != null && !reachedMovePos && this.m_20183_().m_123331_(movePos) <= 2.0D) reachedMovePos = true;
        RecruitsGroup group = groupUUID == null ? null : RecruitEvents.recruitsGroupsManager.getGroup(groupUUID);
        if (group != null && group.disbandContext != null && group.disbandContext.disband) disbandByGroup(group);
        if (recruitTicks % 100 == 0 && this.getHunger() >= 70.0F && this.m_21223_() < this.m_21233_()) {
            this.m_5634_(1.0F);
        }
    }

    /** The hunger clock: one step of hunger lost, morale following when starving. */
    public void updateHunger() {
        setHunger(getHunger() - 1.0F);
        if (getHunger() <= 0F) setMoral(getMorale() - 1.0F);
    }

    public boolean needsToEat() {
        return getHunger() <= 50F || (this.m_21223_() < this.m_21233_() * 0.5F && getHunger() < 100F);
    }

    public boolean needsToGetFood() {
        return needsToEat() && !hasFoodInInv();
    }

    public boolean isSaturated() {
        return getHunger() >= 90F;
    }

    public boolean canEatItemStack(ItemStack stack) {
        return stack != null && !stack.m_41619_() && stack.m_41720_().getFoodProperties(stack, this) != null;
    }

    public boolean hasFoodInInv() {
        for (int i = 0; i < inventory.m_6643_(); i++) {
            if (canEatItemStack(inventory.m_8020_(i))) return true;
        }
        return false;
    }

    // --- hiring ----------------------------------------------------------------------------------------------

    /** Hires the recruit for the player into the group (null: none); RecruitEvent.Hired may cancel it. */
    public boolean hire(Player recruiter, RecruitsGroup group, boolean checkTeam) {
        if (recruiter == null) return false;
        if (checkTeam && this.m_5647_() != null && recruiter.m_5647_() != null
                && !this.m_5647_().m_5758_().equals(recruiter.m_5647_().m_5758_())) {
            return false;
        }
        if (MinecraftForge.EVENT_BUS.post(new RecruitEvent.Hired(this, recruiter))) return false;
        this.setOwnerUUID(Optional.of(recruiter.m_20148_()));
        this.setIsOwned(true);
        this.setFollowState(1);
        this.setListen(true);
        // A recruit hired by a player on a team joins that team (his faction), as Recruits' hiring does.
        if (recruiter.m_5647_() instanceof net.minecraft.world.scores.PlayerTeam team && this.m_9236_() instanceof ServerLevel level) {
            com.talhanation.recruits.FactionEvents.addRecruitToTeam(this, team, level);
        }
        if (group != null) {
            this.setGroupUUID(group.getUUID());
            group.addMember(this.m_20148_());
            if (this.m_9236_() instanceof ServerLevel level && RecruitEvents.recruitsGroupsManager.getGroup(group.getUUID()) != null) {
                RecruitEvents.recruitsGroupsManager.save(level);
            }
        }
        return true;
    }

    /** interact: the main hand's right click of a player on an unowned recruit hires him into the player's first
     *  group, a new "Default group" when he has none yet. */
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (!this.m_9236_().f_46443_ && hand == InteractionHand.MAIN_HAND && this.getIsOwned()
                && player.m_20148_().equals(ownerUUID) && !player.m_6144_()) {
            openGUI(player);
            return InteractionResult.SUCCESS;
        }
        if (this.m_9236_().f_46443_ || hand != InteractionHand.MAIN_HAND || this.getIsOwned()) return super.m_6096_(player, hand);
        java.util.List<RecruitsGroup> groups = RecruitEvents.recruitsGroupsManager.getPlayerGroups(player);
        RecruitsGroup group = groups.isEmpty() ? new RecruitsGroup("Default group", player.m_20148_(), player.m_6302_()) : groups.get(0);
        if (groups.isEmpty()) RecruitEvents.recruitsGroupsManager.addOrUpdateGroup(group);
        if (CommandEvents.handleRecruiting(player, group, this, true)) return InteractionResult.SUCCESS;
        if (groups.isEmpty()) RecruitEvents.recruitsGroupsManager.removeGroup(group.getUUID());
        return InteractionResult.FAIL;
    }

    /** Dismisses the recruit from its owner; RecruitEvent.Dismissed may cancel it. */
    public boolean disband(Player player) {
        if (MinecraftForge.EVENT_BUS.post(new RecruitEvent.Dismissed(this, player))) return false;
        this.setOwnerUUID(Optional.empty());
        this.setIsOwned(false);
        this.setGroupUUID(null);
        this.setFollowState(0);
        return true;
    }

    /** Opens the recruit's inventory menu for the player, and his client its screen, as the open-screen packet does. */
    public void openGUI(Player player) {
        if (!(player instanceof ServerPlayer sp)) return;
        sp.m_5893_(new SimpleMenuProvider((id, inv, p) -> new RecruitInventoryMenu(id, this, inv), this.m_7755_()));
        Minecraft client = Minecraft.m_91087_();
        if (client != null && client.f_91074_ != null && sp.f_36096_ instanceof RecruitInventoryMenu menu) {
            client.m_91152_(new RecruitInventoryScreen(menu, client.f_91074_.m_150109_(), this.m_7755_()));
        }
    }

    /** Carries out the pending disband of its group on the recruit: dismissed, and off its team unless kept. */
    public boolean disbandByGroup(RecruitsGroup group) {
        if (!disband(getOwner())) return false;
        group.removeMember(this.m_20148_());
        if (!group.disbandContext.keepTeam && this.m_9236_() instanceof ServerLevel level) {
            level.m_6188_().m_83495_(this.m_6302_());
        }
        return true;
    }

    /** finalizeSpawn: a fresh recruit starts fed, at level one, with its kind's gear. */
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
                                  SpawnGroupData spawnData, CompoundTag dataTag) {
        SpawnGroupData data = super.m_6518_(level, difficulty, reason, spawnData, dataTag);
        initSpawn();
        return data;
    }

    public void initSpawn() {
        this.setHunger(100F);
        this.setMoral(100F);
        this.setXpLevel(1);
        this.setEquipment();
    }

    /** Each kind's gear; the plain kinds carry none. */
    public void setEquipment() {}

    /** Puts the stack into the equipment slot and the inventory slot mirroring it. */
    protected void equip(EquipmentSlot slot, ItemStack stack) {
        this.m_8061_(slot, stack);
        inventory.m_6836_(getInventorySlotIndex(slot), stack);
    }

    // --- owner -----------------------------------------------------------------------------------------------

    public UUID getOwnerUUID() { return ownerUUID; }
    public void setOwnerUUID(Optional<UUID> id) { this.ownerUUID = id.orElse(null); }
    public boolean getIsOwned() { return isOwned; }
    public void setIsOwned(boolean owned) { this.isOwned = owned; }

    public Player getOwner() {
        return ownerUUID == null ? null : this.m_9236_().m_46003_(ownerUUID);
    }

    public boolean isEffectedByCommand(UUID player) {
        return isOwned && listen && player != null && player.equals(ownerUUID);
    }

    public boolean isEffectedByCommand(UUID player, UUID group) {
        return isEffectedByCommand(player) && (group == null || group.equals(groupUUID));
    }

    // --- group -----------------------------------------------------------------------------------------------

    public Optional<UUID> getGroupUUID() { return Optional.ofNullable(groupUUID); }
    public UUID getGroup() { return groupUUID; }
    public void setGroupUUID(UUID id) { this.groupUUID = id; }

    // --- commands --------------------------------------------------------------------------------------------

    /** 0 wander, 1 follow, 2 hold position, 3 back to position, 4 hold my position, 5 protect. */
    public int getFollowState() { return followState; }
    public void setFollowState(int state) {
        this.followState = state;
        this.shouldFollow = state == 1;
        this.shouldHoldPos = state == 2 || state == 3 || state == 4;
        this.shouldProtect = state == 5;
        if (state == 2 || state == 4) this.setHoldPos(new Vec3(this.m_20185_(), this.m_20186_(), this.m_20189_()));
        if (state == 0 || state == 1 || state == 5) this.clearHoldPos();
    }

    /** 0 neutral, 1 aggressive, 2 raid, 3 passive. */
    public int getState() { return aggroState; }
    public int getAggroState() { return aggroState; }
    public void setAggroState(int state) { this.aggroState = state; }

    public boolean getShouldFollow() { return shouldFollow; }
    public void setShouldFollow(boolean b) { this.shouldFollow = b; }
    public boolean getShouldHoldPos() { return shouldHoldPos; }
    public void setShouldHoldPos(boolean b) { this.shouldHoldPos = b; }
    public boolean getShouldMovePos() { return shouldMovePos; }
    public void setShouldMovePos(boolean b) { this.shouldMovePos = b; }
    public boolean getShouldProtect() { return shouldProtect; }
    public void setShouldProtect(boolean b) { this.shouldProtect = b; }
    public boolean getShouldRanged() { return shouldRanged; }
    public void setShouldRanged(boolean b) { this.shouldRanged = b; }
    public boolean getShouldMount() { return shouldMount; }
    public void setShouldMount(boolean b) { this.shouldMount = b; }
    public boolean getShouldBlock() { return shouldBlock; }
    public void setShouldBlock(boolean b) { this.shouldBlock = b; }
    public boolean getShouldRest() { return shouldRest; }
    public void setShouldRest(boolean b) { this.shouldRest = b; }
    public boolean getListen() { return listen; }
    public void setListen(boolean b) { this.listen = b; }
    public boolean isFollowing() { return isFollowing; }
    public void setIsFollowing(boolean b) { this.isFollowing = b; }
    public boolean getFleeing() { return fleeing; }
    public void setFleeing(boolean b) { this.fleeing = b; }

    public Vec3 getHoldPos() { return holdPos; }
    public void setHoldPos(Vec3 pos) { this.holdPos = pos; }
    public void clearHoldPos() { this.holdPos = null; }

    public BlockPos getMovePos() { return movePos; }
    public void setMovePos(BlockPos pos) { this.movePos = pos; this.reachedMovePos = false; }
    public void clearMovePos() { this.movePos = null; }

    public UUID getProtectUUID() { return protectUUID; }
    public void setProtectUUID(Optional<UUID> id) { this.protectUUID = id.orElse(null); }

    public LivingEntity getProtectingMob() {
        if (protectUUID == null || !(this.m_9236_() instanceof ServerLevel level)) return null;
        return level.m_8791_(protectUUID) instanceof LivingEntity living ? living : null;
    }

    // --- needs and progress ----------------------------------------------------------------------------------

    public float getHunger() { return hunger; }
    public void setHunger(float value) { this.hunger = Math.max(0F, Math.min(100F, value)); }
    public float getMorale() { return moral; }
    public void setMoral(float value) { this.moral = Math.max(0F, Math.min(100F, value)); }

    public int getXp() { return xp; }
    public void setXp(int xp) { this.xp = xp; }
    public int getXpLevel() { return xpLevel; }
    public void setXpLevel(int level) { this.xpLevel = level; }
    public void addXpLevel(int levels) { this.xpLevel += levels; }
    public int getKills() { return kills; }
    public void setKills(int kills) { this.kills = kills; }
    public int getCost() { return cost; }
    public void setCost(int cost) { this.cost = cost; }

    // --- inventory -------------------------------------------------------------------------------------------

    public SimpleContainer getInventory() { return inventory; }

    /** dropEquipment: on death the recruit drops what it wears and holds, and its pack. */
    @Override
    protected void m_5907_() {
        for (EquipmentSlot slot : EquipmentSlot.values()) this.m_19983_(this.m_6844_(slot));
        for (int i = 6; i < inventory.m_6643_(); i++) this.m_19983_(inventory.m_8020_(i));
    }

    /** The inventory slot mirroring an equipment slot. */
    public int getInventorySlotIndex(EquipmentSlot slot) {
        switch (slot) {
            case HEAD: return 0;
            case CHEST: return 1;
            case LEGS: return 2;
            case FEET: return 3;
            case OFFHAND: return 4;
            case MAINHAND: return 5;
            default: return -1;
        }
    }

    /** Puts the first pack stack that matches into the main hand, the old main-hand stack where it was. */
    public void switchMainHandItem(Predicate<ItemStack> wanted) {
        int hand = getInventorySlotIndex(EquipmentSlot.MAINHAND);
        for (int i = 6; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (stack.m_41619_() || !wanted.test(stack)) continue;
            ItemStack old = this.m_21205_();
            inventory.m_6836_(i, old);
            inventory.m_6836_(hand, stack);
            this.m_8061_(EquipmentSlot.MAINHAND, stack);
            return;
        }
    }
}
