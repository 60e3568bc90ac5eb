package com.example.villagerecruits.armory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

/**
 * One troop group's equipment loadout.
 *
 * Holds pinned item ids per weapon slot, one armour kit per index and Curios
 * pins per slot, and round-trips them through NBT. Lists keep insertion order.
 * Ids are registry-name strings; blank ids are skipped when saving and loading.
 */
public final class GearSet {

    /** Weapon pins: main weapon / offhand / sidearm / shield breaker. */
    public final List<String> main = new ArrayList<>();
    public final List<String> offhand = new ArrayList<>();
    public final List<String> sidearm = new ArrayList<>();
    public final List<String> breaker = new ArrayList<>();
    /** Armour kits, one per index; empty kits aren't saved. */
    public final List<ArmorKit> armor = new ArrayList<>();
    /** Curios pins per slot (e.g. "ring"/"charm"). */
    public final Map<String, List<String>> curios = new LinkedHashMap<>();

    public boolean isEmpty() {
        return main.isEmpty() && offhand.isEmpty() && sidearm.isEmpty()
            && breaker.isEmpty() && armor.isEmpty() && curiosEmpty();
    }

    private boolean curiosEmpty() {
        for (List<String> ids : curios.values())
            if (ids != null && !ids.isEmpty()) return false;
        return true;
    }

    /** The Curios pins recorded for a slot (may be empty). */
    public List<String> curioPins(String slot) {
        if (slot == null) return List.of();
        List<String> ids = curios.get(slot);
        return ids == null ? List.of() : ids;
    }

    /** Get-or-create a slot's mutable list (for pin editing); null-safe. */
    public List<String> curioList(String slot) {
        if (slot == null || slot.isBlank()) return new ArrayList<>();
        return curios.computeIfAbsent(slot, k -> new ArrayList<>());
    }

    /** Drop curios slots with no pins. */
    public void pruneCurios() { curios.entrySet().removeIf(e -> e.getValue() == null || e.getValue().isEmpty()); }

    /** A copy of the pins for a slot; for armour slots, the non-empty ids
     *  of that slot across all kits. */
    public List<String> pins(ArmorySlot slot) {
        if (slot == null) return List.of();
        if (ArmorKit.isArmorSlot(slot)) {
            List<String> out = new ArrayList<>(armor.size());
            for (ArmorKit kit : armor) {
                String id = kit.get(slot);
                if (!id.isEmpty()) out.add(id);
            }
            return out;
        }
        return switch (slot) {
            case MELEE, RANGED -> new ArrayList<>(main);
            case OFFHAND -> new ArrayList<>(offhand);
            case SHIELDBREAKER -> new ArrayList<>(breaker);
            default -> List.of();
        };
    }

    /** The mutable weapon list for a slot+kind (null if the slot has none).
     *  MELEE on a ranged kind maps to the sidearm list; RANGED on a melee
     *  kind has no list. */
    public List<String> listFor(ArmorySlot slot, TroopKind kind) {
        if (slot == null || kind == null) return null;
        return switch (slot) {
            case MELEE -> kind.isRanged() ? sidearm : main;
            case RANGED -> kind.isRanged() ? main : null;
            case OFFHAND -> offhand;
            case SHIELDBREAKER -> breaker;
            default -> null;
        };
    }

    /** The armour kit at an index, creating it (growing the list) on demand. */
    public ArmorKit kit(int index) {
        if (index < 0) return new ArmorKit();
        while (armor.size() <= index) armor.add(new ArmorKit());
        return armor.get(index);
    }

    /** Drop all empty kits. */
    public void pruneKits() { armor.removeIf(ArmorKit::isEmpty); }

    public GearSet copy() {
        GearSet out = new GearSet();
        out.main.addAll(main);
        out.offhand.addAll(offhand);
        out.sidearm.addAll(sidearm);
        out.breaker.addAll(breaker);
        for (ArmorKit kit : armor) out.armor.add(kit.copy());
        for (Map.Entry<String, List<String>> e : curios.entrySet())
            out.curios.put(e.getKey(), new ArrayList<>(e.getValue()));
        return out;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        putIds(tag, "Main", main);
        putIds(tag, "Off", offhand);
        putIds(tag, "Side", sidearm);
        putIds(tag, "Break", breaker);
        ListTag kits = new ListTag();
        for (ArmorKit kit : armor) if (!kit.isEmpty()) kits.add(kit.save());
        if (!kits.isEmpty()) tag.m_128365_("Armor", kits);
        CompoundTag worn = new CompoundTag();
        for (Map.Entry<String, List<String>> e : curios.entrySet()) {
            if (e.getKey() == null || e.getKey().isBlank() || e.getValue() == null) continue;
            putIds(worn, e.getKey(), e.getValue());
        }
        if (!worn.m_128456_()) tag.m_128365_("Curios", worn);
        return tag;
    }

    public static GearSet load(CompoundTag tag) {
        GearSet out = new GearSet();
        if (tag == null) return out;
        readIds(tag, "Main", out.main);
        readIds(tag, "Off", out.offhand);
        readIds(tag, "Side", out.sidearm);
        readIds(tag, "Break", out.breaker);
        ListTag kits = tag.m_128437_("Armor", 10);
        for (int i = 0; i < kits.size(); i++) {
            ArmorKit kit = ArmorKit.load(kits.m_128728_(i));
            if (!kit.isEmpty()) out.armor.add(kit);
        }
        CompoundTag worn = tag.m_128469_("Curios");
        for (String slot : worn.m_128431_()) {
            List<String> ids = new ArrayList<>();
            readIds(worn, slot, ids);
            if (!ids.isEmpty()) out.curios.put(slot, ids);
        }
        return out;
    }

    private static void putIds(CompoundTag tag, String key, List<String> ids) {
        if (ids.isEmpty()) return;
        ListTag list = new ListTag();
        for (String id : ids) if (id != null && !id.isBlank()) list.add(StringTag.m_129297_(id));
        if (!list.isEmpty()) tag.m_128365_(key, list);
    }

    private static void readIds(CompoundTag tag, String key, List<String> into) {
        ListTag list = tag.m_128437_(key, 8);
        for (int i = 0; i < list.size(); i++) {
            String id = list.m_128778_(i);
            if (!id.isBlank() && !into.contains(id)) into.add(id);
        }
    }
}
