package com.example.villagerecruits.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;
import com.talhanation.recruits.client.ClientManager;
import com.talhanation.recruits.client.gui.worldmap.claim.ClaimRenderer;
import com.talhanation.recruits.client.gui.worldmap.claim.WorldMapClaimIndex;
import com.talhanation.recruits.client.gui.worldmap.render.MapRenderUtil;
import com.talhanation.recruits.client.gui.worldmap.storage.WorldMapCacheManager;
import com.talhanation.recruits.world.RecruitsClaim;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.slf4j.Logger;

/**
 * Draws the claims on the world map - fill, fog of war, faction colour,
 * outline, double-thick selection ring, name label - with each claim's outline
 * traced around the claim as a whole, so every claim appears as one piece.
 *
 * Everything here works on edges:
 *
 *  - Outline: a claim whose bounding box is not much larger than its chunk
 *    count measures itself into a reusable presence grid and emits each edge
 *    as a maximal run rather than a quad per chunk. A sparse claim keeps the
 *    per-chunk walk.
 *  - Fill: the same cells are swept row by row, and each row is merged into
 *    horizontal runs of a single colour; identical consecutive rows are drawn
 *    together as one band.
 *  - Classification: explored-ness is resolved once per measure, as booleans.
 *
 * The whole pass is viewport-culled.
 */
@OnlyIn(Dist.CLIENT)
public final class VRClaimMapRenderer {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Fill colour of unexplored chunks. */
    private static final int FOG_FILL_COLOR = 0x30303030;
    /** Outline colour of unexplored chunks. */
    private static final int FOG_OUTLINE_COLOR = 0x80555555;
    /** Alpha of the claim fill. */
    private static final int FILL_ALPHA = 0xA0 << 24;
    /** Alpha of the claim outline. */
    private static final int OUTLINE_ALPHA = 0xC8 << 24;
    /** The selection ring is drawn opaque white. */
    private static final int SELECTED_COLOR = 0xFFFFFFFF;

    /** Grid cells per claimed chunk up to which an outline is traced by perimeter. */
    private static final int SPARSE_AREA_FACTOR = 8;
    /** Extra cell allowance on top of the factor, so small claims on a long diagonal keep the fast path. */
    private static final int SPARSE_AREA_SLACK = 256;

    /**
     * Per-claim shapes, keyed by claim id. Rebuilt when the claim instance or
     * its chunk count changes.
     */
    private static final Map<UUID, Shape> SHAPES = new HashMap<>();

    private static boolean disabled = false;

    // --- reusable scratch, one pass per frame on the GUI thread ----------------

    /** Presence of the shape's bounding box, and exploredness for the shown chunks. */
    private static boolean[] present = new boolean[0];
    private static boolean[] explored = new boolean[0];
    /** Colours of the row being merged, and of the band being emitted. */
    private static int[] rowColors = new int[0];
    private static int[] bandColors = new int[0];

    /** The shape whose cells the grid currently holds. */
    private static Shape lastMeasured = null;

    private VRClaimMapRenderer() {
    }

    /**
     * Draws every claim in one pass. Returns {@code false} when the caller has
     * to draw with the base renderer instead: on the first failure the renderer
     * disables itself and every later frame falls back.
     */
    public static boolean render(GuiGraphics g, RecruitsClaim selected,
                                 double offsetX, double offsetZ, double scale, boolean fill) {
        if (disabled) return false;
        List<RecruitsClaim> claims = ClientManager.recruitsClaims;
        if (claims == null || claims.isEmpty()) return true;
        try {
            draw(g, claims, selected, offsetX, offsetZ, scale, fill);
            return true;
        } catch (Throwable t) {
            disabled = true;
            invalidate();
            LOGGER.error("[VR] merged claim overlay failed - falling back to the base renderer", t);
            return false;
        }
    }

    /** Drops the per-claim shapes; the next frame rebuilds them. */
    public static void invalidate() {
        SHAPES.clear();
        lastMeasured = null;
    }

    private static void draw(GuiGraphics g, List<RecruitsClaim> claims, RecruitsClaim selected,
                             double offsetX, double offsetZ, double scale, boolean fill) {
        Bounds bounds = Bounds.fromScreen(offsetX, offsetZ, scale);
        WorldMapCacheManager cache = WorldMapCacheManager.getInstance();
        // A creative admin sees every claim fully revealed.
        boolean fog = ClientManager.configFogOfWarEnabled && !isAdminCreative();

        // --- fill: below the outlines --------------------------------------------
        if (fill) {
            for (RecruitsClaim claim : claims) {
                Shape shape = shapeOf(claim);
                if (shape == null || !bounds.intersects(shape)) continue;
                int color = (FILL_ALPHA & 0xFF000000) | (ClaimRenderer.getClaimColor(claim) & 0x00FFFFFF);
                if (measure(shape, fog, cache)) {
                    fillMerged(g, shape, bounds, color, offsetX, offsetZ, scale);
                } else {
                    // The rare shape whose bounding box is mostly empty (a long thin
                    // claim): one quad per chunk instead of a huge presence grid.
                    fillPerChunk(g, claim, bounds, color, fog, cache, offsetX, offsetZ, scale);
                }
            }
        }

        // --- outlines: above every fill ------------------------------------------
        int thickness = Math.max(1, (int) Math.round(scale * 0.5));
        for (RecruitsClaim claim : claims) {
            Shape shape = shapeOf(claim);
            if (shape == null || !bounds.intersects(shape)) continue;
            int color = (OUTLINE_ALPHA & 0xFF000000) | (ClaimRenderer.getClaimColor(claim) & 0x00FFFFFF);
            outline(g, shape, bounds, color, FOG_OUTLINE_COLOR, thickness, fog, cache, offsetX, offsetZ, scale);
        }

        // --- names: above the outlines -------------------------------------------
        for (RecruitsClaim claim : claims) {
            Shape shape = shapeOf(claim);
            if (shape != null && bounds.intersects(shape)) name(g, claim, shape, fog, offsetX, offsetZ, scale);
        }

        // --- selection ring: opaque white, double thick, on top ------------------
        if (selected != null) {
            Shape shape = shapeOf(selected);
            if (shape != null && bounds.intersects(shape)) {
                // Twice the outline thickness, in whole pixels.
                outline(g, shape, bounds, SELECTED_COLOR, SELECTED_COLOR, Math.max(1, (int) scale),
                        false, cache, offsetX, offsetZ, scale);
            }
        }
    }

    // --- fill ----------------------------------------------------------------

    /**
     * Sweeps the grid row by row, fog-of-war classification included, and emits
     * one quad per horizontal run of a single colour. Consecutive identical rows
     * form a band that is drawn once, when the next differing row or the end of
     * the shape is reached.
     */
    private static void fillMerged(GuiGraphics g, Shape shape, Bounds bounds, int factionColor,
                                   double offsetX, double offsetZ, double scale) {
        int x0 = Math.max(shape.minX, bounds.minChunkX);
        int x1 = Math.min(shape.maxX, bounds.maxChunkX);
        int z0 = Math.max(shape.minZ, bounds.minChunkZ);
        int z1 = Math.min(shape.maxZ, bounds.maxChunkZ);
        if (x0 > x1 || z0 > z1) return;
        int w = x1 - x0 + 1;
        rowColors = ensureInt(rowColors, w);
        bandColors = ensureInt(bandColors, w);
        int bandStart = Integer.MIN_VALUE;
        for (int z = z0; z <= z1; z++) {
            for (int i = 0; i < w; i++) {
                int x = x0 + i;
                rowColors[i] = !shape.at(x, z) ? 0 : shape.exploredAt(x, z) ? factionColor : FOG_FILL_COLOR;
            }
            if (bandStart == Integer.MIN_VALUE) {
                System.arraycopy(rowColors, 0, bandColors, 0, w);
                bandStart = z;
            } else if (!sameRow(bandColors, rowColors, w)) {
                // The band took another shape: flush it, start the next.
                emitBand(g, bandColors, w, x0, bandStart, z - 1, offsetX, offsetZ, scale);
                System.arraycopy(rowColors, 0, bandColors, 0, w);
                bandStart = z;
            }
        }
        if (bandStart != Integer.MIN_VALUE) emitBand(g, bandColors, w, x0, bandStart, z1, offsetX, offsetZ, scale);
    }

    private static void emitBand(GuiGraphics g, int[] colors, int w, int x0,
                                 int zStart, int zEnd, double offsetX, double offsetZ, double scale) {
        int i = 0;
        while (i < w) {
            int color = colors[i];
            if (color == 0) { i++; continue; }
            int j = i;
            while (j + 1 < w && colors[j + 1] == color) j++;
            quad(g, x0 + i, zStart, x0 + j + 1, zEnd + 1, color, offsetX, offsetZ, scale);
            i = j + 1;
        }
    }

    /** Per-chunk fill for shapes too sparse to measure by bounding box. */
    private static void fillPerChunk(GuiGraphics g, RecruitsClaim claim, Bounds bounds, int factionColor,
                                     boolean fog, WorldMapCacheManager cache,
                                     double offsetX, double offsetZ, double scale) {
        for (ChunkPos chunk : claim.getClaimedChunks()) {
            if (chunk == null || !bounds.contains(chunk.f_45578_, chunk.f_45579_)) continue;
            boolean seen = !fog || cache.isChunkExplored(chunk);
            quad(g, chunk.f_45578_, chunk.f_45579_, chunk.f_45578_ + 1, chunk.f_45579_ + 1,
                    seen ? factionColor : FOG_FILL_COLOR, offsetX, offsetZ, scale);
        }
    }

    // --- outline -------------------------------------------------------------

    /** Traces the shape's outline by perimeter; per-chunk for the rare sparse shape. */
    private static void outline(GuiGraphics g, Shape shape, Bounds bounds,
                                int factionColor, int fogColor, int thickness, boolean fog,
                                WorldMapCacheManager cache, double offsetX, double offsetZ, double scale) {
        if (!measure(shape, fog, cache)) {
            outlinePerChunk(g, shape, bounds, factionColor, fogColor, thickness, fog, cache, offsetX, offsetZ, scale);
            return;
        }
        int x0 = Math.max(shape.minX, bounds.minChunkX);
        int x1 = Math.min(shape.maxX, bounds.maxChunkX);
        int z0 = Math.max(shape.minZ, bounds.minChunkZ);
        int z1 = Math.min(shape.maxZ, bounds.maxChunkZ);
        if (x0 > x1 || z0 > z1) return;

        double t = thickness;
        // Horizontal edges: north and south, one run at a time.
        for (int z = z0; z <= z1; z++) {
            emitRun(g, shape, x0, x1, z, true, true, factionColor, fogColor, fog, offsetX, offsetZ, scale, t);
            emitRun(g, shape, x0, x1, z, true, false, factionColor, fogColor, fog, offsetX, offsetZ, scale, t);
        }
        // Vertical edges: west and east.
        for (int x = x0; x <= x1; x++) {
            emitRun(g, shape, z0, z1, x, false, true, factionColor, fogColor, fog, offsetX, offsetZ, scale, t);
            emitRun(g, shape, z0, z1, x, false, false, factionColor, fogColor, fog, offsetX, offsetZ, scale, t);
        }
        // An irregular outline gets caps at its inner corners, where three of the
        // four cells around a crossing are claimed.
        if (!shape.rectangular) {
            cornerCaps(g, shape, bounds, factionColor, fogColor, Math.max(1.0, t), fog, offsetX, offsetZ, scale);
        }
    }

    /** Emits the runs of identical colour along one side of one row or column. */
    private static void emitRun(GuiGraphics g, Shape shape, int from, int to, int line, boolean horizontal,
                                boolean leading, int factionColor, int fogColor, boolean fog,
                                double offsetX, double offsetZ, double scale, double t) {
        int runStart = Integer.MIN_VALUE;
        int runColor = 0;
        for (int i = from; i <= to + 1; i++) {
            int color = 0;
            if (i <= to) {
                int x = horizontal ? i : line;
                int z = horizontal ? line : i;
                // The neighbour that decides this side: north/south look one row
                // out, west/east one column out.
                int nx = horizontal ? x : (leading ? x - 1 : x + 1);
                int nz = horizontal ? (leading ? z - 1 : z + 1) : z;
                if (shape.at(x, z) && !shape.at(nx, nz)) {
                    color = (fog && !shape.exploredAt(x, z)) ? fogColor : factionColor;
                }
            }
            if (color != runColor) {
                if (runColor != 0) emitEdge(g, runStart, i - 1, line, horizontal, leading, runColor, offsetX, offsetZ, scale, t);
                runColor = color;
                runStart = i;
            }
        }
    }

    private static void emitEdge(GuiGraphics g, int from, int to, int line, boolean horizontal, boolean leading,
                                 int color, double offsetX, double offsetZ, double scale, double t) {
        if (horizontal) {
            double x1 = px(from, offsetX, scale);
            double x2 = px(to + 1, offsetX, scale);
            double z1 = px(line, offsetZ, scale);
            double z2 = px(line + 1, offsetZ, scale);
            if (leading) MapRenderUtil.fill(g, x1, z1, x2, z1 + t, color);     // north edge
            else         MapRenderUtil.fill(g, x1, z2 - t, x2, z2, color);     // south edge
        } else {
            double z1 = px(from, offsetZ, scale);
            double z2 = px(to + 1, offsetZ, scale);
            double x1 = px(line, offsetX, scale);
            double x2 = px(line + 1, offsetX, scale);
            if (leading) MapRenderUtil.fill(g, x1, z1, x1 + t, z2, color);     // west edge
            else         MapRenderUtil.fill(g, x2 - t, z1, x2, z2, color);     // east edge
        }
    }

    /** Per-chunk outline for shapes too sparse to measure by bounding box. */
    private static void outlinePerChunk(GuiGraphics g, Shape shape, Bounds bounds,
                                        int factionColor, int fogColor, int thickness, boolean fog,
                                        WorldMapCacheManager cache, double offsetX, double offsetZ, double scale) {
        double t = thickness;
        for (ChunkPos chunk : shape.claim.getClaimedChunks()) {
            if (chunk == null || !bounds.contains(chunk.f_45578_, chunk.f_45579_)) continue;
            int color = (fog && !cache.isChunkExplored(chunk)) ? fogColor : factionColor;
            double x1 = px(chunk.f_45578_, offsetX, scale);
            double x2 = px(chunk.f_45578_ + 1, offsetX, scale);
            double z1 = px(chunk.f_45579_, offsetZ, scale);
            double z2 = px(chunk.f_45579_ + 1, offsetZ, scale);
            if (!shape.has(chunk.f_45578_, chunk.f_45579_ - 1)) MapRenderUtil.fill(g, x1, z1, x2, z1 + t, color); // north
            if (!shape.has(chunk.f_45578_, chunk.f_45579_ + 1)) MapRenderUtil.fill(g, x1, z2 - t, x2, z2, color); // south
            if (!shape.has(chunk.f_45578_ - 1, chunk.f_45579_)) MapRenderUtil.fill(g, x1, z1, x1 + t, z2, color); // west
            if (!shape.has(chunk.f_45578_ + 1, chunk.f_45579_)) MapRenderUtil.fill(g, x2 - t, z1, x2, z2, color); // east
        }
    }

    /**
     * Fills a square cap at every grid crossing where exactly three of the four
     * surrounding cells are claimed, closing the gap the edge runs leave at an
     * inner corner.
     */
    private static void cornerCaps(GuiGraphics g, Shape shape, Bounds bounds, int factionColor, int fogColor, double t,
                                   boolean fog, double offsetX, double offsetZ, double scale) {
        int x0 = Math.max(shape.minX, bounds.minChunkX - 1);
        int x1 = Math.min(shape.maxX + 1, bounds.maxChunkX + 1);
        int z0 = Math.max(shape.minZ, bounds.minChunkZ - 1);
        int z1 = Math.min(shape.maxZ + 1, bounds.maxChunkZ + 1);
        for (int gz = z0; gz <= z1; gz++) {
            for (int gx = x0; gx <= x1; gx++) {
                boolean nw = shape.at(gx - 1, gz - 1), ne = shape.at(gx, gz - 1);
                boolean sw = shape.at(gx - 1, gz), se = shape.at(gx, gz);
                if ((nw ? 1 : 0) + (ne ? 1 : 0) + (sw ? 1 : 0) + (se ? 1 : 0) != 3) continue;
                int color = cornerColor(shape, gx, gz, factionColor, fogColor, fog);
                double px = px(gx, offsetX, scale);
                double pz = px(gz, offsetZ, scale);
                // The cap sits in the cell diagonally opposite the missing one.
                if (!nw) MapRenderUtil.fill(g, px, pz, px + t, pz + t, color);
                else if (!ne) MapRenderUtil.fill(g, px - t, pz, px, pz + t, color);
                else if (!sw) MapRenderUtil.fill(g, px, pz - t, px + t, pz, color);
                else MapRenderUtil.fill(g, px - t, pz - t, px, pz, color);
            }
        }
    }

    /** Fog colour only when none of the four cells around the crossing is claimed and explored. */
    private static int cornerColor(Shape shape, int gx, int gz, int factionColor, int fogColor, boolean fog) {
        if (!fog) return factionColor;
        boolean seen = seen(shape, gx - 1, gz - 1) || seen(shape, gx, gz - 1)
                || seen(shape, gx - 1, gz) || seen(shape, gx, gz);
        return seen ? factionColor : fogColor;
    }

    private static boolean seen(Shape shape, int x, int z) {
        return shape.at(x, z) && shape.exploredAt(x, z);
    }

    /** One name label for the whole claim. */
    private static void name(GuiGraphics g, RecruitsClaim claim, Shape shape, boolean fog,
                             double offsetX, double offsetZ, double scale) {
        if (scale < 1.0) return;
        boolean seen = !fog || ClaimRenderer.isClaimExplored(claim);
        Font font = Minecraft.m_91087_().f_91062_;
        String text = seen ? claim.getName() : "???";
        int color = seen ? 0xFFFFFF : 0x888888;
        // Centred on the bounding box.
        double centerWorldX = (shape.minX + shape.maxX + 1) * 16.0 / 2.0;
        double centerWorldZ = (shape.minZ + shape.maxZ + 1) * 16.0 / 2.0;
        double pixelX = offsetX + centerWorldX * scale;
        double pixelZ = offsetZ + centerWorldZ * scale;
        float textScale = (float) Math.min(1.0, scale / 1.25);
        int textWidth = font.m_92895_(text);
        int textHeight = 9;
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        pose.m_85837_(pixelX - (textWidth * textScale) / 2.0, pixelZ - (textHeight * textScale) / 2.0, 0.0);
        pose.m_85841_(textScale, textScale, 1f);
        g.m_280056_(font, text, 0, 0, color, false);
        pose.m_85849_();
    }

    // --- primitives ------------------------------------------------------------

    /** A rectangle of chunks, drawn as one quad. */
    private static void quad(GuiGraphics g, int chunkX1, int chunkZ1, int chunkX2, int chunkZ2, int color,
                             double offsetX, double offsetZ, double scale) {
        MapRenderUtil.fill(g, px(chunkX1, offsetX, scale), px(chunkZ1, offsetZ, scale),
                px(chunkX2, offsetX, scale), px(chunkZ2, offsetZ, scale), color);
    }

    private static double px(int chunkCoord, double offset, double scale) {
        return offset + chunkCoord * 16.0 * scale;
    }

    private static boolean sameRow(int[] a, int[] b, int len) {
        for (int i = 0; i < len; i++) if (a[i] != b[i]) return false;
        return true;
    }

    private static int[] ensureInt(int[] array, int len) {
        return array.length >= len ? array : new int[len];
    }

    private static boolean[] ensureBool(boolean[] array, int len) {
        return array.length >= len ? array : new boolean[len];
    }

    /** Creative-mode admins see every claim without fog of war. */
    private static boolean isAdminCreative() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return player != null && player.m_20310_(2) && player.m_7500_();
    }

    // --- measuring -----------------------------------------------------------

    /**
     * Loads {@code shape}'s presence grid and exploredness. Returns
     * {@code false} when the shape is too sparse to measure, in which case the
     * grid is marked unusable: claim after claim switches the grid between
     * shapes, and a later draw must never mistake the leftover cells of an
     * earlier one for its own.
     */
    private static boolean measure(Shape shape, boolean fog, WorldMapCacheManager cache) {
        if (lastMeasured != null && lastMeasured != shape) lastMeasured.gridUsable = false;
        lastMeasured = shape;
        shape.gridUsable = false;
        long area = (long) shape.width() * shape.height();
        if (area > (long) shape.count * SPARSE_AREA_FACTOR + SPARSE_AREA_SLACK) return false;
        int cells = (int) area;
        present = ensureBool(present, cells);
        explored = ensureBool(explored, cells);
        Arrays.fill(present, 0, cells, false);
        Arrays.fill(explored, 0, cells, false);
        for (ChunkPos chunk : shape.claim.getClaimedChunks()) {
            if (chunk == null) continue;
            int i = shape.index(chunk.f_45578_, chunk.f_45579_);
            if (i < 0) continue;
            present[i] = true;
            // Without fog every chunk reads as explored.
            explored[i] = !fog || cache.isChunkExplored(chunk);
        }
        shape.gridUsable = true;
        return true;
    }

    /** The claim's shape, cached by id and rebuilt when the claim instance or its chunk count changes. */
    private static Shape shapeOf(RecruitsClaim claim) {
        if (claim == null) return null;
        // A claim without chunks has no shape.
        List<ChunkPos> chunks = claim.getClaimedChunks();
        if (chunks == null || chunks.isEmpty()) return null;
        UUID id = claim.getUUID();
        if (id != null) {
            Shape cached = SHAPES.get(id);
            if (cached != null && cached.claim == claim && cached.count == chunks.size()) return cached;
        }
        Shape built = Shape.build(claim, chunks);
        if (built != null && id != null) SHAPES.put(id, built);
        return built;
    }

    // --- shapes and bounds ---------------------------------------------------

    /** A claim's chunks as a packed-long set plus the bounds that size the grid. */
    private static final class Shape {
        private final RecruitsClaim claim;
        private final LongOpenHashSet chunks;
        private final int count;
        private final int minX, maxX, minZ, maxZ;
        private final boolean rectangular;
        private boolean gridUsable;

        private Shape(RecruitsClaim claim, LongOpenHashSet chunks, int count,
                      int minX, int maxX, int minZ, int maxZ) {
            this.claim = claim;
            this.chunks = chunks;
            this.count = count;
            this.minX = minX;
            this.maxX = maxX;
            this.minZ = minZ;
            this.maxZ = maxZ;
            this.rectangular = (long) (maxX - minX + 1) * (maxZ - minZ + 1) == chunks.size();
        }

        private static Shape build(RecruitsClaim claim, List<ChunkPos> chunks) {
            LongOpenHashSet set = new LongOpenHashSet(chunks.size());
            int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
            int minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
            for (ChunkPos chunk : chunks) {
                if (chunk == null) continue;
                set.add(WorldMapClaimIndex.chunkKey(chunk));
                minX = Math.min(minX, chunk.f_45578_);
                maxX = Math.max(maxX, chunk.f_45578_);
                minZ = Math.min(minZ, chunk.f_45579_);
                maxZ = Math.max(maxZ, chunk.f_45579_);
            }
            if (minX == Integer.MAX_VALUE) return null;
            return new Shape(claim, set, chunks.size(), minX, maxX, minZ, maxZ);
        }

        private int width() { return maxX - minX + 1; }
        private int height() { return maxZ - minZ + 1; }

        private int index(int x, int z) {
            if (x < minX || x > maxX || z < minZ || z > maxZ) return -1;
            return (z - minZ) * width() + (x - minX);
        }

        private boolean at(int x, int z) {
            // A stale grid holds an earlier shape's cells: answer from the set.
            if (!gridUsable) return has(x, z);
            int i = index(x, z);
            return i >= 0 && present[i];
        }

        private boolean exploredAt(int x, int z) {
            int i = index(x, z);
            return i >= 0 && explored[i];
        }

        private boolean has(int x, int z) {
            return chunks.contains(WorldMapClaimIndex.chunkKey(x, z));
        }
    }

    /**
     * The chunk range the visible screen maps to, padded by a generous margin.
     * A non-positive scale culls nothing.
     */
    private record Bounds(int minChunkX, int maxChunkX, int minChunkZ, int maxChunkZ) {
        private static Bounds fromScreen(double offsetX, double offsetZ, double scale) {
            if (scale <= 0) {
                return new Bounds(Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
            }
            Minecraft minecraft = Minecraft.m_91087_();
            int width = minecraft.m_91268_().m_85443_();
            int height = minecraft.m_91268_().m_85444_();
            // Padded in both axes by at least the larger screen dimension.
            double margin = Math.max(256.0, Math.max(width, height));
            return new Bounds(
                    (int) Math.floor((-margin - offsetX) / scale / 16.0) - 1,
                    (int) Math.floor((width + margin - offsetX) / scale / 16.0) + 1,
                    (int) Math.floor((-margin - offsetZ) / scale / 16.0) - 1,
                    (int) Math.floor((height + margin - offsetZ) / scale / 16.0) + 1);
        }

        private boolean intersects(Shape shape) {
            return shape.maxX >= minChunkX && shape.minX <= maxChunkX
                    && shape.maxZ >= minChunkZ && shape.minZ <= maxChunkZ;
        }

        private boolean contains(int chunkX, int chunkZ) {
            return chunkX >= minChunkX && chunkX <= maxChunkX
                    && chunkZ >= minChunkZ && chunkZ <= maxChunkZ;
        }
    }
}
