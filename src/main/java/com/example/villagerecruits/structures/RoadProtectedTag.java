package com.example.villagerecruits.structures;

import com.example.villagerecruits.VillageRecruitsMod;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Blocchi che strade e sgomberi non toccano mai: quelli della mod stessa
 * (segnalini dei centri, spawner, postazioni). {@link RoadNaturalTag} conta
 * i blocchi di altre mod come terreno; i nostri restano fuori.
 */
public class RoadProtectedTag {
    public static boolean isProtected(Block b) {
        if (b == null) return false;
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(b);
        return id != null && VillageRecruitsMod.MODID.equals(id.m_135827_());
    }
}
