/*
 * Shows the faction's technology tree from VRClientCache six rows a page and lets the player start
 * research or take a starter technology. Picking a row rebuilds the layout, so the buttons and
 * cost lines follow the selection. Actions are sent as C2STechAction packets; the screen changes
 * only when refresh() is called after new data arrives. Close returns to the screen it was opened
 * over.
 */
package com.example.villagerecruits.client.tech;

import com.example.villagerecruits.network.C2SRequestTech;
import com.example.villagerecruits.network.C2STechAction;
import com.example.villagerecruits.network.S2CTechData;
import com.example.villagerecruits.network.VRClientCache;
import com.example.villagerecruits.network.VRNetwork;
import com.example.villagerecruits.technology.Technology;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.widget.ExtendedButton;

/**
 * The faction's research screen: the technologies on offer with their level and the next level's
 * price, the research running in its slots, the stock it is paid from and the starter offer.
 * It asks for the tree when it opens and redraws whenever the tree arrives.
 */
@OnlyIn(Dist.CLIENT)
public class ResearchScreen extends Screen {

    /**
     * Rows per page; the page clamp, the Next test and the row layout use it.
     */
    private static final int ROWS = 6;

    /**
     * Screen shown again by Close.
     */
    private final Screen parent;
    private int page = 0;
    /**
     * Key of the chosen technology, or null; looked up again by row() on every rebuild and frame.
     */
    private String selected = null;

    public ResearchScreen(Screen parent) {
        super(Component.m_237113_("Research"));
        this.parent = parent;
    }

    /** Opens the research screen over {@code parent} and asks for the faction's tree. */
    public static void open(Screen parent) {
        Minecraft.m_91087_().m_91152_(new ResearchScreen(parent));
        VRNetwork.CHANNEL.sendToServer(new C2SRequestTech());
    }

    /** Called when a tree arrives: redraws the research screen if it is open. */
    public static void refresh() {
        if (Minecraft.m_91087_().f_91080_ instanceof ResearchScreen open) open.m_232761_();
    }

    private int panelLeft() { return f_96543_ / 2 - 170; }
    private int panelTop() { return Math.max(4, f_96544_ / 2 - 116); }

    @Override
    protected void m_7856_() {
        int left = panelLeft(), top = panelTop();
        List<S2CTechData.Row> rows = VRClientCache.techRows;
        // Keeps the page within the current tree; 13 rows give a last page of (13 - 1) / 6 = 2,
        // and an empty tree gives 0.
        page = Math.max(0, Math.min(page, (rows.size() - 1) / ROWS));
        for (int i = 0; i < ROWS && page * ROWS + i < rows.size(); i++) {
            S2CTechData.Row r = rows.get(page * ROWS + i);
            // Only one suffix shows, checked in order: disabled by an admin, then locked by
            // prerequisites, then unaffordable.
            String label = (r.key().equals(selected) ? "> " : "") + name(r.key()) + " - level " + r.level()
                    + (r.disabledByAdmin() ? " (disabled)" : !r.prerequisitesMet() ? " (locked)" : r.affordable() ? "" : " (can't afford)");
            m_142416_(new ExtendedButton(left, top + 30 + i * 20, 200, 18, Component.m_237113_(label), b -> {
                selected = r.key();
                m_232761_();
            }));
        }
        S2CTechData.Row row = row();
        // Start only needs a selection that is still in the tree; the server receives the request
        // whatever the row's flags say.
        ExtendedButton start = m_142416_(new ExtendedButton(left + 210, top + 30, 130, 20,
                Component.m_237113_("Start research"), b -> act(false)));
        start.f_93623_ = row != null;
        ExtendedButton starter = m_142416_(new ExtendedButton(left + 210, top + 54, 130, 20,
                Component.m_237113_("Take as starter"), b -> act(true)));
        // Taking a starter also needs the row to be marked as a starter and the offer to be open
        // in the cache.
        starter.f_93623_ = row != null && row.starter() && VRClientCache.techStarterAvailable;
        m_142416_(new ExtendedButton(left, top + 154, 60, 20, Component.m_237113_("Prev"), b -> { page--; m_232761_(); }))
                .f_93623_ = page > 0;
        m_142416_(new ExtendedButton(left + 64, top + 154, 60, 20, Component.m_237113_("Next"), b -> { page++; m_232761_(); }))
                .f_93623_ = (page + 1) * ROWS < rows.size();
        m_142416_(new ExtendedButton(left + 280, top + 210, 60, 20, Component.m_237113_("Close"),
                b -> f_96541_.m_91152_(parent)));
    }

    private S2CTechData.Row row() {
        // Linear search by key; null when nothing is selected or the key has left the tree.
        for (S2CTechData.Row r : VRClientCache.techRows) if (r.key().equals(selected)) return r;
        return null;
    }

    private void act(boolean asStarter) {
        if (selected != null) VRNetwork.CHANNEL.sendToServer(new C2STechAction(selected, asStarter));
    }

    private static String name(String key) {
        Technology t = Technology.byKey(key);
        // Falls back to the raw key when the technology is unknown or has no display name.
        return t == null || t.display == null ? key : t.display;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        m_280273_(g);
        int left = panelLeft(), top = panelTop();
        g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, top + 4, 0xFFFFFF);
        if (!VRClientCache.techTreeEnabled) g.m_280137_(f_96547_, "The technology tree is switched off.", f_96543_ / 2, top + 16, 0xFF5555);
        S2CTechData.Row r = row();
        if (r != null) {
            // The next level's price is split over two lines to fit the right-hand column.
            g.m_280488_(f_96547_, "Next level: " + r.wood() + " wood, " + r.stone() + " stone, " + r.sand() + " sand,",
                    left + 210, top + 80, 0xD0D0D0);
            g.m_280488_(f_96547_, r.wool() + " wool, " + r.ingots() + " ingots, " + r.research() + " research",
                    left + 210, top + 90, 0xD0D0D0);
            if (r.disabledByOwner()) g.m_280488_(f_96547_, "Switched off by your faction.", left + 210, top + 100, 0xFFAA00);
        }
        int y = top + 180;
        g.m_280488_(f_96547_, "Slots: " + VRClientCache.techSlots + "  " + VRClientCache.techSlotHint, left, y, 0xA0A0A0);
        for (S2CTechData.Job j : VRClientCache.techJobs) {
            y += 10;
            // Slots are shown counting from 1, and ticks become whole seconds, so 130 ticks show
            // as "6s".
            g.m_280488_(f_96547_, "Slot " + (j.slot() + 1) + ": " + name(j.key()) + " " + j.progress() + "/" + j.required()
                    + " (" + j.ticksRemaining() / 20L + "s)", left, y, 0x55FF55);
        }
        StringBuilder stock = new StringBuilder("Stock:");
        // Each stock entry is shown as a lower-case name followed by its amount, e.g. "Stock: wood
        // 12 stone 4".
        for (Map.Entry<String, Integer> e : VRClientCache.techStock.entrySet()) stock.append(' ').append(e.getKey().toLowerCase()).append(' ').append(e.getValue());
        g.m_280488_(f_96547_, stock.toString(), left, top + 222, 0xA0A0A0);
        if (VRClientCache.techStarterAvailable) g.m_280488_(f_96547_, "A starter technology is on offer.", left + 210, top + 130, 0xFFD36A);
        super.m_88315_(g, mx, my, pt);
    }

    @Override public boolean m_7043_() { return false; }
}
