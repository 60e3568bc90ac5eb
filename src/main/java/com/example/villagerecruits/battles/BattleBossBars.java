package com.example.villagerecruits.battles;

import com.example.villagerecruits.announce.VillageAnnouncer;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.diplomacy.Allies;
import com.example.villagerecruits.entities.ai.FactionTargeting;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.level.Level;

/**
 * A boss bar per running battle, showing both sides' headcounts.
 *
 * <p>Shown only to non-spectator players whose faction is one of the sides or allied to one,
 * who are in the overworld within {@code BATTLE_BOSS_BAR_RANGE} blocks of the battle site.
 */
public final class BattleBossBars {
   private BattleBossBars() {
   }

   private static final Map<UUID, ServerBossEvent> BARS = new HashMap<>();

   /** Create or refresh one battle's bar, or remove it when boss bars are disabled. */
   public static void update(ServerLevel level, Battle b) {
      if (!VRConfig.COMMON.BATTLE_BOSS_BAR.get()) {
         remove(b.id);
         return;
      }
      if (level != null && b != null && !b.isOver()) {
         int att = Math.max(0, b.attackersAlive), def = Math.max(0, b.defendersAlive);
         int total = att + def;
         if (total <= 0) {
            return; // no one left alive on either side
         }

         ServerBossEvent bar = BARS.computeIfAbsent(b.id, id -> {
            ServerBossEvent e = new ServerBossEvent(Component.m_237119_(), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10);
            e.m_7003_(false);
            e.m_7005_(false);
            e.m_7006_(false);
            return e;
         });
         bar.m_6456_(title(level, b, att, def));
         // Attackers' share of the living headcount.
         bar.m_142711_((float)att / (float)total);
         syncAudience(level, bar, b);
      }
   }

   /*-- the title line ----------------------------------------------------------------------*/

   private static Component title(ServerLevel level, Battle b, int att, int def) {
      String kind = b.kind == BattleKind.BATTLEFIELD ? "Battle" : "Skirmish";
      return Component.m_237113_(kind + " — ").m_130940_(ChatFormatting.GOLD)
         .m_7220_(name(level, b.attackerFactionId))
         .m_7220_(Component.m_237113_(" " + att).m_130940_(ChatFormatting.WHITE))
         .m_7220_(Component.m_237113_("  vs  ").m_130940_(ChatFormatting.GRAY))
         .m_7220_(Component.m_237113_(def + " ").m_130940_(ChatFormatting.WHITE))
         .m_7220_(name(level, b.defenderFactionId));
   }

   private static Component name(ServerLevel level, String factionId) {
      if (factionId == null || factionId.isEmpty()) {
         return Component.m_237113_("?");
      }

      return VillageAnnouncer.factionDisplayName(level, factionId).m_6881_().m_130940_(ChatFormatting.WHITE);
   }

   /*-- who sees it -------------------------------------------------------------------------*/

   private static void syncAudience(ServerLevel level, ServerBossEvent bar, Battle b) {
      double range = VRConfig.COMMON.BATTLE_BOSS_BAR_RANGE.get();
      double rangeSqr = range * range;

      for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) {
         boolean shouldSee = !p.m_5833_() && involves(b, FactionTargeting.factionOf(p)) && nearFight(p, b, rangeSqr);
         if (shouldSee) {
            bar.m_6543_(p);
         } else {
            bar.m_6539_(p);
         }
      }
   }

   /** Whether the faction is one of the two sides or allied to one. */
   private static boolean involves(Battle b, String factionId) {
      if (factionId == null || factionId.isEmpty()) {
         return false;
      }
      return Allies.isSelfOrAlly(factionId, b.attackerFactionId) || Allies.isSelfOrAlly(factionId, b.defenderFactionId);
   }

   private static boolean nearFight(ServerPlayer p, Battle b, double rangeSqr) {
      if (b.site == null) {
         return false;
      }

      if (p.m_9236_() == null || !p.m_9236_().m_46472_().equals(Level.f_46428_)) {
         return false;
      }
      double dx = p.m_20185_() - (b.site.m_123341_() + 0.5);
      double dz = p.m_20189_() - (b.site.m_123343_() + 0.5);
      return dx * dx + dz * dz <= rangeSqr;
   }

   /*-- lifecycle ---------------------------------------------------------------------------*/

   /** Remove one battle's bar and hide it from everyone. */
   public static void remove(UUID battleId) {
      ServerBossEvent bar = BARS.remove(battleId);
      if (bar != null) {
         bar.m_7706_();
         bar.m_8321_(false);
      }
   }

   /** Remove every bar. */
   public static void reset() {
      Iterator<ServerBossEvent> it = BARS.values().iterator();
      while (it.hasNext()) {
         ServerBossEvent bar = it.next();
         bar.m_7706_();
         bar.m_8321_(false);
         it.remove();
      }
   }
}
