// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.AbstractSelectionList: a scrolling list of
// rows between y0 and y1; it keeps its entries, places them by row, hands clicks to the row under the mouse and
// scrolls on the wheel. Nothing is drawn.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;

/**
 * Keeps its rows in a list, puts row i at y0 + 4 - scroll + i * itemHeight, and passes clicks to
 * the row under the mouse. Unlike Minecraft, this stub draws no background or scrollbar, renders
 * every row even outside y0..y1, and picks the row under the mouse by height alone, ignoring x.
 */
public abstract class AbstractSelectionList<E extends AbstractSelectionList.Entry<E>> implements GuiEventListener, Renderable {
    protected final Minecraft f_93386_;
    protected final int f_93387_;
    protected int f_93388_;
    protected int f_93389_;
    protected int f_93390_;
    protected int f_93391_;
    private final List<E> children = new ArrayList<>();
    private double scrollAmount;

    public AbstractSelectionList(Minecraft minecraft, int width, int height, int y0, int y1, int itemHeight) {
        this.f_93386_ = minecraft;
        this.f_93388_ = width;
        this.f_93389_ = height;
        this.f_93390_ = y0;
        this.f_93391_ = y1;
        this.f_93387_ = itemHeight;
    }

    /** children. */
    public List<E> m_6702_() {
        return children;
    }

    /** addEntry: returns the new entry's index. */
    protected int m_7085_(E entry) {
        children.add(entry);
        return children.size() - 1;
    }

    /** getRowTop. */
    protected int m_7610_(int index) {
        return f_93390_ + 4 - (int) scrollAmount + index * f_93387_;
    }

    /** getMaxScroll. */
    public int m_93518_() {
        return Math.max(0, children.size() * f_93387_ + 4 - (f_93391_ - f_93390_ - 4));
    }

    /** The entry whose row is under the mouse, or null. */
    protected E m_93412_(double mouseX, double mouseY) {
        if (mouseY < f_93390_ || mouseY >= f_93391_) return null;
        for (int i = 0; i < children.size(); i++) {
            int top = m_7610_(i);
            if (mouseY >= top && mouseY < top + f_93387_) return children.get(i);
        }
        return null;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (int i = 0; i < children.size(); i++) {
            int top = m_7610_(i);
            E entry = children.get(i);
            entry.m_6311_(graphics, i, top, f_93388_ / 2 - 155, 310, f_93387_ - 4, mouseX, mouseY,
                    m_93412_(mouseX, mouseY) == entry, partialTick);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        E entry = m_93412_(mouseX, mouseY);
        return entry != null && entry.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        scrollAmount = Math.max(0, Math.min(m_93518_(), scrollAmount - delta * f_93387_ / 2.0));
        return true;
    }

    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return mouseY >= f_93390_ && mouseY < f_93391_ && mouseX >= 0 && mouseX < f_93388_;
    }

    /** One row of the list. */
    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        /** render. */
        public abstract void m_6311_(GuiGraphics graphics, int index, int top, int left, int width, int height,
                                     int mouseX, int mouseY, boolean hovering, float partialTick);
    }
}
