package com.example.villagerecruits.client.leader;

import com.example.villagerecruits.client.FactionArmoryScreen;
import com.example.villagerecruits.client.VRMapInteraction;
import com.example.villagerecruits.client.tech.ResearchScreen;
import com.example.villagerecruits.diplomacy.LeaderHireManager;
import com.example.villagerecruits.diplomacy.LeaderPanel;
import com.example.villagerecruits.network.C2SLeaderPanelAction;
import com.example.villagerecruits.network.C2SRequestOverview;
import com.example.villagerecruits.network.S2CLeaderPanelData;
import com.example.villagerecruits.network.VRNetwork;
import com.talhanation.recruits.client.ClientManager;
import com.talhanation.recruits.client.gui.component.BannerRenderer;
import com.talhanation.recruits.client.gui.worldmap.WorldMapScreen;
import com.talhanation.recruits.world.RecruitsFaction;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.widget.ExtendedButton;

/**
 * The Village Leader's panel on the client. It renders what arrived in {@link S2CLeaderPanelData}
 * and sends the player's choices back to the server.
 *
 * The window frame is drawn from the top-left 195x160 region of the recruits gui_big.png sheet:
 * the four corners placed 1:1, the edges and the interior stretched to fit the window.
 */
@OnlyIn(Dist.CLIENT)
public class LeaderPanelScreen extends Screen {

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("recruits", "textures/gui/gui_big.png");

    // Size of the frame region on the texture sheet, and its border thickness.
    private static final int ART_W = 195;
    private static final int ART_H = 160;
    private static final int BORDER = 5;

    private static final int FONT_COLOR = 0x404040;
    private static final int FONT_DIM = 0x707070;

    private static final int MAX_W = 360;
    private static final int MAX_H = 280;

    private S2CLeaderPanelData data;
    private Page page = Page.HOME;
    private int scroll;
    private int guiLeft;
    private int guiTop;
    private int xSize = 200;
    private int ySize = 170;

    /** Margin between the window edge and its content. */
    private static final int PAD = 10;

    private enum Page { HOME, PERMISSIONS, HIRE_TYPE, HIRE_WHERE, WAR, SPECIALIZATION, ARMY }

    /** The hire type chosen on {@link Page#HIRE_TYPE}, carried to the destination page. */
    private String pendingType = "";
    private String pendingTypeLabel = "";

    /** Width of one "Break ON / Chest ON" toggle button on a permissions row. */
    private static final int PERM_BTN_W = 62;

    private static final int MIN_W = 200;
    private static final int MIN_H = 170;

    private LeaderPanelScreen(S2CLeaderPanelData data) {
        super(Component.m_237113_("Village Leader"));
        this.data = data;
    }

    /** Entry point used by the packet handler: refresh an open screen or open a new one. */
    public static void accept(S2CLeaderPanelData msg) {
        if (msg == null || !msg.valid) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) return;

        if (mc.f_91080_ instanceof LeaderPanelScreen open) {
            open.data = msg;
            open.rebuild();
        } else {
            mc.m_91152_(new LeaderPanelScreen(msg));
        }
    }

    private int contentX() { return guiLeft + PAD; }
    private int contentW() { return xSize - PAD * 2 - (listOverflows() ? SCROLLBAR_W + 2 : 0); }
    private int contentTop() { return guiTop + 40; }
    private int backY() { return guiTop + ySize - PAD - BTN_H; }

    /** Where a list's last row may end, short of "Back". */
    private int contentBottom() { return backY() - 6; }

    /** Rows of height {@code rowHeight} that fit between {@link #contentTop} and {@link #contentBottom}. */
    private int rowsThatFit(int rowHeight) {
        return Math.max(1, (contentBottom() - contentTop()) / rowHeight);
    }

    /** Size of whatever list the current page scrolls, for the scrollbar. */
    private int listSize() {
        switch (page) {
            case HOME: return homeActions().size();
            case PERMISSIONS: return data.members.size();
            case HIRE_TYPE: return data.offers.size();
            case HIRE_WHERE: return data.groups.size() + 1;
            case WAR: return data.warTargets.size();
            // The remaining pages use fixed sizes.
            case SPECIALIZATION: return 5;
            case ARMY: return 2;
            default: return 0;
        }
    }

    /** The war list's rows carry two lines of text and need the room. */
    private int rowHeight() { return page == Page.WAR ? WAR_ROW_H : ROW_H; }

    /** Whether a scrollbar will be drawn, so rows can be narrowed to make way for it. */
    private boolean listOverflows() {
        return listSize() > Math.max(1, (contentBottom() - contentTop()) / rowHeight());
    }

    @Override
    protected void m_7856_() {
        // Size the window to the screen, within fixed minimum and maximum bounds.
        xSize = Math.max(MIN_W, Math.min(MAX_W, this.f_96543_ - PAD * 4));
        ySize = Math.max(MIN_H, Math.min(MAX_H, this.f_96544_ - PAD * 4));
        guiLeft = (this.f_96543_ - xSize) / 2;
        guiTop = (this.f_96544_ - ySize) / 2;
        rebuild();
    }

    private void rebuild() {
        this.m_169413_();
        switch (page) {
            case PERMISSIONS: buildPermissionsPage(); break;
            case HIRE_TYPE: buildHireTypePage(); break;
            case HIRE_WHERE: buildHireWherePage(); break;
            case WAR: buildWarPage(); break;
            case SPECIALIZATION: buildSpecializationPage(); break;
            case ARMY: buildArmyPage(); break;
            default: buildHomePage(); break;
        }
    }

    private void go(Page p) {
        page = p;
        scroll = 0;
        rebuild();
    }

    /** Clamp the page's scroll offset in place and return it, ready to index with. */
    private int clampScroll(int total, int perPage) {
        scroll = Math.max(0, Math.min(scroll, Math.max(0, total - perPage)));
        return scroll;
    }

    /** Height of a list row and of a button within it. */
    private static final int ROW_H = 24;
    private static final int BTN_H = 20;
    private static final int WAR_ROW_H = 34;

    // ---------- pages ----------

    private void buildHomePage() {
        int x = contentX();
        int w = contentW();

        // The home menu grows with rank and world state, and the window has a fixed height,
        // so the list scrolls.
        List<HomeAction> actions = homeActions();
        int per = rowsThatFit(ROW_H);
        int from = clampScroll(actions.size(), per);
        int shown = Math.min(per, Math.max(0, actions.size() - from));
        for (int i = 0; i < shown; i++) {
            HomeAction a = actions.get(from + i);
            homeButton(x, contentTop() + i * ROW_H, w, a.label, a.press);
        }

        this.m_142416_(new ExtendedButton(x, backY(), w, BTN_H,
            Component.m_237113_("Close"), b -> this.m_7379_()));
    }

    /** One label + action in the home list, built fresh whenever the page rebuilds. */
    private record HomeAction(String label, Button.OnPress press) { }

    /** What the home page offers, by rank and world state. Rebuilt whenever the page rebuilds. */
    private List<HomeAction> homeActions() {
        List<HomeAction> out = new ArrayList<>();
        out.add(new HomeAction("Ask for food", b -> act(C2SLeaderPanelAction.ACTION_FOOD)));
        out.add(new HomeAction("Research...", b -> ResearchScreen.open(this)));

        if (data.factionLeader) {
            if (data.specializationChoice) {
                out.add(new HomeAction("Choose village type...", b -> go(Page.SPECIALIZATION)));
            }
            out.add(new HomeAction("Auto attack: " + onOff(data.autoAttack),
                b -> act(C2SLeaderPanelAction.ACTION_AUTO_ATTACK, "", !data.autoAttack)));
            out.add(new HomeAction("Auto expand: " + onOff(data.autoExpand),
                b -> act(C2SLeaderPanelAction.ACTION_AUTO_EXPAND, "", !data.autoExpand)));
            out.add(new HomeAction("Village permissions...", b -> go(Page.PERMISSIONS)));
            out.add(new HomeAction("Faction armory...", b -> this.f_96541_.m_91152_(new FactionArmoryScreen(this))));
            out.add(new HomeAction("Prepare army... (" + data.armySize + ", " + data.armyState + ")",
                b -> go(Page.ARMY)));
        }

        if (!data.playerFaction && !data.warTargets.isEmpty()) {
            out.add(new HomeAction("Request war...", b -> go(Page.WAR)));
        }

        if (data.hireEnabled && !data.offers.isEmpty()) {
            out.add(new HomeAction("Hire troops...", b -> go(Page.HIRE_TYPE)));
        }

        if (!data.playerFaction && data.rebelEnabled) {
            out.add(new HomeAction("Start a rebellion...", b -> actAndClose(C2SLeaderPanelAction.ACTION_REBEL)));
        }
        return out;
    }

    /** Place one home action and return the next row's y. */
    private int homeButton(int x, int y, int w, String label, Button.OnPress onPress) {
        this.m_142416_(new ExtendedButton(x, y, w, BTN_H, Component.m_237113_(label), onPress));
        return y + ROW_H;
    }

    private void buildPermissionsPage() {
        int x = contentX();
        int w = contentW();

        // One row per member, two toggles. The roster grows with the faction, so the list
        // scrolls instead of walking off the bottom of the window.
        int per = rowsThatFit(ROW_H);
        int from = clampScroll(data.members.size(), per);
        int shown = Math.min(per, Math.max(0, data.members.size() - from));
        for (int i = 0; i < shown; i++) {
            LeaderPanel.Member m = data.members.get(from + i);
            int y = contentTop() + i * ROW_H;
            int bx = x + w - PERM_BTN_W * 2 - 4;

            this.m_142416_(new ExtendedButton(bx, y, PERM_BTN_W, 18,
                Component.m_237113_("Break " + onOff(m.mayBreak())),
                b -> act(C2SLeaderPanelAction.ACTION_BREAK_PERM, m.id().toString(), !m.mayBreak())));

            this.m_142416_(new ExtendedButton(x + w - PERM_BTN_W, y, PERM_BTN_W, 18,
                Component.m_237113_("Chest " + onOff(m.mayOpenChests())),
                b -> act(C2SLeaderPanelAction.ACTION_CHEST_PERM, m.id().toString(), !m.mayOpenChests())));
        }

        addBack(x, w, Page.HOME);
    }

    /** The member names, drawn beside their toggle buttons, same scroll offset. */
    private void renderRoster(GuiGraphics g) {
        if (data.members.isEmpty()) {
            centered(g, "No other members online.", contentTop() + 12, FONT_DIM);
            return;
        }
        int per = rowsThatFit(ROW_H);
        int shown = Math.min(per, Math.max(0, data.members.size() - scroll));
        int clip = contentW() - PERM_BTN_W * 2 - 12;
        for (int i = 0; i < shown; i++) {
            LeaderPanel.Member m = data.members.get(scroll + i);
            g.m_280056_(this.f_96547_, trim(m.name(), clip),
                contentX(), contentTop() + i * ROW_H + 5, FONT_COLOR, false);
        }
    }

    private void buildHireTypePage() {
        int x = contentX();
        int w = contentW();

        // One row per offer; the list scrolls when it runs longer than the window.
        int per = rowsThatFit(ROW_H);
        int from = clampScroll(data.offers.size(), per);
        int shown = Math.min(per, Math.max(0, data.offers.size() - from));
        for (int i = 0; i < shown; i++) {
            LeaderHireManager.Offer o = data.offers.get(from + i);
            this.m_142416_(new ExtendedButton(x, contentTop() + i * ROW_H, w, BTN_H,
                Component.m_237113_(o.label() + "   -   " + o.cost() + " emeralds"), b -> {
                    pendingType = o.typeId();
                    pendingTypeLabel = o.label();
                    go(Page.HIRE_WHERE);
                }));
        }

        addBack(x, w, Page.HOME);
    }

    /** Purchase sizes offered in addition to the plain "1" button, when allowed. */
    private static final int[] BULK = {5, 10, 25};
    private static final int BULK_BTN_W = 30;
    private static final int BULK_GAP = 2;

    /** Sentinel target id for "no destination group". */
    private static final String NO_GROUP = "none";

    private void buildHireWherePage() {
        int x = contentX();
        int w = contentW();

        // Destination rows: "No group" first, then every group sent by the server, each
        // followed by bulk buttons for the sizes within the per-purchase limit.
        List<String[]> dests = new ArrayList<>();
        dests.add(new String[]{NO_GROUP, "No group"});
        for (LeaderPanel.Group g : data.groups) {
            dests.add(new String[]{g.id(), g.name() + " (" + g.size() + ")"});
        }

        int bulkCount = 0;
        for (int n : BULK) if (n <= data.hireMaxPerPurchase) bulkCount++;
        int bulkArea = bulkCount == 0 ? 0 : bulkCount * (BULK_BTN_W + BULK_GAP);
        int destW = w - bulkArea;

        int per = rowsThatFit(ROW_H);
        int from = clampScroll(dests.size(), per);
        int shown = Math.min(per, Math.max(0, dests.size() - from));
        for (int i = 0; i < shown; i++) {
            String[] dest = dests.get(from + i);
            int y = contentTop() + i * ROW_H;
            this.m_142416_(new ExtendedButton(x, y, destW - BULK_GAP, BTN_H,
                Component.m_237113_(trim(dest[1], destW - 12)), b -> buy(dest[0], 1)));
            int bx = x + destW;
            for (int n : BULK) {
                if (n > data.hireMaxPerPurchase) break;
                this.m_142416_(new ExtendedButton(bx, y, BULK_BTN_W, BTN_H,
                    Component.m_237113_("x" + n), b -> buy(dest[0], n)));
                bx += BULK_BTN_W + BULK_GAP;
            }
        }
        addBack(x, w, Page.HIRE_TYPE);
    }

    private void buy(String groupArg, int count) {
        VRNetwork.CHANNEL.sendToServer(new C2SLeaderPanelAction(data.center,
            C2SLeaderPanelAction.ACTION_HIRE, pendingType, false, groupArg, count));
    }

    /** The village type choice: one button per specialization, then back home. */
    private void buildSpecializationPage() {
        int x = contentX();
        int w = contentW();
        String[][] choices = {
            {"default", "Default - no production bonus"},
            {"farming", "Farming - 2x wheat, cattle and sheep"},
            {"mining", "Mining - 2x stone and ores"},
            {"wood_chopping", "Wood Chopping - 2x wood"},
            {"port", "Port - captains cost half base price"},
        };
        int per = rowsThatFit(ROW_H);
        int from = clampScroll(choices.length, per);
        int shown = Math.min(per, Math.max(0, choices.length - from));
        for (int i = 0; i < shown; i++) {
            String id = choices[from + i][0];
            // Port is only offered when the village is eligible for it.
            String label = "port".equals(id) && !data.portEligible
                ? "Port - unavailable (needs coast + SmallShips)" : choices[from + i][1];
            Button button = this.m_142416_(
                new ExtendedButton(x, contentTop() + i * ROW_H, w, BTN_H, Component.m_237113_(label),
                    b -> { act(C2SLeaderPanelAction.ACTION_SPECIALIZATION, id, false); go(Page.HOME); }));
            if ("port".equals(id) && !data.portEligible) { button.f_93623_ = false; }
        }
        addBack(x, w, Page.HOME);
    }

    private void buildArmyPage() {
        int x = contentX();
        int w = contentW();

        // Road and troops are chosen on the faction map.
        this.m_142416_(new ExtendedButton(x, contentTop(), w, BTN_H,
            Component.m_237113_("Choose road and troops on faction map"), b -> {
                VRMapInteraction.interactiveMode = true;
                VRMapInteraction.reset();
                VRNetwork.CHANNEL.sendToServer(new C2SRequestOverview());
                if (this.f_96541_ != null) {
                    this.f_96541_.m_91152_(new WorldMapScreen());
                }
            }));

        this.m_142416_(new ExtendedButton(x, contentTop() + ROW_H, w, BTN_H,
            Component.m_237113_("Recall / stand down army"), b -> act(C2SLeaderPanelAction.ACTION_RECALL_ARMY))).f_93623_ =
            data.armySize > 0;

        addBack(x, w, Page.HOME);
    }

    private void buildWarPage() {
        int x = contentX();
        int w = contentW();

        // One row per target, two lines tall, and the neighbour list can run long.
        int per = rowsThatFit(WAR_ROW_H);
        int from = clampScroll(data.warTargets.size(), per);
        int shown = Math.min(per, Math.max(0, data.warTargets.size() - from));
        for (int i = 0; i < shown; i++) {
            LeaderPanel.WarTarget t = data.warTargets.get(from + i);
            this.m_142416_(new ExtendedButton(x, contentTop() + i * WAR_ROW_H, w, 30,
                Component.m_237119_(), b -> {
                    // Request war against this target, then close the panel.
                    VRNetwork.CHANNEL.sendToServer(new C2SLeaderPanelAction(data.center,
                        C2SLeaderPanelAction.ACTION_WARLIST, t.factionId(), false));
                    m_7379_();
                }));
        }
        addBack(x, w, Page.HOME);
    }

    // ---------- rendering ----------

    /** The neighbour list, two lines a target: banner and name on top, status underneath. */
    private void renderWarTargets(GuiGraphics g) {
        if (data.warTargets.isEmpty()) {
            centered(g, "No one worth attacking nearby.", contentTop() + 12, FONT_DIM);
            return;
        }

        int per = rowsThatFit(WAR_ROW_H);
        int shown = Math.min(per, Math.max(0, data.warTargets.size() - scroll));
        int imgX = contentX() + 24; // text starts right of the banner
        int textW = contentW() - (imgX - contentX()) - 6;

        for (int i = 0; i < shown; i++) {
            LeaderPanel.WarTarget t = data.warTargets.get(scroll + i);
            int y = contentTop() + i * WAR_ROW_H;
            boolean known = t.intel() > 0;

            if (known) drawBanner(g, t.factionId(), contentX(), y);

            String name = known ? t.name() : "An unknown village";
            g.m_280056_(this.f_96547_, trim(name, textW), imgX, y + 6,
                known ? 0xFFFFFF : 0xBBBBBB, true);
            g.m_280056_(this.f_96547_, trim(statusLine(t), textW), imgX, y + 18, statusColor(t), true);
        }
    }

    /** Relation, scouting state, distance. Unscouted targets give away nothing but their distance. */
    private static String statusLine(LeaderPanel.WarTarget t) {
        String where = t.distance() < 0 ? "" : "  -  " + t.distance() + " blocks";
        if (t.intel() == 0) return "Not scouted yet" + where;

        String risk = switch (t.intel()) {
            case 1 -> "rumoured";
            case 2 -> "scouts on their way";
            default -> "scouted";
        };
        String rel = switch (t.relation()) {
            case 1 -> "Ally";
            case 2 -> "Enemy";
            default -> "Neutral";
        };
        return rel + " - " + risk + where;
    }

    private static int statusColor(LeaderPanel.WarTarget t) {
        if (t.intel() == 0) return 0x999999;
        return switch (t.relation()) {
            case 1 -> 0x55FF55;
            case 2 -> 0xFF5555;
            default -> 0xFFD700;
        };
    }

    /**
     * The faction's banner, looked up by id. A missing faction or any rendering failure
     * draws nothing.
     */
    private void drawBanner(GuiGraphics g, String factionId, int x, int y) {
        try {
            for (RecruitsFaction f : ClientManager.factions) {
                if (f != null && factionId.equals(f.getStringID())) {
                    new BannerRenderer(f).renderBanner(g, x, y, 24, 34, 15);
                    return;
                }
            }
        } catch (Throwable ignored) {
            // A missing banner is cosmetics, the row still works.
        }
    }

    // ---------- scrollbar ----------

    private static final int SCROLLBAR_W = 6;

    /**
     * Draw a scrollbar on the right edge of the list area, but only when the list actually
     * overflows. It only shows the position; scrolling is done with the mouse wheel.
     */
    private void renderScrollbar(GuiGraphics g) {
        int total = listSize();
        int per = rowsThatFit(rowHeight());
        if (total <= per) return;

        int x = guiLeft + xSize - PAD - SCROLLBAR_W;
        int top = contentTop();
        int height = contentBottom() - top;

        // Track, then the thumb sized to visible/total, positioned by scroll/max.
        g.m_280509_(x, top, x + SCROLLBAR_W, top + height, 0x40000000);
        int thumbH = Math.max(12, height * per / total);
        int travel = height - thumbH;
        int maxScroll = total - per;
        int thumbY = top + (maxScroll <= 0 ? 0 : (travel * scroll / maxScroll));
        g.m_280509_(x + 1, thumbY, x + SCROLLBAR_W - 1, thumbY + thumbH, 0xFF808080);
    }

    /** The standard "Back" row at the page's bottom. */
    private void addBack(int x, int w, Page to) {
        this.m_142416_(new ExtendedButton(x, backY(), w, BTN_H,
            Component.m_237113_("Back"), b -> go(to)));
    }

    /**
     * The mouse wheel scrolls whichever list the page has, clamped to the list's end. When
     * the list fits, the event goes to the default handling.
     */
    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        int total = listSize();
        int per = rowsThatFit(rowHeight());
        if (total <= per) return super.m_6050_(mx, my, delta);
        int next = Math.max(0, Math.min(scroll - (int) Math.signum(delta), total - per));
        if (next == scroll) return true;
        scroll = next;
        rebuild();
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        drawPanel(g);

        String title = switch (page) {
            case PERMISSIONS -> "Village Permissions";
            case HIRE_TYPE -> "Hire Troops";
            case HIRE_WHERE -> pendingTypeLabel;
            case WAR -> "Who shall we attack?";
            case SPECIALIZATION -> "Choose Village Type";
            case ARMY -> "Field Army";
            default -> data.leaderName.isEmpty() ? data.villageName : data.leaderName;
        };
        centered(g, title, guiTop + 12, FONT_COLOR);

        String sub = switch (page) {
            case HIRE_TYPE -> "Prices include your village's tax";
            case HIRE_WHERE -> "Which group, and how many?";
            case WAR -> "The leader will think it over";
            case SPECIALIZATION -> "A bonus choice is final; Default lets you decide later";
            case ARMY -> data.armySize + " in army - " + data.armySendable + " more available at this village";
            default -> data.villageName + " - " + data.villageType
                + "   [" + data.center.m_123341_() + ", " + data.center.m_123343_() + "]";
        };
        centered(g, sub, guiTop + 25, FONT_DIM);

        super.m_88315_(g, mouseX, mouseY, partialTick);
        if (page == Page.PERMISSIONS) renderRoster(g);
        if (page == Page.WAR) renderWarTargets(g);
        renderScrollbar(g);
    }

    /** Vanilla-style centered string, no shadow so it reads like the rest of the page text. */
    private void centered(GuiGraphics g, String s, int y, int color) {
        g.m_280056_(this.f_96547_, s, guiLeft + xSize / 2 - this.f_96547_.m_92895_(s) / 2, y, color, false);
    }

    /** The frame, fitted to the window. */
    private void drawPanel(GuiGraphics g) {
        int x = guiLeft;
        int y = guiTop;
        int w = this.xSize;
        int h = this.ySize;
        int b = BORDER;

        int ix = w - b * 2; // inner width to fill
        int iy = h - b * 2; // inner height to fill
        int art = ART_W - b * 2; // width of one full source edge
        int artY = ART_H - b * 2; // height of one full source edge

        // Corners, copied 1:1 from the corners of the source region.
        blit(g, x, y, b, b, 0, 0, b, b);
        blit(g, x + w - b, y, b, b, ART_W - b, 0, b, b);
        blit(g, x, y + h - b, b, b, 0, ART_H - b, b, b);
        blit(g, x + w - b, y + h - b, b, b, ART_W - b, ART_H - b, b, b);

        // Edges, stretched along each side.
        blit(g, x + b, y, ix, b, b, 0, art, b);
        blit(g, x + b, y + h - b, ix, b, b, ART_H - b, art, b);
        blit(g, x, y + b, b, iy, 0, b, b, artY);
        blit(g, x + w - b, y + b, b, iy, ART_W - b, b, b, artY);

        // Interior, stretched to fill the rest.
        blit(g, x + b, y + b, ix, iy, b, b, art, artY);
    }

    /** One piece of the sheet, stretched into a width x height box. */
    private void blit(GuiGraphics g, int x, int y, int width, int height, int u, int v, int uw, int vh) {
        g.m_280411_(TEXTURE, x, y, width, height, u, v, uw, vh, 256, 256);
    }

    /** Width-limited text, cut off with "..." instead of wrapping. */
    private String trim(String s, int maxWidth) {
        if (s == null || s.isEmpty()) return "";
        if (this.f_96547_.m_92895_(s) <= maxWidth) return s;
        StringBuilder out = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (this.f_96547_.m_92895_(out.toString() + c + "...") > maxWidth) break;
            out.append(c);
        }
        return out + "...";
    }

    private static String onOff(boolean on) {
        return on ? String.valueOf(ChatFormatting.DARK_GREEN) + "ON"
            : String.valueOf(ChatFormatting.DARK_GRAY) + "OFF";
    }

    private void act(int action) { act(action, "", false); }

    private void act(int action, String arg, boolean value) {
        VRNetwork.CHANNEL.sendToServer(new C2SLeaderPanelAction(data.center, action, arg, value));
    }

    private void actAndClose(int action) {
        act(action);
        m_7379_();
    }

    @Override
    public boolean m_7043_() { return false; }
}
