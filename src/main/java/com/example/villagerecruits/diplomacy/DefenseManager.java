package com.example.villagerecruits.diplomacy;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.contracts.Contract;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.npcgroups.AttackGroupManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.example.villagerecruits.util.EscortTeleport;
import com.example.villagerecruits.util.VRSpawn;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Defense side of assaults. When a village is attacked, the online players of the
 * defending faction and its allies get an announcement with the estimated attacker
 * and defender counts and a <b>[DEFEND]</b> button, which runs
 * {@code /village_join_defense <id>}. Those who click within the window are
 * teleported to the village together with their nearby recruits.
 */
public class DefenseManager {

    /** Search radius for the village's defense group around the centre. */
    private static final double LOCAL_RADIUS = 120.0;

    /** A live defense window. */
    private static final class PendingDefense {
        final int id;
        final String defenderFactionId;
        final BlockPos defenderCenter;
        final long expireTick;
        /** Level of the defending village. */
        ServerLevel level;

        PendingDefense(final int id, final String defenderFactionId, final BlockPos defenderCenter,
                       final long expireTick) {
            this.id = id;
            this.defenderFactionId = defenderFactionId;
            this.defenderCenter = defenderCenter;
            this.expireTick = expireTick;
        }
    }

    private static final Map<Integer, PendingDefense> PENDING = new LinkedHashMap<>();
    private static int nextId = 1;
    /** Spread of the escort around the player teleported to the defense. */
    private static final double ESCORT_SPREAD = 4.0;

    private DefenseManager() {
    }

    /**
     * Called by {@link AssaultManager#launch}. If the feature is enabled and the defending
     * faction has online players, they get an announcement and a [DEFEND] button.
     *
     * @param commandedAmount army size ordered for the campaign, used to estimate the
     *                        attacker count shown to the players.
     */
    public static void announce(final ServerLevel level,
                                final VillageFaction attacker, final BlockPos attackerCenter,
                                final VillageFaction defender, final BlockPos defenderCenter,
                                final boolean reinforce, final int commandedAmount) {
        if (level == null || attacker == null || defender == null
                || attackerCenter == null || defenderCenter == null) return;
        if (!VRConfig.COMMON.DEFENSE_PLAYER_JOIN_ENABLED.get()) return;

        List<ServerPlayer> players = Allies.realPlayersFor(level, defender.id);
        if (players.isEmpty()) return;

        // Estimated attackers vs. current members of the local defense group.
        VillageNPCGroupManager.NPCGroup defGroup = VillageNPCGroupManager.findVillageGroupNear(level,
                defender.id, defenderCenter, LOCAL_RADIUS);
        int attackers = AttackGroupManager.estimateAttackerCount(level, attacker, attackerCenter,
                reinforce, commandedAmount);
        int defenders = VillageNPCGroupManager.pruneAndCountMembers(level, defGroup);

        final long windowTicks = VRConfig.COMMON.DEFENSE_JOIN_WINDOW_TICKS.get();
        final int id = nextId++;
        PendingDefense pending = new PendingDefense(id, defender.id, defenderCenter,
                level.m_46467_() + windowTicks);
        pending.level = level;
        PENDING.put(id, pending);

        final long seconds = windowTicks / 20L;
        final net.minecraft.network.chat.MutableComponent own = Component.m_237113_("[Village] ")
                .m_130940_(ChatFormatting.GOLD)
                .m_7220_(Component.m_237113_("Your village at ").m_130940_(ChatFormatting.YELLOW));
        final net.minecraft.network.chat.MutableComponent allied = Component.m_237113_("[Village] ")
                .m_130940_(ChatFormatting.GOLD)
                .m_7220_(Component.m_237113_("Your ally ").m_130940_(ChatFormatting.YELLOW))
                .m_7220_(Component.m_237113_(Contract.factionDisplay(level, defender.id))
                        .m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_(" has a village at ").m_130940_(ChatFormatting.YELLOW));
        final net.minecraft.network.chat.MutableComponent tail = Component.m_237119_()
                .m_7220_(Component.m_237113_("[" + defenderCenter.m_123341_() + ", "
                        + defenderCenter.m_123343_() + "]").m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_(" is under attack! ").m_130940_(ChatFormatting.RED))
                .m_7220_(Component.m_237113_("Attackers: ~" + attackers)
                        .m_130940_(ChatFormatting.RED))
                .m_7220_(Component.m_237113_(" vs ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_("Defenders: " + defenders)
                        .m_130940_(ChatFormatting.AQUA))
                .m_7220_(Component.m_237113_(". You can join the defense for " + seconds + "s. ")
                        .m_130940_(ChatFormatting.YELLOW))
                .m_7220_(buildDefendButton(id, attackers, defenders));
        for (ServerPlayer p : players) {
            net.minecraft.network.chat.MutableComponent head = Allies.isOnlyAlly(p, defender.id)
                    ? allied : own;
            p.m_213846_(head.m_6881_().m_7220_(tail));
        }
    }

    private static net.minecraft.network.chat.MutableComponent buildDefendButton(final int id,
                                                                                 final int attackers,
                                                                                 final int defenders) {
        // The hover text repeats the attacker/defender comparison.
        return Component.m_237113_("[DEFEND]").m_130948_(
                Style.f_131099_
                        .m_131140_(ChatFormatting.AQUA).m_131136_(true)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                "/village_join_defense " + id))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                Component.m_237113_("Defend your village — you and your nearby "
                                        + "recruits will be teleported there\n"
                                        + "Incoming attackers: ~" + attackers
                                        + "  |  Your defenders: " + defenders))));
    }

    /**
     * Handles the [DEFEND] click.
     *
     * <ul>
     *   <li>defense window gone &rarr; notification</li>
     *   <li>clicker neither member nor ally &rarr; refused</li>
     *   <li>otherwise &rarr; teleported to the village with nearby recruits</li>
     * </ul>
     */
    public static void join(final ServerPlayer player, final int id) {
        if (player == null) return;
        PendingDefense defense = PENDING.get(id);
        if (defense == null) {
            player.m_213846_(Component.m_237113_("That defense is no longer available.")
                    .m_130940_(ChatFormatting.RED));
            return;
        }
        if (!(player.m_9236_() instanceof ServerLevel)) return;
        ServerLevel level = defense.level;
        if (!Allies.mayFightFor(player, defense.defenderFactionId)) {
            player.m_213846_(Component.m_237113_(
                    "You are neither part of the defending faction nor allied to it.")
                    .m_130940_(ChatFormatting.RED));
            return;
        }
        deploy(level, player, defense);
    }

    /** Teleport the player with the nearby recruits as escort to the defending village. */
    private static void deploy(final ServerLevel level, final ServerPlayer player,
                               final PendingDefense defense) {
        BlockPos spot = safeSpotNear(level, defense.defenderCenter);
        int carried = EscortTeleport.teleportWithEscort(level, player, spot,
                VRConfig.COMMON.DEFENSE_JOIN_RECRUIT_RADIUS.get(), ESCORT_SPREAD);
        if (carried < 0) {
            return;
        }
        player.m_213846_(Component.m_237113_(
                "To arms! You have been deployed to defend your village.")
                .m_130940_(ChatFormatting.GOLD));
    }

    /** Drops expired defense windows. */
    public static void tick(final ServerLevel level) {
        if (PENDING.isEmpty()) return;
        long now = level.m_46467_();
        Iterator<Map.Entry<Integer, PendingDefense>> it = PENDING.entrySet().iterator();
        while (it.hasNext()) {
            PendingDefense defense = it.next().getValue();
            if (now >= defense.expireTick) {
                it.remove();
            }
        }
    }

    // --- placement ------------------------------------------------------

    /** Arrival spot at the defending village. */
    private static BlockPos safeSpotNear(final ServerLevel level, final BlockPos center) {
        return VRSpawn.villageArrivalSpot(level, center);
    }
}
