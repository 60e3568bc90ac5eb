/*
 * Lists the faction draft ids held in the client cache, six rows at a time, and lets the player
 * pick one by clicking its row. New opens the first wizard step with a blank draft, Edit opens it
 * with the selected draft parsed from its cached JSON, and Delete asks the server to remove the
 * selected faction. The id list is rebuilt from the cache on each scroll, click and frame, so the
 * screen follows cache updates while it stays open. Closing this screen clears the remembered
 * wizard step.
 */
package com.example.villagerecruits.client.faction;

import com.example.villagerecruits.datapack.InGameWorldPack;
import com.example.villagerecruits.network.C2SDeleteFaction;
import com.example.villagerecruits.network.VRClientCache;
import com.example.villagerecruits.network.VRNetwork;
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
 * Lists the factions already saved in this world and the buttons to make a new one or
 * edit or remove an existing one.
 */
@OnlyIn(Dist.CLIENT)
public class FactionEditorHomeScreen extends Screen {

    /**
     * Visible rows, each 14 pixels apart.
     */
    private static final int ROWS = 6;

    /**
     * Index of the first visible id, kept between 0 and size minus ROWS by the scroll handler.
     */
    private int scroll = 0;
    /** Selected faction id, highlighted in the list. */
    private String selected = null;

    public FactionEditorHomeScreen() {
        super(Component.m_237113_("Faction Editor"));
    }

    private int panelLeft() { return f_96543_ / 2 - 150; }
    private int panelTop()  { return Math.max(16, f_96544_ / 2 - 105); }
    private int listTop()   { return panelTop() + 46; }

    /**
     * A fresh copy each call, in the cache map's key order.
     */
    private List<String> ids() {
        return new ArrayList<>(VRClientCache.editorDrafts.keySet());
    }

    @Override
    protected void m_7856_() {
        int left = panelLeft();
        int bottom = panelTop() + 195;

        m_142416_(new ExtendedButton(left, bottom, 90, 20, Component.m_237113_("New"),
                b -> f_96541_.m_91152_(new StepIdentityScreen(FactionDraft.blank()))));

        m_142416_(new ExtendedButton(left + 96, bottom, 90, 20, Component.m_237113_("Edit"), b -> {
            if (selected == null) return;
            String json = VRClientCache.editorDrafts.get(selected);
            JsonObject parsed = json == null ? null : InGameWorldPack.parseJson(json);
            // Falls back to a blank draft when there is no cached JSON or parsing yields null.
            f_96541_.m_91152_(new StepIdentityScreen(parsed == null ? FactionDraft.blank() : FactionDraft.of(selected, parsed)));
        }));

        m_142416_(new ExtendedButton(left + 192, bottom, 90, 20, Component.m_237113_("Delete"), b -> {
            if (selected == null) return;
            // The selection is dropped at once, but the row stays until the cache loses that id.
            VRNetwork.CHANNEL.sendToServer(new C2SDeleteFaction(selected));
            selected = null;
        }));
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Highest scroll that still fills the last page: 9 ids give 3.
        int max = Math.max(0, ids().size() - ROWS);
        // Wheel up, a positive delta, moves the list up by whole rows. The cast to int means
        // fractional deltas below 1 do not move it.
        scroll = Math.max(0, Math.min(max, scroll - (int) delta));
        return true;
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        List<String> ids = ids();
        // Hit-tests only the rows currently drawn.
        for (int i = 0; i < ROWS && i + scroll < ids.size(); i++) {
            int y = listTop() + i * 14;
            // Each row takes a 12 pixel band of its 14 pixel step across the 300 pixel panel: with
            // listTop 100, a click at y 115 hits row 1 (114 to 125).
            if (my >= y && my < y + 12 && mx >= panelLeft() && mx < panelLeft() + 300) {
                // Adds the scroll offset to map the visible row to its id.
                selected = ids.get(i + scroll);
                return true;
            }
        }
        // Clicks outside the rows fall through to the buttons.
        return super.m_6375_(mx, my, button);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        m_280273_(g);
        int cx = f_96543_ / 2;
        int top = panelTop();

        g.m_280137_(f_96547_, "Faction Editor", cx, top, 0xFFD700);
        g.m_280137_(f_96547_, "Make your own special factions for villages to roll.", cx, top + 14, 0xAAAAAA);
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
            // Ids are cut to 150 pixels. The selected one is drawn white over the highlight band.
            g.m_280488_(f_96547_, f_96547_.m_92834_(id, 150), panelLeft() + 4, y, on ? 0xFFFFFF : 0xAAAAAA);
        }

        if (ids.size() > ROWS) {
            g.m_280137_(f_96547_, "scroll for more", cx, listTop() + ROWS * 14 + 4, 0xAAAAAA);
        }

        super.m_88315_(g, mx, my, pt);
    }

    /**
     * Forgets the remembered wizard step, so reopening the editor starts at this list.
     */
    @Override public void m_7379_() { FactionEditorSession.reset(); super.m_7379_(); }

    @Override public boolean m_7043_() { return false; }
}
