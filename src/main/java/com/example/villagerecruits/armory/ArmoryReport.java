/*
 * Builds a plain-text report on one faction's armory and tries to save it to a timestamped file,
 * returning the text either way. build first prints the authored gear pages, sorted by rank, kind
 * and tier. It then groups the faction's loaded recruits by the GearKey that ArmoryAccess.keyFor
 * computes, flags groups whose key finds no authored gear even after the lower-tier fallback in
 * gearFor, and runs the diagnostic on up to sample bodies per group. Groups are keyed by their
 * display label, so keyOf rebuilds a GearKey from that label to look up the gear.
 */
package com.example.villagerecruits.armory;

import com.example.villagerecruits.curios.CuriosBridge;
import com.example.villagerecruits.economy.VillageEquipmentTiers;
import com.example.villagerecruits.events.VillageRecruitEvolution;
import com.example.villagerecruits.faction.VillageFaction;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Writes one text file describing a faction's armory.
 *
 * Two halves:
 * <ul>
 *   <li>the DOCTRINE: every authored gear page with its main, sidearm, offhand, armour sets
 *       and curios.</li>
 *   <li>the ROSTER, by the page each body reads, with what it is WEARING (accessories too) - and for a sample
 *       per page a diagnostic pass ({@link VillageRecruitEvolution#diagnoseRecruit}).</li>
 * </ul>
 */
public final class ArmoryReport {

    private ArmoryReport() {}

    /**
     * buildAndWrite fills path on success and error on an IOException, never both; text is always
     * set.
     */
    public record Written(String text, Path path, String error) {}

    /**
     * Build the report and, best effort, write it to
     * {@code village_recruits/armory-<stamp>.txt} under the server's directory.
     */
    public static Written buildAndWrite(ServerLevel level, VillageFaction faction, int sample) {
        // The text is built before any file work, so a failed write still hands back the full
        // report.
        String text = build(level, faction, sample);
        try {
            MinecraftServer server = level.m_7654_();
            Path dir = server.m_129971_("village_recruits").toPath();
            Files.createDirectories(dir);
            // Stamps have one-second resolution, so two reports in the same second share a name
            // and the second write replaces the first.
            String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
            Path out = dir.resolve("armory-" + stamp + ".txt");
            Files.writeString(out, text);
            return new Written(text, out, null);
        } catch (IOException e) {
            // Writing is best effort: the text is still returned.
            return new Written(text, null, e.getMessage());
        }
    }

    private static String build(ServerLevel level, VillageFaction faction, int sample) {
        StringBuilder out = new StringBuilder();
        out.append("=== VILLAGE RECRUITS - ARMORY REPORT ===\n");
        out.append("time:    ").append(LocalDateTime.now()).append('\n');
        // A null faction yields only the banner and time lines.
        if (faction == null) { out.append("No faction here.\n"); return out.toString(); }
        out.append("faction: ").append(faction.id).append('\n');
        out.append("cheat:   ").append(faction.cheatMode).append('\n');
        // Computed once and reused for every key below, so each body is measured against the same
        // best tier.
        int bestTier = VillageEquipmentTiers.bestTierFor(faction);
        out.append("best equipment tier the faction can reach: ").append(bestTier).append('\n');

        out.append("\n--- DOCTRINE (only pages with something authored) ---\n");
        if (faction.gear.isEmpty()) {
            out.append("NOTHING AUTHORED AT ALL. Every slot is on the automatic tier logic.\n");
        } else {
            List<GearKey> keys = new ArrayList<>(faction.gear.keySet());
            // Orders by rank, then kind (enum declaration order), then tier ascending; for
            // example, T1 comes before T3 on the same rank and kind.
            keys.sort((a, b) -> {
                int c = a.rank().compareTo(b.rank()); if (c != 0) return c;
                c = a.kind().compareTo(b.kind());   if (c != 0) return c;
                return Integer.compare(a.tier(), b.tier());
            });
            for (GearKey key : keys) {
                GearSet set = faction.gear.get(key);
                // Skips null or empty sets, so only pages that author something are printed.
                if (set == null || set.isEmpty()) continue;
                out.append("  ").append(key.rank().display).append(" / ").append(key.kind().display)
                   .append(" / T").append(key.tier()).append(":\n");
                line(out, "main", set.main);
                line(out, "sidearm", set.sidearm);
                line(out, "offhand", set.offhand);
                // Every armour set listed on its own line.
                for (int i = 0; i < set.armor.size(); i++) {
                    ArmorKit kit = set.armor.get(i);
                    out.append("      armour set ").append(i + 1)
                       .append(": ").append(piece(kit.head))
                       .append(" | ").append(piece(kit.chest))
                       .append(" | ").append(piece(kit.legs))
                       .append(" | ").append(piece(kit.feet)).append('\n');
                }
                set.curios.forEach((slot, ids) -> line(out, "curio:" + slot, ids));
            }
        }

        out.append("\n--- ROSTER, by the doctrine page each body READS ---\n");
        List<AbstractRecruitEntity> live = ArmoryRoster.live(level, faction);
        out.append("loaded bodies the doctrine governs: ").append(live.size()).append('\n');

        // Bucket by the page keyFor assembles, the same key the gear lookup uses.
        Map<String, List<AbstractRecruitEntity>> buckets = new LinkedHashMap<>();
        // The LinkedHashMap keeps pages in the order their first body appears in the live list, so
        // the roster and diagnostic sections list pages in the same order.
        for (AbstractRecruitEntity r : live) {
            // A single failing recruit must not stop the report.
            final GearKey key;
            // Catching Throwable files a failing recruit under its own label carrying the
            // exception text, so it still appears in the roster and diagnostic sections.
            try { key = ArmoryAccess.keyFor(level, faction, r, bestTier); }
            catch (Throwable t) { buckets.computeIfAbsent("<key failed: " + t + ">", k -> new ArrayList<>()).add(r); continue; }
            // The label format, for example "<rank> / <kind> / T2", must match the strings keyOf
            // compares against.
            buckets.computeIfAbsent(key.rank().display + " / " + key.kind().display + " / T" + key.tier(),
                    k -> new ArrayList<>()).add(r);
        }
        if (buckets.isEmpty()) out.append("  NO LOADED BODIES. Nothing can be equipped: stand in the village.\n");
        buckets.forEach((page, bodies) -> {
            out.append("  [").append(bodies.size()).append("] ").append(page);
            // Flag pages that resolve to no authored gear.
            GearKey k = keyOf(page, faction);
            // A failed-key label gives a null key and is flagged. gearFor falls back to lower
            // tiers, so a T3 page with only T1 authored is not flagged.
            GearSet authored = k == null ? null : ArmoryAccess.gearFor(faction, k);
            if (authored == null || authored.isEmpty())
                out.append("   <-- NO GEAR AUTHORED FOR THIS PAGE (these wear automatic gear only)");
            out.append('\n');
            for (AbstractRecruitEntity b : bodies) {
                out.append("        ").append(b.m_6095_().m_20675_())
                   .append(' ').append(b.m_20148_()).append('\n');
                out.append("          wearing: ").append(worn(b, EquipmentSlot.MAINHAND))
                   .append(" | ").append(worn(b, EquipmentSlot.OFFHAND))
                   .append(" | ").append(worn(b, EquipmentSlot.HEAD))
                   .append(" | ").append(worn(b, EquipmentSlot.CHEST))
                   .append(" | ").append(worn(b, EquipmentSlot.LEGS))
                   .append(" | ").append(worn(b, EquipmentSlot.FEET));
                // Only non-empty accessory slots are appended, each as slot=registry id.
                for (String slot : CuriosBridge.recruitSlots(level)) {
                    ItemStack curio = CuriosBridge.worn(b, slot);
                    if (!curio.m_41619_()) out.append(" | ").append(slot).append('=').append(ForgeRegistries.ITEMS.getKey(curio.m_41720_()));
                }
                out.append('\n');
            }
        });

        out.append("\n--- PER-BODY DIAGNOSTIC (sample; forces one equipment pass) ---\n");
        buckets.forEach((page, bodies) -> {
            // A sample of zero or less runs no diagnostics; a sample larger than the group covers
            // every body in it.
            for (int n = 0; n < Math.min(sample, bodies.size()); n++) {
                out.append("\n### ").append(page).append(" #").append(n + 1).append('\n');
                // Each diagnostic is wrapped on its own, so one throwing body does not cut off the
                // rest of the report.
                try { out.append(VillageRecruitEvolution.diagnoseRecruit(level, bodies.get(n))); }
                catch (Throwable ex) { out.append("diagnostic threw: ").append(ex).append('\n'); }
            }
        });
        return out.toString();
    }

    /** Rebuild the key from its own label. Scans the authored keys first, then every rank,
     *  kind and tier 1 to 3. */
    private static GearKey keyOf(String page, VillageFaction faction) {
        // Authored keys are tried first, so an authored tier outside 1 to 3 still matches.
        // Otherwise only tiers 1 to 3 are tried, and any other label, including a failed-key
        // label, returns null. The first match wins if display names repeat.
        for (GearKey k : faction.gear.keySet())
            if (page.equals(k.rank().display + " / " + k.kind().display + " / T" + k.tier())) return k;
        for (TroopClass rank : TroopClass.values())
            for (TroopKind kind : TroopKind.values())
                for (int t = 1; t <= 3; t++)
                    if (page.equals(rank.display + " / " + kind.display + " / T" + t))
                        return new GearKey(rank, kind, t);
        return null;
    }

    private static void line(StringBuilder out, String label, List<String> ids) {
        if (ids == null || ids.isEmpty()) return;
        out.append("      ").append(label).append(": ").append(String.join(", ", ids)).append('\n');
    }

    /**
     * A null or empty id prints as "-", so every armour set keeps its four columns.
     */
    private static String piece(String id) { return id == null || id.isEmpty() ? "-" : id; }

    private static String worn(AbstractRecruitEntity r, EquipmentSlot slot) {
        ItemStack s = r.m_6844_(slot);
        // An empty stack prints "-"; String.valueOf prints "null" rather than throwing when the
        // registry has no key for the item.
        if (s.m_41619_()) return "-";
        return String.valueOf(ForgeRegistries.ITEMS.getKey(s.m_41720_()));
    }
}
