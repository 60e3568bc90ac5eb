/*
 * Gives every faction wizard step the FactionDraft it edits, stored once at construction and read
 * by subclasses.
 */
package com.example.villagerecruits.client.faction;

import com.example.villagerecruits.client.editor.EditorWizardScreen;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Shared chrome for the faction wizard — an {@link EditorWizardScreen} specialised
 * to the faction domain: it fixes the step count, and registers itself with
 * {@link FactionEditorSession} on close.
 */
@OnlyIn(Dist.CLIENT)
public abstract class FactionWizardScreen extends EditorWizardScreen {

    /**
     * Returned by steps for every faction step screen.
     */
    protected static final int STEPS = 8;

    protected final FactionDraft draft;

    protected FactionWizardScreen(FactionDraft draft, String title) {
        super(title);
        this.draft = draft;
    }

    @Override protected int steps() { return STEPS; }
    /**
     * Passes this screen, not the draft, to FactionEditorSession.remember.
     */
    @Override protected void rememberOnClose() { FactionEditorSession.remember(this); }
}
