/*
 * Third wizard step, picking the draft's team colour and unit colour by cycling through names.
 * Team choices are the ChatFormatting entries that are colours, and unit choices are the dye
 * names, all in lower case. Each click advances the value with next and rebuilds the widgets so
 * the button labels show the new value, with null shown as Auto.
 */
package com.example.villagerecruits.client.faction;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.widget.ExtendedButton;

/** Wizard step for the faction's colours: its team colour (names on the map and in chat) and its units' colour. */
@OnlyIn(Dist.CLIENT)
public class StepColoursScreen extends FactionWizardScreen {

    public StepColoursScreen(FactionDraft draft) { super(draft, "Colours"); }

    @Override protected int step() { return 3; }
    @Override protected String instruction() {
        return "Optional. Auto lets each village pick its own colours.";
    }

    @Override protected Screen previousScreen() { return new StepBannerScreen(draft); }
    @Override protected Screen nextScreen() { return new StepStanceScreen(draft); }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        int left = panelLeft();
        int y = contentTop();

        List<String> teamColours = new ArrayList<>();
        // The colour check leaves out formatting codes that are not colours. Names are lower-cased
        // enum names such as "dark_red".
        for (ChatFormatting f : ChatFormatting.values()) if (f.m_126664_()) teamColours.add(f.name().toLowerCase(Locale.ROOT));
        m_142416_(new ExtendedButton(left + 80, y, 140, 16, Component.m_237113_(draft.teamColor == null ? "Auto" : draft.teamColor),
                b -> { draft.teamColor = next(teamColours, draft.teamColor); m_232761_(); }));

        List<String> unitColours = new ArrayList<>();
        // Dye names as the dye enum reports them.
        for (DyeColor d : DyeColor.values()) unitColours.add(d.m_41065_());
        m_142416_(new ExtendedButton(left + 80, y + 22, 140, 16, Component.m_237113_(draft.unitColor == null ? "Auto" : draft.unitColor),
                b -> { draft.unitColor = next(unitColours, draft.unitColor); m_232761_(); }));
    }

    /** The value after {@code now} in the list; after the last one, null (auto). */
    private static String next(List<String> values, String now) {
        // Null starts at index 0. A value missing from the list also gives 0 (indexOf -1 plus 1),
        // so the cycle restarts at the first entry.
        int i = now == null ? 0 : values.indexOf(now) + 1;
        // Past the end, for example index 16 of 16 dyes, the value returns to null (Auto).
        return i < values.size() ? values.get(i) : null;
    }

    @Override
    protected void renderStep(GuiGraphics graphics, int mx, int my, float partialTicks) {
        int left = panelLeft();
        int y = contentTop();
        // Labels are drawn 4 pixels down to line up with the 16 pixel buttons at y and y + 22.
        graphics.m_280488_(f_96547_, "Team", left, y + 4, 0xFFFFFF);
        graphics.m_280488_(f_96547_, "Units", left, y + 26, 0xFFFFFF);
    }
}
