// Stand-in for Minecraft 1.20.1's net.minecraft.client.Minecraft (with Forge's screen-closing event): the client.
// It holds the open screen, the local player and level, the font, options, window and the sound and music
// managers; setScreen closes the old screen and opens the new one at the window's size; tasks handed to it run
// on the client thread; each tick runs the queued tasks (the packets the server sent), the client tick events, the
// hotbar keys, the screen and the sounds, then draws the open screen.
package net.minecraft.client;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.Function;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class Minecraft implements Executor {
    private static Minecraft instance;

    /** screen: the open screen, or null. */
    public Screen f_91080_;
    /** player. */
    public LocalPlayer f_91074_;
    /** level. */
    public ClientLevel f_91073_;
    /** font. */
    public final Font f_91062_ = new Font();
    /** options. */
    public final Options f_91066_ = new Options();
    private final Window window;
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager;
    private final Thread gameThread;
    private final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    private final Map<ResourceLocation, Map<ResourceLocation, TextureAtlasSprite>> atlases = new HashMap<>();

    /** Starts the client on the calling thread, with a window of the given GUI-scaled size. */
    public Minecraft(int guiScaledWidth, int guiScaledHeight) {
        this.window = new Window(guiScaledWidth, guiScaledHeight);
        this.musicManager = new MusicManager(this);
        this.gameThread = Thread.currentThread();
        instance = this;
    }

    /** getInstance: the running client, or null when there is none. */
    public static Minecraft m_91087_() {
        return instance;
    }

    /** setScreen: the old screen gets Forge's closing event and is removed; the new one opens at the window's size. */
    public void m_91152_(Screen screen) {
        Screen old = this.f_91080_;
        if (old != null && screen != old) {
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Closing(old));
            old.m_7861_();
        }
        this.f_91080_ = screen;
        if (screen != null) {
            screen.m_6575_(this, window.m_85443_(), window.m_85444_());
        }
    }

    /** pauseGame: the game menu opens when no screen is open. */
    public void m_91358_(boolean pauseOnly) {
        if (f_91080_ == null) m_91152_(new net.minecraft.client.gui.screens.PauseScreen(!pauseOnly));
    }

    /** getWindow. */
    public Window m_91268_() {
        return window;
    }

    /** getSoundManager. */
    public SoundManager m_91106_() {
        return soundManager;
    }

    /** getMusicManager. */
    public MusicManager m_91397_() {
        return musicManager;
    }

    /** getTextureAtlas: looks up the sprites of an atlas by name. */
    public Function<ResourceLocation, TextureAtlasSprite> m_91258_(ResourceLocation atlas) {
        Map<ResourceLocation, TextureAtlasSprite> sprites = atlases.computeIfAbsent(atlas, a -> new HashMap<>());
        return name -> sprites.computeIfAbsent(name, n -> new TextureAtlasSprite(atlas, n));
    }

    /** isSameThread: whether the caller runs on the client thread. */
    public boolean m_18695_() {
        return Thread.currentThread() == gameThread;
    }

    /** Runs the task now on the client thread; from any other thread it waits for the next tick. */
    @Override
    public void execute(Runnable task) {
        if (m_18695_()) task.run();
        else pendingTasks.add(task);
    }

    /** tell: queues the task for the next tick. */
    public void m_6937_(Runnable task) {
        pendingTasks.add(task);
    }

    /** Runs the tasks queued before this pass (the packets the server sent among them); returns whether there were any. */
    public boolean runTasks() {
        int queued = pendingTasks.size();
        for (int i = 0; i < queued; i++) pendingTasks.poll().run();
        return queued > 0;
    }

    /** handleKeybinds: with no screen open, a number key's clicks select its hotbar slot, which the server is sent. */
    public void handleKeybinds() {
        if (f_91074_ == null || f_91080_ != null) return;
        for (int i = 0; i < 9; i++) {
            while (f_91066_.f_92056_[i].m_90859_()) {
                f_91074_.m_150109_().f_35977_ = i;
                f_91074_.f_108617_.sendCarriedItem(i);
            }
        }
    }

    /** tick: the queued tasks, one client tick (Forge's start and end tick events around it), then the frame. */
    public void m_91398_() {
        runTasks();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        handleKeybinds();
        if (f_91080_ != null) f_91080_.m_86600_();
        musicManager.m_120183_();
        soundManager.tick(false);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        // The frame after the tick: the open screen drawn through Forge's hook (its render events around it).
        if (f_91080_ != null) ForgeHooksClient.drawScreen(f_91080_, new GuiGraphics(this, null), 0, 0, 0.0F);
    }
}
