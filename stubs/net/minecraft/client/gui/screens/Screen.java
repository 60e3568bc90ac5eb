// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.Screen (with Forge's init events): a screen
// that, when opened, takes the size and runs its init, keeps the widgets added there, renders them and hands
// mouse and key input to them; Escape closes it. Nothing is drawn.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

public abstract class Screen implements Renderable, GuiEventListener {
    /** title. */
    protected final Component f_96539_;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;
    /** minecraft. */
    protected Minecraft f_96541_;
    /** font. */
    protected Font f_96547_;
    /** width. */
    public int f_96543_;
    /** height. */
    public int f_96544_;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    /** getTitle. */
    public Component m_96636_() {
        return f_96539_;
    }

    /** init (Minecraft, width, height): takes the size and builds the widgets, between Forge's init events. */
    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Pre(this, children, this::addEventWidget, this::m_169411_))) {
            m_169413_();
            m_7522_(null);
            m_7856_();
        }
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this, children, this::addEventWidget, this::m_169411_));
    }

    /** init: subclasses add their widgets here. */
    protected void m_7856_() {
    }

    /** rebuildWidgets. */
    protected void m_232761_() {
        m_169413_();
        m_7522_(null);
        m_7856_();
    }

    /** addRenderableWidget. */
    public <T extends GuiEventListener & Renderable> T m_142416_(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    /** addWidget. */
    protected <T extends GuiEventListener> T m_7787_(T listener) {
        children.add(listener);
        return listener;
    }

    /** A widget added by an event listener: rendered too when it can be. */
    private void addEventWidget(GuiEventListener listener) {
        if (listener instanceof Renderable renderable) renderables.add(renderable);
        children.add(listener);
    }

    /** removeWidget. */
    protected void m_169411_(GuiEventListener listener) {
        if (listener instanceof Renderable renderable) renderables.remove(renderable);
        children.remove(listener);
        if (focused == listener) focused = null;
    }

    /** clearWidgets. */
    protected void m_169413_() {
        renderables.clear();
        children.clear();
    }

    /** children. */
    public List<? extends GuiEventListener> m_6702_() {
        return children;
    }

    /** setFocused. */
    public void m_7522_(GuiEventListener listener) {
        this.focused = listener;
    }

    /** render: renders every renderable. */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : new ArrayList<>(renderables)) {
            renderable.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
    }

    /** renderBackground. */
    public void m_280273_(GuiGraphics graphics) {
    }

    /** tick. */
    public void m_86600_() {
    }

    /** removed: the screen was closed or replaced. */
    public void m_7861_() {
    }

    /** onClose. */
    public void m_7379_() {
        f_96541_.m_91152_(null);
    }

    /** shouldCloseOnEsc. */
    public boolean m_6913_() {
        return true;
    }

    /** isPauseScreen. */
    public boolean m_7043_() {
        return true;
    }

    /** mouseClicked: the first child that takes the click gets the focus. */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : new ArrayList<>(children)) {
            if (child.m_6375_(mouseX, mouseY, button)) {
                m_7522_(child);
                return true;
            }
        }
        return false;
    }

    /** mouseScrolled: goes to the child under the mouse. */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        for (GuiEventListener child : new ArrayList<>(children)) {
            if (child.m_5953_(mouseX, mouseY) && child.m_6050_(mouseX, mouseY, delta)) return true;
        }
        return false;
    }

    /** keyPressed: Escape closes the screen, other keys go to the focused child. */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && m_6913_()) {
            m_7379_();
            return true;
        }
        return focused != null && focused.m_7933_(keyCode, scanCode, modifiers);
    }

    /** charTyped: goes to the focused child. */
    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        return focused != null && focused.m_5534_(codePoint, modifiers);
    }

    /** hasShiftDown: either shift key is held in the game window. */
    public static boolean m_96638_() {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft != null && (minecraft.m_91268_().isKeyDown(340) || minecraft.m_91268_().isKeyDown(344));
    }
}
