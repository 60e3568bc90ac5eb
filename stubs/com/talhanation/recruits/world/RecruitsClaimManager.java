// Stand-in for the Recruits mod's com.talhanation.recruits.world.RecruitsClaimManager: keeps the claims by id and
// by chunk, the sieges under way (started where enemy recruits stand in a claim), saves into RecruitsClaimSaveData
// and hands the claims to the client side; written from its callers in this project.
package com.talhanation.recruits.world;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.talhanation.recruits.ClaimEvent;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.SiegeEvent;
import com.talhanation.recruits.client.ClientManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.common.MinecraftForge;

public class RecruitsClaimManager {
    private final Map<UUID, RecruitsClaim> claims = new LinkedHashMap<>();
    private final List<RecruitsClaim> activeSieges = new ArrayList<>();

    /** Reads the claims of the level's save data, linking each owner to the faction manager's faction. */
    public void load(ServerLevel level) {
        claims.clear();
        for (RecruitsClaim c : RecruitsClaimSaveData.get(level).getAllClaims()) {
            linkOwner(c);
            claims.put(c.getUUID(), c);
        }
    }

    public void save(ServerLevel level) {
        RecruitsClaimSaveData.get(level).setAllClaims(new ArrayList<>(claims.values()));
    }

    private static void linkOwner(RecruitsClaim c) {
        if (c.getOwnerFaction() == null || FactionEvents.recruitsFactionManager == null) return;
        RecruitsFaction f = FactionEvents.recruitsFactionManager.getFactionByStringID(c.getOwnerFactionStringID());
        if (f != null) c.setOwnerFaction(f);
    }

    public RecruitsClaim getClaim(UUID id) {
        return id == null ? null : claims.get(id);
    }

    public RecruitsClaim getClaim(ChunkPos chunk) {
        if (chunk == null) return null;
        for (RecruitsClaim c : claims.values()) if (c.containsChunk(chunk)) return c;
        return null;
    }

    public List<RecruitsClaim> getAllClaims() { return new ArrayList<>(claims.values()); }

    /** Adds or replaces the claim (posting ClaimEvent.Updated first, which may cancel it) and saves. */
    public void addOrUpdateClaim(ServerLevel level, RecruitsClaim claim) {
        if (claim == null) return;
        boolean isNew = !claims.containsKey(claim.getUUID());
        if (MinecraftForge.EVENT_BUS.post(new ClaimEvent.Updated(claim, level, isNew))) return;
        claim.isRemoved = false;
        claims.put(claim.getUUID(), claim);
        RecruitsClaimSaveData data = RecruitsClaimSaveData.get(level);
        List<RecruitsClaim> saved = data.getAllClaims();
        saved.removeIf(c -> c.getUUID().equals(claim.getUUID()));
        saved.add(claim);
        data.m_77762_();
        broadcastClaimUpdateToAll(level, claim);
    }

    public void removeClaim(ServerLevel level, RecruitsClaim claim) {
        if (claim == null || claims.remove(claim.getUUID()) == null) return;
        claim.isRemoved = true;
        activeSieges.remove(claim);
        RecruitsClaimSaveData data = RecruitsClaimSaveData.get(level);
        data.getAllClaims().removeIf(c -> c.getUUID().equals(claim.getUUID()));
        data.m_77762_();
        MinecraftForge.EVENT_BUS.post(new ClaimEvent.Removed(claim, level));
        broadcastClaimsToAll(level);
    }

    /** Starts a siege on the claim (posting SiegeEvent.Start, which may cancel it). */
    public void addActiveSiege(RecruitsClaim claim) {
        if (claim == null || activeSieges.contains(claim)) return;
        activeSieges.add(claim);
        claim.isUnderSiege = true;
    }

    public void startSiege(ServerLevel level, RecruitsClaim claim) {
        if (claim == null || MinecraftForge.EVENT_BUS.post(new SiegeEvent.Start(claim, level))) return;
        addActiveSiege(claim);
    }

    /** The siege check: a claim under siege whose health is gone falls to its attackers; a claim where recruits of
     *  a faction at war with its owner stand comes under siege (they join its attacking parties; one already marked
     *  under siege goes on as an active siege), which goes on while they stay and ends when none is left. */
    public void updateSieges(ServerLevel level) {
        for (RecruitsClaim claim : getAllClaims()) {
            if (claim.isUnderSiege && claim.getHealth() <= 0) {
                claim.setSiegeSuccess(level);
                continue;
            }
            List<RecruitsFaction> attackers = new ArrayList<>();
            for (Entity e : level.m_8583_()) {
                if (!(e instanceof AbstractRecruitEntity r) || !r.m_6084_() || r.m_5647_() == null
                        || !claim.containsChunk(new ChunkPos(r.m_20183_()))) continue;
                String team = r.m_5647_().m_5758_();
                RecruitsFaction f = FactionEvents.recruitsFactionManager.getFactionByStringID(team);
                if (f != null && !attackers.contains(f) && FactionEvents.recruitsDiplomacyManager.getRelation(
                        claim.getOwnerFactionStringID(), team) == RecruitsDiplomacyManager.DiplomacyStatus.ENEMY) attackers.add(f);
            }
            if (attackers.isEmpty()) {
                if (activeSieges.contains(claim)) endSiege(level, claim);
                continue;
            }
            for (RecruitsFaction f : attackers) claim.addParty(claim.attackingParties, f);
            if (activeSieges.contains(claim)) continue;
            if (claim.isUnderSiege) addActiveSiege(claim);
            else startSiege(level, claim);
        }
        tickSieges(level);
    }

    public void removeActiveSiege(RecruitsClaim claim) {
        if (claim == null) return;
        activeSieges.remove(claim);
        claim.isUnderSiege = false;
    }

    public List<RecruitsClaim> getActiveSieges() { return activeSieges; }

    /** One siege tick for every claim under siege: SiegeEvent.Tick, which listeners may cancel; a tick not cancelled
     *  costs the claim three health points (so a siege checked every 100 ticks takes a full claim in 3400 ticks). */
    public void tickSieges(ServerLevel level) {
        for (RecruitsClaim c : new ArrayList<>(activeSieges)) {
            if (!MinecraftForge.EVENT_BUS.post(new SiegeEvent.Tick(c, level))) c.setHealth(c.getHealth() - 3);
        }
    }

    public void endSiege(ServerLevel level, RecruitsClaim claim) {
        removeActiveSiege(claim);
        MinecraftForge.EVENT_BUS.post(new SiegeEvent.End(claim, level));
    }

    /** Hands every claim to the client side (in-process here). */
    public void broadcastClaimsToAll(ServerLevel level) {
        ClientManager.recruitsClaims = new ArrayList<>(claims.values());
    }

    public void broadcastClaimUpdateToAll(ServerLevel level, RecruitsClaim claim) {
        if (claim == null) return;
        List<RecruitsClaim> list = new ArrayList<>(ClientManager.recruitsClaims);
        list.removeIf(c -> c.getUUID().equals(claim.getUUID()));
        if (!claim.isRemoved) list.add(claim);
        ClientManager.recruitsClaims = list;
    }
}
