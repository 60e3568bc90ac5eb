// Stand-in for Minecraft 1.20.1's net.minecraft.ChatFormatting: the chat colours and formats with their section-sign codes.
package net.minecraft;

import java.util.regex.Pattern;

public enum ChatFormatting {
    BLACK('0', 0x000000),
    DARK_BLUE('1', 0x0000AA),
    DARK_GREEN('2', 0x00AA00),
    DARK_AQUA('3', 0x00AAAA),
    DARK_RED('4', 0xAA0000),
    DARK_PURPLE('5', 0xAA00AA),
    GOLD('6', 0xFFAA00),
    GRAY('7', 0xAAAAAA),
    DARK_GRAY('8', 0x555555),
    BLUE('9', 0x5555FF),
    GREEN('a', 0x55FF55),
    AQUA('b', 0x55FFFF),
    RED('c', 0xFF5555),
    LIGHT_PURPLE('d', 0xFF55FF),
    YELLOW('e', 0xFFFF55),
    WHITE('f', 0xFFFFFF),
    OBFUSCATED('k', null),
    BOLD('l', null),
    STRIKETHROUGH('m', null),
    UNDERLINE('n', null),
    ITALIC('o', null),
    RESET('r', null);

    private static final Pattern CODES = Pattern.compile("(?i)\u00a7[0-9A-FK-OR]");
    private final char code;
    private final Integer color;

    ChatFormatting(char code, Integer color) {
        this.code = code;
        this.color = color;
    }

    /** Whether this is a colour (not a format such as bold). */
    public boolean m_126664_() { return color != null; }

    /** The RGB colour, or null for formats. */
    public Integer m_126665_() { return color; }

    /** The constant of that name (any case, spaces/underscores ignored), or null. */
    public static ChatFormatting m_126657_(String name) {
        if (name == null) return null;
        String n = name.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z]", "");
        for (ChatFormatting f : values()) {
            if (f.name().toLowerCase(java.util.Locale.ROOT).replace("_", "").equals(n)) return f;
        }
        return null;
    }

    /** The text without its formatting codes; null stays null. */
    public static String m_126649_(String text) {
        return text == null ? null : CODES.matcher(text).replaceAll("");
    }

    @Override
    public String toString() { return "\u00a7" + code; }
}
