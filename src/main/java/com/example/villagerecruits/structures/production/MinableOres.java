package com.example.villagerecruits.structures.production;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.Tags;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Index of what the village miner digs: every block in the ores tag, and the
 * items those ores give (the raw material, the gem/dust named after the ore,
 * or the ore block itself). Built once per world, dropped on unload.
 */
public final class MinableOres {

    private MinableOres() {}

    private static volatile boolean built;
    private static final Set<Item> DROPS = new LinkedHashSet<>();
    /** Ore ids in registry order, one per distinct drop (for the mine seams). */
    private static final List<ResourceLocation> ORE_IDS = new ArrayList<>();

    public static synchronized void ensureBuilt(ServerLevel level) {
        if (built) return;
        DROPS.clear();
        ORE_IDS.clear();
        for (Block b : ForgeRegistries.BLOCKS.getValues()) {
            if (!isOreBlock(b.m_49966_())) continue;
            ResourceLocation id = ForgeRegistries.BLOCKS.getKey(b);
            if (id == null) continue;
            Item drop = dropOf(id);
            if (drop != null && DROPS.add(drop)) ORE_IDS.add(id);
        }
        built = true;
    }

    public static boolean isBuilt() {
        return built;
    }

    public static int dropCount() {
        return DROPS.size();
    }

    public static void invalidate() {
        built = false;
    }

    public static boolean isOreBlock(BlockState state) {
        return state != null && state.m_204336_(Tags.Blocks.ORES);
    }

    public static boolean isMinedDrop(Item item) {
        return item != null && DROPS.contains(item);
    }

    /** A metal that comes out of the furnace (an ingot). */
    public static boolean isSmeltedProduct(Item item) {
        return hasTagOrSubtag(item, Tags.Items.INGOTS);
    }

    public static boolean hasTagOrSubtag(Item item, TagKey<Item> tag) {
        return item != null && tag != null && new ItemStack(item).m_204117_(tag);
    }

    /** The drops of the indexed ores, in registry order. */
    static List<Item> drops() {
        return Collections.unmodifiableList(new ArrayList<>(DROPS));
    }

    /** The item an ore gives: raw_X, then X (gem/dust), then the ore block's own item. */
    private static Item dropOf(ResourceLocation ore) {
        String path = ore.m_135815_();
        String base = path.replace("deepslate_", "").replace("nether_", "").replace("_ore", "");
        for (String cand : new String[]{"raw_" + base, base, path}) {
            ResourceLocation rl = ResourceLocation.m_135820_(ore.m_135827_() + ":" + cand);
            if (rl != null && ForgeRegistries.ITEMS.containsKey(rl)) return ForgeRegistries.ITEMS.getValue(rl);
        }
        return null;
    }
}
