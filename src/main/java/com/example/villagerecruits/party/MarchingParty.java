package com.example.villagerecruits.party;

import com.example.villagerecruits.assessment.CombatStrength;
import com.example.villagerecruits.assessment.MusterRoll;
import com.example.villagerecruits.economy.AbstractRecruit;
import com.example.villagerecruits.world.PlayerSimulationRange;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * A body of troops on the march, held in two forms:
 *
 * <ul>
 *   <li><b>Paper</b> -- men in {@link #paper} exist only as records.</li>
 *   <li><b>Standing</b> -- {@link #standing} holds the UUIDs of men
 *       spawned as real entities.</li>
 * </ul>
 *
 * {@link #presenceTick} swaps men between the two, driven by
 * {@link PlayerSimulationRange}.
 *
 * @see PlayerSimulationRange
 */
public final class MarchingParty
{
    /** Men who exist only as records. */
    public final List<AbstractRecruit> paper = new ArrayList<>();

    /** UUIDs of men spawned as entities. */
    public final Set<UUID> standing = new HashSet<>();

    /**
     * Count of men ever raised into this party, so {@link #wipedOut} can
     * tell a party that never had men from one that lost them all.
     */
    public int raised = 0;

    /** Rations carried, in portions. */
    public int provisions = 0;

    /** Man-blocks marched and not yet paid for; one portion covers 128. */
    private double provisionWork = 0.0;

    private MarchingParty() {}

    public static MarchingParty empty() { return new MarchingParty(); }

    public void enlist(List<AbstractRecruit> men)
    {
        if (men == null || men.isEmpty()) return;
        paper.addAll(men);
        raised += men.size();
    }

    /** Folds another party's men, counters and provisions into this one.
     *  The other party is emptied in place, not discarded. */
    public void absorb(MarchingParty other)
    {
        if (other == null || other == this) return;
        paper.addAll(other.paper);
        standing.addAll(other.standing);
        raised += other.raised;
        provisions += other.provisions;
        provisionWork += other.provisionWork;
        other.paper.clear();
        other.standing.clear();
        other.raised = 0;
        other.provisions = 0;
        other.provisionWork = 0.0;
    }

    /** Adds a standing man by id, counting him as raised if he is new. */
    public void adopt(UUID id)
    {
        if (id == null) return;
        if (standing.add(id)) raised++;
    }

    public int size()
    {
        return paper.size() + standing.size();
    }

    public boolean isEmpty()
    {
        return size() == 0;
    }

    public boolean isMaterialised()
    {
        return !standing.isEmpty();
    }

    /**
     * Has every man this party was raised with died -- which is not the
     * same as being empty: a party that never raised anyone is not wiped
     * out.
     */
    public boolean wipedOut(ServerLevel level)
    {
        if (raised <= 0) return false;
        if (!paper.isEmpty()) return false;          // paper men are still alive
        if (standing.isEmpty()) return true;          // raised men, none left

        // An id the server cannot resolve may belong to an unloaded man,
        // so it counts as alive; only a live recruit body does otherwise.
        for (UUID id : standing)
        {
            Entity e = level.m_8791_(id);
            if (e == null) return false;
            if (e instanceof AbstractRecruitEntity r && !r.m_21224_()) return false;
        }
        return true;
    }

    /** Drops a standing man's id; returns whether it was present. */
    public boolean strike(UUID id)
    {
        return standing.remove(id);
    }

    /**
     * Replaces a standing man's entry with a paper counterpart.
     *
     * Returns {@code true} when the man had a matching standing entry.
     */
    public boolean recoverMissing(UUID id, AbstractRecruit replacement)
    {
        if (id == null || replacement == null) return false;
        if (!standing.remove(id)) return false;
        paper.add(replacement);
        return true;
    }

    /** Stocks the party with portions for the journey. */
    public void addProvisions(int amount)
    {
        provisions = Math.max(0, provisions + Math.max(0, amount));
    }

    /**
     * Charges a march of {@code blocks} against the party's portions, one
     * portion per 128 man-blocks. Work the party cannot pay for is
     * dropped. Returns whether any portions are left.
     */
    public boolean consumeAbstractDistance(double blocks)
    {
        if (blocks <= 0 || size() <= 0) return provisions > 0;
        provisionWork += blocks * size();
        int due = (int) Math.floor(provisionWork / 128.0);
        if (due <= 0) return provisions > 0;
        int paid = Math.min(provisions, due);
        provisions -= paid;
        provisionWork -= paid * 128.0;
        if (paid < due) provisionWork = 0.0;
        return provisions > 0;
    }

    /** Portions a trip of {@code blocks} costs from a party of this size,
     *  including work already marched and not yet paid for. */
    public int provisionsFor(double blocks)
    {
        if (blocks <= 0 || size() <= 0) return 0;
        return (int) Math.ceil((provisionWork + blocks * size()) / 128.0);
    }

    /** The strongest paper man, by the same strength measure the party
     *  strength uses. */
    public AbstractRecruit paperCommander()
    {
        AbstractRecruit best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (AbstractRecruit man : paper)
        {
            double s = MusterRoll.strengthOf(man);
            if (s > bestScore)
            {
                bestScore = s;
                best = man;
            }
        }
        return best;
    }

    /** The strongest live standing man right now; {@code null} when no
     *  loaded standing man can be read. */
    public AbstractRecruitEntity standingCommander(ServerLevel level)
    {
        AbstractRecruitEntity best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (UUID id : standing)
        {
            if (!(level.m_8791_(id) instanceof AbstractRecruitEntity r)) continue;
            if (r.m_21224_()) continue;
            double s = CombatStrength.of(r, false);
            if (s > bestScore) { bestScore = s; best = r; }
        }
        return best;
    }

    /** Total strength, counting standing men that cannot be read at the
     *  unloaded estimate. */
    public double strength(ServerLevel level)
    {
        double total = 0;
        for (AbstractRecruit man : paper) total += MusterRoll.strengthOf(man);
        for (UUID id : standing)
        {
            if (level.m_8791_(id) instanceof AbstractRecruitEntity r && !r.m_21224_())
                total += CombatStrength.of(r, false);
            else
                total += CombatStrength.unloaded();
        }
        return total;
    }

    /**
     * Materialises the party when {@code where} is in simulation range and
     * dematerialises it once it is outside the buffer ring. Returns
     * whether any men changed state.
     *
     * @param revealRadius currently unused
     */
    public boolean presenceTick(ServerLevel level, BlockPos where, double revealRadius,
                                Consumer<AbstractRecruitEntity> marker)
    {
        if (where == null) return false;
        if (PlayerSimulationRange.contains(level, where))
        {
            return materialise(level, where, marker);
        }
        // Dematerialise only once the area is firmly out of range -- a
        // buffer ring prevents flapping at the boundary.
        if (!PlayerSimulationRange.contains(level, where, 1))
        {
            return dematerialise(level);
        }
        return false;
    }

    /**
     * Spawns paper men at {@code where} and moves them to standing. The
     * hook {@code marker} is passed on to each spawn.
     */
    public boolean materialise(ServerLevel level, BlockPos where,
                               Consumer<AbstractRecruitEntity> marker)
    {
        if (paper.isEmpty()) return false;
        // Never spawn into unloaded chunks.
        if (!level.m_143340_(where)) return false;

        boolean moved = false;
        Iterator<AbstractRecruit> it = paper.iterator();
        while (it.hasNext())
        {
            AbstractRecruit man = it.next();
            // On the roll before he joins the level: the join's checks ask whether he marches with a live party.
            UUID[] joining = new UUID[1];
            AbstractRecruitEntity spawned = man.materializeAndGet(level, where, body ->
            {
                standing.add(joining[0] = body.m_20148_());
                if (marker != null) marker.accept(body);
            });
            if (spawned != null)
            {
                it.remove();
                standing.add(spawned.m_20148_());
                moved = true;
            }
            else if (joining[0] != null) standing.remove(joining[0]);
        }
        return moved;
    }

    /** Captures every live loaded standing man back onto paper and
     *  removes his body. */
    public boolean dematerialise(ServerLevel level)
    {
        if (standing.isEmpty()) return false;
        List<AbstractRecruit> captured = new ArrayList<>();
        Iterator<UUID> it = standing.iterator();
        while (it.hasNext())
        {
            UUID id = it.next();
            Entity e = level.m_8791_(id);
            if (e instanceof AbstractRecruitEntity body && !body.m_21224_())
            {
                captured.add(AbstractRecruit.capture(body));
                // Not kill(): the man is stowed, not dead.
                body.m_146870_();
                it.remove();
            }
        }
        paper.addAll(captured);
        return !captured.isEmpty();
    }

    /* -------- persistence ------------------------------------------- */

    public CompoundTag save()
    {
        CompoundTag t = new CompoundTag();
        t.m_128405_("Raised", raised);
        t.m_128405_("Provisions", provisions);
        t.m_128347_("ProvisionWork", provisionWork);

        if (!paper.isEmpty())
        {
            ListTag pl = new ListTag();
            for (AbstractRecruit man : paper) pl.add(man.save());
            t.m_128365_("Paper", pl);
        }
        ListTag sl = new ListTag();
        for (UUID id : standing) sl.add(NbtUtils.m_129226_(id));
        t.m_128365_("Standing", sl);
        return t;
    }

    public static MarchingParty load(CompoundTag t)
    {
        MarchingParty p = new MarchingParty();
        if (t == null) return p;

        // 10 = compound tags, 11 = int-array tags (UUIDs)
        ListTag pl = t.m_128437_("Paper", 10);
        for (int i = 0; i < pl.size(); i++)
        {
            AbstractRecruit man = AbstractRecruit.load(pl.m_128728_(i));
            if (man != null) p.paper.add(man);
        }
        ListTag sl = t.m_128437_("Standing", 11);
        for (int i = 0; i < sl.size(); i++)
            p.standing.add(NbtUtils.m_129233_(sl.get(i)));

        // A party saved without a Raised count falls back to its size.
        p.raised = t.m_128441_("Raised") ? t.m_128451_("Raised") : p.size();
        p.provisions = Math.max(0, t.m_128451_("Provisions"));
        p.provisionWork = Math.max(0.0, t.m_128459_("ProvisionWork"));
        return p;
    }
}
