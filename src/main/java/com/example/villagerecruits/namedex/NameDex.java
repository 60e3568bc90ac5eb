package com.example.villagerecruits.namedex;

import com.example.villagerecruits.data.NameDexSaveData;
import com.example.villagerecruits.network.S2CWikiData;
import com.example.villagerecruits.npcgroups.EliteRecruitManager;
import com.example.villagerecruits.npcgroups.LeaderEnhancementManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * The discovery record behind the Wiki's "Champions" page.
 *
 * <p>Tracks which elites and village leaders each player has met. The full rosters come from
 * {@link EliteRecruitManager} and {@link LeaderEnhancementManager}, so the page can list the
 * whole set as "not yet seen" without a second source of truth.</p>
 *
 * <p>Changes are marked dirty on {@link NameDexSaveData}; this class holds the
 * player-facing operations.</p>
 */
public final class NameDex {
    private NameDex() {}

    // -----------------------------------------------------------------
    // State - persisted through NameDexSaveData
    // -----------------------------------------------------------------

    /** Player UUID -> names of elites they have met. */
    public static final Map<UUID, Set<String>> ELITES = new HashMap<>();
    /** Player UUID -> names of village leaders they have met. */
    public static final Map<UUID, Set<String>> LEADERS = new HashMap<>();

    /** Drops everything. */
    public static void reset() {
        ELITES.clear();
        LEADERS.clear();
    }

    public static Set<String> elitesOf(UUID player) {
        Set<String> s = ELITES.get(player);
        return s == null ? Set.<String>of() : s;
    }

    public static Set<String> leadersOf(UUID player) {
        Set<String> s = LEADERS.get(player);
        return s == null ? Set.<String>of() : s;
    }

    /** The full elite roster. */
    public static List<String> allEliteNames() {
        return EliteRecruitManager.names();
    }

    /** The full leader roster. */
    public static List<String> allLeaderNames() {
        return LeaderEnhancementManager.names();
    }

    // -----------------------------------------------------------------
    // Discovery
    // -----------------------------------------------------------------

    /**
     * Records that {@code player} has met an elite or a leader.
     *
     * <p>{@code rawName} may carry formatting codes; {@link #clean} strips them so the name
     * matches the plain roster entry. Anything that is not a roster name is ignored, so an
     * arbitrary mob's nametag never appears in the index.</p>
     */
    public static void discover(ServerPlayer player, boolean elite, String rawName) {
        if (player == null || rawName == null) return;
        String name = clean(rawName);
        if (name.isEmpty()) return;

        // Only names the mod itself can produce count.
        List<String> pool = elite ? allEliteNames() : allLeaderNames();
        if (!pool.contains(name)) return;

        Map<UUID, Set<String>> map = elite ? ELITES : LEADERS;
        Set<String> found = map.computeIfAbsent(player.m_20148_(), k -> new java.util.LinkedHashSet<>());
        if (!found.add(name)) return; // already known - say nothing

        if (player.m_9236_() instanceof net.minecraft.server.level.ServerLevel sl) {
            NameDexSaveData.get(sl).m_77762_();
        }

        int have = found.size();
        int total = pool.size();
        player.m_213846_(
            Component.m_237113_("[Index] ").m_130940_(ChatFormatting.GOLD)
                .m_7220_(Component.m_237113_(elite ? "Champion recorded: " : "Leader recorded: ")
                    .m_130940_(ChatFormatting.YELLOW))
                .m_7220_(Component.m_237113_(name).m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_(" (" + have + "/" + total + ")").m_130940_(ChatFormatting.GRAY))
        );

        // Refresh the player's wiki data.
        S2CWikiData.send(player, false);
    }

    /** Strips formatting codes, then trims. */
    public static String clean(String raw) {
        String s = ChatFormatting.m_126649_(raw);
        return s == null ? "" : s.trim();
    }

    // -----------------------------------------------------------------
    // Rendering
    // -----------------------------------------------------------------

    /**
     * Every known name, resolved to {@code "???"} for the ones not yet met, so the
     * undiscovered entries stay visible.
     */
    public static List<String> masked(UUID player, boolean elite) {
        List<String> pool = elite ? allEliteNames() : allLeaderNames();
        Set<String> found = elite ? elitesOf(player) : leadersOf(player);
        List<String> out = new ArrayList<>(pool.size());
        for (String n : pool) out.add(found.contains(n) ? n : "???");
        return out;
    }

    /** How many distinct elite ({@code elite}) / leader ({@code !elite}) roster names {@code player} has found. */
    public static int countOf(UUID player, boolean elite) {
        Set<String> found = elite ? elitesOf(player) : leadersOf(player);
        int n = 0;
        for (String name : (elite ? allEliteNames() : allLeaderNames())) {
            if (found.contains(name)) n++;
        }
        return n;
    }

    /** Marks every elite and leader as discovered for {@code player} and returns how many were newly unlocked. */
    public static int unlockAll(ServerPlayer player) {
        if (player == null) return 0;
        Set<String> elites = ELITES.computeIfAbsent(player.m_20148_(), k -> new java.util.LinkedHashSet<>());
        Set<String> leaders = LEADERS.computeIfAbsent(player.m_20148_(), k -> new java.util.LinkedHashSet<>());
        int before = countOf(player.m_20148_(), true) + countOf(player.m_20148_(), false);
        elites.addAll(allEliteNames());
        leaders.addAll(allLeaderNames());
        int after = countOf(player.m_20148_(), true) + countOf(player.m_20148_(), false);
        if (player.m_9236_() instanceof net.minecraft.server.level.ServerLevel sl) {
            NameDexSaveData.get(sl).m_77762_();
        }
        S2CWikiData.send(player, false);
        return Math.max(0, after - before);
    }

    /** Every player UUID with at least one entry. */
    public static Set<UUID> players() {
        Set<UUID> all = new HashSet<>(ELITES.keySet());
        all.addAll(LEADERS.keySet());
        return all;
    }
}
