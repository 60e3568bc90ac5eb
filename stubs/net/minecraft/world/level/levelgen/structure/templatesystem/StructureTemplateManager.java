// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager:
// the structure templates known by name. A name is read once from the world's data packs (the folders under
// world/datapacks) or else the resources, data/<namespace>/structures/<path>.nbt (gzip NBT, the vanilla structure
// format), until /reload forgets what was read. Minecraft's own village houses (minecraft:village/<biome>/houses/<name>,
// under the names the game's houses have), whose files are in the game's jar and not here, are made from their names:
// a plain house of the biome's materials (floor, walls, roof, a door in the middle of the south wall, a bed), sized by
// the name (small, medium, big), and a work building also holds the job-site block of the profession its name names.
// Any other name with no file gets a new empty template, kept under that name.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

public class StructureTemplateManager {
    private final Map<ResourceLocation, StructureTemplate> templates = new ConcurrentHashMap<>();

    public StructureTemplate m_230359_(ResourceLocation id) { return templates.computeIfAbsent(id, StructureTemplateManager::read); }

    /** onResourceManagerReload: the data packs were read again, so every template is read again when next asked for. */
    public void onResourceManagerReload() { templates.clear(); }

    private static StructureTemplate read(ResourceLocation id) {
        StructureTemplate template = new StructureTemplate();
        String path = "data/" + id.m_135827_() + "/structures/" + id.m_135815_() + ".nbt";
        try (InputStream in = open(path)) {
            if (in != null) template.load(NbtIo.m_128939_(in));
            else if ("minecraft".equals(id.m_135827_()) && isVillageHouse(id.m_135815_())) villageHouse(template, id.m_135815_());
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read structure " + path, e);
        }
        return template;
    }

    /** The file from the first of the world's data packs (by folder name) that has it, else from the resources. */
    private static InputStream open(String path) throws IOException {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        Path packs = server == null ? null : server.m_129843_(LevelResource.f_78180_);
        if (packs != null && Files.isDirectory(packs)) try (Stream<Path> s = Files.list(packs)) {
            Path file = s.sorted().map(p -> p.resolve(path)).filter(Files::isRegularFile).findFirst().orElse(null);
            if (file != null) return Files.newInputStream(file);
        }
        return StructureTemplateManager.class.getClassLoader().getResourceAsStream(path);
    }

    /** Minecraft 1.20.1's village houses, village/<biome>/houses/<biome>_<name>: {biome, names}. */
    private static final String[][] HOUSES = {
            {"plains", "small_house_1 small_house_2 small_house_3 small_house_4 small_house_5 small_house_6 small_house_7"
                    + " small_house_8 medium_house_1 medium_house_2 big_house_1 animal_pen_1 animal_pen_2 animal_pen_3"
                    + " small_farm_1 large_farm_1 library_1 library_2 armorer_house_1 butcher_shop_1 butcher_shop_2"
                    + " cartographer_1 fisher_cottage_1 fletcher_house_1 masons_house_1 shepherds_house_1 stable_1 stable_2"
                    + " tannery_1 temple_3 temple_4 tool_smith_1 weaponsmith_1"},
            {"desert", "animal_pen_1 animal_pen_2 armorer_1 butcher_shop_1 cartographer_house_1 farm_1 farm_2 fisher_1"
                    + " fletcher_house_1 large_farm_1 library_1 mason_1 medium_house_1 medium_house_2 shepherd_house_1"
                    + " small_house_1 small_house_2 small_house_3 small_house_4 small_house_5 small_house_6 small_house_7"
                    + " small_house_8 tannery_1 temple_1 temple_2 tool_smith_1 weaponsmith_1"},
            {"savanna", "animal_pen_1 animal_pen_2 animal_pen_3 armorer_1 butchers_shop_1 butchers_shop_2 cartographer_1"
                    + " fisher_cottage_1 fletcher_house_1 large_farm_1 large_farm_2 library_1 mason_1 medium_house_1"
                    + " medium_house_2 shepherd_1 small_farm small_house_1 small_house_2 small_house_3 small_house_4"
                    + " small_house_5 small_house_6 small_house_7 small_house_8 tannery_1 temple_1 temple_2 tool_smith_1"
                    + " weaponsmith_1 weaponsmith_2"},
            {"snowy", "animal_pen_1 animal_pen_2 armorer_house_1 armorer_house_2 butchers_shop_1 butchers_shop_2"
                    + " cartographer_house_1 farm_1 farm_2 fisher_cottage fletcher_house_1 library_1 masons_house_1"
                    + " masons_house_2 medium_house_1 medium_house_2 medium_house_3 shepherds_house_1 small_house_1"
                    + " small_house_2 small_house_3 small_house_4 small_house_5 small_house_6 small_house_7 small_house_8"
                    + " tannery_1 temple_1 tool_smith_1 weapon_smith_1"},
            {"taiga", "animal_pen_1 armorer_2 armorer_house_1 butcher_shop_1 cartographer_house_1 fisher_cottage_1"
                    + " fletcher_house_1 large_farm_1 large_farm_2 small_farm_1 library_1 masons_house_1 medium_house_1"
                    + " medium_house_2 medium_house_3 medium_house_4 shepherds_house_1 small_house_1 small_house_2"
                    + " small_house_3 small_house_4 small_house_5 tannery_1 temple_1 tool_smith_1 weaponsmith_1 weaponsmith_2"}};

    /** Whether the path names one of Minecraft's village houses. */
    private static boolean isVillageHouse(String path) {
        for (String[] h : HOUSES) {
            String prefix = "village/" + h[0] + "/houses/" + h[0] + "_";
            if (path.startsWith(prefix) && (" " + h[1] + " ").contains(" " + path.substring(prefix.length()) + " ")) return true;
        }
        return false;
    }

    /** The job-site block of each profession, by the word a village house's name gives it. */
    private static final String[][] JOB_SITES = {
            {"butcher", "smoker"}, {"tannery", "cauldron"}, {"fisher", "barrel"}, {"weapon", "grindstone"},
            {"armorer", "blast_furnace"}, {"tool_smith", "smithing_table"}, {"cartographer", "cartography_table"},
            {"fletcher", "fletching_table"}, {"library", "lectern"}, {"mason", "stonecutter"},
            {"shepherd", "loom"}, {"farm", "composter"}};

    /** A plain village house made from its path, village/<biome>/houses/<name>. */
    private static void villageHouse(StructureTemplate template, String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        String biome = path.split("/")[1];
        // floor, walls, roof, door
        String[] m = switch (biome) {
            case "desert" -> new String[] {"sandstone", "cut_sandstone", "smooth_sandstone", "oak_door"};
            case "savanna" -> new String[] {"cobblestone", "acacia_planks", "acacia_log", "acacia_door"};
            case "taiga" -> new String[] {"cobblestone", "spruce_planks", "spruce_log", "spruce_door"};
            case "snowy" -> new String[] {"cobblestone", "spruce_planks", "snow_block", "spruce_door"};
            default -> new String[] {"cobblestone", "oak_planks", "oak_log", "oak_door"};
        };
        String job = null;
        for (String[] j : JOB_SITES) if (name.contains(j[0])) job = j[1];
        int side = name.contains("small") ? 5 : name.contains("big") || name.contains("large") ? 9 : 7;
        int height = 5, mid = side / 2;
        List<StructureTemplate.StructureBlockInfo> blocks = new ArrayList<>();
        for (int x = 0; x < side; x++) {
            for (int z = 0; z < side; z++) {
                put(blocks, x, 0, z, block(m[0]).m_49966_());
                put(blocks, x, height - 1, z, block(m[2]).m_49966_());
                boolean wall = x == 0 || z == 0 || x == side - 1 || z == side - 1;
                for (int y = 1; wall && y < height - 1; y++) {
                    if (x == mid && z == side - 1 && y < 3) {
                        put(blocks, x, y, z, block(m[3]).m_49966_().m_61124_(BlockStateProperties.f_61374_, Direction.SOUTH));
                    } else {
                        put(blocks, x, y, z, block(m[1]).m_49966_());
                    }
                }
            }
        }
        put(blocks, 1, 1, 1, block("red_bed").m_49966_());
        put(blocks, 1, 1, 2, block("red_bed").m_49966_());
        if (job != null) put(blocks, side - 2, 1, 1, block(job).m_49966_());
        template.set(new Vec3i(side, height, side), blocks);
    }

    private static Block block(String id) {
        return ForgeRegistries.BLOCKS.getValue(new ResourceLocation("minecraft", id));
    }

    private static void put(List<StructureTemplate.StructureBlockInfo> blocks, int x, int y, int z, BlockState state) {
        blocks.add(new StructureTemplate.StructureBlockInfo(new BlockPos(x, y, z), state, null));
    }
}
