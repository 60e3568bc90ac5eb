/*
 * Holds one army's state for an off-map fight and converts it to and from a compound tag. save
 * writes the faction, the optional home, the front flag, the start count, the roster ids and each
 * soldier's and vehicle's own tag. load reads the same keys back and skips any soldier or vehicle
 * whose own load gives null. If anything in load throws, the whole army comes back as null.
 */
package com.example.villagerecruits.battles;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/** An army skirmishing off the map. */
public final class AbstractBattleArmy {
   public final String factionId;
   public final BlockPos home;
   public final List<UUID> roster = new ArrayList<>();
   public final List<AbstractBattleCombatant> soldiers = new ArrayList<>();
   public final List<AbstractBattleVehicle> vehicles = new ArrayList<>();
   public boolean frontBroken;
   public int start;
   /**
    * Not saved: load recomputes it from the loaded soldiers, so it always matches that list.
    */
   public int alive;

   public AbstractBattleArmy(String factionId, BlockPos home) {
      this.factionId = factionId;
      this.home = home == null ? null : home.m_7949_();
   }

   public CompoundTag save() {
      CompoundTag t = new CompoundTag();
      t.m_128359_("Faction", this.factionId);
      // Home is optional; load checks for the key before decoding it, so a null home comes back as
      // null.
      if (this.home != null) {
         t.m_128356_("Home", this.home.m_121878_());
      }

      t.m_128379_("FrontBroken", this.frontBroken);
      t.m_128405_("Start", this.start);
      ListTag ids = new ListTag();

      // Each id sits in its own small compound under "U", because a list tag holds one element
      // type and these entries are read back as compounds.
      for (UUID id : this.roster) {
         CompoundTag u = new CompoundTag();
         u.m_128362_("U", id);
         ids.add(u);
      }

      t.m_128365_("Roster", ids);
      ListTag men = new ListTag();

      for (AbstractBattleCombatant soldier : this.soldiers) {
         men.add(soldier.save());
      }

      t.m_128365_("Soldiers", men);
      ListTag assets = new ListTag();

      for (AbstractBattleVehicle vehicle : this.vehicles) {
         assets.add(vehicle.save());
      }

      t.m_128365_("Vehicles", assets);
      return t;
   }

   /**
    * Returns null rather than a partial army whenever any read or nested constructor throws;
    * callers must handle a null result.
    */
   public static AbstractBattleArmy load(CompoundTag t) {
      try {
         AbstractBattleArmy army = new AbstractBattleArmy(
            t.m_128461_("Faction"), t.m_128441_("Home") ? BlockPos.m_122022_(t.m_128454_("Home")) : null
         );
         army.frontBroken = t.m_128471_("FrontBroken");
         army.start = t.m_128451_("Start");
         ListTag ids = t.m_128437_("Roster", 10);

         for (int i = 0; i < ids.size(); i++) {
            army.roster.add(ids.m_128728_(i).m_128342_("U"));
         }

         ListTag men = t.m_128437_("Soldiers", 10);

         for (int i = 0; i < men.size(); i++) {
            AbstractBattleCombatant soldier = AbstractBattleCombatant.load(men.m_128728_(i));
            // Entries that fail their own load are dropped, so the reloaded list can be shorter
            // than the saved one.
            if (soldier != null) {
               army.soldiers.add(soldier);
            }
         }

         ListTag assets = t.m_128437_("Vehicles", 10);

         for (int i = 0; i < assets.size(); i++) {
            AbstractBattleVehicle vehicle = AbstractBattleVehicle.load(assets.m_128728_(i));
            if (vehicle != null) {
               army.vehicles.add(vehicle);
            }
         }

         // Counted with the simulator's rule rather than the list size, because loaded soldiers
         // may already be out of the fight.
         army.alive = AbstractBattleSimulator.activeCount(army.soldiers);
         return army;
      } catch (Throwable ignored) {
         return null;
      }
   }
}
