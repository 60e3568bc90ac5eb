/*
 * Finds chunks that may hold a tower spawner and gets them loaded, then starts at most one
 * incremental tower placement at a time. Candidates come from three sources: persisted priority
 * sites, potential tower chunks within a radius of each player, and spawner positions handed in
 * through queueTickingNatural. Each server tick, tick first spends a shared load budget on
 * priority sites and then on player-radius sites, requesting unloaded chunks with a short-lived
 * ticket. It then scans loaded chunks in QUEUE for a spawner. tickPlacement advances the active
 * job within a block and time budget, and in BOOTSTRAP mode holds the finished tower's area
 * loaded. All state is static and shared, and reset clears it except the saved priority keys.
 */
package com.example.villagerecruits.world;

import com.example.villagerecruits.ModBlocks;
import com.example.villagerecruits.api.TowerAPI;
import com.example.villagerecruits.blocks.TowerSpawnerBlockEntity;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.expansion.VillageSiteSpacing;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Prepares dormant tower clusters around players without generating or placing them all at once.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class RemoteTowerActivation {
  /**
   * Probe tickets use distance 0. Their lifetime, in game ticks, also sets how long
   * REQUESTED_UNTIL blocks a chunk from being requested again.
   */
  private static final int PROBE_TICKET_DISTANCE = 0;
  private static final int PROBE_TICKET_LIFETIME = 200;
  /**
   * Cap on PROBED; once it is exceeded the oldest entry is evicted.
   */
  private static final int MAX_REMEMBERED_PROBES = 65536;
  /**
   * Shared cap for the discovery, priority and ticking-natural queues and for the persisted
   * priority key set.
   */
  private static final int MAX_DISCOVERY_QUEUE = 4096;
  /**
   * Tickets are ordered by the chunk's packed long position.
   */
  private static final TicketType<ChunkPos> TOWER_PROBE = TicketType.m_9465_(
      "village_recruits_tower_probe",
      Comparator.comparingLong(ChunkPos::m_45588_),
      PROBE_TICKET_LIFETIME);

  public enum Mode { OFF, STRUCTURE_ONLY, BOOTSTRAP }

  /**
   * Loaded candidate chunks waiting for a spawner scan in tick, kept in insertion order and capped
   * by REMOTE_TOWER_QUEUE_LIMIT.
   */
  private static final Set<ChunkPos> QUEUE = new LinkedHashSet<>();
  private static final Set<ChunkPos> DISCOVERY_QUEUE = new LinkedHashSet<>();
  private static final Set<ChunkPos> PRIORITY_DISCOVERY_QUEUE = new LinkedHashSet<>();
  /**
   * Maps each requested chunk to the game time its probe request expires; until then the chunk is
   * not requested again.
   */
  private static final Map<ChunkPos, Long> REQUESTED_UNTIL = new HashMap<>();
  /**
   * Chunks already scanned, so discovery skips them and priority keys for them are dropped.
   */
  private static final Set<ChunkPos> PROBED = new LinkedHashSet<>();

  /**
   * The single placement in progress; while it is set, tick starts no new activation and
   * tickPlacement only advances it.
   */
  private static TowerSpawnerBlockEntity.IncrementalPlacement activePlacement;
  private static boolean activeNeedsBootstrap;
  private static final Set<BlockPos> TICKING_NATURAL_QUEUE = new LinkedHashSet<>();

  private RemoteTowerActivation() {}

  /**
   * Gathers the default, global and per-biome structure ids into an ordered set, so each distinct
   * id is passed to m_230359_ only once when the server starts.
   */
  @SubscribeEvent
  public static void warmTowerTemplates(ServerStartedEvent event) {
    ServerLevel level = event.getServer().m_129783_();
    Set<ResourceLocation> ids = new LinkedHashSet<>();
    ids.add(TowerAPI.DEFAULT_STRUCTURE);
    for (TowerAPI.WeightedStructure entry : TowerAPI.GLOBAL_STRUCTURES) ids.add(entry.id);
    for (List<TowerAPI.WeightedStructure> entries : TowerAPI.BIOME_STRUCTURES.values()) {
      for (TowerAPI.WeightedStructure entry : entries) ids.add(entry.id);
    }
    for (ResourceLocation id : ids) level.m_215082_().m_230359_(id);
  }

  /**
   * Persisted priorityTowerChunks are not cleared here, so they return on the next discovery pass.
   */
  public static void reset() {
    QUEUE.clear();
    DISCOVERY_QUEUE.clear();
    PRIORITY_DISCOVERY_QUEUE.clear();
    REQUESTED_UNTIL.clear();
    PROBED.clear();
    activePlacement = null;
    activeNeedsBootstrap = false;
    TICKING_NATURAL_QUEUE.clear();
  }

  /**
   * Positions are kept as immutable copies, and a spawner that is already being placed is not
   * queued again. New positions are dropped once the queue holds MAX_DISCOVERY_QUEUE entries.
   */
  public static void queueTickingNatural(ServerLevel level, BlockPos pos, TowerSpawnerBlockEntity be) {
    if (level == null || pos == null || be == null) return;
    if (level.m_46472_() != Level.f_46428_) return;
    if (activePlacement != null && activePlacement.spawnerPos().equals(pos)) return;
    if (TICKING_NATURAL_QUEUE.size() >= MAX_DISCOVERY_QUEUE) {
      return;
    }
    TICKING_NATURAL_QUEUE.add(pos.m_7949_());
  }

  public static void queuePriorityTower(ServerLevel level, ChunkPos site) {
    if (level == null || site == null || level.m_46472_() != Level.f_46428_) return;
    VillageFactionSaveData data = VillageFactionSaveData.get(level);
    // Saved key format is "x,z"; for example, chunk (3,-7) gives "3,-7", which parseChunk reads
    // back.
    String key = site.f_45578_ + "," + site.f_45579_;
    if (data.generatedChunks.contains(key) || PROBED.contains(site)) return;
    // Once the cap is reached only keys already stored get through, and for those the add below is
    // a no-op.
    if (data.priorityTowerChunks.size() >= MAX_DISCOVERY_QUEUE && !data.priorityTowerChunks.contains(key)) return;
    if (data.priorityTowerChunks.add(key)) data.m_77762_();
    PRIORITY_DISCOVERY_QUEUE.add(site);
  }

  @SubscribeEvent
  public static void onChunkLoad(ChunkEvent.Load event) {
    // A chunk that has loaded no longer needs its pending request or discovery entry, so both are
    // dropped before the chunk goes to the scan queue.
    if (mode() == Mode.OFF || !naturalVillagesEnabled()) return;
    if (!(event.getLevel() instanceof ServerLevel level) || level.m_46472_() != Level.f_46428_) return;
    if (!(event.getChunk() instanceof LevelChunk chunk)) return;
    ChunkPos cp = chunk.m_7697_();
    if (!VillageSiteSpacing.isPotentialTowerChunk(level, cp.f_45578_, cp.f_45579_)) return;
    REQUESTED_UNTIL.remove(cp);
    DISCOVERY_QUEUE.remove(cp);
    if (QUEUE.size() >= VRConfig.COMMON.REMOTE_TOWER_QUEUE_LIMIT.get()) return;
    QUEUE.add(cp);
  }

  /**
   * When the mode is OFF or natural villages are disabled, every pending queue and request is
   * cleared rather than kept for later.
   */
  public static void tick(ServerLevel level) {
    Mode mode = mode();
    if (mode == Mode.OFF || !naturalVillagesEnabled()) {
      if (!QUEUE.isEmpty()) QUEUE.clear();
      if (!DISCOVERY_QUEUE.isEmpty()) DISCOVERY_QUEUE.clear();
      if (!PRIORITY_DISCOVERY_QUEUE.isEmpty()) PRIORITY_DISCOVERY_QUEUE.clear();
      REQUESTED_UNTIL.clear();
      return;
    }
    discoverAndRequest(level);
    if (activePlacement != null || QUEUE.isEmpty()) return;
    int budget = VRConfig.COMMON.REMOTE_TOWER_MAX_PER_TICK.get();
    Iterator<ChunkPos> it = QUEUE.iterator();
    // Each chunk that reaches activation, found spawner or not, costs one unit of budget. Missing
    // or spawnerless chunks cost none.
    while (budget > 0 && it.hasNext()) {
      ChunkPos cp = it.next();
      LevelChunk chunk = level.m_7726_().m_7131_(cp.f_45578_, cp.f_45579_);
      // The chunk was unloaded before its scan; it is dropped without being marked probed, so
      // later discovery may request it again.
      if (chunk == null) {
        it.remove();
        continue;
      }
      BlockPos spawner = findSpawner(chunk);
      if (spawner == null) {
        it.remove();
        rememberProbed(cp);
        releaseProbe(level, cp);
        completePriority(level, cp);
        continue;
      }
      // The throttle refusal leaves this chunk at the front of QUEUE, so it is retried first on a
      // later tick.
      if (mode == Mode.BOOTSTRAP
          && !OfflineActionThrottle.canStart(level, OfflineActionThrottle.Kind.WORLD, spawner)) {
        break;
      }
      it.remove();
      budget--;
      BlockEntity be = chunk.m_7702_(spawner);
      if (!(be instanceof TowerSpawnerBlockEntity spawnerBe)) {
        releaseProbe(level, cp);
        continue;
      }
      BlockPos center = TowerSpawnerBlockEntity.activateIncrementally(level, spawner, spawnerBe, job -> {
        activePlacement = job;
        activeNeedsBootstrap = mode == Mode.BOOTSTRAP;
      });
      rememberProbed(cp);
      releaseProbe(level, cp);
      completePriority(level, cp);
      // A non-null center ends the pass, so later chunks wait until the placement finishes.
      if (center != null) break;
    }
  }

  /**
   * When nothing is placing, a queued ticking-natural spawner is started first so its job can
   * advance in this same call.
   */
  public static void tickPlacement(ServerLevel level) {
    if (activePlacement == null) startTickingNatural(level);
    TowerSpawnerBlockEntity.IncrementalPlacement job = activePlacement;
    if (job == null) return;
    int blocks = VRConfig.COMMON.REMOTE_TOWER_PLACEMENT_BLOCKS_PER_TICK.get();
    // The config gives microseconds, turned into nanoseconds here; for example, 500 gives a
    // deadline of began + 500,000 ns. A value of 0 or less means no time limit.
    long budget = VRConfig.COMMON.REMOTE_TOWER_PLACEMENT_BUDGET_MICROS.get() * 1_000L;
    long began = System.nanoTime();
    boolean done = job.tick(blocks, budget > 0L ? began + budget : Long.MAX_VALUE);
    if (!done) return;
    activePlacement = null;
    boolean bootstrap = activeNeedsBootstrap;
    activeNeedsBootstrap = false;
    // Only bootstrap jobs hold the area loaded around the center for the configured ticks and are
    // recorded with the throttle.
    if (!bootstrap) return;
    BlockPos center = job.center();
    long bootstrapTicks = VRConfig.COMMON.REMOTE_TOWER_BOOTSTRAP_TICKS.get();
    VillageChunkLoader.hold(level, center, bootstrapTicks, "tower_bootstrap");
    OfflineActionThrottle.noteStarted(level, OfflineActionThrottle.Kind.WORLD, center);
  }

  private static void startTickingNatural(ServerLevel level) {
    Iterator<BlockPos> it = TICKING_NATURAL_QUEUE.iterator();
    while (it.hasNext()) {
      BlockPos pos = it.next();
      // Each entry is removed before it is checked, so a stale position that no longer holds a
      // spawner is discarded rather than retried.
      it.remove();
      BlockEntity raw = level.m_7702_(pos);
      if (!(raw instanceof TowerSpawnerBlockEntity spawner)) continue;
      BlockPos center = TowerSpawnerBlockEntity.activateIncrementally(level, pos, spawner,
          job -> {
            activePlacement = job;
            activeNeedsBootstrap = true;
          });
      if (center != null) break;
    }
  }

  private static void discoverAndRequest(ServerLevel level) {
    long now = level.m_46467_();
    // Drop expired requests first, so chunks whose ticket lapsed without loading can be requested
    // again below.
    REQUESTED_UNTIL.entrySet().removeIf(e -> e.getValue() <= now);
    VillageFactionSaveData towerData = VillageFactionSaveData.get(level);
    boolean towerDataChanged = false;
    // Iterates over a copy because stale keys are removed from the saved set inside the loop;
    // unparsable, already generated or already probed keys are pruned.
    for (String key : new LinkedHashSet<>(towerData.priorityTowerChunks)) {
      ChunkPos candidate = parseChunk(key);
      if (candidate == null || towerData.generatedChunks.contains(key) || PROBED.contains(candidate)) {
        towerData.priorityTowerChunks.remove(key);
        towerDataChanged = true;
        continue;
      }
      if (PRIORITY_DISCOVERY_QUEUE.size() < MAX_DISCOVERY_QUEUE) {
        PRIORITY_DISCOVERY_QUEUE.add(candidate);
      }
    }
    if (towerDataChanged) towerData.m_77762_();
    // One load budget per pass, spent on priority sites first; player-radius discovery only gets
    // what is left.
    int budget = VRConfig.COMMON.REMOTE_TOWER_DISCOVERY_LOADS_PER_PASS.get();
    Iterator<ChunkPos> priority = PRIORITY_DISCOVERY_QUEUE.iterator();
    while (budget > 0 && priority.hasNext()) {
      ChunkPos candidate = priority.next();
      if (REQUESTED_UNTIL.containsKey(candidate) || QUEUE.contains(candidate)) {
        priority.remove();
        continue;
      }
      // Y 64 is only a probe height for the world-border check on the chunk's middle block.
      BlockPos middle = new BlockPos(candidate.m_151390_(), 64, candidate.m_151393_());
      // Sites outside the border are dropped from both the queue and the saved set so they are
      // never tried again.
      if (!level.m_6857_().m_61937_(middle)) {
        priority.remove();
        completePriority(level, candidate);
        continue;
      }
      priority.remove();
      LevelChunk loaded = level.m_7726_().m_7131_(candidate.f_45578_, candidate.f_45579_);
      if (loaded != null) {
        if (QUEUE.size() < VRConfig.COMMON.REMOTE_TOWER_QUEUE_LIMIT.get()) QUEUE.add(candidate);
      } else {
        level.m_7726_().m_8387_(TOWER_PROBE, candidate, PROBE_TICKET_DISTANCE, candidate);
        REQUESTED_UNTIL.put(candidate, now + PROBE_TICKET_LIFETIME);
      }
      budget--;
    }
    int radius = VRConfig.COMMON.REMOTE_TOWER_DISCOVERY_RADIUS_CHUNKS.get();
    // The radius pass needs a positive radius and at least one player.
    if (radius <= 0 || level.m_6907_().isEmpty()) return;
    for (ServerPlayer player : level.m_6907_()) {
      ChunkPos playerChunk = player.m_146902_();
      for (ChunkPos candidate : VillageSiteSpacing.potentialTowerChunksInRadius(level,
          playerChunk.f_45578_, playerChunk.f_45579_, radius)) {
        if (PROBED.contains(candidate) || REQUESTED_UNTIL.containsKey(candidate)
            || QUEUE.contains(candidate) || DISCOVERY_QUEUE.contains(candidate)) continue;
        BlockPos middle = new BlockPos(candidate.m_151390_(), 64, candidate.m_151393_());
        if (!level.m_6857_().m_61937_(middle)) continue;
        // At the cap, this player's remaining candidates are skipped, though later players are
        // still checked.
        if (DISCOVERY_QUEUE.size() >= MAX_DISCOVERY_QUEUE) break;
        DISCOVERY_QUEUE.add(candidate);
      }
    }
    Iterator<ChunkPos> it = DISCOVERY_QUEUE.iterator();
    // The post-decrement checks the budget left over from the priority loop; if that loop spent it
    // all, nothing is taken here.
    while (budget-- > 0 && it.hasNext()) {
      ChunkPos candidate = it.next();
      it.remove();
      LevelChunk alreadyLoaded = level.m_7726_().m_7131_(candidate.f_45578_, candidate.f_45579_);
      if (alreadyLoaded != null) {
        if (QUEUE.size() < VRConfig.COMMON.REMOTE_TOWER_QUEUE_LIMIT.get()) QUEUE.add(candidate);
        continue;
      }
      level.m_7726_().m_8387_(TOWER_PROBE, candidate, PROBE_TICKET_DISTANCE, candidate);
      REQUESTED_UNTIL.put(candidate, now + PROBE_TICKET_LIFETIME);
    }
  }

  private static void rememberProbed(ChunkPos cp) {
    // Only a new insertion that pushes the size past the cap evicts anything, and only the single
    // oldest entry goes.
    if (!PROBED.add(cp) || PROBED.size() <= MAX_REMEMBERED_PROBES) return;
    Iterator<ChunkPos> oldest = PROBED.iterator();
    if (oldest.hasNext()) {
      oldest.next();
      oldest.remove();
    }
  }

  /**
   * Also clears the pending request, so the chunk does not count as requested until it expires.
   */
  private static void releaseProbe(ServerLevel level, ChunkPos cp) {
    level.m_7726_().m_8438_(TOWER_PROBE, cp, PROBE_TICKET_DISTANCE, cp);
    REQUESTED_UNTIL.remove(cp);
  }

  private static void completePriority(ServerLevel level, ChunkPos cp) {
    PRIORITY_DISCOVERY_QUEUE.remove(cp);
    VillageFactionSaveData data = VillageFactionSaveData.get(level);
    if (data.priorityTowerChunks.remove(cp.f_45578_ + "," + cp.f_45579_)) data.m_77762_();
  }

  private static ChunkPos parseChunk(String key) {
    if (key == null) return null;
    int comma = key.indexOf(',');
    // A comma first or last means a side is empty: ",5" and "5," both give null.
    if (comma <= 0 || comma >= key.length() - 1) return null;
    try {
      return new ChunkPos(Integer.parseInt(key.substring(0, comma)),
          Integer.parseInt(key.substring(comma + 1)));
    } catch (NumberFormatException ignored) {
      return null;
    }
  }

  /**
   * Sections that are empty or whose palette has no spawner block are skipped without a block
   * scan. Within a section the scan order is y, then x, then z, and the first match is returned.
   */
  private static BlockPos findSpawner(LevelChunk chunk) {
    BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
    int baseX = chunk.m_7697_().m_45604_();
    int baseZ = chunk.m_7697_().m_45605_();
    for (int secIdx = 0; secIdx < chunk.m_151559_(); secIdx++) {
      LevelChunkSection section = chunk.m_183278_(secIdx);
      if (section == null || section.m_188008_()) continue;
      if (!section.m_63002_(s -> s.m_60734_() == ModBlocks.TOWER_SPAWNER.get())) continue;
      // Shifting the section Y index by four gives the section's lowest block Y; for example,
      // index 4 gives 64.
      int secBottom = chunk.m_151568_(secIdx) << 4;
      for (int y = 0; y < 16; y++) {
        for (int x = 0; x < 16; x++) {
          for (int z = 0; z < 16; z++) {
            if (section.m_62982_(x, y, z).m_60734_() == ModBlocks.TOWER_SPAWNER.get()) {
              cursor.m_122178_(baseX + x, secBottom + y, baseZ + z);
              return cursor.m_7949_();
            }
          }
        }
      }
    }
    return null;
  }

  private static Mode mode() {
    return VRConfig.COMMON.REMOTE_TOWER_MODE.get();
  }

  private static boolean naturalVillagesEnabled() {
    return VRConfig.COMMON.NATURAL_VILLAGES_ENABLED.get();
  }
}
