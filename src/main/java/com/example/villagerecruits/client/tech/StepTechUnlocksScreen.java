package com.example.villagerecruits.client.tech;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.widget.ExtendedButton;

/** Wizard step for the items each level unlocks: pick a level, add item ids to it or clear it. */
@OnlyIn(Dist.CLIENT)
public class StepTechUnlocksScreen extends TechWizardScreen {

    private int level = 1;
    private String pending = "";

    public StepTechUnlocksScreen(TechDraft draft) { super(draft, "What it unlocks"); }

    @Override protected int step() { return 5; }
    @Override protected String instruction() {
        return "Items behind each level, by id (e.g. minecraft:crossbow). Villages cannot use them until researched.";
    }

    @Override protected Screen previousScreen() { return new StepTechIdentityScreen(draft); }
    @Override protected Screen nextScreen() { return new StepTechReviewScreen(draft); }

    private List<String> items() {
        return draft.unlocks.getOrDefault(level, List.of());
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        level = Math.max(1, Math.min(draft.levels, level));
        int left = panelLeft();
        int y = contentTop();

        m_142416_(new ExtendedButton(left + 80, y, 20, 16, Component.m_237113_("<"),
                b -> { level = level <= 1 ? draft.levels : level - 1; m_232761_(); }));
        m_142416_(new ExtendedButton(left + 150, y, 20, 16, Component.m_237113_(">"),
                b -> { level = level >= draft.levels ? 1 : level + 1; m_232761_(); }));

        EditBox item = new EditBox(f_96547_, left, y + 22, 220, 16, Component.m_237113_("Item id"));
        item.m_94199_(128);
        item.m_94144_(pending);
        item.m_94151_(v -> pending = v.trim().toLowerCase(Locale.ROOT));
        m_142416_(item);

        m_142416_(new ExtendedButton(left + 226, y + 22, 74, 16, Component.m_237113_("Add"), b -> {
            if (pending.isEmpty()) return;
            List<String> list = new ArrayList<>(items());
            if (!list.contains(pending)) list.add(pending);
            draft.unlocks.put(level, list);
            pending = "";
            m_232761_();
        }));
        m_142416_(new ExtendedButton(left + 226, y + 44, 74, 16, Component.m_237113_("Clear level"), b -> {
            draft.unlocks.remove(level);
            m_232761_();
        }));
    }

    @Override
    protected void renderStep(GuiGraphics graphics, int mx, int my, float partialTicks) {
        int left = panelLeft();
        int y = contentTop();
        graphics.m_280488_(f_96547_, "Level", left, y + 4, 0xFFFFFF);
        graphics.m_280137_(f_96547_, level + " / " + draft.levels, left + 125, y + 4, 0xFFFFFF);
        int ry = y + 48;
        List<String> items = items();
        if (items.isEmpty()) graphics.m_280488_(f_96547_, "Nothing yet", left, ry, 0xAAAAAA);
        for (String id : items) {
            if (ry > panelBottom() - 14) break;
            graphics.m_280488_(f_96547_, clip(id, 220), left, ry, 0x55FF55);
            ry += 12;
        }
    }
}
