// Part of the Recruits stand-in (no counterpart by this name): its mod class (mod id recruits), which registers the
// recruit entity kinds and the recruit block when the mod loads, and holds its network channel (the faction screen's
// MessageCreateFaction, the command screen's MessageDisbandGroup); its event subscribers (the claim manager's server start, the client's keys) are registered
// with it.
package com.talhanation.recruits;

import com.talhanation.recruits.init.ModBlocks;
import com.talhanation.recruits.init.ModEntityTypes;
import com.talhanation.recruits.network.MessageCreateFaction;
import com.talhanation.recruits.network.MessageDisbandGroup;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

@Mod(ModEntityTypes.MOD_ID)
public class RecruitsMod {
    public static final SimpleChannel SIMPLE_CHANNEL = NetworkRegistry.newSimpleChannel(
            ResourceLocation.fromNamespaceAndPath(ModEntityTypes.MOD_ID, "default"), () -> "1", "1"::equals, "1"::equals);

    static {
        SIMPLE_CHANNEL.messageBuilder(MessageCreateFaction.class, 0, NetworkDirection.PLAY_TO_SERVER)
                .encoder(MessageCreateFaction::encode)
                .decoder(MessageCreateFaction::decode)
                .consumerNetworkThread(MessageCreateFaction::handle)
                .add();
        SIMPLE_CHANNEL.messageBuilder(MessageDisbandGroup.class, 1, NetworkDirection.PLAY_TO_SERVER)
                .encoder(MessageDisbandGroup::encode)
                .decoder(MessageDisbandGroup::decode)
                .consumerNetworkThread(MessageDisbandGroup::handle)
                .add();
    }

    public RecruitsMod(FMLJavaModLoadingContext context) {
        ModEntityTypes.ENTITY_TYPES.register(context.getModEventBus());
        ModBlocks.BLOCKS.register(context.getModEventBus());
    }
}
