package com.example.villagerecruits.wiki;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

/**
 * One wiki entry with tabbed content. Entries with a non-empty {@link #requiredMod}
 * document content that belongs to that addon.
 */
public final class WikiEntry {
    public final String id;
    public final String category;
    public final String title;
    public final String requiredMod; // empty = not tied to a mod
    public final String summary;
    public final int order;
    public final List<WikiTab> tabs;

    public WikiEntry(String id, String category, String title, String requiredMod,
                     String summary, int order, List<WikiTab> tabs) {
        this.id = (id == null) ? "" : id;
        // Null-safe like the other fields: a missing category falls back to "addon".
        this.category = (category == null || category.isEmpty()) ? "addon" : category;
        this.title = (title == null) ? "" : title;
        this.requiredMod = (requiredMod == null) ? "" : requiredMod;
        this.summary = (summary == null) ? "" : summary;
        this.order = order;
        this.tabs = (tabs == null) ? new ArrayList<>() : tabs;
    }

    /** True when the entry documents an addon. */
    public boolean aboutAMod() {
        return !requiredMod.isEmpty();
    }

    public void write(FriendlyByteBuf buf) {
        buf.m_130072_(id, 256);
        buf.m_130072_(category, 128);
        buf.m_130072_(title, 256);
        buf.m_130072_(requiredMod, 128);
        buf.m_130072_(summary, 4096);
        buf.m_130130_(order);
        buf.m_130130_(tabs.size());
        for (WikiTab t : tabs) t.write(buf);
    }

    public static WikiEntry read(FriendlyByteBuf buf) {
        String id = buf.m_130136_(256);
        String cat = buf.m_130136_(128);
        String title = buf.m_130136_(256);
        String mod = buf.m_130136_(128);
        String summary = buf.m_130136_(4096);
        int order = buf.m_130242_();
        int n = Math.min(Math.max(0, buf.m_130242_()), buf.readableBytes());
        List<WikiTab> tabs = new ArrayList<>(n);
        for (int i = 0; i < n; i++) tabs.add(WikiTab.read(buf));
        return new WikiEntry(id, cat, title, mod, summary, order, tabs);
    }
}
