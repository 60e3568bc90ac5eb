// Stand-in for the Recruits mod's com.talhanation.recruits.init.ModBlocks: its blocks as registry objects (the
// recruit block); written from its callers in this project.
package com.talhanation.recruits.init;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModBlocks {
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, ModEntityTypes.MOD_ID);

    public static final RegistryObject<Block> RECRUIT_BLOCK = BLOCKS.register("recruit_block",
            () -> new Block("recruit_block", BlockBehaviour.Kind.SOLID));
}
