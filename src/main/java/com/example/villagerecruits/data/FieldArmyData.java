/*
 * Tracks field armies that march between positions, each with its own party and any reinforcement
 * columns heading to it, and persists them as saved data. Movement is not stepped each tick. An
 * army or reinforcement records a depart tick and an arrive tick, and progress and at derive its
 * current place from those and the current tick. get resolves the shared instance through the
 * server, load rebuilds armies from the stored compound, and m_7176_ writes them back.
 */
package com.example.villagerecruits.data;

import com.example.villagerecruits.party.MarchingParty;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Persists active field-army marches, including their reinforcements. */
public final class FieldArmyData extends SavedData {
    private static final String DATA_NAME = "villagerecruits_field_armies";

    /**
     * States are saved by ordinal, so reordering or inserting constants changes what existing
     * saves load as. Constants appended at the end keep the old ordinals valid.
     */
    public enum State {
        PREPARED, ADVANCING, WAITING_FOR_REINFORCEMENTS, ENGAGED, RETURNING,
        STAGING, REINFORCING
    }

    /**
     * A group that travels from a fixed starting point toward an army, timed by its own depart and
     * arrive ticks.
     */
    public static final class Reinforcement {
        public final UUID id;
        public final BlockPos from;
        public final MarchingParty party = MarchingParty.empty();
        public long departTick;
        public long arriveTick;
        public double provisionProgress;

        public Reinforcement(UUID id, BlockPos from, long departTick, long arriveTick) {
            this.id = id == null ? UUID.randomUUID() : id;
            this.from = from;
            this.departTick = departTick;
            this.arriveTick = arriveTick;
        }

        /**
         * Returns the fraction of the trip done at tick now, clamped to 0 through 1, and a zero or
         * negative span counts as already arrived. For example, depart 100, arrive 300 and now 250
         * gives 150 / 200 = 0.75, while now 50 gives 0.
         */
        public double progress(long now) {
            long span = arriveTick - departTick;
            return span <= 0 ? 1.0D : Math.max(0.0D, Math.min(1.0D, (double) (now - departTick) / span));
        }
    }

    /**
     * One army: its home faction and origin, current state and target, and the leg it is marching
     * along. It also holds its own party and the reinforcements bound for it.
     */
    public static final class Army {
        public final UUID id;
        public final String factionId;
        public BlockPos origin;
        public final MarchingParty party = MarchingParty.empty();
        public final List<Reinforcement> reinforcements = new ArrayList<>();
        public State state = State.PREPARED;
        public String targetFactionId = "";
        public BlockPos targetCenter;
        public BlockPos legFrom;
        public BlockPos legTo;
        public long departTick;
        public long arriveTick;
        public double provisionProgress;
        public int desiredTroops;
        public boolean incomingAnnounced;
        public boolean advanceAfterStaging;
        public UUID targetClaimId;

        /**
         * Both leg ends start at origin, so before a leg is assigned, at() returns the origin
         * whatever the tick.
         */
        public Army(UUID id, String factionId, BlockPos origin) {
            this.id = id == null ? UUID.randomUUID() : id;
            this.factionId = factionId;
            this.origin = origin;
            this.legFrom = origin;
            this.legTo = origin;
        }

        public double progress(long now) {
            long span = arriveTick - departTick;
            return span <= 0 ? 1.0D : Math.max(0.0D, Math.min(1.0D, (double) (now - departTick) / span));
        }

        /**
         * Interpolates each axis linearly between legFrom and legTo and rounds to the nearest
         * block. For example, legFrom x=0, legTo x=100 and progress 0.75 give x=75. Both leg ends
         * must be non-null.
         */
        public BlockPos at(long now) {
            double p = progress(now);
            return new BlockPos(
                    (int) Math.round(legFrom.m_123341_() + (legTo.m_123341_() - legFrom.m_123341_()) * p),
                    (int) Math.round(legFrom.m_123342_() + (legTo.m_123342_() - legFrom.m_123342_()) * p),
                    (int) Math.round(legFrom.m_123343_() + (legTo.m_123343_() - legFrom.m_123343_()) * p));
        }
    }

    public final List<Army> armies = new ArrayList<>();

    public static FieldArmyData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(FieldArmyData::load, FieldArmyData::new, DATA_NAME);
    }

    public static FieldArmyData load(CompoundTag root) {
        FieldArmyData data = new FieldArmyData();
        // 10 = compound tags
        ListTag list = root.m_128437_("Armies", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            String faction = t.m_128461_("Faction");
            // Entries without a faction are skipped entirely, along with their reinforcements.
            if (faction.isEmpty()) continue;
            Army a = new Army(t.m_128403_("Id") ? t.m_128342_("Id") : UUID.randomUUID(), faction,
                    BlockPos.m_122022_(t.m_128454_("Origin")));
            int state = t.m_128451_("State");
            // Any ordinal outside 0 through 6, the range of the seven State constants, loads as
            // RETURNING.
            a.state = state >= 0 && state < State.values().length ? State.values()[state] : State.RETURNING;
            a.targetFactionId = t.m_128461_("TargetFaction");
            // TargetCenter is optional. An absent key loads as null, matching save, which writes
            // it only when it is non-null.
            a.targetCenter = t.m_128441_("TargetCenter") ? BlockPos.m_122022_(t.m_128454_("TargetCenter")) : null;
            a.legFrom = BlockPos.m_122022_(t.m_128454_("LegFrom"));
            a.legTo = BlockPos.m_122022_(t.m_128454_("LegTo"));
            a.departTick = t.m_128454_("Depart");
            a.arriveTick = t.m_128454_("Arrive");
            a.provisionProgress = t.m_128459_("ProvisionProgress");
            a.desiredTroops = t.m_128451_("DesiredTroops");
            a.incomingAnnounced = t.m_128471_("IncomingAnnounced");
            a.advanceAfterStaging = t.m_128471_("AdvanceAfterStaging");
            a.targetClaimId = t.m_128403_("TargetClaim") ? t.m_128342_("TargetClaim") : null;
            // The saved party is merged into the army's own party, because that field is final and
            // starts empty.
            a.party.absorb(MarchingParty.load(t.m_128469_("Party")));
            ListTag rs = t.m_128437_("Reinforcements", 10);
            for (int j = 0; j < rs.size(); j++) {
                CompoundTag q = rs.m_128728_(j);
                // A reinforcement with no stored Id is given a fresh random UUID.
                Reinforcement r = new Reinforcement(q.m_128403_("Id") ? q.m_128342_("Id") : UUID.randomUUID(),
                        BlockPos.m_122022_(q.m_128454_("From")), q.m_128454_("Depart"), q.m_128454_("Arrive"));
                r.provisionProgress = q.m_128459_("ProvisionProgress");
                // As with the army, the stored party is absorbed into the reinforcement's final,
                // initially empty party.
                r.party.absorb(MarchingParty.load(q.m_128469_("Party")));
                a.reinforcements.add(r);
            }
            data.armies.add(a);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        ListTag list = new ListTag();
        // Origin, legFrom, legTo and each reinforcement's from are packed unconditionally, so they
        // must be non-null when saving.
        for (Army a : armies) {
            CompoundTag t = new CompoundTag();
            t.m_128362_("Id", a.id);
            t.m_128359_("Faction", a.factionId);
            t.m_128356_("Origin", a.origin.m_121878_());
            t.m_128405_("State", a.state.ordinal());
            // A null target faction is written as an empty string, which load reads back as the
            // field's default value.
            t.m_128359_("TargetFaction", a.targetFactionId == null ? "" : a.targetFactionId);
            if (a.targetCenter != null) t.m_128356_("TargetCenter", a.targetCenter.m_121878_());
            t.m_128356_("LegFrom", a.legFrom.m_121878_());
            t.m_128356_("LegTo", a.legTo.m_121878_());
            t.m_128356_("Depart", a.departTick);
            t.m_128356_("Arrive", a.arriveTick);
            t.m_128347_("ProvisionProgress", a.provisionProgress);
            t.m_128405_("DesiredTroops", a.desiredTroops);
            t.m_128379_("IncomingAnnounced", a.incomingAnnounced);
            t.m_128379_("AdvanceAfterStaging", a.advanceAfterStaging);
            if (a.targetClaimId != null) t.m_128362_("TargetClaim", a.targetClaimId);
            t.m_128365_("Party", a.party.save());
            ListTag rs = new ListTag();
            for (Reinforcement r : a.reinforcements) {
                CompoundTag q = new CompoundTag();
                q.m_128362_("Id", r.id);
                q.m_128356_("From", r.from.m_121878_());
                q.m_128356_("Depart", r.departTick);
                q.m_128356_("Arrive", r.arriveTick);
                q.m_128347_("ProvisionProgress", r.provisionProgress);
                q.m_128365_("Party", r.party.save());
                rs.add(q);
            }
            t.m_128365_("Reinforcements", rs);
            list.add(t);
        }
        root.m_128365_("Armies", list);
        return root;
    }
}
