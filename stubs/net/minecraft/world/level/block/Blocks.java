// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.Blocks: the vanilla block types the mod names (by
// field or by id), each registered once under its "minecraft:" id in ForgeRegistries.BLOCKS (which BuiltInRegistries.BLOCK
// reads too), with the block item of the same id where Items has one. Air, water and lava behave as such; plants, fire
// and the like are passable; the chest, trapped chest and barrel keep items; every other block is a solid full cube.
// The vanilla ores are in the forge:ores tag; the vanilla block tags the mod reads (BlockTags) hold their vanilla
// members, registered here with their items where they were not yet, and the item tags that copy them their items.
package net.minecraft.world.level.block;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class Blocks {
    /**
     * Here a solid full cube with no block entity, unlike Minecraft, where the oak sign is a
     * standing sign block that has no collision and keeps its text in a sign block entity.
     */
    public static final Block f_50095_ = new Block("oak_sign", Block.Kind.SOLID);
    public static final Block f_49990_ = new Block("water", Block.Kind.WATER);
    public static final Block f_49991_ = new Block("lava", Block.Kind.LAVA);
    /**
     * Sand, red sand and gravel are plain solid blocks in this stub and never fall, unlike
     * Minecraft, where they are falling blocks that drop when nothing is under them.
     */
    public static final Block f_49992_ = new Block("sand", Block.Kind.SOLID);
    public static final Block f_49993_ = new Block("red_sand", Block.Kind.SOLID);
    public static final Block f_49994_ = new Block("gravel", Block.Kind.SOLID);
    public static final Block f_49995_ = new Block("gold_ore", Block.Kind.SOLID);
    public static final Block f_49996_ = new Block("iron_ore", Block.Kind.SOLID);
    public static final Block f_49997_ = new Block("coal_ore", Block.Kind.SOLID);
    public static final Block f_49999_ = new Block("oak_log", Block.Kind.SOLID);
    public static final Block f_50000_ = new Block("spruce_log", Block.Kind.SOLID);
    public static final Block f_50001_ = new Block("birch_log", Block.Kind.SOLID);
    public static final Block f_50002_ = new Block("jungle_log", Block.Kind.SOLID);
    public static final Block f_50003_ = new Block("acacia_log", Block.Kind.SOLID);
    public static final Block f_50004_ = new Block("dark_oak_log", Block.Kind.SOLID);
    public static final Block f_50016_ = new Block("air", Block.Kind.AIR);
    public static final Block f_50034_ = new Block("grass", Block.Kind.PASSABLE);
    public static final Block f_50035_ = new Block("fern", Block.Kind.PASSABLE);
    public static final Block f_50036_ = new Block("dead_bush", Block.Kind.PASSABLE);
    /**
     * The leaves here are plain solid cubes that never decay, unlike Minecraft's leaf blocks,
     * which track their distance to a log and decay when too far from one.
     */
    public static final Block f_50050_ = new Block("oak_leaves", Block.Kind.SOLID);
    public static final Block f_50051_ = new Block("spruce_leaves", Block.Kind.SOLID);
    public static final Block f_50052_ = new Block("birch_leaves", Block.Kind.SOLID);
    public static final Block f_50053_ = new Block("jungle_leaves", Block.Kind.SOLID);
    public static final Block f_50054_ = new Block("acacia_leaves", Block.Kind.SOLID);
    public static final Block f_50055_ = new Block("dark_oak_leaves", Block.Kind.SOLID);
    public static final Block f_50058_ = new Block("glass", Block.Kind.SOLID);
    public static final Block f_50059_ = new Block("lapis_ore", Block.Kind.SOLID);
    public static final Block f_50062_ = new Block("sandstone", Block.Kind.SOLID);
    public static final Block f_50063_ = new Block("chiseled_sandstone", Block.Kind.SOLID);
    public static final Block f_50064_ = new Block("cut_sandstone", Block.Kind.SOLID);
    public static final Block f_50069_ = new Block("stone", Block.Kind.SOLID);
    public static final Block f_50070_ = new Block("wither_rose", Block.Kind.PASSABLE);
    public static final Block f_50071_ = new Block("lily_of_the_valley", Block.Kind.PASSABLE);
    public static final Block f_50072_ = new Block("brown_mushroom", Block.Kind.PASSABLE);
    public static final Block f_50073_ = new Block("red_mushroom", Block.Kind.PASSABLE);
    public static final Block f_50074_ = new Block("gold_block", Block.Kind.SOLID);
    public static final Block f_50075_ = new Block("iron_block", Block.Kind.SOLID);
    public static final Block f_50076_ = new Block("bricks", Block.Kind.SOLID);
    public static final Block f_50078_ = new Block("bookshelf", Block.Kind.SOLID);
    public static final Block f_50079_ = new Block("mossy_cobblestone", Block.Kind.SOLID);
    public static final Block f_50086_ = new StairBlock("oak_stairs");
    public static final Block f_50087_ = new ChestBlock("chest");
    public static final Block f_50091_ = new Block("crafting_table", Block.Kind.SOLID);
    public static final Block f_50093_ = new Block("farmland", Block.Kind.SOLID);
    /**
     * This furnace has no block entity, so it keeps no items and smelts nothing, unlike
     * Minecraft's furnace.
     */
    public static final Block f_50094_ = new Block("furnace", Block.Kind.SOLID);
    public static final Block f_50111_ = new Block("dandelion", Block.Kind.PASSABLE);
    public static final Block f_50112_ = new Block("poppy", Block.Kind.PASSABLE);
    public static final Block f_50113_ = new Block("blue_orchid", Block.Kind.PASSABLE);
    public static final Block f_50114_ = new Block("allium", Block.Kind.PASSABLE);
    public static final Block f_50115_ = new Block("azure_bluet", Block.Kind.PASSABLE);
    public static final Block f_50116_ = new Block("red_tulip", Block.Kind.PASSABLE);
    public static final Block f_50117_ = new Block("orange_tulip", Block.Kind.PASSABLE);
    public static final Block f_50118_ = new Block("white_tulip", Block.Kind.PASSABLE);
    public static final Block f_50119_ = new Block("pink_tulip", Block.Kind.PASSABLE);
    public static final Block f_50120_ = new Block("oxeye_daisy", Block.Kind.PASSABLE);
    public static final Block f_50121_ = new Block("cornflower", Block.Kind.PASSABLE);
    public static final Block f_50122_ = new Block("granite", Block.Kind.SOLID);
    /**
     * This id is the snow layer, which Minecraft builds one to eight layers high; here it is a
     * full solid cube with no layers property.
     */
    public static final Block f_50125_ = new Block("snow", Block.Kind.SOLID);
    public static final Block f_50126_ = new Block("ice", Block.Kind.SOLID);
    public static final Block f_50127_ = new Block("snow_block", Block.Kind.SOLID);
    public static final Block f_50128_ = new Block("cactus", Block.Kind.SOLID);
    public static final Block f_50129_ = new Block("clay", Block.Kind.SOLID);
    public static final Block f_50130_ = new Block("sugar_cane", Block.Kind.PASSABLE);
    public static final Block f_50132_ = new FenceBlock("oak_fence");
    public static final Block f_50133_ = new Block("pumpkin", Block.Kind.SOLID);
    public static final Block f_50155_ = new LadderBlock("ladder");
    public static final Block f_50173_ = new Block("redstone_ore", Block.Kind.SOLID);
    public static final Block f_50180_ = new Block("brown_mushroom_block", Block.Kind.SOLID);
    public static final Block f_50181_ = new Block("red_mushroom_block", Block.Kind.SOLID);
    public static final Block f_50182_ = new Block("mushroom_stem", Block.Kind.SOLID);
    /**
     * A full cube here; in Minecraft the glass pane is a thin pane that connects to its
     * neighbours.
     */
    public static final Block f_50185_ = new Block("glass_pane", Block.Kind.SOLID);
    public static final Block f_50186_ = new Block("melon", Block.Kind.SOLID);
    public static final Block f_50191_ = new Block("vine", Block.Kind.PASSABLE);
    public static final Block f_50195_ = new Block("mycelium", Block.Kind.SOLID);
    public static final Block f_50222_ = new Block("stone_bricks", Block.Kind.SOLID);
    public static final Block f_50228_ = new Block("diorite", Block.Kind.SOLID);
    public static final Block f_50255_ = new Block("brewing_stand", Block.Kind.SOLID);
    public static final Block f_50256_ = new Block("cauldron", Block.Kind.SOLID);
    public static final Block f_50262_ = new Block("cocoa", Block.Kind.PASSABLE);
    /**
     * Both sandstone stairs here are plain solid cubes, unlike oak_stairs and the other wooden
     * stairs in this list, and unlike Minecraft, where they are stair blocks.
     */
    public static final Block f_50263_ = new Block("sandstone_stairs", Block.Kind.SOLID);
    public static final Block f_50264_ = new Block("emerald_ore", Block.Kind.SOLID);
    public static final Block f_50268_ = new Block("emerald_block", Block.Kind.SOLID);
    public static final Block f_50269_ = new StairBlock("spruce_stairs");
    public static final Block f_50270_ = new StairBlock("birch_stairs");
    public static final Block f_50271_ = new StairBlock("jungle_stairs");
    public static final Block f_50287_ = new Block("white_terracotta", Block.Kind.SOLID);
    public static final Block f_50288_ = new Block("orange_terracotta", Block.Kind.SOLID);
    public static final Block f_50291_ = new Block("yellow_terracotta", Block.Kind.SOLID);
    public static final Block f_50295_ = new Block("light_gray_terracotta", Block.Kind.SOLID);
    public static final Block f_50299_ = new Block("brown_terracotta", Block.Kind.SOLID);
    public static final Block f_50301_ = new Block("red_terracotta", Block.Kind.SOLID);
    public static final Block f_50322_ = new Block("anvil", Block.Kind.SOLID);
    public static final Block f_50334_ = new Block("andesite", Block.Kind.SOLID);
    public static final Block f_50335_ = new Block("hay_block", Block.Kind.SOLID);
    public static final Block f_50352_ = new Block("terracotta", Block.Kind.SOLID);
    public static final Block f_50354_ = new Block("packed_ice", Block.Kind.SOLID);
    public static final Block f_50355_ = new Block("sunflower", Block.Kind.PASSABLE);
    public static final Block f_50356_ = new Block("lilac", Block.Kind.PASSABLE);
    public static final Block f_50357_ = new Block("rose_bush", Block.Kind.PASSABLE);
    public static final Block f_50358_ = new Block("peony", Block.Kind.PASSABLE);
    public static final Block f_50359_ = new Block("tall_grass", Block.Kind.PASSABLE);
    public static final Block f_50360_ = new Block("large_fern", Block.Kind.PASSABLE);
    public static final Block f_50372_ = new StairBlock("acacia_stairs");
    public static final Block f_50373_ = new StairBlock("dark_oak_stairs");
    public static final Block f_50375_ = new Block("barrier", Block.Kind.SOLID);
    public static final Block f_50394_ = new Block("red_sandstone", Block.Kind.SOLID);
    public static final Block f_50397_ = new Block("red_sandstone_stairs", Block.Kind.SOLID);
    public static final Block f_50440_ = new Block("grass_block", Block.Kind.SOLID);
    public static final Block f_50450_ = new Block("magma_block", Block.Kind.SOLID);
    public static final Block f_50454_ = new Block("structure_void", Block.Kind.PASSABLE);
    public static final Block f_50471_ = new Block("smooth_sandstone", Block.Kind.SOLID);
    public static final Block f_50479_ = new FenceBlock("spruce_fence");
    public static final Block f_50480_ = new FenceBlock("birch_fence");
    public static final Block f_50481_ = new FenceBlock("jungle_fence");
    public static final Block f_50482_ = new FenceBlock("acacia_fence");
    public static final Block f_50483_ = new FenceBlock("dark_oak_fence");
    public static final Block f_50493_ = new Block("dirt", Block.Kind.SOLID);
    public static final Block f_50546_ = new Block("coarse_dirt", Block.Kind.SOLID);
    public static final Block f_50568_ = new Block("blue_ice", Block.Kind.SOLID);
    public static final Block f_50570_ = new Block("bamboo_sapling", Block.Kind.PASSABLE);
    public static final Block f_50571_ = new Block("bamboo", Block.Kind.SOLID);
    /**
     * Kelp, kelp plant and the bubble column are only passable here, while in Minecraft each of
     * them holds water as its fluid.
     */
    public static final Block f_50575_ = new Block("kelp", Block.Kind.PASSABLE);
    public static final Block f_50576_ = new Block("kelp_plant", Block.Kind.PASSABLE);
    public static final Block f_50599_ = new Block("podzol", Block.Kind.SOLID);
    public static final Block f_50617_ = new Block("loom", Block.Kind.SOLID);
    public static final Block f_50618_ = new BarrelBlock("barrel");
    public static final Block f_50619_ = new Block("smoker", Block.Kind.SOLID);
    public static final Block f_50620_ = new Block("blast_furnace", Block.Kind.SOLID);
    public static final Block f_50621_ = new Block("cartography_table", Block.Kind.SOLID);
    public static final Block f_50622_ = new Block("fletching_table", Block.Kind.SOLID);
    public static final Block f_50623_ = new Block("grindstone", Block.Kind.SOLID);
    public static final Block f_50624_ = new Block("lectern", Block.Kind.SOLID);
    public static final Block f_50625_ = new Block("smithing_table", Block.Kind.SOLID);
    public static final Block f_50628_ = new Block("bubble_column", Block.Kind.PASSABLE);
    public static final Block f_50652_ = new Block("cobblestone", Block.Kind.SOLID);
    public static final Block f_50678_ = new Block("jigsaw", Block.Kind.SOLID);
    public static final Block f_50679_ = new Block("stonecutter", Block.Kind.SOLID);
    public static final Block f_50680_ = new Block("bell", Block.Kind.SOLID);
    public static final Block f_50681_ = new Block("lantern", Block.Kind.SOLID);
    public static final Block f_50683_ = new Block("campfire", Block.Kind.SOLID);
    public static final Block f_50684_ = new Block("soul_campfire", Block.Kind.SOLID);
    public static final Block f_50685_ = new Block("sweet_berry_bush", Block.Kind.PASSABLE);
    public static final Block f_50705_ = new Block("oak_planks", Block.Kind.SOLID);
    public static final Block f_50715_ = new Block("composter", Block.Kind.SOLID);
    public static final Block f_50717_ = new Block("bee_nest", Block.Kind.SOLID);
    public static final Block f_50741_ = new Block("spruce_planks", Block.Kind.SOLID);
    public static final Block f_50742_ = new Block("birch_planks", Block.Kind.SOLID);
    public static final Block f_50743_ = new Block("jungle_planks", Block.Kind.SOLID);
    public static final Block f_50744_ = new Block("acacia_planks", Block.Kind.SOLID);
    public static final Block f_50745_ = new Block("dark_oak_planks", Block.Kind.SOLID);
    public static final Block f_50752_ = new Block("bedrock", Block.Kind.SOLID);
    public static final Block f_152467_ = new Block("deepslate_gold_ore", Block.Kind.SOLID);
    public static final Block f_152468_ = new Block("deepslate_iron_ore", Block.Kind.SOLID);
    public static final Block f_152469_ = new Block("deepslate_coal_ore", Block.Kind.SOLID);
    public static final Block f_152470_ = new Block("azalea_leaves", Block.Kind.SOLID);
    public static final Block f_152471_ = new Block("flowering_azalea_leaves", Block.Kind.SOLID);
    public static final Block f_152472_ = new Block("deepslate_lapis_ore", Block.Kind.SOLID);
    public static final Block f_152473_ = new Block("deepslate_redstone_ore", Block.Kind.SOLID);
    public static final Block f_152476_ = new Block("water_cauldron", Block.Kind.SOLID);
    public static final Block f_152479_ = new Block("deepslate_emerald_ore", Block.Kind.SOLID);
    public static final Block f_152481_ = new Block("dirt_path", Block.Kind.SOLID);
    public static final Block f_152496_ = new Block("tuff", Block.Kind.SOLID);
    public static final Block f_152497_ = new Block("calcite", Block.Kind.SOLID);
    public static final Block f_152499_ = new Block("powder_snow", Block.Kind.PASSABLE);
    public static final Block f_152505_ = new Block("copper_ore", Block.Kind.SOLID);
    public static final Block f_152506_ = new Block("deepslate_copper_ore", Block.Kind.SOLID);
    public static final Block f_152537_ = new Block("dripstone_block", Block.Kind.SOLID);
    public static final Block f_152540_ = new Block("spore_blossom", Block.Kind.PASSABLE);
    public static final Block f_152541_ = new Block("azalea", Block.Kind.SOLID);
    public static final Block f_152542_ = new Block("flowering_azalea", Block.Kind.SOLID);
    public static final Block f_152543_ = new Block("moss_carpet", Block.Kind.SOLID);
    public static final Block f_152544_ = new Block("moss_block", Block.Kind.SOLID);
    public static final Block f_152549_ = new Block("rooted_dirt", Block.Kind.SOLID);
    public static final Block f_152588_ = new Block("pointed_dripstone", Block.Kind.SOLID);
    public static final Block f_220832_ = new Block("mangrove_log", Block.Kind.SOLID);
    public static final Block f_220833_ = new Block("mangrove_roots", Block.Kind.SOLID);
    public static final Block f_220834_ = new Block("muddy_mangrove_roots", Block.Kind.SOLID);
    public static final Block f_220838_ = new Block("mangrove_leaves", Block.Kind.SOLID);
    public static final Block f_220848_ = new StairBlock("mangrove_stairs");
    public static final Block f_220852_ = new FenceBlock("mangrove_fence");
    public static final Block f_220864_ = new Block("mud", Block.Kind.SOLID);
    public static final Block f_220865_ = new Block("mangrove_planks", Block.Kind.SOLID);
    public static final Block f_271115_ = new Block("cherry_leaves", Block.Kind.SOLID);
    public static final Block f_271170_ = new Block("cherry_log", Block.Kind.SOLID);
    public static final Block f_271206_ = new StairBlock("cherry_stairs");
    public static final Block f_271219_ = new FenceBlock("cherry_fence");
    public static final Block f_271304_ = new Block("cherry_planks", Block.Kind.SOLID);
    public static final Block f_271329_ = new Block("torchflower", Block.Kind.PASSABLE);
    public static final Block f_271445_ = new Block("pink_petals", Block.Kind.PASSABLE);
    public static final Block f_276668_ = new Block("pitcher_plant", Block.Kind.PASSABLE);

    /** Blocks the mod names only by id: {id, kind}. */
    private static final String[][] BY_ID = {
            {"fire", "PASSABLE"}, {"soul_fire", "PASSABLE"}, {"void_air", "AIR"}, {"cave_air", "AIR"},
            {"trapped_chest", "CHEST"}, {"ender_chest", "SOLID"}, {"hopper", "SOLID"}, {"dropper", "SOLID"},
            {"dispenser", "SOLID"}, {"jukebox", "SOLID"}, {"chiseled_bookshelf", "SOLID"}, {"structure_block", "SOLID"},
            {"obsidian", "SOLID"}, {"crying_obsidian", "SOLID"}, {"red_bed", "SOLID"}, {"oak_fence_gate", "GATE"},
            {"oak_door", "DOOR"}, {"spruce_door", "DOOR"}, {"acacia_door", "DOOR"},
            {"diamond_block", "SOLID"}, {"diamond_ore", "SOLID"}, {"deepslate_diamond_ore", "SOLID"},
            {"nether_gold_ore", "SOLID"}, {"nether_quartz_ore", "SOLID"}, {"ancient_debris", "SOLID"}};

    /** The forge:ores tag: the vanilla ores. */
    private static final String[] ORES = {"coal_ore", "deepslate_coal_ore", "iron_ore", "deepslate_iron_ore",
            "copper_ore", "deepslate_copper_ore", "gold_ore", "deepslate_gold_ore", "redstone_ore",
            "deepslate_redstone_ore", "emerald_ore", "deepslate_emerald_ore", "lapis_ore", "deepslate_lapis_ore",
            "diamond_ore", "deepslate_diamond_ore", "nether_gold_ore", "nether_quartz_ore", "ancient_debris"};

    private static final String[] COLOURS = {"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
            "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"};
    /** The woods ("~"), the first eight ("^") growing as trees. */
    private static final String[] WOODS = {"oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry",
            "bamboo", "crimson", "warped"};

    /** The vanilla block tags the mod reads with their members, as the game's data pack lists them: {tag, members...};
     *  in a member "*" stands for each colour, "~" for each wood, "^" for each tree's wood. */
    private static final String[][] TAGS = {
            {"beds", "*_bed"}, {"wool", "*_wool"}, {"terracotta", "terracotta", "*_terracotta"}, {"planks", "~_planks"},
            {"logs", "^_log", "^_wood", "stripped_^_log", "stripped_^_wood", "crimson_stem", "stripped_crimson_stem",
                    "crimson_hyphae", "stripped_crimson_hyphae", "warped_stem", "stripped_warped_stem", "warped_hyphae",
                    "stripped_warped_hyphae"},
            {"leaves", "^_leaves", "azalea_leaves", "flowering_azalea_leaves"}, {"fences", "~_fence", "nether_brick_fence"},
            {"fence_gates", "~_fence_gate"}, {"doors", "~_door", "iron_door"}, {"trapdoors", "~_trapdoor", "iron_trapdoor"},
            {"walls", "cobblestone_wall", "mossy_cobblestone_wall", "brick_wall", "prismarine_wall", "red_sandstone_wall",
                    "mossy_stone_brick_wall", "granite_wall", "stone_brick_wall", "mud_brick_wall", "nether_brick_wall",
                    "andesite_wall", "red_nether_brick_wall", "sandstone_wall", "end_stone_brick_wall", "diorite_wall",
                    "blackstone_wall", "polished_blackstone_brick_wall", "polished_blackstone_wall", "cobbled_deepslate_wall",
                    "polished_deepslate_wall", "deepslate_tile_wall", "deepslate_brick_wall"},
            {"stone_bricks", "stone_bricks", "mossy_stone_bricks", "cracked_stone_bricks", "chiseled_stone_bricks"},
            {"sand", "sand", "red_sand", "suspicious_sand"},
            {"base_stone_overworld", "stone", "granite", "diorite", "andesite", "tuff", "deepslate"},
            {"dirt", "dirt", "grass_block", "podzol", "coarse_dirt", "mycelium", "rooted_dirt", "moss_block", "mud",
                    "muddy_mangrove_roots"},
            {"crops", "beetroots", "carrots", "potatoes", "wheat", "melon_stem", "pumpkin_stem", "torchflower_crop", "pitcher_crop"},
            {"fire", "fire", "soul_fire"},
            {"wither_immune", "barrier", "bedrock", "end_portal", "end_portal_frame", "end_gateway", "command_block",
                    "repeating_command_block", "chain_command_block", "structure_block", "jigsaw", "moving_piston", "light",
                    "reinforced_deepslate"}};

    /** Registers each member of the tags (its block, and the block's item, where not yet there) and puts it in. */
    private static void fillTags() throws IllegalAccessException {
        java.util.Map<String, net.minecraft.tags.TagKey<?>> keys = new java.util.HashMap<>();
        for (Field f : net.minecraft.tags.BlockTags.class.getFields()) {
            net.minecraft.tags.TagKey<?> key = (net.minecraft.tags.TagKey<?>) f.get(null);
            keys.put(key.m_203882_().m_135815_(), key);
        }
        for (String[] tag : TAGS) {
            // Members of the crops, fire and wither_immune tags that are not registered yet become
            // passable blocks with no item; for wither_immune this covers the command blocks, the
            // end portal frame and reinforced deepslate, which Minecraft makes solid and gives
            // items.
            boolean items = !java.util.List.of("crops", "fire", "wither_immune").contains(tag[0]);
            for (int i = 1; i < tag.length; i++) {
                String[] each = tag[i].contains("*") ? COLOURS : tag[i].contains("~") ? WOODS
                        : tag[i].contains("^") ? java.util.Arrays.copyOf(WOODS, 8) : new String[] {""};
                for (String part : each) {
                    String id = tag[i].replaceAll("[*~^]", part);
                    ResourceLocation at = new ResourceLocation("minecraft", id);
                    if (!ForgeRegistries.BLOCKS.containsKey(at)) {
                        // Trapdoors and beds from the tags reach the last branch and become plain
                        // solid cubes, unlike Minecraft, where trapdoors open and close and a bed
                        // is two half-height parts.
                        ForgeRegistries.BLOCKS.register(at, id.endsWith("_fence_gate") ? new FenceGateBlock(id)
                                : id.endsWith("_fence") ? new FenceBlock(id) : id.endsWith("_door") ? new DoorBlock(id)
                                : id.endsWith("_wall") ? new WallBlock(id)
                                : new Block(id, items ? Block.Kind.SOLID : Block.Kind.PASSABLE));
                    }
                    Block b = ForgeRegistries.BLOCKS.getValue(at);
                    keys.get(tag[0]).add(b);
                    if (items && !ForgeRegistries.ITEMS.containsKey(at)) {
                        ForgeRegistries.ITEMS.register(at, new net.minecraft.world.item.BlockItem(b, new net.minecraft.world.item.Item.Properties()));
                    }
                }
            }
        }
    }

    static {
        try {
            for (Field f : Blocks.class.getFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == Block.class) {
                    Block b = (Block) f.get(null);
                    ForgeRegistries.BLOCKS.register(new ResourceLocation("minecraft", b.name()), b);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        for (String[] e : BY_ID) {
            // The ender chest, hopper, dropper, dispenser, jukebox and chiseled bookshelf are
            // SOLID here, so they get no block entity and hold nothing, unlike the block-entity
            // blocks Minecraft makes of them.
            Block b = switch (e[1]) {
                case "CHEST" -> new ChestBlock(e[0]);
                case "GATE" -> new FenceGateBlock(e[0]);
                case "DOOR" -> new DoorBlock(e[0]);
                default -> new Block(e[0], Block.Kind.valueOf(e[1]));
            };
            ForgeRegistries.BLOCKS.register(new ResourceLocation("minecraft", e[0]), b);
        }
        for (String ore : ORES) {
            net.minecraftforge.common.Tags.Blocks.ORES.add(ForgeRegistries.BLOCKS.getValue(new ResourceLocation("minecraft", ore)));
        }
        net.minecraft.world.item.Items.idOf(net.minecraft.world.item.Items.f_41852_); // the items are registered first
        try {
            fillTags();
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        for (Block b : ForgeRegistries.BLOCKS) {
            ResourceLocation id = ForgeRegistries.BLOCKS.getKey(b);
            if (b.m_5456_() == null && ForgeRegistries.ITEMS.containsKey(id)) b.setItem(ForgeRegistries.ITEMS.getValue(id));
        }
        // The item tags that copy a block tag hold its blocks' items; the axes are the six of them.
        net.minecraft.tags.TagKey<?>[][] copies = {{net.minecraft.tags.BlockTags.f_13089_, net.minecraft.tags.ItemTags.f_13167_},
                {net.minecraft.tags.BlockTags.f_13090_, net.minecraft.tags.ItemTags.f_13168_},
                {net.minecraft.tags.BlockTags.f_13106_, net.minecraft.tags.ItemTags.f_13182_}};
        for (Block b : ForgeRegistries.BLOCKS) {
            for (net.minecraft.tags.TagKey<?>[] copy : copies) if (copy[0].contains(b) && b.m_5456_() != null) copy[1].add(b.m_5456_());
        }
        for (String axe : new String[] {"wooden", "stone", "golden", "iron", "diamond", "netherite"}) {
            ResourceLocation id = new ResourceLocation("minecraft", axe + "_axe");
            if (ForgeRegistries.ITEMS.containsKey(id)) net.minecraft.tags.ItemTags.f_271207_.add(ForgeRegistries.ITEMS.getValue(id));
        }
    }
}
