package com.example.villagerecruits.commands;

import com.example.villagerecruits.battles.Battle;
import com.example.villagerecruits.battles.BattleData;
import com.example.villagerecruits.battles.BattleKind;
import com.example.villagerecruits.battles.BattleManager;
import com.example.villagerecruits.battles.PendingBattle;
import com.example.villagerecruits.battles.SiegeWatch;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.contracts.Contract;
import com.example.villagerecruits.diplomacy.Allies;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.example.villagerecruits.util.EscortTeleport;
import com.example.villagerecruits.util.VRSpawn;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * /vrbattles — lists the battles and sieges in progress, lets an operator force
 * a battle between the nearest village and its nearest enemy at war, and lets a
 * player join a battle his faction or an ally is fighting.
 */
public final class VrBattlesCommand {

    private VrBattlesCommand() {}

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("vrbattles")
            .executes(ctx -> list(ctx.getSource()))
            .then(Commands.m_82127_("join").executes(ctx -> join(ctx.getSource())))
            .then(Commands.m_82127_("force")
                .requires(s -> s.m_6761_(2))
                .executes(ctx -> force(ctx.getSource(), BattleKind.SKIRMISH))
                .then(Commands.m_82127_("skirmish").executes(ctx -> force(ctx.getSource(), BattleKind.SKIRMISH)))
                .then(Commands.m_82127_("battlefield").executes(ctx -> force(ctx.getSource(), BattleKind.BATTLEFIELD)))
            )
        );
    }

    private static int force(CommandSourceStack src, BattleKind kind) {
        ServerLevel level = src.m_81372_();
        BlockPos at = BlockPos.m_274446_(src.m_81371_());
        if (!VRConfig.COMMON.BATTLES_ENABLED.get()) {
            src.m_81352_(Component.m_237113_(
                "Field battles are disabled (military.toml -> [battles] battlesEnabled)."));
            return 0;
        }

        // The attacker: the faction owning the village centre closest to the executor.
        VillageFaction attacker = null;
        BlockPos attackerCenter = null;
        double best = Double.MAX_VALUE;
        for (VillageFaction f : VillageFactionManager.getAllFactions())
            for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(f)) {
                double d = c.m_123331_(at);
                if (d < best) { best = d; attacker = f; attackerCenter = c; }
            }
        if (attacker == null) {
            src.m_81352_(Component.m_237113_("There is no village anywhere to fight from."));
            return 0;
        }

        // The defender: the nearest centre, within the attack radius, of a faction
        // at war with the attacker.
        double radius = VRConfig.COMMON.ATTACK_RADIUS.get();
        double radiusSq = radius * radius;
        VillageFaction defender = null;
        BlockPos defenderCenter = null;
        double defBest = Double.MAX_VALUE;
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            if (f.id.equals(attacker.id)) continue;
            if (!FactionTargeting.atWar(attacker.id, f.id)) continue;
            for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(f)) {
                double d = c.m_123331_(attackerCenter);
                if (d > radiusSq) continue;
                if (d < defBest) { defBest = d; defender = f; defenderCenter = c; }
            }
        }

        String attName = Contract.factionDisplay(level, attacker.id);
        if (defender == null) {
            src.m_81352_(Component.m_237113_(attName + " is not at war with any village within "
                + (int) radius + " blocks. Field battles are only fought between factions at war."));
            return 0;
        }

        // Forcing a battle clears the pair's cooldown so a recent fight does not block it.
        BattleData.setCooldown(attacker.id, defender.id, 0L);

        Battle b = BattleManager.start(level, kind, attacker, attackerCenter, defender, defenderCenter);
        String defName = Contract.factionDisplay(level, defender.id);
        if (b == null) {
            src.m_81352_(Component.m_237113_("Could not arrange a " + kind.key() + " between "
                + attName + " and " + defName + ". Either the ground between them is all claimed, "
                + "or one of them cannot spare " + "battles.minTroops soldiers on top of attack.minGarrison "
                + "right now. Note that only LOADED soldiers can march: stand near both villages, "
                + "or let the AI arrange it, which wakes them first."));
            return 0;
        }
        src.m_288197_(() -> Component.m_237113_("Arranged a " + kind.key() + ": "
            + attName + " vs " + defName + " at [" + b.site.m_123341_() + ", " + b.site.m_123343_() + "].")
            .m_130940_(ChatFormatting.GOLD), true);
        return 1;
    }

    private static int list(CommandSourceStack src) {
        ServerLevel level = src.m_81372_();

        // Sieges first.
        List<String> sieges = SiegeWatch.describe();
        for (String s : sieges)
            src.m_288197_(() -> Component.m_237113_("  siege: ").m_130940_(ChatFormatting.RED)
                .m_7220_(Component.m_237113_(s).m_130940_(ChatFormatting.WHITE)), false);

        if (BattleData.ACTIVE.isEmpty() && BattleData.PENDING.isEmpty() && sieges.isEmpty()) {
            src.m_288197_(() -> Component.m_237113_("No battles or sieges are being fought.")
                .m_130940_(ChatFormatting.GRAY), false);
            return 1;
        }

        // What is staging first: there is no troop data yet, so say what it is
        // waiting on rather than printing a score.
        long now = level.m_46467_();
        for (PendingBattle p : BattleData.PENDING) {
            String att = Contract.factionDisplay(level, p.attackerFactionId);
            String def = Contract.factionDisplay(level, p.defenderFactionId);
            long secs = Math.max(0L, p.readyAt - now) / 20L;
            src.m_288197_(() -> Component.m_237113_("  " + p.kind.key() + " (staging): ")
                .m_130940_(ChatFormatting.YELLOW)
                .m_7220_(Component.m_237113_(att + " vs " + def).m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_("  waking the villages, " + secs + "s")
                    .m_130940_(ChatFormatting.DARK_GRAY)), false);
        }

        for (Battle b : BattleData.ACTIVE) {
            if (b.isOver()) continue;
            // A distant (abstract) battle gets a clickable link to its live report.
            String att = Contract.factionDisplay(level, b.attackerFactionId);
            String def = Contract.factionDisplay(level, b.defenderFactionId);
            MutableComponent line =
                Component.m_237113_("  " + b.kind.key() + (b.abstractMode ? " (distant): " : ": "))
                    .m_130940_(ChatFormatting.RED)
                .m_7220_(Component.m_237113_(att + " vs " + def).m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_("  [" + b.site.m_123341_() + ", " + b.site.m_123343_() + "]  "
                    + b.attackersAlive + "/" + b.attackerStart + " vs " + b.defendersAlive + "/"
                    + b.defenderStart).m_130940_(ChatFormatting.DARK_GRAY));
            if (b.abstractMode) {
                String inspect = "/vrbattlereports inspect " + b.id;
                line = line.m_7220_(Component.m_237113_(" [INSPECT]").m_6270_(Style.f_131099_
                    .m_131140_(ChatFormatting.GREEN).m_131136_(true)
                    .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, inspect))
                    .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                        Component.m_237113_("Open the live battle report")))));
            }
            MutableComponent finalLine = line;
            src.m_288197_(() -> finalLine, false);
        }

        // Whether a won field battle is required before a siege, and which villages
        // may currently be besieged.
        boolean gate = VRConfig.COMMON.BATTLE_REQUIRE_BEFORE_SIEGE.get();
        src.m_288197_(() -> Component.m_237113_("Siege gate: ").m_130940_(ChatFormatting.GRAY)
            .m_7220_(Component.m_237113_(gate
                ? "ON — a field battle must be won before a siege"
                : "OFF — battles are optional, sieges may start freely")
                .m_130940_(gate ? ChatFormatting.GOLD : ChatFormatting.DARK_GRAY)), false);
        if (gate) {
            List<String> auth = BattleData.authSummary(now);
            if (auth.isEmpty()) {
                src.m_288197_(() -> Component.m_237113_("  no village is currently open to siege")
                    .m_130940_(ChatFormatting.DARK_GRAY), false);
            } else {
                for (String a : auth)
                    src.m_288197_(() -> Component.m_237113_("  may besiege: " + a)
                        .m_130940_(ChatFormatting.DARK_GRAY), false);
            }
        }

        // The explained battle readiness of every village group within 400 blocks.
        BlockPos at = BlockPos.m_274446_(src.m_81371_());
        boolean any = false;
        for (var e : VillageNPCGroupManager
                .getAllGroups(level).entrySet()) {
            BlockPos c = e.getValue().patrolCenter;
            if (c == null || c.m_123331_(at) > 400 * 400) continue;
            // The faction id is the prefix of the groupID before "_center_".
            String gid = e.getValue().groupID;
            if (gid == null) continue;
            int cut = gid.lastIndexOf("_center_");
            if (cut <= 0) continue;
            String fid = gid.substring(0, cut);
            if (!any) {
                src.m_288197_(() -> Component.m_237113_("Battle readiness nearby:")
                    .m_130940_(ChatFormatting.GRAY), false);
                any = true;
            }
            String line = "  " + Contract.factionDisplay(level, fid) + " @ "
                + c.m_123341_() + "," + c.m_123343_() + ": "
                + BattleManager
                    .describeBattleReadiness(level, fid, c);
            src.m_288197_(() -> Component.m_237113_(line).m_130940_(ChatFormatting.DARK_GRAY), false);
        }
        return 1;
    }

    /** Is this faction, or an ally of it, one of the two sides of the battle? */
    private static boolean involvedIn(String factionId, Battle b) {
        if (factionId == null || b == null) return false;
        return Allies.isSelfOrAlly(factionId, b.attackerFactionId)
            || Allies.isSelfOrAlly(factionId, b.defenderFactionId);
    }

    /** Which side a faction stands on in this battle: true for the attackers, false
     *  for the defenders, or null when it is allied to both sides or to neither.
     */
    private static Boolean sideOf(String factionId, Battle b) {
        if (factionId == null || b == null) return null;
        // The two named factions are their own sides.
        if (factionId.equals(b.attackerFactionId)) return true;
        if (factionId.equals(b.defenderFactionId)) return false;
        boolean withAttacker = Allies.isAllied(factionId, b.attackerFactionId);
        boolean withDefender = Allies.isAllied(factionId, b.defenderFactionId);
        if (withAttacker == withDefender) return null; // neutral to both, or allied to both
        return withAttacker;
    }

    /** Spread around the arrival point for the player and his escort. */
    private static final double JOIN_SPREAD = 5.0;
    /** Distance from the site, towards his side's village, at which a joining
     *  player arrives when none of his side is standing. */
    private static final double ARRIVAL_OFFSET = 24.0;

    private static int join(CommandSourceStack src) {
        ServerPlayer player = src.m_230896_();
        if (player == null) {
            src.m_81352_(Component.m_237113_("Only a player can join a battle."));
            return 0;
        }
        ServerLevel level = player.m_20194_().m_129783_();
        // The player's faction is the name of his team.
        String mine = player.m_5647_() != null ? player.m_5647_().m_5758_() : null;
        if (mine == null) {
            src.m_81352_(Component.m_237113_(
                "You belong to no faction. Nobody is going to carry you into their war - walk there yourself if you want a part in it."));
            return 0;
        }
        Battle best = null;
        double bestSq = Double.MAX_VALUE;
        for (Battle b : BattleData.ACTIVE) {
            if (b.isOver() || !involvedIn(mine, b)) continue;
            double d = b.site.m_123331_(player.m_20183_());
            if (d < bestSq) { bestSq = d; best = b; }
        }
        if (best == null) {
            src.m_81352_(Component.m_237113_("Neither your faction nor an ally is fighting a battle right now."));
            return 0;
        }

        Boolean side = sideOf(mine, best);
        if (side == null) {
            // Allied to BOTH sides: refuse rather than pick one.
            src.m_81352_(Component.m_237113_(
                "You are allied to both sides of that battle. Pick one yourself - walk in."));
            return 0;
        }
        final boolean attacking = side;
        List<UUID> mySide = attacking ? best.attackers : best.defenders;
        BlockPos to = sideCentre(level, mySide);
        if (to == null) {
            // No living, loaded member of his side: arrive out from the site towards
            // his side's village, on the ground.
            BlockPos from = attacking ? best.attackerCenter : best.defenderCenter;
            BlockPos arrival = approach(best.site, from);
            int surfaceY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                arrival.m_123341_(), arrival.m_123343_());
            BlockPos ground = VRSpawn.landSpotNear(level, arrival.m_123341_(), surfaceY, arrival.m_123343_());
            to = ground != null ? ground
                : VRSpawn.firstBodyClearAtOrAbove(level, arrival.m_123341_(), surfaceY, arrival.m_123343_());
        }

        // Carry the player together with his nearby recruits; a negative count
        // means the teleport did not happen.
        int carried = EscortTeleport.teleportWithEscort(
            level, player, to, VRConfig.COMMON.ATTACK_JOIN_RECRUIT_RADIUS.get(), JOIN_SPREAD);
        if (carried < 0) return 0;

        final Battle joined = best;
        final boolean joinedAttacking = attacking;
        final int escort = carried;
        src.m_288197_(() -> Component.m_237113_("You join the " + joined.kind.key() + " against "
            + Contract.factionDisplay(level,
                joinedAttacking ? joined.defenderFactionId : joined.attackerFactionId)
            + (escort > 0 ? " with " + escort + " of your recruits." : "."))
            .m_130940_(ChatFormatting.GOLD), false);
        return 1;
    }

    /** Where one side of a battle is standing, averaged over its survivors.
     *
     *  Dead and unloaded ones are left out.
     */
    private static BlockPos sideCentre(ServerLevel level, List<UUID> side) {
        double sx = 0, sy = 0, sz = 0;
        int n = 0;
        for (UUID id : side) {
            if (!(level.m_8791_(id) instanceof LivingEntity e)
                    || !e.m_6084_()) continue;
            sx += e.m_20185_(); sy += e.m_20186_(); sz += e.m_20189_(); n++;
        }
        if (n == 0) return null;
        BlockPos mid = BlockPos.m_274561_(sx / n, sy / n, sz / n);
        // The mean may not be a place to stand: look for a deploy spot around it.
        BlockPos spot = VRSpawn.deploySpotAround(level, mid, JOIN_SPREAD,
            level.f_46441_.m_188500_() * Math.PI * 2);
        return spot != null ? spot : mid;
    }

    /** The point ARRIVAL_OFFSET from the site on his faction's side of it. */
    private static BlockPos approach(BlockPos site, BlockPos from) {
        double dx = from.m_123341_() - site.m_123341_();
        double dz = from.m_123343_() - site.m_123343_();
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 1.0) return site;
        return new BlockPos(
            site.m_123341_() + (int) Math.round(dx / len * ARRIVAL_OFFSET), site.m_123342_(),
            site.m_123343_() + (int) Math.round(dz / len * ARRIVAL_OFFSET));
    }
}
