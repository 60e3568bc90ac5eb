/*
 * Models one virtual tank or aircraft: its health, ammunition, state and action timer, plus a
 * round trip through a compound tag for saving. The three predicates build on each other. alive
 * needs positive health and a state other than DESTROYED, fighting also needs FIGHTING, and
 * targetable only excludes RETURNED. A WITHDRAWING vehicle with health left is therefore still
 * targetable but not fighting.
 */
package com.example.villagerecruits.battles;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/** A virtual tank or aircraft represented during a detail-less abstract engagement. */
public final class AbstractBattleVehicle {
   public enum Kind {
      TANK,
      BOMBER,
      INTERCEPTOR
   }

   public enum State {
      FIGHTING,
      WITHDRAWING,
      RETURNED,
      DESTROYED
   }

   public final UUID id;
   public final Kind kind;
   public final String factionId;
   public final BlockPos home;
   public float health;
   public final float maxHealth;
   /**
    * Stored as given; deploy passes -1 for vehicles whose shells are not tracked.
    */
   public int ammunition;
   public State state = State.FIGHTING;
   public long nextActionAt;
   /**
    * Only damage sets this here, to the tick the vehicle was destroyed; it stays 0 otherwise
    * unless loaded or set elsewhere.
    */
   public long stateSince;

   public AbstractBattleVehicle(UUID id, Kind kind, String factionId, BlockPos home, float health, float maxHealth, int ammunition, long nextActionAt) {
      this.id = id;
      this.kind = kind;
      this.factionId = factionId;
      this.home = home == null ? null : home.m_7949_();
      this.health = health;
      this.maxHealth = maxHealth;
      this.ammunition = ammunition;
      this.nextActionAt = nextActionAt;
   }

   public boolean alive() {
      return this.health > 0.0F && this.state != State.DESTROYED;
   }

   public boolean fighting() {
      return this.alive() && this.state == State.FIGHTING;
   }

   public boolean targetable() {
      return this.alive() && this.state != State.RETURNED;
   }

   public void damage(float amount, long now) {
      // Ignores zero or negative amounts and hits on vehicles that are destroyed or returned.
      if (this.targetable() && !(amount <= 0.0F)) {
         // Clamped at zero: a bomber with 32 health taking 40 ends at 0, becomes DESTROYED and
         // records now as stateSince.
         this.health = Math.max(0.0F, this.health - amount);
         if (this.health <= 0.0F) {
            this.state = State.DESTROYED;
            this.stateSince = now;
         }
      }
   }

   public CompoundTag save() {
      CompoundTag t = new CompoundTag();
      t.m_128362_("Id", this.id);
      // Enums are saved by name; on load, an unknown name makes valueOf throw.
      t.m_128359_("Kind", this.kind.name());
      t.m_128359_("Faction", this.factionId);
      if (this.home != null) {
         t.m_128356_("Home", this.home.m_121878_());
      }

      t.m_128350_("Health", this.health);
      t.m_128350_("MaxHealth", this.maxHealth);
      t.m_128405_("Ammo", this.ammunition);
      t.m_128359_("State", this.state.name());
      t.m_128356_("NextAction", this.nextActionAt);
      t.m_128356_("StateSince", this.stateSince);
      return t;
   }

   /**
    * Returns null if any field fails to read or an enum name no longer exists; the army loader
    * drops such entries.
    */
   public static AbstractBattleVehicle load(CompoundTag t) {
      try {
         AbstractBattleVehicle out = new AbstractBattleVehicle(
            t.m_128342_("Id"),
            Kind.valueOf(t.m_128461_("Kind")),
            t.m_128461_("Faction"),
            t.m_128441_("Home") ? BlockPos.m_122022_(t.m_128454_("Home")) : null,
            t.m_128457_("Health"),
            t.m_128457_("MaxHealth"),
            t.m_128451_("Ammo"),
            t.m_128454_("NextAction")
         );
         // The constructor always starts in FIGHTING, so the saved state is applied afterwards.
         out.state = State.valueOf(t.m_128461_("State"));
         out.stateSince = t.m_128454_("StateSince");
         return out;
      } catch (Throwable ignored) {
         return null;
      }
   }
}
