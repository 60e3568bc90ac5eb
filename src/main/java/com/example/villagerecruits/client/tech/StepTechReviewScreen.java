/*
 * Final step of the technology wizard, working in two phases switched by the sent flag. Before
 * sending, renderStep draws a summary of the draft and the first press of the next button sends
 * the draft's JSON to the server. After that it shows "Saving..." until VRClientCache reports a
 * result, then the server's messages. A second press clears the editor session and returns to the
 * home screen.
 */
package com.example.villagerecruits.client.tech;

import com.example.villagerecruits.network.C2SSaveTech;
import com.example.villagerecruits.network.VRClientCache;
import com.example.villagerecruits.network.VRNetwork;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Confirm the whole draft, send it to the server, and report the result. */
@OnlyIn(Dist.CLIENT)
public class StepTechReviewScreen extends TechWizardScreen {

    /**
     * Set once the save packet has gone out and never reset on this instance; it picks the button
     * label, what onNext does and which phase renderStep draws.
     */
    private boolean sent = false;

    public StepTechReviewScreen(TechDraft draft) { super(draft, "Check and save"); }

    @Override protected int step() { return 6; }
    @Override protected String instruction() {
        return "This writes a datapack into this world and reloads. Zip its folder to share it.";
    }

    @Override protected Screen previousScreen() { return new StepTechUnlocksScreen(draft); }

    @Override protected String nextLabel() { return sent ? "Done" : "Save"; }

    /**
     * The first call sends and any later call leaves the wizard; clearing the session before
     * opening the home screen discards the draft.
     */
    @Override protected void onNext() {
        if (sent) {
            TechEditorSession.clear();
            f_96541_.m_91152_(new TechEditorHomeScreen());
            return;
        }

        // The cached result is reset before sending so the render phase shows "Saving..." rather
        // than the reply to an earlier save, until hasSaveResult is set again elsewhere.
        VRClientCache.hasSaveResult = false;
        VRClientCache.saveMessages = List.of();
        VRNetwork.CHANNEL.sendToServer(new C2SSaveTech(draft.id, draft.toJson().toString()));
        sent = true;
    }

    @Override
    protected void renderStep(GuiGraphics graphics, int mx, int my, float partialTicks) {
        int left = panelLeft();
        int y = contentTop();

        if (!sent) {
            graphics.m_280488_(f_96547_, clip(draft.name + "  (" + draft.id + ")", 300), left, y, 0xFFD700);
            graphics.m_280488_(f_96547_, clip(draft.categoryEnum().display
                    + ", tier " + draft.tier + ", " + draft.levels + " level(s)", 300), left, y + 14, 0xFFFFFF);
            // The following lines are placed from the y that wrapped returns, not from fixed
            // offsets, so they follow however many rows the cost text took.
            int ry = wrapped(graphics, "Costs: " + costLine(), left, y + 28, 300, 2, 0xFFFFFF);
            graphics.m_280488_(f_96547_, "Research: " + draft.research + " points", left, ry, 0xFFFFFF);

            ry = wrapped(graphics, draft.requires.isEmpty()
                    ? "Requires nothing" : "Requires: " + String.join(", ", draft.requires), left, ry + 14, 300, 2, 0xFFFFFF);

            int items = draft.allItems().size();
            graphics.m_280488_(f_96547_, "Unlocks " + items + " item(s)", left, ry + 4,
                    items == 0 ? 0xAAAAAA : 0x55FF55);
            // The note is drawn only when the item count is zero, below the grey count line.
            if (items == 0) {
                wrapped(graphics, "With nothing to unlock it is a gateway: it shows only while "
                        + "something behind it does.", left, ry + 16, 300, 2, 0xAAAAAA);
            }
            return;
        }

        if (!VRClientCache.hasSaveResult) {
            graphics.m_280488_(f_96547_, "Saving...", left, y, 0xAAAAAA);
            return;
        }

        graphics.m_280488_(f_96547_, VRClientCache.saveOk ? "Saved" : "Not saved", left, y,
                VRClientCache.saveOk ? 0x55FF55 : 0xFF5555);
        int ry = y + 16;
        // Each message is split into lines at most 300 pixels wide, 10 pixels apart; drawing stops
        // once the next y passes panelBottom() - 30, so a long report is cut off instead of
        // running past the panel.
        for (String m : VRClientCache.saveMessages) {
            for (FormattedCharSequence line : f_96547_.m_92923_(Component.m_237113_(m), 300)) {
                graphics.m_280648_(f_96547_, line, left, ry, 0xFFFFFF);
                ry += 10;
                if (ry > panelBottom() - 30) return;
            }
        }
    }

    /**
     * Only positive amounts are listed, always in this order: wood 4, stone 0 and ingots 2 give "4
     * wood, 2 iron"; if every amount is zero or below the result is "nothing".
     */
    private String costLine() {
        StringBuilder sb = new StringBuilder();
        append(sb, draft.wood, "wood");
        append(sb, draft.stone, "stone");
        append(sb, draft.sand, "sand");
        append(sb, draft.wool, "wool");
        append(sb, draft.ingots, "iron");
        return sb.length() == 0 ? "nothing" : sb.toString();
    }

    /**
     * The separator goes in only when the builder already holds an entry, so no leading comma
     * appears.
     */
    private static void append(StringBuilder sb, int amount, String name) {
        if (amount <= 0) return;
        if (sb.length() > 0) sb.append(", ");
        sb.append(amount).append(' ').append(name);
    }
}
