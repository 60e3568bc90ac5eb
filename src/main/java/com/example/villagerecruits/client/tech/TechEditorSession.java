package com.example.villagerecruits.client.tech;

import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The tech wizard step left open by the player, so the editor resumes the same
 * draft. Cleared once the draft is saved or the editor home is closed, and when
 * the player leaves the world.
 */
@OnlyIn(Dist.CLIENT)
public final class TechEditorSession {
    private static Screen last = null;

    private TechEditorSession() {}

    /** Keeps the step that was open when the wizard closed. */
    public static void remember(Screen screen) {
        last = screen;
    }

    /** The remembered step, or null. */
    public static Screen last() {
        return last;
    }

    /** Forgets the draft in progress. */
    public static void clear() {
        last = null;
    }

    /** Leaving the world: nothing of the editor survives. */
    public static void reset() {
        clear();
    }
}
