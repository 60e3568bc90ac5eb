// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.Style: an immutable set of text formatting (colour, bold,
// italic, underline, click/hover events, insertion).
package net.minecraft.network.chat;

import java.util.Objects;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style f_131099_ = new Style(null, false, false, false, null, null, null);

    private final Integer color;
    private final boolean bold;
    private final boolean italic;
    private final boolean underlined;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;
    private final String insertion;

    private Style(Integer color, boolean bold, boolean italic, boolean underlined, ClickEvent click, HoverEvent hover, String insertion) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.clickEvent = click;
        this.hoverEvent = hover;
        this.insertion = insertion;
    }

    public Integer color() { return color; }
    public boolean isBold() { return bold; }
    public boolean isItalic() { return italic; }
    public boolean isUnderlined() { return underlined; }
    public ClickEvent clickEvent() { return clickEvent; }
    public HoverEvent hoverEvent() { return hoverEvent; }

    public String m_131189_() { return insertion; }

    public Style m_178520_(int rgb) { return new Style(rgb, bold, italic, underlined, clickEvent, hoverEvent, insertion); }

    public Style m_131136_(Boolean v) { return new Style(color, Boolean.TRUE.equals(v), italic, underlined, clickEvent, hoverEvent, insertion); }

    public Style m_131155_(Boolean v) { return new Style(color, bold, Boolean.TRUE.equals(v), underlined, clickEvent, hoverEvent, insertion); }

    public Style m_131162_(Boolean v) { return new Style(color, bold, italic, Boolean.TRUE.equals(v), clickEvent, hoverEvent, insertion); }

    public Style m_131142_(ClickEvent e) { return new Style(color, bold, italic, underlined, e, hoverEvent, insertion); }

    public Style m_131144_(HoverEvent e) { return new Style(color, bold, italic, underlined, clickEvent, e, insertion); }

    public Style m_131138_(String insertion) { return new Style(color, bold, italic, underlined, clickEvent, hoverEvent, insertion); }

    /** This style with the colour or format applied (reset gives the empty style). */
    public Style m_131140_(ChatFormatting f) {
        switch (f) {
            case BOLD: return m_131136_(true);
            case ITALIC: return m_131155_(true);
            case UNDERLINE: return m_131162_(true);
            case RESET: return f_131099_;
            default: return f.m_126664_() ? m_178520_(f.m_126665_()) : this;
        }
    }

    /** This style's set values over the other's. */
    public Style applyTo(Style other) {
        // A false flag here cannot override the other's true, unlike Minecraft, where only an
        // unset flag inherits the other's value.
        return new Style(color != null ? color : other.color, bold || other.bold, italic || other.italic,
                underlined || other.underlined, clickEvent != null ? clickEvent : other.clickEvent,
                hoverEvent != null ? hoverEvent : other.hoverEvent, insertion != null ? insertion : other.insertion);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && Objects.equals(color, s.color) && bold == s.bold && italic == s.italic
                && underlined == s.underlined && Objects.equals(clickEvent, s.clickEvent)
                && Objects.equals(hoverEvent, s.hoverEvent) && Objects.equals(insertion, s.insertion);
    }

    @Override
    public int hashCode() { return Objects.hash(color, bold, italic, underlined, clickEvent, hoverEvent, insertion); }
}
