// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.AbstractWidget: a rectangle on a screen
// with a message, a tooltip, active/visible flags, that takes left clicks inside it; it draws nothing.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements Renderable, GuiEventListener {
    private int x;
    private int y;
    protected int f_93618_;
    protected int f_93619_;
    private Component message;
    private Tooltip tooltip;
    /** active. */
    public boolean f_93623_ = true;
    /** visible. */
    public boolean f_93624_ = true;
    protected boolean f_93622_;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.f_93618_ = width;
        this.f_93619_ = height;
        this.message = message;
    }

    /** getX. */
    public int m_252754_() { return x; }

    /** getY. */
    public int m_252907_() { return y; }

    /** getWidth. */
    public int m_5711_() { return f_93618_; }

    /** getHeight. */
    public int m_93694_() { return f_93619_; }

    /** setY. */
    public void m_253211_(int y) { this.y = y; }

    /** setMessage. */
    public void m_93666_(Component message) { this.message = message; }

    /** getMessage. */
    public Component m_6035_() { return message; }

    /** setTooltip. */
    public void m_257544_(Tooltip tooltip) { this.tooltip = tooltip; }

    /** getTooltip. */
    public Tooltip m_278622_() { return tooltip; }

    /** render: works out the hover state; nothing is drawn. */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!f_93624_) return;
        f_93622_ = m_5953_(mouseX, mouseY);
        m_87963_(graphics, mouseX, mouseY, partialTick);
    }

    /** renderWidget. */
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    /** onClick. */
    public void m_5716_(double mouseX, double mouseY) {
    }

    /** isValidClickButton: the left button. */
    protected boolean m_7972_(int button) {
        return button == 0;
    }

    /** clicked: active, visible and inside. */
    protected boolean m_93680_(double mouseX, double mouseY) {
        return f_93623_ && f_93624_ && mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (f_93623_ && f_93624_ && m_7972_(button) && m_93680_(mouseX, mouseY)) {
            m_5716_(mouseX, mouseY);
            return true;
        }
        return false;
    }

    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return f_93623_ && f_93624_ && mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
    }
}
