package com.example.villagerecruits.world;

import com.example.villagerecruits.VillageRecruitsMod;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;

import org.slf4j.Logger;

/**
 * The datapacks that ship inside the mod jar (under {@code datapacks/<name>}) and show in the
 * Data Packs screen:
 * <ul>
 *   <li>'VR: Sky Villages' places the sky-village sites; on by default;</li>
 *   <li>'VR: No Natural Villages' takes the tower out of the village structure set; off until a
 *       player ticks it.</li>
 * </ul>
 * Registered on the mod event bus.
 */
public final class BuiltinDatapacks {

    private static final Logger LOGGER = LogUtils.getLogger();

    private BuiltinDatapacks() {}

    @SubscribeEvent
    public static void onAddPackFinders(AddPackFindersEvent event) {
        if (event.getPackType() != PackType.SERVER_DATA) return;
        // A built-in source is enabled automatically; a feature source waits to be ticked.
        add(event, "sky_villages", "VR: Sky Villages", PackSource.f_10528_);
        add(event, "no_natural_villages", "VR: No Natural Villages", PackSource.f_244201_);
    }

    private static void add(AddPackFindersEvent event, String folder, String title, PackSource source) {
        Path path = ModList.get().getModFileById(VillageRecruitsMod.MODID).getFile()
                .findResource("datapacks/" + folder);
        if (!Files.isDirectory(path)) {
            LOGGER.warn("[village_recruits] built-in datapack '{}' is missing from the mod file", title);
            return;
        }
        Pack pack = Pack.m_245429_(VillageRecruitsMod.MODID + ":" + folder, Component.m_237113_(title), false,
                id -> new PathPackResources(id, path, true), PackType.SERVER_DATA, Pack.Position.TOP, source);
        if (pack == null) {
            LOGGER.warn("[village_recruits] built-in datapack '{}' has no readable pack.mcmeta", title);
            return;
        }
        event.addRepositorySource(consumer -> consumer.accept(pack));
    }
}
