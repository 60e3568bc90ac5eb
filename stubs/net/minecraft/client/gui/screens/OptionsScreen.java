// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.OptionsScreen: the options menu, here with its
// "Music & Sounds..." button (to the sound options screen) and Done (back to the screen it came from).
package net.minecraft.client.gui.screens;

import net.minecraft.client.Options;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class OptionsScreen extends Screen {
    private final Screen lastScreen;
    private final Options options;

    public OptionsScreen(Screen lastScreen, Options options) {
        super(Component.m_237115_("options.title"));
        this.lastScreen = lastScreen;
        this.options = options;
    }

    @Override
    protected void m_7856_() {
        this.m_142416_(Button.m_253074_(Component.m_237115_("options.sounds"),
                        button -> f_96541_.m_91152_(new SoundOptionsScreen(this, options)))
                .m_252987_(f_96543_ / 2 - 155, f_96544_ / 6 + 48, 150, 20).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), button -> f_96541_.m_91152_(lastScreen))
                .m_252987_(f_96543_ / 2 - 100, f_96544_ / 6 + 168, 200, 20).m_253136_());
    }
}
