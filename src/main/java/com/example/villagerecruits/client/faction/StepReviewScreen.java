/*
 * Summarises the draft, sends it to the server as JSON, and shows the result that VRClientCache
 * later holds. onNext sets saving and clears the cached result flag before sending. Render notices
 * a result by comparing VRClientCache.hasSaveResult with shownResult and then rebuilds the
 * widgets. Init records the flag again and adds a Test now button only after a successful save.
 * The save flags live in shared static fields, so this screen resets them when it is built and
 * before each send.
 */
package com.example.villagerecruits.client.faction;

import com.example.villagerecruits.network.C2SSaveFaction;
import com.example.villagerecruits.network.VRClientCache;
import com.example.villagerecruits.network.VRNetwork;
import com.example.villagerecruits.special.datapack.InGameFactionPack;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.widget.ExtendedButton;

/**
 * The last page: a read-through of the draft, the save request, and the
 * server's result once it arrives.
 */
@OnlyIn(Dist.CLIENT)
public class StepReviewScreen extends FactionWizardScreen {
    /**
     * True from the send until render sees a result; while true, canAdvance blocks a second Save.
     */
    private boolean saving = false;
    /**
     * The value of hasSaveResult that the last init saw; a mismatch during render means a result
     * has arrived.
     */
    private boolean shownResult = false;

    public StepReviewScreen(FactionDraft draft) {
        super(draft, "Review & save");
        // Clear any result left over from an earlier save.
        VRClientCache.hasSaveResult = false;
        VRClientCache.saveMessages = List.of();
    }

    @Override protected int step() { return 8; }
    @Override protected String instruction() {
        return "Check it over, then save. This writes a datapack file into this world, which you can zip up and share.";
    }

    @Override protected Screen previousScreen() { return new StepBuildingsScreen(draft); }
    @Override protected String nextLabel() { return "Save"; }

    @Override protected boolean canAdvance() { return !saving; }

    @Override protected void onNext() {
        saving = true;
        // Resetting before the send keeps an old result from being read as this save's answer.
        VRClientCache.hasSaveResult = false;
        shownResult = false;
        // The draft goes as its id plus its JSON rendered to a string.
        VRNetwork.CHANNEL.sendToServer(new C2SSaveFaction(draft.id, draft.toJson().toString()));
    }

    @Override protected void m_7856_() {
        super.m_7856_();
        // Syncing here ends the mismatch that triggered the rebuild, so render reacts once per
        // result.
        shownResult = VRClientCache.hasSaveResult;
        // Test now needs the faction to exist on the server, so it only appears after a successful
        // save.
        if (VRClientCache.hasSaveResult && VRClientCache.saveOk) {
            m_142416_(new ExtendedButton(panelLeft() + 100, panelBottom(), 100, 20,
                    Component.m_237113_("Test now"), b -> testNow()));
        }
    }

    /** Sends the convert command for this faction, then closes the screen. */
    private void testNow() {
        // Does nothing without a client or a local player to send the command.
        if (f_96541_ == null || f_96541_.f_91074_ == null) return;
        f_96541_.f_91074_.f_108617_.m_246623_("vrspecial convert " + com.example.villagerecruits.special.datapack.InGameFactionPack.fullId(draft.id));
        m_7379_();
    }

    @Override protected void renderStep(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        // Re-pick up a result that came in after this screen first drew.
        if (VRClientCache.hasSaveResult != shownResult) {
            saving = false;
            // A successful save marks the draft as existing, so the relations step then leaves
            // this faction out of its own rival list.
            if (VRClientCache.saveOk) draft.existing = true;
            // The rebuild reruns init, which adds Test now and updates shownResult.
            m_232761_();
        }

        int left = panelLeft();
        int y = contentTop();
        graphics.m_280488_(f_96547_, InGameFactionPack.fullId(draft.id), left, y, 0xFFD700);
        // Names are joined with commas and cut to 300 pixels wide by the font.
        graphics.m_280488_(f_96547_, f_96547_.m_92834_(String.join(", ", draft.names), 300), left, y + 12, 0xFFFFFF);

        // A null base means no banner was chosen, so the summary reads random per village.
        graphics.m_280488_(f_96547_, "Banner: " + (draft.bannerBase == null
                ? "random per village"
                : draft.bannerBase + " + " + draft.bannerLayers.size() + " layer(s)"), left, y + 28, 0xAAAAAA);
        graphics.m_280488_(f_96547_, "Colours: " + (draft.teamColor == null ? "auto" : draft.teamColor)
                + " / " + (draft.unitColor == null ? "auto" : draft.unitColor), left, y + 38, 0xAAAAAA);
        graphics.m_280488_(f_96547_, "Towards you: " + draft.playerStance.name().toLowerCase(Locale.ROOT), left, y + 48, 0xAAAAAA);
        graphics.m_280488_(f_96547_, "Weight: " + draft.weight, left, y + 58, 0xAAAAAA);

        graphics.m_280488_(f_96547_, "Equipment: " + describeGear(), left, y + 68, 0xAAAAAA);
        graphics.m_280488_(f_96547_, "Rivalries: " + describeRelations(), left, y + 78, 0xAAAAAA);
        graphics.m_280488_(f_96547_, "Buildings: " + (draft.buildings.isEmpty() ? "normal pools" : draft.buildings.size() + " assigned"), left, y + 88, 0xAAAAAA);

        if (!draft.requiresMods.isEmpty()) {
            graphics.m_280488_(f_96547_, "Requires: " + f_96547_.m_92834_(String.join(", ", draft.requiresMods), 240),
                    left, y + 98, 0xAAAAAA);
        }
        // The file line and the result area move down 10 pixels when the Requires line is drawn.
        graphics.m_280488_(f_96547_, "File: " + draft.id + ".json in datapacks/vr_ingame", left,
                y + (draft.requiresMods.isEmpty() ? 98 : 108), 0xAAAAAA);

        renderResult(graphics, left, y + (draft.requiresMods.isEmpty() ? 112 : 122));
    }

    private String describeGear() {
        // For example 3 pieces with costMultiplier 0.8 reads "3 pieces, discount 0.80"; with no
        // multiplier the discount part is left off.
        int n = draft.gearCount();
        if (n == 0) return "vanilla gear (nothing declared)";
        return n + (n == 1 ? " piece" : " pieces")
                + (draft.costMultiplier == null ? "" : ", discount " + String.format(Locale.ROOT, "%.2f", draft.costMultiplier));
    }

    private String describeRelations() {
        // Counts only entries that report themselves non-empty, so blank entries left in the map
        // are not counted.
        int n = 0;
        for (FactionDraft.RelationDraft r : draft.relations.values()) {
            if (!r.isEmpty()) n++;
        }
        return n == 0 ? "normal diplomacy decides" : n + " declared";
    }

    private void renderResult(GuiGraphics graphics, int left, int y) {
        // There are three states: waiting on a sent save, no result yet with usage hints, or the
        // server's messages in green or red.
        if (saving && !VRClientCache.hasSaveResult) {
            graphics.m_280488_(f_96547_, "Saving...", left, y, 0xAAAAAA);
            return;
        }
        if (!VRClientCache.hasSaveResult) {
            graphics.m_280488_(f_96547_, "New villages roll this only on a fresh world.", left, y, 0xAAAAAA);
            graphics.m_280488_(f_96547_, "Save, then use Test now on the village you stand in.", left, y + 10, 0xAAAAAA);
            return;
        }
        int colour = VRClientCache.saveOk ? 0x55FF55 : 0xFF5555;
        int yy = y;
        for (String m : VRClientCache.saveMessages) {
            // Each message is wrapped to 300 pixels, so one message can take several 10-pixel
            // lines.
            List<FormattedCharSequence> lines = f_96547_.m_92923_(Component.m_237113_(m), 300);
            for (FormattedCharSequence line : lines) {
                // Drawing stops once the next line would fall within 12 pixels of the panel
                // bottom; the lines after that are not shown.
                if (yy > panelBottom() - 12) return;
                graphics.m_280648_(f_96547_, line, left, yy, colour);
                yy += 10;
            }
        }
    }
}
