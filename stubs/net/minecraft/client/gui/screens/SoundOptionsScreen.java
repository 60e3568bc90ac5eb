// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.SoundOptionsScreen: the volume sliders, the
// master one across the top and one for every other sound category below it, and a Done button.
package net.minecraft.client.gui.screens;

import java.util.Arrays;

import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;

public class SoundOptionsScreen extends OptionsSubScreen {
    private OptionsList list;

    public SoundOptionsScreen(Screen lastScreen, Options options) {
        super(lastScreen, options, Component.m_237115_("options.sounds.title"));
    }

    @Override
    protected void m_7856_() {
        this.list = new OptionsList(f_96541_, f_96543_, f_96544_, 32, f_96544_ - 32, 25);
        this.list.m_232528_(f_96282_.getSoundSourceOptionInstance(SoundSource.MASTER));
        this.list.m_232533_(m_246998_());
        this.m_7787_(this.list);
        // Done only goes back to the previous screen in this stub; Minecraft's SoundOptionsScreen
        // saves the options first.
        this.m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), button -> f_96541_.m_91152_(f_96281_))
                .m_252987_(f_96543_ / 2 - 100, f_96544_ - 27, 200, 20).m_253136_());
    }

    /** getAllSoundOptionsExceptMaster. */
    private OptionInstance<?>[] m_246998_() {
        return Arrays.stream(SoundSource.values())
                .filter(source -> source != SoundSource.MASTER)
                .map(f_96282_::getSoundSourceOptionInstance)
                .toArray(OptionInstance[]::new);
    }
}
