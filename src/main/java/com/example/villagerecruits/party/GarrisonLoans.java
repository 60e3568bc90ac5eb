package com.example.villagerecruits.party;

import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.economy.AbstractRecruit;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.TroopColumnManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;

/**
 * The operational layer over {@link AbstractRecruit#loanOwner()}: where
 * lent men are posted, and how they are handed back to their owner.
 *
 * <b>Whose are they:</b> {@link AbstractRecruit#loanOwner()}.
 * <b>Where are they:</b> the centre a host lists them under, via
 * {@link VillageFaction#getAbstractRecruits}. Custody is read straight
 * off that list rather than kept in a separate manifest.
 *
 * Recall removes the lent men from the host and sends them, released,
 * in a {@link TroopColumnManager} column to the owner's nearest centre.
 * When the owner has no centre to receive them, they are released in
 * place instead.
 */
public final class GarrisonLoans
{
    private GarrisonLoans() {}

    /** Lent men at {@code centre}; only those of {@code ownerId} unless it is null. */
    public static List<AbstractRecruit> at(VillageFaction host, BlockPos centre, String ownerId)
    {
        List<AbstractRecruit> out = new ArrayList<>();
        if (host == null || centre == null) return out;
        for (AbstractRecruit man : host.getAbstractRecruits(centre))
            if (man != null && man.isLoaned() && (ownerId == null || ownerId.equals(man.loanOwner())))
                out.add(man);
        return out;
    }

    /**
     * How many of {@code ownerId}'s men stand posted to any OTHER
     * faction, counted from the hosts' own lists.
     */
    public static int lentOut(String ownerId)
    {
        if (ownerId == null) return 0;
        int total = 0;
        for (VillageFaction host : VillageFactionManager.getAllFactions())
        {
            if (host == null || ownerId.equals(host.id)) continue;
            for (BlockPos centre : VillageFactionManager.getAllCentersOfFaction(host))
                total += at(host, centre, ownerId).size();
        }
        return total;
    }

    /** Per-lender counts of men posted at {@code host}. */
    public static Map<String, Integer> lendersTo(VillageFaction host)
    {
        Map<String, Integer> out = new LinkedHashMap<>();
        if (host == null) return out;
        for (BlockPos centre : VillageFactionManager.getAllCentersOfFaction(host))
            for (AbstractRecruit man : at(host, centre, null))
                out.merge(man.loanOwner(), 1, Integer::sum);
        return out;
    }

    /**
     * Calls {@code ownerId}'s lent men home from every other faction's
     * centres. Returns how many were sent off in columns.
     *
     * @param host if non-null, recall only from that host
     */
    public static int recall(ServerLevel level, String ownerId, String host)
    {
        if (level == null || ownerId == null) return 0;

        VillageFaction owner = VillageFactionManager.getFaction(ownerId);
        int moved = 0;

        for (VillageFaction f : new ArrayList<>(VillageFactionManager.getAllFactions()))
        {
            if (f == null || f.id == null || f.id.equals(ownerId)) continue;
            if (host != null && !host.equals(f.id)) continue;
            moved += pullFrom(level, f, owner, ownerId);
        }

        // Also recall the owner's troop columns (only those bound for host, if given).
        TroopColumnManager.recall(level, ownerId, host);
        return moved;
    }

    private static int pullFrom(ServerLevel level, VillageFaction host, VillageFaction owner,
                                 String ownerId)
    {
        int moved = 0;
        for (BlockPos centre : new ArrayList<>(VillageFactionManager.getAllCentersOfFaction(host)))
        {
            List<AbstractRecruit> lent = at(host, centre, ownerId);
            if (lent.isEmpty()) continue;

            BlockPos home = owner == null ? null : nearestCentreOf(owner, centre);
            if (home == null)
            {
                // Nowhere to send them (owner gone, or holds no centre):
                // release them in place.
                for (AbstractRecruit man : lent)
                {
                    host.removeAbstractRecruit(centre, man);
                    host.addAbstractRecruit(centre, man.released());
                }
                VillageFactionSaveData.get(level).m_77762_();
                continue;
            }

            List<AbstractRecruit> going = new ArrayList<>();
            for (AbstractRecruit man : lent)
            {
                host.removeAbstractRecruit(centre, man);
                going.add(man.released());
            }
            VillageFactionSaveData.get(level).m_77762_();

            // Lent men standing in the world near the centre go too.
            pickUpBodies(level, centre, ownerId, going);
            TroopColumnManager.sendExisting(
                    level, owner, centre, home, going, ownerId);
            moved += going.size();
        }
        return moved;
    }

    /**
     * Captures every live recruit near {@code centre} tagged as lent by
     * {@code ownerId}, adds him released to {@code into} and removes his
     * body. Does nothing while the centre is not loaded.
     */
    private static void pickUpBodies(ServerLevel level, BlockPos centre, String ownerId,
                                      List<AbstractRecruit> into)
    {
        if (!level.m_143340_(centre)) return;
        double r = 48.0;
        try
        {
            for (var body : level.m_6443_(
                    AbstractRecruitEntity.class,
                    new AABB(centre).m_82400_(r),
                    e -> e != null && e.m_6084_() && ownerId.equals(
                            e.getPersistentData().m_128461_("VR_LoanOwner"))))
            {
                into.add(AbstractRecruit.capture(body).released());
                body.m_146870_();
            }
        }
        catch (RuntimeException ignored) {}
    }

    private static BlockPos nearestCentreOf(VillageFaction f, BlockPos near)
    {
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (BlockPos centre : VillageFactionManager.getAllCentersOfFaction(f))
        {
            if (centre == null) continue;
            double d = centre.m_123331_(near);
            if (d < bestDist) { bestDist = d; best = centre; }
        }
        return best;
    }

    /* -------- triggers ----------------------------------------------- */

    /** An alliance ended: both sides bring their men home. */
    public static void onAllianceEnded(ServerLevel level, String a, String b)
    {
        if (level == null || a == null || b == null) return;
        recall(level, a, b);
        recall(level, b, a);
    }

    /** A host's centre was conquered: every lent man there is sent home
     *  to his owner's nearest centre, or released in place when the
     *  owner has none. */
    public static void onHostConquered(ServerLevel level, String oldOwnerId, BlockPos centre)
    {
        if (level == null || oldOwnerId == null || centre == null) return;
        VillageFaction host = VillageFactionManager.getFaction(oldOwnerId);
        if (host == null) return;

        for (AbstractRecruit man : at(host, centre, null))
        {
            VillageFaction owner = VillageFactionManager.getFaction(man.loanOwner());
            BlockPos home = owner == null ? null : nearestCentreOf(owner, centre);

            host.removeAbstractRecruit(centre, man);

            if (home == null)
            {
                // No centre of the owner to march to: the man stays put,
                // released.
                host.addAbstractRecruit(centre, man.released());
                continue;
            }

            TroopColumnManager.sendExisting(
                    level, owner, centre, home, List.of(man.released()), man.loanOwner());
        }
        VillageFactionSaveData.get(level).m_77762_();
    }
}
