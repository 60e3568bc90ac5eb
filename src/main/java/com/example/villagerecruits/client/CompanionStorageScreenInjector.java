/*
 * Adds bread-target controls to a chest-style container screen on the client after it opens, when
 * the screen title carries one of two storage markers followed by a number. The target is kept in
 * a one-element array shared by the [-] and [+] lambdas, so both edit the same value and refresh
 * the middle label. Each click also sends a ±1 delta to the server, and Back sends a global
 * action. onScreenInit picks addFull or addCompact from the free vertical space; the two differ
 * only in geometry and label text.
 */
package com.example.villagerecruits.client;

import com.example.villagerecruits.network.C2SReveAction;
import com.example.villagerecruits.network.C2SThaiFlushAction;
import com.example.villagerecruits.network.VRNetwork;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Aggiunge pulsanti alle schermate contenitore il cui titolo porta il metadato del server:
 *   "vr:thai-storage:N"      → Thai (delta con C2SThaiFlushAction 11, "Back" con global 12)
 *   "vr:secondary-storage:N" → Reve (delta con C2SReveAction 10, "Back" con global 11)
 * dove N, limitato a [0,108], è l'obiettivo in pile di pane delle richieste automatiche.
 * I pulsanti [-] [etichetta] [+] [Back] vanno sotto o sopra il pannello, secondo lo spazio libero.
 */
@Mod.EventBusSubscriber(modid = "village_recruits", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class CompanionStorageScreenInjector {
    private static final String THAI_META = "vr:thai-storage:";
    private static final String SECONDARY_META = "vr:secondary-storage:";
    private static final int PANEL_H = 222;     // altezza chest-UI
    private static final int TWO_ROWS = 44;     // due righe pulsanti
    private static final int ONE_ROW = 20;      // una sola riga
    private static final String TOOLTIP = "Automatic village bread requests stop at this many stacks. Set to 0 to disable.";

    private CompanionStorageScreenInjector() {}

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // Any screen that is not a ContainerScreen returns at once, so it gets no buttons.
        if (!(event.getScreen() instanceof ContainerScreen screen)) return;
        String meta = screen.m_96636_().m_7383_().m_131189_();
        if (meta == null) return;
        boolean isThai;
        String number;
        if (meta.startsWith(THAI_META)) {
            isThai = true;
            number = meta.substring(THAI_META.length());
        } else if (meta.startsWith(SECONDARY_META)) {
            isThai = false;
            number = meta.substring(SECONDARY_META.length());
        } else {
            return;
        }
        final int current;
        try {
            // A suffix that is not a number, such as "vr:thai-storage:abc", leaves the screen with
            // no buttons.
            current = Integer.parseInt(number);
        } catch (NumberFormatException ignored) {
            return;
        }
        final boolean thai = isThai;
        // The clamp turns 150 into 108 and -3 into 0. An array is used because lambdas can only
        // capture effectively final variables, yet they must change this value.
        final int[] target = new int[]{Math.max(0, Math.min(108, current))};
        // 176 is the panel width, so x centres the panel horizontally. For example, a 480x300
        // screen gives x=152, top=39, panelBottom=261, and 39 px free both below and above.
        int x = (screen.f_96543_ - 176) / 2;
        int top = (screen.f_96544_ - PANEL_H) / 2;
        int panelBottom = top + PANEL_H;
        int spaceBelow = screen.f_96544_ - panelBottom;
        int spaceAbove = top;

        Runnable storageBack = () -> {
            if (thai) {
                VRNetwork.CHANNEL.sendToServer(C2SThaiFlushAction.global(C2SThaiFlushAction.STORAGE_BACK));
            } else {
                VRNetwork.CHANNEL.sendToServer(C2SReveAction.global(C2SReveAction.STORAGE_BACK));
            }
        };

        // The order of tries is: full layout below, full above, compact below, compact above, and
        // finally compact overlapping the panel at top+2, never above 0. In the 39/39 example
        // neither side reaches 44, so the compact row goes below at y=262.
        if (spaceBelow >= TWO_ROWS) {
            addFull(event, x, panelBottom + 2, target, thai, storageBack);
        } else if (spaceAbove >= TWO_ROWS) {
            // rowY is top-42, so the Back row (rowY+22, 20 tall) ends exactly at the panel top.
            addFull(event, x, top - TWO_ROWS + 2, target, thai, storageBack);
        } else if (spaceBelow >= ONE_ROW + 1) {
            addCompact(event, x, panelBottom + 1, target, thai, storageBack);
        } else if (spaceAbove >= ONE_ROW + 1) {
            addCompact(event, x, top - ONE_ROW - 1, target, thai, storageBack);
        } else {
            addCompact(event, x, Math.max(0, top + 2), target, thai, storageBack);
        }
    }

    private static void addFull(ScreenEvent.Init.Post event, int x, int rowY,
                                final int[] target, final boolean thai, Runnable storageBack) {
        final int W = 176;
        final int PM = 20;
        // 4 px di margine su ciascun lato dell'etichetta
        final int CENTER = W - 2 * PM - 8;
        // CENTER is 176-40-8=128 px wide and starts at x+24, which leaves 4 px on each side
        // between the [-] and [+] buttons.
        Button middle = Button.m_253074_(targetLabel(target[0]), b -> {})
                .m_257505_(Tooltip.m_257550_(Component.m_237113_(TOOLTIP)))
                .m_252987_(x + PM + 4, rowY, CENTER, 20)
                .m_253136_();
        // The middle button only shows the value and carries the tooltip; its click handler is
        // empty.
        middle.f_93623_ = false;
        event.addListener(Button.m_253074_(Component.m_237113_("-"), b -> {
            // The bounds 0..108 match the clamp in onScreenInit. A delta is sent only when the
            // local value actually changes, so the label and the server see the same steps.
            if (target[0] <= 0) return;
            target[0]--;
            middle.m_93666_(targetLabel(target[0]));
            sendDelta(thai, -1);
        }).m_252987_(x, rowY, PM, 20).m_253136_());
        event.addListener(middle);
        event.addListener(Button.m_253074_(Component.m_237113_("+"), b -> {
            if (target[0] >= 108) return;
            target[0]++;
            middle.m_93666_(targetLabel(target[0]));
            sendDelta(thai, 1);
        }).m_252987_(x + W - PM, rowY, PM, 20).m_253136_());
        // Back fills the whole panel width on a second row, 22 px below the first (20 px height
        // plus a 2 px gap).
        event.addListener(Button.m_253074_(Component.m_237113_("Back"), b -> storageBack.run())
                .m_252987_(x, rowY + ONE_ROW + 2, W, 20).m_253136_());
    }

    private static void addCompact(ScreenEvent.Init.Post event, int x, int rowY,
                                   final int[] target, final boolean thai, Runnable storageBack) {
        final int W = 176;
        final int PM = 18;
        // CENTER is 176-36-48=92, giving a single row of [-] 18 px, label 92 px, [+] 18 px, a 2 px
        // gap, then Back.
        final int CENTER = W - 2 * PM - 48;
        Button middle = Button.m_253074_(compactLabel(target[0]), b -> {})
                .m_257505_(Tooltip.m_257550_(Component.m_237113_(TOOLTIP)))
                .m_252987_(x + PM, rowY, CENTER, 20)
                .m_253136_();
        middle.f_93623_ = false;
        event.addListener(Button.m_253074_(Component.m_237113_("-"), b -> {
            if (target[0] <= 0) return;
            target[0]--;
            middle.m_93666_(compactLabel(target[0]));
            sendDelta(thai, -1);
        }).m_252987_(x, rowY, PM, 20).m_253136_());
        event.addListener(middle);
        event.addListener(Button.m_253074_(Component.m_237113_("+"), b -> {
            if (target[0] >= 108) return;
            target[0]++;
            middle.m_93666_(compactLabel(target[0]));
            sendDelta(thai, 1);
        }).m_252987_(x + PM + CENTER, rowY, PM, 20).m_253136_());
        // backX is x+130 and backW is 46, so Back ends flush with the right edge of the panel.
        int backX = x + PM + CENTER + PM + 2;
        int backW = (x + W) - backX;
        event.addListener(Button.m_253074_(Component.m_237113_("Back"), b -> storageBack.run())
                .m_252987_(backX, rowY, backW, 20).m_253136_());
    }

    private static Component compactLabel(int v) {
        return Component.m_237113_("Bread: " + v);
    }

    private static Component targetLabel(int v) {
        // The plural is used for every value except 1, giving "1 stack" but "0 stacks".
        return Component.m_237113_("Bread target: " + v + " stack" + (v == 1 ? "" : "s"));
    }

    private static void sendDelta(boolean thai, int delta) {
        // The second argument is null and the delta is always +1 or -1; the message type is chosen
        // by storage kind.
        if (thai) {
            VRNetwork.CHANNEL.sendToServer(new C2SThaiFlushAction(C2SThaiFlushAction.BREAD_TARGET_DELTA, null, delta));
        } else {
            VRNetwork.CHANNEL.sendToServer(new C2SReveAction(C2SReveAction.BREAD_TARGET_DELTA, null, delta));
        }
    }
}
