package com.example.villagerecruits.diplomacy;

import com.talhanation.recruits.DiplomacyEvent;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;
import com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * No peace while the battle is being fought: a war between two factions cannot end while
 * {@link AssaultManager#isPeaceLocked} holds for them (a pending or recent assault, a battle or
 * siege between them, a field campaign, or assault troops still standing on the other's land).
 * A write that ends such a war is undone, and the factions' players are told why.
 */
public final class WartimePeaceLock {

    /** How often (ticks) the same pair's players are told. */
    private static final long NOTICE_COOLDOWN = 200L;

    /** "a|b" → game time of the last notice. */
    private static final Map<String, Long> NOTIFIED = new HashMap<>();

    @SubscribeEvent
    public void onRelationChanged(DiplomacyEvent.RelationChanged event) {
        if (event.getOldStatus() != DiplomacyStatus.ENEMY || event.getNewStatus() == DiplomacyStatus.ENEMY) return;
        ServerLevel level = event.getLevel();
        String a = event.getFactionA();
        String b = event.getFactionB();
        if (level == null || a == null || b == null || a.equals(b)) return;
        if (!AssaultManager.isPeaceLocked(level, a, b, level.m_46467_())) return;
        MinecraftServer server = level.m_7654_();
        if (server == null) return;
        server.execute(() -> restoreWar(level, a, b));
    }

    private static void restoreWar(ServerLevel level, String a, String b) {
        RecruitsDiplomacyManager diplo = FactionEvents.recruitsDiplomacyManager;
        if (diplo == null) return;
        // Undone in both directions without spreading the war again through the alliance blocs.
        VRDiplomacy.setOneWay(diplo, a, b, DiplomacyStatus.ENEMY, level);
        VRDiplomacy.setOneWay(diplo, b, a, DiplomacyStatus.ENEMY, level);

        String key = a.compareTo(b) <= 0 ? a + "|" + b : b + "|" + a;
        long now = level.m_46467_();
        Long last = NOTIFIED.get(key);
        if (last != null && now - last < NOTICE_COOLDOWN) return;
        NOTIFIED.put(key, now);
        for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) {
            if (p.m_5647_() == null) continue;
            String team = p.m_5647_().m_5758_();
            if (a.equals(team) || b.equals(team)) {
                p.m_213846_(Component.m_237113_("[Diplomacy] No peace while the fighting goes on: "
                        + "the armies are still in the field.").m_130940_(ChatFormatting.RED));
            }
        }
    }

    public static void clearAll() {
        NOTIFIED.clear();
    }
}
