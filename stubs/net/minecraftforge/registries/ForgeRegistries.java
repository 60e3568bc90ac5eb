// Stand-in for Forge's net.minecraftforge.registries.ForgeRegistries: the game's registries the code
// reads (blocks, items, entity types, sounds, block entity types, enchantments). The vanilla blocks and items are in
// from the start.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class ForgeRegistries {
    public static final IForgeRegistry<Block> BLOCKS = create("block", "air");
    public static final IForgeRegistry<Item> ITEMS = create("item", "air");
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = create("entity_type", null);
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = create("sound_event", null);
    public static final IForgeRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPES = create("block_entity_type", null);
    public static final IForgeRegistry<Enchantment> ENCHANTMENTS = create("enchantment", null);

    static {
        net.minecraft.world.level.block.Blocks.f_50016_.m_49966_();
    }

    private static <V> IForgeRegistry<V> create(String name, String defaultKey) {
        return new ForgeRegistry<>(new ResourceLocation("minecraft", name),
                defaultKey == null ? null : new ResourceLocation("minecraft", defaultKey));
    }
}
