package com.example.villagerecruits.client.faction;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Client entry point of the faction editor, opened when the server sends the editor data. */
@OnlyIn(Dist.CLIENT)
public final class FactionEditorClient {
    private FactionEditorClient() {}

    /** Resumes the remembered wizard step, or shows the saved factions. */
    public static void openHome() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) return;
        FactionWizardScreen resume = FactionEditorSession.last();
        mc.m_91152_(resume != null ? resume : new FactionEditorHomeScreen());
    }
}
