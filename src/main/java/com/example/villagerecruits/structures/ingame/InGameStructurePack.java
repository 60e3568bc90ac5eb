package com.example.villagerecruits.structures.ingame;

import com.example.villagerecruits.datapack.InGameWorldPack;
import com.example.villagerecruits.structures.meta.StructureMeta;
import com.example.villagerecruits.structures.meta.StructureMetaStore;
import com.example.villagerecruits.structures.meta.StructureType;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.slf4j.Logger;

/**
 * Storage of structures captured in game: every captured structure becomes a
 * {@code .nbt} template addressable as {@code vr_ingame:<id>}, with a type descriptor
 * and an optional meta record, all written into the in-world data pack through
 * {@link InGameWorldPack}.
 */
public final class InGameStructurePack {

    private InGameStructurePack() {}

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new Gson();

    /** Structure NBTs — {@code structures/<id>.nbt}. */
    public static final String DIR_NBT = "structures";
    /** Type descriptors — {@code vr_structures/<id>.json}. */
    public static final String DIR_DESCRIPTOR = "vr_structures";

    /** Largest allowed capture side, per axis. */
    public static final int MAX_SIDE = 64;
    /** Meta records — {@code vr_structure_meta/<id>.json}. */
    public static final String DIR_META = "vr_structure_meta";

    /** The five territory categories, in editor order. */
    public static final List<String> CATEGORIES =
            List.of("plains", "taiga", "desert", "savanna", "snowy");

    /** The descriptor types a captured structure can declare. */
    public static final List<String> TYPES =
            List.of("house", "work", "barracks", "tower", "production");

    /** The production job subtypes. */
    public static final List<String> SUBTYPES =
            List.of("lumber", "mine", "wool", "farm", "cow", "forge", "tank_factory");

    /** Whether a descriptor type is the production class. */
    public static boolean isProduction(String type) {
        return "production".equalsIgnoreCase(type);
    }

    /** {@code vr_ingame:<id>} — the registered address of a captured structure. */
    public static String fullKey(String id) {
        return InGameWorldPack.fullId(id);
    }

    public static boolean isOurs(String key) {
        return key != null && key.startsWith("vr_ingame:");
    }

    /** The bare id of a {@link #fullKey}, or {@code null} when it is not ours. */
    public static String idOf(String key) {
        if (!isOurs(key)) return null;
        return key.substring("vr_ingame".length() + 1);
    }

    public static Path nbtFile(MinecraftServer server, String id) {
        return InGameWorldPack.dataDir(server, DIR_NBT).resolve(id + ".nbt");
    }

    public static Path descriptorFile(MinecraftServer server, String id) {
        return InGameWorldPack.dataDir(server, DIR_DESCRIPTOR).resolve(id + ".json");
    }

    /** Where an editor-authored meta record for {@code id} is stored. */
    public static Path metaFile(MinecraftServer server, String id) {
        return InGameWorldPack.dataDir(server, DIR_META).resolve(id + ".json");
    }

    /** The pack-relative template path for log lines. */
    public static String displayPath(String id) {
        return InGameWorldPack.displayPath(DIR_NBT, id, ".nbt");
    }

    /** @see InGameWorldPack#sanitize */
    public static String sanitize(String raw) {
        return InGameWorldPack.sanitize(raw);
    }

    /**
     * Capture the bounding box between two corners into a template and write it to
     * {@code structures/<id>.nbt}. Refuses a box with any side above {@link #MAX_SIDE}.
     *
     * @return the captured dimensions.
     */
    public static Vec3i capture(MinecraftServer server, ServerLevel level,
                                BlockPos corner1, BlockPos corner2, String id, String author)
            throws IOException {
        BlockPos min = new BlockPos(
                Math.min(corner1.m_123341_(), corner2.m_123341_()),
                Math.min(corner1.m_123342_(), corner2.m_123342_()),
                Math.min(corner1.m_123343_(), corner2.m_123343_()));
        BlockPos max = new BlockPos(
                Math.max(corner1.m_123341_(), corner2.m_123341_()),
                Math.max(corner1.m_123342_(), corner2.m_123342_()),
                Math.max(corner1.m_123343_(), corner2.m_123343_()));
        Vec3i size = new Vec3i(max.m_123341_() - min.m_123341_() + 1,
                max.m_123342_() - min.m_123342_() + 1,
                max.m_123343_() - min.m_123343_() + 1);
        if (size.m_123341_() > MAX_SIDE || size.m_123342_() > MAX_SIDE || size.m_123343_() > MAX_SIDE) {
            throw new IllegalArgumentException("The selection is " + size.m_123341_() + "x" + size.m_123342_()
                    + "x" + size.m_123343_() + " — no side may exceed " + MAX_SIDE + ".");
        }

        StructureTemplate template = new StructureTemplate();
        template.m_163802_(level, min, size, false, Blocks.f_50454_);
        template.m_74612_(author == null ? "" : author);

        CompoundTag tag = template.m_74618_(new CompoundTag());
        NbtUtils.m_264171_(tag);

        Path file = nbtFile(server, id);
        Files.createDirectories(file.getParent());
        InGameWorldPack.ensurePackMeta(server);
        try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(file))) {
            NbtIo.m_128947_(tag, out);
        }
        return size;
    }

    /**
     * Write (or overwrite) a descriptor, normalizing it: {@code structure} pinned to the
     * capture, {@code type} always written, {@code categories} written only with the
     * known categories among {@code categories} and removed when none remain.
     * {@code tower} and {@code production} never keep categories. {@code original} may
     * be {@code null}; other fields of it are kept.
     */
    public static void saveDescriptor(MinecraftServer server, String id, String type,
                                      List<String> categories, JsonObject original)
            throws IOException {
        saveDescriptor(server, id, type, categories, original, null, null, null);
    }

    /**
     * {@link #saveDescriptor} plus the production fields: for {@code "production"}, a
     * known {@code subtype} is written, and the six-value {@code areaBox} is written as
     * {@code "area"} relative to {@code boxMin} when both are given. Other types lose
     * any {@code subtype} and {@code area}.
     */
    public static void saveDescriptor(MinecraftServer server, String id, String type,
                                      List<String> categories, JsonObject original,
                                      String subtype, int[] boxMin, int[] areaBox)
            throws IOException {
        JsonObject json = original != null ? original.deepCopy() : new JsonObject();
        json.addProperty("type", type);
        if (isProduction(type)) {
            if (subtype != null && SUBTYPES.contains(subtype)) json.addProperty("subtype", subtype);
            if (areaBox != null && areaBox.length == 6 && boxMin != null) {
                JsonObject area = new JsonObject();
                area.add("min", triple(areaBox[0] - boxMin[0], areaBox[1] - boxMin[1], areaBox[2] - boxMin[2]));
                area.add("max", triple(areaBox[3] - boxMin[0], areaBox[4] - boxMin[1], areaBox[5] - boxMin[2]));
                json.add("area", area);
            }
        } else {
            // A stale subtype/area must not survive a retype away from production.
            json.remove("subtype");
            json.remove("area");
        }
        json.addProperty("structure", fullKey(id));
        // Other hand-authored fields survive.
        if (isTower(type) || isProduction(type)) {
            json.remove("categories");
        } else {
            JsonArray cats = new JsonArray();
            for (String c : categories) if (CATEGORIES.contains(c)) cats.add(c);
            if (cats.isEmpty()) json.remove("categories");
            else json.add("categories", cats);
        }
        InGameWorldPack.ensurePackMeta(server);
        InGameWorldPack.writeJson(descriptorFile(server, id), json);
    }

    /**
     * Write an editor-authored meta record to {@link #metaFile}. Does nothing when the
     * record is {@code null} or its key is not a valid in-game structure key.
     */
    public static void saveMeta(MinecraftServer server, StructureMeta meta) throws IOException {
        String id = idOf(meta == null ? null : meta.key);
        if (id == null || sanitize(id) == null) return;
        InGameWorldPack.ensurePackMeta(server);
        InGameWorldPack.writeJson(metaFile(server, id), GSON.toJsonTree(meta));
    }

    /** One captured structure's descriptor summary. */
    public record Entry(String id, String type, String subtype, List<String> categories,
                        boolean hasNbt, boolean verified, String rawDescriptor) {}

    /**
     * The {@link StructureType} a descriptor {@code type} maps to; {@code "tower"} and
     * unknown types give {@link StructureType#UNKNOWN}.
     */
    public static StructureType metaTypeFor(String descriptorType) {
        if (descriptorType == null) return StructureType.UNKNOWN;
        return switch (descriptorType.toLowerCase(Locale.ROOT)) {
            case "house" -> StructureType.HOUSE;
            case "work" -> StructureType.WORK;
            case "barracks" -> StructureType.BARRACKS;
            case "production" -> StructureType.PRODUCTION;
            default -> StructureType.UNKNOWN;
        };
    }

    /** Every captured structure with a descriptor, id → entry, in file-name order. */
    public static Map<String, Entry> list(MinecraftServer server) {
        Map<String, Entry> out = new LinkedHashMap<>();
        Path dir = InGameWorldPack.dataDir(server, DIR_DESCRIPTOR);
        if (!Files.isDirectory(dir)) return out;
        try (Stream<Path> files = Files.list(dir)) {
            files.filter(p -> p.getFileName().toString().endsWith(".json")).sorted().forEach(p -> {
                String name = p.getFileName().toString();
                String id = name.substring(0, name.length() - ".json".length());
                // Files whose name is not a valid id are skipped.
                if (sanitize(id) == null) return;
                try {
                    String raw = Files.readString(p);
                    JsonObject json = InGameWorldPack.parseJson(raw);
                    String type = json != null && json.has("type")
                            ? json.get("type").getAsString().toLowerCase(Locale.ROOT) : "house";
                    List<String> cats = new ArrayList<>();
                    if (json != null && json.has("categories") && json.get("categories").isJsonArray()) {
                        json.getAsJsonArray("categories").forEach(e -> cats.add(e.getAsString()));
                    } else {
                        cats.addAll(CATEGORIES); // no key = selectable anywhere
                    }
                    String subtype = json != null && json.has("subtype")
                            ? json.get("subtype").getAsString().toLowerCase(Locale.ROOT) : "";
                    out.put(id, new Entry(id, type, subtype, cats, Files.exists(nbtFile(server, id)),
                            StructureMetaStore.isVerified(fullKey(id)), raw));
                } catch (Exception e) {
                    LOGGER.warn("[village_recruits] cannot read in-game structure '{}': {}", id, e.getMessage());
                }
            });
        } catch (IOException e) {
            LOGGER.warn("[village_recruits] cannot list in-game structures: {}", e.getMessage());
        }
        return out;
    }

    /**
     * Remove a structure's descriptor, its meta record and its NBT, and clear its live
     * verified flag. Returns whether any file was removed.
     */
    public static boolean delete(MinecraftServer server, String id) throws IOException {
        boolean any = Files.deleteIfExists(descriptorFile(server, id));
        any |= Files.deleteIfExists(metaFile(server, id));
        any |= Files.deleteIfExists(nbtFile(server, id));

        StructureMeta cleared = StructureMetaStore.get(fullKey(id));
        if (cleared != null && cleared.verified) {
            cleared.verified = false;
            StructureMetaStore.put(cleared);
        }
        return any;
    }

    private static JsonArray triple(int x, int y, int z) {
        JsonArray a = new JsonArray();
        a.add(x); a.add(y); a.add(z);
        return a;
    }

    public static boolean isTower(String type) {
        return "tower".equalsIgnoreCase(type);
    }

    /**
     * The {@link StructureType} an in-game template's descriptor declares (see
     * {@link #metaTypeFor}), or UNKNOWN when the key is not ours or has no descriptor.
     */
    public static StructureType declaredTypeOf(MinecraftServer server, String fullKey) {
        String id = idOf(fullKey);
        if (id == null) return StructureType.UNKNOWN;
        Entry e = list(server).get(id);
        return e == null ? StructureType.UNKNOWN : metaTypeFor(e.type());
    }

    /** The declared production subtype, or {@code ""}. */
    public static String declaredSubtypeOf(MinecraftServer server, String fullKey) {
        String id = idOf(fullKey);
        if (id == null) return "";
        Entry e = list(server).get(id);
        return e != null && e.subtype() != null ? e.subtype() : "";
    }

    /** A captured structure's registry id in the {@code vr_ingame} namespace. */
    public static ResourceLocation structureId(String id) {
        return ResourceLocation.fromNamespaceAndPath("vr_ingame", id);
    }
}
