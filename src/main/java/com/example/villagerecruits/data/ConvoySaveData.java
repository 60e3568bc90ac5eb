/*
 * Serializes the live convoy registry, held in ConvoyData's static ACTIVE list and NEXT_DISPATCH
 * map, into one saved-data entry, and rebuilds it on load. The SavedData instance carries no
 * fields of its own: m_7176_ reads the static state at save time. load clears that state with
 * ConvoyData.reset() before refilling it, and so does the empty factory in get. Loading must
 * therefore happen before any convoys are added, or they would be wiped.
 */
package com.example.villagerecruits.data;

import com.example.villagerecruits.convoy.Convoy;
import com.example.villagerecruits.convoy.ConvoyCargo;
import com.example.villagerecruits.convoy.ConvoyData;
import com.example.villagerecruits.party.MarchingParty;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Packs the active convoys and their dispatch cooldowns into the overworld save. */
public class ConvoySaveData extends SavedData {
    public static final String DATA_NAME = "village_convoys";

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        // Each non-null convoy becomes one compound. Block positions are split into separate X, Y
        // and Z int keys by putPos.
        for (Convoy c : ConvoyData.ACTIVE) {
            if (c == null) continue;
            CompoundTag t = new CompoundTag();
            t.m_128362_("Id", c.id);
            t.m_128359_("Owner", c.ownerFactionId);
            t.m_128359_("Dest", c.destFactionId);
            t.m_128359_("Purpose", c.purpose.name());
            putPos(t, "From", c.origin);
            putPos(t, "To", c.destination);
            putPos(t, "At", c.pos);
            t.m_128365_("Cargo", ConvoyCargo.save(c.cargo));
            t.m_128359_("State", c.state.name());
            t.m_128356_("Started", c.startedAt);
            t.m_128356_("Deadline", c.deadline);
            t.m_128405_("Eta", c.etaTicks);
            t.m_128405_("Done", c.abstractTicks);
            t.m_128356_("Forget", c.forgetAt);
            t.m_128356_("LastRaid", c.lastRaidCheck);
            t.m_128405_("Kills", c.raidersKilledByEscort);
            // Optional fields from here on are written only when they differ from the defaults
            // load restores. For example, DescY is absent unless it differs from
            // Integer.MIN_VALUE, and UpFuel is absent unless it differs from 1.0; load maps an
            // absent key back to those same values.
            if (c.escortPlayer != null) t.m_128362_("Escort", c.escortPlayer);
            // The escort party is always written, even when it is empty.
            t.m_128365_("EscortParty", c.escort.save());
            if (c.air) t.m_128379_("Air", true);
            if (c.vehicleId != null) t.m_128362_("Vehicle", c.vehicleId);
            if (c.airframeTaken) t.m_128379_("Airframe", true);
            if (c.airOverheadSince != 0L) t.m_128356_("Overhead", c.airOverheadSince);
            if (c.airDescendY != Integer.MIN_VALUE) t.m_128405_("DescY", c.airDescendY);
            if (c.pilotPurse != 0) t.m_128405_("Purse", c.pilotPurse);
            if (c.servicingTicks != 0L) t.m_128356_("Serviced", c.servicingTicks);
            if (c.urgency != null && !c.urgency.isEmpty()) t.m_128359_("Urgency", c.urgency);
            // The launch pad is packed into a single long rather than split into X, Y and Z keys
            // like the other positions.
            if (c.launchPad != null) t.m_128356_("LaunchPad", c.launchPad.m_121878_());
            if (c.fuelDebt != 0.0D) t.m_128347_("FuelDebt", c.fuelDebt);
            if (c.upgradeFuel != 1.0D) t.m_128347_("UpFuel", c.upgradeFuel);
            list.add(t);
        }
        tag.m_128365_("Convoys", list);

        ListTag cooldowns = new ListTag();
        // Each dispatch cooldown is stored as one compound holding the Center key and Next value
        // as longs.
        for (Map.Entry<Long, Long> e : ConvoyData.NEXT_DISPATCH.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.m_128356_("Center", e.getKey());
            t.m_128356_("Next", e.getValue());
            cooldowns.add(t);
        }
        tag.m_128365_("Cooldowns", cooldowns);
        return tag;
    }

    public static ConvoySaveData load(CompoundTag tag) {
        // Clears the static registry first, so loading replaces what ACTIVE and NEXT_DISPATCH hold
        // rather than adding to it.
        ConvoyData.reset();
        // 10 = compound tags
        ListTag list = tag.m_128437_("Convoys", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            try {
                // A missing Id gets a fresh random UUID instead of making the entry fail.
                UUID id = t.m_128403_("Id") ? t.m_128342_("Id") : UUID.randomUUID();
                Convoy.Purpose purpose;
                // An unknown or empty purpose name makes valueOf throw IllegalArgumentException,
                // and the purpose then falls back to RESUPPLY. Unknown states fall back to
                // TRAVELLING the same way below.
                try { purpose = Convoy.Purpose.valueOf(t.m_128461_("Purpose")); }
                catch (IllegalArgumentException e) { purpose = Convoy.Purpose.RESUPPLY; }
                Convoy c = new Convoy(id, t.m_128461_("Owner"), t.m_128461_("Dest"), purpose,
                        getPos(t, "From"), getPos(t, "To"), t.m_128454_("Started"), t.m_128454_("Deadline"),
                        t.m_128451_("Eta"));
                c.pos = getPos(t, "At");
                c.cargo.addAll(ConvoyCargo.load(t.m_128437_("Cargo", 10)));
                try { c.state = Convoy.State.valueOf(t.m_128461_("State")); }
                catch (IllegalArgumentException e) { c.state = Convoy.State.TRAVELLING; }
                c.abstractTicks = t.m_128451_("Done");
                c.forgetAt = t.m_128454_("Forget");
                c.lastRaidCheck = t.m_128454_("LastRaid");
                c.raidersKilledByEscort = t.m_128451_("Kills");
                if (t.m_128403_("Escort")) c.escortPlayer = t.m_128342_("Escort");
                // Escort members are copied into the party the new Convoy already holds rather
                // than replacing that party object.
                if (t.m_128441_("EscortParty")) {
                    MarchingParty saved = MarchingParty.load(t.m_128469_("EscortParty"));
                    c.escort.paper.addAll(saved.paper);
                    c.escort.standing.addAll(saved.standing);
                    c.escort.raised = saved.raised;
                }
                c.air = t.m_128471_("Air");
                if (t.m_128403_("Vehicle")) c.vehicleId = t.m_128342_("Vehicle");
                c.airframeTaken = t.m_128471_("Airframe");
                c.airOverheadSince = t.m_128454_("Overhead");
                // The MIN_VALUE fallback matches the condition under which save omits DescY, so an
                // unset descent height stays unset after reload.
                c.airDescendY = t.m_128441_("DescY") ? t.m_128451_("DescY") : Integer.MIN_VALUE;
                c.pilotPurse = t.m_128451_("Purse");
                c.servicingTicks = t.m_128454_("Serviced");
                c.urgency = t.m_128461_("Urgency");
                if (t.m_128441_("LaunchPad")) c.launchPad = BlockPos.m_122022_(t.m_128454_("LaunchPad"));
                c.fuelDebt = t.m_128459_("FuelDebt");
                // A missing UpFuel restores as 1.0, the value save skips writing.
                c.upgradeFuel = t.m_128441_("UpFuel") ? t.m_128459_("UpFuel") : 1.0D;
                // convoys without cargo are not restored
                if (!c.cargo.isEmpty()) ConvoyData.ACTIVE.add(c);
            } catch (Throwable ignored) {
                // a corrupt entry is skipped so the rest still load
            }
        }

        // Cooldowns are restored independently of the convoy loop, so they come back even if every
        // convoy entry was skipped.
        ListTag cooldowns = tag.m_128437_("Cooldowns", 10);
        for (int i = 0; i < cooldowns.size(); i++) {
            CompoundTag t = cooldowns.m_128728_(i);
            ConvoyData.NEXT_DISPATCH.put(t.m_128454_("Center"), t.m_128454_("Next"));
        }
        return new ConvoySaveData();
    }

    private static void putPos(CompoundTag t, String key, BlockPos p) {
        // A null position writes no keys at all.
        if (p == null) return;
        t.m_128405_(key + "X", p.m_123341_()); t.m_128405_(key + "Y", p.m_123342_()); t.m_128405_(key + "Z", p.m_123343_());
    }

    private static BlockPos getPos(CompoundTag t, String key) {
        return new BlockPos(t.m_128451_(key + "X"), t.m_128451_(key + "Y"), t.m_128451_(key + "Z"));
    }

    public static ConvoySaveData get(ServerLevel level) {
        // Always uses the data storage of the level returned through the server. The empty-data
        // factory also resets the static registry, so a world with no saved convoys starts with
        // none active.
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(ConvoySaveData::load, () -> {
                    ConvoyData.reset();
                    return new ConvoySaveData();
                }, DATA_NAME);
    }
}
