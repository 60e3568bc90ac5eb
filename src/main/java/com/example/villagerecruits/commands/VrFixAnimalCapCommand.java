package com.example.villagerecruits.commands;

import com.example.villagerecruits.config.VRConfig;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * /vrfixanimalcap — sets animalHardCap back to its current default (the old 12 let every pen
 * hold that many animals; see AnimalCapWarning) and saves the config file.
 */
public final class VrFixAnimalCapCommand {

    private VrFixAnimalCapCommand() {}

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("vrfixanimalcap")
                .requires(src -> src.m_6761_(2))
                .executes(ctx -> {
                    int was = VRConfig.COMMON.ANIMAL_HARD_CAP.get();
                    int def = VRConfig.COMMON.ANIMAL_HARD_CAP.getDefault();
                    VRConfig.COMMON.ANIMAL_HARD_CAP.set(def);
                    VRConfig.COMMON.ANIMAL_HARD_CAP.save();
                    ctx.getSource().m_288197_(() -> Component.m_237113_(
                            "§aanimalHardCap: " + was + " → " + VRConfig.COMMON.ANIMAL_HARD_CAP.get()
                                    + " §7(saved to the config file)"), true);
                    return 1;
                }));
    }
}
