/*
 * Shows the server's contract data as two lists of selectable rows: offers on the board, then
 * contracts the player holds, with Take, Abandon and Close buttons below. accept either opens a
 * new screen or swaps the data into the open one and rebuilds its widgets, so a refresh keeps the
 * selection. Clicking a row stores its id and rebuilds the widgets, which moves the marker and
 * re-checks which action button is active. act sends the chosen action and clears the selection,
 * and the server's reply comes back through accept.
 */
package com.example.villagerecruits.client.contracts;

import com.example.villagerecruits.network.C2SContractAction;
import com.example.villagerecruits.network.S2CContractData;
import com.example.villagerecruits.network.VRNetwork;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * A village Noble's contract board: the offers on it and the contracts the player holds, with
 * their progress and pay. Take one off the board, or abandon one held; the server answers with
 * the board again.
 */
public final class ContractBoardScreen extends Screen {
    private S2CContractData data;
    /**
     * Id of the chosen row, or null. After a refresh it may match no row, and then both Take and
     * Abandon are disabled.
     */
    private UUID selected;

    private ContractBoardScreen(S2CContractData data) {
        super(Component.m_237113_("Contract Board"));
        this.data = data;
    }

    /** Opens the board, or refreshes the one already open. */
    public static void accept(S2CContractData data) {
        if (data == null) return;
        Minecraft mc = Minecraft.m_91087_();
        // Reusing the open screen keeps selected across the server's replies.
        if (mc.f_91080_ instanceof ContractBoardScreen old) {
            old.data = data;
            // Rebuilds the rows and buttons so they show the new lists.
            old.m_232761_();
        } else {
            mc.m_91152_(new ContractBoardScreen(data));
        }
    }

    /**
     * Caps the panel at 360 pixels and leaves a 10 pixel margin on each side of narrower windows:
     * a window 300 wide gives 280 and a left edge of 10.
     */
    private int panelW() { return Math.min(360, this.f_96543_ - 20); }
    private int left() { return (this.f_96543_ - panelW()) / 2; }
    /**
     * Centres a 220 pixel tall panel but never starts above y 8.
     */
    private int top() { return Math.max(8, (this.f_96544_ - 220) / 2); }

    @Override
    protected void m_7856_() {
        int x = left(), y = top(), w = panelW();
        // Board rows start under the "Offered:" header. rows returns the y below the last row, so
        // three offers end at y + 86.
        int ry = rows(data.board, "", x, y + 26, w);
        // Held rows start 22 below the offers. With an empty board ry is y + 26, so they start at
        // y + 48.
        ry = rows(data.active, "Held: ", x, Math.max(ry, y + 26) + 22, w);
        // Width of each of the three bottom buttons with 4 pixel gaps: 360 wide gives 117.
        int half = (w - 8) / 3;
        // Take is active only while the selection is an offer on the board.
        m_142416_(Button.m_253074_(Component.m_237113_("Take"), b -> act("accept"))
                .m_252987_(x, y + 196, half, 20).m_253136_()).f_93623_ = in(data.board);
        // Abandon is active only while the selection is a held contract.
        m_142416_(Button.m_253074_(Component.m_237113_("Abandon"), b -> act("abandon"))
                .m_252987_(x + half + 4, y + 196, half, 20).m_253136_()).f_93623_ = in(data.active);
        m_142416_(Button.m_253074_(Component.m_237113_("Close"), b -> m_7379_())
                .m_252987_(x + 2 * (half + 4), y + 196, half, 20).m_253136_());
    }

    /** One selecting button a contract; returns the y below the last. */
    private int rows(List<S2CContractData.Row> rows, String prefix, int x, int y, int w) {
        for (S2CContractData.Row r : rows) {
            String mark = r.id().equals(selected) ? "> " : "";
            // Each lambda captures its own row, so every button selects its own id.
            m_142416_(Button.m_253074_(Component.m_237113_(mark + prefix + describe(r)), b -> {
                selected = r.id();
                m_232761_();
            }).m_252987_(x, y, w, 18).m_253136_());
            y += 20;
        }
        return y;
    }

    /**
     * Linear search for the selected id. A null selection never matches, because equals(null) is
     * false.
     */
    private boolean in(List<S2CContractData.Row> rows) {
        for (S2CContractData.Row r : rows) if (r.id().equals(selected)) return true;
        return false;
    }

    private void act(String action) {
        // Does nothing with no selection, which the disabled buttons already prevent.
        if (selected == null) return;
        UUID id = selected;
        // Cleared before sending, so the board the server returns comes back with no row selected.
        selected = null;
        VRNetwork.CHANNEL.sendToServer(new C2SContractAction(action, data.centerKey, id));
    }

    private String describe(S2CContractData.Row r) {
        String left = "";
        // Time left is shown only for a positive expiry and while a world is loaded.
        if (r.expiresAt() > 0 && this.f_96541_ != null && this.f_96541_.f_91073_ != null) {
            // Converts ticks to seconds at 20 per second and clamps at zero: expiry 12400 at game
            // time 10000 reads ", 120s left".
            left = ", " + Math.max(0L, (r.expiresAt() - this.f_96541_.f_91073_.m_46467_()) / 20L) + "s left";
        }
        return r.type() + " for " + r.faction() + ": " + r.progress() + "/" + r.required()
                + ", " + r.rewardEmeralds() + " emeralds" + left;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        m_280273_(g);
        int x = left(), y = top();
        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, y + 4, 0xFFD36A);
        g.m_280488_(this.f_96547_, data.board.isEmpty() ? "No work posted here right now." : "Offered:", x, y + 16, 0xD0D0D0);
        // Drawn at y + 184, just above the button row at y + 196.
        if (data.active.isEmpty()) g.m_280488_(this.f_96547_, "You hold no contracts.", x, y + 184, 0xA0A0A0);
        // Drawn last so the widgets sit on top of the background and headers.
        super.m_88315_(g, mx, my, pt);
    }

    @Override public boolean m_7043_() { return false; }
}
