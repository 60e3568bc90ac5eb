/*
 * Keeps per-player state as world saved data: a map from owner UUID to a mutable PlayerState that
 * other code reads and edits in place. Saving writes every state into a Players list, and load
 * rebuilds the map from that list, filling in defaults for keys that are absent. Callers fetch the
 * shared instance through get, then use state to create an entry or existing to look one up. Edits
 * reach disk only once the data is marked dirty, as ReveInventory does after each change.
 */
package com.example.villagerecruits.reve;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

public final class ReveData extends SavedData {
    /**
     * Key that the level's data storage files this data under; changing it means previously saved
     * data is no longer found.
     */
    public static final String DATA_NAME = "village_reve";
    /**
     * Per-player storage holds two pages of STORAGE_PAGE_SIZE slots, so 2 × 54 = 108.
     */
    public static final int STORAGE_SIZE = 108;
    public static final int STORAGE_PAGE_SIZE = 54;

    /**
     * Insertion order is kept, so players are written in the order they were first added.
     */
    private final Map<UUID, PlayerState> players = new LinkedHashMap<>();

    /**
     * Creates an empty state on the first lookup and keeps it in the map, so it becomes part of
     * what the next save writes.
     */
    public PlayerState state(UUID owner) {
        return players.computeIfAbsent(owner, PlayerState::new);
    }

    /**
     * Returns null for an unknown owner and, unlike state, adds nothing.
     */
    public PlayerState existing(UUID owner) {
        return players.get(owner);
    }

    /**
     * Optional keys are left out when their field is null or not positive, which lets load's
     * defaults reproduce the same values on the next read.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (PlayerState state : players.values()) {
            CompoundTag propertyTag = new CompoundTag();
            propertyTag.m_128362_("Player", state.playerId);
            propertyTag.m_128379_("Enabled", state.enabled);
            if (state.reveId != null) propertyTag.m_128362_("Reve", state.reveId);
            // Zero means no pending time; a missing long key reads back as 0, so skipping zero
            // round-trips exactly.
            if (state.reveRespawnAt > 0) propertyTag.m_128356_("ReveRespawnAt", state.reveRespawnAt);
            if (state.reveFollowResumeAt > 0) propertyTag.m_128356_("ReveFollowResumeAt", state.reveFollowResumeAt);
            if (state.herobrineId != null) propertyTag.m_128362_("Herobrine", state.herobrineId);
            if (state.herobrineAt != null) propertyTag.m_128356_("HerobrineAt", state.herobrineAt.m_121878_());
            if (state.herobrineDim != null && !state.herobrineDim.isBlank()) propertyTag.m_128359_("HerobrineDim", state.herobrineDim);
            propertyTag.m_128379_("ProtectOwner", state.protectOwner);
            if (state.assignedGroup != null) {
                propertyTag.m_128362_("AssignedGroup", state.assignedGroup);
            }
            // Counts are floored at zero on write and again on load, so a negative value in memory
            // is saved as 0.
            propertyTag.m_128405_("Souls", Math.max(0, state.souls));
            propertyTag.m_128359_("SummonType", state.summonType);
            ListTag summonIds = new ListTag();
            for (UUID summon : state.summons) {
                CompoundTag s = new CompoundTag();
                s.m_128362_("Id", summon);
                summonIds.add(s);
            }
            propertyTag.m_128365_("Summons", summonIds);
            CompoundTag storage = new CompoundTag();
            ContainerHelper.m_18973_(storage, state.storage);
            propertyTag.m_128365_("Storage", storage);
            propertyTag.m_128405_("SmeltFuel", Math.max(0, state.smeltFuel));
            // Clamped to the storage size; for example a target of 200 is saved as 108 and -2 as
            // 0.
            propertyTag.m_128405_("BreadTargetStacks", clamp(state.breadTargetStacks, 0, STORAGE_SIZE));
            saveStack(propertyTag, "Main", state.main);
            saveStack(propertyTag, "Offhand", state.offhand);
            saveStack(propertyTag, "Head", state.head);
            saveStack(propertyTag, "Chest", state.chest);
            saveStack(propertyTag, "Legs", state.legs);
            saveStack(propertyTag, "Feet", state.feet);
            saveStack(propertyTag, "Food", state.food);
            list.add(propertyTag);
        }
        tag.m_128365_("Players", list);
        return tag;
    }

    /**
     * Rebuilds the map from the Players list, skipping any entry without a Player UUID.
     */
    public static ReveData load(CompoundTag tag) {
        ReveData data = new ReveData();
        ListTag list = tag.m_128437_("Players", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag propertyTag = list.m_128728_(i);
            if (!propertyTag.m_128403_("Player")) continue;
            PlayerState state = new PlayerState(propertyTag.m_128342_("Player"));
            // A missing Enabled key means enabled; only an explicitly stored false disables the
            // player.
            state.enabled = !propertyTag.m_128441_("Enabled") || propertyTag.m_128471_("Enabled");
            if (propertyTag.m_128403_("Reve")) state.reveId = propertyTag.m_128342_("Reve");
            state.reveRespawnAt = propertyTag.m_128454_("ReveRespawnAt");
            state.reveFollowResumeAt = propertyTag.m_128454_("ReveFollowResumeAt");
            if (propertyTag.m_128403_("Herobrine")) state.herobrineId = propertyTag.m_128342_("Herobrine");
            if (propertyTag.m_128441_("HerobrineAt")) state.herobrineAt = BlockPos.m_122022_(propertyTag.m_128454_("HerobrineAt"));
            // A missing string key reads as an empty string, so the blank check covers both
            // absence and a blank value.
            if (!propertyTag.m_128461_("HerobrineDim").isBlank()) {
                state.herobrineDim = propertyTag.m_128461_("HerobrineDim");
            }
            state.protectOwner = !propertyTag.m_128441_("ProtectOwner") || propertyTag.m_128471_("ProtectOwner");

            if (propertyTag.m_128403_("AssignedGroup")) {
                state.assignedGroup = propertyTag.m_128342_("AssignedGroup");
            }

            state.souls = Math.max(0, propertyTag.m_128451_("Souls"));
            // Keeps the "recruit" default when SummonType is missing or blank.
            if (!propertyTag.m_128461_("SummonType").isBlank()) {
                state.summonType = propertyTag.m_128461_("SummonType");
            }
            ListTag summonIds = propertyTag.m_128437_("Summons", 10);
            for (int j = 0; j < summonIds.size(); j++) {
                CompoundTag s = summonIds.m_128728_(j);
                if (s.m_128403_("Id")) {
                    state.summons.add(s.m_128342_("Id"));
                }
            }
            // Reads into the pre-sized 108-slot list, so slots absent from the tag stay empty.
            ContainerHelper.m_18980_(propertyTag.m_128469_("Storage"), state.storage);
            state.smeltFuel = Math.max(0, propertyTag.m_128451_("SmeltFuel"));
            // Defaults to 1 when the key is missing, then clamps; a stored -3 loads as 0.
            state.breadTargetStacks = clamp(propertyTag.m_128441_("BreadTargetStacks") ? propertyTag.m_128451_("BreadTargetStacks") : 1, 0, STORAGE_SIZE);
            state.main = loadStack(propertyTag, "Main");
            state.offhand = loadStack(propertyTag, "Offhand");
            state.head = loadStack(propertyTag, "Head");
            state.chest = loadStack(propertyTag, "Chest");
            state.legs = loadStack(propertyTag, "Legs");
            state.feet = loadStack(propertyTag, "Feet");
            state.food = loadStack(propertyTag, "Food");
            // If the same Player UUID appears twice, the later entry replaces the earlier one.
            data.players.put(state.playerId, state);
        }
        return data;
    }

    /**
     * Nothing is written for a null or empty stack; otherwise a one-item copy is saved, so a stack
     * of 16 loads back as a single item.
     */
    private static void saveStack(CompoundTag parent, String key, ItemStack stack) {
        if (stack == null || stack.m_41619_()) return;
        parent.m_128365_(key, stack.m_255036_(1).m_41739_(new CompoundTag()));
    }

    /**
     * A missing key, or one that is not a compound, gives the empty stack rather than null.
     */
    private static ItemStack loadStack(CompoundTag parent, String key) {
        return parent.m_128425_(key, 10) ? ItemStack.m_41712_(parent.m_128469_(key)) : ItemStack.f_41583_;
    }

    // All dimensions share one copy stored with the overworld.
    public static ReveData get(ServerLevel anyLevel) {
        ServerLevel overworld = anyLevel.m_7654_().m_129783_();
        // The load factory runs when saved data exists; otherwise the no-argument constructor
        // creates an empty instance.
        return overworld.m_8895_().m_164861_(ReveData::load, ReveData::new, DATA_NAME);
    }

    public static final class PlayerState {
        public final UUID playerId;
        public boolean enabled = true;
        public UUID reveId;
        public long reveRespawnAt;
        public long reveFollowResumeAt;
        public UUID herobrineId;
        public BlockPos herobrineAt;
        public String herobrineDim;
        public long herobrineRecallAt;
        public boolean protectOwner = true;
        public UUID assignedGroup;
        public int souls;
        public String summonType = "recruit";
        /**
         * A set, so a summon UUID is held at most once, in the order it was added.
         */
        public final Set<UUID> summons = new LinkedHashSet<>();
        /**
         * Fixed at STORAGE_SIZE slots and filled with empty stacks, never null; code replaces
         * slots by index rather than adding or removing them.
         */
        public final NonNullList<ItemStack> storage = NonNullList.m_122780_(STORAGE_SIZE, ItemStack.f_41583_);
        public int smeltFuel;
        public int breadTargetStacks = 1;
        public ItemStack main = ItemStack.f_41583_;
        public ItemStack offhand = ItemStack.f_41583_;
        public ItemStack head = ItemStack.f_41583_;
        public ItemStack chest = ItemStack.f_41583_;
        public ItemStack legs = ItemStack.f_41583_;
        public ItemStack feet = ItemStack.f_41583_;
        public ItemStack food = ItemStack.f_41583_;

        /**
         * Package-private, so entries are created only through state or load in this package.
         */
        PlayerState(UUID playerId) {
            this.playerId = playerId;
        }

        /**
         * Clears the run fields, souls, summons and group, and restores protectOwner to true; the
         * reve fields, storage, equipment, enabled flag and summon type are left as they are.
         */
        public void resetHerobrineRun() {
            herobrineId = null;
            herobrineAt = null;
            herobrineDim = null;
            herobrineRecallAt = 0L;
            souls = 0;
            summons.clear();
            assignedGroup = null;
            protectOwner = true;
        }
    }

    /**
     * Bounds value to the range min to max; for example clamp(150, 0, 108) is 108.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
