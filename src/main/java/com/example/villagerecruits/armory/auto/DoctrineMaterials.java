/*
 * Gathers every material key needed to pay for a faction's pinned gear. It collects the ids in
 * each gear set's main, sidearm, offhand and breaker lists, plus every slot of every armour kit.
 * Each id is priced through ArmoryPricing.priceOf, and the material keys of each usable price are
 * added. A refused price adds nothing.
 */
package com.example.villagerecruits.armory.auto;

import com.example.villagerecruits.armory.ArmorKit;
import com.example.villagerecruits.armory.ArmorySlot;
import com.example.villagerecruits.armory.GearSet;
import com.example.villagerecruits.armory.cost.ArmoryPricing;
import com.example.villagerecruits.armory.cost.ItemPrice;
import com.example.villagerecruits.faction.VillageFaction;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;

/**
 * The material keys a faction's authored doctrine is paid in: every piece its
 * gear sets pin, priced, and the materials of those prices collected.
 */
public final class DoctrineMaterials {
    private DoctrineMaterials() {}

    public static Set<String> wantedBy(ServerLevel level, VillageFaction faction) {
        // The LinkedHashSet keeps keys in first-seen order and holds a material only once, even
        // when several pieces share it. A null level or faction yields this empty set.
        Set<String> out = new LinkedHashSet<>();
        if (level == null || faction == null) return out;
        for (GearSet set : new ArrayList<>(faction.gear.values())) {
            if (set == null) continue;
            List<String> ids = new ArrayList<>();
            ids.addAll(set.main);
            ids.addAll(set.sidearm);
            ids.addAll(set.offhand);
            ids.addAll(set.breaker);
            for (ArmorKit kit : set.armor)
                for (ArmorySlot slot : ArmorKit.SLOTS) ids.add(kit.get(slot));
            for (String id : ids) {
                if (id == null || id.isBlank()) continue;
                ItemPrice price = ArmoryPricing.priceOf(level, id);
                if (price != null && !price.isRefused()) out.addAll(price.materials().keySet());
            }
        }
        return out;
    }
}
