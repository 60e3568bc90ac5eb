/*
 * Entry screen of the technology editor. It lists the ids in VRClientCache.techDrafts, ROWS at a
 * time with mouse-wheel scrolling, and a click selects one. Buttons start a new draft, edit the
 * selected one, ask the server to delete it, or open the structure editor. Each draft is held in
 * the cache as a JSON string and is parsed on demand, both to show its name beside the id and to
 * build a TechDraft for editing. Closing the screen clears the editor session.
 */
package com.example.villagerecruits.client.tech;

import com.example.villagerecruits.client.structure.StructureEditorScreen;
import com.example.villagerecruits.network.C2SDeleteTech;
import com.example.villagerecruits.network.VRClientCache;
import com.example.villagerecruits.network.VRNetwork;
import com.example.villagerecruits.technology.datapack.InGameTechPack;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.widget.ExtendedButton;

/**
 * Lists the technologies already defined and the buttons to make a new one or
 * edit or remove an existing one.
 */
@OnlyIn(Dist.CLIENT)
public class TechEditorHomeScreen extends Screen {

    /**
     * Visible rows; each row takes 14 pixels, and the click hit boxes use the same spacing.
     */
    private static final int ROWS = 6;

    /**
     * Index of the first visible id, held within 0 to size - ROWS by the scroll handler.
     */
    private int scroll = 0;
    /** Selected technology id, highlighted in the list. */
    private String selected = null;

    public TechEditorHomeScreen() {
        super(Component.m_237113_("Technology Editor"));
    }

    private int panelLeft() { return f_96543_ / 2 - 150; }
    private int panelTop()  { return Math.max(16, f_96544_ / 2 - 105); }
    private int listTop()   { return panelTop() + 46; }

    /**
     * Rendering and clicking each rebuild this list, so a clicked row maps to the right id only
     * while the map iterates in the same order between the two calls.
     */
    private List<String> ids() {
        return new ArrayList<>(VRClientCache.techDrafts.keySet());
    }

    @Override
    protected void m_7856_() {
        int left = panelLeft();
        // The button row sits 195 pixels below the panel top, under the list and its hint.
        int bottom = panelTop() + 195;

        m_142416_(new ExtendedButton(left, bottom, 90, 20, Component.m_237113_("New"), b -> {
            TechDraft fresh = new TechDraft();
            f_96541_.m_91152_(new StepTechIdentityScreen(fresh));
        }));

        m_142416_(new ExtendedButton(left + 96, bottom, 90, 20, Component.m_237113_("Edit"), b -> {
            if (selected == null) return;
            String json = VRClientCache.techDrafts.get(selected);
            // A missing cache entry passes null on to fromJson, which builds the draft for the
            // Edit path either way.
            JsonObject parsed = json == null ? null : InGameTechPack.parseJson(json);
            TechDraft loaded = TechDraft.fromJson(selected, parsed);
            f_96541_.m_91152_(new StepTechIdentityScreen(loaded));
        }));

        m_142416_(new ExtendedButton(left + 192, bottom, 90, 20, Component.m_237113_("Delete"), b -> {
            if (selected == null) return;
            // Only a request is sent; the row stays listed until techDrafts no longer holds the
            // id, but the selection is cleared at once.
            VRNetwork.CHANNEL.sendToServer(new C2SDeleteTech(selected));
            selected = null;
        }));

        // Placed right of the list, 16 pixels below its last row: listTop() + 6 * 14 + 16.
        m_142416_(new ExtendedButton(left + 210, listTop() + ROWS * 14 + 16, 90, 20, Component.m_237113_("Structures..."),
                b -> StructureEditorScreen.open()));
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // With 10 ids max is 4; a positive delta lowers scroll, and the result is clamped to
        // 0..max. The int cast drops fractional deltas, so 0.5 scrolls nothing.
        int max = Math.max(0, ids().size() - ROWS);
        scroll = Math.max(0, Math.min(max, scroll - (int) delta));
        return true;
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        List<String> ids = ids();
        // Hit boxes match the drawn rows: 12 pixels tall every 14 pixels and 300 wide, so clicks
        // in the 2-pixel gaps or outside fall through to the buttons.
        for (int i = 0; i < ROWS && i + scroll < ids.size(); i++) {
            int y = listTop() + i * 14;
            if (my >= y && my < y + 12 && mx >= panelLeft() && mx < panelLeft() + 300) {
                selected = ids.get(i + scroll);
                return true;
            }
        }
        return super.m_6375_(mx, my, button);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        m_280273_(g);
        int cx = f_96543_ / 2;
        int top = panelTop();

        g.m_280137_(f_96547_, "Technology Editor", cx, top, 0xFFD700);
        g.m_280137_(f_96547_, "Add your own research, and lock equipment behind it.", cx, top + 14, 0xAAAAAA);
        g.m_280137_(f_96547_, "Saved as a datapack in this world - zip it and share it.", cx, top + 26, 0xAAAAAA);

        List<String> ids = ids();
        if (ids.isEmpty()) {
            g.m_280137_(f_96547_, "Nothing here yet. Press New.", cx, listTop() + 20, 0xAAAAAA);
        }

        for (int i = 0; i < ROWS && i + scroll < ids.size(); i++) {
            String id = ids.get(i + scroll);
            int y = listTop() + i * 14;
            boolean on = id.equals(selected);
            if (on) g.m_280509_(panelLeft(), y - 2, panelLeft() + 300, y + 10, 0x40FFFFFF);
            g.m_280488_(f_96547_, trim(id, 150), panelLeft() + 4, y, on ? 0xFFFFFF : 0xAAAAAA);

            String json = VRClientCache.techDrafts.get(id);
            // The JSON is parsed on every frame for each visible row; rows whose JSON gives no
            // "name" show only the id.
            JsonObject parsed = json == null ? null : InGameTechPack.parseJson(json);
            if (parsed != null && parsed.has("name")) {
                String name = trim(parsed.get("name").getAsString(), 130);
                // The name is right-aligned, ending 4 pixels inside the panel's right edge,
                // opposite the left-aligned id.
                g.m_280488_(f_96547_, name, panelLeft() + 300 - 4 - f_96547_.m_92895_(name), y, 0xAAAAAA);
            }
        }

        if (ids.size() > ROWS) {
            g.m_280137_(f_96547_, "scroll for more", cx, listTop() + ROWS * 14 + 4, 0xAAAAAA);
        }

        super.m_88315_(g, mx, my, pt);
    }

    /**
     * Text that fits is returned unchanged. Otherwise characters are removed from the end until
     * the text plus "..." fits, so a very narrow width can leave just "...". Null gives an empty
     * string.
     */
    private String trim(String s, int width) {
        if (s == null) return "";
        if (f_96547_.m_92895_(s) <= width) return s;
        while (!s.isEmpty() && f_96547_.m_92895_(s + "...") > width) s = s.substring(0, s.length() - 1);
        return s + "...";
    }

    /**
     * Closing clears TechEditorSession, as the review screen's Done button does.
     */
    @Override public void m_7379_() { TechEditorSession.clear(); super.m_7379_(); }

    @Override public boolean m_7043_() { return false; }
}
