// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.EditBox: a one-line text field; it keeps
// its value within the maximum length, takes typed characters and Backspace while it has the screen's focus, and
// tells its responder each new value. Nothing is drawn.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** setResponder. */
    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    /** setMaxLength: a longer value is cut to it. */
    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) changed(value.substring(0, maxLength));
    }

    /** setValue. */
    public void m_94144_(String text) {
        changed(text.length() > maxLength ? text.substring(0, maxLength) : text);
    }

    /** getValue. */
    public String m_94155_() {
        return value;
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (!f_93623_ || !f_93624_ || codePoint < ' ' || codePoint == 127 || codePoint == '\u00a7') return false;
        if (value.length() < maxLength) changed(value + codePoint);
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Backspace takes the last character off.
        if (keyCode == 259 && f_93623_ && f_93624_) {
            if (!value.isEmpty()) changed(value.substring(0, value.length() - 1));
            return true;
        }
        return false;
    }

    private void changed(String newValue) {
        this.value = newValue;
        if (responder != null) responder.accept(newValue);
    }
}
