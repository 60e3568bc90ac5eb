// Stand-in for Minecraft 1.20.1's net.minecraft.core.registries.BuiltInRegistries: the built-in registries. Blocks is
// the one block registry of the game, kept in ForgeRegistries.BLOCKS (vanilla blocks and the mods' alike).
package net.minecraft.core.registries;

import java.util.Iterator;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraftforge.registries.ForgeRegistries;

public class BuiltInRegistries {
    public static final Registry.Simple<Block> BLOCK = new Registry.Simple<>(Registries.f_256747_) {
        @Override
        public Block register(ResourceLocation id, Block value) {
            ForgeRegistries.BLOCKS.register(id, value);
            return value;
        }

        @Override
        public ResourceLocation m_7981_(Block value) { return ForgeRegistries.BLOCKS.getKey(value); }

        @Override
        public Block get(ResourceLocation id) {
            return ForgeRegistries.BLOCKS.containsKey(id) ? ForgeRegistries.BLOCKS.getValue(id) : null;
        }

        @Override
        public Iterator<Block> iterator() { return ForgeRegistries.BLOCKS.iterator(); }
    };
    /** banner_pattern */
    public static final Registry.Simple<BannerPattern> f_256878_ = new Registry.Simple<>(Registries.f_256878_);
}
