/*
 * Voids a conquered centre's contract state: its board, refresh time and pressure are removed, and
 * players' matching accepted contracts are dropped with a chat notice to holders online, saving
 * once if anything changed.
 */
package com.example.villagerecruits.contracts;

import com.example.villagerecruits.faction.VillageFaction;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Contracts lapse when the village that offered them changes hands. */
public final class ContractValidity {

    private ContractValidity() {}

    public static void onCenterConquered(ServerLevel level, BlockPos center, String oldOwner) {
        if (center == null) return;
        ContractData.ensureLoaded(level);
        long key = VillageFaction.centerKey(center);
        // Removing only the refresh time or pressure does not set changed; only a removed board or
        // voided contract leads to a save.
        boolean changed = ContractData.BOARDS.remove(key) != null;
        ContractData.NEXT_REFRESH.remove(key);
        ContractData.PRESSURE.remove(key);
        for (Map.Entry<UUID, List<Contract>> e : ContractData.ACTIVE.entrySet()) {
            int before = e.getValue().size();
            // With oldOwner null every contract of this centre is voided; otherwise only those
            // posted by that faction.
            e.getValue().removeIf(c -> c.centerKey == key && (oldOwner == null || oldOwner.equals(c.factionId)));
            if (e.getValue().size() == before) continue;
            changed = true;
            ServerPlayer p = level.m_7654_().m_6846_().m_11259_(e.getKey());
            if (p != null) {
                p.m_213846_(Component.m_237113_("The village that hired you has fallen. Your contract is void.")
                        .m_130940_(ChatFormatting.YELLOW));
            }
        }
        if (changed) ContractData.markDirty(level);
    }
}
