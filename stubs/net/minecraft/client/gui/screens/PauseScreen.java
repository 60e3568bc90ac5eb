// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.PauseScreen: the game menu Escape opens, here with
// its "Options..." button (to the options screen) and "Back to Game".
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    public PauseScreen(boolean showPauseMenu) {
        super(Component.m_237115_(showPauseMenu ? "menu.game" : "menu.paused"));
        this.showPauseMenu = showPauseMenu;
    }

    @Override
    protected void m_7856_() {
        if (!showPauseMenu) return;
        this.m_142416_(Button.m_253074_(Component.m_237115_("menu.returnToGame"), button -> f_96541_.m_91152_(null))
                .m_252987_(f_96543_ / 2 - 102, f_96544_ / 4 + 8, 204, 20).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237115_("menu.options"),
                        button -> f_96541_.m_91152_(new OptionsScreen(this, f_96541_.f_91066_)))
                .m_252987_(f_96543_ / 2 - 102, f_96544_ / 4 + 80, 98, 20).m_253136_());
    }
}
