/*
 * Runs a per-player, click-through checklist. Each queued structure is pasted as a live preview,
 * the tester's answers are gathered into a draft StructureMeta, and the draft is stored as
 * verified on confirm. start or startForKey builds a Session keyed by the player's UUID, fixes an
 * anchor offset by +3 on X and Z from the player, and hands over to beginCurrent, which loads the
 * draft, finds the ground origin and places the preview. Each button runs one subcommand that
 * fills part of the draft, moves Step forward and redraws the buttons through controls. confirm or
 * skip clears the preview, and advance moves to the next key until the queue runs out and the
 * session is dropped.
 */
package com.example.villagerecruits.commands;

import com.example.villagerecruits.sky.SkyHallCheck;
import com.example.villagerecruits.structures.ingame.InGameStructurePack;
import com.example.villagerecruits.structures.meta.CapturedStructures;
import com.example.villagerecruits.structures.meta.StructureMeta;
import com.example.villagerecruits.structures.meta.StructureMetaStore;
import com.example.villagerecruits.structures.meta.StructureType;
import com.example.villagerecruits.structures.production.ProductionStructurePool;
import com.example.villagerecruits.structures.production.ProductionSubtype;
import com.example.villagerecruits.structures.workers.WorkerStructureProvider;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * /vrtest — a guided, click-driven verification workflow.
 *
 * <p>One run goes through every registered structure that is not verified yet.
 * Structures are pasted at a <b>fixed world coordinate</b> that only moves when the
 * tester asks for it. Every step is a button; the rotation, the measured size, the
 * lowering and the type are entered by the tester.
 *
 * <p>Steps per structure:
 * <ol>
 *   <li><b>Facing</b>: the entrance must face the golden road (south side).</li>
 *   <li><b>Size</b>: confirm/override the measured footprint.</li>
 *   <li><b>Placement</b>: lower it 1 block ("down") or not.</li>
 *   <li><b>Type</b>: house / work / barracks / production / storage / decoration.</li>
 *   <li><b>Edit (optional)</b>: adjust the preview, then capture it into a NEW
 *       NBT. The capture is queued like a variant — it gets verified afterwards.
 *       Then click Confirm to save the meta and move to the next structure.</li>
 * </ol>
 */
public final class VRTestCommand {

    /** 2 | 16 = UPDATE_CLIENTS | UPDATE_KNOWN_SHAPE — no neighbour updates. */
    private static final int PAD_FLAGS = 18;
    private VRTestCommand() {}

    // ------------------------------------------------------------------
    // Session state
    // ------------------------------------------------------------------

    private enum Step { ROTATE, SIZE, DOWN, TYPE, FINISH }

    /**
     * Per-player run state. It lives in SESSIONS from start until stop or the end of the queue,
     * and every handler reads and changes it directly.
     */
    private static final class Session {
        /**
         * Keys in run order. capture inserts new keys just after index, so the list can grow while
         * the run is going.
         */
        final List<String> queue = new ArrayList<>();   // expanded run queue
        /**
         * Zero-based. advance increments it and ends the session once it reaches queue.size().
         */
        int index;                                      // current position in queue
        /**
         * Set by beginCurrent to queue.get(index). Every later handler works on this key until the
         * next structure begins.
         */
        String currentKey;
        /**
         * The Y stored here is always 0 and only X and Z are used; the ground height is looked up
         * separately into padOrigin.
         */
        BlockPos anchor;       // fixed XZ where the structure stands
        /** Where THIS structure stands (ground, same XZ as the anchor). Reset per building. */
        BlockPos padOrigin;
        /**
         * Preview rotation in degrees. rotate steps it by 90 and beginCurrent resets it to 0 for
         * each structure.
         */
        int rotation;          // 0/90/180/270
        /**
         * Set by edit and reset by beginCurrent; no handler reads it.
         */
        boolean editing;
        /**
         * Only decides which button row controls shows. The handlers do not check it, so a typed
         * subcommand runs in any step.
         */
        Step step = Step.ROTATE;
        // the meta being composed for the current structure
        StructureMeta draft;
        // placed preview, so it can be cleared
        final List<BlockPos> placed = new ArrayList<>();
        /**
         * Entrance-marker positions, kept apart from placed so capture can leave them out of the
         * region.
         */
        final List<BlockPos> markers = new ArrayList<>();
    }

    /**
     * Keyed by player UUID, so each player has at most one run. A new start or key replaces the
     * old entry.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    // ------------------------------------------------------------------
    // Registration
    // ------------------------------------------------------------------

    public static void register(RegisterCommandsEvent event) {
        // Everything hangs off one literal root, and every subcommand below is a sibling. The size
        // and capture branches take an optional width/height/depth triple, each bounded to 1..128
        // by the argument type. A non-positive size can therefore reach capture only through the
        // -1 sentinel passed when no size is typed.
        event.getDispatcher().register(Commands.m_82127_("vrtest")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("start").executes(c -> start(c.getSource())))
                // Verify exactly ONE structure, identified by its key. This is how a tester
                // re-checks something that was already verified. "start" skips verified keys.
                .then(Commands.m_82127_("key")
                        .then(Commands.m_82129_("key", StringArgumentType.greedyString())
                        .executes(c -> startForKey(c.getSource(),
                                StringArgumentType.getString(c, "key")))))
                .then(Commands.m_82127_("status").executes(c -> status(c.getSource())))
                // What the village-picker actually draws from at THIS spot.
                .then(Commands.m_82127_("pool").executes(c -> pool(c.getSource())))
                .then(Commands.m_82127_("skip").executes(c -> skip(c.getSource())))
                .then(Commands.m_82127_("move").executes(c -> move(c.getSource())))
                .then(Commands.m_82127_("stop").executes(c -> stop(c.getSource())))
                // --- every button maps to exactly one of these ---
                .then(Commands.m_82127_("rotate").executes(c -> rotate(c.getSource())))
                .then(Commands.m_82127_("facing")
                        .then(Commands.m_82127_("ok").executes(c -> facingOk(c.getSource()))))
                .then(Commands.m_82127_("size")
                        .then(Commands.m_82127_("ok").executes(c -> sizeOk(c.getSource())))
                        .then(Commands.m_82129_("w", IntegerArgumentType.integer(1, 128))
                        .then(Commands.m_82129_("h", IntegerArgumentType.integer(1, 128))
                        .then(Commands.m_82129_("d", IntegerArgumentType.integer(1, 128))
                        .executes(c -> sizeSet(c.getSource(),
                                IntegerArgumentType.getInteger(c, "w"),
                                IntegerArgumentType.getInteger(c, "h"),
                                IntegerArgumentType.getInteger(c, "d")))))))
                .then(Commands.m_82127_("down")
                        .then(Commands.m_82127_("yes").executes(c -> down(c.getSource(), true)))
                        .then(Commands.m_82127_("no").executes(c -> down(c.getSource(), false))))
                .then(Commands.m_82127_("type")
                        .then(Commands.m_82129_("type", StringArgumentType.word())
                                .executes(c -> type(c.getSource(),
                                        StringArgumentType.getString(c, "type"), ""))
                                // Production buildings carry a work subtype (lumber_camp,
                                // mine, farm...).
                                .then(Commands.m_82129_("subtype", StringArgumentType.greedyString())
                                        .executes(c -> type(c.getSource(),
                                                StringArgumentType.getString(c, "type"),
                                                StringArgumentType.getString(c, "subtype"))))))
                .then(Commands.m_82127_("edit").executes(c -> edit(c.getSource())))
                .then(Commands.m_82127_("capture")
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .executes(c -> capture(c.getSource(),
                                        StringArgumentType.getString(c, "name"), -1, -1, -1))
                                .then(Commands.m_82129_("w", IntegerArgumentType.integer(1, 128))
                                .then(Commands.m_82129_("h", IntegerArgumentType.integer(1, 128))
                                .then(Commands.m_82129_("d", IntegerArgumentType.integer(1, 128))
                                .executes(c -> capture(c.getSource(),
                                        StringArgumentType.getString(c, "name"),
                                        IntegerArgumentType.getInteger(c, "w"),
                                        IntegerArgumentType.getInteger(c, "h"),
                                        IntegerArgumentType.getInteger(c, "d"))))))))
                .then(Commands.m_82127_("confirm").executes(c -> confirm(c.getSource()))));
    }

    /** Queues every registered structure that is not verified yet. */
    private static int start(CommandSourceStack src) {
        // Player-only, because the session, the anchor and the preview all depend on the player's
        // UUID and position.
        ServerPlayer p = src.m_230896_();
        if (p == null) { msg(src, "§cOnly a player."); return 0; }

        // LinkedHashSet keeps the provider's order while dropping repeats, so a key listed by
        // several candidates is queued once.
        Set<String> keys = new LinkedHashSet<>();
        for (WorkerStructureProvider.Candidate c : WorkerStructureProvider.allCandidates()) {
            if (!StructureMetaStore.isVerified(c.key)) keys.add(c.key);
        }
        // An empty queue counts as success, returning 1, and no session is created.
        if (keys.isEmpty()) {
            msg(src, "§aNo structure to verify (all already verified).");
            return 1;
        }

        Session s = new Session();
        s.queue.addAll(keys);
        // Worked example: a player at X=10, Z=-5 gives anchor (13, 0, -2). The Y of 0 is replaced
        // by the surface height in beginCurrent.
        s.anchor = new BlockPos(p.m_20183_().m_123341_() + 3, 0, p.m_20183_().m_123343_() + 3);
        // put replaces any session this player already had.
        SESSIONS.put(p.m_20148_(), s);

        msg(src, "§e=== /vrtest ===  §f" + s.queue.size() + " structures to verify (all biomes).");
        msg(src, "§7Every structure pastes at the SAME fixed spot. §fUse [Pad here] / /vrtest move §7to relocate it.");
        // Begins at index 0. If that key does not resolve, beginCurrent skips forward on its own.
        beginCurrent(src, p, s);
        return 1;
    }

    /**
     * Verify exactly one specific structure, even if it has already been verified before.
     */
    public static int startForKey(CommandSourceStack src, String key) {
        ServerPlayer p = src.m_230896_();
        if (p == null) { msg(src, "§cOnly a player."); return 0; }
        if (key == null || key.isBlank()) { msg(src, "§cNo structure key given."); return 0; }

        // Trims the greedy argument so that leading or trailing spaces do not become part of the
        // key.
        final String k = key.trim();
        // Checked up front at rotation 0, the same call beginCurrent makes. An unknown key fails
        // here with a hint instead of creating a one-entry session that ends at once.
        if (resolve(p, k, 0) == null) {
            msg(src, "§c" + k + " is not resolvable. §7Was it saved and did the datapack reload?");
            return 0;
        }

        Session s = new Session();
        // Unlike start, the verified flag is ignored: the queue holds exactly this key.
        // beginCurrent clears verified on the draft, so the re-check must be confirmed again.
        s.queue.add(k);
        s.anchor = new BlockPos(p.m_20183_().m_123341_() + 3, 0, p.m_20183_().m_123343_() + 3);
        SESSIONS.put(p.m_20148_(), s);

        msg(src, "§e=== /vrtest ===  §fverifying " + k);
        beginCurrent(src, p, s);
        return 1;
    }

    private static int status(CommandSourceStack src) {
        // Counts every stored meta with verified set, not only those from this run.
        long verified = StructureMetaStore.all().stream().filter(m -> m.verified).count();
        msg(src, "§eVerified (total in file): §f" + verified);
        Session s = session(src);
        if (s != null) {
            // One-based position: index 2 of a 7-key queue prints 3/7. A session past its last key
            // is already removed, so this never exceeds the queue size.
            msg(src, "§eSession: §f" + (s.index + 1) + "/" + s.queue.size()
                    + " §7(current: " + s.currentKey + ")");
        } else {
            msg(src, "§7No active session. §f/vrtest start");
        }
        return 1;
    }

    /**
     * Shows the candidate pool the village-picker would draw from at this spot, using
     * {@link WorkerStructureProvider#candidates}: verified keys per category, the production
     * pools per subtype, and registered keys that are not verified yet.
     */
    private static int pool(CommandSourceStack src) {
        ServerPlayer p = src.m_230896_();
        if (p == null) { msg(src, "§cOnly a player."); return 0; }
        ServerLevel lvl = level(p);
        // Uses the player's current position, not the session anchor, so the answer can differ
        // from what the pad shows.
        BlockPos at = p.m_20183_();

        Map<WorkerStructureProvider.Category, List<String>> verified = new LinkedHashMap<>();
        List<String> unverified = new ArrayList<>();
        for (WorkerStructureProvider.Candidate c : WorkerStructureProvider.candidates(lvl, at)) {
            // Production candidates are listed from ProductionStructurePool further down, so
            // skipping them here avoids listing them twice.
            if (c.category == WorkerStructureProvider.Category.PRODUCTION) continue; // own pools
            if (StructureMetaStore.isVerified(c.key)) {
                // LinkedHashMap keeps the categories in the order they are first seen. A list
                // exists only after a key is added, so no category prints with zero keys.
                verified.computeIfAbsent(c.category, x -> new ArrayList<>()).add(c.key);
            } else {
                unverified.add(c.key);
            }
        }

        msg(src, "§e=== /vrtest pool ===  §7what a village would draw from HERE");
        for (Map.Entry<WorkerStructureProvider.Category, List<String>> e : verified.entrySet()) {
            // Uniform over the category: each verified structure is 1/N of its plots.
            List<String> keys = e.getValue();
            // Worked example: 3 verified keys print about 33% each, since 100.0 / 3 = 33.3 rounds
            // to 33. keys.size() is never 0 here.
            msg(src, "§6" + e.getKey() + " §7(" + keys.size() + " verified — each ~"
                    + Math.round(100.0 / keys.size()) + "% of a " + e.getKey() + " plot)");
            for (String k : keys) {
                msg(src, "  §a✔ §f" + k);
            }
        }

        // Production buildings are listed from their own pools, one per subtype.
        msg(src, "§6PRODUCTION §7(one pool per subtype; the plot picks uniformly)");
        // Lists every subtype, including one whose pool is empty, which prints with a count of 0.
        for (ProductionSubtype s : ProductionSubtype.values()) {
            List<String> keys = ProductionStructurePool.keysFor(s);
            msg(src, "  §e" + s.metaSubtype() + " §7(" + keys.size() + ")");
            for (String k : keys) {
                // Checked per key, because a pool can hold keys that are built but not yet
                // verified.
                boolean v = StructureMetaStore.isVerified(k);
                msg(src, "    " + (v ? "§a✔ §f" : "§e⚠ §f") + k
                        + (v ? "" : " §7(built, but NOT rotated to the road until verified)"));
            }
        }

        // Printed only when something is unverified. Each line carries the /vrtest key command to
        // re-check that one key.
        if (!unverified.isEmpty()) {
            // Registered but not verified: the picker skips these.
            msg(src, "§c" + unverified.size() + " registered but NOT VERIFIED §7— skipped silently:");
            for (String k : unverified) {
                msg(src, "  §c✘ §f" + k + " §7/vrtest key " + k);
            }
        }
        msg(src, "§7Not listed at all? The descriptor never loaded, or its categories exclude this biome.");
        return 1;
    }

    private static int skip(CommandSourceStack src) {
        ServerPlayer p = src.m_230896_();
        Session s = session(src);
        if (s == null || p == null) { msg(src, "§cNo session. /vrtest start"); return 0; }
        // When this was the last key, advance places nothing, so without this clear the preview
        // would stay in the world. Nothing is written to the store; the draft for this key is
        // dropped.
        clear(p, s);
        advance(src, p, s);
        return 1;
    }

    /** Moves the pad to where the tester stands. */
    private static int move(CommandSourceStack src) {
        ServerPlayer p = src.m_230896_();
        Session s = session(src);
        if (s == null || p == null) { msg(src, "§cNo session. /vrtest start"); return 0; }
        // Removes the preview at the old spot. The recorded positions are absolute, so they are
        // cleared correctly before the anchor changes.
        clear(p, s);
        s.anchor = new BlockPos(p.m_20183_().m_123341_() + 3, 0, p.m_20183_().m_123343_() + 3);
        // Ground height of the new anchor column from the WORLD_SURFACE heightmap. It is computed
        // here because beginCurrent, which normally sets padOrigin, is not called.
        int oy = level(p).m_6924_(Heightmap.Types.WORLD_SURFACE,
                s.anchor.m_123341_(), s.anchor.m_123343_());
        s.padOrigin = new BlockPos(s.anchor.m_123341_(), oy, s.anchor.m_123343_());
        // Rotation, step and draft are kept, so the tester carries on with the same structure at
        // the new spot.
        placePreview(src, p, s);
        msg(src, "§aPad moved here. Every following structure pastes at this fixed spot.");
        controls(src, s);
        return 1;
    }

    private static int stop(CommandSourceStack src) {
        ServerPlayer p = src.m_230896_();
        Session s = session(src);
        // Clears only when a session exists. The map entry is removed and the closing message sent
        // in every case.
        if (s != null && p != null) clear(p, s);
        if (p != null) SESSIONS.remove(p.m_20148_());
        msg(src, "§7/vrtest session closed.");
        return 1;
    }

    private static int rotate(CommandSourceStack src) {
        ServerPlayer p = src.m_230896_();
        Session s = session(src);
        if (s == null || p == null) { msg(src, "§cNo session. /vrtest start"); return 0; }
        // Cycles 0, 90, 180, 270 and back: 270 + 90 = 360, and 360 % 360 = 0. After Facing OK,
        // further rotation changes only the preview, not the recorded facing.
        s.rotation = (s.rotation + 90) % 360;
        placePreview(src, p, s);
        msg(src, "§bRotated to §f" + s.rotation + "°§b. The entrance must face the §6golden road (south side)§b.");
        controls(src, s);
        return 1;
    }

    private static int facingOk(CommandSourceStack src) {
        Session s = session(src);
        if (s == null) { msg(src, "§cNo session."); return 0; }
        // The tester's rotation is recorded as its inverse.
        s.draft.facing = (((360 - s.rotation) % 360) + 360) % 360;
        // draft is never null here once a session exists, because beginCurrent sets it before any
        // button is shown.
        s.step = Step.SIZE;
        msg(src, "§aFacing recorded §7(base entrance at " + s.draft.facing + "° from south).");
        controls(src, s);
        return 1;
    }

    private static int sizeOk(CommandSourceStack src) {
        ServerPlayer p = src.m_230896_();
        Session s = session(src);
        if (s == null || p == null) { msg(src, "§cNo session."); return 0; }
        // Re-resolved at the current rotation, so the accepted size is the footprint as measured
        // for the pose shown in the preview.
        WorkerStructureProvider.Chosen ch = resolve(p, s.currentKey, s.rotation);
        if (ch == null) { msg(src, "§cStructure not resolvable."); return 0; }
        // Delegates so both buttons share one path into the draft and on to Step.DOWN.
        return sizeSet(src, ch.width, ch.height, ch.depth);
    }

    private static int sizeSet(CommandSourceStack src, int w, int h, int d) {
        Session s = session(src);
        if (s == null) { msg(src, "§cNo session."); return 0; }
        // Overwrites all three sizes. Values from the manual button are already limited to 1..128
        // by the argument parser.
        s.draft.width = w; s.draft.height = h; s.draft.depth = d;
        s.step = Step.DOWN;
        msg(src, "§aMeasured footprint = §f" + w + "x" + h + "x" + d);
        controls(src, s);
        return 1;
    }

    private static int down(CommandSourceStack src, boolean buried) {
        Session s = session(src);
        if (s == null) { msg(src, "§cNo session."); return 0; }
        // Note the inversion: buried ("yes") stores 0 and ground level stores 1. This matches the
        // estimate line in beginCurrent, which reports a yOffset of 0 as "lower: yes".
        s.draft.yOffset = buried ? 0 : 1;           // 0 = buried foundation, 1 = ground level
        s.step = Step.TYPE;
        msg(src, "§aPlacement = §f" + (buried ? "lowered by 1 block (buried foundation)" : "at ground level"));
        controls(src, s);
        return 1;
    }

    private static int type(CommandSourceStack src, String type, String subtype) {
        Session s = session(src);
        if (s == null) { msg(src, "§cNo session."); return 0; }
        // How an unrecognised word maps is left to StructureType.parse.
        s.draft.type = StructureType.parse(type);
        // The one-word form passes "", which clears any subtype prefilled from the pack or from an
        // earlier meta.
        s.draft.subtype = subtype == null ? "" : subtype.trim();
        s.step = Step.FINISH;
        msg(src, "§aType = §f" + s.draft.type
                + (s.draft.subtype.isEmpty() ? "" : " (" + s.draft.subtype + ")"));
        controls(src, s);
        return 1;
    }

    // ------------------------------------------------------------------
    // Edit mode (optional) — edit the blocks on the pad, then capture them
    // into a NEW NBT instead of the original.
    // ------------------------------------------------------------------

    private static int edit(CommandSourceStack src) {
        Session s = session(src);
        if (s == null) { msg(src, "§cNo session."); return 0; }
        // Only sets the flag; capture does not require it, so capturing also works without
        // pressing Edit.
        s.editing = true;
        msg(src, "§dEDIT: feel free to edit the preview's blocks on the pad, then capture into a new NBT:");
        // The capture button's command ends with a space, so btn makes it a suggestion that the
        // tester completes with a name and an optional size.
        send(src, Component.m_237113_("  ")
                .m_7220_(btn("[Capture NBT…]",
                        "/vrtest capture ",
                        "Type: <name> [width height depth]", ChatFormatting.LIGHT_PURPLE))
                .m_7220_(Component.m_237113_("   "))
                .m_7220_(btn("[✔ Confirm]", "/vrtest confirm",
                        "Save the meta and move to the next", ChatFormatting.GREEN)));
        return 1;
    }

    /**
     * Captures the CURRENT blocks in the preview region (which include the tester's
     * edits) into a new captured structure, queued behind this structure so it gets
     * verified. The region is known exactly — it's where the preview was placed — so
     * no scanning/guessing is needed. Entrance markers are left out.
     */
    private static int capture(CommandSourceStack src, String name,
                               int w, int h, int d) {
        ServerPlayer p = src.m_230896_();
        Session s = session(src);
        if (s == null || p == null) { msg(src, "§cNo session."); return 0; }
        ServerLevel level = level(p);

        // The name-only form passes -1, so any non-positive value means "use the measured
        // footprint at the current rotation", the same pose the preview was placed in.
        if (w <= 0 || h <= 0 || d <= 0) {
            // No size given: fall back to the measured footprint of the current one.
            var ch = WorkerStructureProvider.resolveKeyRotated(level, p.m_20183_(), s.currentKey, s.rotation);
            if (ch == null) { msg(src, "§cStructure not resolvable for default size."); return 0; }
            w = ch.width; h = ch.height; d = ch.depth;
        }

        // Worked example: with the default size and a structure of depth 7, z runs 0..6 and the
        // marker row at z = 7 is outside anyway. This set matters when a larger typed depth
        // reaches into that row.
        Set<Long> skip = new HashSet<>();
        for (BlockPos m : s.markers) skip.add(m.m_121878_());

        ListTag blocks = new ListTag();
        // Scans the box from padOrigin in x, y, z order and stores offsets relative to that
        // origin, so the capture does not depend on where the pad stood. A 5x4x6 box visits 120
        // cells.
        for (int x = 0; x < w; x++)
            for (int y = 0; y < h; y++)
                for (int z = 0; z < d; z++) {
                    BlockPos wp = s.padOrigin.m_7918_(x, y, z);
                    if (skip.contains(wp.m_121878_())) continue;
                    BlockState st = level.m_8055_(wp);
                    // Cells failing this state check are not written. If none remain, the method
                    // returns 0 before anything is saved.
                    if (st.m_60795_()) continue;
                    CompoundTag stateTag = NbtUtils.m_129202_(st);
                    CompoundTag b = new CompoundTag();
                    b.m_128405_("x", x); b.m_128405_("y", y); b.m_128405_("z", z);
                    // The block name is kept next to the full state tag, both taken from the same
                    // serialized state.
                    b.m_128359_("block", stateTag.m_128461_("Name"));
                    b.m_128365_("state", stateTag);
                    blocks.add(b);
                }
        if (blocks.isEmpty()) { msg(src, "§cNo block found in the capture area."); return 0; }

        CompoundTag tag = new CompoundTag();
        tag.m_128359_("name", name);
        tag.m_128405_("width", w);
        tag.m_128405_("height", h);
        tag.m_128405_("depth", d);
        // The facing is a fixed string and the entities list is written empty. The variant's real
        // orientation is set when it comes up in the queue and Facing OK records it.
        tag.m_128359_("facing", "south");
        tag.m_128365_("blocks", blocks);
        tag.m_128365_("entities", new ListTag());

        // save returns the key the capture is stored under. That key, not the typed name, is the
        // one queued and linked.
        String capKey = CapturedStructures.save(name, tag);

        // Queue the variant right after the current one, linked to it via variantOf.
        StructureMeta variant = new StructureMeta(capKey);
        // This link appears as "variant of" in beginCurrent's estimate line when the capture comes
        // up for verification.
        variant.variantOf = s.currentKey;
        StructureMetaStore.put(variant);
        // Inserted at index + 1, so after confirm or skip the capture is next. Two captures in a
        // row each go to index + 1, so the later one is verified first.
        s.queue.add(s.index + 1, capKey);

        msg(src, "§aCaptured §f" + capKey + " §a(" + w + "x" + h + "x" + d + ", "
                + blocks.size() + " blocks). §7Will be verified after this one. "
                + "Now complete/§fconfirm§7 the original.");
        return 1;
    }

    // ------------------------------------------------------------------
    // Confirm / advance
    // ------------------------------------------------------------------

    private static int confirm(CommandSourceStack src) {
        ServerPlayer p = src.m_230896_();
        Session s = session(src);
        if (s == null || p == null) { msg(src, "§cNo session."); return 0; }
        s.draft.key = s.currentKey;
        // This is the only place verified is set. Skip never stores the draft, so the stored meta
        // keeps whatever state it had before.
        s.draft.verified = true;
        StructureMetaStore.put(s.draft);
        msg(src, "§a✔ Verified: §f" + s.currentKey);
        // Structures from our own pack also get their meta written into the world datapack.
        if (InGameStructurePack.isOurs(s.currentKey)) {
            try {
                InGameStructurePack.saveMeta(p.m_20194_(), s.draft);
                msg(src, "§7  written into the world datapack too — ready to share.");
            } catch (Exception e) {
                msg(src, "§eCould not write it into the datapack: " + e.getMessage());
            }
        }
        // Clears before advancing so that the next structure's ground height is read with this
        // preview gone.
        clear(p, s);
        advance(src, p, s);
        return 1;
    }

    private static void advance(CommandSourceStack src, ServerPlayer p, Session s) {
        // Incremented before the bounds check. Reaching the end removes the session, and the final
        // count covers the whole store.
        s.index++;
        if (s.index >= s.queue.size()) {
            SESSIONS.remove(p.m_20148_());
            long verified = StructureMetaStore.all().stream().filter(m -> m.verified).count();
            msg(src, "§e=== Done ===  §aAll structures (all biomes) have been handled.");
            msg(src, "§7File: §fconfig/village_recruits/structure_meta.json §7(" + verified + " verified).");
            return;
        }
        // beginCurrent may call advance again for an unresolvable key, so a run of such keys is
        // passed over through nested calls, one level per key.
        beginCurrent(src, p, s);
    }

    /** Loads the current structure's meta (if any) as the draft, resets visual state, shows the preview. */
    private static void beginCurrent(CommandSourceStack src, ServerPlayer p, Session s) {
        // Per-structure reset: rotation, edit flag and step go back to their starting values. The
        // anchor is kept, so every structure uses the same pad.
        s.currentKey = s.queue.get(s.index);
        s.rotation = 0;
        s.editing = false;
        s.step = Step.ROTATE;

        // Re-open an existing meta so a partial verification can be completed.
        StructureMeta existing = StructureMetaStore.get(s.currentKey);
        // A copy, so the stored meta stays untouched until confirm puts the draft back.
        s.draft = existing != null ? copyOf(existing) : new StructureMeta(s.currentKey);
        // Cleared so that a re-check needs a fresh confirm even when the stored meta was already
        // verified.
        s.draft.verified = false;

        // No type yet: take the type (and subtype, if none) declared by the in-game structure pack.
        if (s.draft.type == StructureType.UNKNOWN) {
            StructureType declared = InGameStructurePack.declaredTypeOf(p.m_20194_(), s.currentKey);
            if (declared != StructureType.UNKNOWN) {
                s.draft.type = declared;
                // An existing subtype wins; the pack's subtype fills only an empty one.
                if (s.draft.subtype.isEmpty()) {
                    s.draft.subtype = InGameStructurePack.declaredSubtypeOf(p.m_20194_(), s.currentKey);
                }
            }
        }

        // Rotation 0 gives the unrotated estimate printed below. The preview is placed with
        // s.rotation, which was just reset to 0 as well.
        var ch = resolve(p, s.currentKey, 0);
        if (ch == null) {
            msg(src, "§c[" + (s.index + 1) + "/" + s.queue.size() + "] " + s.currentKey + " not resolvable — skipping.");
            advance(src, p, s);
            return;
        }

        // Sky halls: print the recruit-block report for halls or structures with recruit blocks.
        try {
            SkyHallCheck.Report rep = SkyHallCheck.inspect(ch.nbt);
            // The report is also printed for any key containing "hall", even when it finds no
            // recruit blocks.
            if (rep.recruitBlocks > 0 || s.currentKey.contains("hall")) {
                for (String line : SkyHallCheck.lines(rep)) msg(src, line);
            }
        } catch (Throwable ignored) { /* diagnostic only — never block verification */ }

        // FIXED placement spot: the structure always stands at the same ground point.
        if (s.anchor == null) {
            s.anchor = new BlockPos(p.m_20183_().m_123341_() + 3, 0, p.m_20183_().m_123343_() + 3);
        }
        // Ground of THIS structure, taken from the anchor, not from the player's position.
        int ox = s.anchor.m_123341_(), oz = s.anchor.m_123343_();
        // Surface height of the anchor column, read after confirm or skip has cleared the previous
        // preview, so the old building does not raise the ground for the next one.
        int oy = level(p).m_6924_(Heightmap.Types.WORLD_SURFACE, ox, oz);
        s.padOrigin = new BlockPos(ox, oy, oz);

        placePreview(src, p, s);
        msg(src, "§e[" + (s.index + 1) + "/" + s.queue.size() + "] §b" + s.currentKey);
        // Uses the same inversion as down: a yOffset of 0 prints "lower: yes".
        msg(src, "§7  estimate: §f" + ch.width + "x" + ch.height + "x" + ch.depth
                + " §7| lower: §f" + (ch.yOffset == 0 ? "yes" : "no")
                + " §7| variant of: §f" + (s.draft.variantOf.isEmpty() ? "-" : s.draft.variantOf));
        controls(src, s);
    }

    // ------------------------------------------------------------------
    // Preview placement — always at the fixed anchor
    // ------------------------------------------------------------------

    private static void placePreview(CommandSourceStack src, ServerPlayer p, Session s) {
        ServerLevel level = level(p);
        // Clearing first means rotate and move never leave the previous pose standing.
        clear(p, s);
        // Rotation is applied by the provider. The NBT offsets come back already rotated and are
        // added to padOrigin as they are.
        WorkerStructureProvider.Chosen ch = resolve(p, s.currentKey, s.rotation);
        if (ch == null) { msg(src, "§cPreview not available."); return; }

        BlockPos origin = s.padOrigin;

        // Tag type 10 is the compound type, so only compound entries are read from the list.
        ListTag blocks = ch.nbt.m_128437_("blocks", 10);
        HolderLookup<Block> lookup = level.m_246945_(Registries.f_256747_);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag b = blocks.m_128728_(i);
            BlockPos wp = origin.m_7918_(b.m_128451_("x"), b.m_128451_("y"), b.m_128451_("z"));
            BlockState st;
            // An entry whose state cannot be read is skipped instead of aborting the whole
            // preview.
            try { st = NbtUtils.m_247651_(lookup, b.m_128469_("state")); }
            catch (Throwable t) { continue; }
            level.m_7731_(wp, st, PAD_FLAGS);
            // Each written position is recorded so that clear can undo exactly what was placed.
            s.placed.add(wp);
        }
        // Entrance marker: a line of blocks just past the south side.
        int depth = ch.depth;
        // The row sits at z = depth, one block past the last structure row (z = depth - 1), along
        // the full width. +Z is south, which is the side the entrance has to face. For depth 7 and
        // width 5, markers go to offsets (0..4, 0, 7).
        for (int x = 0; x < ch.width; x++) {
            BlockPos mp = origin.m_7918_(x, 0, depth);
            level.m_7731_(mp, Blocks.f_50074_.m_49966_(), PAD_FLAGS);
            s.markers.add(mp);
        }
    }

    /** Sets every preview and marker block back to air, without neighbour updates. */
    private static void clear(ServerPlayer p, Session s) {
        ServerLevel level = level(p);
        // Positions are absolute, so clearing works even after the anchor has moved.
        for (BlockPos pos : s.placed)  level.m_7731_(pos, Blocks.f_50016_.m_49966_(), PAD_FLAGS);
        for (BlockPos pos : s.markers) level.m_7731_(pos, Blocks.f_50016_.m_49966_(), PAD_FLAGS);
        // Emptying both lists makes a second clear harmless, which matters because placePreview
        // and its callers both clear.
        s.placed.clear();
        s.markers.clear();
    }

    // Resolves the key through the provider, rotated, at the player's position.
    private static WorkerStructureProvider.Chosen resolve(ServerPlayer p, String key, int rotation) {
        // The player's position is passed, not the pad's, so what resolves can depend on where the
        // tester stands.
        return WorkerStructureProvider.resolveKeyRotated(level(p), p.m_20183_(), key, rotation);
    }

    private static StructureMeta copyOf(StructureMeta o) {
        // Field-by-field copy. A null subtype or variantOf becomes "", which the later isEmpty
        // checks rely on.
        StructureMeta m = new StructureMeta(o.key);
        m.verified = o.verified;
        m.facing = o.facing;
        m.width = o.width; m.height = o.height; m.depth = o.depth;
        m.yOffset = o.yOffset;
        m.type = o.type;
        m.subtype = o.subtype == null ? "" : o.subtype;
        m.variantOf = o.variantOf == null ? "" : o.variantOf;
        return m;
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    private static ServerLevel level(ServerPlayer p) {
        return (ServerLevel) p.m_9236_();
    }

    private static Session session(CommandSourceStack src) {
        ServerPlayer p = src.m_230896_();
        // Null for non-player sources and for players without a run. Every handler treats null as
        // "no session".
        return p == null ? null : SESSIONS.get(p.m_20148_());
    }

    private static void msg(CommandSourceStack src, String s) {
        // Any exception while sending is swallowed so that a chat failure never aborts a command.
        // The text is wrapped in a supplier.
        try { src.m_288197_(() -> Component.m_237113_(s), false); } catch (Exception ignored) {}
    }

    private static void send(CommandSourceStack src, Component c) {
        try { src.m_288197_(() -> c, false); } catch (Exception ignored) {}
    }

    /** The button row for the current step, plus the always-available preview controls. */
    private static void controls(CommandSourceStack src, Session s) {
        // The always-present row of Rotate, Skip, Pad here and Stop is sent as its own line,
        // before the row for the current step.
        send(src, Component.m_237113_("  ")
                .m_7220_(btn("[⟳ Rotate]", "/vrtest rotate", "Rotate the preview by 90°", ChatFormatting.AQUA))
                .m_7220_(Component.m_237113_("  "))
                .m_7220_(btn("[Skip »]", "/vrtest skip", "Skip this structure", ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_("  "))
                .m_7220_(btn("[Pad here]", "/vrtest move", "Move the paste spot to where you're standing", ChatFormatting.LIGHT_PURPLE))
                .m_7220_(Component.m_237113_("  "))
                .m_7220_(btn("[Stop]", "/vrtest stop", "Close the session", ChatFormatting.RED)));

        MutableComponent line;
        // FINISH falls through to default, which offers Edit and Confirm.
        switch (s.step) {
            case ROTATE -> line = Component.m_237113_("  Entrance facing the §6golden road§r (south)? ")
                    .m_7220_(btn("[✔ Facing OK]", "/vrtest facing ok",
                            "Confirm the orientation and continue", ChatFormatting.GREEN));
            case SIZE -> line = Component.m_237113_("  Footprint: ")
                    .m_7220_(btn("[Use estimate]", "/vrtest size ok", "Accept the estimated size", ChatFormatting.GREEN))
                    .m_7220_(Component.m_237113_("   "))
                    .m_7220_(btn("[Manual…]", "/vrtest size ", "Type: <width> <height> <depth>", ChatFormatting.YELLOW));
            case DOWN -> line = Component.m_237113_("  Placement: ")
                    .m_7220_(btn("[Lower 1]", "/vrtest down yes", "Buried foundation (down 1 block)", ChatFormatting.GOLD))
                    .m_7220_(Component.m_237113_("   "))
                    .m_7220_(btn("[Ground level]", "/vrtest down no", "At ground level", ChatFormatting.GREEN));
            case TYPE -> {
                // A type declared beforehand is shown, but still has to be confirmed.
                if (s.draft.type != StructureType.UNKNOWN) {
                    msg(src, "§7  Type is already §f" + s.draft.type
                            + (s.draft.subtype.isEmpty() ? "" : " (" + s.draft.subtype + ")")
                            + "§7 from the building editor — just Confirm, or pick another to override it.");
                }
                line = Component.m_237113_("  Type: ")
                    .m_7220_(btn("[House]", "/vrtest type house", "House", ChatFormatting.GREEN)).m_7220_(Component.m_237113_(" "))
                    .m_7220_(btn("[Work]", "/vrtest type work", "Workplace", ChatFormatting.GREEN)).m_7220_(Component.m_237113_(" "))
                    .m_7220_(btn("[Barracks]", "/vrtest type barracks", "Barracks", ChatFormatting.GREEN)).m_7220_(Component.m_237113_(" "))
                    .m_7220_(btn("[Production]", "/vrtest type production", "Production building (lumber camp, mine, farm...)", ChatFormatting.GREEN)).m_7220_(Component.m_237113_(" "))
                    .m_7220_(btn("[Storage]", "/vrtest type storage", "Storage", ChatFormatting.GREEN)).m_7220_(Component.m_237113_(" "))
                    .m_7220_(btn("[Deco]", "/vrtest type decoration", "Decoration", ChatFormatting.GREEN));
            }
            default -> line = Component.m_237113_("  ")
                    .m_7220_(btn("[Edit]", "/vrtest edit", "Edit the blocks before capturing", ChatFormatting.LIGHT_PURPLE))
                    .m_7220_(Component.m_237113_("   "))
                    .m_7220_(btn("[✔ Confirm]", "/vrtest confirm", "Save the meta and move to the next", ChatFormatting.GREEN));
        }
        send(src, line);
    }

    private static MutableComponent btn(String label, String cmd, String hover, ChatFormatting color) {
        // Commands ending with a space are SUGGESTED (they need a typed argument),
        // the rest run as is.
        ClickEvent.Action action = cmd.endsWith(" ")
                ? ClickEvent.Action.SUGGEST_COMMAND : ClickEvent.Action.RUN_COMMAND;
        return Component.m_237113_(label).m_130938_(st -> st
                .m_131140_(color).m_131136_(true)
                .m_131142_(new ClickEvent(action, cmd))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_(hover))));
    }
}
