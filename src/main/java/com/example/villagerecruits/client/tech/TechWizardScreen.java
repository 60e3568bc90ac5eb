package com.example.villagerecruits.client.tech;

import com.example.villagerecruits.client.editor.EditorWizardScreen;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Shared chrome for the technology wizard: an {@link EditorWizardScreen} over one
 * {@link TechDraft}, remembered by {@link TechEditorSession} when closed.
 */
@OnlyIn(Dist.CLIENT)
public abstract class TechWizardScreen extends EditorWizardScreen {

    protected static final int STEPS = 6;

    protected final TechDraft draft;

    protected TechWizardScreen(TechDraft draft, String title) {
        super(title);
        this.draft = draft;
    }

    @Override protected int steps() { return STEPS; }
    @Override protected void rememberOnClose() { TechEditorSession.remember(this); }
}
