// Stand-in for Minecraft 1.20.1's net.minecraft.core.registries.BuiltInRegistries: the built-in registries. Blocks
// holds every constant of Blocks under "minecraft:"; mods' registrations add to these.
package net.minecraft.core.registries;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BannerPattern;

public class BuiltInRegistries {
    public static final Registry.Simple<Block> BLOCK = new Registry.Simple<>(Registries.f_256747_);
    /** banner_pattern */
    public static final Registry.Simple<BannerPattern> f_256878_ = new Registry.Simple<>(Registries.f_256878_);

    static {
        for (Field f : Blocks.class.getFields()) {
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == Block.class) {
                try {
                    Block b = (Block) f.get(null);
                    BLOCK.register(new ResourceLocation("minecraft", b.name()), b);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
