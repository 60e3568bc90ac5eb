package com.example.villagerecruits.structures.workers;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.structures.VanillaStructureLists;
import com.example.villagerecruits.structures.ingame.InGameStructurePack;
import com.example.villagerecruits.structures.meta.CapturedStructures;
import com.example.villagerecruits.structures.meta.StructureMeta;
import com.example.villagerecruits.structures.meta.StructureMetaStore;
import com.example.villagerecruits.structures.production.ProductionStructurePool;
import com.example.villagerecruits.structures.production.ProductionStructures;
import com.example.villagerecruits.structures.production.ProductionSubtype;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Chooses a {@code WorkerStructure}-compatible NBT template for a worker slot.
 *
 * <p>Candidates come from the per-biome vanilla/datapack lists in {@link VanillaStructureLists}, the mod's
 * barracks, and the built-in {@link WorkersDefaultStructures} library. If no valid template is found,
 * the lookups return null.</p>
 */
public final class WorkerStructureProvider {
    private WorkerStructureProvider() {}

    private static final ResourceLocation BARRACKS = ResourceLocation.fromNamespaceAndPath("village_recruits", "barracks");

    private static final ConcurrentMap<ResourceLocation, CompoundTag> CONVERTED = new ConcurrentHashMap<>();

    private static final String WORKERS_PREFIX = "workers_default:";

    /**
     * Clears the in-memory template conversion cache.
     */
    public static void clearConvertedCache() {
        CONVERTED.clear();
    }

    public static final class Chosen {
        public final CompoundTag nbt;
        public final int width, height, depth;
        /** Final placement depth: the base bury depth ({@code 0} = bottom layer is the buried foundation,
         *  {@code 1} = free-standing) minus the foundation sink from {@link #floorLayerSink}. */
        public final int yOffset;
        /** Facing (degrees, 0=south) baked into this variant. */
        public final int facing;
        /** {@code registry:key} for per-structure {@link StructureMeta}; {@code null} for templates picked by {@link #choose}. */
        public final String key;
        /** Manual ground Y override, or {@link Integer#MIN_VALUE} when unset. */
        public int groundOverride = Integer.MIN_VALUE;
        private Chosen(CompoundTag nbt) { this(nbt, null, 0); }
        private Chosen(CompoundTag nbt, String key, int facing) {
            this.nbt = nbt;
            this.width = nbt.m_128451_("width");
            this.height = nbt.m_128451_("height");
            this.depth = nbt.m_128451_("depth");
            this.key = key;
            this.facing = facing;
            StructureMeta m = (key == null) ? null : StructureMetaStore.get(key);
            // Bury depth: stored metadata wins; otherwise 0 when the bottom layer is a dirt foundation, else 1.
            int base = (m != null && m.hasYOffset()) ? m.yOffset
                    : (bottomLayerNeedsBurial(nbt) ? 0 : 1);
            // yOffset records the final placement depth (base - sink).
            this.yOffset = base - floorLayerSink(key, base);
        }
    }

    /**
     * Extra blocks to sink a structure into the ground. Free-standing production structures sink one block
     * when {@code PRODUCTION_SET_INTO_GROUND} is enabled; {@code :sky_hangar} keys sink by
     * {@code SKY_HANGAR_FLOOR_Y} (never negative). Everything else, and any config failure, gives 0.
     */
    private static int floorLayerSink(String key, int base) {
        if (key == null) return 0;
        if (base == 1 && key.startsWith("vr_production:")) {
            try { return VRConfig.COMMON.PRODUCTION_SET_INTO_GROUND.get() ? 1 : 0; // free-standing only
            } catch (Throwable ignored) { return 0; }
        }
        if (!key.endsWith(":sky_hangar")) return 0;
        try { return Math.max(0, VRConfig.COMMON.SKY_HANGAR_FLOOR_Y.get()); }
        catch (Throwable ignored) { return 0; }
    }

    /**
     * Picks a template for this slot.
     */
    public static Chosen choose(ServerLevel level, BlockPos slot) {
        String biome = normalizeBiome(biomeKey(level, slot));
        List<ResourceLocation> candidates = new ArrayList<>();
        List<ResourceLocation> houses = VanillaStructureLists.HOUSES.get(biome);
        if (houses != null) candidates.addAll(houses);
        List<ResourceLocation> work = VanillaStructureLists.WORK.get(biome);
        if (work != null) candidates.addAll(work);

        candidates.add(BARRACKS);

        List<CompoundTag> fallbacks = WorkersDefaultStructures.forBiome(biome);
        int total = candidates.size() + fallbacks.size();

        if (total == 0) return null;

        // Try a few times to find something convertible (vanilla conversion may fail for uncommon structures).
        for (int attempt = 0; attempt < 4; attempt++) {
            int idx = level.f_46441_.m_188503_(total);
            CompoundTag nbt;
            if (idx < candidates.size()) {
                nbt = convertVanilla(level, candidates.get(idx));
            } else {
                nbt = fallbacks.get(idx - candidates.size());
            }
            if (nbt != null && nbt.m_128441_("blocks")) {
                return new Chosen(nbt);
            }
        }
        return null;
    }

    /** Building categories for slot selection. */
    public enum Category { BARRACKS, HOUSE, WORK, PRODUCTION }

    /** One selectable structure variant; key is resolvable by {@link #resolveKey}. */
    public static final class Candidate {
        public final String key;
        public final Category category;
        Candidate(String key, Category category) { this.key = key; this.category = category; }
    }

    /**
     * Full candidate list for a slot, categorized. Order: houses, work, barracks, the biome's
     * workers_default templates, the world pack's captured houses, work buildings and barracks of
     * the biome, then one production key per subtype.
     */
    public static List<Candidate> candidates(ServerLevel level, BlockPos slot) {
        String biome = normalizeBiome(biomeKey(level, slot));

        List<Candidate> out = new ArrayList<>();

        List<ResourceLocation> houses = VanillaStructureLists.HOUSES.get(biome);
        if (houses != null) for (ResourceLocation r : houses) out.add(new Candidate(r.toString(), Category.HOUSE));

        List<ResourceLocation> work = VanillaStructureLists.WORK.get(biome);
        if (work != null) for (ResourceLocation r : work) out.add(new Candidate(r.toString(), Category.WORK));

        out.add(new Candidate(BARRACKS.toString(), Category.BARRACKS));
        for (ResourceLocation r : VanillaStructureLists.BARRACKS) {
            out.add(new Candidate(r.toString(), Category.BARRACKS));
        }

        for (CompoundTag t : WorkersDefaultStructures.forBiome(biome)) {
            String name = t.m_128461_("name");
            if (!name.isEmpty()) out.add(new Candidate(WORKERS_PREFIX + name, Category.HOUSE));
        }

        for (var e : InGameStructurePack.list(level.m_7654_()).values())
            for (Category c : List.of(Category.HOUSE, Category.WORK, Category.BARRACKS))
                if (c.name().equalsIgnoreCase(e.type()) && e.categories().contains(biome)) out.add(new Candidate(InGameStructurePack.fullKey(e.id()), c));

        for (ProductionSubtype s : ProductionSubtype.values()) out.add(new Candidate(s.structureKey, Category.PRODUCTION));

        return out;
    }

    /** Every known candidate across all biomes, de-duplicated by key in first-seen order. */
    public static List<Candidate> allCandidates() {
        LinkedHashMap<String, Candidate> out = new LinkedHashMap<>();
        for (List<ResourceLocation> houses : VanillaStructureLists.HOUSES.values()) {
            for (ResourceLocation r : houses) out.putIfAbsent(r.toString(), new Candidate(r.toString(), Category.HOUSE));
        }
        for (List<ResourceLocation> work : VanillaStructureLists.WORK.values()) {
            for (ResourceLocation r : work) out.putIfAbsent(r.toString(), new Candidate(r.toString(), Category.WORK));
        }
        out.putIfAbsent(BARRACKS.toString(), new Candidate(BARRACKS.toString(), Category.BARRACKS));
        for (ResourceLocation r : VanillaStructureLists.BARRACKS) {
            out.putIfAbsent(r.toString(), new Candidate(r.toString(), Category.BARRACKS));
        }
        for (CompoundTag t : WorkersDefaultStructures.all()) {
            String name = t.m_128461_("name");
            if (!name.isEmpty()) {
                String key = WORKERS_PREFIX + name;
                out.putIfAbsent(key, new Candidate(key, Category.HOUSE));
            }
        }
        for (ProductionSubtype s : ProductionSubtype.values()) {
            for (String key : ProductionStructurePool.keysFor(s)) out.putIfAbsent(key, new Candidate(key, Category.PRODUCTION));
        }
        return new ArrayList<>(out.values());
    }

    /** Resolve a {@link Candidate#key} back to an NBT template (server-side). Unknown -> null. */
    public static Chosen resolveKey(ServerLevel level, BlockPos slot, String key) {
        if (key == null || key.isEmpty()) return null;
        try {
            CompoundTag nbt;
            if (key.startsWith("vr_captured:")) {
                nbt = CapturedStructures.get(key);
            } else if (key.startsWith("vr_production:")) {
                nbt = ProductionStructures.nbt(key);
            } else if (key.startsWith(WORKERS_PREFIX)) {
                nbt = workersNbt(level, slot, key.substring(WORKERS_PREFIX.length()));
            } else {
                nbt = convertVanilla(level, parseRl(key));
            }
            if (nbt == null || !nbt.m_128441_("blocks")) return null;
            return new Chosen(nbt, key, 0);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Resolve {@code key} and rotate its base NBT by {@code degrees} (normalized to 0..359); the
     * resulting variant records that angle as its facing. Unknown key -> null.
     */
    public static Chosen resolveKeyRotated(ServerLevel level, BlockPos slot, String key, int degrees) {
        CompoundTag nbt = resolveBaseNbt(level, slot, key);
        if (nbt == null) return null;
        int deg = ((degrees % 360) + 360) % 360;
        CompoundTag placed = deg != 0 ? WorkerNbtRotate.rotate(level, nbt, deg) : nbt;
        return new Chosen(placed, key, deg);
    }

    /**
     * Resolve {@code key} rotated so that its verified door facing points along {@code roadDir}.
     * Without verified metadata the baked orientation is kept.
     */
    public static Chosen resolveForRoad(ServerLevel level, BlockPos slot, String key, Direction roadDir) {
        StructureMeta m = StructureMetaStore.getVerified(key);
        if (m == null) return resolveKeyRotated(level, slot, key, 0); // doorless: keep its baked orientation
        int baseDoorDeg = ((m.facing % 360) + 360) % 360;
        int rot = (((degFromSouth(roadDir) - baseDoorDeg) % 360) + 360) % 360;
        return resolveKeyRotated(level, slot, key, rot);
    }

    public static int degFromSouth(net.minecraft.core.Direction d) {
        if (d == null) return 0;
        switch (d) {
            case WEST:  return 90;
            case NORTH: return 180;
            case EAST:  return 270;
            default:    return 0;
        }
    }

    /**
     * The BASE (un-rotated, baked orientation) NBT for {@code key}, used as the rotation source.
     */
    public static CompoundTag baseNbt(ServerLevel level, BlockPos slot, String key) {
        return resolveBaseNbt(level, slot, key);
    }

    /** Resolve the base NBT for a {@link Candidate#key} without rotating (null = unknown key). */
    private static CompoundTag resolveBaseNbt(ServerLevel level, BlockPos slot, String key) {
        if (key == null || key.isEmpty()) return null;
        try {
            CompoundTag nbt;
            if (key.startsWith("vr_captured:")) {
                nbt = CapturedStructures.get(key);
            } else if (key.startsWith("vr_production:")) {
                nbt = ProductionStructures.nbt(key);
            } else if (key.startsWith(WORKERS_PREFIX)) {
                nbt = workersNbt(level, slot, key.substring(WORKERS_PREFIX.length()));
            } else {
                nbt = convertVanilla(level, parseRl(key));
            }
            if (nbt == null || !nbt.m_128441_("blocks")) return null;
            return nbt;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** {@code "namespace:path"} or a bare id with no namespace (vanilla assumed). */
    private static ResourceLocation parseRl(String s) {
        int i = s.indexOf(':');
        if (i < 0) return ResourceLocation.fromNamespaceAndPath("minecraft", s);
        return ResourceLocation.fromNamespaceAndPath(s.substring(0, i), s.substring(i + 1));
    }

    /** Resolve a built-in {@code workers_default:<name>} template by exact name, preferring the slot's
     *  biome list and falling back to a lookup by name. */
    private static CompoundTag workersNbt(ServerLevel level, BlockPos slot, String name) {
        String biome = normalizeBiome(biomeKey(level, slot));
        for (CompoundTag t : WorkersDefaultStructures.forBiome(biome)) {
            if (name.equals(t.m_128461_("name"))) return t;
        }
        return WorkersDefaultStructures.byName(name);
    }

    /**
     * Converts a vanilla template via {@link VanillaToWorkerStructure}; successful results are cached in memory.
     */
    private static CompoundTag convertVanilla(ServerLevel level, ResourceLocation rl) {
        CompoundTag cached = CONVERTED.get(rl);
        if (cached != null) return cached;

        try {
            StructureTemplateManager manager = level.m_215082_();
            StructureTemplate template = manager.m_230359_(rl);
            CompoundTag nbt = VanillaToWorkerStructure.convert(template, rl.toString());
            if (nbt != null) {
                CONVERTED.put(rl, nbt);
            }
            return nbt;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Buried-at-base heuristic: dirt-family majority at its lowest layer, or a fisher build. Never
     *  overrides explicit metadata. */
    private static boolean bottomLayerNeedsBurial(CompoundTag nbt) {
        String name = nbt.m_128461_("name").toLowerCase(java.util.Locale.ROOT);
        if (name.contains("fisher")) return true;
        ListTag blocks = nbt.m_128437_("blocks", 10);
        if (blocks.isEmpty()) return false;
        int minY = Integer.MAX_VALUE;
        for (int i = 0; i < blocks.size(); i++) minY = Math.min(minY, blocks.m_128728_(i).m_128451_("y"));
        int total = 0, dirt = 0;
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag b = blocks.m_128728_(i);
            if (b.m_128451_("y") != minY) continue;
            total++;
            if (isDirtFoundation(blockName(b))) dirt++;
        }
        // Only a MAJORITY-dirt bottom layer counts as a buried foundation.
        return total > 0 && dirt * 2 > total;
    }

    /** Block id from one NBT block-entry: {@code "block"} (vanilla-converted form) or {@code state.Name}
     *  (schematic palette form). */
    private static String blockName(CompoundTag b) {
        String s = b.m_128461_("block");
        if (!s.isEmpty()) return s;
        return b.m_128469_("state").m_128461_("Name");
    }

    /**
     * True for doors, fence gates and wall gates, matched by id suffix. Trapdoors never match.
     */
    private static boolean isDoorBlock(String name) {
        if (name == null) return false;
        String n = name.toLowerCase(java.util.Locale.ROOT);
        if (n.contains("trapdoor")) return false;
        return n.endsWith("_door") || n.endsWith("_fence_gate") || n.endsWith("_wall_gate");
    }

    /**
     * Entries treated as AIR: null or empty ids, air variants, structure void, structure blocks and jigsaws.
     */
    private static boolean isAirLike(String name) {
        if (name == null || name.isEmpty()) return true;
        return switch (name) {
            case "minecraft:air",
                 "minecraft:cave_air",
                 "minecraft:void_air",
                 "minecraft:structure_void",
                 "minecraft:structure_block",
                 "minecraft:jigsaw" -> true;
            default -> false;
        };
    }

    /**
     * Door-column footprint positions (absolute XZ, Y=0) for a worker structure: the columns that
     * contain a door or gate (see {@link #isDoorBlock}) at any height. A doorless structure yields an
     * empty list. Origin: {@code ox = anchor.x + (W-1)/2}, {@code oz = anchor.z - (D-1)/2}.
     */
    public static List<BlockPos> doorColumns(BlockPos anchor, Chosen chosen) {
        List<BlockPos> out = new ArrayList<>();
        if (anchor == null || chosen == null || chosen.nbt == null) return out;
        int w = chosen.width, d = chosen.depth;
        if (w <= 0 || d <= 0) return out;
        int ox = anchor.m_123341_() + (w - 1) / 2;
        int oz = anchor.m_123343_() - (d - 1) / 2;

        ListTag blocks = chosen.nbt.m_128437_("blocks", 10);
        Set<Long> seen = new HashSet<>();
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag b = blocks.m_128728_(i);
            if (!isDoorBlock(blockName(b))) continue;
            int relX = b.m_128451_("x"), relZ = b.m_128451_("z");
            int wx = ox - (w - 1 - relX);
            int wz = oz + relZ;
            long key = (((long) wx) << 32) ^ (wz & 0xFFFFFFFFL);
            if (seen.add(key)) out.add(new BlockPos(wx, 0, wz));
        }
        return out;
    }

    private static boolean isStairBlock(String name) {
        return name != null && name.toLowerCase(java.util.Locale.ROOT).endsWith("_stairs");
    }

    /**
     * Stair-column footprint positions (absolute XZ, Y=0): columns that contain a stair block at any
     * height. Uses the same footprint math as {@link #doorColumns(BlockPos, Chosen)}.
     */
    public static List<BlockPos> stairColumns(BlockPos anchor, Chosen chosen) {
        List<BlockPos> out = new ArrayList<>();
        if (anchor == null || chosen == null || chosen.nbt == null) return out;
        int w = chosen.width, d = chosen.depth;
        if (w <= 0 || d <= 0) return out;
        int ox = anchor.m_123341_() + (w - 1) / 2;
        int oz = anchor.m_123343_() - (d - 1) / 2;

        ListTag blocks = chosen.nbt.m_128437_("blocks", 10);
        java.util.Set<Long> seen = new java.util.HashSet<>();
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag b = blocks.m_128728_(i);
            if (!isStairBlock(blockName(b))) continue;
            int relX = b.m_128451_("x"), relZ = b.m_128451_("z");
            int wx = ox - (w - 1 - relX);
            int wz = oz + relZ;
            long key = (((long) wx) << 32) ^ (wz & 0xFFFFFFFFL);
            if (seen.add(key)) out.add(new BlockPos(wx, 0, wz));
        }
        return out;
    }

    /**
     * Packed XZ keys of columns with a non-air block in the first layer above the floor
     * (y = {@code 1 - yOffset + 1}).
     */
    public static java.util.Set<Long> aboveFloorOccupiedColumns(BlockPos anchor, Chosen chosen) {
        java.util.Set<Long> out = new java.util.HashSet<>();
        if (anchor == null || chosen == null || chosen.nbt == null) return out;
        int w = chosen.width, d = chosen.depth;
        if (w <= 0 || d <= 0) return out;
        int ox = anchor.m_123341_() + (w - 1) / 2;
        int oz = anchor.m_123343_() - (d - 1) / 2;
        int wallRelY = 1 - chosen.yOffset + 1;
        ListTag blocks = chosen.nbt.m_128437_("blocks", 10);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag b = blocks.m_128728_(i);
            if (b.m_128451_("y") != wallRelY) continue;
            String id = blockName(b);
            if (id == null || id.endsWith("air")) continue;
            int relX = b.m_128451_("x"), relZ = b.m_128451_("z");
            int wx = ox - (w - 1 - relX);
            int wz = oz + relZ;
            out.add(((long) wx << 32) ^ (wz & 0xFFFFFFFFL));
        }
        return out;
    }

    /**
     * Extent of the placed footprint from its anchor block toward a unit horizontal direction
     * {@code (dx,dz)}, in blocks; 0 for a zero direction. The anchor↔center offset is parity-dependent,
     * so this uses {@code (size-1)/2} per axis.
     */
    public static int extentToward(Chosen chosen, int dx, int dz) {
        if (chosen == null) return 0;
        return extentToward(chosen.width, chosen.depth, dx, dz);
    }

    /** As {@link #extentToward(Chosen,int,int)} but from raw dimensions. */
    public static int extentToward(int width, int depth, int dx, int dz) {
        int w = Math.max(1, width), d = Math.max(1, depth);
        if (dx > 0) return (w - 1) / 2;
        if (dx < 0) return w - 1 - (w - 1) / 2;
        if (dz < 0) return (d - 1) / 2;
        if (dz > 0) return d - 1 - (d - 1) / 2;
        return 0;
    }

    /**
     * Packed {@code (wx<<32 ^ (wz&0xffffffff))} keys of footprint columns that conflict with a road:
     * any {@code dirt_path} block ({@link #isRoadBlock}), or a plank block in the top buildable layer
     * ({@code y == 1 - chosen.yOffset}).
     */
    public static java.util.Set<Long> roadBlockColumns(BlockPos anchor, Chosen chosen) {
        java.util.Set<Long> out = new java.util.HashSet<>();
        if (anchor == null || chosen == null || chosen.nbt == null) return out;
        int w = chosen.width, d = chosen.depth;
        if (w <= 0 || d <= 0) return out;
        int ox = anchor.m_123341_() + (w - 1) / 2;
        int oz = anchor.m_123343_() - (d - 1) / 2;
        final int deckRelY = 1 - chosen.yOffset;       // the building's TOP buildable layer only
        ListTag blocks = chosen.nbt.m_128437_("blocks", 10);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag b = blocks.m_128728_(i);
            String id = blockName(b);
            boolean conflict = isRoadBlock(id)
                    // an interior floor block in the top buildable layer
                    || (isPlankBlock(id) && b.m_128451_("y") == deckRelY);
            if (!conflict) continue;
            int relX = b.m_128451_("x"), relZ = b.m_128451_("z");
            int wx = ox - (w - 1 - relX);
            int wz = oz + relZ;
            out.add(((long) wx << 32) ^ (wz & 0xFFFFFFFFL));
        }
        return out;
    }

    /** True only for {@code minecraft:dirt_path}. */
    private static boolean isRoadBlock(String id) {
        return "minecraft:dirt_path".equals(id);
    }

    private static boolean isPlankBlock(String id) {
        // Any wood variant, matched by the _planks suffix.
        return id != null && id.endsWith("_planks");
    }

    /**
     * The approach-connection columns: door columns plus walkable openings from {@link #openingColumns},
     * de-duplicated.
     */
    public static List<BlockPos> connectionColumns(BlockPos anchor, Chosen chosen) {
        List<BlockPos> out = doorColumns(anchor, chosen);
        java.util.Set<Long> seen = new java.util.HashSet<>();
        for (BlockPos p : out) seen.add(((long) p.m_123341_() << 32) ^ (p.m_123343_() & 0xFFFFFFFFL));
        for (BlockPos p : openingColumns(anchor, chosen)) {
            long key = ((long) p.m_123341_() << 32) ^ (p.m_123343_() & 0xFFFFFFFFL);
            if (seen.add(key)) out.add(p);
        }
        return out;
    }

    /**
     * Walkable-opening footprint columns (absolute XZ, Y=0). An opening is a run of door cells (two free
     * cells with a solid cell above and a floor below, see {@link #isDoorCell}) along one axis, bounded at
     * both ends by two-high solid jambs, with at least one free cell in front of and behind the run.
     */
    public static List<BlockPos> openingColumns(BlockPos anchor, Chosen chosen) {
        List<BlockPos> out = new ArrayList<>();
        if (anchor == null || chosen == null || chosen.nbt == null) return out;
        int w = chosen.width, h = chosen.height, d = chosen.depth;
        if (w <= 0 || h <= 0 || d <= 0) return out;

        // Only in-bounds blueprint blocks that are not air-like count as solid.
        java.util.Set<Long> solid = new java.util.HashSet<>();
        ListTag blocks = chosen.nbt.m_128437_("blocks", 10);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag b = blocks.m_128728_(i);
            String id = blockName(b);
            if (isAirLike(id)) continue;
            int rx = b.m_128451_("x"), ry = b.m_128451_("y"), rz = b.m_128451_("z");
            if (rx >= 0 && rx < w && ry >= 0 && ry < h && rz >= 0 && rz < d) solid.add(packRel(rx, ry, rz));
        }
        if (solid.isEmpty()) return out;

        final int ox = anchor.m_123341_() + (w - 1) / 2;
        final int oz = anchor.m_123343_() - (d - 1) / 2;

        java.util.Set<Long> seen = new java.util.HashSet<>();
        // Runs along X: jambs at x-1 / x+1, free cells checked at z±1.
        // y stops at h-2 so y+1 stays inside the template.
        for (int rz = 0; rz < d; rz++) {
            for (int ry = 0; ry + 1 < h; ry++) {
                int rx = 0;
                while (rx < w) {
                    if (!isDoorCell(solid, w, h, d, rx, ry, rz)) { rx++; continue; }
                    int start = rx;
                    while (rx < w && isDoorCell(solid, w, h, d, rx, ry, rz)) rx++;
                    int end = rx - 1;
                    boolean leftJamb  = isSolid(solid, w, h, d, start - 1, ry, rz)
                                     && isSolid(solid, w, h, d, start - 1, ry + 1, rz);
                    boolean rightJamb = isSolid(solid, w, h, d, end + 1, ry, rz)
                                     && isSolid(solid, w, h, d, end + 1, ry + 1, rz);
                    if (!leftJamb || !rightJamb) continue;
                    boolean front = false, back = false;
                    for (int cx = start; cx <= end; cx++) {
                        if (!isSolid(solid, w, h, d, cx, ry, rz + 1)) front = true;
                        if (!isSolid(solid, w, h, d, cx, ry, rz - 1)) back = true;
                    }
                    if (!front || !back) continue;
                    for (int cx = start; cx <= end; cx++) {
                        int wx = ox - (w - 1 - cx);
                        int wz = oz + rz;
                        emitColumn(out, seen, wx, wz);
                    }
                }
            }
        }

        // Runs along Z: jambs at z-1 / z+1, free cells checked at x±1.
        for (int rx = 0; rx < w; rx++) {
            for (int ry = 0; ry + 1 < h; ry++) {
                int rz = 0;
                while (rz < d) {
                    if (!isDoorCell(solid, w, h, d, rx, ry, rz)) { rz++; continue; }
                    int start = rz;
                    while (rz < d && isDoorCell(solid, w, h, d, rx, ry, rz)) rz++;
                    int end = rz - 1;
                    boolean leftJamb  = isSolid(solid, w, h, d, rx, ry, start - 1)
                                     && isSolid(solid, w, h, d, rx, ry + 1, start - 1);
                    boolean rightJamb = isSolid(solid, w, h, d, rx, ry, end + 1)
                                     && isSolid(solid, w, h, d, rx, ry + 1, end + 1);
                    if (!leftJamb || !rightJamb) continue;
                    boolean front = false, back = false;
                    for (int cz = start; cz <= end; cz++) {
                        if (!isSolid(solid, w, h, d, rx + 1, ry, cz)) front = true;
                        if (!isSolid(solid, w, h, d, rx - 1, ry, cz)) back = true;
                    }
                    if (!front || !back) continue;
                    for (int cz = start; cz <= end; cz++) {
                        int wx = ox - (w - 1 - rx);
                        int wz = oz + cz;
                        emitColumn(out, seen, wx, wz);
                    }
                }
            }
        }
        return out;
    }

    private static long packRel(int x, int y, int z) {
        return (((long) (x & 0xFFFFF)) << 40)
                | (((long) (y & 0xFFFFF)) << 20)
                | (long) (z & 0xFFFFF);
    }

    private static boolean isSolid(java.util.Set<Long> solid, int w, int h, int d, int x, int y, int z) {
        if (x < 0 || x >= w || y < 0 || y >= h || z < 0 || z >= d) return false;
        return solid.contains(packRel(x, y, z));
    }

    private static boolean isDoorCell(java.util.Set<Long> solid, int w, int h, int d, int x, int y, int z) {
        if (x < 0 || x >= w || z < 0 || z >= d) return false;
        if (isSolid(solid, w, h, d, x, y, z))     return false;
        if (isSolid(solid, w, h, d, x, y + 1, z)) return false;
        if (!isSolid(solid, w, h, d, x, y + 2, z)) return false;
        boolean floor = y == 0 || isSolid(solid, w, h, d, x, y - 1, z);
        return floor;
    }

    private static void emitColumn(List<BlockPos> out, java.util.Set<Long> seen, int wx, int wz) {
        long key = (((long) wx) << 32) ^ (wz & 0xFFFFFFFFL);
        if (seen.add(key)) out.add(new BlockPos(wx, 0, wz));
    }

    /** Dirt-family blueprint block ids that indicate a buried foundation at bottom layer. */
    private static boolean isDirtFoundation(String id) {
        return switch (id) {
            case "minecraft:dirt", "minecraft:coarse_dirt", "minecraft:grass_block",
                 "minecraft:podzol", "minecraft:rooted_dirt", "minecraft:mud",
                 "minecraft:mycelium", "minecraft:dirt_path", "minecraft:farmland" -> true;
            default -> false;
        };
    }

    /**
     * Workers-default structure key ({@code workers_default:<name>}, e.g. {@code workers_default:desert_fisher})
     * matching {@code role} for the given position's biome, or null if none exists.
     *
     * <p>First looks for the exact {@code <biome>_<role>} name in the biome's library (biome resolved via
     * {@link #normalizeBiome}), then for any name in that list ending in {@code _<role>}. Never throws;
     * any failure returns null.</p>
     */
    public static String workersStructureForRole(ServerLevel level, BlockPos pos, String role) {
        if (level == null || pos == null || role == null) return null;
        try {
            String biome = normalizeBiome(biomeKey(level, pos)); // desert/savanna/taiga/snowy/plains
            // 1) Exact: <biome>_<role> (e.g. plains + fisher -> plains_fisher).
            String want = biome + "_" + role;
            for (CompoundTag t : WorkersDefaultStructures.forBiome(biome)) {
                String name = t.m_128461_("name");
                if (name != null && want.equalsIgnoreCase(name)) return WORKERS_PREFIX + name;
            }
            // 2) Any same-role variant from this biome's list.
            for (CompoundTag t : WorkersDefaultStructures.forBiome(biome)) {
                String name = t.m_128461_("name");
                if (name != null && name.toLowerCase(java.util.Locale.ROOT).endsWith("_" + role)) return WORKERS_PREFIX + name;
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String biomeKey(ServerLevel level, BlockPos pos) {
        Biome biome = level.m_204166_(pos).m_203334_();
        ResourceLocation key = level.m_9598_().m_175515_(net.minecraft.core.registries.Registries.f_256952_).m_7981_(biome);
        return key != null ? key.m_135815_() : "plains";
    }

    private static String normalizeBiome(String biome) {
        if (biome == null) return "plains";
        if (biome.contains("desert")) return "desert";
        if (biome.contains("savanna")) return "savanna";
        if (biome.contains("badlands") || biome.contains("mesa")) return "desert";
        if (biome.contains("snow") || biome.contains("frozen") || biome.contains("ice") || biome.contains("grove")) return "snowy";
        if (biome.contains("taiga") || biome.contains("pine") || biome.contains("spruce")) return "taiga";
        return "plains";
    }
}
