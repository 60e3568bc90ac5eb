package com.example.villagerecruits.wiki;

import net.minecraft.network.FriendlyByteBuf;

/**
 * One content block of a wiki tab: a paragraph, a heading, a spacer, a link, or
 * an image / animation. {@link #src} is the link target or the image source.
 */
public final class WikiBlock {
    public enum Kind { TEXT, HEADING, SPACER, LINK, IMAGE, ANIMATION }

    public final Kind kind;
    public final String text;
    public final String src;

    private WikiBlock(Kind kind, String text, String src) {
        this.kind = kind == null ? Kind.TEXT : kind;
        this.text = text == null ? "" : text;
        this.src = src == null ? "" : src;
    }

    public static WikiBlock text(String text) { return new WikiBlock(Kind.TEXT, text, ""); }

    public static WikiBlock heading(String text) { return new WikiBlock(Kind.HEADING, text, ""); }

    public static WikiBlock spacer() { return new WikiBlock(Kind.SPACER, "", ""); }

    /** A clickable line; {@code url} is a web address or a {@code village_recruits:action/...} id. */
    public static WikiBlock link(String label, String url) { return new WikiBlock(Kind.LINK, label, url); }

    public void write(FriendlyByteBuf buf) {
        buf.m_130068_(kind);
        buf.m_130072_(text, 8192);
        buf.m_130072_(src, 1024);
    }

    public static WikiBlock read(FriendlyByteBuf buf) {
        Kind kind = buf.m_130066_(Kind.class);
        return new WikiBlock(kind, buf.m_130136_(8192), buf.m_130136_(1024));
    }
}
