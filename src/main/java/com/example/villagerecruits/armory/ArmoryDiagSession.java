package com.example.villagerecruits.armory;

import com.example.villagerecruits.events.VillageRecruitEvolution;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Which players have armory diagnostics switched on ({@code /vrarmorydiag}).
 */
public final class ArmoryDiagSession {
    private ArmoryDiagSession() {}

    private static final Set<UUID> ACTIVE = new HashSet<>();

    /** Flips the player's session; returns whether it is now on. */
    public static synchronized boolean toggle(UUID player) {
        if (player == null) return false;
        if (ACTIVE.remove(player)) return false;
        ACTIVE.add(player);
        return true;
    }

    /** During the player's session a right-click on a recruit shows its analysis; says whether it did. */
    public static synchronized boolean analyze(ServerPlayer player, AbstractRecruitEntity recruit) {
        if (!ACTIVE.contains(player.m_20148_())) return false;
        player.m_213846_(Component.m_237113_("\u00a76Armory analysis of " + recruit.m_7755_().getString() + ":\n\u00a77"
                + VillageRecruitEvolution.diagnoseRecruit((ServerLevel) recruit.m_9236_(), recruit).trim()));
        return true;
    }
}
