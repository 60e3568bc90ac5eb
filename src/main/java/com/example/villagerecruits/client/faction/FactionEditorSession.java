package com.example.villagerecruits.client.faction;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Remembers the faction wizard step that was open when the editor was closed,
 * so reopening the editor resumes the same draft on the same step. Cleared when
 * the player leaves the world.
 */
@OnlyIn(Dist.CLIENT)
public final class FactionEditorSession {
    private static FactionWizardScreen last = null;

    private FactionEditorSession() {}

    public static void remember(FactionWizardScreen screen) {
        last = screen;
    }

    /** The remembered step, or null. */
    static FactionWizardScreen last() {
        return last;
    }

    public static void reset() {
        last = null;
    }
}
