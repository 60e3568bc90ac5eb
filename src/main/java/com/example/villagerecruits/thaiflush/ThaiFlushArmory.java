/*
 * Builds the armory panel's data for one group the player owns. It gathers the saved per-rank
 * loadouts with counts of loaded members, the non-empty gear sets, and price quotes for each item
 * id the panel may show. It also adds the curios slots when the curios bridge is enabled. Lookups
 * run in a fixed order: ownership check, saved settings, live entities across all levels, then
 * pricing. The pricing step reads the gear rows built just before it, so those rows must be filled
 * first.
 */
package com.example.villagerecruits.thaiflush;

import com.example.villagerecruits.armory.ArmorKit;
import com.example.villagerecruits.armory.GearKey;
import com.example.villagerecruits.armory.GearSet;
import com.example.villagerecruits.armory.Loadout;
import com.example.villagerecruits.armory.TroopClass;
import com.example.villagerecruits.network.S2CArmoryData;
import com.talhanation.recruits.RecruitEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.world.RecruitsGroup;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Builds the armory-panel payload for one of the player's groups: per-rank loadouts with live member counts, the
 * exact gear sets, price quotes for every referenced item id and the available curios slots. The {@code groupId}
 * must be a group the player owns; any other id yields an empty payload.
 */
public final class ThaiFlushArmory {
    private ThaiFlushArmory() {
    }

    /** The group only if the player actually owns it. Null otherwise — forged UUIDs can't bind a foreign group. */
    public static RecruitsGroup ownedGroup(ServerPlayer player, java.util.UUID groupId) {
        if (player == null || groupId == null) return null;
        // A linear scan of the player's own groups, so an id is matched only against groups this
        // player already has.
        for (RecruitsGroup group : RecruitEvents.recruitsGroupsManager.getPlayerGroups(player)) {
            if (groupId.equals(group.getUUID())) return group;
        }
        return null;
    }

    public static S2CArmoryData build(ServerPlayer player, java.util.UUID groupId) {
        RecruitsGroup group = ownedGroup(player, groupId);
        if (group == null) {
            return new S2CArmoryData(List.of(), List.of(), java.util.Map.of(), java.util.Map.of(), List.of(), 0, false, false, List.of());
        }
        // Fetching settings through settings() creates and keeps an empty GroupSettings for a
        // group that has none yet.
        ThaiFlushData.GroupSettings settings = ThaiFlushData.get(player.m_284548_())
                .state(player.m_20148_()).settings(groupId);
        // Count the group's loaded members by rank.
        EnumMap<TroopClass, Integer> counts = new EnumMap<>(TroopClass.class);
        // Iterates over a snapshot of the member ids, so the loop does not depend on the live
        // member collection while entities are looked up. Members that are not loaded in any level
        // are skipped and so are not counted.
        for (java.util.UUID uuid : List.copyOf(group.members)) {
            AbstractRecruitEntity entity = find(player, uuid);
            if (entity != null) {
                counts.merge(TroopClass.of((ServerLevel) entity.m_9236_(), entity), 1, Integer::sum);
            }
        }
        List<S2CArmoryData.Row> rows = new ArrayList<>();
        for (TroopClass troopClass : TroopClass.byPriority()) {
            // getOrDefault does not insert, so a rank with no saved loadout is shown with a fresh
            // default Loadout without changing the saved settings.
            Loadout loadout = settings.loadouts.getOrDefault(troopClass, new Loadout());
            rows.add(new S2CArmoryData.Row(troopClass.name(), loadout.weapon.name(), loadout.armorTierCap,
                    loadout.shield.name(), loadout.enchants.name(),
                    counts.getOrDefault(troopClass, 0), 3));
        }
        List<S2CArmoryData.Gear> gear = new ArrayList<>();
        for (Map.Entry<GearKey, GearSet> entry : settings.gear.entrySet()) {
            GearSet g = entry.getValue();
            // Null or empty sets are skipped, matching how GroupSettings.save drops them.
            if (g == null || g.isEmpty()) continue;
            List<S2CArmoryData.Kit> kits = new ArrayList<>();
            for (ArmorKit k : g.armor) kits.add(new S2CArmoryData.Kit(k.head, k.chest, k.legs, k.feet));
            java.util.Map<String, List<String>> curios = new java.util.LinkedHashMap<>();
            // Each slot's id list is copied into a new list, so the payload does not share the
            // GearSet's own lists.
            g.curios.forEach((slotId, ids) -> curios.put(slotId, new ArrayList<>(ids)));
            gear.add(new S2CArmoryData.Gear(entry.getKey().encode(), new ArrayList<>(g.main), new ArrayList<>(g.sidearm), new ArrayList<>(g.offhand), new ArrayList<>(g.breaker), kits, curios));
        }
        // Sent empty.
        java.util.Map<String, java.util.Map<String, String>> defaults = new java.util.LinkedHashMap<>();
        // The items the picker offers.
        List<String> supplied = com.example.villagerecruits.armory.cost.ArmorySourcing.convertibleItems();
        // Quote every id the panel can show: the supplied list, the player's own inventory, and every id placed in
        // a gear set.
        java.util.Set<String> priced = new java.util.LinkedHashSet<>(supplied);
        player.m_150109_().f_35974_.forEach(stack -> {
            // Empty inventory stacks are skipped, so only items actually held add ids.
            if (!stack.m_41619_()) priced.add(com.example.villagerecruits.armory.ArmoryIds.idOf(stack));
        });
        for (S2CArmoryData.Gear gearRow : gear) {
            priced.addAll(gearRow.main());
            priced.addAll(gearRow.sidearm());
            priced.addAll(gearRow.offhand());
            priced.addAll(gearRow.breaker());
            for (S2CArmoryData.Kit kit : gearRow.armor()) {
                priced.add(kit.head());
                priced.add(kit.chest());
                priced.add(kit.legs());
                priced.add(kit.feet());
            }
            gearRow.curios().values().forEach(priced::addAll);
        }
        java.util.Map<String, S2CArmoryData.Quote> prices = new java.util.LinkedHashMap<>();
        for (String id : priced) {
            // Null or blank ids, for example from an unset armor slot in a kit, get no quote.
            if (id == null || id.isBlank()) continue;
            com.example.villagerecruits.armory.cost.ItemPrice price =
                    com.example.villagerecruits.armory.cost.ArmoryPricing.priceOf(player.m_284548_(), id);
            // A refused price still gets an entry, marked as not available, with its description.
            prices.put(id, new S2CArmoryData.Quote(!price.isRefused(), price.describe()));
        }
        boolean curiosLoaded = com.example.villagerecruits.curios.CuriosBridge.enabled();
        // Slot ids are only requested when the bridge reports it is enabled; otherwise the list is
        // empty.
        List<String> curiosSlots = curiosLoaded
                ? com.example.villagerecruits.curios.CuriosBridge.recruitSlots(player.m_284548_())
                : List.of();
        return new S2CArmoryData(rows, gear, defaults, prices, supplied, 3, true, curiosLoaded, curiosSlots);
    }

    /**
     * Looks the UUID up in each of the server's levels in turn and returns the first match that is
     * a recruit. It returns null when the entity is not loaded anywhere or is some other kind of
     * entity.
     */
    private static AbstractRecruitEntity find(ServerPlayer player, java.util.UUID uuid) {
        for (ServerLevel level : player.m_20194_().m_129785_()) {
            net.minecraft.world.entity.Entity entity = level.m_8791_(uuid);
            if (entity instanceof AbstractRecruitEntity recruit) return recruit;
        }
        return null;
    }
}
