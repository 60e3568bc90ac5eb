package com.example.villagerecruits.special;

import com.example.villagerecruits.faction.VillageFaction;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;

/**
 * A named faction whose units are drawn from their own pool.
 *
 * <p>A type is only offered while {@link #isAvailable()} is true.</p>
 */
public interface SpecialFactionType {

  /** Globally unique id. */
  String id();

  /** Whether this type should be offered at all. */
  boolean isAvailable();

  /** Name pool for villages of this type. */
  List<? extends String> nameCandidates();

  // ---- Fielding ---------------------------------------------------------

  /** Relative weight in the draw; higher = chosen more often. Default 1. */
  default int weight() {
    return 1;
  }

  /**
   * This faction's heraldry as banner NBT. Return {@code null} to keep the
   * default.
   */
  default CompoundTag banner(ServerLevel level, byte unitColor) {
    return null;
  }

  /** Team chat color, or {@code null} for the plain one. */
  default ChatFormatting teamColor() {
    return null;
  }

  /** Recruit unit color byte, or {@code null} for defaults. */
  default Byte unitColor() {
    return null;
  }

  /**
   * Uniform multiplier this faction applies on top of every recruit cost, or
   * {@code null} for no adjustment.
   */
  default Double costMultiplier() {
    return null;
  }

  /** Best melee weapon affordable at {@code tier}; the default equips nothing. */
  default boolean equipMeleeWeapon(ServerLevel level, VillageFaction faction, AbstractRecruitEntity recruit,
      int tier, StringBuilder log) {
    return false;
  }

  // ---- Relations --------------------------------------------------------

  /** Standing toward another faction, keyed by {@link #id()} or {@code "normal"} for plain villages. */
  default FactionStance stanceToward(String otherTypeId) {
    return FactionStance.UNSET;
  }

  /** Relation bias toward that faction, in [-1, 1]. */
  default double biasToward(String otherTypeId) {
    return 0.0;
  }

  /** Fixed standing toward the player's village. */
  default PlayerStance playerStance() {
    return PlayerStance.NEUTRAL;
  }

  /** Structure ids ({@code namespace:path}) associated with this faction. */
  default List<String> buildingKeys() {
    return java.util.List.of();
  }

  // ---- Equipment --------------------------------------------------------

  /**
   * Best ranged gear affordable at {@code tier}, upgrading a unit already
   * armed with a lower tier of it at {@code faction}'s cost.
   *
   * @return true when the unit holds acceptable gear after the call.
   */
  boolean equipRangedWeapon(ServerLevel level, VillageFaction faction, AbstractRecruitEntity recruit,
      int tier, StringBuilder log);

  /**
   * Best armor piece for {@code slot} affordable at {@code tier}. Same
   * contract as the weapon methods.
   */
  boolean equipArmorPiece(ServerLevel level, VillageFaction faction, AbstractRecruitEntity recruit,
      EquipmentSlot slot, int tier, StringBuilder log);

  // ---- Commitment -------------------------------------------------------

  /** Refills this faction's ammunition, if it issues any. */
  void refillAmmo(AbstractRecruitEntity recruit);
}
