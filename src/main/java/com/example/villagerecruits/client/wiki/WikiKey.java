package com.example.villagerecruits.client.wiki;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** The key that opens the wiki, I unless the player rebinds it. */
@Mod.EventBusSubscriber(modid = "village_recruits", value = Dist.CLIENT)
public final class WikiKey {
    /** GLFW code of the I key. */
    private static final int KEY_I = 73;

    public static final KeyMapping OPEN = new KeyMapping("key.village_recruits.wiki", KEY_I, "key.categories.village_recruits");

    private WikiKey() {}

    /** Opens the wiki on a press of the key in the game (no screen open): asks the server for its pages, as /vrwiki does. */
    @SubscribeEvent
    public static void onKey(InputEvent.Key event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null || mc.f_91080_ != null) return;
        if (OPEN.m_90859_()) mc.f_91074_.f_108617_.m_246623_("vrwiki");
    }

    /** Registers the key with the client's key bindings. */
    @Mod.EventBusSubscriber(modid = "village_recruits", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Registration {
        private Registration() {}

        @SubscribeEvent
        public static void register(RegisterKeyMappingsEvent event) {
            event.register(OPEN);
        }
    }
}
