package com.example.villagerecruits.commands;

import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.faction.VillageFactionManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * /vrdebugdump — writes the faction save data, as it would be saved now, to
 * village_recruits/debug-dump-&lt;timestamp&gt;.txt and says where.
 */
public final class VrDebugDumpCommand {

    private VrDebugDumpCommand() {}

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("vrdebugdump")
                .requires(src -> src.m_6761_(2))
                .executes(ctx -> dump(ctx.getSource())));
    }

    private static int dump(CommandSourceStack source) {
        ServerLevel level = source.m_81377_().m_129783_();
        String text;
        int factions;
        synchronized (VillageFactionManager.FACTION_LOCK) {
            text = VillageFactionSaveData.get(level).m_7176_(new CompoundTag()).toString();
            factions = VillageFactionManager.getFactions().size();
        }
        try {
            Path dir = source.m_81377_().m_129971_("village_recruits").toPath();
            Files.createDirectories(dir);
            Path file = dir.resolve("debug-dump-"
                    + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")) + ".txt");
            Files.writeString(file, text);
            source.m_288197_(() -> Component.m_237113_("§aDumped " + factions + " faction record(s) to: §f" + file), false);
            return 1;
        } catch (IOException e) {
            source.m_81352_(Component.m_237113_("Could not write the dump: " + e.getMessage()));
            return 0;
        }
    }
}
