// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.Items: the vanilla items the mod names, each registered
// under its "minecraft:" id in ForgeRegistries.ITEMS (weapons, tools and armour with their attack and armour values);
// the vanilla ingots are in the forge:ingots tag.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Registers only the items listed here when the class loads, each under its "minecraft" id in
 * ForgeRegistries.ITEMS; the game registers every vanilla item into its built-in item registry
 * instead, and its Items class has no byId or idOf.
 */
public class Items {
    /** air */
    public static final Item f_41852_ = register("air", item());
    /** stone */
    public static final Item f_41905_ = register("stone", item());
    /** cobblestone */
    public static final Item f_42594_ = register("cobblestone", item());
    /** sand */
    public static final Item f_41830_ = register("sand", item());
    /** red_sand */
    public static final Item f_41831_ = register("red_sand", item());
    /** lapis_block */
    public static final Item f_41854_ = register("lapis_block", item());
    /** white_wool */
    public static final Item f_41870_ = register("white_wool", item());
    /** gold_block */
    public static final Item f_41912_ = register("gold_block", item());
    /** iron_block */
    public static final Item f_41913_ = register("iron_block", item());
    /** copper_block */
    public static final Item f_151000_ = register("copper_block", item());
    /** raw_iron_block */
    public static final Item f_150995_ = register("raw_iron_block", item());
    /** raw_copper_block */
    public static final Item f_150996_ = register("raw_copper_block", item());
    /** raw_gold_block */
    public static final Item f_150997_ = register("raw_gold_block", item());
    /** diamond_block */
    public static final Item f_41959_ = register("diamond_block", item());
    /** ladder */
    public static final Item f_41963_ = register("ladder", item());
    /** torch */
    public static final Item f_42000_ = register("torch", item());
    /** lily_pad */
    public static final Item f_42094_ = register("lily_pad", item());
    /** emerald_block */
    public static final Item f_42110_ = register("emerald_block", item());
    /** hay_block */
    public static final Item f_42129_ = register("hay_block", item());
    /** redstone_block */
    public static final Item f_42153_ = register("redstone_block", item());
    /** coal_block */
    public static final Item f_42200_ = register("coal_block", item());
    /** oak_planks */
    public static final Item f_42647_ = register("oak_planks", item());
    /** oak_sapling */
    public static final Item f_42799_ = register("oak_sapling", item());
    /** iron_sword */
    public static final Item f_42383_ = register("iron_sword", new SwordItem(5, -2.4F, 2, props().durability(250)));
    /** iron_shovel */
    public static final Item f_42384_ = register("iron_shovel", new DiggerItem(3.5F, -3.0F, 2, props().durability(250)));
    /** iron_pickaxe */
    public static final Item f_42385_ = register("iron_pickaxe", new DiggerItem(3, -2.8F, 2, props().durability(250)));
    /** iron_axe */
    public static final Item f_42386_ = register("iron_axe", new AxeItem(8, -3.1F, 2, props().durability(250)));
    /** iron_hoe */
    public static final Item f_42387_ = register("iron_hoe", new DiggerItem(0, -1.0F, 2, props().durability(250)));
    /** diamond_sword */
    public static final Item f_42388_ = register("diamond_sword", new SwordItem(6, -2.4F, 3, props().durability(1561)));
    /** netherite_sword */
    public static final Item f_42393_ = register("netherite_sword", new SwordItem(7, -2.4F, 4, props().durability(2031)));
    /** wooden_sword */
    public static final Item f_42420_ = register("wooden_sword", new SwordItem(3, -2.4F, 0, props().durability(59)));
    /** stone_sword */
    public static final Item f_42425_ = register("stone_sword", new SwordItem(4, -2.4F, 1, props().durability(131)));
    /** golden_sword */
    public static final Item f_42430_ = register("golden_sword", new SwordItem(3, -2.4F, 0, props().durability(32)));
    /** gunpowder */
    public static final Item f_42403_ = register("gunpowder", item());
    /** wheat_seeds */
    public static final Item f_42404_ = register("wheat_seeds", item());
    /** wheat */
    public static final Item f_42405_ = register("wheat", item());
    /** bread */
    public static final Item f_42406_ = register("bread", food(5, 0.6F));
    /** bow */
    public static final Item f_42411_ = register("bow", new BowItem(props().durability(384)));
    /** arrow */
    public static final Item f_42412_ = register("arrow", new ArrowItem(props()));
    /** coal */
    public static final Item f_42413_ = register("coal", item());
    /** charcoal */
    public static final Item f_42414_ = register("charcoal", item());
    /** diamond */
    public static final Item f_42415_ = register("diamond", item());
    /** iron_ingot */
    public static final Item f_42416_ = register("iron_ingot", item());
    /** raw_iron */
    public static final Item f_151050_ = register("raw_iron", item());
    /** raw_copper */
    public static final Item f_151051_ = register("raw_copper", item());
    /** copper_ingot */
    public static final Item f_151052_ = register("copper_ingot", item());
    /** gold_ingot */
    public static final Item f_42417_ = register("gold_ingot", item());
    /** raw_gold */
    public static final Item f_151053_ = register("raw_gold", item());
    /** bucket */
    public static final Item f_42446_ = register("bucket", new BucketItem(Fluids.f_76191_, props().m_41487_(16)));
    /** water_bucket */
    public static final Item f_42447_ = register("water_bucket", new BucketItem(Fluids.f_76193_, props().m_41487_(1)));
    /** redstone */
    public static final Item f_42451_ = register("redstone", item());
    /** leather */
    public static final Item f_42454_ = register("leather", item());
    /** milk_bucket */
    public static final Item f_42455_ = register("milk_bucket", new Item(props().m_41487_(1)));
    /** fishing_rod */
    public static final Item f_42523_ = register("fishing_rod", new Item(props().durability(64)));
    /** lapis_lazuli */
    public static final Item f_42534_ = register("lapis_lazuli", item());
    /** shears */
    public static final Item f_42574_ = register("shears", new Item(props().durability(238)));
    /** porkchop */
    public static final Item f_42485_ = register("porkchop", food(3, 0.3F));
    /** cooked_porkchop */
    public static final Item f_42486_ = register("cooked_porkchop", food(8, 0.8F));
    /** beef */
    public static final Item f_42579_ = register("beef", food(3, 0.3F));
    /** cooked_beef */
    public static final Item f_42580_ = register("cooked_beef", food(8, 0.8F));
    /** chicken */
    public static final Item f_42581_ = register("chicken", food(2, 0.3F));
    /** cooked_chicken */
    public static final Item f_42582_ = register("cooked_chicken", food(6, 0.6F));
    /** rotten_flesh */
    public static final Item f_42583_ = register("rotten_flesh", food(4, 0.1F));
    /** mutton */
    public static final Item f_42658_ = register("mutton", food(2, 0.3F));
    /** cooked_mutton */
    public static final Item f_42659_ = register("cooked_mutton", food(6, 0.8F));
    /** rabbit */
    public static final Item f_42697_ = register("rabbit", food(3, 0.3F));
    /** cooked_rabbit */
    public static final Item f_42698_ = register("cooked_rabbit", food(5, 0.6F));
    /** emerald */
    public static final Item f_42616_ = register("emerald", item());
    /** white_banner */
    public static final Item f_42660_ = register("white_banner", new BannerItem(DyeColor.WHITE, props().m_41487_(16)));
    /** crossbow */
    public static final Item f_42717_ = register("crossbow", new CrossbowItem(props().durability(465)));
    /** shield */
    public static final Item f_42740_ = register("shield", new ShieldItem(props().durability(336)));
    /** leather_helmet */
    public static final Item f_42407_ = register("leather_helmet", new ArmorItem(ArmorItem.Type.HELMET, 1, 0, props().durability(55)));
    /** leather_chestplate */
    public static final Item f_42408_ = register("leather_chestplate", new ArmorItem(ArmorItem.Type.CHESTPLATE, 3, 0, props().durability(80)));
    /** leather_leggings */
    public static final Item f_42462_ = register("leather_leggings", new ArmorItem(ArmorItem.Type.LEGGINGS, 2, 0, props().durability(75)));
    /** leather_boots */
    public static final Item f_42463_ = register("leather_boots", new ArmorItem(ArmorItem.Type.BOOTS, 1, 0, props().durability(65)));
    /** chainmail_helmet */
    public static final Item f_42464_ = register("chainmail_helmet", new ArmorItem(ArmorItem.Type.HELMET, 2, 0, props().durability(165)));
    /** chainmail_chestplate */
    public static final Item f_42465_ = register("chainmail_chestplate", new ArmorItem(ArmorItem.Type.CHESTPLATE, 5, 0, props().durability(240)));
    /** chainmail_leggings */
    public static final Item f_42466_ = register("chainmail_leggings", new ArmorItem(ArmorItem.Type.LEGGINGS, 4, 0, props().durability(225)));
    /** chainmail_boots */
    public static final Item f_42467_ = register("chainmail_boots", new ArmorItem(ArmorItem.Type.BOOTS, 1, 0, props().durability(195)));
    /** iron_helmet */
    public static final Item f_42468_ = register("iron_helmet", new ArmorItem(ArmorItem.Type.HELMET, 2, 0, props().durability(165)));
    /** iron_chestplate */
    public static final Item f_42469_ = register("iron_chestplate", new ArmorItem(ArmorItem.Type.CHESTPLATE, 6, 0, props().durability(240)));
    /** iron_leggings */
    public static final Item f_42470_ = register("iron_leggings", new ArmorItem(ArmorItem.Type.LEGGINGS, 5, 0, props().durability(225)));
    /** iron_boots */
    public static final Item f_42471_ = register("iron_boots", new ArmorItem(ArmorItem.Type.BOOTS, 2, 0, props().durability(195)));
    /** diamond_helmet */
    public static final Item f_42472_ = register("diamond_helmet", new ArmorItem(ArmorItem.Type.HELMET, 3, 2, props().durability(363)));
    /** diamond_chestplate */
    public static final Item f_42473_ = register("diamond_chestplate", new ArmorItem(ArmorItem.Type.CHESTPLATE, 8, 2, props().durability(528)));
    /** diamond_leggings */
    public static final Item f_42474_ = register("diamond_leggings", new ArmorItem(ArmorItem.Type.LEGGINGS, 6, 2, props().durability(495)));
    /** diamond_boots */
    public static final Item f_42475_ = register("diamond_boots", new ArmorItem(ArmorItem.Type.BOOTS, 3, 2, props().durability(429)));
    /** golden_helmet */
    public static final Item f_42476_ = register("golden_helmet", new ArmorItem(ArmorItem.Type.HELMET, 2, 0, props().durability(77)));
    /** golden_chestplate */
    public static final Item f_42477_ = register("golden_chestplate", new ArmorItem(ArmorItem.Type.CHESTPLATE, 5, 0, props().durability(112)));
    /** golden_leggings */
    public static final Item f_42478_ = register("golden_leggings", new ArmorItem(ArmorItem.Type.LEGGINGS, 3, 0, props().durability(105)));
    /** golden_boots */
    public static final Item f_42479_ = register("golden_boots", new ArmorItem(ArmorItem.Type.BOOTS, 1, 0, props().durability(91)));
    /** netherite_helmet */
    public static final Item f_42480_ = register("netherite_helmet", new ArmorItem(ArmorItem.Type.HELMET, 3, 3, props().durability(407)));
    /** netherite_chestplate */
    public static final Item f_42481_ = register("netherite_chestplate", new ArmorItem(ArmorItem.Type.CHESTPLATE, 8, 3, props().durability(592)));
    /** netherite_leggings */
    public static final Item f_42482_ = register("netherite_leggings", new ArmorItem(ArmorItem.Type.LEGGINGS, 6, 3, props().durability(555)));
    /** netherite_boots */
    public static final Item f_42483_ = register("netherite_boots", new ArmorItem(ArmorItem.Type.BOOTS, 3, 3, props().durability(481)));

    /** Items the mod names only by id. */
    static {
        // netherite_scrap and netherite_ingot become plain items here, while in the game both are
        // fire resistant.
        for (String id : new String[]{"quartz", "flint", "glowstone_dust", "netherite_scrap", "netherite_ingot",
                "prismarine_shard", "prismarine_crystals", "amethyst_shard", "echo_shard"}) {
            register(id, item());
        }
        // and the ones only the vanilla recipes (RecipeManager) are made of
        for (String id : new String[]{"stick", "string", "tripwire_hook"}) register(id, item());
        // Forge's forge:ingots tag: the vanilla ingots
        for (String id : new String[]{"iron_ingot", "gold_ingot", "copper_ingot", "netherite_ingot"}) {
            // The game fills forge:ingots from data pack tag files when tags load, not from Items;
            // here the tag holds only these four items, added once when the class loads.
            net.minecraftforge.common.Tags.Items.INGOTS.add(byId(new ResourceLocation("minecraft", id)));
        }
    }

    private static Item.Properties props() { return new Item.Properties(); }

    /**
     * Block entries such as stone, torch or oak_sapling get a plain Item here and place no block,
     * while the game makes them BlockItems.
     */
    private static Item item() { return new Item(props()); }

    /**
     * Food here carries only nutrition and saturation, with no status effects; in the game raw
     * chicken and rotten flesh can give hunger.
     */
    private static Item food(int nutrition, float saturation) {
        return new Item(props().food(new FoodProperties(nutrition, saturation)));
    }

    private static Item register(String name, Item item) {
        ForgeRegistries.ITEMS.register(new ResourceLocation("minecraft", name), item);
        return item;
    }

    /** The registered item under that id, or null. */
    public static Item byId(ResourceLocation id) { return ForgeRegistries.ITEMS.getValue(id); }

    /** The id an item is registered under, or null. */
    public static ResourceLocation idOf(Item item) {
        return ForgeRegistries.ITEMS.getKey(item);
    }
}
