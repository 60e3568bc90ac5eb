/*
 * Compares the values in this mod's loaded config files with the defaults each file's
 * ForgeConfigSpec declares, reports the differences, and on request writes the defaults back.
 * Every path starts from ours, which gathers the mod's configs sorted by short file name; diffs
 * then walks each spec and returns one Diff per value that is not the same as its default, sorted
 * by dotted path. status and reset print these, marking values that SupersededDefaults recognises
 * as old defaults. Only a confirmed reset changes config data, and only after backup has copied
 * that file.
 */
package com.example.villagerecruits.commands;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.example.villagerecruits.config.SupersededDefaults;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;

/**
 * {@code /vrconfig} — see what differs from this mod's defaults, and reset.
 *
 * <p><b>No argument changes anything.</b> {@code vrconfig} prints, per file, how
 * many values are not at their default; {@code vrconfig reset [file]} lists those
 * values and writes nothing; only {@code vrconfig reset [file] confirm} writes the
 * defaults into the file — keeping the previous file as
 * {@code backups/<name>.toml.bak-<date>}.
 *
 * <p>A value is reset only when it genuinely differs from the default: numbers
 * are compared by value and text case-insensitively.
 */
public final class VrConfigCommand {

    private VrConfigCommand() {}

    /**
     * Only configs whose mod id equals this string are gathered by ours, so every listing and
     * reset is limited to them.
     */
    private static final String MODID = "village_recruits";
    /** How many individual values a dry run lists before it summarises the rest. */
    private static final int MAX_LISTED = 12;
    /**
     * The stamp has one-second resolution, so a second backup of the same file in the same second
     * replaces the first because the copy uses REPLACE_EXISTING.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss", Locale.ROOT);

    /** Tab-completes the file names {@code reset} accepts, {@code all} first. */
    private static final SuggestionProvider<CommandSourceStack> FILES =
            (ctx, b) -> SharedSuggestionProvider.m_82970_(fileNames(), b);

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Both reset forms without confirm lead to a dry run; confirm is accepted either straight
        // after reset, meaning all files, or after a file name.
        dispatcher.register(Commands.m_82127_("vrconfig")
                .requires(src -> src.m_6761_(2))
                .executes(ctx -> status(ctx.getSource()))
                .then(Commands.m_82127_("reset")
                        .executes(ctx -> reset(ctx.getSource(), "all", false))
                        .then(Commands.m_82129_("file", StringArgumentType.word())
                                .suggests(FILES)
                                .executes(ctx -> reset(ctx.getSource(), file(ctx), false))
                                .then(Commands.m_82127_("confirm")
                                        .executes(ctx -> reset(ctx.getSource(), file(ctx), true))))
                        .then(Commands.m_82127_("confirm")
                                .executes(ctx -> reset(ctx.getSource(), "all", true)))));
    }

    private static String file(CommandContext<CommandSourceStack> ctx) {
        return StringArgumentType.getString(ctx, "file");
    }

    // ── status ───────────────────────────────────────────────────────────────

    private static int status(CommandSourceStack src) {
        List<ModConfig> configs = ours();
        if (configs.isEmpty()) {
            src.m_81352_(Component.m_237113_("No village_recruits config is loaded."));
            return 0;
        }
        src.m_288197_(() -> Component.m_237113_("=== " + MODID + " config ===").m_130940_(ChatFormatting.GOLD), false);

        // total sums the differences over every file and becomes the command result, so 0 means
        // every value is at its default.
        int total = 0;
        for (ModConfig mc : configs) {
            ForgeConfigSpec spec = specOf(mc);
            // A config whose spec is not a ForgeConfigSpec is reported as at defaults, because it
            // is given an empty diff list.
            List<Diff> diffs = spec == null ? List.of() : diffs(spec, mc.getConfigData());
            total += diffs.size();
            int n = diffs.size();
            src.m_288197_(() -> Component.m_237113_(" " + shortName(mc) + ".toml — ")
                    .m_130940_(ChatFormatting.AQUA)
                    .m_7220_(Component.m_237113_(n == 0 ? "at defaults" : n + " changed from default")
                            .m_130940_(n == 0 ? ChatFormatting.GRAY : ChatFormatting.YELLOW)), false);
        }
        // Copied into a final local because the message supplier is a lambda and cannot capture
        // the reassigned total.
        int t = total;
        src.m_288197_(() -> Component.m_237113_(t == 0
                        ? "Everything is at its default."
                        : t + " value(s) differ. /vrconfig reset [file] to see them, then add 'confirm' to write the defaults.")
                .m_130940_(ChatFormatting.GRAY), false);

        // staleCount recomputes the diffs for every file, so this extra pass is taken each time
        // the status is shown.
        int stale = staleCount();
        if (stale > 0) {
            int s = stale;
            src.m_288197_(() -> Component.m_237113_(s
                            + " of those still hold an OLD DEFAULT of this mod - almost certainly not your tuning. "
                            + "/vrconfig reset [file] marks them.")
                    .m_130940_(ChatFormatting.YELLOW), false);
        }
        return total;
    }

    // ── reset ────────────────────────────────────────────────────────────────

    private static int reset(CommandSourceStack src, String which, boolean confirm) {
        List<ModConfig> configs = ours();
        // ours returns a fresh mutable list, which is why filtering it in place with removeIf is
        // possible here; a name is matched ignoring case, so "Server" selects server.toml.
        if (!"all".equalsIgnoreCase(which)) {
            configs.removeIf(mc -> !shortName(mc).equalsIgnoreCase(which));
            if (configs.isEmpty()) {
                src.m_81352_(Component.m_237113_("No such config file: '" + which + "'. Known: "
                        + String.join(", ", fileNames())));
                return 0;
            }
        }

        int changed = 0;
        boolean anyWorldRestart = false;
        for (ModConfig mc : configs) {
            ForgeConfigSpec spec = specOf(mc);
            if (spec == null) continue;

            CommentedConfig data = mc.getConfigData();
            if (data == null) continue;

            List<Diff> diffs = diffs(spec, data);
            // changed counts every difference, including those beyond MAX_LISTED that are not
            // printed.
            changed += diffs.size();

            src.m_288197_(() -> Component.m_237113_("-- " + shortName(mc) + ".toml: "
                            + (diffs.isEmpty() ? "already at defaults" : diffs.size() + " to reset"))
                    .m_130940_(ChatFormatting.AQUA), false);
            for (int i = 0; i < diffs.size() && i < MAX_LISTED; i++) {
                Diff d = diffs.get(i);
                if (d.needsWorldRestart) anyWorldRestart = true;
                // A non-null match means the current value equals a default this mod shipped
                // earlier; such lines are coloured yellow and followed by a gold note explaining
                // it.
                SupersededDefaults.Old old = SupersededDefaults.match(d.path, d.current);
                src.m_288197_(() -> Component.m_237113_("   " + d.path + ": "
                                + show(d.current) + " -> " + show(d.def))
                        .m_130940_(old == null ? ChatFormatting.GRAY : ChatFormatting.YELLOW), false);
                if (old != null) src.m_288197_(() -> Component
                        .m_237113_("      ^ this mod's OLD DEFAULT (until " + old.since() + ") - " + old.why())
                        .m_130940_(ChatFormatting.GOLD), false);
            }
            if (diffs.size() > MAX_LISTED) {
                int rest = diffs.size() - MAX_LISTED;
                src.m_288197_(() -> Component.m_237113_("   ... and " + rest + " more")
                        .m_130940_(ChatFormatting.DARK_GRAY), false);
            }
            for (Diff d : diffs) if (d.needsWorldRestart) anyWorldRestart = true;
            // A dry run stops after listing, so nothing below, including the backup, runs without
            // confirm.
            if (!confirm) continue;

            // On confirm a file with no differences is still backed up, corrected and saved,
            // because only a failed backup skips these steps.
            Path backup = backup(src, mc);
            if (backup == null) {
                // A failed backup removes this file's count and stops. For example, if file A had
                // 3 differences and was written and file B's 2 cannot be backed up, changed goes
                // from 5 to 3, the loop ends and "Reset 3 value(s)" is reported; if nothing
                // earlier counted, the result is 0 with only the backup error shown.
                changed -= diffs.size();
                if (changed == 0) return 0;
                break;
            }
            for (Diff d : diffs) {
                // Defaults are set by path parts rather than the dotted path, so nested sections
                // are addressed level by level.
                try { data.set(d.pathParts, d.def); } catch (Exception e) { /* a value that cannot be set is left to spec.correct */ }
            }
            // correct runs before save so that any value the loop could not set is brought into
            // line with the spec before the file is written.
            spec.correct(data);
            mc.save();
            spec.afterReload();
            src.m_288197_(() -> Component.m_237113_("   written; previous file kept as "
                            + backup.getFileName())
                    .m_130940_(ChatFormatting.GREEN), false);
        }

        // The dry-run result is the number of values that would be reset, so it is 0 when
        // everything is already at default.
        if (!confirm) {
            int c = changed;
            src.m_288197_(() -> Component.m_237113_(c == 0
                            ? "Nothing to reset."
                            : "DRY RUN — nothing was written. Add 'confirm' to reset these " + c + " value(s).")
                    .m_130940_(c == 0 ? ChatFormatting.GRAY : ChatFormatting.YELLOW), false);
            return changed;
        }

        int c = changed;
        src.m_288197_(() -> Component.m_237113_("Reset " + c + " value(s) to default.")
                .m_130940_(ChatFormatting.GREEN), true);
        if (anyWorldRestart) src.m_288197_(() -> Component
                .m_237113_("Some of those are marked 'needs world restart' — reload the world to apply them.")
                .m_130940_(ChatFormatting.YELLOW), false);
        src.m_288197_(() -> Component
                .m_237113_("Everything else is live now. A few subsystems read their setting once at startup, so restart if something still behaves the old way.")
                .m_130940_(ChatFormatting.GRAY), false);
        return changed;
    }

    /**
     * Copies the previous file into a {@code backups} folder beside the config,
     * stamped with the current time. Returns null and changes nothing if the copy
     * cannot be made — a reset without a way back is not offered.
     */
    private static Path backup(CommandSourceStack src, ModConfig mc) {
        Path file = mc.getFullPath();
        // For a config at config/x.toml the backup becomes config/backups/x.toml.bak- followed by
        // the stamp.
        Path bak = file.resolveSibling("backups")
                .resolve(file.getFileName() + ".bak-" + LocalDateTime.now().format(STAMP));
        try {
            // If the file does not exist yet, nothing is copied but the planned backup path is
            // still returned, so the reset goes ahead.
            if (Files.exists(file)) {
                Files.createDirectories(bak.getParent());
                Files.copy(file, bak, StandardCopyOption.REPLACE_EXISTING);
            }
            return bak;
        } catch (Exception e) {
            src.m_81352_(Component.m_237113_("Could not back up " + file.getFileName()
                    + " (" + e + ") — it was left unchanged."));
            return null;
        }
    }

    // ── diffing ──────────────────────────────────────────────────────────────

    private static final class Diff {
        /**
         * The dotted form is used for display, sorting and old-default matching, while pathParts
         * is used to read and write the data.
         */
        final String path;
        final List<String> pathParts;
        final Object current;
        final Object def;
        final boolean needsWorldRestart;

        Diff(List<String> parts, Object current, Object def, boolean needsWorldRestart) {
            this.pathParts = parts;
            this.path = String.join(".", parts);
            this.current = current;
            this.def = def;
            this.needsWorldRestart = needsWorldRestart;
        }
    }

    private static List<Diff> diffs(ForgeConfigSpec spec, CommentedConfig data) {
        List<Diff> out = new ArrayList<>();
        if (data == null) return out;
        // The walk starts from an empty path prefix; each level adds its key, so a value inside
        // section a at key b ends up with the parts [a, b].
        collect(spec.getSpec(), data, new ArrayList<>(), out);
        // Sorting by dotted path gives a stable order for the listing and decides which 12
        // differences are shown when there are more.
        out.sort(Comparator.comparing(d -> d.path));
        return out;
    }

    /** Walks the SPEC — it knows every value even when the file holds none of it yet. */
    private static void collect(UnmodifiableConfig specNode, CommentedConfig data,
                                List<String> prefix, List<Diff> out) {
        for (Map.Entry<String, Object> e : specNode.valueMap().entrySet()) {
            // Each entry gets its own copy of the prefix, so sibling keys and nested calls never
            // share one list.
            List<String> path = new ArrayList<>(prefix);
            path.add(e.getKey());
            Object node = e.getValue();
            if (node instanceof UnmodifiableConfig sub) {
                collect(sub, data, path, out);
            } else if (node instanceof ForgeConfigSpec.ValueSpec vs) {
                Object def = writable(vs.getDefault());
                // A value absent from the file reads as null, which differs from any non-null
                // default, so it is listed and shown as <missing>.
                Object cur = data.get(path);
                // Spec nodes that are neither sections nor value specs are ignored.
                if (!same(cur, def)) out.add(new Diff(path, cur, def, vs.needsWorldRestart()));
            }
        }
    }

    /** Enums are written as their name, lists as a copy. */
    private static Object writable(Object def) {
        // Turning an enum into its name lets same compare it with text read from the file and
        // means the default is written as text.
        if (def instanceof Enum<?> en) return en.name();
        if (def instanceof List<?> list) return new ArrayList<>(list);
        return def;
    }

    /**
     * Equality that compares numbers by value and text case-insensitively, so a
     * value read back in another form is not reported as a difference.
     */
    private static boolean same(Object cur, Object def) {
        if (Objects.equals(cur, def)) return true;
        if (cur == null || def == null) return false;
        // Numbers are compared as doubles, so an Integer 5 in the file equals a Long 5 or a Double
        // 5.0 default.
        if (cur instanceof Number a && def instanceof Number b) return a.doubleValue() == b.doubleValue();
        // The text comparison runs only when at least one side is text; two differing non-text
        // values, such as two lists, count as different.
        if (!(cur instanceof CharSequence) && !(def instanceof CharSequence)) return false;
        // For example, a file value "normal" equals the enum default written as "NORMAL", and the
        // text "true" equals a Boolean true default.
        return String.valueOf(cur).equalsIgnoreCase(String.valueOf(def));
    }

    private static String show(Object v) {
        if (v == null) return "<missing>";
        String s = String.valueOf(v);
        // Values longer than 40 characters are cut to their first 37 plus "...", so each shown
        // value is at most 40 characters.
        return s.length() <= 40 ? s : s.substring(0, 37) + "...";
    }

    /**
     * One value that is off its CURRENT default but still holds a default this
     * mod shipped earlier.
     */
    public record Stale(String path, Object current, Object def, SupersededDefaults.Old old) {}

    /**
     * Every changed value that matches a KNOWN OLD DEFAULT.
     */
    public static List<Stale> stale() {
        List<Stale> out = new ArrayList<>();
        for (ModConfig mc : ours()) {
            ForgeConfigSpec spec = specOf(mc);
            if (spec == null) continue;
            for (Diff d : diffs(spec, mc.getConfigData())) {
                // A difference counts as stale only when the current value matches an old default
                // recorded for that same path.
                SupersededDefaults.Old old = SupersededDefaults.match(d.path, d.current);
                if (old != null) out.add(new Stale(d.path, d.current, d.def, old));
            }
        }
        return out;
    }

    private static int staleCount() {
        return stale().size();
    }

    // ── the config files ─────────────────────────────────────────────────────

    private static List<ModConfig> ours() {
        List<ModConfig> out = new ArrayList<>();
        try {
            // Every config set the tracker holds is searched, so the mod's configs are found
            // whatever their type.
            for (Collection<ModConfig> set : ConfigTracker.INSTANCE.configSets().values()) {
                for (ModConfig mc : set) if (MODID.equals(mc.getModId())) out.add(mc);
            }
        } catch (Throwable ignored) {}
        out.sort(Comparator.comparing(VrConfigCommand::shortName));
        return out;
    }

    private static ForgeConfigSpec specOf(ModConfig mc) {
        Object spec = mc.getSpec();
        return spec instanceof ForgeConfigSpec fcs ? fcs : null;
    }

    private static String shortName(ModConfig mc) {
        String n = mc.getFileName();
        // Both slash kinds are checked, so a name given with either separator loses its folders;
        // "sub/foo.toml" becomes "foo".
        int slash = Math.max(n.lastIndexOf('/'), n.lastIndexOf('\\'));
        if (slash >= 0) n = n.substring(slash + 1);
        return n.endsWith(".toml") ? n.substring(0, n.length() - 5) : n;
    }

    private static List<String> fileNames() {
        List<String> names = new ArrayList<>();
        // all is added first so that tab completion and the unknown-file message both offer it
        // before the real file names.
        names.add("all");
        for (ModConfig mc : ours()) names.add(shortName(mc));
        return names;
    }
}
