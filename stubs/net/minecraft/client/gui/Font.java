// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.Font: measures text plainly (every character 6 px
// wide, lines 9 px high), cuts it to a width and word-wraps it into lines; it draws nothing.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /** Width of every character, in pixels. */
    public static final int CHAR_WIDTH = 6;

    /** lineHeight. */
    public final int f_92710_ = 9;

    /** width (String). */
    public int m_92895_(String text) {
        return text == null ? 0 : text.length() * CHAR_WIDTH;
    }

    /** width (Component). */
    public int m_92852_(Component text) {
        return text == null ? 0 : m_92895_(text.getString());
    }

    /** width (FormattedCharSequence). */
    public int m_92724_(FormattedCharSequence text) {
        return text instanceof Line line ? m_92895_(line.text()) : 0;
    }

    /** plainSubstrByWidth: the longest start of the text that fits the width. */
    public String m_92834_(String text, int maxWidth) {
        if (text == null) return "";
        int chars = Math.max(0, Math.min(text.length(), maxWidth / CHAR_WIDTH));
        return text.substring(0, chars);
    }

    /** split: word-wraps the text into lines no wider than the width (a word wider than it is cut). */
    public List<FormattedCharSequence> m_92923_(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                if (line.length() > 0 && line.length() + 1 + word.length() > perLine) {
                    lines.add(new Line(line.toString()));
                    line.setLength(0);
                }
                while (word.length() > perLine) {
                    if (line.length() > 0) {
                        lines.add(new Line(line.toString()));
                        line.setLength(0);
                    }
                    lines.add(new Line(word.substring(0, perLine)));
                    word = word.substring(perLine);
                }
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            lines.add(new Line(line.toString()));
        }
        return lines;
    }

    /** One wrapped line of text. */
    public record Line(String text) implements FormattedCharSequence {
    }
}
