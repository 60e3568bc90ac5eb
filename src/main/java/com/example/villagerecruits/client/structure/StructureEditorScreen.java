/*
 * Runs the client side of capturing structures. It lists the drafts held in VRClientCache five to
 * a page, marks corner A or B at the player's position, and sends deletes, corner changes and
 * saves to the server as packets. Nothing on screen changes until refresh() rebuilds the layout
 * from the cache. Closing hands this instance to StructureEditorSession, and open() shows that
 * same instance again, so the selection, the page and the typed fields carry over to the next
 * opening.
 */
package com.example.villagerecruits.client.structure;

import com.example.villagerecruits.network.C2SSaveStructure;
import com.example.villagerecruits.network.C2SStructureAction;
import com.example.villagerecruits.network.C2SStructureSelection;
import com.example.villagerecruits.network.S2CStructureEditorData;
import com.example.villagerecruits.network.VRClientCache;
import com.example.villagerecruits.network.VRNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.widget.ExtendedButton;

/**
 * The in-game structure editor: the world's captured structures, the two corners of the box to
 * capture (marked where the player stands), and the id, type, subtype and categories a capture is
 * saved under. Every answer of the server redraws it.
 */
@OnlyIn(Dist.CLIENT)
public class StructureEditorScreen extends Screen {

    /**
     * Page size of the draft list; the page clamp, the Next test and the row positions all depend
     * on it.
     */
    private static final int ROWS = 5;

    /**
     * Id of the chosen draft, or null; it may name a draft the cache no longer holds, in which
     * case no row is marked and nothing is drawn for it.
     */
    private String selected = null;
    private int page = 0;
    /**
     * Text of the four boxes, written on every keystroke so a rebuilt layout refills the boxes
     * with what was typed.
     */
    private String id = "", type = "house", subtype = "", categories = "";

    public StructureEditorScreen() {
        super(Component.m_237113_("Structure Editor"));
    }

    /** Opens the editor where the player left it, and asks for the structures and corners. */
    public static void open() {
        // A remembered editor keeps its fields and page; otherwise a blank editor starts with type
        // "house".
        Screen last = StructureEditorSession.last();
        Minecraft.m_91087_().m_91152_(last != null ? last : new StructureEditorScreen());
        // Sent after the screen is set, so the server's answer finds an editor to refresh.
        VRNetwork.CHANNEL.sendToServer(new C2SStructureAction("refresh", ""));
    }

    /** Called when the editor data or a save result arrives: redraws the editor if it is open. */
    public static void refresh() {
        if (Minecraft.m_91087_().f_91080_ instanceof StructureEditorScreen open) open.m_232761_();
    }

    private int panelLeft() { return f_96543_ / 2 - 170; }
    /**
     * Centres the panel vertically but never above 4 pixels; at height 200, 100 - 116 = -16
     * becomes 4.
     */
    private int panelTop() { return Math.max(4, f_96544_ / 2 - 116); }

    @Override
    protected void m_7856_() {
        int left = panelLeft(), top = panelTop(), rx = left + 180;
        List<S2CStructureEditorData.Entry> entries = VRClientCache.structureDrafts;
        // Clamps the page after the list shrinks; with 12 drafts the last page is (12 - 1) / 5 =
        // 2, and with none (0 - 1) / 5 truncates to 0.
        page = Math.max(0, Math.min(page, (entries.size() - 1) / ROWS));
        for (int i = 0; i < ROWS && page * ROWS + i < entries.size(); i++) {
            S2CStructureEditorData.Entry e = entries.get(page * ROWS + i);
            // The "> " prefix marks the chosen draft, and the subtype appears after a slash only
            // when it is not empty, as in "mill (house/small)".
            String label = (e.id().equals(selected) ? "> " : "") + e.id() + " (" + e.type()
                    + (e.subtype().isEmpty() ? "" : "/" + e.subtype()) + ")";
            m_142416_(new ExtendedButton(left, top + 20 + i * 20, 170, 18, Component.m_237113_(label), b -> {
                selected = e.id();
                m_232761_();
            }));
        }
        m_142416_(new ExtendedButton(left, top + 124, 54, 18, Component.m_237113_("Prev"), b -> { page--; m_232761_(); }))
                .f_93623_ = page > 0;
        // Next is usable while drafts remain beyond this page: with 12 drafts, page 1 gives 10 <
        // 12, and page 2 gives 15 < 12, which is false.
        m_142416_(new ExtendedButton(left + 58, top + 124, 54, 18, Component.m_237113_("Next"), b -> { page++; m_232761_(); }))
                .f_93623_ = (page + 1) * ROWS < entries.size();
        m_142416_(new ExtendedButton(left + 116, top + 124, 54, 18, Component.m_237113_("Delete"), b -> {
            if (selected != null) VRNetwork.CHANNEL.sendToServer(new C2SStructureAction("delete", selected));
            // The selection is dropped at once, so the next rebuild shows no marker even before
            // the server confirms the delete.
            selected = null;
        })).f_93623_ = selected != null;

        m_142416_(new ExtendedButton(rx, top + 20, 78, 18, Component.m_237113_("Corner A here"), b -> corner(false)));
        m_142416_(new ExtendedButton(rx + 82, top + 20, 78, 18, Component.m_237113_("Corner B here"), b -> corner(true)));
        m_142416_(new ExtendedButton(rx, top + 40, 160, 18, Component.m_237113_("Clear corners"),
                b -> VRNetwork.CHANNEL.sendToServer(new C2SStructureSelection(false, null))));
        box(rx, top + 62, "Id", id, s -> id = s);
        box(rx, top + 84, "Type", type, s -> type = s);
        box(rx, top + 106, "Subtype", subtype, s -> subtype = s);
        box(rx, top + 128, "Categories", categories, s -> categories = s);
        m_142416_(new ExtendedButton(rx, top + 150, 160, 20, Component.m_237113_("Save structure"), b -> save()));
        m_142416_(new ExtendedButton(rx + 100, top + 212, 60, 20, Component.m_237113_("Close"), b -> m_7379_()));
    }

    private void box(int x, int y, String label, String value, java.util.function.Consumer<String> set) {
        EditBox box = new EditBox(f_96547_, x + 60, y, 100, 18, Component.m_237113_(label));
        // Each box accepts at most 64 characters.
        box.m_94199_(64);
        box.m_94144_(value);
        box.m_94151_(set);
        m_142416_(box);
    }

    private void corner(boolean second) {
        // With no player present, no packet is sent.
        if (f_96541_.f_91074_ == null) return;
        VRNetwork.CHANNEL.sendToServer(new C2SStructureSelection(second, f_96541_.f_91074_.m_20183_()));
    }

    private void save() {
        List<String> cats = new ArrayList<>();
        // Splits on commas and drops blank pieces, so "farm, ,food" gives [farm, food] and an
        // empty field gives an empty list.
        for (String c : categories.split(",")) if (!c.isBlank()) cats.add(c.strip());
        VRNetwork.CHANNEL.sendToServer(new C2SSaveStructure(id.strip(), type.strip(), subtype.strip(), cats));
    }

    @Override
    public void m_7379_() {
        // Stored before the base close runs, so the next open() returns to this exact screen.
        StructureEditorSession.remember(this);
        super.m_7379_();
    }

    private static String corner(long[] c) {
        // Shows the first three values of a corner as "x, y, z".
        return c == null ? "not marked" : c[0] + ", " + c[1] + ", " + c[2];
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        m_280273_(g);
        int left = panelLeft(), top = panelTop(), rx = left + 180;
        g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, top + 4, 0xFFD700);
        if (VRClientCache.structureDrafts.isEmpty()) g.m_280488_(f_96547_, "No structures captured yet.", left, top + 24, 0xAAAAAA);
        // Scans every draft for the selection; the detail line is drawn once per draft whose id
        // matches.
        for (S2CStructureEditorData.Entry e : VRClientCache.structureDrafts) {
            if (!e.id().equals(selected)) continue;
            g.m_280488_(f_96547_, String.join(", ", e.categories()) + (e.hasNbt() ? "" : " (no nbt)")
                    + (e.verified() ? " (verified)" : " (not verified)"), left, top + 146, 0xAAAAAA);
        }
        String[] labels = {"Id", "Type", "Subtype", "Categories"};
        for (int i = 0; i < labels.length; i++) g.m_280488_(f_96547_, labels[i], rx, top + 67 + i * 22, 0xAAAAAA);
        g.m_280488_(f_96547_, "A: " + corner(VRClientCache.structureCornerA), left, top + 160, 0xD0D0D0);
        g.m_280488_(f_96547_, "B: " + corner(VRClientCache.structureCornerB), left, top + 170, 0xD0D0D0);
        // Messages from the last save are drawn 10 pixels apart, all green when saveOk is set and
        // all red otherwise.
        if (VRClientCache.hasSaveResult) {
            int y = top + 184;
            for (String line : VRClientCache.saveMessages) {
                g.m_280488_(f_96547_, line, left, y, VRClientCache.saveOk ? 0x55FF55 : 0xFF5555);
                y += 10;
            }
        }
        super.m_88315_(g, mx, my, pt);
    }

    @Override public boolean m_7043_() { return false; }
}
