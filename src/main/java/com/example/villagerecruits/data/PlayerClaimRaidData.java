/*
 * Keeps two lists in one saved-data object in the server overworld's storage. The first holds
 * raids, each linking a claim, an army and attacker and defender factions with tick counters. The
 * second holds per-faction pending losses, each with a chunk set and a count. get loads the object
 * through load on first access or creates an empty one, and the save method writes both lists back
 * under the same keys load reads. Callers change the public lists directly, since nothing here
 * marks the data dirty.
 */
package com.example.villagerecruits.data;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Active raids against player claims, plus the claim losses still pending per faction.
 * Stored once, in the overworld's data storage.
 */
public final class PlayerClaimRaidData extends SavedData {
    private static final String DATA_NAME = "villagerecruits_player_claim_raids";

    /**
     * One active raid. Its identity fields are fixed at creation, while the tick counters,
     * announced flag and abstractDefenders can change, and the save method writes all of them.
     */
    public static final class Raid {
        public final UUID id;
        public final UUID claimId;
        public final UUID armyId;
        public final String attackerFaction;
        public final String defenderFaction;
        public long elapsedTicks;
        public long lastTick;
        public int idleCombatTicks;
        public boolean announced;
        /**
         * Defaults to -1, and load restores -1 when the key is absent, so -1 marks a value never
         * set; save always writes the current value, -1 included.
         */
        public int abstractDefenders = -1;

        public Raid(UUID id, UUID claimId, UUID armyId, String attackerFaction,
                    String defenderFaction, long now) {
            // A null id is replaced by a random one, so every raid, new or loaded, has a non-null
            // id for the save method to write.
            this.id = id == null ? UUID.randomUUID() : id;
            this.claimId = claimId;
            this.armyId = armyId;
            this.attackerFaction = attackerFaction;
            this.defenderFaction = defenderFaction;
            // lastTick starts at the creation tick, while elapsedTicks starts at 0.
            this.lastTick = now;
        }
    }

    /**
     * Losses still pending for one faction. chunks holds chunk keys as longs with no duplicates,
     * and count is kept apart from the set's size.
     */
    public static final class PendingLoss {
        public final String faction;
        public final Set<Long> chunks = new HashSet<>();
        public int count;

        public PendingLoss(String faction) {
            this.faction = faction;
        }
    }

    public final List<Raid> raids = new ArrayList<>();
    public final List<PendingLoss> pendingLosses = new ArrayList<>();

    /**
     * Always resolves against the server's overworld, whichever level is passed, so every
     * dimension shares one instance; the storage loads it through load or builds an empty one when
     * it is first asked for.
     */
    public static PlayerClaimRaidData get(ServerLevel level) {
        return level.m_7654_().m_129783_()
            .m_8895_().m_164861_(
                PlayerClaimRaidData::load, PlayerClaimRaidData::new, DATA_NAME);
    }

    private static PlayerClaimRaidData load(CompoundTag root) {
        PlayerClaimRaidData data = new PlayerClaimRaidData();
        // Type 10 selects compound entries; a missing or differently typed list reads as empty, so
        // an absent key loads as no raids.
        ListTag list = root.m_128437_("Raids", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            // Entries without a claim or army UUID are dropped. A missing Id gets a random one,
            // and missing strings or numbers read as empty or zero.
            if (!t.m_128403_("Claim") || !t.m_128403_("Army")) continue;
            Raid raid = new Raid(t.m_128403_("Id") ? t.m_128342_("Id") : UUID.randomUUID(),
                t.m_128342_("Claim"), t.m_128342_("Army"), t.m_128461_("Attacker"),
                t.m_128461_("Defender"), t.m_128454_("LastTick"));
            raid.elapsedTicks = t.m_128454_("Elapsed");
            raid.idleCombatTicks = t.m_128451_("IdleCombat");
            raid.announced = t.m_128471_("Announced");
            // The presence check keeps the -1 default when the key is absent, instead of the 0 a
            // plain int read would give.
            raid.abstractDefenders = t.m_128441_("AbstractDefenders")
                ? t.m_128451_("AbstractDefenders") : -1;
            data.raids.add(raid);
        }
        ListTag pending = root.m_128437_("PendingLosses", 10);
        for (int i = 0; i < pending.size(); i++) {
            CompoundTag t = pending.m_128728_(i);
            PendingLoss loss = new PendingLoss(t.m_128461_("Faction"));
            loss.count = t.m_128451_("Count");
            for (long chunk : t.m_128467_("Chunks")) loss.chunks.add(chunk);
            // Losses with an empty faction or a count of zero or less are discarded, so an entry
            // saved with count 0 is gone after the next load, along with its chunks.
            if (!loss.faction.isEmpty() && loss.count > 0) data.pendingLosses.add(loss);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        ListTag list = new ListTag();
        for (Raid raid : raids) {
            CompoundTag t = new CompoundTag();
            t.m_128362_("Id", raid.id);
            t.m_128362_("Claim", raid.claimId);
            t.m_128362_("Army", raid.armyId);
            t.m_128359_("Attacker", raid.attackerFaction);
            t.m_128359_("Defender", raid.defenderFaction);
            t.m_128356_("Elapsed", raid.elapsedTicks);
            t.m_128356_("LastTick", raid.lastTick);
            t.m_128405_("IdleCombat", raid.idleCombatTicks);
            t.m_128379_("Announced", raid.announced);
            t.m_128405_("AbstractDefenders", raid.abstractDefenders);
            list.add(t);
        }
        root.m_128365_("Raids", list);
        ListTag pending = new ListTag();
        for (PendingLoss loss : pendingLosses) {
            CompoundTag t = new CompoundTag();
            t.m_128359_("Faction", loss.faction);
            t.m_128405_("Count", loss.count);
            // The chunk set is saved as a long array in set iteration order; load reads it back
            // into a set, so the order carries no meaning.
            t.m_128388_("Chunks", loss.chunks.stream().mapToLong(Long::longValue).toArray());
            pending.add(t);
        }
        root.m_128365_("PendingLosses", pending);
        return root;
    }
}
