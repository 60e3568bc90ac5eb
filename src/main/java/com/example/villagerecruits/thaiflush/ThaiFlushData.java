/*
 * Keeps per-player state in world saved data: a two-page item storage, timers and food settings,
 * and per-group buying and loadout settings. get always resolves the overworld's data storage, so
 * every dimension shares one instance. Callers change the objects returned by state and settings
 * directly. Those changes are written only after the data is marked dirty, as the storage
 * inventory does after each edit. Saving and loading go through NBT, and loading clamps numbers
 * and fills defaults for missing keys.
 */
package com.example.villagerecruits.thaiflush;

import com.example.villagerecruits.armory.Loadout;
import com.example.villagerecruits.armory.TroopClass;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

public final class ThaiFlushData extends SavedData {
    /**
     * The key under which the data is stored. Changing it makes get create fresh empty data
     * instead of finding the existing save.
     */
    public static final String DATA_NAME = "village_thai_flush";
    public static final int STORAGE_PAGE_SIZE = 54;
    /**
     * Two pages of 54 slots give 108 slots per player. The inventory view shows one page at a
     * time.
     */
    public static final int STORAGE_SIZE = STORAGE_PAGE_SIZE * 2;

    /**
     * Settings for one recruit group, saved inside its owner's PlayerState.
     */
    public static final class GroupSettings {
        public boolean autoBuy;
        /** Reorder threshold ({@link #buyAt}) and the level to refill up to ({@link #stopAt}). */
        public int buyAt = 5;
        public int stopAt = 10;
        public String troopType = "recruit";
        /** One staffing policy per fighting role: who carries what, how good the armor is allowed to be. */
        public final Map<TroopClass, Loadout> loadouts = new LinkedHashMap<>();

        /** Exact gear sets by key; empty sets are not kept. */
        public final Map<com.example.villagerecruits.armory.GearKey, com.example.villagerecruits.armory.GearSet> gear
                = new LinkedHashMap<>();

        /**
         * Each loadout is saved as its own compound with a "Rank" key added. Null or empty gear
         * sets are not written, so they are gone after a reload.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128379_("AutoBuy", autoBuy);
            tag.m_128405_("BuyAt", buyAt);
            tag.m_128405_("StopAt", stopAt);
            tag.m_128359_("TroopType", troopType);
            net.minecraft.nbt.ListTag loadoutList = new net.minecraft.nbt.ListTag();
            for (Map.Entry<TroopClass, Loadout> entry : loadouts.entrySet()) {
                CompoundTag cell = entry.getValue().save();
                cell.m_128359_("Rank", entry.getKey().name());
                loadoutList.add(cell);
            }
            tag.m_128365_("Loadouts", loadoutList);
            net.minecraft.nbt.ListTag gearList = new net.minecraft.nbt.ListTag();
            for (Map.Entry<com.example.villagerecruits.armory.GearKey, com.example.villagerecruits.armory.GearSet> entry : gear.entrySet()) {
                if (entry.getValue() == null || entry.getValue().isEmpty()) continue;
                CompoundTag row = entry.getValue().save();
                row.m_128359_("Key", entry.getKey().encode());
                gearList.add(row);
            }
            tag.m_128365_("Gear", gearList);
            return tag;
        }

        /**
         * Missing keys fall back to the field defaults. BuyAt is kept in 0..200, and StopAt in
         * buyAt..200, so after loading stopAt is never below buyAt. For example, stored BuyAt 250
         * and StopAt 20 load as 200 and 200.
         */
        static GroupSettings load(CompoundTag tag) {
            GroupSettings settings = new GroupSettings();
            settings.autoBuy = tag.m_128471_("AutoBuy");
            settings.buyAt = clamp(tag.m_128441_("BuyAt") ? tag.m_128451_("BuyAt") : 5, 0, 200);
            settings.stopAt = clamp(tag.m_128441_("StopAt") ? tag.m_128451_("StopAt") : 10, settings.buyAt, 200);
            settings.troopType = tag.m_128461_("TroopType").isBlank() ? "recruit" : tag.m_128461_("TroopType");
            // 10 is the NBT compound type id, so only compound entries are read from the list.
            net.minecraft.nbt.ListTag loadoutList = tag.m_128437_("Loadouts", 10);
            for (int i = 0; i < loadoutList.size(); i++) {
                CompoundTag cell = loadoutList.m_128728_(i);
                TroopClass rank = TroopClass.byName(cell.m_128461_("Rank"));
                // Rows whose rank name does not resolve are dropped.
                if (rank != null) settings.loadouts.put(rank, Loadout.load(cell));
            }
            net.minecraft.nbt.ListTag gearList = tag.m_128437_("Gear", 10);
            for (int i = 0; i < gearList.size(); i++) {
                CompoundTag row = gearList.m_128728_(i);
                com.example.villagerecruits.armory.GearKey key =
                        com.example.villagerecruits.armory.GearKey.decode(row.m_128461_("Key"));
                com.example.villagerecruits.armory.GearSet set =
                        com.example.villagerecruits.armory.GearSet.load(row);
                // A row is kept only if its key decodes and its set is non-empty.
                if (key != null && !set.isEmpty()) settings.gear.put(key, set);
            }
            return settings;
        }
    }

    /**
     * Everything saved for one player. The UUID given at construction is the map key and is
     * written as "Player".
     */
    public static final class PlayerState {
        public final UUID playerId;
        public boolean enabled = true;
        public boolean feedTroops = true;
        /** How many full bread stacks the block keeps for troops. */
        public int breadTargetStacks = 1;
        public UUID entityId;
        public BlockPos lastAt;
        public String lastDim;
        /** Gametime tick of the next allowed recall; not persisted. */
        public long recallAt;
        /** Gametime tick tied to the block's last respawn. */
        public long respawnAt;
        /** Gametime tick at which following resumes. */
        public long followResumeAt;
        /** Smelting uses already paid for by consumed fuel. */
        public int smeltFuel;
        /**
         * Fixed at STORAGE_SIZE slots, all empty at the start. Slots are replaced in place and the
         * list is never resized.
         */
        public final NonNullList<ItemStack> storage = NonNullList.m_122780_(STORAGE_SIZE, ItemStack.f_41583_);
        public final Map<UUID, GroupSettings> groups = new LinkedHashMap<>();

        PlayerState(UUID playerId) {
            this.playerId = playerId;
        }

        /**
         * Creates and keeps an empty GroupSettings on first access for any group id, without
         * marking the data dirty.
         */
        public GroupSettings settings(UUID groupId) {
            return groups.computeIfAbsent(groupId, ignored -> new GroupSettings());
        }
    }

    /**
     * Insertion order sets the order in which players are written.
     */
    private final Map<UUID, PlayerState> players = new LinkedHashMap<>();

    /**
     * Creates state for unknown players. existing below returns null for them instead.
     */
    public PlayerState state(UUID playerId) {
        return players.computeIfAbsent(playerId, PlayerState::new);
    }

    public PlayerState existing(UUID playerId) {
        return players.get(playerId);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag players = new ListTag();
        for (PlayerState state : this.players.values()) {
            CompoundTag stateTag = new CompoundTag();
            stateTag.m_128362_("Player", state.playerId);
            stateTag.m_128379_("Enabled", state.enabled);
            stateTag.m_128379_("FeedTroops", state.feedTroops);
            stateTag.m_128405_("BreadTargetStacks", clamp(state.breadTargetStacks, 0, STORAGE_SIZE));
            if (state.entityId != null) stateTag.m_128362_("Entity", state.entityId);
            // The position is stored as a single packed long and unpacked with the matching
            // BlockPos call on load.
            if (state.lastAt != null) stateTag.m_128356_("LastAt", state.lastAt.m_121878_());
            if (state.lastDim != null && !state.lastDim.isBlank()) stateTag.m_128359_("LastDim", state.lastDim);
            if (state.respawnAt > 0L) stateTag.m_128356_("RespawnAt", state.respawnAt);
            if (state.followResumeAt > 0L) stateTag.m_128356_("FollowResumeAt", state.followResumeAt);
            if (state.smeltFuel > 0) stateTag.m_128405_("SmeltFuel", state.smeltFuel);
            CompoundTag storage = new CompoundTag();
            ContainerHelper.m_18973_(storage, state.storage);
            stateTag.m_128365_("Storage", storage);
            ListTag groups = new ListTag();
            for (Map.Entry<UUID, GroupSettings> entry : state.groups.entrySet()) {
                CompoundTag group = entry.getValue().save();
                group.m_128362_("Id", entry.getKey());
                groups.add(group);
            }
            stateTag.m_128365_("Groups", groups);
            players.add(stateTag);
        }
        tag.m_128365_("Players", players);
        return tag;
    }

    public static ThaiFlushData load(CompoundTag tag) {
        ThaiFlushData data = new ThaiFlushData();
        ListTag players = tag.m_128437_("Players", 10);
        for (int i = 0; i < players.size(); i++) {
            CompoundTag stateTag = players.m_128728_(i);
            // Entries without a player UUID are skipped.
            if (!stateTag.m_128403_("Player")) continue;
            PlayerState state = new PlayerState(stateTag.m_128342_("Player"));
            // A missing key means true, so a stored false is the only way to load this as
            // disabled.
            state.enabled = !stateTag.m_128441_("Enabled") || stateTag.m_128471_("Enabled");
            state.feedTroops = !stateTag.m_128441_("FeedTroops") || stateTag.m_128471_("FeedTroops");
            state.breadTargetStacks = clamp(stateTag.m_128441_("BreadTargetStacks")
                    ? stateTag.m_128451_("BreadTargetStacks") : 1, 0, STORAGE_SIZE);
            if (stateTag.m_128403_("Entity")) state.entityId = stateTag.m_128342_("Entity");
            if (stateTag.m_128441_("LastAt")) state.lastAt = BlockPos.m_122022_(stateTag.m_128454_("LastAt"));
            if (!stateTag.m_128461_("LastDim").isBlank()) state.lastDim = stateTag.m_128461_("LastDim");
            state.respawnAt = stateTag.m_128454_("RespawnAt");
            state.followResumeAt = stateTag.m_128454_("FollowResumeAt");
            // A negative stored fuel count loads as 0.
            state.smeltFuel = Math.max(0, stateTag.m_128451_("SmeltFuel"));
            ContainerHelper.m_18980_(stateTag.m_128469_("Storage"), state.storage);
            ListTag groups = stateTag.m_128437_("Groups", 10);
            for (int j = 0; j < groups.size(); j++) {
                CompoundTag group = groups.m_128728_(j);
                // Group entries without an "Id" UUID are dropped.
                if (group.m_128403_("Id")) state.groups.put(group.m_128342_("Id"), GroupSettings.load(group));
            }
            // If two entries share a player UUID, the later one replaces the earlier.
            data.players.put(state.playerId, state);
        }
        return data;
    }

    public static ThaiFlushData get(ServerLevel anyLevel) {
        // Always uses the overworld, so the level passed in only serves to reach the server.
        ServerLevel overworld = anyLevel.m_7654_().m_129783_();
        return overworld.m_8895_().m_164861_(
                ThaiFlushData::load,
                ThaiFlushData::new,
                DATA_NAME);
    }

    private static int clamp(int n, int lo, int hi) {
        return Math.max(lo, Math.min(hi, n));
    }
}
