package com.example.villagerecruits.faction;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.contracts.FactionReputation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.scores.Team;

/**
 * Per-village rights a player faction's leader grants his members: breaking village blocks and
 * opening village chests. Nothing is granted until the leader allows it; in an AI faction, which
 * has no leader, standing of aiMemberTrustMinReputation grants building. Kept per faction, centre
 * and member in the overworld's saved data.
 */
public final class PlayerVillagePermissions extends SavedData {
    private static final String DATA_NAME = "villagerecruits_village_permissions";

    /** "faction|centreKey" → members allowed to break blocks. */
    private final Map<String, Set<UUID>> breakGrants = new HashMap<>();
    /** "faction|centreKey" → members allowed to open chests. */
    private final Map<String, Set<UUID>> chestGrants = new HashMap<>();

    private static PlayerVillagePermissions get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(PlayerVillagePermissions::load, PlayerVillagePermissions::new, DATA_NAME);
    }

    public static PlayerVillagePermissions load(CompoundTag tag) {
        PlayerVillagePermissions data = new PlayerVillagePermissions();
        read(tag.m_128437_("Break", 10), data.breakGrants);
        read(tag.m_128437_("Chest", 10), data.chestGrants);
        return data;
    }

    private static void read(ListTag list, Map<String, Set<UUID>> into) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            into.computeIfAbsent(t.m_128461_("Key"), k -> new HashSet<>()).add(t.m_128342_("Player"));
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128365_("Break", write(breakGrants));
        tag.m_128365_("Chest", write(chestGrants));
        return tag;
    }

    private static ListTag write(Map<String, Set<UUID>> grants) {
        ListTag list = new ListTag();
        grants.forEach((key, players) -> players.forEach(p -> {
            CompoundTag t = new CompoundTag();
            t.m_128359_("Key", key);
            t.m_128362_("Player", p);
            list.add(t);
        }));
        return list;
    }

    private static String key(String factionId, long centerKey) {
        return factionId + "|" + centerKey;
    }

    public static boolean isBreakGranted(ServerLevel level, String factionId, long centerKey, UUID player) {
        Set<UUID> s = get(level).breakGrants.get(key(factionId, centerKey));
        if (s != null && s.contains(player)) return true;
        // An AI faction has no leader to grant it: standing with it opens building (aiMemberTrust*).
        return VRConfig.COMMON.AI_MEMBER_TRUST_ENABLED.get() && VillageFactionManager.isAiVillageFaction(factionId)
                && FactionReputation.get(player, factionId) >= VRConfig.COMMON.AI_MEMBER_TRUST_MIN_REPUTATION.get();
    }

    public static boolean isChestGranted(ServerLevel level, String factionId, long centerKey, UUID player) {
        Set<UUID> s = get(level).chestGrants.get(key(factionId, centerKey));
        return s != null && s.contains(player);
    }

    public static void setBreakGranted(ServerLevel level, String factionId, BlockPos center, UUID player, boolean on) {
        set(level, get(level).breakGrants, factionId, center, player, on);
    }

    public static void setChestGranted(ServerLevel level, String factionId, BlockPos center, UUID player, boolean on) {
        set(level, get(level).chestGrants, factionId, center, player, on);
    }

    private static void set(ServerLevel level, Map<String, Set<UUID>> grants, String factionId,
                            BlockPos center, UUID player, boolean on) {
        if (factionId == null || center == null || player == null) return;
        String k = key(factionId, VillageFaction.centerKey(center));
        boolean changed = on
                ? grants.computeIfAbsent(k, x -> new HashSet<>()).add(player)
                : grants.containsKey(k) && grants.get(k).remove(player);
        if (changed) get(level).m_77762_();
    }

    /** True when the player is on the team of a faction other than {@code factionId}. */
    public static boolean belongsToOtherFaction(ServerPlayer player, String factionId) {
        Team team = player == null ? null : player.m_5647_();
        return team != null && factionId != null && !factionId.equals(team.m_5758_());
    }
}
