package com.example.villagerecruits.battles;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;

/**
 * One engagement between an attacker and a defender faction: the entity rosters of both sides,
 * the centres used to set up the fight, and the state used when it is simulated abstractly.
 */
public final class Battle {
   public final UUID id;
   public final BattleKind kind;
   public final String attackerFactionId;
   public final String defenderFactionId;
   public final BlockPos site;
   public final BlockPos attackerCenter;
   public final BlockPos defenderCenter;
   public UUID attackerArmyId;
   public UUID defenderArmyId;

   public enum State {
      FIGHTING,
      ATTACKER_WON,
      DEFENDER_WON,
      EXPIRED
   }

   public final List<UUID> attackers = new ArrayList<>();
   public final List<UUID> defenders = new ArrayList<>();
   /** Combatants simulated without entities. */
   public final List<AbstractBattleCombatant> abstractAttackers = new ArrayList<>();
   public final List<AbstractBattleCombatant> abstractDefenders = new ArrayList<>();
   public final List<AbstractBattleVehicle> abstractAttackerVehicles = new ArrayList<>();
   public final List<AbstractBattleVehicle> abstractDefenderVehicles = new ArrayList<>();
   /** Further armies in the battle; their rosters are included in {@link #everyone}. */
   public final Map<String, AbstractBattleArmy> independentArmies = new LinkedHashMap<>();
   public boolean abstractMode;
   public long abstractLastTick;
   public boolean attackerFrontBroken;
   public boolean defenderFrontBroken;
   public final Set<UUID> fallen = new HashSet<>();
   public final Set<UUID> withdrawn = new HashSet<>();
   public int attackerStart;
   public int defenderStart;
   public int attackersAlive;
   public int defendersAlive;
   /**
    * Factions, other than the two sides and their allies, that killed one of this battle's
    * combatants. Filled by {@link BattleCasualtyEvents}.
    */
   public final Set<String> interveners = new HashSet<>();

   /** Whether any third faction has intervened in this battle. */
   public boolean isContested() {
      return !this.interveners.isEmpty();
   }

   /** Game time the battle started. */
   public final long startedAt;
   public long combatBeginsAt;
   public final long deadline;
   public State state = State.FIGHTING;

   public Battle(BattleKind kind, String attackerFactionId, String defenderFactionId, BlockPos site, BlockPos attackerCenter, BlockPos defenderCenter, long startedAt, long deadline) {
      this(UUID.randomUUID(), kind, attackerFactionId, defenderFactionId, site, attackerCenter, defenderCenter, startedAt, deadline);
   }

   public Battle(UUID id, BattleKind kind, String attackerFactionId, String defenderFactionId, BlockPos site, BlockPos attackerCenter, BlockPos defenderCenter, long startedAt, long deadline) {
      this.id = id;
      this.kind = kind;
      this.attackerFactionId = attackerFactionId;
      this.defenderFactionId = defenderFactionId;
      this.site = site;
      this.attackerCenter = attackerCenter;
      this.defenderCenter = defenderCenter;
      this.startedAt = startedAt;
      this.combatBeginsAt = startedAt;
      this.deadline = deadline;
   }

   /** A side is routed when it still has men alive, but no more than {@code threshold}. */
   public boolean attackersRouted(int threshold) {
      return this.attackersAlive > 0 && this.attackersAlive <= threshold;
   }

   public boolean defendersRouted(int threshold) {
      return this.defendersAlive > 0 && this.defendersAlive <= threshold;
   }

   public boolean isOver() {
      return this.state != State.FIGHTING;
   }

   /** Every roster id, regardless of side, including the independent armies' rosters. */
   public List<UUID> everyone() {
      List<UUID> out = new ArrayList<>(this.attackers.size() + this.defenders.size());
      out.addAll(this.attackers);
      out.addAll(this.defenders);

      for (AbstractBattleArmy army : this.independentArmies.values()) {
         out.addAll(army.roster);
      }

      return out;
   }
}
