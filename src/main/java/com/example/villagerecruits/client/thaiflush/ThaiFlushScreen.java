/*
 * Client panel built from an S2CThaiFlushData snapshot: two storage buttons, a selector cycling
 * through data.groups, and controls for the selected group's feeding, auto-buy, troop type, buy
 * and stop thresholds and armory. The setting buttons only send a C2SThaiFlushAction; shown values
 * change when the server sends new data, which accept applies to the open screen before rebuilding
 * its widgets. The selected index is the shared state that the widgets, act and select all read.
 */
package com.example.villagerecruits.client.thaiflush;

import com.example.villagerecruits.client.FactionArmoryScreen;
import com.example.villagerecruits.economy.merchant.RecruitBuyPricing;
import com.example.villagerecruits.network.C2SThaiFlushAction;
import com.example.villagerecruits.network.S2CThaiFlushData;
import com.example.villagerecruits.network.VRNetwork;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ThaiFlushScreen extends Screen {
    /**
     * Replaced in place by accept when fresh data arrives, so it is not final.
     */
    private S2CThaiFlushData data;
    /**
     * Index into data.groups, kept in range by select's wraparound and clamped by accept.
     */
    private int selected;

    private ThaiFlushScreen(S2CThaiFlushData data) {
        super(Component.m_237113_("Marlow_Tide"));
        this.data = data;
    }

    /**
     * Null or invalid data is ignored. If this screen is already open it keeps the screen and its
     * selection, clamped to the new group count (index 5 with 3 groups becomes 2, with no groups
     * 0), then rebuilds so labels show the new values; otherwise a new screen is opened.
     */
    public static void accept(S2CThaiFlushData data) {
        if (data == null || !data.valid) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof ThaiFlushScreen old) {
            old.data = data;
            old.selected = Math.min(old.selected, Math.max(0, data.groups.size() - 1));
            old.m_232761_();
        } else {
            mc.m_91152_(new ThaiFlushScreen(data));
        }
    }

    @Override
    protected void m_7856_() {
        // The panel is up to 360 wide and centred; y centres a 260-pixel layout but never above
        // 12, and the render method repeats this math so text lines up. With panelW 360, half is
        // 176: two buttons and an 8-pixel gap.
        int panelW = Math.min(360, this.f_96543_ - 20);
        int x = (this.f_96543_ - panelW) / 2;
        int y = Math.max(12, (this.f_96544_ - 260) / 2);
        int half = (panelW - 8) / 2;
        m_142416_(Button.m_253074_(Component.m_237113_("Storage 1 (54)"), b -> actGlobal(C2SThaiFlushAction.OPEN_STORAGE))
                .m_252987_(x, y + 24, half, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Storage 2 (54)"), b -> actGlobal(C2SThaiFlushAction.OPEN_STORAGE_2))
                .m_252987_(x + half + 8, y + 24, half, 20).m_253136_());

        // With no groups only the storage buttons are added; the return also keeps get(selected)
        // from running on an empty list.
        if (data.groups.isEmpty()) return;
        S2CThaiFlushData.GroupRow group = data.groups.get(selected);
        m_142416_(Button.m_253074_(Component.m_237113_("<"), b -> select(-1))
                .m_252987_(x, y + 54, 24, 20).m_253136_());
        // The middle button is just a label; pressing it does nothing.
        m_142416_(Button.m_253074_(Component.m_237113_(group.name() + " (" + group.size() + ")"), b -> {})
                .m_252987_(x + 28, y + 54, panelW - 56, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_(">"), b -> select(1))
                .m_252987_(x + panelW - 24, y + 54, 24, 20).m_253136_());

        m_142416_(Button.m_253074_(Component.m_237113_("Feed troops: " + onOff(data.feedTroops)), b -> actGlobal(C2SThaiFlushAction.TOGGLE_FEED))
                .m_257505_(Tooltip.m_257550_(Component.m_237113_("Marlow_Tide gives stored bread directly to soldiers. If no bread is available, 3 wheat can still make 1 loaf.")))
                .m_252987_(x, y + 82, half, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Auto-buy: " + onOff(group.autoBuy())), b -> act(C2SThaiFlushAction.TOGGLE_AUTO, 0))
                .m_252987_(x + half + 8, y + 82, half, 20).m_253136_());

        m_142416_(Button.m_253074_(
                Component.m_237113_("Type: " + RecruitBuyPricing.labelFor(group.troopType())),
                b -> act(C2SThaiFlushAction.CYCLE_TYPE, Screen.m_96638_() ? -1 : 1)).m_252987_(x, y + 108, panelW, 20).m_253136_());
        stepper(x, y + 134, panelW, "Buy when at/below", group.buyAt(), C2SThaiFlushAction.BUY_AT_DELTA);
        stepper(x, y + 160, panelW, "Stop at", group.stopAt(), C2SThaiFlushAction.STOP_AT_DELTA);
        m_142416_(Button.m_253074_(
                Component.m_237113_("Open " + group.name() + " Armory"), b -> {
                    if (f_96541_ != null) f_96541_.m_91152_(new FactionArmoryScreen(
                            this, group.id(), group.name()));
                }).m_252987_(x, y + 190, panelW, 20).m_253136_());
    }

    /**
     * Three buttons in a row: "-" sends -1 and "+" sends +1 with the given action for the selected
     * group, and the middle one only shows the value until new data arrives.
     */
    private void stepper(int x, int y, int panelW, String label, int value, int action) {
        m_142416_(Button.m_253074_(Component.m_237113_("-"), b -> act(action, -1))
                .m_252987_(x, y, 24, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_(label + ": " + value), b -> {})
                .m_252987_(x + 28, y, panelW - 56, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("+"), b -> act(action, 1))
                .m_252987_(x + panelW - 24, y, 24, 20).m_253136_());
    }

    private void select(int delta) {
        if (data.groups.isEmpty()) return;
        // floorMod wraps both ways: with 3 groups, 0 and -1 give 2, and 2 and +1 give 0.
        selected = Math.floorMod(selected + delta, data.groups.size());
        m_232761_();
    }

    private void actGlobal(int action) {
        VRNetwork.CHANNEL.sendToServer(C2SThaiFlushAction.global(action));
        // Both storage actions close this screen once the request is sent.
        if (action == C2SThaiFlushAction.OPEN_STORAGE || action == C2SThaiFlushAction.OPEN_STORAGE_2) m_7379_();
    }

    /**
     * Nothing is sent without groups; otherwise the packet carries the selected group's id, the
     * action and the value.
     */
    private void act(int action, int value) {
        if (data.groups.isEmpty()) return;
        UUID group = data.groups.get(selected).id();
        VRNetwork.CHANNEL.sendToServer(new C2SThaiFlushAction(action, group, value));
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        m_280273_(g);
        // The same geometry as in init keeps the text aligned with the buttons; the status line at
        // y + 220 sits just under the armory button, which spans y + 190 to y + 210.
        int panelW = Math.min(360, this.f_96543_ - 20);
        int x = (this.f_96543_ - panelW) / 2;
        int y = Math.max(12, (this.f_96544_ - 260) / 2);
        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, y + 4, 0xFFD36A);
        String hud = "Emeralds: " + data.emeralds + "   Bread: " + data.bread
                + " / " + data.breadTargetStacks + " stacks   Wheat: " + data.wheat;
        g.m_280137_(this.f_96547_, hud, this.f_96543_ / 2, y + 220, 0xD0D0D0);
        // The red warning line appears only when data.inFaction is false.
        if (!data.inFaction) {
            g.m_280137_(this.f_96547_, ChatFormatting.RED + "Factionless: automatic troop buying is paused.",
                    this.f_96543_ / 2, y + 234, 0xFFFFFF);
        }
        super.m_88315_(g, mx, my, pt);
    }

    private static String onOff(boolean on) { return on ? "ON" : "OFF"; }
    @Override public boolean m_7043_() { return false; }
}
