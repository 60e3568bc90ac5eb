/*
 * Third page of the technology wizard. It edits the six numbers of a level's price on the shared
 * TechDraft through one box per label, and keeps only digits. value() and setter() map the same
 * index to the same draft field, in the order of LABELS.
 */
package com.example.villagerecruits.client.tech;

import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Third wizard step: what a level costs - wood, stone, sand, wool, iron ingots and research points. */
@OnlyIn(Dist.CLIENT)
public class StepTechCostScreen extends TechWizardScreen {

    /**
     * Order fixes the index that value() and setter() use; index 5 reaches their default branch,
     * research.
     */
    private static final String[] LABELS = {"Wood", "Stone", "Sand", "Wool", "Ingots", "Research"};

    public StepTechCostScreen(TechDraft draft) { super(draft, "What it costs"); }

    @Override protected int step() { return 3; }
    @Override protected String instruction() {
        return "Paid out of the village's stock when a level starts; research points are earned while it runs.";
    }

    @Override protected Screen previousScreen() { return new StepTechPlaceScreen(draft); }
    @Override protected Screen nextScreen() { return new StepTechRequiresScreen(draft); }

    private int value(int i) {
        return switch (i) {
            case 0 -> draft.wood;
            case 1 -> draft.stone;
            case 2 -> draft.sand;
            case 3 -> draft.wool;
            case 4 -> draft.ingots;
            default -> draft.research;
        };
    }

    private IntConsumer setter(int i) {
        return switch (i) {
            case 0 -> v -> draft.wood = v;
            case 1 -> v -> draft.stone = v;
            case 2 -> v -> draft.sand = v;
            case 3 -> v -> draft.wool = v;
            case 4 -> v -> draft.ingots = v;
            default -> v -> draft.research = v;
        };
    }

    @Override
    protected void m_7856_() {
        // The base wizard layout is built first, then the six boxes are added below contentTop().
        super.m_7856_();
        int left = panelLeft();
        int y = contentTop();
        for (int i = 0; i < LABELS.length; i++) {
            EditBox box = new EditBox(f_96547_, left + 80, y + i * 22, 80, 16, Component.m_237113_(LABELS[i]));
            // Seven characters at most, so the largest value, 9,999,999, always fits in an int.
            box.m_94199_(7);
            box.m_94144_(String.valueOf(value(i)));
            IntConsumer set = setter(i);
            box.m_94151_(v -> {
                // Non-digits are dropped before parsing, so "12a3" stores 123 and an empty or
                // all-letter box stores 0; the box itself keeps what was typed.
                String digits = v.replaceAll("[^0-9]", "");
                set.accept(digits.isEmpty() ? 0 : Integer.parseInt(digits));
            });
            m_142416_(box);
        }
    }

    @Override
    protected void renderStep(GuiGraphics graphics, int mx, int my, float partialTicks) {
        int left = panelLeft();
        int y = contentTop();
        for (int i = 0; i < LABELS.length; i++) {
            // Drawn 4 pixels lower than each box so the label sits level with its text.
            graphics.m_280488_(f_96547_, LABELS[i], left, y + i * 22 + 4, 0xFFFFFF);
        }
    }
}
