/*
 * Carries no data. On arrival, the client prints a gold chat line telling the player how to open
 * the wiki.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.client.wiki.WikiKey;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: reminds a player who never opened the wiki that it exists (see {@link C2SWikiOpened}). */
public class S2CWikiReminder {

    public S2CWikiReminder() {}

    /**
     * There is no payload, so decode just makes a new instance.
     */
    public void encode(FriendlyByteBuf buf) {}

    public static S2CWikiReminder decode(FriendlyByteBuf buf) {
        return new S2CWikiReminder();
    }

    public static void handle(S2CWikiReminder msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            Minecraft mc = Minecraft.m_91087_();
            // The message is skipped when either reference is null.
            if (mc != null && mc.f_91074_ != null) {
                // The key text is taken from WikiKey.OPEN at display time, so it reflects the
                // current binding.
                mc.f_91074_.m_5661_(Component.m_237113_("[VillageRecruits Addon] New here? Press "
                        + WikiKey.OPEN.m_90863_().getString() + " or type /vrwiki to open the wiki.")
                        .m_130940_(ChatFormatting.GOLD), false);
            }
        }));
        ctx.setPacketHandled(true);
    }
}
