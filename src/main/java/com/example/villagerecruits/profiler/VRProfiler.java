package com.example.villagerecruits.profiler;

import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.world.OfflineActionThrottle;
import com.example.villagerecruits.world.VillageChunkLoader;
import com.example.villagerecruits.world.VillageTerrainScan;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A single, lightweight performance profiler shared by the whole addon.
 *
 * <p>It is <b>off by default</b> and costs one volatile-boolean read per
 * instrumented region when off. When on it does two complementary things:
 * <ol>
 *   <li><b>Precise system timers</b> – {@link #begin()}/{@link #end(String, long)}
 *       (or the older {@link #time(String, Runnable)}) accumulate call-count, total
 *       and maximum nanoseconds per named system.</li>
 *   <li><b>Statistical sampler</b> – a background daemon thread snapshots the
 *       Minecraft server thread's stack every {@code periodMs}. Aggregating the
 *       frames shows <em>which methods the server thread is on</em>,
 *       grouped by mod (vanilla / Forge / Recruits / Workers / addon).</li>
 * </ol>
 *
 * Reports are written to {@code .../village_recruits/profile-<timestamp>.txt}.
 */
public final class VRProfiler {

  private VRProfiler() {}

  private static volatile boolean enabled = false;
  private static volatile long startedWallMillis = 0L;
  private static volatile long stoppedWallMillis = 0L;
  private static volatile long startedGameTick = 0L;
  private static volatile long lastGameTick = 0L;
  private static volatile Sampler sampler = null;

  private static final Map<String, Stat> TIMERS = new ConcurrentHashMap<>();

  private static final String MOD_ADDON = "village_recruits (addon)";
  private static final String MOD_WORKERS = "workers";
  private static final String MOD_RECRUITS = "recruits";

  static final class Stat {
    long count;
    long totalNanos;
    long maxNanos;
  }

  // ------------------------------------------------------------------
  // timer API
  // ------------------------------------------------------------------

  public static boolean isEnabled() {
    return enabled;
  }

  /**
   * Runs {@code body} and attributes its time to {@code name}. When off this is
   * JUST the body — no body-wrapper, no timing. Prefer {@link #begin}/{@link #end}
   * around a region you'd otherwise wrap in a helper method (avoids extra frames).
   */
  @Deprecated
  public static void time(String name, Runnable body) {
    if (!enabled) {
      body.run();
      return;
    }
    long t0 = System.nanoTime();
    try {
      body.run();
    } finally {
      record(name, System.nanoTime() - t0);
    }
  }

  /**
   * Starts a timed region. Returns 0 when the profiler is off so that
   * {@link #end(String, long)} becomes a no-op — zero overhead when disabled.
   */
  public static long begin() {
    return enabled ? System.nanoTime() : 0L;
  }

  /** Ends a region started by {@link #begin()}. A 0 start is ignored. */
  public static void end(String name, long t0) {
    if (t0 == 0L) return;
    record(name, System.nanoTime() - t0);
  }

  /** Records an already-measured duration for {@code name}. */
  public static void record(String name, long nanos) {
    if (!enabled) return;
    Stat s = TIMERS.computeIfAbsent(name, k -> new Stat());
    synchronized (s) {
      s.count += 1;
      s.totalNanos += nanos;
      if (nanos > s.maxNanos) s.maxNanos = nanos;
    }
  }

  /** Called once per game tick by the server to track elapsed ticks. */
  public static void noteTick(long gameTick) {
    if (enabled) lastGameTick = gameTick;
  }

  // ------------------------------------------------------------------
  // lifecycle
  // ------------------------------------------------------------------

  public static synchronized void start(ServerLevel level, long periodMs) {
    stopSamplerOnly();
    TIMERS.clear();
    enabled = true;
    startedWallMillis = System.currentTimeMillis();
    startedGameTick = level.m_46467_();
    lastGameTick = startedGameTick;

    MinecraftServer server = level.m_7654_();
    Thread target = server != null ? server.m_6304_() : null;
    if (target != null) {
      Sampler s = new Sampler(target, Math.max(1, periodMs));
      sampler = s;
      s.start();
    }
    VillageLoadTracker.start(level);
  }

  public static synchronized void stop() {
    enabled = false;
    stoppedWallMillis = System.currentTimeMillis();
    Sampler running = sampler;
    if (running != null) {
      running.running = false;
      running.interrupt();
    }
    VillageLoadTracker.stop();
  }

  public static synchronized void reset() {
    TIMERS.clear();
    Sampler s = sampler;
    if (s != null) s.clear();
    startedWallMillis = System.currentTimeMillis();
    startedGameTick = lastGameTick;
  }

  private static void stopSamplerOnly() {
    Sampler s = sampler;
    if (s != null) {
      s.running = false;
      s.interrupt();
      sampler = null;
    }
  }

  public static long elapsedMillis() {
    if (startedWallMillis == 0L) return 0L;
    long endMillis = enabled ? System.currentTimeMillis() : stoppedWallMillis;
    return Math.max(0L, endMillis - startedWallMillis);
  }

  public static long elapsedTicks() {
    return Math.max(0L, lastGameTick - startedGameTick);
  }

  public static long sampleCount() {
    Sampler s = sampler;
    return s != null ? s.totalSamples : 0L;
  }

  // ------------------------------------------------------------------
  // sampler thread
  // ------------------------------------------------------------------

  static final class Sampler extends Thread {
    private final Thread target;
    final long periodMs;
    volatile boolean running = true;

    // Counts keyed by bucket. long[] lets us increment without re-boxing.
    // topMod      : every sample, bucketed by the mod owning the top-of-stack frame.
    // methods     : samples where the innermost TRACKED frame is inside addon/recruits/workers,
    //               keyed "mod | Class.method:line".
    final Map<String, long[]> topMod = new ConcurrentHashMap<>();
    final Map<String, long[]> methods = new ConcurrentHashMap<>();
    // Driver attribution: top-of-stack is often inside vanilla code, which hides the mod
    // that caused the work. Here every sample is credited to the INNERMOST frame
    // belonging to a tracked mod — i.e. the code that actually asked for the work.
    final Map<String, long[]> driverMod = new ConcurrentHashMap<>();
    final Map<String, long[]> recruitsClass = new ConcurrentHashMap<>();
    final Map<String, long[]> recruitsMethod = new ConcurrentHashMap<>();
    final Map<String, long[]> workersClass = new ConcurrentHashMap<>();
    final Map<String, long[]> workersMethod = new ConcurrentHashMap<>();
    // For each hot mod frame (driver key), the chain of frames it called, with sample counts.
    final Map<String, Map<String, long[]>> insideByMethod = new ConcurrentHashMap<>();
    static final int INSIDE_DEPTH = 4;          // frames below the driver to show
    static final int MAX_INSIDE_KEYS = 48;      // memory guard: driver-method keys tracked
    static final int MAX_INSIDE_PATHS = 32;     // memory guard: distinct paths per driver method

    volatile long totalSamples = 0L;

    Sampler(Thread target, long periodMs) {
      super("VRProfiler-Sampler");
      this.target = target;
      this.periodMs = periodMs;
      setDaemon(true);
      setPriority(Thread.MIN_PRIORITY + 1);
    }

    void clear() {
      topMod.clear();
      methods.clear();
      driverMod.clear();
      recruitsClass.clear();
      recruitsMethod.clear();
      workersClass.clear();
      workersMethod.clear();
      insideByMethod.clear();
      totalSamples = 0L;
    }

    @Override
    public void run() {
      while (running) {
        try {
          sampleOnce();
          Thread.sleep(periodMs);
        } catch (InterruptedException ie) {
          return;
        } catch (Throwable ignored) {
          // never let the profiler kill anything
        }
      }
    }

    private void sampleOnce() {
      if (!target.isAlive()) return;
      StackTraceElement[] st = target.getStackTrace();
      if (st.length == 0) return;
      totalSamples++;

      // The top-of-stack frame is the raw on-CPU method; bucket it by mod.
      int i = 0;
      boolean attributed = false;
      String firstMod = classifyMod(st[0].getClassName());
      inc(topMod, firstMod);

      // Driver search: INNERMOST tracked frame = the mod code that asked for this work.
      for (; i < st.length; i++) {
        StackTraceElement e = st[i];
        String cn = e.getClassName();
        if (!isTrackedMod(cn)) continue;
        String mod = classifyMod(cn);
        String cls = shortClass(cn);
        String methodKey = cls + "." + e.getMethodName() + ":" + e.getLineNumber();
        String fullKey = mod + " | " + methodKey;
        inc(methods, fullKey);
        inc(driverMod, mod);
        if ("recruits".equals(mod)) {
          inc(recruitsClass, cls);
          inc(recruitsMethod, methodKey);
        } else if ("workers".equals(mod)) {
          inc(workersClass, cls);
          inc(workersMethod, methodKey);
        }
        recordInside(fullKey, st, i);
        attributed = true;
        break;
      }
      if (!attributed) inc(driverMod, "pure vanilla / other (no mod frame)");
    }

    /**
     * Captures the chain of what {@code st[driverIdx]} called: the {@link #INSIDE_DEPTH}
     * frames nearest below it.
     */
    private void recordInside(String driverKey, StackTraceElement[] st, int driverIdx) {
      if (driverIdx == 0) {
        bump(driverKey, "(self — mod code on top of stack)");
        return;
      }
      StringBuilder path = new StringBuilder(96);
      int from = Math.max(0, driverIdx - INSIDE_DEPTH);
      for (int j = driverIdx - 1; j >= from; j--) {
        if (path.length() > 0) path.append(" -> ");
        path.append(shortClass(st[j].getClassName())).append('.').append(st[j].getMethodName());
      }
      bump(driverKey, path.toString());
    }

    private void bump(String driverKey, String path) {
      Map<String, long[]> paths = insideByMethod.get(driverKey);
      if (paths == null) {
        if (insideByMethod.size() >= MAX_INSIDE_KEYS) return;
        paths = insideByMethod.computeIfAbsent(driverKey, k -> new ConcurrentHashMap<>());
      }
      long[] cell = paths.get(path);
      if (cell == null) {
        if (paths.size() >= MAX_INSIDE_PATHS) return;
        cell = paths.computeIfAbsent(path, k -> new long[1]);
      }
      cell[0]++;
    }

    private static void inc(Map<String, long[]> m, String k) {
      m.computeIfAbsent(k, x -> new long[1])[0]++;
    }
  }

  private static boolean isTrackedMod(String className) {
    return className.startsWith("com.example.villagerecruits.")
        || className.startsWith("com.talhanation.workers.")
        || className.startsWith("com.talhanation.recruits.");
  }

  private static String classifyMod(String className) {
    if (className.startsWith("com.example.villagerecruits.")) return "village_recruits (addon)";
    if (className.startsWith("com.talhanation.workers.")) return "workers";
    if (className.startsWith("com.talhanation.recruits.")) return "recruits";
    if (className.startsWith("net.minecraft.")) return "minecraft/forge";
    if (className.startsWith("net.minecraftforge.")) return "minecraft/forge";
    return "other";
  }

  private static String shortClass(String className) {
    int i = className.lastIndexOf('.');
    return i < 0 ? className : className.substring(i + 1);
  }

  // ------------------------------------------------------------------
  // reporting
  // ------------------------------------------------------------------

  /** Result of a build+write: the printable text, the file written (or null), and an error note (or null). */
  public static final class Report {
    public final String text;
    public final Path file;
    public final String error;

    Report(String text, Path file, String error) {
      this.text = text;
      this.file = file;
      this.error = error;
    }
  }

  /** Builds the report and writes it to a timestamped file in the server's village_recruits directory. */
  public static Report buildAndWrite(ServerLevel level) {
    String text = buildText(level);
    Path written = null;
    String err = null;
    try {
      MinecraftServer server = level.m_7654_();
      Path dir = server.m_129971_("village_recruits").toPath();
      Files.createDirectories(dir);
      String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
      written = dir.resolve("profile-" + stamp + ".txt");
      Files.writeString(written, text);
    } catch (IOException e) {
      err = e.getMessage();
    }
    return new Report(text, written, err);
  }

  private static String buildText(ServerLevel level) {
    StringBuilder sb = new StringBuilder(8192);
    long elapsedMs = elapsedMillis();
    double elapsedSec = Math.max(0.001, elapsedMs / 1000.0);
    long ticks = elapsedTicks();

    sb.append("========================================================\n");
    sb.append(" VILLAGE RECRUITS — PROFILE REPORT\n");
    sb.append(" generated: ").append(LocalDateTime.now()).append('\n');
    sb.append(String.format(" window: %.1f s  (~%d game ticks)  status: %s%n", elapsedSec, ticks,
        (enabled ? "RUNNING" : "STOPPED")));
    sb.append("========================================================\n\n");

    // --- System timers (ranked). "ms/s" = CPU-ms cost attributed per wall-clock second.
    sb.append("[1] ADDON SYSTEM TIMERS  (precise per-manager cost)\n");
    sb.append("    ms/s = CPU-ms attributed per wall-clock second (higher = heavier)\n\n");
    List<Map.Entry<String, Stat>> timers = new ArrayList<>(TIMERS.entrySet());
    timers.sort(Comparator.comparingLong((Map.Entry<String, Stat> e) -> e.getValue().totalNanos).reversed());
    if (timers.isEmpty()) {
      sb.append("    (no timers recorded — did any instrumented tick run?)\n");
    } else {
      sb.append(String.format("    %-34s %8s %10s %10s %10s %9s%n",
          "system", "calls", "total_ms", "avg_us", "max_ms", "ms/s"));
      sb.append("    ").append("-".repeat(84)).append('\n');
      double totalAllMs = 0;
      for (Map.Entry<String, Stat> e : timers) {
        Stat s = e.getValue();
        double totalMs = s.totalNanos / 1_000_000.0;
        totalAllMs += totalMs;
        double avgUs = s.count == 0 ? 0 : (s.totalNanos / (double) s.count) / 1000.0;
        double maxMs = s.maxNanos / 1_000_000.0;
        double msPerSec = totalMs / elapsedSec;
        sb.append(String.format("    %-34s %8d %10.2f %10.1f %10.2f %9.2f%n",
            clip(e.getKey(), 34), s.count, totalMs, avgUs, maxMs, msPerSec));
      }
      sb.append("    ").append("-".repeat(84)).append('\n');
      sb.append(String.format("    %-34s %8s %10.2f %10s %10s %9.2f%n",
          "TOTAL (addon-instrumented)", "", totalAllMs, "", "", totalAllMs / elapsedSec));
    }
    sb.append('\n');

    // --- Sampler: by mod bucket ---
    Sampler smp = sampler;
    long samples = smp != null ? smp.totalSamples : 0L;
    long periodMs = smp != null ? smp.periodMs : 1L;
    sb.append("[2] SERVER-THREAD SAMPLER  (").append(samples).append(" samples)\n");
    sb.append("    'where the CPU is' — top-of-stack, bucketed by mod:\n\n");
    if (smp == null || samples == 0) {
      sb.append("    (no samples — sampler not running)\n");
    } else {
      appendCounts(sb, snapshot(smp.topMod), samples, 12);
      sb.append('\n');
      sb.append("    DRIVER attribution (whole sample -> innermost mod that caused it):\n");
      sb.append("    est_ms/s = sampled server-thread wall-time per wall-clock second\n\n");
      sb.append(String.format("    %8s %9s  %s%n", "share", "est_ms/s", "driver"));
      sb.append("    ").append("-".repeat(60)).append('\n');
      appendSamplerMsRows(sb, snapshot(smp.driverMod), samples, periodMs, elapsedSec, 12);
      sb.append('\n');
      sb.append("    Hottest mod methods (innermost addon/recruits/workers frame):\n\n");
      appendCounts(sb, snapshot(smp.methods), samples, 25);
    }
    sb.append('\n');

    // --- Per-mod deep dives: breakdown of samples whose innermost tracked frame is in
    //     that mod. These are the frames that actually ASKED for the work.
    if (smp != null && samples > 0) {
      appendModDeepDive(sb, "[2a] RECRUITS MOD", smp.recruitsClass, smp.recruitsMethod,
          smp.driverMod.getOrDefault("recruits", new long[1])[0], samples, periodMs, elapsedSec);
      appendModDeepDive(sb, "[2b] WORKERS MOD", smp.workersClass, smp.workersMethod,
          smp.driverMod.getOrDefault("workers", new long[1])[0], samples, periodMs, elapsedSec);
      appendInsideHotFrames(sb, smp, samples, periodMs, elapsedSec);
    }

    // --- Census ---
    sb.append("[3] CENSUS  (load context for the numbers above)\n\n");
    appendCensus(sb, level);

    sb.append("\n=== end of report ===\n");
    return sb.toString();
  }

  private static List<Map.Entry<String, Long>> snapshot(Map<String, long[]> m) {
    List<Map.Entry<String, Long>> out = new ArrayList<>();
    for (Map.Entry<String, long[]> e : m.entrySet()) {
      out.add(Map.entry(e.getKey(), e.getValue()[0]));
    }
    out.sort(Comparator.comparingLong((Map.Entry<String, Long> e) -> e.getValue()).reversed());
    return out;
  }

  private static void appendCounts(StringBuilder sb, List<Map.Entry<String, Long>> rows,
                                   long total, int limit) {
    int shown = 0;
    for (Map.Entry<String, Long> e : rows) {
      if (shown++ >= limit) break;
      double pct = total == 0 ? 0 : 100.0 * e.getValue() / total;
      sb.append(String.format("    %6.2f%%  %7d  %s%n", pct, e.getValue(), e.getKey()));
    }
  }

  /**
   * Same as {@link #appendCounts} but with a per-second ms column: each sample is ~{@code periodMs}
   * of sampled server-thread wall-time, so estimated ms/s = samples * periodMs / elapsedSec.
   */
  private static void appendSamplerMsRows(StringBuilder sb, List<Map.Entry<String, Long>> rows,
                                          long total, long periodMs, double elapsedSec, int limit) {
    int shown = 0;
    for (Map.Entry<String, Long> e : rows) {
      if (shown++ >= limit) break;
      double pct = total == 0 ? 0 : 100.0 * e.getValue() / total;
      double estMsSec = (e.getValue() * periodMs) / elapsedSec;
      sb.append(String.format("    %7.2f%% %9.2f  %s%n", pct, estMsSec, e.getKey()));
    }
  }

  private static void appendModDeepDive(StringBuilder sb, String title,
                                        Map<String, long[]> byClass, Map<String, long[]> byMethod,
                                        long driverSamples, long totalSamples,
                                        long periodMs, double elapsedSec) {
    double pct = totalSamples == 0 ? 0 : 100.0 * driverSamples / totalSamples;
    double estMsSec = (driverSamples * periodMs) / elapsedSec;
    sb.append(title).append("  — deep breakdown  (driver-attributed)\n");
    sb.append(String.format("    total driven by this mod: %.2f%%  (~%.2f est_ms/s, %d samples)%n%n",
        pct, estMsSec, driverSamples));
    if (driverSamples == 0) {
      sb.append("    (no samples attributed to this mod)\n\n");
      return;
    }
    sb.append("    by class (innermost frame in this mod):\n");
    sb.append(String.format("    %8s %9s  %s%n", "share", "est_ms/s", "class"));
    sb.append("    ").append("-".repeat(60)).append('\n');
    appendSamplerMsRows(sb, snapshot(byClass), totalSamples, periodMs, elapsedSec, 12);
    sb.append('\n');
    sb.append("    by method:line:\n");
    sb.append(String.format("    %8s %9s  %s%n", "share", "est_ms/s", "method"));
    sb.append("    ").append("-".repeat(60)).append('\n');
    appendSamplerMsRows(sb, snapshot(byMethod), totalSamples, periodMs, elapsedSec, 15);
    sb.append('\n');
  }

  /**
   * For each of the hottest mod frames, show the chains of frames it called, so a frame
   * that only delegates can be traced to where the time is actually spent.
   */
  private static void appendInsideHotFrames(StringBuilder sb, Sampler smp,
                                            long totalSamples, long periodMs, double elapsedSec) {
    sb.append("[2c] INSIDE the hottest mod frames  (what that frame actually called)\n");
    sb.append("     A mod frame that is a bare super.xxx() call is only a LABEL -- the cost\n");
    sb.append("     below it is vanilla. This is the chain it went down.\n\n");
    List<Map.Entry<String, Long>> hottest = snapshot(smp.methods);
    int shownFrames = 0;
    for (Map.Entry<String, Long> frame : hottest) {
      if (shownFrames >= 6) break;
      Map<String, long[]> paths = smp.insideByMethod.get(frame.getKey());
      if (paths == null || paths.isEmpty()) continue;
      shownFrames++;
      double pct = totalSamples == 0 ? 0 : 100.0 * frame.getValue() / totalSamples;
      double estMsSec = (frame.getValue() * periodMs) / elapsedSec;
      sb.append(String.format("    %s  (%.2f%%, ~%.2f est_ms/s, %d samples)%n",
          frame.getKey(), pct, estMsSec, frame.getValue()));
      sb.append("    ").append("-".repeat(70)).append('\n');
      int shownPaths = 0;
      for (Map.Entry<String, Long> p : snapshot(paths)) {
        if (shownPaths++ >= 6) break;
        double share = frame.getValue() == 0 ? 0 : 100.0 * p.getValue() / frame.getValue();
        double ms = (p.getValue() * periodMs) / elapsedSec;
        sb.append(String.format("      %6.2f%% %8.2f ms/s  %s%n", share, ms, p.getKey()));
      }
      sb.append('\n');
    }
    if (shownFrames == 0) sb.append("    (no samples recorded)\n\n");
  }

  private static void appendCensus(StringBuilder sb, ServerLevel level) {
    // Factions & villages
    int factions = 0, factionsWithArmy = 0;
    int centers = 0, centersOnline = 0, centersOffline = 0;
    int recruitsTracked = 0, workersTracked = 0;
    Set<Long> seenCenterChunks = new HashSet<>();
    for (VillageFaction f : VillageFactionManager.getAllFactions()) {
      factions++;
      recruitsTracked += f.recruits.size();
      workersTracked += Math.max(0, f.workers);
      if (f.hasArmy()) factionsWithArmy++;
      List<BlockPos> cs = new ArrayList<>();
      if (f.center != null) cs.add(f.center);
      if (f.additionalCenters != null) cs.addAll(f.additionalCenters);
      for (BlockPos c : cs) {
        if (c == null) continue;
        // one entry per chunk: chunk X in the high 32 bits, chunk Z in the low 32 bits
        long key = (((long) (c.m_123341_() >> 4)) << 32) | ((c.m_123343_() >> 4) & 0xffffffffL);
        if (!seenCenterChunks.add(key)) continue;
        centers++;
        if (level.m_143340_(c)) {
          centersOnline++;
        } else {
          centersOffline++;
        }
      }
    }
    sb.append(String.format("    factions: %d  (with army: %d)%n", factions, factionsWithArmy));
    sb.append(String.format("    villages/centers: %d  ->  ONLINE(ticking): %d   OFFLINE(beyond sim-dist): %d%n",
        centers, centersOnline, centersOffline));
    sb.append(String.format("    forced-held chunks (VillageChunkLoader): %d%n",
        VillageChunkLoader.heldCount()));
    sb.append(String.format("    offline throttle: WORLD %d/%d active   BUILD %d/%d active%n",
        OfflineActionThrottle.activeCount(level, OfflineActionThrottle.Kind.WORLD),
        OfflineActionThrottle.capacity(OfflineActionThrottle.Kind.WORLD),
        OfflineActionThrottle.activeCount(level, OfflineActionThrottle.Kind.BUILD),
        OfflineActionThrottle.capacity(OfflineActionThrottle.Kind.BUILD)));
    sb.append(String.format("    terrain snapshots: %d villages, %d KB in memory%n",
        VillageTerrainScan.getAll().size(), VillageTerrainScan.totalKb()));
    sb.append(String.format("    tracked recruits (faction rosters): %d   tracked workers: %d%n",
        recruitsTracked, workersTracked));
    for (String line : VillageLoadTracker.summaryLines()) {
      sb.append(line).append('\n');
    }
    sb.append('\n');

    // Loaded entities, grouped by type.
    final Map<String, int[]> byType = new HashMap<>();
    int loadedRecruits = 0, loadedWorkers = 0, loadedTotal = 0;
    for (Entity e : level.m_8583_()) {
      loadedTotal++;
      ResourceLocation rl = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
      String ns = rl == null ? "?" : rl.m_135827_();
      String id = rl == null ? "?" : rl.toString();
      byType.computeIfAbsent(id, k -> new int[1])[0]++;
      if ("recruits".equals(ns)) loadedRecruits++;
      else if ("workers".equals(ns)) loadedWorkers++;
    }
    sb.append(String.format("    LOADED entities in overworld: %d  (recruits ns: %d, workers ns: %d)%n",
        loadedTotal, loadedRecruits, loadedWorkers));
    sb.append("    top loaded entity types:\n");
    List<Map.Entry<String, int[]>> types = new ArrayList<>(byType.entrySet());
    types.sort(Comparator.comparingInt((Map.Entry<String, int[]> e) -> e.getValue()[0]).reversed());
    int shown = 0;
    for (Map.Entry<String, int[]> e : types) {
      if (shown++ >= 15) break;
      sb.append(String.format("      %6d  %s%n", e.getValue()[0], e.getKey()));
    }
  }

  private static String clip(String s, int max) {
    return s.length() <= max ? s : s.substring(0, max - 1) + "…";
  }
}
