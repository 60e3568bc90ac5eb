package com.example.villagerecruits.wiki;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

/**
 * One tab inside a wiki entry: a title plus its content blocks.
 */
public final class WikiTab {
    public final String title;
    public final List<WikiBlock> blocks;

    public WikiTab(String title, List<WikiBlock> blocks) {
        this.title = (title == null) ? "" : title;
        this.blocks = (blocks == null) ? new ArrayList<>() : blocks;
    }

    public void write(FriendlyByteBuf buf) {
        buf.m_130072_(title, 128);
        buf.m_130130_(blocks.size());
        for (WikiBlock b : blocks) b.write(buf);
    }

    public static WikiTab read(FriendlyByteBuf buf) {
        String title = buf.m_130136_(128);
        // Clamp to readable bytes so a corrupt packet can't drive a giant allocation.
        int n = Math.min(Math.max(0, buf.m_130242_()), buf.readableBytes());
        List<WikiBlock> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(WikiBlock.read(buf));
        return new WikiTab(title, out);
    }
}
