package com.example.villagerecruits.client.food;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.network.C2SRequestRecruitFood;
import com.example.villagerecruits.network.C2SSetNoRetreat;
import com.example.villagerecruits.network.S2CRecruitFood;
import com.example.villagerecruits.network.VRNetwork;
import com.talhanation.recruits.client.gui.RecruitInventoryScreen;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.inventory.RecruitInventoryMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/**
 * Paints a hunger row with a saturation readout on Recruits' own inventory screen, shows a "Falling back to eat" line while the
 * recruit is retreating to eat, and adds a "Hold line" toggle for the recruit's owner.
 *
 * <h3>Saturation, two ways</h3>
 *
 * <p>When AppleSkin is loaded, saturation is drawn over the row with AppleSkin's icons; otherwise a slim coloured bar is drawn behind
 * the row.</p>
 *
 * <p>Food data comes from the server: it is requested about once a second while the screen is open.</p>
 */
@Mod.EventBusSubscriber(modid = "village_recruits", value = Dist.CLIENT)
public final class RecruitFoodScreenInjector {
    private RecruitFoodScreenInjector() {}

    // The vanilla GUI icon atlas; the food row lives on line V_FOOD.
    private static final ResourceLocation ICONS = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/gui/icons.png");

    /** AppleSkin's icon atlas - only read when AppleSkin is loaded. */
    private static final ResourceLocation APPLESKIN_ICONS = ResourceLocation.fromNamespaceAndPath("appleskin", "textures/icons.png");
    /** The Recruits GUI backdrop atlas, used to repaint parts of the panel. */
    private static final ResourceLocation RECRUITS_GUI = ResourceLocation.fromNamespaceAndPath("recruits", "textures/gui/recruit_gui.png");

    // Food row atlas coordinates and placement.
    private static final int U_EMPTY = 16;
    private static final int U_FULL = 52;
    private static final int U_HALF = 61;
    private static final int V_FOOD = 27;
    private static final int ICON = 9;
    private static final int ROW_X = 7;
    private static final int ROW_Y = 112;
    private static final int SHANKS = 10;
    private static final float ROW_SCALE = 0.75f;

    // Panel area repainted from recruit_gui.png before the row is drawn.
    private static final int TEXT_X = 77;
    private static final int TEXT_Y = 56;
    private static final int TEXT_W = 41;
    private static final int TEXT_H = 8;

    // "Falling back to eat" line position, in the 0.7-scaled pose.
    private static final int FALLBACK_TEXT_X = 127;
    private static final int FALLBACK_TEXT_Y = 90;

    // Panel strip cleared behind the "Falling back to eat" line.
    private static final int FOLLOW_X = 88;
    private static final int FOLLOW_Y = 62;
    private static final int FOLLOW_W = 80;
    private static final int FOLLOW_H = 9;

    // Placement of the hold-line button relative to the GUI.
    private static final int COLUMN_X = 180;
    private static final int COLUMN_Y = 10;
    private static final int COLUMN_STEP = 25;
    private static final int COLUMN_ROW = 7;

    // Minimum ticks between food requests while the screen is open.
    private static final int REFRESH_TICKS = 20;

    private static int lastRequestTick = -1;
    private static Boolean appleSkin;
    /** Relabels the open screen's hold-line toggle from the cache, run when the server's reply arrives. */
    private static Runnable relabel = () -> { };

    @SubscribeEvent
    public static void onInit(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof RecruitInventoryScreen screen)) return;
        AbstractRecruitEntity recruit = recruitOf(screen);
        if (recruit == null) return;
        // A fresh screen drops any cached report from the previous open and forces an immediate refresh.
        ClientRecruitFood.clear();
        lastRequestTick = -1;
        relabel = () -> { };
        // No toggle when the feature is switched off.
        if (!VRConfig.COMMON.FOOD_RETREAT_ENABLED.get()) return;
        // Only the owner gets the toggle.
        if (!isOwnedByViewer(recruit)) return;
        int x = screen.getGuiLeft() + COLUMN_X;
        int y = screen.getGuiTop() + COLUMN_Y + 175;
        Button hold = Button.m_253074_(holdLabel(recruit.m_19879_()), button -> {
            ClientRecruitFood.Entry entry = ClientRecruitFood.get(recruit.m_19879_());
            boolean next = entry == null || !entry.noRetreat();
            VRNetwork.CHANNEL.sendToServer(new C2SSetNoRetreat(recruit.m_19879_(), next));
            // Flip the cached flag immediately so the label tracks the click instead of waiting for the next reply.
            ClientRecruitFood.accept(new S2CRecruitFood(recruit.m_19879_(),
                    entry == null ? 0.0f : entry.saturation(), next, entry != null && entry.retreating()));
            button.m_93666_(holdLabel(recruit.m_19879_()));
        })
        .m_252987_(x, y, FOLLOW_W, FOLLOW_H + 11).m_253136_();
        hold.m_257544_(Tooltip.m_257550_(Component.m_237113_(
                "ON: this man never leaves a fight to eat, however badly hurt. Use it for someone who must not give ground - a gate, a wall, a bridge. "
                        + "OFF: at low health he breaks contact, eats, and rejoins once he has recovered.")));
        event.addListener(hold);
        relabel = () -> hold.m_93666_(holdLabel(recruit.m_19879_()));
    }

    public static void relabel() {
        relabel.run();
    }

    private static Component holdLabel(int entityId) {
        ClientRecruitFood.Entry entry = ClientRecruitFood.get(entityId);
        boolean hold = entry != null && entry.noRetreat();
        return Component.m_237113_(hold ? "Hold line: ON" : "Hold line: OFF");
    }

    @SubscribeEvent
    public static void onRender(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof RecruitInventoryScreen screen)) return;
        AbstractRecruitEntity recruit = recruitOf(screen);
        if (recruit == null) return;
        requestIfDue(recruit.m_19879_());

        GuiGraphics graphics = event.getGuiGraphics();
        int guiLeft = screen.getGuiLeft();
        int guiTop = screen.getGuiTop();

        // Repaint this strip of the panel from the Recruits backdrop before drawing over it.
        graphics.m_280218_(RECRUITS_GUI, guiLeft + TEXT_X, guiTop + TEXT_Y, TEXT_X, TEXT_Y, TEXT_W, TEXT_H);
        ClientRecruitFood.Entry entry = ClientRecruitFood.get(recruit.m_19879_());
        float saturation = entry == null ? 0f : entry.saturation();
        // She is walking off to eat and will not fight.
        if (entry != null && entry.retreating()) drawWithdrawingState(graphics, screen, guiLeft, guiTop);

        int halves = Math.round(recruit.getHunger() / 2.5f);

        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(guiLeft + ROW_X, guiTop + ROW_Y, 0);
        graphics.m_280168_().m_85841_(ROW_SCALE, ROW_SCALE, 1f);

        boolean appleSkin = appleSkinPresent();
        if (!appleSkin) {
            drawSaturationBehind(graphics, saturation);
        }
        for (int i = 0; i < SHANKS; i++) {
            int x = i * 8;
            graphics.m_280218_(ICONS, x, 0, U_EMPTY, V_FOOD, ICON, ICON);
            int filled = halves - i * 2;
            if (filled >= 2) {
                graphics.m_280218_(ICONS, x, 0, U_FULL, V_FOOD, ICON, ICON);
            } else if (filled == 1) {
                graphics.m_280218_(ICONS, x, 0, U_HALF, V_FOOD, ICON, ICON);
            }
        }
        if (appleSkin) {
            drawAppleSkinSaturation(graphics, saturation);
        }

        graphics.m_280168_().m_85849_();
    }

    /**
     * Clears the panel strip under the line by repainting it from the backdrop, redraws any items in slots that overlap it, then
     * draws the "Falling back to eat" line.
     */
    private static void drawWithdrawingState(GuiGraphics graphics, RecruitInventoryScreen screen, int guiLeft, int guiTop) {
        graphics.m_280218_(RECRUITS_GUI, guiLeft + FOLLOW_X, guiTop + FOLLOW_Y, FOLLOW_X, FOLLOW_Y, FOLLOW_W, FOLLOW_H);
        repaintSlotsUnder(graphics, screen, guiLeft, guiTop);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(guiLeft, guiTop, 0);
        graphics.m_280168_().m_85841_(0.7f, 0.7f, 1f);
        graphics.m_280056_(Minecraft.m_91087_().f_91062_, "Falling back to eat", FALLBACK_TEXT_X, FALLBACK_TEXT_Y, 0xB35C00, false);
        graphics.m_280168_().m_85849_();
    }

    private static void repaintSlotsUnder(GuiGraphics graphics, RecruitInventoryScreen screen, int guiLeft, int guiTop) {
        final int x0 = FOLLOW_X, x1 = FOLLOW_X + FOLLOW_W, y0 = FOLLOW_Y, y1 = FOLLOW_Y + FOLLOW_H;
        for (Slot slot : screen.m_6262_().f_38839_) {
            if (slot.f_40220_ + 16 <= x0 || slot.f_40220_ >= x1 || slot.f_40221_ + 16 <= y0 || slot.f_40221_ >= y1) continue;
            ItemStack stack = slot.m_7993_();
            if (stack.m_41619_()) continue;
            graphics.m_280480_(stack, guiLeft + slot.f_40220_, guiTop + slot.f_40221_);
            graphics.m_280370_(Minecraft.m_91087_().f_91062_, stack, guiLeft + slot.f_40220_, guiTop + slot.f_40221_);
        }
    }

    /**
     * Slim bar behind the row: a dark background, filled in colour by the saturation fraction (saturation / 100, clamped).
     */
    private static void drawSaturationBehind(GuiGraphics graphics, float saturation) {
        int width = SHANKS * ICON - 1;
        float fraction = Math.max(0f, Math.min(1f, saturation / 100f));
        graphics.m_280509_(0, 0, width, ICON, 0xFF2A1E0C);
        int filled = Math.round(width * fraction);
        if (filled > 0) {
            graphics.m_280509_(0, 0, filled, ICON, 0xFFFFCC33);
        }
    }

    /**
     * AppleSkin-style overlay: saturation icons drawn over the row. Saturation is divided by 5 into points; each icon represents 2
     * points (4 sub-states: 25 %, 50 %, 75 %, 100 %).
     */
    private static void drawAppleSkinSaturation(GuiGraphics graphics, float saturation) {
        float points = saturation / 5.0f; // convert saturation units to "AppleSkin points"
        if (points <= 0f) return;
        int end = (int) Math.ceil(points / 2.0f); // how many 2-point icons to touch
        for (int i = 0; i < Math.min(end, SHANKS); i++) {
            float bar = points / 2.0f - i; // this icon's fill, 1 or more when full
            final int u;
            if (bar >= 1.0f) {
                u = 27;
            } else if (bar > 0.5f) {
                u = 18;
            } else if (bar > 0.25f) {
                u = 9;
            } else {
                u = 0;
            }
            graphics.m_280218_(APPLESKIN_ICONS, i * 8, 0, u, 0, ICON, ICON);
        }
    }

    private static boolean appleSkinPresent() {
        if (appleSkin == null) appleSkin = ModList.get().isLoaded("appleskin");
        return appleSkin;
    }

    /**
     * Asks the server for this recruit's food report at most once every {@link #REFRESH_TICKS} ticks; a tick counter that went
     * backwards triggers a request at once.
     */
    private static void requestIfDue(int entityId) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        int now = mc.f_91074_.f_19797_;
        if (lastRequestTick >= 0 && now - lastRequestTick < REFRESH_TICKS
                && now >= lastRequestTick) {
            return;
        }
        lastRequestTick = now;
        VRNetwork.CHANNEL.sendToServer(new C2SRequestRecruitFood(entityId));
    }

    private static AbstractRecruitEntity recruitOf(RecruitInventoryScreen screen) {
        try {
            return screen.m_6262_().getRecruit();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /** Whether the local player owns this recruit. */
    private static boolean isOwnedByViewer(AbstractRecruitEntity recruit) {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(recruit.getOwnerUUID());
    }
}
