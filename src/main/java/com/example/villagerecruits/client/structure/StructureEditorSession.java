package com.example.villagerecruits.client.structure;

import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** The structure editor screen left open by the player; forgotten when the player leaves the world. */
@OnlyIn(Dist.CLIENT)
public final class StructureEditorSession {
    private static Screen last = null;

    private StructureEditorSession() {}

    /** Keeps the editor that was open when the player closed it. */
    public static void remember(Screen screen) {
        last = screen;
    }

    /** The remembered editor, or null. */
    public static Screen last() {
        return last;
    }

    public static void reset() {
        last = null;
    }
}
