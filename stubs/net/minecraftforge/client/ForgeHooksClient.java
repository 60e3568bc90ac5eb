// Stand-in for Forge 1.20.1's net.minecraftforge.client.ForgeHooksClient: the hooks that fire the screen events
// around a screen's render and around the mouse and key input it gets.
package net.minecraftforge.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;

public final class ForgeHooksClient {
    private ForgeHooksClient() {
    }

    /** Renders the screen between ScreenEvent.Render.Pre (which may cancel it) and Post. */
    public static void drawScreen(Screen screen, GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(screen, guiGraphics, mouseX, mouseY, partialTick))) {
            screen.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        }
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, guiGraphics, mouseX, mouseY, partialTick));
    }

    /** Fires ScreenEvent.MouseButtonPressed.Pre; true when a listener canceled it (the screen must not get the click). */
    public static boolean onScreenMouseClickedPre(Screen screen, double mouseX, double mouseY, int button) {
        return MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen, mouseX, mouseY, button));
    }

    /** Fires ScreenEvent.MouseScrolled.Pre; true when a listener canceled it (the screen must not get the scroll). */
    public static boolean onScreenMouseScrollPre(Screen screen, double mouseX, double mouseY, double scrollDelta) {
        return MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseScrolled.Pre(screen, mouseX, mouseY, scrollDelta));
    }

    /** Fires ScreenEvent.KeyPressed.Pre; true when a listener canceled it (the screen must not get the key). */
    public static boolean onScreenKeyPressedPre(Screen screen, int keyCode, int scanCode, int modifiers) {
        return MinecraftForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Pre(screen, keyCode, scanCode, modifiers));
    }

    /** Fires ScreenEvent.MouseButtonPressed.Post; whether the click counts as handled (its result may override). */
    public static boolean onScreenMouseClickedPost(Screen screen, double mouseX, double mouseY, int button, boolean handled) {
        ScreenEvent.MouseButtonPressed.Post event = new ScreenEvent.MouseButtonPressed.Post(screen, mouseX, mouseY, button, handled);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getResult() == Event.Result.DEFAULT ? handled : event.getResult() == Event.Result.ALLOW;
    }

    /** Fires ScreenEvent.MouseScrolled.Post (the screen left the scroll unused). */
    public static void onScreenMouseScrollPost(Screen screen, double mouseX, double mouseY, double scrollDelta) {
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseScrolled.Post(screen, mouseX, mouseY, scrollDelta));
    }

    /** Fires ScreenEvent.KeyPressed.Post (the screen left the key unused); true when a listener canceled it. */
    public static boolean onScreenKeyPressedPost(Screen screen, int keyCode, int scanCode, int modifiers) {
        return MinecraftForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Post(screen, keyCode, scanCode, modifiers));
    }
}
