package com.example.villagerecruits.expansion;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageExpansionData;
import com.example.villagerecruits.economy.AbstractRecruit;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.party.PartyMuster;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;

/**
 * Raising, materialising and striking the {@link VillageExpansionData.Pending}
 * expansion settler party.
 *
 * <p>The party is held as {@link AbstractRecruit} records while no player is
 * near. When a player comes within the configured
 * {@code EXPANSION_SETTLER_REVEAL_RADIUS} of the target the party
 * <b>materialises</b> into live settler entities that hold their position
 * there. When players move off, the party <b>dematerialises</b> back into
 * records. With abstraction off the live settlers are spawned straight away
 * and never put away.
 */
public final class SettlerParty {

    private static final String SETTLER = "VR_Settler";
    private static final String TX = "VR_SettlerTX";
    private static final String TY = "VR_SettlerTY";
    private static final String TZ = "VR_SettlerTZ";

    private SettlerParty() {}

    // --- Raising / sparing ----------------------------------------------------------

    /** Raise up to {@code count} abstract settlers from the home squad. */
    public static List<AbstractRecruit> raise(ServerLevel level, VillageFaction faction,
                                              BlockPos origin, int count) {
        return PartyMuster.raise(level, faction, origin, count,
                VRConfig.COMMON.EXPANSION_SETTLER_GARRISON_KEEP.get(), true);
    }

    /** How many men a home squad can spare. */
    public static int spareMen(ServerLevel level, VillageFaction faction, BlockPos origin) {
        return PartyMuster.spareMen(level, faction, origin,
                VRConfig.COMMON.EXPANSION_SETTLER_GARRISON_KEEP.get(), true);
    }

    /** Disband a party - return the settlers to the home squad. */
    public static void disband(ServerLevel level, VillageFaction faction, BlockPos origin,
                               List<AbstractRecruit> party) {
        PartyMuster.disband(level, faction, origin, party);
    }

    /** Add settlers (captured records) to a marching party. */
    public static void board(VillageExpansionData.Pending p, List<AbstractRecruit> party) {
        if (p == null || party == null) return;
        p.party.addAll(party);
        p.raised += party.size();
    }

    // --- Abstraction ----------------------------------------------------------------

    /**
     * Materialises the party into live settlers when players come close,
     * dematerialises it when they leave. With abstraction off, materialises
     * straight away. Returns true if any transition happened.
     */
    public static boolean tick(ServerLevel level, VillageExpansionData.Pending p) {
        if (!VRConfig.COMMON.EXPANSION_ABSTRACT_SETTLERS.get()) {
            return materialise(level, p);
        }
        double reveal = VRConfig.COMMON.EXPANSION_SETTLER_REVEAL_RADIUS.get();
        double hide = reveal * 1.5; // hysteresis so the party doesn't flicker

        double nearest = nearestPlayerDistSq(level, p.target);
        if (nearest <= reveal * reveal) return materialise(level, p);
        if (nearest > hide * hide) return dematerialise(level, p);
        return false;
    }

    private static boolean materialise(ServerLevel level, VillageExpansionData.Pending p) {
        if (p.party.isEmpty()) return false;
        if (!level.m_143340_(p.target)) return false;
        boolean moved = false;
        Iterator<AbstractRecruit> it = p.party.iterator();
        while (it.hasNext()) {
            AbstractRecruit man = it.next();
            AbstractRecruitEntity body = man.materializeAndGet(level, p.target, fresh -> mark(level, fresh, p));
            if (body == null) continue; // keep the record, try next time
            it.remove();
            body.setHoldPos(new Vec3(body.m_20185_(), body.m_20186_(), body.m_20189_()));
            body.setShouldHoldPos(true); // hold the spawn position
            p.settlers.add(body.m_20148_());
            moved = true;
        }
        return moved;
    }

    private static boolean dematerialise(ServerLevel level, VillageExpansionData.Pending p) {
        if (p.settlers.isEmpty()) return false;
        Iterator<UUID> it = p.settlers.iterator();
        List<AbstractRecruit> captured = new ArrayList<>();
        while (it.hasNext()) {
            UUID id = it.next();
            Entity e = level.m_8791_(id);
            if (e instanceof AbstractRecruitEntity body && body.m_21224_() == false) {
                captured.add(AbstractRecruit.capture(body));
                body.m_146870_(); // discard silently
                it.remove();
            }
        }
        p.party.addAll(captured);
        return !captured.isEmpty();
    }

    private static void mark(ServerLevel level, AbstractRecruitEntity body, VillageExpansionData.Pending p) {
        CompoundTag data = body.getPersistentData();
        data.m_128379_(SETTLER, true);
        data.m_128405_(TX, p.target.m_123341_());
        data.m_128405_(TY, p.target.m_123342_());
        data.m_128405_(TZ, p.target.m_123343_());

        // Join the claiming faction's team, if it has one.
        PlayerTeam team = level.m_6188_().m_83489_(p.factionID);
        if (team != null) level.m_6188_().m_6546_(body.m_6302_(), team);
    }

    /** Total settlers still part of the expedition, materialised or not. */
    public static int size(VillageExpansionData.Pending p) {
        return p.party.size() + p.settlers.size();
    }

    /** True while any part of the party is a body in the world. */
    public static boolean isMaterialised(VillageExpansionData.Pending p) {
        return !p.settlers.isEmpty();
    }

    /**
     * True once the expedition has been <b>wiped out</b> - every settler is dead and
     * none are banked. False while anyone is still banked or alive in the world.
     */
    public static boolean wipedOut(ServerLevel level, VillageExpansionData.Pending p) {
        if (p.raised <= 0) return false;        // not raised yet
        if (!p.party.isEmpty()) return false;   // someone still banked
        if (p.settlers.isEmpty()) return true;  // nobody, banked or material
        for (UUID id : p.settlers) {
            Entity e = level.m_8791_(id);
            if (e == null) return false;        // unloaded but not confirmed dead - give it time
            if (e instanceof AbstractRecruitEntity r && !r.m_21224_()) return false; // someone alive
        }
        return true;                            // every body dead, none banked
    }

    /**
     * Forget a single materialised settler.
     * Returns true if it was one of the expedition's men.
     */
    public static boolean strike(VillageExpansionData.Pending p, UUID id) {
        return p.settlers.remove(id);
    }

    /**
     * Hand the expedition's banked settlers to the faction as abstract recruits
     * at {@code centre}, then clear the banked party.
     */
    public static void handOver(ServerLevel level, VillageExpansionData.Pending p,
                                VillageFaction faction, BlockPos centre) {
        for (AbstractRecruit man : p.party) {
            if (!faction.addAbstractRecruit(centre, man)) break; // faction refused one; stop adding
        }
        p.party.clear();
    }

    private static double nearestPlayerDistSq(ServerLevel level, BlockPos where) {
        double best = Double.MAX_VALUE;
        for (ServerPlayer pl : level.m_6907_()) {
            if (pl.m_5833_()) continue;
            best = Math.min(best, pl.m_20183_().m_123331_(where));
        }
        return best;
    }
}
