/*
 * Turns a faction's real reserves into virtual vehicles for an abstract battle and gives them back
 * afterwards. deploy tops up one side's vehicle list. It first adds tanks taken from tank stock,
 * up to a cap that depends on the battle kind, then aircraft taken from the hangar at the
 * preferred home, up to an air-wing cap. release returns each surviving vehicle to its stock or
 * hangar and flags it so it is not returned twice. The battle's two vehicle lists are the shared
 * state, and because the caps are checked against them, repeated deploy calls only fill gaps.
 */
package com.example.villagerecruits.battles;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.sky.AircraftBridge;
import com.example.villagerecruits.sky.SkyHangar;
import com.example.villagerecruits.sky.SkyVillages;
import com.example.villagerecruits.tanks.TankBridge;
import com.example.villagerecruits.tanks.TankMagazine;
import com.example.villagerecruits.tanks.TankStock;
import com.example.villagerecruits.technology.TechAccess;
import com.example.villagerecruits.technology.Technology;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Vehicle procurement and recovery for abstract battles: tanks and aircraft are drawn from a
 * faction's reserves as virtual combat assets and returned when released.
 */
public final class AbstractBattleAssets {
   private AbstractBattleAssets() {
   }

   public static void deploy(ServerLevel level, Battle battle, VillageFaction faction, BlockPos preferredHome, boolean attackerSide) {
      // With any null argument, nothing is deployed.
      if (level != null && battle != null && faction != null && preferredHome != null) {
         List<AbstractBattleVehicle> into = attackerSide ? battle.abstractAttackerVehicles : battle.abstractDefenderVehicles;
         long now = level.m_46467_();
         if (VRConfig.COMMON.TANKS_ENABLED.get() && TankBridge.available() && TechAccess.isActive(faction, Technology.BATTLE_TANKS)) {
            int cap = battle.kind == BattleKind.SKIRMISH
               ? VRConfig.COMMON.TANK_PER_SKIRMISH.get()
               : (battle.kind == BattleKind.SIEGE ? VRConfig.COMMON.TANK_PER_SIEGE.get() : VRConfig.COMMON.TANK_PER_BATTLE.get());
            // Only targetable tanks of this faction count, so destroyed or returned ones free a
            // slot for a replacement on a later call.
            int present = count(into, AbstractBattleVehicle.Kind.TANK, faction.id);

            // Post-increment tops up to the cap: with cap 3 and present 1, the test passes at 1
            // and 2, so at most two tanks are added.
            while (present++ < cap) {
               BlockPos home = TankStock.takeFrom(level, faction, preferredHome);
               // The stock ran out, so the loop ends early with fewer than cap tanks.
               if (home == null) {
                  break;
               }

               // -1 is kept when shells are not required; otherwise the tank carries whatever the
               // magazine actually hands over for one load.
               int shells = -1;
               if (TankMagazine.required()) {
                  shells = TankMagazine.withdrawAbstract(level, faction, VRConfig.COMMON.TANK_AMMO_PER_LOAD.get());
               }

               AbstractBattleVehicle tank = new AbstractBattleVehicle(
                  UUID.randomUUID(),
                  AbstractBattleVehicle.Kind.TANK,
                  faction.id,
                  home,
                  80.0F,
                  80.0F,
                  shells,
                  now + 100L
               );
               into.add(tank);
            }
         }

         if (VRConfig.COMMON.SKY_ARMED_AIRCRAFT.get() && AircraftBridge.usable() && SkyVillages.mayFlyArmed(faction, preferredHome)) {
            int cap = VRConfig.COMMON.SKY_AIRWING_PER_BATTLE.get();
            int present = countAircraft(into, faction.id);

            while (present++ < cap) {
               // Bombers are preferred; an interceptor is used only when the hangar has no
               // bombers, and the loop stops when it has neither.
               AircraftBridge.Craft craft = SkyHangar.at(preferredHome, AircraftBridge.Craft.BOMBER) > 0
                  ? AircraftBridge.Craft.BOMBER
                  : (SkyHangar.at(preferredHome, AircraftBridge.Craft.INTERCEPTOR) > 0 ? AircraftBridge.Craft.INTERCEPTOR : null);
               // The count check alone is not enough: take must also succeed before a craft is
               // added.
               if (craft == null || !SkyHangar.take(level, preferredHome, craft)) {
                  break;
               }

               AbstractBattleVehicle.Kind kind = craft == AircraftBridge.Craft.BOMBER
                  ? AbstractBattleVehicle.Kind.BOMBER : AbstractBattleVehicle.Kind.INTERCEPTOR;
               float hp = kind == AbstractBattleVehicle.Kind.BOMBER ? 32.0F : 24.0F;
               // Aircraft always get -1 ammunition, use the preferred home as their home and act
               // after 40 ticks, sooner than tanks.
               into.add(new AbstractBattleVehicle(UUID.randomUUID(), kind, faction.id, preferredHome, hp, hp, -1, now + 40L));
            }

            return;
         }

         return;
      }
   }

   /**
    * True as soon as one vehicle is alive and in the FIGHTING state; withdrawing or returned
    * vehicles do not count.
    */
   public static boolean hasFightingVehicle(List<AbstractBattleVehicle> side) {
      for (AbstractBattleVehicle v : side) {
         if (v.fighting()) {
            return true;
         }
      }

      return false;
   }

   /** Returns every surviving vehicle of a side to its home stock or hangar. */
   public static void release(ServerLevel level, List<AbstractBattleVehicle> side) {
      if (level != null && side != null) {
         for (AbstractBattleVehicle vehicle : side) {
            // Destroyed vehicles are not given back, and vehicles already marked RETURNED are
            // skipped, so calling release twice returns nothing twice.
            if (vehicle.alive() && vehicle.state != AbstractBattleVehicle.State.RETURNED) {
               if (vehicle.kind == AbstractBattleVehicle.Kind.TANK) {
                  TankStock.returnHome(level, vehicle.home);
               } else {
                  AircraftBridge.Craft craft = vehicle.kind == AbstractBattleVehicle.Kind.BOMBER
                     ? AircraftBridge.Craft.BOMBER : AircraftBridge.Craft.INTERCEPTOR;
                  SkyHangar.returnHome(level, vehicle.home, craft);
               }

               // The flag makes the vehicle untargetable and excluded from later deploy counts.
               vehicle.state = AbstractBattleVehicle.State.RETURNED;
            }
         }

         // Called whenever the level and list are non-null, even if no vehicle changed.
         BattleData.markDirty();
      }
   }

   private static int count(List<AbstractBattleVehicle> list, AbstractBattleVehicle.Kind kind, String factionId) {
      int n = 0;

      for (AbstractBattleVehicle v : list) {
         if (v.kind == kind && factionId.equals(v.factionId) && v.targetable()) {
            n++;
         }
      }

      return n;
   }

   private static int countAircraft(List<AbstractBattleVehicle> list, String factionId) {
      int n = 0;

      for (AbstractBattleVehicle v : list) {
         // Bombers and interceptors share one cap, so every non-tank kind is counted together.
         if (v.kind != AbstractBattleVehicle.Kind.TANK && factionId.equals(v.factionId) && v.targetable()) {
            n++;
         }
      }

      return n;
   }
}
