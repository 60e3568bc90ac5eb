// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.ConfirmScreen: a yes/no question whose
// buttons hand the answer to the callback.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * The message is stored but never drawn here, while Minecraft's ConfirmScreen renders it below the
 * title.
 */
public class ConfirmScreen extends Screen {
    private final Component message;
    protected final BooleanConsumer f_95649_;

    public ConfirmScreen(BooleanConsumer callback, Component title, Component message) {
        super(title);
        this.f_95649_ = callback;
        this.message = message;
    }

    @Override
    protected void m_7856_() {
        m_142416_(Button.m_253074_(Component.m_237115_("gui.yes"), button -> f_95649_.accept(true))
                .m_252987_(f_96543_ / 2 - 155, f_96544_ / 6 + 96, 150, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("gui.no"), button -> f_95649_.accept(false))
                .m_252987_(f_96543_ / 2 + 5, f_96544_ / 6 + 96, 150, 20).m_253136_());
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Escape answers no.
        if (keyCode == 256) {
            f_95649_.accept(false);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }
}
