package com.example.villagerecruits.diplomacy;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.workers.PlayerBuildConsent;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.talhanation.recruits.DiplomacyEvent;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;
import com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Gives the base mod's diplomacy screen two-sided meaning for a PLAYER faction's leader:
 * declaring war and leaving an alliance are immediate and mutual; suing for peace and offering
 * an alliance are REQUESTS - an AI target decides situationally, a player target's leader gets
 * an offer ({@link PlayerDiplomacyConsent}). Requests to the same faction are spaced by
 * {@code playerDiplomacyRequestCooldown}; a faction with no village (a ghost record) is not
 * dealt with. Also registers {@code /vr_diplomacy accept|refuse <id>}, the answer to an offer.
 */
public final class PlayerDiplomacyInitiator {

    /** "from|to" → game time of the last request. */
    private static final Map<String, Long> LAST_REQUEST = new HashMap<>();

    @SubscribeEvent
    public void onRelationChanged(DiplomacyEvent.RelationChanged event) {
        if (VRDiplomacy.isInternalWrite() || !VRConfig.COMMON.PLAYER_DIPLOMACY_INITIATE.get()) return;
        ServerLevel level = event.getLevel();
        String a = event.getFactionA();
        String b = event.getFactionB();
        if (level == null || a == null || b == null || a.equals(b) || !PlayerBuildConsent.isPlayerFaction(a)) return;
        DiplomacyStatus before = event.getOldStatus();
        DiplomacyStatus after = event.getNewStatus();
        if (before == after) return;
        MinecraftServer server = level.m_7654_();
        if (server == null) return;
        // Deferred: the base mod's write finishes first.
        server.execute(() -> handle(level, a, b, before, after));
    }

    private static void handle(ServerLevel level, String a, String b, DiplomacyStatus before, DiplomacyStatus after) {
        RecruitsDiplomacyManager diplo = FactionEvents.recruitsDiplomacyManager;
        if (diplo == null) return;
        if (!hasVillage(b)) {
            VRDiplomacy.setOneWay(diplo, a, b, before, level);
            tell(level, a, VillageFactionManager.generatedNameFor(b) + " holds no village: nothing to deal with.");
            return;
        }
        if (after == DiplomacyStatus.ENEMY
                || (before == DiplomacyStatus.ALLY && after == DiplomacyStatus.NEUTRAL)) {
            // War and leaving an alliance: immediate and mutual.
            VRDiplomacy.setSymmetric(diplo, a, b, after, level);
            return;
        }
        // Peace or alliance: a request; the one-sided write is undone until the answer.
        VRDiplomacy.setOneWay(diplo, a, b, before, level);
        long now = level.m_46467_();
        String key = a + "|" + b;
        Long last = LAST_REQUEST.get(key);
        if (last != null && now - last < VRConfig.COMMON.PLAYER_DIPLOMACY_REQUEST_COOLDOWN.get()) {
            tell(level, a, "You asked " + VillageFactionManager.generatedNameFor(b) + " too recently. Wait a while.");
            return;
        }
        LAST_REQUEST.put(key, now);
        if (PlayerBuildConsent.isPlayerFaction(b)) {
            if (!hasVillage(a)) {
                tell(level, a, "Your faction holds no village: you cannot make that offer.");
                return;
            }
            PlayerDiplomacyConsent.offer(level, a, b, after);
            tell(level, a, "Your offer has been sent to the leader of " + VillageFactionManager.generatedNameFor(b) + ".");
            return;
        }
        if (VillageAutoDiplomacy.aiWouldAccept(level, b, a, after)) {
            VRDiplomacy.setSymmetric(diplo, a, b, after, level);
            tell(level, a, VillageFactionManager.generatedNameFor(b) + " accepts.");
        } else {
            tell(level, a, VillageFactionManager.generatedNameFor(b) + " refuses.");
        }
    }

    private static boolean hasVillage(String factionId) {
        VillageFaction f = VillageFactionManager.getFaction(factionId);
        return f != null && !VillageFactionManager.getAllCentersOfFaction(f).isEmpty();
    }

    private static void tell(ServerLevel level, String factionId, String text) {
        for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) {
            if (p.m_5647_() != null && factionId.equals(p.m_5647_().m_5758_())) {
                p.m_213846_(Component.m_237113_("[Diplomacy] " + text).m_130940_(ChatFormatting.YELLOW));
            }
        }
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("vr_diplomacy")
                .then(Commands.m_82127_("accept")
                        .then(Commands.m_82129_("id", IntegerArgumentType.integer())
                                .executes(ctx -> answer(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "id"), true))))
                .then(Commands.m_82127_("refuse")
                        .then(Commands.m_82129_("id", IntegerArgumentType.integer())
                                .executes(ctx -> answer(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "id"), false)))));
    }

    private static int answer(CommandSourceStack src, int id, boolean accept) {
        ServerPlayer player = src.m_230896_();
        if (player == null) return 0;
        PlayerDiplomacyConsent.answer(player, id, accept);
        return 1;
    }

    public static void clearAll() {
        LAST_REQUEST.clear();
    }
}
