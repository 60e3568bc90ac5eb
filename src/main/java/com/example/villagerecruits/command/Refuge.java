package com.example.villagerecruits.command;

import com.example.villagerecruits.faction.VillageFaction;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Where a deserting village soldier goes: the nearest settlement that will
 * take him, chosen by allegiance and diplomacy, in this order:
 *   1. a settlement of his own (original) faction;
 *   2. a settlement of the faction he was lent to, unless it is at war with his own;
 *   3. a settlement of a faction allied with his own;
 *   4. a settlement of a faction neutral to his own.
 * Only settlements within the configured radius that have room count.
 */
public final class Refuge {

    private Refuge() {}

    /** Village tags shed when he deserts. */
    private static final String[] STRIPPED = {
            "VR_Commander", "VR_CmdIndex", "VR_VillageLeaderName", "VR_SanityFixed",
            "VR_Attacker", "VR_AttackCX", "VR_AttackCY", "VR_AttackCZ",
            "VR_Hunter", "VR_HunterScout", "VR_HuntCommander", "VR_HuntHome", "VR_HuntBorn",
            "VR_FieldCmd", "VR_Rotated", "VR_Panicked", "VR_Battle"};

    /**
     * Let a broken village soldier desert to a haven. Needs desertion enabled and
     * a haven to go to. A militiaman is demobilised at the haven; anyone else is
     * sent there in a troop column. On success he is taken off the rosters he left
     * and the body is discarded.
     */
    public static boolean desert(ServerLevel level, AbstractRecruitEntity body, String ownFactionId) {
        if (level == null || body == null || !body.m_6084_()) return false;
        if (!com.example.villagerecruits.config.VRConfig.COMMON.COMMAND_DESERTION_ENABLED.get())
            return false;
        if (!Morale.isVillageSoldier(body)) return false;            // support roles do not desert
        BlockPos from = body.m_20183_();

        // The loan owner, if any, is the faction he originally belongs to.
        String lender = body.getPersistentData().m_128461_("VR_LoanOwner");
        String originalFactionId = lender.isEmpty() ? ownFactionId : lender;
        String lentToFactionId  = lender.isEmpty() ? null   : ownFactionId;

        Haven haven = findHaven(level, originalFactionId, lentToFactionId, from);
        if (haven == null) return false;                        // nobody to take him

        // Kept so he can be restored if no column takes him.
        net.minecraft.nbt.CompoundTag before = body.getPersistentData().m_6426_();
        net.minecraft.world.scores.PlayerTeam oldTeam = level.m_6188_().m_83500_(body.m_6302_());
        // Shed the old village's tags before the new faction is set.
        for (String t : STRIPPED) body.getPersistentData().m_128473_(t);
        body.getPersistentData().m_128359_("VillageFactionID", haven.destination.id);
        try {
            level.m_6188_().m_83495_(body.m_6302_());   // leave the old team
        } catch (RuntimeException ignored) {}
        com.example.villagerecruits.economy.AbstractRecruit man =
                com.example.villagerecruits.economy.AbstractRecruit.capture(body).demobilised();
        // A militiaman is demobilised at the haven instead of walking there.
        if (man.isMilitia()
                && com.example.villagerecruits.battles.MilitiaManager
                        .demobilize(level, man, haven.destination, haven.center)) {
            removeFromRoster(ownFactionId, body.m_20148_());
            if (!java.util.Objects.equals(originalFactionId, ownFactionId))
                removeFromRoster(originalFactionId, body.m_20148_());
            com.example.villagerecruits.data.VillageFactionSaveData.get(level).m_77762_();
            leaveBattle(body);
            body.m_146870_();
            return true;
        }
        if (!send(level, haven, from, man)) {
            body.getPersistentData().m_128473_("VillageFactionID");
            body.getPersistentData().m_128391_(before);
            if (oldTeam != null) {
                try {
                    level.m_6188_().m_6546_(body.m_6302_(), oldTeam);
                } catch (RuntimeException ignored) {}
            }
            return false;
        }

        // Off the rosters he left.
        removeFromRoster(ownFactionId, body.m_20148_());
        if (!java.util.Objects.equals(originalFactionId, ownFactionId))
            removeFromRoster(originalFactionId, body.m_20148_());
        com.example.villagerecruits.data.VillageFactionSaveData.get(level).m_77762_();
        leaveBattle(body);
        body.m_146870_();
        return true;
    }

    /** A deserter leaves his battle as a man who ran (withdrawn), not as one who fell. */
    private static void leaveBattle(AbstractRecruitEntity body) {
        com.example.villagerecruits.battles.Battle fought =
                com.example.villagerecruits.battles.BattleData.battleOf(body.m_20148_());
        if (fought != null && fought.withdrawn.add(body.m_20148_())) com.example.villagerecruits.battles.BattleData.markDirty();
    }

    // How a haven receives him: back home, on loan from his original faction, or joining the host.
    public enum Disposition { HOME, LOAN, JOIN }
    /** A haven and how he should be received there (see {@link #findHaven}). */
    public record Haven(VillageFaction destination, BlockPos center, String originalFactionId, Disposition disposition) {}

    /**
     * Where does a deserter go? The nearest settlement of his original faction; failing
     * that, one of the faction he was lent to, unless it is at war with his original
     * faction; failing that, an allied faction's, then a neutral faction's. A host other
     * than his own takes him on loan while his original faction still has settlements,
     * otherwise he joins it; a neutral host always takes him as joining.
     */
    public static Haven findHaven(ServerLevel level, String originalFactionId, String lentToFactionId, BlockPos from) {
        if (level == null || from == null || originalFactionId == null) return null;
        int rad = com.example.villagerecruits.config.VRConfig.COMMON.COMMAND_REFUGE_SEARCH_RADIUS.get();
        long rad2 = (long) rad * rad;
        com.talhanation.recruits.world.RecruitsDiplomacyManager diplo =
                com.talhanation.recruits.FactionEvents.recruitsDiplomacyManager;

        // Tier 1: home, nearest.
        Haven own = nearest(level, originalFactionId, originalFactionId, Disposition.HOME, from, rad2);
        if (own != null) return own;
        // Tier 1b: the faction he was lent to, unless at war with his own.
        if (lentToFactionId != null && !lentToFactionId.equals(originalFactionId)
                && relation(diplo, originalFactionId, lentToFactionId)
                        != com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus.ENEMY) {
            boolean theirsStands = hasVillages(originalFactionId);
            Haven lent = nearest(level, lentToFactionId, originalFactionId,
                    theirsStands ? Disposition.LOAN : Disposition.JOIN, from, rad2);
            if (lent != null) return lent;
        }
        boolean theirsStands = hasVillages(originalFactionId);
        // Tier 2: an allied faction.
        Haven ally = nearestByRelation(level, originalFactionId, lentToFactionId,
                com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus.ALLY,
                theirsStands ? Disposition.LOAN : Disposition.JOIN, from, rad2, diplo);
        if (ally != null) return ally;
        // Tier 3: a neutral faction.
        return nearestByRelation(level, originalFactionId, lentToFactionId,
                com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus.NEUTRAL,
                Disposition.JOIN, from, rad2, diplo);
    }

    /** Nearest settlement with room among the factions with the wanted relation to
     *  the original faction, skipping the original faction and the excluded one. */
    private static Haven nearestByRelation(ServerLevel level, String originalFactionId, String excludedFactionId,
            com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus wanted, Disposition disposition,
            BlockPos from, long rad2, com.talhanation.recruits.world.RecruitsDiplomacyManager diplo) {
        Haven best = null; double bd = Double.MAX_VALUE;
        for (VillageFaction f : com.example.villagerecruits.faction.VillageFactionManager.getAllFactions()) {
            if (f == null || f.id == null) continue;
            if (f.id.equals(originalFactionId) || f.id.equals(excludedFactionId)) continue;
            if (relation(diplo, originalFactionId, f.id) != wanted) continue;
            for (BlockPos c : com.example.villagerecruits.faction.VillageFactionManager.getAllCentersOfFaction(f)) {
                if (c == null) continue;
                double d = c.m_123331_(from);
                if (d > rad2 || d >= bd) continue;
                if (!hasRoom(level, f, c)) continue;
                best = new Haven(f, c, originalFactionId, disposition); bd = d;
            }
        }
        return best;
    }

    /** Nearest settlement of {@code factionId} within range that has room, or null. */
    private static Haven nearest(ServerLevel level, String factionId, String originalFactionId,
            Disposition disposition, BlockPos from, long radiusSq) {
        VillageFaction f = com.example.villagerecruits.faction.VillageFactionManager.getFaction(factionId);
        if (f == null) return null;
        Collection<BlockPos> centers = com.example.villagerecruits.faction.VillageFactionManager.getAllCentersOfFaction(f);
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (BlockPos c : centers) {
            if (c == null) continue;
            double d = c.m_123331_(from);
            if (d > radiusSq || d >= bestDist) continue;
                if (!hasRoom(level, f, c)) continue;
            best = c; bestDist = d;
        }
        return best == null ? null : new Haven(f, best, originalFactionId, disposition);
    }

    /** Diplomacy between two factions, defaulting to NEUTRAL on any null or failure. */
    private static com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus
            relation(com.talhanation.recruits.world.RecruitsDiplomacyManager diplo, String a, String b) {
        if (diplo == null || a == null || b == null)
            return com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus.NEUTRAL;
        try { return diplo.getRelation(a, b); }
        catch (RuntimeException ignored) { return com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus.NEUTRAL; }
    }

    /** Does this faction hold ANY settlement at all? */
    private static boolean hasVillages(String factionId) {
        VillageFaction f = com.example.villagerecruits.faction.VillageFactionManager.getFaction(factionId);
        return f != null && !com.example.villagerecruits.faction.VillageFactionManager
                .getAllCentersOfFaction(f).isEmpty();
    }

    /**
     * Send him to the haven in a troop column. On a loan he is filed as lent by his
     * original faction, whose column carries him; if that faction no longer exists,
     * or on any other disposition, he is released to the host. True if the column
     * took him.
     */
    public static boolean send(ServerLevel level, Haven haven, BlockPos from,
                               com.example.villagerecruits.economy.AbstractRecruit man) {
        if (level == null||haven==null||from==null||man==null) return false;
        String hostId = haven.destination.id;
        VillageFaction columnOwner;
        com.example.villagerecruits.economy.AbstractRecruit filed;
        if (haven.disposition == Disposition.LOAN) {
            VillageFaction owner =
                com.example.villagerecruits.faction.VillageFactionManager.getFaction(haven.originalFactionId);
            if (owner == null) {
            // Lender no longer exists: he is released to the host.
            columnOwner = haven.destination;
            filed=man.released();
            } else {
             columnOwner = owner;
            filed=man.lentBy(haven.originalFactionId);
            }
        } else if (haven.disposition == Disposition.HOME) {
            columnOwner = haven.destination;
            filed=man.released();
        } else {
            columnOwner = haven.destination;
            filed=man.released();
        }
        return com.example.villagerecruits.npcgroups.TroopColumnManager.sendExisting(
            level,columnOwner,from,haven.center,List.of(filed),hostId)>0;
    }
    /** Strip a soldier from a faction's recruits list if it is tracked there. */
    private static void removeFromRoster(String factionId, UUID id) {
        VillageFaction f = com.example.villagerecruits.faction.VillageFactionManager.getFaction(factionId);
        if (f != null && f.recruits.remove(id))
            ;
    }

    /**
     * Is there room for him at this settlement: fewer than 64 recruits on its books
     * and a live head count there under its effective population cap? Any failure
     * counts as no room.
     */
    private static boolean hasRoom(ServerLevel level, VillageFaction f, BlockPos center) {
        try {
            if (f.getAbstractRecruits(center).size() >= 64) return false;
            int head=com.example.villagerecruits.network.VRQueries
                .countRecruitsAtCenter(level, f.id, center);
        int cap = com.example.villagerecruits.economy
                .PopulationCap.effectiveCap(f, center);
        return head < cap;
        } catch (RuntimeException e) { return false; }
    }
}
