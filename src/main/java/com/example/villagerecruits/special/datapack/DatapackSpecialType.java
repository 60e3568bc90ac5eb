/*
 * Adapts a parsed FactionDefinition to the SpecialFactionType contract, so most getters hand back
 * the definition's fields directly. Relation lookups normalise the other id and fall back from an
 * exact key to the wildcard entry. Equipping walks a gear list from the requested tier downward,
 * pays the faction's cost for the first affordable upgrade, refunds the piece it replaces and
 * appends a line to the caller's log; ranged and melee swaps then top up ammunition through
 * refillAmmo. Helpers match gear entries either by tier or by held item, taking the first match in
 * the list's tier-sorted order.
 */
package com.example.villagerecruits.special.datapack;

import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.special.FactionStance;
import com.example.villagerecruits.special.PlayerStance;
import com.example.villagerecruits.special.SpecialFactionType;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A {@link SpecialFactionType} backed by a loaded {@link FactionDefinition}.
 */
public class DatapackSpecialType implements SpecialFactionType {

  /**
   * Parsed definition that every getter below reads from; nothing in this class writes to it.
   */
  private final FactionDefinition def;

  public DatapackSpecialType(FactionDefinition def) {
    this.def = def;
  }

  public FactionDefinition definition() {
    return def;
  }

  @Override
  public String id() {
    return def.id;
  }

  /** Offered only when every required mod is loaded - never a hard require. */
  @Override
  public boolean isAvailable() {
    return def.modsPresent();
  }

  @Override
  public List<? extends String> nameCandidates() {
    return def.namePool;
  }

  @Override
  public int weight() {
    return def.weight;
  }

  @Override
  public CompoundTag banner(ServerLevel level, byte unitColor) {
    // A definition without a banner section yields null, which under the interface contract keeps
    // the default heraldry.
    return def.banner == null ? null : def.banner.m_6426_();
  }

  @Override
  public ChatFormatting teamColor() {
    return def.teamColor;
  }

  @Override
  public Byte unitColor() {
    return def.unitColor;
  }

  @Override
  public Double costMultiplier() {
    return def.costMultiplier;
  }

  @Override
  public PlayerStance playerStance() {
    return def.playerStance;
  }

  @Override
  public java.util.List<String> buildingKeys() {
    return def.buildings;
  }

  @Override
  public FactionStance stanceToward(String otherTypeId) {
    FactionDefinition.Relation r = relation(otherTypeId);
    return r == null ? FactionStance.UNSET : r.initial();
  }

  @Override
  public double biasToward(String otherTypeId) {
    FactionDefinition.Relation r = relation(otherTypeId);
    return r == null ? 0.0 : r.bias();
  }

  /** Exact id first, then the {@code "*"} default, then indifference. */
  private FactionDefinition.Relation relation(String otherTypeId) {
    // A null id stands for a plain village and is looked up as NORMAL; the key is lower-cased
    // because parse stores relation keys lower-cased, so "Mod:Elves" and "mod:elves" reach the
    // same entry.
    String key = (otherTypeId == null ? FactionDefinition.NORMAL : otherTypeId).toLowerCase(java.util.Locale.ROOT);
    FactionDefinition.Relation exact = def.relations.get(key);
    // When neither the exact key nor WILDCARD exists this returns null, which the callers turn
    // into UNSET and a bias of 0.0.
    return exact != null ? exact : def.relations.get(FactionDefinition.WILDCARD);
  }

  @Override
  public boolean equipRangedWeapon(ServerLevel level, VillageFaction faction, AbstractRecruitEntity recruit,
      int tier, StringBuilder log) {
    return equipHand(level, faction, recruit, tier, def.ranged, "ranged weapon", log);
  }

  @Override
  public boolean equipMeleeWeapon(ServerLevel level, VillageFaction faction, AbstractRecruitEntity recruit,
      int tier, StringBuilder log) {
    return equipHand(level, faction, recruit, tier, def.melee, "melee weapon", log);
  }

  /**
   * Walk down from {@code tier}, take the first affordable entry above the
   * current one, swap it in, and refund the replaced entry's cost.
   */
  private boolean equipHand(ServerLevel level, VillageFaction faction, AbstractRecruitEntity recruit,
      int tier, List<FactionDefinition.GearEntry> list, String what, StringBuilder log) {
    // No gear defined for this hand: returns false without touching the recruit.
    if (list.isEmpty()) return false;
    ItemStack main = recruit.m_21205_();
    // Rank 0 means the held item is not in this list at all, so any affordable tier counts as an
    // upgrade.
    int currentRank = rankOf(list, main.m_41720_());
    // Requested tiers above 3 are capped because entries only carry tiers 1 to 3; a tier below 1
    // skips the loop and the result rests on the current rank alone.
    for (int t = Math.min(tier, 3); t >= 1; t--) {
      FactionDefinition.GearEntry entry = entryFor(list, t);
      if (entry == null) continue;
      // Reaching the unit's own rank before finding an affordable upgrade keeps the current gear
      // and spends nothing. Example: tier 3 requested, unit holds tier 2, tier 3 unaffordable, so
      // at t=2 this returns true unchanged.
      if (t <= currentRank) return true;
      // Affordability is checked before refundOld runs, so the refund for the old piece can never
      // help pay for the new one.
      if (!entry.cost().canAfford(faction)) continue;
      entry.cost().spend(level, faction);
      refundOld(level, faction, list, currentRank, log);
      recruit.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(entry.item()));
      // The new item may use different ammunition; refillAmmo only acts if the held item also
      // appears in the ranged list.
      refillAmmo(recruit);
      log.append("  + ").append(name()).append(' ').append(what).append(" -> ")
          .append(key(entry.item())).append(" (").append(entry.cost()).append(")\n");
      return true;
    }
    // No affordable upgrade: success only when the unit already holds some item from this list.
    return currentRank > 0; // keep the current gear rather than strip the unit.
  }

  @Override
  public boolean equipArmorPiece(ServerLevel level, VillageFaction faction, AbstractRecruitEntity recruit,
      EquipmentSlot slot, int tier, StringBuilder log) {
    // armor is empty when the document had no equipment.armor section, hence the null check.
    List<FactionDefinition.GearEntry> list = def.armor.get(slot);
    if (list == null || list.isEmpty()) return false;
    ItemStack current = recruit.m_6844_(slot);
    int currentRank = rankOf(list, current.m_41720_());
    for (int t = Math.min(tier, 3); t >= 1; t--) {
      FactionDefinition.GearEntry entry = entryFor(list, t);
      if (entry == null) continue;
      // Same downward walk, spend-then-refund order and return rules as equipHand, applied to the
      // given slot; armor swaps do not refill ammo.
      if (t <= currentRank) return true;
      if (!entry.cost().canAfford(faction)) continue;
      entry.cost().spend(level, faction);
      refundOld(level, faction, list, currentRank, log);
      recruit.m_8061_(slot, new ItemStack(entry.item()));
      log.append("  + ").append(name()).append(" armor -> ").append(key(entry.item()))
          .append(" (").append(slot.m_20751_()).append(", ").append(entry.cost()).append(")\n");
      return true;
    }
    return currentRank > 0;
  }

  private void refundOld(ServerLevel level, VillageFaction faction, List<FactionDefinition.GearEntry> list,
      int oldRank, StringBuilder log) {
    // Rank 0 means nothing from this list was replaced, so there is nothing to refund.
    if (oldRank <= 0) return;
    FactionDefinition.GearEntry old = entryFor(list, oldRank);
    // Pieces with an empty cost are skipped, so no recycling line is logged for them.
    if (old == null || old.cost().isEmpty()) return;
    old.cost().refund(level, faction);
    log.append("  + Recycled previous ").append(name()).append(" gear\n");
  }

  @Override
  public void refillAmmo(AbstractRecruitEntity recruit) {
    // Only factions with free_ammo on, which is the parse default, receive ammunition.
    if (!def.freeAmmo) return;
    // The held item selects the ranged entry; a held item outside the ranged list, or an entry
    // without ammo, leaves the inventory as it is.
    FactionDefinition.GearEntry entry = entryForItem(def.ranged, recruit.m_21205_().m_41720_());
    if (entry == null || entry.ammo() == null) return;
    SimpleContainer inv = recruit.getInventory();
    for (int slot : entry.ammoSlots()) {
      // Slot numbers from the document that fall outside the inventory are ignored.
      if (slot < 0 || slot >= inv.m_6643_()) continue;
      ItemStack cur = inv.m_8020_(slot);
      boolean same = !cur.m_41619_() && cur.m_41720_() == entry.ammo();
      // A slot holding some other item is left alone, and a matching stack is only rewritten while
      // its count is below its m_41741_ value; otherwise the slot gets a fresh ammo stack sized by
      // that value.
      if (!cur.m_41619_() && !same) continue;
      if (same && cur.m_41613_() >= cur.m_41741_()) continue;
      inv.m_6836_(slot, new ItemStack(entry.ammo(), new ItemStack(entry.ammo()).m_41741_()));
    }
  }

  private static FactionDefinition.GearEntry entryFor(List<FactionDefinition.GearEntry> list, int tier) {
    // First entry with that tier wins; since lists are tier-sorted, the earliest of several
    // equal-tier entries in the document is used.
    for (FactionDefinition.GearEntry e : list) if (e.tier() == tier) return e;
    return null;
  }

  private static FactionDefinition.GearEntry entryForItem(List<FactionDefinition.GearEntry> list, Item item) {
    for (FactionDefinition.GearEntry e : list) if (e.item() == item) return e;
    return null;
  }

  /**
   * Tier of the first entry holding this item, or 0 when absent, which the equip methods read as
   * holding nothing from the list.
   */
  private static int rankOf(List<FactionDefinition.GearEntry> list, Item item) {
    FactionDefinition.GearEntry e = entryForItem(list, item);
    return e == null ? 0 : e.tier();
  }

  private String name() {
    // Drops the namespace for log lines, e.g. "pack:elves" gives "elves"; an id without ':' is
    // used whole.
    int i = def.id.indexOf(':');
    return i < 0 ? def.id : def.id.substring(i + 1);
  }

  private static String key(Item item) {
    // Registry id for log output, or "unknown" when the registry has no key for the item.
    ResourceLocation rl = ForgeRegistries.ITEMS.getKey(item);
    return rl == null ? "unknown" : rl.toString();
  }
}
