/*
 * Second wizard step, editing the draft's banner base colour and pattern layers. The colour button
 * cycles from Random through each dye in order and back to Random. Copy takes the base and layers
 * from the stack in the player's main hand. Both buttons rebuild the widgets so the label matches
 * the draft, and renderStep shows the layer count and, once a base is set, a preview item.
 */
package com.example.villagerecruits.client.faction;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.widget.ExtendedButton;

/** Wizard step for the faction's banner: a base colour, or a copy of the banner in hand with its patterns. */
@OnlyIn(Dist.CLIENT)
public class StepBannerScreen extends FactionWizardScreen {

    public StepBannerScreen(FactionDraft draft) { super(draft, "Banner"); }

    @Override protected int step() { return 2; }
    @Override protected String instruction() {
        return "Optional. Pick a base colour, or hold a banner you made and copy it. Without one every village gets a random banner.";
    }

    @Override protected Screen previousScreen() { return new StepIdentityScreen(draft); }
    @Override protected Screen nextScreen() { return new StepColoursScreen(draft); }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        int left = panelLeft();
        int y = contentTop();

        m_142416_(new ExtendedButton(left + 80, y, 140, 16,
                Component.m_237113_(draft.bannerBase == null ? "Random" : draft.bannerBase), b -> {
                    DyeColor[] all = DyeColor.values();
                    // The base is stored as a dye name. Looking it up with a null default treats
                    // an unknown name like Random.
                    DyeColor now = draft.bannerBase == null ? null : DyeColor.m_41057_(draft.bannerBase, null);
                    // Random or an unknown name moves to the first dye, and any other dye moves to
                    // the next ordinal.
                    int next = now == null ? 0 : now.ordinal() + 1;
                    // Past the last dye the index equals the array length, so the value wraps to
                    // null (Random).
                    draft.bannerBase = next < all.length ? all[next].m_41065_() : null;
                    // Layers are cleared whenever the base goes back to Random.
                    if (draft.bannerBase == null) draft.bannerLayers.clear();
                    m_232761_();
                }));
        m_142416_(new ExtendedButton(left + 80, y + 22, 140, 16, Component.m_237113_("Copy held banner"), b -> {
            // Does nothing without a player, but still rebuilds so the colour label shows any
            // copied base.
            if (f_96541_ != null && f_96541_.f_91074_ != null) draft.copyBannerFrom(f_96541_.f_91074_.m_21205_());
            m_232761_();
        }));
    }

    @Override
    protected void renderStep(GuiGraphics graphics, int mx, int my, float partialTicks) {
        int left = panelLeft();
        int y = contentTop();
        graphics.m_280488_(f_96547_, "Base", left, y + 4, 0xFFFFFF);
        graphics.m_280488_(f_96547_, draft.bannerLayers.size() + " pattern layer(s)", left, y + 48, 0xAAAAAA);
        // The preview sits at the panel's right edge and only appears once a base exists.
        if (draft.bannerBase != null) graphics.m_280480_(draft.toBannerStack(), left + 240, y + 4);
    }
}
