package com.example.villagerecruits.structures;

import com.example.villagerecruits.VillageRecruitsMod;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Blocchi che strade e sgomberi non toccano mai: quelli della mod stessa
 * (spawner, postazioni) e il blocco delle reclute che segna ogni centro.
 * {@link RoadNaturalTag} conta i blocchi di altre mod come terreno; questi restano fuori.
 */
public class RoadProtectedTag {
    public static boolean isProtected(Block b) {
        if (b == null) return false;
        if (b == com.talhanation.recruits.init.ModBlocks.RECRUIT_BLOCK.get()) return true;
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(b);
        return id != null && VillageRecruitsMod.MODID.equals(id.m_135827_());
    }
}
