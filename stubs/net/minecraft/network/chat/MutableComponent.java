// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.MutableComponent: a component whose style and siblings can be added to.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    private MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    static MutableComponent literal(String text) { return new MutableComponent(text, null, null); }

    static MutableComponent translatable(String key, Object[] args) { return new MutableComponent(null, key, args); }

    static MutableComponent copyOf(Component c) {
        MutableComponent m;
        if (c instanceof MutableComponent mc) {
            m = new MutableComponent(mc.text, mc.key, mc.args);
        } else {
            m = literal(c.contents());
        }
        m.siblings.addAll(c.siblings());
        m.style = c.m_7383_();
        return m;
    }

    public String getKey() { return key; }

    public Object[] getArgs() { return args == null ? new Object[0] : args.clone(); }

    @Override
    public String contents() {
        if (key == null) return text;
        if (args == null || args.length == 0) return key;
        StringBuilder sb = new StringBuilder(key);
        for (Object a : args) sb.append(' ').append(a instanceof Component c ? c.getString() : String.valueOf(a));
        return sb.toString();
    }

    @Override
    public List<Component> siblings() { return siblings; }

    @Override
    public Style m_7383_() { return style; }

    public MutableComponent append(Component sibling) { return m_7220_(sibling); }

    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent m_130940_(net.minecraft.ChatFormatting f) { return m_6270_(style.m_131140_(f)); }

    public MutableComponent withStyle(net.minecraft.ChatFormatting f) { return m_130940_(f); }

    public MutableComponent m_130944_(net.minecraft.ChatFormatting... fs) {
        for (net.minecraft.ChatFormatting f : fs) m_130940_(f);
        return this;
    }

    public MutableComponent m_130948_(Style s) { return m_6270_(s.applyTo(style)); }

    public MutableComponent m_130938_(java.util.function.UnaryOperator<Style> op) { return m_6270_(op.apply(style)); }

    public MutableComponent m_6270_(Style s) {
        this.style = s;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MutableComponent m)) return false;
        return java.util.Objects.equals(text, m.text) && java.util.Objects.equals(key, m.key)
                && Arrays.equals(args, m.args) && siblings.equals(m.siblings) && style.equals(m.style);
    }

    @Override
    public int hashCode() { return java.util.Objects.hash(text, key, siblings); }

    @Override
    public String toString() { return getString(); }
}
