package com.example.villagerecruits.npcgroups;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.data.VillageCenterOwnershipData;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.data.VillageGroupSaveData;
import com.example.villagerecruits.economy.merchant.MerchantPricing;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.entities.ai.VillageDefendGoal;
import com.example.villagerecruits.faction.VillageCenterCluster;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.tanks.FactoryGuards;
import com.example.villagerecruits.util.OnCampaign;
import com.mojang.logging.LogUtils;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.RecruitEvents;
import com.talhanation.recruits.entities.AbstractLeaderEntity;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.VillagerNobleEntity;
import com.talhanation.workers.entities.AbstractWorkerEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Hub centrale per i gruppi logici di NPC (villaggi e gruppi di attacco).
 *
 * <p>Le modifiche all'insieme dei membri di un gruppo — aggiunta, rimozione,
 * pulizia, merge, trasferimenti, defezioni — passano da questa classe, che
 * applica anche i reset di stato e la consegna/rimozione dei goal da villaggio.
 */
public class VillageNPCGroupManager {

    private static final boolean DEBUG = false;
    private static void debug(ServerLevel level, String msg) {
        if (DEBUG) System.out.println(msg);
    }

    /** Bucketing del prune membri: al più una passata per gruppo ogni N tick. */
    private static final long PRUNE_PERIOD = 200; // ~10s
    private static final java.util.Map<String, Long> PRUNE_NEXT = new java.util.HashMap<>();

    /**
     * Tick di gioco in cui ogni membro è stato visto per la prima volta come
     * mancante dal mondo. Un membro viene rimosso dal gruppo solo dopo
     * {@link #MISSING_GIVEUP_TICKS} di assenza, non al primo miss.
     */
    private static final java.util.Map<java.util.UUID, Long> MISSING_SINCE =
            new ConcurrentHashMap<>();

    /** Tick di assenza continua prima che un membro mancante venga rimosso dal gruppo. */
    private static final long MISSING_GIVEUP_TICKS = 1200L; // 60s

    /** Intervallo in tick tra due scansioni dei membri fantasma. */
    public static final int GHOST_SWEEP_INTERVAL = 200; // ~10s

    public static class NPCGroup {
        public String groupID;
        public UUID leader = null;
        public final Set<UUID> members = new HashSet<>();
        public BlockPos patrolCenter = null;
        public LivingEntity sharedTarget = null;
        public boolean isAttackGroup = false;

        /** Membro del gruppo incaricato della ricerca del bersaglio. */
        public UUID targetFinder = null;

        /** Bersaglio dell'ultima ricerca. */
        public LivingEntity attackSharedTarget = null;

        // ── Stato del TargetFinder ──

        public boolean inCombat = false;
        public long lastTargetUpdate = 0L;
        public long lastMoveEnd = 0L;

        // Popolati solo per gruppi d'assalto (isAttackGroup=true).
        // I gruppi villaggio li lasciano null.
        /** Faction-ID dell'aggressore. Null se non è un gruppo d'assalto. */
        public String attackerFactionID = null;
        /** Faction-ID del difensore. Null se non è un gruppo d'assalto. */
        public String defenderFactionID = null;
    }


    /**
     * Indice UUID → id del gruppo, per dimensione. Ogni lettura è verificata
     * contro il roster del gruppo.
     */
    private static final Map<ResourceLocation, Map<UUID, String>> GROUP_OF_MEMBER = new HashMap<>();

    private static Map<String, NPCGroup> getGroups(ServerLevel level) {
        return VillageGroupSaveData.get(level).groups;
    }

    public static Map<String, NPCGroup> getAllGroups(ServerLevel level) {
        return getGroups(level);
    }

    public static void reset(ServerLevel level) {
        getGroups(level).clear();
        PRUNE_NEXT.clear();
        clearMemberIndex();
        resetMissingClocks();
        VillageGroupSaveData.get(level).m_77762_();
    }

    private static String makeGroupId(String factionID, BlockPos center) {
        return factionID + "_center_" + center.m_123341_() + "_" + center.m_123342_() + "_" + center.m_123343_();
    }

    /** Tutti i livelli del server. */
    public static java.util.List<ServerLevel> getAllServerLevels() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return Collections.emptyList();
        java.util.List<ServerLevel> levels = new java.util.ArrayList<>();
        server.m_129785_().forEach(levels::add); // iterable dei livelli
        return levels;
    }

    public static NPCGroup getOrCreate(ServerLevel level, String factionID, BlockPos center) {
        if (factionID == null || center == null) return null;
        Map<String, NPCGroup> groups = getGroups(level);
        VillageGroupSaveData data = VillageGroupSaveData.get(level);

        String groupID = makeGroupId(factionID, center);
        NPCGroup g = groups.get(groupID);
        if (g == null) {
            // A group for the same village may already exist under a nearby center:
            // reuse (and relocate) it instead of creating a duplicate squad.
            NPCGroup existing = findVillageGroupNear(level, factionID, center,
                    java.lang.Math.max(24.0, VillageCenterCluster.sameVillageRadius()));
            if (existing != null) {
                if (existing.patrolCenter != null
                        && VillageFaction.centerKey(existing.patrolCenter)
                        == VillageFaction.centerKey(center)
                        && !existing.patrolCenter.equals(center)) {
                    existing.patrolCenter = center;
                    data.m_77762_();
                }
                return existing;
            }
            g = new NPCGroup();
            g.groupID = groupID;
            g.patrolCenter = center;
            groups.put(groupID, g);
            data.m_77762_();
        } else if (g.patrolCenter == null
                || (VillageFaction.centerKey(g.patrolCenter) == VillageFaction.centerKey(center)
                && !g.patrolCenter.equals(center))) {
            // Centro mancante, oppure stesso villaggio con centro spostato: segue il
            // nuovo centro. Il centro di un villaggio diverso non viene adottato.
            g.patrolCenter = center;
            data.m_77762_();
        }
        return g;
    }

    public static NPCGroup getOrCreate(ServerLevel level, String factionID) {
        if (factionID == null) return null;
        BlockPos center = VillageClaimIntegration.getCenterFromClaim(level, factionID);
        if (center == null) return null;
        return getOrCreate(level, factionID, center);
    }

    public static NPCGroup getOrCreate(ServerLevel level, BlockPos center) {
        if (center == null) return null;
        String factionID = VillageClaimIntegration.getFactionIdAtClaimCenter(level, center);
        if (factionID == null) return null;
        return getOrCreate(level, factionID, center);
    }

    /**
     * Fonte di verità unica per "questo recruit è leader di un gruppo-villaggio".
     * Attraversa la mappa dei gruppi, niente cache: ogni consumatore legge lo
     * stesso stato.
     */
    public static boolean isVillageLeader(ServerLevel level, UUID uuid) {
        for (NPCGroup g : getGroups(level).values()) {
            if (uuid.equals(g.leader)) return true;
        }
        return false;
    }

    /**
     * Fonte di verità unica per "questo recruit è membro di un gruppo-villaggio".
     */
    public static boolean isMemberOfVillageGroup(ServerLevel level, UUID uuid) {
        for (NPCGroup g : getGroups(level).values()) {
            if (g.isAttackGroup) continue;
            if (g.members.contains(uuid)) return true;
        }
        return false;
    }

    /** Variante pubblica di {@link #isVillageLeader}. */
    public static boolean isLeaderOfAnyGroup(ServerLevel level, UUID uuid) {
        return isVillageLeader(level, uuid);
    }

    public static boolean isLeader(ServerLevel level, AbstractRecruitEntity recruit) {
        UUID id = recruit.m_20148_();
        for (NPCGroup group : getGroups(level).values()) {
            if (id.equals(group.leader)) return true;
        }
        return false;
    }

    /** Variante pubblica di {@link #findGroupByMember}. */
    public static NPCGroup findGroupByMemberPublic(ServerLevel level, String factionID, UUID uuid) {
        return findGroupByMember(level, factionID, uuid);
    }

    private static NPCGroup findGroupByMember(ServerLevel level, String factionID, UUID uuid) {
        String prefix = factionID + "_center_";
        for (NPCGroup g : getGroups(level).values()) {
            if (g.groupID == null || !g.groupID.startsWith(prefix)) continue;
            if (g.members.contains(uuid)) return g;
        }
        return null;
    }

    /**
     * Azzera gli ordini di movimento, guardia e protezione di un recruit e, a
     * richiesta, i suoi flag d'attacco.
     */
    private static void resetRecruitState(AbstractRecruitEntity recruit, boolean clearAttackFlags) {
        try {
            recruit.setShouldMovePos(false);
            recruit.reachedMovePos = false;
            recruit.clearHoldPos();
            recruit.setShouldHoldPos(false);
            recruit.setShouldFollow(false);
            recruit.setShouldRest(false);
            recruit.setShouldProtect(false);
            recruit.setProtectUUID(Optional.empty());
            if (clearAttackFlags) {
                recruit.getPersistentData().m_128473_("VR_InAttack");
                recruit.getPersistentData().m_128473_("VR_AttackMoveStart");
                recruit.getPersistentData().m_128473_("VR_AttackRetries");
                recruit.getPersistentData().m_128473_("VR_AttackCombatReady");
            }
            recruit.getPersistentData().m_128473_("VR_SanityFixed");
        } catch (Throwable ignored) {}
    }

    private static boolean isPlayerOwned(AbstractRecruitEntity recruit) {
        try { if (recruit.getIsOwned()) return true; } catch (Throwable ignored) {}
        try { if (recruit.getOwnerUUID() != null) return true; } catch (Throwable ignored) {}
        try { if (recruit.getGroupUUID().isPresent()) return true; } catch (Throwable ignored) {}
        try { if (recruit.getOwner() != null) return true; } catch (Throwable ignored) {}
        return false;
    }

    /** Nobili e lavoratori: recruit che non fanno parte delle squadre di difesa. */
    public static boolean isNonSoldierRecruit(Entity e) {
        return e instanceof VillagerNobleEntity || e instanceof AbstractWorkerEntity;
    }

    /**
     * Removes the synthetic owner from a recruit moved into a player faction's
     * garrison, so it does not stay tied to the fake owner.
     */
    public static boolean normalizeForPlayerGarrison(ServerLevel level,
                                                      String factionID,
                                                      AbstractRecruitEntity recruit) {
        if (level == null || factionID == null || recruit == null) return false;
        if (!VillageFactionManager.FAKE_OWNER.equals(recruit.getOwnerUUID())) return false;
        VillageFaction faction = VillageFactionManager.getFaction(factionID);
        if (!MerchantPricing.isPlayerFaction(faction)) {
            return false;
        }
        if (keepsSyntheticOwnership(recruit)) return false;

        try {
            if (recruit.getGroupUUID().isPresent()) {
                UUID oldGroup = recruit.getGroupUUID().get();
                RecruitEvents.recruitsGroupsManager.removeMember(
                        oldGroup, recruit.m_20148_(), level);
                recruit.setGroupUUID(null);
            }
        } catch (Throwable ignored) {}
        recruit.setOwnerUUID(Optional.empty());
        recruit.setIsOwned(false);
        recruit.getPersistentData().m_128473_("VR_SanityFixed");
        return true;
    }

    private static boolean keepsSyntheticOwnership(AbstractRecruitEntity recruit) {
        // Non-soldiers and commanders always keep their synthetic owner;
        // other recruits keep it only while tagged for a special role.
        if (isNonSoldierRecruit(recruit)) return true;
        if (VillageCommanderManager.isCommander(recruit)) return true;
        CompoundTag pd = recruit.getPersistentData();
        return pd.m_128471_("VR_Commander")
                || pd.m_128471_("VR_Convoy")
                || pd.m_128471_("VR_ConvoyRaider")
                || pd.m_128471_("VR_Scout")
                || pd.m_128471_("VR_Hunter")
                || pd.m_128471_("VR_TankCrew")
                || pd.m_128441_("VR_TankJob")
                || pd.m_128471_("vr_air_sortie")
                || pd.m_128471_("VR_Attacker")
                || pd.m_128471_("VR_Settler")
                || pd.m_128471_("VR_Column")
                || pd.m_128471_("VR_FieldArmy")
                || pd.m_128471_("VR_Battle");
    }

    /** Aggiunge un recruit a un gruppo-villaggio, risolvendo il centro difensivo. */
    public static void addMember(ServerLevel level, String factionID, BlockPos center, UUID uuid) {
        Entity e = level.m_8791_(uuid);
        // Un attaccante non entra mai in un gruppo-villaggio.
        if (e instanceof AbstractRecruitEntity attackerCandidate
                && attackerCandidate.getPersistentData().m_128471_("VR_Attacker")) return;
        // Nobili e lavoratori non fanno parte delle squadre di difesa.
        if (isNonSoldierRecruit(e)) return;
        // Un recruit posseduto da un player non entra in un gruppo-villaggio.
        if (e instanceof AbstractRecruitEntity ownedCandidate && isPlayerOwned(ownedCandidate)) return;
        if (center == null && e instanceof AbstractRecruitEntity recruit) {
            center = getCenterForRecruit(level, recruit);
        }
        if (center == null && e != null) {
            var faction = VillageFactionManager.getFaction(factionID);
            if (faction != null) {
                BlockPos nearest = VillageFactionManager.getNearestCenterOfFaction(level, faction, e.m_20183_());
                if (nearest != null) center = nearest;
            }
        }
        if (center == null) center = VillageClaimIntegration.getCenterFromClaim(level, factionID);
        if (center == null) return;

        NPCGroup g = getOrCreate(level, factionID, center);
        if (g == null) return;

        boolean newlyAdded = g.members.add(uuid);
        if (newlyAdded) {
            purgeFromOtherVillageGroups(level, g, uuid);
            if (e instanceof AbstractRecruitEntity recruit) {
                resetRecruitState(recruit, true);
            }
            // Registra il recruit nella fazione
            VillageFactionManager.ensureEnrolled(level, factionID, uuid);
        }

        ensureLeader(level, g);
        if (e instanceof AbstractRecruitEntity recruit && !recruit.getPersistentData().m_128471_("VR_Attacker")) {
            ensureGoals(level, recruit, factionID);
        }
        VillageGroupSaveData.get(level).m_77762_();
        debug(level, "addMember: added "+ uuid+ " to group "+ g.groupID);
    }

    /** Come {@link #removeMember(ServerLevel, String, BlockPos, UUID, boolean)} ma silenzioso. */
    public static void removeMember(ServerLevel level, String factionID, BlockPos center, UUID uuid) {
        removeMember(level, factionID, center, uuid, false);
    }

    public static boolean removeMember(ServerLevel level, String factionID, BlockPos center, UUID uuid, boolean verbose) {
        NPCGroup g;
        if (center != null) {
            String groupId = makeGroupId(factionID, center);
            g = getGroups(level).get(groupId);
            if (g == null) g = findVillageGroupNear(level, factionID, center, 0.0);
        } else {
            g = findGroupByMember(level, factionID, uuid);
        }
        if (g == null) {
            if (verbose) debug(level,"removeMember: no group found for faction "+ factionID+ " and uuid "+ uuid);
            return false;
        }

        boolean removed = g.members.remove(uuid);
        if (uuid.equals(g.leader)) g.leader = null;

        if (removed) {
            if (verbose) debug(level,"removeMember: removed "+ uuid+ " from "+ g.groupID);
        } else if (verbose) {
            debug(level,"removeMember: member "+ uuid+ " not found in group "+ g.groupID);
        }

        Entity e = level.m_8791_(uuid);
        if (e instanceof AbstractRecruitEntity recruit) {
            resetRecruitState(recruit, true);
            removeVillageGoals(recruit);
        }

        ensureLeader(level, g);
        try { VillageGroupSaveData.get(level).m_77762_(); } catch (Throwable ignored) {}
        return removed;
    }

    /**
     * Un recruit appartiene a UN SOLO gruppo-villaggio alla volta: lo toglie da
     * tutti gli altri gruppi-villaggio (i gruppi d'attacco restano intatti).
     */
    private static void purgeFromOtherVillageGroups(ServerLevel level,
                                                     NPCGroup keep,
                                                     UUID uuid) {
        boolean changed = false;
        for (NPCGroup other : getGroups(level).values()) {
            if (other == keep || other.isAttackGroup) continue;
            if (!other.members.remove(uuid)) continue;
            if (uuid.equals(other.leader)) {
                other.leader = null;
                ensureLeader(level, other);
            }
            changed = true;
        }
        if (changed) {
            try { VillageGroupSaveData.get(level).m_77762_(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Toglie dal gruppo-villaggio i membri il cui centro di fazione più vicino
     * dista più di 128 blocchi dal centro del gruppo. Al più una passata per
     * gruppo ogni {@link #PRUNE_PERIOD} tick, sfalsata per gruppo.
     */
    public static void pruneMislocatedMembers(ServerLevel level, NPCGroup group) {
        if (group == null || group.isAttackGroup || group.patrolCenter == null) return;
        long now = level.m_46467_();
        String key = group.groupID != null ? group.groupID : String.valueOf(group.patrolCenter.m_121878_());
        Long next = PRUNE_NEXT.get(key);
        if (next != null && now < next) return;
        PRUNE_NEXT.put(key, now + PRUNE_PERIOD + Math.floorMod(key.hashCode(), 40));
        BlockPos center = group.patrolCenter;
        List<UUID> mislocated = null;
        for (UUID id : group.members) {
            Entity e = level.m_8791_(id);
            if (e instanceof AbstractRecruitEntity r
                    && r.m_6084_() && !r.m_213877_()
                    && !r.getPersistentData().m_128471_("VR_Attacker")) {
                String fid = VillageFactionManager.getFactionOfRecruit(level, r);
                VillageFaction f = fid == null ? null : VillageFactionManager.getFaction(fid);
                BlockPos belong = f == null ? null
                        : VillageFactionManager.getNearestCenterOfFaction(level, f, r.m_20183_());
                if (belong == null) continue;
                double dx = belong.m_123341_() - center.m_123341_();
                double dz = belong.m_123343_() - center.m_123343_();
                if (dx * dx + dz * dz > 16384.0) { // oltre 128 blocchi
                    if (mislocated == null) mislocated = new ArrayList<>();
                    mislocated.add(id);
                }
            }
        }
        if (mislocated != null) {
            for (UUID id : mislocated) {
                group.members.remove(id);
                if (id.equals(group.leader)) group.leader = null;
            }
            ensureLeader(level, group);
            try { VillageGroupSaveData.get(level).m_77762_(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Sfoltisce i membri fantasma di tutti i gruppi (villaggio e attacco) il cui
     * centro di pattuglia è caricato.
     */
    public static void sweepGhostMembers(ServerLevel level) {
        for (NPCGroup group : getAllGroups(level).values()) {
            if (group == null) continue;
            if (group.patrolCenter == null || !level.m_143340_(group.patrolCenter)) continue;
            pruneAndCountMembers(level, group);
        }
    }

    /**
     * Vero se il gruppo ha almeno un membro vivo, caricato e non attaccante.
     */
    public static boolean hasPresentDefender(ServerLevel level, NPCGroup group) {
        if (group == null) return false;
        // Prima toglie i fantasmi dal registro.
        pruneAndCountMembers(level, group);
        for (UUID id : group.members) {
            Entity e = level.m_8791_(id);
            if (e instanceof AbstractRecruitEntity r
                    && r.m_6084_() && !r.m_213877_()
                    && !r.getPersistentData().m_128471_("VR_Attacker")) {
                return true;
            }
        }
        return false;
    }

    /** Orologi di assenza per UUID di membro. */
    public static void resetMissingClocks() {
        MISSING_SINCE.clear();
    }

    /**
     * Rimuove dal gruppo i membri morti, rimossi, attaccanti o non soldati. Un
     * membro non trovato nel mondo viene rimosso solo dopo
     * {@link #MISSING_GIVEUP_TICKS} di assenza con il centro del gruppo caricato.
     *
     * @return il numero di membri rimasti nel gruppo
     */
    public static int pruneAndCountMembers(ServerLevel level, NPCGroup group) {
        if (group == null) return 0;
        boolean changed = false;
        long now = level.m_46467_();
        java.util.Iterator<UUID> it = group.members.iterator();
        while (it.hasNext()) {
            UUID id = it.next();
            Entity e = level.m_8791_(id);
            if (e == null) {
                // Centro non caricato: l'assenza non conta.
                if (group.patrolCenter == null || !level.m_143340_(group.patrolCenter)) {
                    MISSING_SINCE.remove(id);
                    continue;
                }
                // Prima assenza: parte l'orologio, il membro resta.
                Long since = MISSING_SINCE.putIfAbsent(id, now);
                if (since == null) continue;
                long waited = since > now ? MISSING_GIVEUP_TICKS : now - since;
                if (waited < MISSING_GIVEUP_TICKS) continue;
                // Assente oltre il debounce: qui, e solo qui, il registro cede.
                MISSING_SINCE.remove(id);
                it.remove();
                if (id.equals(group.leader)) group.leader = null;
                changed = true;
                continue;
            }
            // Trovato: l'orologio si ferma.
            MISSING_SINCE.remove(id);
            boolean ghost = !(e instanceof AbstractRecruitEntity r)
                    || r.m_213877_()
                    || !r.m_6084_()
                    || r.getPersistentData().m_128471_("VR_Attacker")
                    || isNonSoldierRecruit(e);
            if (ghost) {
                it.remove();
                if (id.equals(group.leader)) group.leader = null;
                changed = true;
            }
        }
        if (changed) {
            ensureLeader(level, group);
            try { VillageGroupSaveData.get(level).m_77762_(); } catch (Throwable ignored) {}
        }
        return group.members.size();
    }

    public static void ensureLeader(ServerLevel level, NPCGroup group) {
        if (group.members.isEmpty()) {
            group.leader = null;
            return;
        }
        if (group.leader != null) {
            Entity e = level.m_8791_(group.leader);
            // Leader non caricato: resta leader.
            if (e == null) return;
            // Leader vivo: resta leader, e gli altri membri perdono lo status.
            if (e instanceof AbstractRecruitEntity r && !r.m_21224_()) {
                com.example.villagerecruits.npcgroups.LeaderEnhancementManager.ensureLeaderName(r);
                demoteGhostLeaders(level, group);
                return;
            }
            // Leader morto o non più recruit: se ne sceglie un altro.
        }
        // Sceglie il primo membro vivo idoneo (non elite, non attaccante, non
        // non-soldato, non guardia).
        for (UUID id : group.members) {
            Entity e = level.m_8791_(id);
            if (e instanceof AbstractRecruitEntity r && !r.m_21224_()
                    && !EliteRecruitManager.isElite(r)
                    && !r.getPersistentData().m_128471_("VR_Attacker")
                    && !isNonSoldierRecruit(r)
                    && !FactoryGuards.isGuard(r)) {
                boolean isNewLeader = (group.leader == null || !group.leader.equals(id));
                group.leader = id;
                if (isNewLeader) {
                    try {
                        com.example.villagerecruits.npcgroups.LeaderEnhancementManager.onLeaderPromoted(level, r);
                    } catch (Throwable ignored) {}
                }
                try {
                    r.getPersistentData().m_128473_("VR_SanityFixed");
                } catch (Throwable ignored) {}

                // Pulisci i leader fantasma rimasti nel gruppo appena ne promuovi uno vivo
                demoteGhostLeaders(level, group);

                VillageGroupSaveData.get(level).m_77762_();
                return;
            }
        }
        group.leader = null;
    }

    private static void demoteGhostLeaders(ServerLevel level, NPCGroup group) {
        for (UUID id : group.members) {
            if (id.equals(group.leader)) continue;
            Entity e = level.m_8791_(id);
            if (e instanceof AbstractRecruitEntity r) {
                try {
                    com.example.villagerecruits.npcgroups.LeaderEnhancementManager.demoteLeader(level, r);
                } catch (Throwable ignored) {}
            }
        }
    }

    /** Rimuove il gruppo-villaggio di una fazione su un centro. */
    public static void removeGroup(ServerLevel level, String factionID, BlockPos center) {
        if (factionID == null || center == null) return;
        Map<String, NPCGroup> groups = getGroups(level);
        groups.remove(makeGroupId(factionID, center));
        VillageGroupSaveData.get(level).m_77762_();
        debug(level,"removeGroup: removed group "+ makeGroupId(factionID, center));
    }

    /**
     * Trasferisce al nuovo proprietario i membri del gruppo del villaggio
     * conquistato; i recruit con un vero proprietario restano fuori.
     */
    public static void transferCenterGroup(ServerLevel level, String oldFactionID,
                                           String newFactionID, BlockPos conqueredCenter) {
        if (oldFactionID == null || newFactionID == null || conqueredCenter == null) return;
        if (oldFactionID.equals(newFactionID)) return;
        NPCGroup oldGroup = findVillageGroupNear(level, oldFactionID, conqueredCenter, 64.0);
        if (oldGroup == null) return;
        BlockPos center = oldGroup.patrolCenter != null ? oldGroup.patrolCenter : conqueredCenter;
        PlayerTeam newTeam = level.m_6188_().m_83489_(newFactionID);
        NPCGroup newGroup = getOrCreate(level, newFactionID, center);
        if (newGroup != null) {
            newGroup.sharedTarget = null;
            newGroup.attackSharedTarget = null;
            newGroup.targetFinder = null;
            newGroup.inCombat = false;
        }
        UUID transferredLeader = oldGroup.leader;
        for (UUID id : new ArrayList<>(oldGroup.members)) {
            oldGroup.members.remove(id);
            if (id.equals(oldGroup.leader)) oldGroup.leader = null;
            Entity e = level.m_8791_(id);
            if (e instanceof AbstractRecruitEntity owned
                    && FactionTargeting.realOwnerOf(owned) != null) continue;
            if (e instanceof AbstractRecruitEntity r) {
                if (newTeam != null) FactionEvents.addRecruitToTeam(r, newTeam, level);
                r.m_6710_(null);
                r.m_6703_(null);
                r.m_21335_(null);
                r.m_21573_().m_26573_();
                // Senza la nuova identità di fazione VillageDefendGoal lo
                // richiamerebbe verso il villaggio della fazione perdente.
                r.getPersistentData().m_128359_("VillageFactionID", newFactionID);
                normalizeForPlayerGarrison(level, newFactionID, r);
                resetRecruitState(r, true);
                removeVillageGoals(r);
                addMember(level, newFactionID, center, id);
            }
            if (newGroup != null) newGroup.members.add(id);
        }
        if (newGroup != null && transferredLeader != null && newGroup.members.contains(transferredLeader)) {
            // Il capo resta capo anche nel nuovo gruppo.
            newGroup.leader = transferredLeader;
        }
        getGroups(level).remove(oldGroup.groupID);
        VillageGroupSaveData.get(level).m_77762_();
        debug(level,"transferCenterGroup: " + oldFactionID + " → " + newFactionID + " @ " + center);
    }

    /**
     * Realigns the team and faction tag of a village-group member with the faction
     * of its group. Recruits with a real owner, a recruits group or away on
     * campaign are left alone.
     */
    public static void restoreTransferredMembership(ServerLevel level,
                                                    AbstractRecruitEntity recruit) {
        if (FactionTargeting.realOwnerOf(recruit) != null
                || recruit.getGroupUUID().isPresent()
                || OnCampaign.isAway(level, recruit)) return;
        for (NPCGroup group : getGroups(level).values()) {
            if (group.isAttackGroup || group.groupID == null
                    || !group.members.contains(recruit.m_20148_())) continue;
            int separator = group.groupID.lastIndexOf("_center_");
            if (separator < 1) continue;
            String factionId = group.groupID.substring(0, separator);
            PlayerTeam team = level.m_6188_().m_83489_(factionId);
            if (team == null || VillageFactionManager.getFaction(factionId) == null) continue;
            if (recruit.m_5647_() == team
                    && factionId.equals(recruit.getPersistentData().m_128461_("VillageFactionID"))) return;

            FactionEvents.addRecruitToTeam(recruit, team, level);
            recruit.getPersistentData().m_128359_("VillageFactionID", factionId);
            recruit.m_6710_(null);
            recruit.m_6703_(null);
            recruit.m_21335_(null);
            removeVillageGoals(recruit);
            recruit.getPersistentData().m_128473_("VR_SanityFixed");
            normalizeForPlayerGarrison(level, factionId, recruit);
            return;
        }
    }

    /**
     * Sposta gli NPC di un gruppo conquistato nel gruppo della nuova fazione
     * ribelle.
     *
     * <p>Per ogni membro: scambio di team Minecraft, nuova identità di fazione,
     * reset dello stato, rimozione dei goal da villaggio, {@link #addMember} al
     * gruppo ribelle e aggiornamento dei conteggi e dei registri delle due fazioni.
     *
     * @param sourceGroup  il gruppo-villaggio conquistato (da cui i membri vengono rimossi)
     * @param leaderId     UUID del difensore che si fa capo del gruppo ribelle
     * @param extraDefectors altri difensori che fuggono con lui
     */
    public static void defectMembers(ServerLevel level,
                                     String oldFactionID, String newFactionID,
                                     NPCGroup sourceGroup, UUID leaderId,
                                     java.util.List<UUID> extraDefectors,
                                     BlockPos stagingCenter) {
        if (level == null || oldFactionID == null || newFactionID == null
                || sourceGroup == null || stagingCenter == null) return;
        if (oldFactionID.equals(newFactionID)) return;

        PlayerTeam newTeam = level.m_6188_().m_83489_(newFactionID);

        // Tutti i difensori che fuggono: il capo + gli altri disertori.
        List<UUID> order = new ArrayList<>();
        if (leaderId != null) order.add(leaderId);
        if (extraDefectors != null)
            for (UUID id : extraDefectors)
                if (id != null && !id.equals(leaderId)) order.add(id);

        for (UUID id : order) {
            // Rimuovili dal gruppo sconfitto.
            sourceGroup.members.remove(id);
            if (id.equals(sourceGroup.leader)) sourceGroup.leader = null;

            Entity e = level.m_8791_(id);
            if (e instanceof AbstractRecruitEntity r) {
                // Cambia team subito: da ora risponde solo al nuovo ribelle.
                if (newTeam != null) level.m_6188_().m_6546_(r.m_6302_(), newTeam);
                r.getPersistentData().m_128359_("VillageFactionID", newFactionID);

                // Reset dello stato e dei goal da villaggio.
                resetRecruitState(r, true);
                removeVillageGoals(r);

                // Unisciti al nuovo gruppo ribelle.
                addMember(level, newFactionID, stagingCenter, id);

                // Aggiorna i conteggi NPC delle due fazioni.
                try {
                    FactionEvents.addNPCToData(level, oldFactionID, -1);
                    FactionEvents.addNPCToData(level, newFactionID, +1);
                } catch (Throwable ignored) {}
                // E l'appartenenza alla fazione segue il recruit.
                {
                    var oldF = VillageFactionManager.getFaction(oldFactionID);
                    if (oldF != null) oldF.recruits.remove(id);
                    var newF = VillageFactionManager.getOrCreate(newFactionID);
                    newF.recruits.add(id);
                }
            }
        }

        // Il capo difensore diventa leader nel nuovo gruppo ribelle.
        NPCGroup rebelGroup = findVillageGroupNear(level, newFactionID, stagingCenter, 24.0);
        if (rebelGroup != null && leaderId != null) {
            Entity le = level.m_8791_(leaderId);
            if (le instanceof AbstractRecruitEntity lr && !lr.m_21224_()
                    && !EliteRecruitManager.isElite(lr)
                    && rebelGroup.members.contains(leaderId)) {
                rebelGroup.leader = leaderId;
            }
        }

        // Se il gruppo sconfitto non ha più leader, riassegnalo.
        ensureLeader(level, sourceGroup);

        VillageGroupSaveData.get(level).m_77762_();
        VillageFactionSaveData.get(level).m_77762_();
        debug(level,"defectMembers: " + order.size() + " da " + oldFactionID + " → " + newFactionID);
    }

    public static void removeFromAllGroups(ServerLevel level, UUID uuid) {
        Map<String, NPCGroup> groups = getGroups(level);
        boolean changed = false;
        Iterator<Map.Entry<String, NPCGroup>> it = groups.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, NPCGroup> entry = it.next();
            NPCGroup g = entry.getValue();

            if (g.members.remove(uuid)) changed = true;

            if (uuid.equals(g.leader)) {
                g.leader = null;
                changed = true;
            }

            if (uuid.equals(g.targetFinder)) {
                g.targetFinder = null;
                changed = true;
            }

            // Scarta un sharedTarget morto o rimosso
            if (g.sharedTarget != null) {
                if (!g.sharedTarget.m_6084_() || g.sharedTarget.m_213877_()) {
                    g.sharedTarget = null;
                    changed = true;
                }
            }

            if (!g.isAttackGroup && g.leader == null && !g.members.isEmpty()) {
                ensureLeader(level, g);
                if (g.leader != null) changed = true;
            }

            if (g.members.isEmpty() && g.leader == null && g.targetFinder == null && !g.isAttackGroup) {
                it.remove();
                changed = true;
            }
        }
        if (changed) {
            try { VillageGroupSaveData.get(level).m_77762_(); } catch (Throwable ignored) {}
        }
    }

    private static boolean hasGoal(AbstractRecruitEntity recruit, Class<? extends Goal> goalClass) {
        for (WrappedGoal w : recruit.f_21345_.m_148105_()) {
            if (goalClass.isInstance(w.m_26015_())) return true;
        }
        return false;
    }

    public static boolean hasVillageGoals(AbstractRecruitEntity recruit) {
        return hasGoal(recruit, VillageDefendGoal.class);
    }

    // ── Consegna/rimozione goal di movimento del villaggio ──
    // Il roster in {@code NPCGroup.members} è l'unica fonte di appartenenza:
    // questi goal servono solo ai membri reali di un gruppo-villaggio.

    /**
     * Rimuove i 4 goal di movimento/target del villaggio da un recruit.
     */
    public static void removeVillageMovementGoals(AbstractRecruitEntity recruit) {
        List<Goal> toRemove = new ArrayList<>();
        for (WrappedGoal wg : recruit.f_21345_.m_148105_()) {
            Goal g = wg.m_26015_();
            if (g instanceof FollowTargetOrLeaderGoal
                    || g instanceof FollowLeaderGoal
                    || g instanceof PatrolVillageGoal
                    || g instanceof LeaderTargetForwarderGoal) {
                toRemove.add(g);
            }
        }
        for (Goal g : toRemove) recruit.f_21345_.m_25363_(g);
    }

    public static void removeVillageGoals(AbstractRecruitEntity recruit) {
        // Rimuove goalSelector
        Set<WrappedGoal> goals = recruit.f_21345_.m_148105_();
        List<Goal> toRemove = new ArrayList<>();
        for (WrappedGoal wg : goals) {
            Goal g = wg.m_26015_();
            if (g instanceof FollowTargetOrLeaderGoal ||
                g instanceof FollowLeaderGoal ||
                g instanceof PatrolVillageGoal ||
                g instanceof LeaderTargetForwarderGoal ||
                g instanceof VillageDefendGoal) {
                toRemove.add(g);
            }
        }
        for (Goal g : toRemove) recruit.f_21345_.m_25363_(g);

        // Rimuove targetSelector
        Set<WrappedGoal> targetGoals = recruit.f_21346_.m_148105_();
        List<Goal> targetToRemove = new ArrayList<>();
        for (WrappedGoal wg : targetGoals) {
            Goal g = wg.m_26015_();
            if (g instanceof FollowTargetOrLeaderGoal ||
                g instanceof FollowLeaderGoal ||
                g instanceof PatrolVillageGoal ||
                g instanceof LeaderTargetForwarderGoal ||
                g instanceof VillageDefendGoal) {
                targetToRemove.add(g);
            }
        }
        for (Goal g : targetToRemove) recruit.f_21346_.m_25363_(g);
    }

    /**
     * Assicura che i goal da villaggio del recruit corrispondano al suo stato
     * di membership. No-op per attaccanti, recruit in attacco, leader entity,
     * comandanti e {@link FactoryGuards}. Tagga {@code VR_SanityFixed} quando
     * il recruit ha il set di goal completo del suo ruolo.
     */
    public static void ensureGoals(ServerLevel level, AbstractRecruitEntity recruit, String factionID) {
        if (recruit.getPersistentData().m_128471_("VR_Attacker")) return;
        if (recruit.getPersistentData().m_128471_("VR_InAttack")) return;
        if (recruit instanceof AbstractLeaderEntity || recruit.getPersistentData().m_128471_("VR_Commander"))
            return;
        if (FactoryGuards.isGuard(recruit)) return;

        UUID id = recruit.m_20148_();

        // Cerca il gruppo della fazione che contiene il recruit, altrimenti lo
        // aggancia al centro della fazione più vicino
        NPCGroup group = findGroupByMember(level, factionID, id);
        if (group == null) {
            BlockPos center = getCenterForRecruit(level, recruit);
            if (center != null) {
                addMember(level, factionID, center, id);
                group = findGroupByMember(level, factionID, id);
            }
            if (group == null) {
                var faction = VillageFactionManager.getFaction(factionID);
                if (faction != null) {
                    BlockPos nearest = VillageFactionManager.getNearestCenterOfFaction(level, faction, recruit.m_20183_());
                    if (nearest != null) group = getOrCreate(level, factionID, nearest);
                }
                if (group == null) group = getOrCreate(level, factionID);
            }
        }
        if (group == null) return;

        // DefendGoal per tutti (difesa reattiva)
        if (!hasGoal(recruit, VillageDefendGoal.class))
            recruit.f_21345_.m_25352_(2, new VillageDefendGoal(recruit, factionID, 24.0));

        // Ruoli distinti: leader pattuglia, membro segue
        if (id.equals(group.leader)) {
            if (!hasGoal(recruit, PatrolVillageGoal.class))
                recruit.f_21345_.m_25352_(1, new PatrolVillageGoal(recruit, factionID));
            if (!hasGoal(recruit, LeaderTargetForwarderGoal.class))
                recruit.f_21345_.m_25352_(1, new LeaderTargetForwarderGoal(recruit, factionID));
            // Leader con DefendGoal — stato completo, taggato
            recruit.getPersistentData().m_128379_("VR_SanityFixed", true);
        } else if (group.members.contains(id)) {
            if (!hasGoal(recruit, FollowLeaderGoal.class))
                recruit.f_21345_.m_25352_(3, new FollowLeaderGoal(recruit, factionID));
            if (!hasGoal(recruit, FollowTargetOrLeaderGoal.class))
                recruit.f_21345_.m_25352_(2, new FollowTargetOrLeaderGoal(recruit, factionID));
            // Membro con DefendGoal — stato completo, taggato
            recruit.getPersistentData().m_128379_("VR_SanityFixed", true);
        }
        // Se non è membro: solo DefendGoal (già aggiunto sopra), non taggato
    }

    public static void mergeDuplicateVillageGroups(ServerLevel level) {
        if (level == null) return;
        if (VillageCenterCluster.sameVillageRadius() <= 0) return;
        Map<String, NPCGroup> groups = getGroups(level);
        if (groups.size() < 2) return;
        boolean changed = false;

        // Merge only groups that (a) belong to the same faction and (b) claim the
        // same village cluster. Distinct villages and distinct defenders stay intact.
        for (VillageFaction faction : VillageFactionManager.getAllFactions()) {
            if (faction == null || faction.id == null) continue;
            String prefix = faction.id + "_center_";
            java.util.Map<Long, java.util.List<NPCGroup>> byVillage = new java.util.HashMap<>();
            for (NPCGroup g : new java.util.ArrayList<>(groups.values())) {
                if (g == null || g.groupID == null || g.isAttackGroup) continue;
                if (!g.groupID.startsWith(prefix)) continue;
                if (g.patrolCenter == null) continue;
                BlockPos primary = VillageCenterCluster.primaryFor(faction, g.patrolCenter);
                if (primary == null) continue;
                byVillage.computeIfAbsent(
                        VillageFaction.centerKey(primary),
                        k -> new java.util.ArrayList<>()).add(g);
            }

            for (java.util.Map.Entry<Long, java.util.List<NPCGroup>> e : byVillage.entrySet()) {
                java.util.List<NPCGroup> list = e.getValue();
                if (list.size() < 2) continue;
                // Keep the group with a resident leader; otherwise the first found.
                NPCGroup keep = null;
                for (NPCGroup g : list) {
                    if (g.leader != null
                            && level.m_8791_(g.leader) instanceof AbstractRecruitEntity) {
                        keep = g;
                        break;
                    }
                }
                if (keep == null) keep = list.get(0);
                for (NPCGroup g : list) {
                    if (g == keep) continue;
                    if (g.leader != null) {
                        Entity le = level.m_8791_(g.leader);
                        // Leader non caricato: questo gruppo non viene unito.
                        if (le == null) continue;
                        if (le instanceof AbstractRecruitEntity lr) {
                            com.example.villagerecruits.npcgroups.LeaderEnhancementManager.demoteLeader(level, lr);
                        }
                        g.leader = null;
                    }
                    keep.members.addAll(g.members);
                    g.members.clear();
                    groups.remove(g.groupID);
                    changed = true;
                    LogUtils.getLogger()
                            .info("[VR] Merged duplicate village group {} into {} ({} members)",
                                    g.groupID, keep.groupID, keep.members.size());
                }
            }
        }

        if (changed) {
            VillageGroupSaveData.get(level).m_77762_();
            // I membri riassorbiti cambiano gruppo: la cache di lookup va scartata
            // altrimenti getGroupForRecruit continuerebbe a rispondere col gruppo
            // vecchio e buttato.
            clearMemberIndex();
        }
    }


    /**
     * Trova il gruppo-villaggio della fazione più vicino entro {@code radius} dal
     * centro dato (distanza orizzontale). Serve a riusare la squadra già esistente
     * invece di creare un gruppo duplicato.
     */
    public static NPCGroup findVillageGroupNear(ServerLevel level, String factionID,
                                                BlockPos center, double radius) {
        if (factionID == null || center == null) return null;
        String prefix = factionID + "_center_";
        double bestSq = radius * radius;
        NPCGroup best = null;
        for (NPCGroup g : getGroups(level).values()) {
            if (g.groupID == null || !g.groupID.startsWith(prefix)) continue;
            if (g.isAttackGroup) continue;
            if (g.patrolCenter == null) continue;
            double dx = g.patrolCenter.m_123341_() - center.m_123341_();
            double dz = g.patrolCenter.m_123343_() - center.m_123343_();
            double d = dx * dx + dz * dz;
            if (d <= bestSq) { bestSq = d; best = g; }
        }
        return best;
    }

    /**
     * Sposta sul centro esatto i gruppi-villaggio della fazione il cui
     * patrolCenter cade nello stesso chunk del villaggio.
     */
    public static void realignCenterGroup(ServerLevel level, String factionID,
                                          ChunkPos villageChunk, BlockPos exactCenter) {
        if (level == null || factionID == null || villageChunk == null || exactCenter == null) return;
        String prefix = factionID + "_center_";
        boolean changed = false;
        for (NPCGroup group : getGroups(level).values()) {
            if (group == null || group.isAttackGroup || group.groupID == null
                    || !group.groupID.startsWith(prefix) || group.patrolCenter == null) continue;
            if (group.patrolCenter.m_123341_() >> 4 != villageChunk.f_45578_
                    || group.patrolCenter.m_123343_() >> 4 != villageChunk.f_45579_
                    || group.patrolCenter.equals(exactCenter)) continue;
            group.patrolCenter = exactCenter;
            changed = true;
        }
        if (changed) VillageGroupSaveData.get(level).m_77762_();
    }

    private static java.util.Map<UUID, String> memberIndex(ServerLevel level) {
        return GROUP_OF_MEMBER.computeIfAbsent(
                level.m_46472_().m_135782_(), k -> new java.util.HashMap<>());
    }

    public static void clearMemberIndex() {
        GROUP_OF_MEMBER.clear();
    }

    /**
     * In quale gruppo è {@code uuid}: prova prima l'indice, e cade sulla
     * ricerca lineare (aggiornando l'indice) se l'indice non è più valido.
     */
    public static NPCGroup getGroupForRecruit(ServerLevel level, UUID uuid) {
        if (uuid == null) return null;
        java.util.Map<String, NPCGroup> groups = getAllGroups(level);
        java.util.Map<UUID, String> index = memberIndex(level);
        String remembered = index.get(uuid);
        if (remembered != null) {
            NPCGroup g = groups.get(remembered);
            if (g != null && g.members.contains(uuid)) return g;
            index.remove(uuid);
        }
        for (NPCGroup g : groups.values()) {
            if (g.members.contains(uuid)) {
                index.put(uuid, g.groupID);
                return g;
            }
        }
        return null;
    }

    /**
     * Centro posseduto dalla fazione del recruit più vicino alla sua posizione;
     * {@code null} se la fazione è ignota o non possiede centri.
     */
    public static BlockPos getCenterForRecruit(ServerLevel level, AbstractRecruitEntity recruit) {
        VillageCenterOwnershipData data = VillageCenterOwnershipData.get(level);
        String factionID = VillageFactionManager.getFactionOfRecruit(level, recruit);
        if (factionID == null) return null;

        BlockPos recruitPos = recruit.m_20183_();
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;

        for (var entry : data.getAll().entrySet()) {
            BlockPos center = entry.getKey();
            String ownerFaction = entry.getValue();

            if (!factionID.equals(ownerFaction)) continue;

            double dist = center.m_123331_(recruitPos); // distanza² in 3D
            if (dist < bestDist) {
                bestDist = dist;
                best = center;
            }
        }

        return best;
    }
}
