// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.Component: chat text (literal or translatable key with args) plus sibling parts.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    /** The text of this part alone (literal text, or the translation key filled with its args). */
    String contents();

    List<Component> siblings();

    Style m_7383_();

    default String getString() {
        StringBuilder sb = new StringBuilder(contents());
        for (Component c : siblings()) sb.append(c.getString());
        return sb.toString();
    }

    default MutableComponent m_6881_() { return MutableComponent.copyOf(this); }

    default MutableComponent copy() { return m_6881_(); }

    static MutableComponent m_237113_(String text) { return MutableComponent.literal(text); }

    static MutableComponent literal(String text) { return MutableComponent.literal(text); }

    static MutableComponent m_237115_(String key) { return MutableComponent.translatable(key, new Object[0]); }

    static MutableComponent m_237110_(String key, Object... args) { return MutableComponent.translatable(key, args); }

    static MutableComponent m_237119_() { return MutableComponent.literal(""); }
}
