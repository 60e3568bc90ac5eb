// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.OptionsList: the list of option widgets on
// an options screen, one wide option or two small ones a row; clicks reach the widget under the mouse.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.GuiGraphics;

public class OptionsList extends AbstractSelectionList<OptionsList.Entry> {
    public OptionsList(Minecraft minecraft, int width, int height, int y0, int y1, int itemHeight) {
        super(minecraft, width, height, y0, y1, itemHeight);
    }

    /** addBig: one option across the whole row. */
    public int m_232528_(OptionInstance<?> option) {
        List<AbstractWidget> widgets = new ArrayList<>();
        int top = m_7610_(m_6702_().size());
        widgets.add(option.m_231507_(f_93386_.f_91066_, f_93388_ / 2 - 155, top, 310));
        return m_7085_(new Entry(widgets));
    }

    /** addSmall: the options two a row. */
    public void m_232533_(OptionInstance<?>[] options) {
        for (int i = 0; i < options.length; i += 2) {
            List<AbstractWidget> widgets = new ArrayList<>();
            int top = m_7610_(m_6702_().size());
            widgets.add(options[i].m_231507_(f_93386_.f_91066_, f_93388_ / 2 - 155, top, 150));
            if (i + 1 < options.length) {
                widgets.add(options[i + 1].m_231507_(f_93386_.f_91066_, f_93388_ / 2 - 155 + 160, top, 150));
            }
            m_7085_(new Entry(widgets));
        }
    }

    /** A row of option widgets. */
    public static class Entry extends AbstractSelectionList.Entry<Entry> {
        private final List<AbstractWidget> children;

        Entry(List<AbstractWidget> children) {
            this.children = children;
        }

        public List<AbstractWidget> children() {
            return children;
        }

        @Override
        public void m_6311_(GuiGraphics graphics, int index, int top, int left, int width, int height,
                            int mouseX, int mouseY, boolean hovering, float partialTick) {
            for (AbstractWidget widget : children) {
                widget.m_253211_(top);
                widget.m_88315_(graphics, mouseX, mouseY, partialTick);
            }
        }

        @Override
        public boolean m_6375_(double mouseX, double mouseY, int button) {
            for (AbstractWidget widget : children) {
                if (widget.m_6375_(mouseX, mouseY, button)) return true;
            }
            return false;
        }
    }
}
