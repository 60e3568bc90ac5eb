/*
 * Client-side handlers for the world map screen. They draw village, battle, convoy, column, scout
 * and field-army markers from VRClientCache, with hover tooltips, and they run a click-driven
 * command state machine that sends C2S packets through VRNetwork. All state lives in static fields
 * shared by the event handlers: mode selects the active step, the pending fields hold the chosen
 * positions, and amount and amountMax hold the slider. A typical command opens the menu, picks a
 * target with a left-click, sets the amount by scrolling, and confirms with a last left-click that
 * sends the packet and calls reset(). Right-click or Esc at a pick or amount step resets instead.
 * The overview is requested when the map opens and again every 1.5 seconds while it renders, so
 * slider limits come from the latest cached counts.
 */
package com.example.villagerecruits.client;

import com.example.villagerecruits.client.faction.FactionEditorSession;
import com.example.villagerecruits.client.render.VRClaimMapRenderer;
import com.example.villagerecruits.client.structure.StructureEditorSession;
import com.example.villagerecruits.client.tech.TechEditorSession;
import com.example.villagerecruits.client.wiki.WikiReminderClient;
import com.example.villagerecruits.network.C2SCommandArmyDestination;
import com.example.villagerecruits.network.C2SCommandAttack;
import com.example.villagerecruits.network.C2SCommandBuild;
import com.example.villagerecruits.network.C2SCommandMoveTroops;
import com.example.villagerecruits.network.C2SCommandPrepareArmy;
import com.example.villagerecruits.network.C2SCommandScout;
import com.example.villagerecruits.network.C2SCommandTeleport;
import com.example.villagerecruits.network.C2SRequestOverview;
import com.example.villagerecruits.network.Marker;
import com.example.villagerecruits.network.VRClientCache;
import com.example.villagerecruits.network.VRNetwork;
import com.talhanation.recruits.client.gui.worldmap.WorldMapScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Interaction on the world map screen.
 *
 * Interactive mode has two levels:
 * <ol>
 *   <li>right-click your own village marker → a small menu appears at the
 *       cursor with the actions available;</li>
 *   <li>pick a menu entry and act on the map — left-click the target village
 *       for attack/move, left-click empty land for building a village.</li>
 * </ol>
 *
 * <b>Attack</b>: right-click your village → Attack → left-click the enemy
 * village. A slider then appears on the map — scroll to choose how many of your
 * own recruits to send (up to all of them, minus one for the village) → left-
 * click to confirm.
 *
 * <b>Build village</b>: right-click your village → Build village → left-click
 * an empty spot on the map. A slider appears — scroll to set how many recruits
 * you will send as settlers (up to your largest village's recruits, minus one) →
 * left-click to confirm.
 *
 * <b>Move troops</b>: right-click your village → Move troops → left-click
 * another of your own villages. Same amount slider applies.
 */
@Mod.EventBusSubscriber(modid = "village_recruits", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class VRMapInteraction
{
    /**
     * The class is never instantiated; its event handlers and all of its state are static.
     */
    private VRMapInteraction() {}

    /** Interactive mode on/off; cleared when the map screen closes. */
    public static volatile boolean interactiveMode = false;

    /**
     * Set when a single command was started from the regular (non-interactive)
     * map, so the next reset returns to the normal passive map instead of
     * leaving interactive mode switched on.
     */
    private static boolean regularMapOneShot = false;

    // Modes: NONE → MENU → PICK_ATTACK/PICK_BUILD/PICK_MOVE_DEST/PICK_SCOUT → AMOUNT_* → NONE
    //        PICK_PREPARE_TARGET → PREPARE_AMOUNT → NONE
    private enum Mode { NONE, MENU, PICK_ATTACK, PICK_BUILD, PICK_MOVE_DEST, PICK_SCOUT, PICK_PREPARE_TARGET, PICK_ARMY_DESTINATION,
                       /**
                        * The last four modes are amount steps: each shows a panel at menuX/menuY,
                        * takes scroll input in onScroll and sends its packet on the next
                        * left-click. PICK_ARMY_DESTINATION sends straight from the pick step
                        * without an amount panel.
                        */
                       MOVE_AMOUNT, ATTACK_AMOUNT, BUILD_AMOUNT, PREPARE_AMOUNT }
    /**
     * Current step of the command being built; every handler branches on it, and reset() returns
     * it to NONE.
     */
    private static Mode mode = Mode.NONE;

    /**
     * Source village, set when the menu opens. Attack, move, scout, teleport and prepare-army
     * commands all read it, as do the sourceX helpers, so it is not only the attacker.
     */
    private static BlockPos pendingAttacker = null;    // source village
    /**
     * Own village chosen in PICK_MOVE_DEST; read only when MOVE_AMOUNT confirms.
     */
    private static BlockPos pendingMoveDest = null;
    /**
     * Enemy village picked in PICK_ATTACK; targetRecruitCount also reads it for the attack panel.
     */
    private static BlockPos pendingAttackTarget = null;
    /**
     * Second village of the road a new army guards; when an existing army is reinforced it is set
     * to the source village itself.
     */
    private static BlockPos pendingPrepareTarget = null;
    /**
     * Home village of the field army being redirected, taken from the army marker's origin rather
     * than from a village marker.
     */
    private static BlockPos pendingArmyOrigin = null;
    /**
     * World position computed from the click, with Y fixed at 0.
     */
    private static BlockPos pendingBuildSpot = null;   // where the new village would go

    /**
     * Slider value; onScroll keeps it between 1 and amountMax, and each amount step seeds it
     * before switching mode.
     */
    private static int amount = 1;
    /**
     * Upper slider bound, recomputed from cached overview counts whenever an amount step begins;
     * reset() puts both values back to 1.
     */
    private static int amountMax = 1;
    /**
     * Top-left corner of the command menu or of the amount panel; both panels share these
     * coordinates.
     */
    private static int menuX = 0, menuY = 0;

    // ----- Menu layout ------------------------------------------------------
    private static final int MENU_W = 92;
    /**
     * Height of one menu row; onMapClick divides the click's offset from menuY by it to find the
     * row.
     */
    private static final int MENU_ROW_H = 14;
    /**
     * Six rows (Attack, Build village, Move troops, Teleport, Send scouts and the army entry) make
     * 84 pixels in total.
     */
    private static final int MENU_H = MENU_ROW_H * 6;

    // ----- Pick-target hit radius in screen pixels --------------------------
    private static final int HIT_RADIUS_SQ = 18 * 18;

    // ----- Periodically re-request the overview while the map is open -------
    private static final long REFRESH_MS = 1500L;
    /**
     * Time of the last overview request; 0 makes the next render send one at once, as happens
     * after logging out.
     */
    private static long lastRefresh = 0L;

    // ----- Status notice shown in place of the usual hint -------------------
    private static String notice = null;
    /**
     * Expiry time for notice; the render path compares it with the clock and clears notice once it
     * has passed.
     */
    private static long noticeUntil = 0L;
    private static final long NOTICE_MS = 3000L;
    /**
     * Shows a short message in the hint bar for NOTICE_MS, which is 3 seconds. A later call
     * replaces the text and restarts the timer. The hint bar is only drawn in interactive mode, so
     * a notice set outside it is not seen.
     */
    private static void notice(String text)
    {
        notice = text;
        noticeUntil = System.currentTimeMillis() + NOTICE_MS;
    }

    // =========================================================================
    // Reset
    // =========================================================================

    public static void reset()
    {
        // Returns to the idle step and forgets every chosen position, so a source or target from
        // an earlier command cannot carry into the next one.
        mode = Mode.NONE;
        pendingAttacker = null;
        pendingMoveDest = null;
        pendingAttackTarget = null;
        pendingPrepareTarget = null;
        pendingArmyOrigin = null;
        pendingBuildSpot = null;
        amount = 1;
        amountMax = 1;
        // Only a command started through a one-shot entry point also switches interactive mode off
        // here. Otherwise interactive mode survives the reset, so the player can issue another
        // command.
        if (regularMapOneShot)
        {
            regularMapOneShot = false;
            interactiveMode = false;
        }
    }

    /**
     * Opens the village command menu for the given village on the regular map,
     * for exactly one command.
     */
    public static void beginRegularVillageCommands(WorldMapScreen map, BlockPos village)
    {
        // Null arguments leave all state unchanged.
        if (map == null || village == null) return;
        // Clears any half-built command first; regularMapOneShot is set after this call so reset()
        // does not immediately undo it.
        reset();
        interactiveMode = true;
        regularMapOneShot = true;
        pendingAttacker = village;
        // Centres the menu. With an f_96543_ value of 300, X is (300 - 92) / 2 = 104, and Math.max
        // keeps it at no less than 2 when the result would be smaller.
        menuX = Math.max(2, (map.f_96543_ - MENU_W) / 2);
        menuY = Math.max(2, (map.f_96544_ - MENU_H) / 2);
        mode = Mode.MENU;
        // Asks for a fresh overview so the recruit counts used by the following amount steps are
        // current.
        VRNetwork.CHANNEL.sendToServer(new C2SRequestOverview());
        notice("Choose a command for this village.");
    }

    /**
     * One-shot entry for redirecting a field army from the non-interactive map: it skips the menu
     * and goes straight to picking the destination village.
     */
    private static void beginRegularArmyCommand(BlockPos origin)
    {
        if (origin == null) return;
        reset();
        interactiveMode = true;
        regularMapOneShot = true;
        pendingArmyOrigin = origin;
        mode = Mode.PICK_ARMY_DESTINATION;
        notice("Click a village marker to give the army its destination.");
    }

    // =========================================================================
    // Lifecycle
    // =========================================================================

    @SubscribeEvent
    public static void onMapOpen(ScreenEvent.Init.Post event)
    {
        // Each time a WorldMapScreen is initialised, this requests the overview, invalidates the
        // claim renderer and passes the map's context menu and the map to VRClaimTeleport.install.
        if (event.getScreen() instanceof WorldMapScreen map)
        {
            VRNetwork.CHANNEL.sendToServer(new C2SRequestOverview());
            VRClaimMapRenderer.invalidate();
            VRClaimTeleport.install(map.getContextMenu(), map);
        }
    }

    @SubscribeEvent
    public static void onMapClose(ScreenEvent.Closing event)
    {
        if (event.getScreen() instanceof WorldMapScreen)
        {
            // interactiveMode is cleared before reset(), so closing the map ends interactive mode
            // even when no one-shot command was pending.
            interactiveMode = false;
            reset();
        }
    }

    /**
     * Leaving a world clears every static client cache, so nothing of the
     * previous world survives into the next one.
     */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event)
    {
        VRClientCache.clear();
        FactionEditorSession.reset();
        TechEditorSession.reset();
        StructureEditorSession.reset();
        WikiReminderClient.reset();
        ScoutedFog.clear();
        interactiveMode = false;
        reset();
        // Zeroing lastRefresh makes the first map render in the next world request an overview
        // straight away.
        lastRefresh = 0L;
        VRClaimMapRenderer.invalidate();
    }

    // =========================================================================
    // Render
    // =========================================================================

    @SubscribeEvent
    public static void onMapRender(ScreenEvent.Render.Post event)
    {
        // Runs after the map has drawn itself, so everything here paints over it; other screens
        // are ignored.
        if (!(event.getScreen() instanceof WorldMapScreen map)) return;

        // Keep the overview fresh so markers update while the map is open.
        long now = System.currentTimeMillis();
        // Throttles overview requests. With REFRESH_MS at 1500, a render 1501 ms after the last
        // request sends a new one, and renders in between send nothing.
        if (now - lastRefresh > REFRESH_MS)
        {
            lastRefresh = now;
            VRNetwork.CHANNEL.sendToServer(new C2SRequestOverview());
        }

        GuiGraphics g = event.getGuiGraphics();
        Font font = Minecraft.m_91087_().f_91062_;

        int mouseX = event.getMouseX();
        int mouseY = event.getMouseY();

        // The same scale and offsets turn world X/Z into screen positions for every marker type
        // below; hitTest and hitTestArmy apply the same formula to clicks.
        double scale = MapAccess.scale();
        double offX = MapAccess.offsetX(map);
        double offZ = MapAccess.offsetZ(map);

        // --- Village markers -------------------------------------------------
        Marker hovered = null;
        for (Marker m : VRClientCache.markers)
        {
            // Screen position is offset plus world coordinate times scale, truncated to int. With
            // scale 0.5 and offX 100, world X 400 lands at pixel 300.
            int px = (int) (offX + m.center.m_123341_() * scale);
            int pz = (int) (offZ + m.center.m_123343_() * scale);
            // Markers more than 24 pixels outside the screen are skipped entirely: they are
            // neither drawn nor hoverable.
            if (px < -24 || px > map.f_96543_ + 24 || pz < -24 || pz > map.f_96544_ + 24) continue;

            // Hover uses a square reaching 9 pixels either side of the marker, while clicks use an
            // 18-pixel circle in hitTest. When markers overlap, the last one in the list wins.
            if (Math.abs(mouseX - px) <= HOVER_RADIUS && Math.abs(mouseY - pz) <= HOVER_RADIUS) hovered = m;

            // Stale markers, remembered rather than seen now, get the faded colour.
            int dotColor = m.stale ? fade(dotColor(m.relation)) : dotColor(m.relation);
            if (m.capital)
            {
                // Capitals get a crown-topped star instead of a dot.
                for (int[] outline : ICON_OUTLINE) drawIcon(g, px + outline[0], pz + outline[1],
                        CAPITAL_ICON, ICON_SCALE, 0xFF000000);
                // The black copies drawn one pixel left, right, up and down form an outline, and
                // the coloured icon drawn last covers their centre.
                drawIcon(g, px, pz, CAPITAL_ICON, ICON_SCALE, dotColor);
            }
            else
            {
                // A dark ring keeps the dot visible on any terrain.
                g.m_280509_(px - 4, pz - 4, px + 4, pz + 4, m.stale ? 0xFF303030 : 0xFF000000);
                g.m_280509_(px - 3, pz - 3, px + 3, pz + 3, dotColor);
            }

            int labelColor = m.stale ? fade(textColor(m.relation)) : textColor(m.relation);
            // The recruit count sits 16 pixels above the marker; for stale markers the age label
            // goes 8 pixels below it.
            g.m_280137_(font, Integer.toString(m.recruitCount), px, pz - 16, labelColor);
            if (m.stale) g.m_280137_(font, ago(m.secondsSinceSeen), px, pz + 8, 0xFF888888);
        }

        // --- Battles, convoys, columns, scouts and field armies --------------
        Marker.BattleMarker hoveredBattle = null;
        for (Marker.BattleMarker b : VRClientCache.battles)
        {
            int px = (int) (offX + b.site().m_123341_() * scale);
            int pz = (int) (offZ + b.site().m_123343_() * scale);
            if (px < -24 || px > map.f_96543_ + 24 || pz < -24 || pz > map.f_96544_ + 24) continue;

            String[] icon = battleIcon(b.armour());
            for (int[] o : ICON_OUTLINE) drawIcon(g, px + o[0], pz + o[1], icon, 2, 0xFF000000);
            // Once either side is routed, the battle icon turns gold instead of red, and the tally
            // uses the matching colour.
            boolean decided = b.attackersRouted() || b.defendersRouted();
            drawIcon(g, px, pz, icon, 2, decided ? 0xFFFFDD55 : 0xFFFF6666);
            // The tally reads current attackers against defenders, for example "12 v 7".
            String tally = b.attackers() + " v " + b.defenders();
            g.m_280137_(font, tally, px, pz - 18, decided ? 0xFFDD55 : 0xFFAAAA);

            if (Math.abs(mouseX - px) <= HOVER_RADIUS && Math.abs(mouseY - pz) <= HOVER_RADIUS) hoveredBattle = b;
        }

        Marker.ConvoyMarker hoveredConvoy = null;
        for (Marker.ConvoyMarker c : VRClientCache.convoys)
        {
            int px = (int) (offX + c.at().m_123341_() * scale);
            int pz = (int) (offZ + c.at().m_123343_() * scale);
            if (px < -24 || px > map.f_96543_ + 24 || pz < -24 || pz > map.f_96544_ + 24) continue;

            // Air convoys use the airship icon; escorted convoys also get an ESCORT label above.
            String[] icon = c.air() ? AIRSHIP_ICON : CONVOY_ICON;
            for (int[] o : ICON_OUTLINE) drawIcon(g, px + o[0], pz + o[1], icon, 2, 0xFF000000);
            drawIcon(g, px, pz, icon, 2, convoyColor(c));
            if (c.escorted()) g.m_280137_(font, "ESCORT", px, pz - 18, 0x55FFFF);
            if (Math.abs(mouseX - px) <= HOVER_RADIUS && Math.abs(mouseY - pz) <= HOVER_RADIUS) hoveredConvoy = c;
        }

        // Columns, scouts and field armies share one layout: an outlined icon coloured by
        // relation, with the head count 20 pixels above.
        Marker.ColumnMarker hoveredColumn = null;
        for (Marker.ColumnMarker c : VRClientCache.columns)
        {
            int px = (int) (offX + c.at().m_123341_() * scale);
            int pz = (int) (offZ + c.at().m_123343_() * scale);
            if (px < -24 || px > map.f_96543_ + 24 || pz < -24 || pz > map.f_96544_ + 24) continue;

            for (int[] o : ICON_OUTLINE) drawIcon(g, px + o[0], pz + o[1], COLUMN_ICON, 2, 0xFF000000);
            drawIcon(g, px, pz, COLUMN_ICON, 2, dotColor(c.relation()));
            g.m_280137_(font, Integer.toString(c.men()), px, pz - 20, textColor(c.relation()));
            if (Math.abs(mouseX - px) <= HOVER_RADIUS && Math.abs(mouseY - pz) <= HOVER_RADIUS) hoveredColumn = c;
        }

        Marker.ScoutMarker hoveredScout = null;
        for (Marker.ScoutMarker s : VRClientCache.scouts)
        {
            int px = (int) (offX + s.at().m_123341_() * scale);
            int pz = (int) (offZ + s.at().m_123343_() * scale);
            if (px < -24 || px > map.f_96543_ + 24 || pz < -24 || pz > map.f_96544_ + 24) continue;

            for (int[] o : ICON_OUTLINE) drawIcon(g, px + o[0], pz + o[1], SCOUT_ICON, 2, 0xFF000000);
            drawIcon(g, px, pz, SCOUT_ICON, 2, dotColor(s.relation()));
            g.m_280137_(font, Integer.toString(s.men()), px, pz - 20, textColor(s.relation()));
            if (Math.abs(mouseX - px) <= HOVER_RADIUS && Math.abs(mouseY - pz) <= HOVER_RADIUS) hoveredScout = s;
        }

        // Armies are collected last, but their tooltip is checked first below. Only one tooltip
        // shows, in the order army, scout, column, convoy, battle, village.
        Marker.ArmyMarker hoveredArmy = null;
        for (Marker.ArmyMarker a : VRClientCache.armies)
        {
            int px = (int) (offX + a.at().m_123341_() * scale);
            int pz = (int) (offZ + a.at().m_123343_() * scale);
            if (px < -24 || px > map.f_96543_ + 24 || pz < -24 || pz > map.f_96544_ + 24) continue;

            for (int[] o : ICON_OUTLINE) drawIcon(g, px + o[0], pz + o[1], SWORD_ICON, 2, 0xFF000000);
            drawIcon(g, px, pz, SWORD_ICON, 2, dotColor(a.relation()));
            g.m_280137_(font, Integer.toString(a.men()), px, pz - 20, textColor(a.relation()));
            if (Math.abs(mouseX - px) <= HOVER_RADIUS && Math.abs(mouseY - pz) <= HOVER_RADIUS) hoveredArmy = a;
        }

        // A hovered icon's name and strength, without having to click it.
        if (hoveredArmy != null) g.m_280666_(font, describeArmy(hoveredArmy), mouseX, mouseY);
        else if (hoveredScout != null) g.m_280666_(font, describeScout(hoveredScout), mouseX, mouseY);
        else if (hoveredColumn != null) g.m_280666_(font, describeColumn(hoveredColumn), mouseX, mouseY);
        else if (hoveredConvoy != null) g.m_280666_(font, describeConvoy(hoveredConvoy), mouseX, mouseY);
        else if (hoveredBattle != null) g.m_280666_(font, describeBattle(hoveredBattle), mouseX, mouseY);
        else if (hovered != null) g.m_280666_(font, describe(hovered), mouseX, mouseY);

        // Markers and tooltips appear whether or not interactive mode is on; the hint bar and the
        // command panels below only appear in interactive mode.
        if (!interactiveMode) return;

        // --- Hint / status bar -----------------------------------------------
        String hint;
        int hintColor;
        // Each pick or amount step has its own hint text and colour; NONE and MENU fall to the
        // default line.
        switch (mode)
        {
            case PICK_ATTACK  -> { hint = "Click an enemy village to attack (Esc to cancel)"; hintColor = 0xFF5555; }
            case PICK_BUILD   -> { hint = "Click an empty spot to build a village (Esc to cancel)"; hintColor = 0x55FF55; }
            case PICK_MOVE_DEST -> { hint = "Click one of YOUR villages to send troops to (Esc to cancel)"; hintColor = 0x55AAFF; }
            case PICK_SCOUT   -> { hint = "Click WHERE to look - unexplored map is fine (Esc to cancel)"; hintColor = 0xAAAAAA; }
            case PICK_PREPARE_TARGET -> { hint = "Click the other village on the road this army will guard"; hintColor = 0xFFAA55; }
            case PICK_ARMY_DESTINATION -> { hint = "Click a friendly village to reinforce or an enemy village to attack"; hintColor = 0xFFAA55; }
            case MOVE_AMOUNT, ATTACK_AMOUNT, BUILD_AMOUNT, PREPARE_AMOUNT -> { hint = "Scroll to set amount, left-click to confirm (Esc to cancel)"; hintColor = 0x55AAFF; }
            default -> { hint = "Interactive mode: right-click your village to command it"; hintColor = 0xFFFFFF; }
        }
        // A live notice replaces the step hint in orange; once it has expired it is cleared here,
        // so no other code needs to time it out.
        if (notice != null && System.currentTimeMillis() < noticeUntil)
        {
            hint = notice; hintColor = 0xFFAA00;
        }
        else notice = null;
        // The hint is centred at half of the map's f_96543_ value, 6 pixels from the top.
        g.m_280137_(font, hint, map.f_96543_ / 2, 6, hintColor);

        // --- Command menu (opened by right-clicking your village) ------------
        if (mode == Mode.MENU)
        {
            renderMenu(g, font);
        }
        else if (mode == Mode.MOVE_AMOUNT || mode == Mode.ATTACK_AMOUNT || mode == Mode.BUILD_AMOUNT
                 || mode == Mode.PREPARE_AMOUNT)
        {
            // All four amount steps draw through renderAmount, which picks the panel layout by
            // mode.
            renderAmount(g, font);
        }
    }

    /**
     * Row order here must match the row switch in onMapClick: 0 Attack, 1 Build, 2 Move, 3
     * Teleport, 4 Scouts, 5 the army entry. Text sits 3 pixels below each row's top.
     */
    private static void renderMenu(GuiGraphics g, Font font)
    {
        g.m_280509_(menuX, menuY, menuX + MENU_W, menuY + MENU_H, 0xF0202020);
        drawBorder(g, menuX, menuY, MENU_W, MENU_H);
        g.m_280056_(font, "Attack",        menuX + 6, menuY + 3 + MENU_ROW_H * 0, 0xFF5555, false);
        g.m_280056_(font, "Build village", menuX + 6, menuY + 3 + MENU_ROW_H * 1, 0x55FF55, false);
        g.m_280056_(font, "Move troops",   menuX + 6, menuY + 3 + MENU_ROW_H * 2, 0x55AAFF, false);
        g.m_280056_(font, "Teleport",      menuX + 6, menuY + 3 + MENU_ROW_H * 3, 0xFFFF55, false);
        g.m_280056_(font, "Send scouts",   menuX + 6, menuY + 3 + MENU_ROW_H * 4, 0xAAAAAA, false);
        // The last row reads Reinforce army when the source already has a non-reinforcement army,
        // which is the same test the click handler uses to choose its branch.
        g.m_280056_(font, sourceHasArmy() ? "Reinforce army" : "Prepare army",
                     menuX + 6, menuY + 3 + MENU_ROW_H * 5, 0xFFAA55, false);
    }

    /**
     * Panels are 150 pixels wide. Their heights of one to three rows match the space the click
     * handler reserves when it clamps menuY, so the panel stays on screen.
     */
    private static void renderAmount(GuiGraphics g, Font font)
    {
        int w = 150;
        int h;
        if (mode == Mode.ATTACK_AMOUNT)
        {
            h = MENU_ROW_H * 3;
            g.m_280509_(menuX, menuY, menuX + w, menuY + h, 0xF0202020);
            drawBorder(g, menuX, menuY, w, h);
            // With a prepared army the panel shows that army's size. Otherwise it shows the
            // source's recruits minus the one who stays, never below 0; a village of 10 reads
            // "Your attackers: 9".
            int prepared = preparedArmySize();
            g.m_280056_(font, prepared > 0 ? "Prepared army: " + prepared
                                            : "Your attackers: " + Math.max(0, sourceRecruitCount() - 1),
                         menuX + 6, menuY + 3, 0xFF7777, false);
            g.m_280056_(font, "Enemy defenders: " + targetRecruitCount(), menuX + 6, menuY + 3 + MENU_ROW_H, 0xFFAAAA, false);
            g.m_280056_(font, "Send: " + amount + " / " + amountMax, menuX + 6, menuY + 3 + MENU_ROW_H * 2, 0xFFFF55, false);
        }
        else if (mode == Mode.BUILD_AMOUNT)
        {
            h = MENU_ROW_H;
            g.m_280509_(menuX, menuY, menuX + w, menuY + h, 0xF0202020);
            drawBorder(g, menuX, menuY, w, h);
            g.m_280056_(font, "Settlers: " + amount + " / " + amountMax, menuX + 6, menuY + 3, 0x55FF55, false);
        }
        else if (mode == Mode.PREPARE_AMOUNT)
        {
            h = MENU_ROW_H * 2;
            g.m_280509_(menuX, menuY, menuX + w, menuY + h, 0xF0202020);
            drawBorder(g, menuX, menuY, w, h);
            // amountMax here is the overview's armySendable for the source, shown above the
            // adjustable amount.
            g.m_280056_(font, "Actually sendable: " + amountMax, menuX + 6, menuY + 3, 0xFFAA55, false);
            g.m_280056_(font, "Prepare: " + amount + " / " + amountMax, menuX + 6, menuY + 3 + MENU_ROW_H, 0xFFFF55, false);
        }
        else
        {
            h = MENU_ROW_H;
            g.m_280509_(menuX, menuY, menuX + w, menuY + h, 0xF0202020);
            drawBorder(g, menuX, menuY, w, h);
            g.m_280056_(font, "Send: " + amount + " / " + amountMax, menuX + 6, menuY + 3, 0x55AAFF, false);
        }
    }

    // Pixel-art icons: each '#' is drawn as a filled square of ICON_SCALE
    // pixels, centred on the marker's position.
    /** Capital: a crown-topped star. */
    private static final String[] CAPITAL_ICON = {
        "    #    ",
        "    #    ",
        "   ###   ",
        "#########",
        " ####### ",
        "  #####  ",
        "  ## ##  ",
        " ##   ## ",
        "##     ##"
    };

    /**
     * Battle without armour; battleIcon chooses between this and TANK_ICON.
     */
    private static final String[] BATTLE_ICON = {
        "   # #   #     ",
        "    # # # #    ",
        "       ##      ",
        "      ###      ",
        "   #           ",
        "   #   ###     ",
        "   #   ####    ",
        " ###   #####   ",
        " # #    #### # ",
        " ###     ####  ",
        "   #       ##  ",
        "   #      #  # ",
        "   #           ",
        "               ",
        "               "
    };

    /** Field army: a sword, point up. */
    private static final String[] SWORD_ICON = {
        "      #      ",
        "     ###     ",
        "     ###     ",
        "     ###     ",
        "     ###     ",
        "     ###     ",
        "     ###     ",
        "     ###     ",
        "   # ### #   ",
        "    #####    ",
        "      #      ",
        "      #      ",
        "      #      "
    };

    /** Battle with armour on the field: a tank. */
    private static final String[] TANK_ICON = {
        "      #####  ",
        "###########  ",
        "     ########",
        "   ##########",
        "  ###########",
        " ############",
        "### ## ## ###",
        " ########### "
    };

    /** Supply convoy. */
    private static final String[] CONVOY_ICON = {
        " ######## ",
        "##########",
        "##########",
        "####  ####",
        "##########",
        "##########",
        "####  ####",
        "##########",
        "##########",
        " ######## "
    };

    /** Air convoy: an airship. */
    private static final String[] AIRSHIP_ICON = {
        "         ##   ",
        "   #########  ",
        " ############ ",
        "##############",
        " ############ ",
        "   #########  ",
        "         ##   ",
        "     #  #     ",
        "    ######    ",
        "    ######    "
    };

    /** Troop column: a marching figure. */
    private static final String[] COLUMN_ICON = {
        "   ####   ",
        "  ######  ",
        "  ######  ",
        "   ####   ",
        "    ##    ",
        " ######## ",
        "##########",
        "##  ##  ##",
        "##  ##  ##",
        "    ##    ",
        "   #  #   ",
        "  ##  ##  ",
        "  ##  ##  ",
        " ###  ### "
    };

    /** Scouting party: a magnifying glass. */
    private static final String[] SCOUT_ICON = {
        "  ####    ",
        " ##  ##   ",
        "##    ##  ",
        "##    ##  ",
        " ##  ##   ",
        "  ####    ",
        "     ##   ",
        "      ##  ",
        "       ## "
    };

    /**
     * Scale used for capital icons; the other marker icons pass 2 directly.
     */
    private static final int ICON_SCALE = 2;
    /**
     * Offsets for the four black copies drawn behind an icon to outline it.
     */
    private static final int[][] ICON_OUTLINE = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
    /**
     * Half-size in pixels of the square hover area around each marker.
     */
    private static final int HOVER_RADIUS = 9;

    /** Draws a pixel-art mask centred on (cx, cz). */
    private static void drawIcon(GuiGraphics g, int cx, int cz, String[] mask, int scale, int color)
    {
        // A fully transparent ARGB colour is invisible. Treat colours supplied
        // without alpha as opaque so every exposed drawer uses one convention.
        int pixelColor = (color & 0xFF000000) == 0 ? color | 0xFF000000 : color;
        // Width comes from the longest row, so shorter rows behave as if padded with spaces on the
        // right.
        int rows = mask.length;
        int cols = 0;
        for (String r : mask) cols = Math.max(cols, r.length());
        // The top-left corner moves back by half the icon's size. The 9x9 capital icon at scale 2
        // spans 18 pixels, so it starts 9 pixels left of and above the centre.
        int x0 = cx - cols * scale / 2;
        int y0 = cz - rows * scale / 2;
        for (int row = 0; row < rows; row++)
        {
            int len = mask[row].length();
            for (int col = 0; col < cols; col++)
            {
                // Only '#' cells are filled; every other character, and any cell past a short
                // row's end, stays empty.
                if (col < len && mask[row].charAt(col) == '#')
                {
                    int x = x0 + col * scale;
                    int y = y0 + row * scale;
                    g.m_280509_(x, y, x + scale, y + scale, pixelColor);
                }
            }
        }
    }

    /**
     * Draws a 1-pixel white frame along the inner edges of the w by h box at (x, y).
     */
    private static void drawBorder(GuiGraphics g, int x, int y, int w, int h)
    {
        g.m_280509_(x, y, x + w, y + 1, 0xFFFFFFFF);
        g.m_280509_(x, y + h - 1, x + w, y + h, 0xFFFFFFFF);
        g.m_280509_(x, y, x + 1, y + h, 0xFFFFFFFF);
        g.m_280509_(x + w - 1, y, x + w, y + h, 0xFFFFFFFF);
    }

    // =========================================================================
    // Map clicks
    // =========================================================================

    @SubscribeEvent
    public static void onMapClick(ScreenEvent.MouseButtonPressed.Pre event)
    {
        // Runs before the map handles the press. Cancelling the event keeps the map from also
        // acting on clicks this class consumed.
        if (!(event.getScreen() instanceof WorldMapScreen map)) return;
        double mx = event.getMouseX();
        double my = event.getMouseY();
        int button = event.getButton();

        // Outside interactive mode, only a right-click on one of the player's own field armies is
        // taken; every other click is left to the map.
        if (!interactiveMode)
        {
            if (button == 1)
            {
                Marker.ArmyMarker army = hitTestArmy(map, mx, my);
                // In this class relation 0 is the player's own side; armies in the reinforcement
                // state are not redirected this way.
                if (army != null && army.relation() == 0 && !"reinforcement".equals(army.state()))
                {
                    beginRegularArmyCommand(army.origin());
                    event.setCanceled(true);
                }
            }
            return;
        }

        // In the menu any button counts: a click inside picks a row, and a click outside closes
        // the menu. The event is consumed either way.
        if (mode == Mode.MENU)
        {
            // A click inside the menu picks a row; anywhere else closes it.
            if (mx >= menuX && mx < menuX + MENU_W && my >= menuY && my < menuY + MENU_H)
            {
                // The row index comes from the vertical offset: a click 30 pixels below menuY
                // gives 30 / 14 = 2, which is Move troops.
                int row = (int) ((my - menuY) / (double) MENU_ROW_H);
                switch (row)
                {
                    case 0 -> mode = Mode.PICK_ATTACK;
                    case 1 -> mode = Mode.PICK_BUILD;
                    case 2 -> mode = Mode.PICK_MOVE_DEST;
                    case 4 -> mode = Mode.PICK_SCOUT;
                    case 5 -> {
                        // An existing army is reinforced in place; otherwise
                        // the player picks the road for a new one.
                        int sendable = sourceArmySendable();
                        // A village with nothing sendable ends the command with a notice instead
                        // of opening a pick step or panel.
                        if (sendable <= 0)
                        {
                            notice("This village has no recruits available for a field army.");
                            reset();
                        }
                        else if (sourceHasArmy())
                        {
                            // Reinforcing skips the road pick: the target is the source village
                            // itself, and the amount starts at half the sendable count, so 5
                            // sendable starts at 2.
                            pendingPrepareTarget = pendingAttacker;
                            amountMax = sendable;
                            amount = Math.min(amountMax, Math.max(1, amountMax / 2));
                            // The panel opens at the cursor but is clamped to stay 2 pixels inside
                            // the f_96543_ and f_96544_ bounds, allowing for its 150-pixel width
                            // and two-row height.
                            menuX = Math.max(2, Math.min((int) mx, map.f_96543_ - 150 - 2));
                            menuY = Math.max(2, Math.min((int) my, map.f_96544_ - MENU_ROW_H * 2 - 2));
                            mode = Mode.PREPARE_AMOUNT;
                        }
                        else mode = Mode.PICK_PREPARE_TARGET;
                    }
                    // Row 3 lands here, since rows 0 to 5 are the only ones a click inside the
                    // menu can produce. The teleport is sent only when a source is known, and the
                    // command resets afterwards.
                    default -> {
                        // Row 3: teleport to the village.
                        if (pendingAttacker != null)
                            VRNetwork.CHANNEL.sendToServer(new C2SCommandTeleport(pendingAttacker));
                        reset();
                    }
                }
            }
            else reset();
            event.setCanceled(true);
            return;
        }

        if (mode == Mode.PICK_PREPARE_TARGET)
        {
            // In every pick and amount step a right-click cancels the whole command, which also
            // ends one-shot interactive mode.
            if (button == 1) { reset(); event.setCanceled(true); return; }
            if (button == 0)
            {
                Marker hit = hitTest(map, mx, my);
                if (hit == null) notice("Click another village marker to choose the army's road.");
                else if (pendingAttacker != null && !hit.center.equals(pendingAttacker))
                {
                    pendingPrepareTarget = hit.center;
                    // The slider bound comes straight from the overview's sendable count for the
                    // source, and the default is half of it, so 8 sendable starts at 4.
                    amountMax = sourceArmySendable();
                    amount = Math.min(amountMax, Math.max(1, amountMax / 2));
                    menuX = Math.max(2, Math.min((int) mx, map.f_96543_ - 150 - 2));
                    menuY = Math.max(2, Math.min((int) my, map.f_96544_ - MENU_ROW_H * 2 - 2));
                    mode = Mode.PREPARE_AMOUNT;
                }
                else notice("Choose a different village from the army's home.");
            }
            event.setCanceled(true);
            return;
        }

        if (mode == Mode.PICK_ARMY_DESTINATION)
        {
            if (button == 1) { reset(); event.setCanceled(true); return; }
            if (button == 0)
            {
                Marker hit = hitTest(map, mx, my);
                if (hit == null) notice("Click a village marker to give the army its destination.");
                else if (pendingArmyOrigin != null)
                {
                    // The order goes out directly from the pick step. Any village marker is
                    // accepted, and the packet carries the army's origin and the clicked village's
                    // centre.
                    VRNetwork.CHANNEL.sendToServer(new C2SCommandArmyDestination(pendingArmyOrigin, hit.center));
                    reset();
                }
            }
            event.setCanceled(true);
            return;
        }

        if (mode == Mode.PREPARE_AMOUNT)
        {
            if (button == 1) { reset(); event.setCanceled(true); return; }
            if (button == 0)
            {
                // The packet is sent only when both villages are known and amount is positive; the
                // mode resets in every case.
                if (pendingAttacker != null && pendingPrepareTarget != null && amount > 0)
                    VRNetwork.CHANNEL.sendToServer(new C2SCommandPrepareArmy(
                        pendingAttacker, pendingPrepareTarget, amount));
                reset();
            }
            event.setCanceled(true);
            return;
        }

        if (mode == Mode.PICK_ATTACK)
        {
            if (button == 1) { reset(); event.setCanceled(true); return; }
            if (button == 0)
            {
                // Each rejection keeps the step open with a notice, so the player can click again
                // without reopening the menu.
                Marker hit = hitTest(map, mx, my);
                if (hit == null)
                    notice("No village there - click ON the village marker (its dot or star).");
                else if (hit.relation == 0)
                    notice("That is your own village. Click a village of ANOTHER faction.");
                else if (pendingAttacker == null)
                    notice("No village is commanding this attack - right-click yours first.");
                else
                {
                    pendingAttackTarget = hit.center;
                    // A prepared army attacks with its full size.
                    int prepared = preparedArmySize();
                    // Example: with no prepared army and 10 recruits at the source, avail is 9,
                    // amountMax 9 and the default 4. A source with one recruit gives avail 0, yet
                    // amountMax and amount are still 1. A prepared army of 12 sets both to 12.
                    int avail = prepared > 0 ? prepared : Math.max(0, sourceRecruitCount() - 1);
                    amountMax = Math.max(1, avail);
                    amount = prepared > 0 ? prepared : Math.min(amountMax, Math.max(1, amountMax / 2));
                    menuX = Math.max(2, Math.min((int) mx, map.f_96543_ - 150 - 2));
                    // The attack panel is three rows tall, so the clamp reserves MENU_ROW_H * 3.
                    menuY = Math.max(2, Math.min((int) my, map.f_96544_ - MENU_ROW_H * 3 - 2));
                    mode = Mode.ATTACK_AMOUNT;
                }
            }
            event.setCanceled(true);
            return;
        }

        // Confirm step: a left-click sends the attack with the current amount if the source,
        // target and amount are all set.
        if (mode == Mode.ATTACK_AMOUNT)
        {
            if (button == 1) { reset(); event.setCanceled(true); return; }
            if (button == 0)
            {
                if (pendingAttacker != null && pendingAttackTarget != null && amount > 0)
                    VRNetwork.CHANNEL.sendToServer(new C2SCommandAttack(
                        pendingAttacker, pendingAttackTarget, amount));
                reset();
            }
            event.setCanceled(true);
            return;
        }

        if (mode == Mode.PICK_BUILD)
        {
            if (button == 1) { reset(); event.setCanceled(true); return; }
            if (button == 0)
            {
                // Only empty land counts; a click on an existing village marker is ignored.
                Marker hit = hitTest(map, mx, my);
                // The spot is accepted only when no village marker lies within the 18-pixel hit
                // radius; otherwise the click is consumed and nothing changes.
                if (hit == null)
                {
                    // Derive a rough world XZ from screen coords.
                    double scale = MapAccess.scale();
                    double offX = MapAccess.offsetX(map);
                    double offZ = MapAccess.offsetZ(map);
                    // Reverses the marker projection: world = (screen - offset) / scale, floored,
                    // so negative results round toward negative infinity. With offX 100 and scale
                    // 0.5, a click at x 300 gives world X 400.
                    int wx = (int) Math.floor((mx - offX) / scale);
                    int wz = (int) Math.floor((my - offZ) / scale);
                    // Y is fixed at 0; only X and Z come from the map.
                    pendingBuildSpot = new BlockPos(wx, 0, wz);
                    // At most the largest own village's recruits minus one; default four.
                    amountMax = Math.max(1, maxOwnVillageRecruits());
                    // Defaults to four settlers, or fewer when the cap is lower. A largest own
                    // village of 10 gives amountMax 9 and amount 4; one of 3 gives amountMax 2 and
                    // amount 2.
                    amount = Math.min(amountMax, Math.max(1, Math.min(4, amountMax)));
                    menuX = Math.max(2, Math.min((int) mx, map.f_96543_ - 150 - 2));
                    menuY = Math.max(2, Math.min((int) my, map.f_96544_ - MENU_ROW_H - 2));
                    mode = Mode.BUILD_AMOUNT;
                }
            }
            event.setCanceled(true);
            return;
        }

        if (mode == Mode.BUILD_AMOUNT)
        {
            if (button == 1) { reset(); event.setCanceled(true); return; }
            if (button == 0)
            {
                // Build sends only the spot and the amount; the source village is not part of this
                // packet.
                if (pendingBuildSpot != null && amount > 0)
                    VRNetwork.CHANNEL.sendToServer(new C2SCommandBuild(pendingBuildSpot, amount));
                reset();
            }
            event.setCanceled(true);
            return;
        }

        if (mode == Mode.PICK_SCOUT)
        {
            if (button == 1) { reset(); event.setCanceled(true); return; }
            if (button == 0)
            {
                if (pendingAttacker == null)
                    notice("No village is sending them - right-click yours first.");
                else
                {
                    // Scouts go where the cursor is, not to a marker; unexplored
                    // map is fine.
                    double scale = MapAccess.scale();
                    double offX = MapAccess.offsetX(map);
                    double offZ = MapAccess.offsetZ(map);
                    // Same screen-to-world conversion as for building, but with no hit test: any
                    // point becomes the destination, explored or not.
                    int wx = (int) Math.floor((mx - offX) / scale);
                    int wz = (int) Math.floor((my - offZ) / scale);
                    VRNetwork.CHANNEL.sendToServer(new C2SCommandScout(pendingAttacker, new BlockPos(wx, 0, wz)));
                    reset();
                }
            }
            event.setCanceled(true);
            return;
        }

        if (mode == Mode.PICK_MOVE_DEST)
        {
            if (button == 1) { reset(); event.setCanceled(true); return; }
            if (button == 0)
            {
                Marker hit = hitTest(map, mx, my);
                if (hit == null)
                    notice("No village there - click ON one of your village markers.");
                else if (hit.relation != 0)
                    notice("Troops can only be sent to YOUR own villages.");
                else if (pendingAttacker != null && hit.center.equals(pendingAttacker))
                    notice("That is the village they are leaving. Pick a different one.");
                else if (pendingAttacker != null)
                {
                    pendingMoveDest = hit.center;
                    // Default: half of what can leave (one stays behind).
                    amountMax = Math.max(1, sourceRecruitCount() - 1);
                    amount = Math.min(amountMax, Math.max(1, amountMax / 2));
                    menuX = Math.max(2, Math.min((int) mx, map.f_96543_ - 150 - 2));
                    menuY = Math.max(2, Math.min((int) my, map.f_96544_ - MENU_ROW_H - 2));
                    mode = Mode.MOVE_AMOUNT;
                }
            }
            event.setCanceled(true);
            return;
        }

        if (mode == Mode.MOVE_AMOUNT)
        {
            if (button == 1) { reset(); event.setCanceled(true); return; }
            if (button == 0)
            {
                if (pendingAttacker != null && pendingMoveDest != null && amount > 0)
                    VRNetwork.CHANNEL.sendToServer(new C2SCommandMoveTroops(
                        pendingAttacker, pendingMoveDest, amount));
                reset();
            }
            event.setCanceled(true);
            return;
        }

        // Mode.NONE — right-click on your village opens the command menu.
        if (mode == Mode.NONE && button == 1)
        {
            // In the idle step every right-click is consumed, even when nothing is hit.
            event.setCanceled(true);

            // An own field army is commanded by right-clicking its marker.
            Marker.ArmyMarker army = hitTestArmy(map, mx, my);
            // An own field army takes priority over a village marker under the same cursor. This
            // path does not set regularMapOneShot, so interactive mode stays on after the order.
            if (army != null && army.relation() == 0 && !"reinforcement".equals(army.state()))
            {
                pendingArmyOrigin = army.origin();
                mode = Mode.PICK_ARMY_DESTINATION;
                return;
            }

            Marker hit = hitTest(map, mx, my);
            if (hit == null)
                notice("No village there - right-click ON one of YOUR village markers.");
            else if (hit.relation != 0)
                notice("That village is not yours - you can only command your own.");
            else
            {
                pendingAttacker = hit.center;
                // The menu opens at the cursor, clamped so its 92 by 84 pixel box stays 2 pixels
                // inside the bounds.
                menuX = Math.max(2, Math.min((int) mx, map.f_96543_ - MENU_W - 2));
                menuY = Math.max(2, Math.min((int) my, map.f_96544_ - MENU_H - 2));
                mode = Mode.MENU;
            }
        }
    }

    @SubscribeEvent
    public static void onKey(ScreenEvent.KeyPressed.Pre event)
    {
        if (!(event.getScreen() instanceof WorldMapScreen)) return;

        // Escape aborts the in-progress command step.
        if (event.getKeyCode() != 256) return; // GLFW_KEY_ESCAPE
        // Esc is consumed only while a command step is active. In NONE, or outside interactive
        // mode, it goes on to the screen as usual.
        if (interactiveMode && mode != Mode.NONE)
        {
            reset();

            // Esc ends only the command step; the map stays open.
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onScroll(ScreenEvent.MouseScrolled.Pre event)
    {
        // Only the four amount steps react to scrolling; every other scroll passes through to the
        // map.
        if (!interactiveMode) return;
        if (mode != Mode.MOVE_AMOUNT && mode != Mode.ATTACK_AMOUNT && mode != Mode.BUILD_AMOUNT
            && mode != Mode.PREPARE_AMOUNT) return;
        if (!(event.getScreen() instanceof WorldMapScreen)) return;

        // A prepared army's size is fixed; swallow the scroll without changing it.
        if (mode == Mode.ATTACK_AMOUNT && preparedArmySize() > 0)
        {
            event.setCanceled(true);
            return;
        }
        // Each scroll event moves the amount by exactly one, whatever the size of the delta,
        // clamped to 1..amountMax. A zero delta changes nothing but is still consumed.
        double delta = event.getScrollDelta();
        if (delta > 0) amount = Math.min(amountMax, amount + 1);
        else if (delta < 0) amount = Math.max(1, amount - 1);
        event.setCanceled(true);
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    /** Recruits reported at the source village in the current overview. */
    private static int sourceRecruitCount()
    {
        return recruitCountAt(pendingAttacker);
    }

    /** Recruits the overview reports as sendable for a field army from the source village. */
    private static int sourceArmySendable()
    {
        // Returns armySendable from the first cached marker at the source's centre, or 0 when the
        // source is unset or not in the cache.
        if (pendingAttacker == null) return 0;
        for (Marker marker : VRClientCache.markers)
            if (pendingAttacker.equals(marker.center)) return marker.armySendable;
        return 0;
    }

    /** Size of this village's prepared army, if it has one. */
    private static int preparedArmySize()
    {
        // Looks for an army from the source village whose state is "prepared" and returns its head
        // count; an army in any other state counts as no prepared army.
        if (pendingAttacker == null) return 0;
        for (Marker.ArmyMarker army : VRClientCache.armies)
            if (pendingAttacker.equals(army.origin()) && "prepared".equals(army.state()))
                return army.men();
        return 0;
    }

    /**
     * True when any army originating at the source is in a state other than reinforcement. This
     * decides the menu label and whether the army entry reinforces or asks for a road.
     */
    private static boolean sourceHasArmy()
    {
        if (pendingAttacker == null) return false;
        for (Marker.ArmyMarker army : VRClientCache.armies)
            if (pendingAttacker.equals(army.origin()) && !"reinforcement".equals(army.state()))
                return true;
        return false;
    }

    /** Recruits reported at the attack target in the current overview. */
    private static int targetRecruitCount()
    {
        return recruitCountAt(pendingAttackTarget);
    }

    /** Recruits reported at a given village in the current overview. */
    private static int recruitCountAt(BlockPos center)
    {
        // Returns the first matching marker's count, or 0 when the position is null or absent from
        // the cache, so the panels show 0 instead of failing.
        if (center == null) return 0;
        for (Marker m : VRClientCache.markers)
            if (center.equals(m.center)) return m.recruitCount;
        return 0;
    }

    /** Largest own village's recruits minus one (one stays), at least one. */
    private static int maxOwnVillageRecruits()
    {
        // Only markers with relation 0 are considered. With no own village, max stays 0 and the
        // result is max(1, -1) = 1.
        int max = 0;
        for (Marker m : VRClientCache.markers)
            if (m.relation == 0 && m.recruitCount > max) max = m.recruitCount;
        return Math.max(1, max - 1);
    }

    /** Nearest village marker within 18 screen pixels, or null. */
    private static Marker hitTest(WorldMapScreen map, double mx, double my)
    {
        // Uses the same projection as rendering but without truncating to int, so the distance is
        // measured from the exact marker position.
        double scale = MapAccess.scale();
        double offX = MapAccess.offsetX(map);
        double offZ = MapAccess.offsetZ(map);
        Marker best = null;
        // Starting bestD at 324, which is 18 squared, limits hits to 18 pixels. A marker 10 pixels
        // right and 10 down has d = 200 and qualifies.
        double bestD = HIT_RADIUS_SQ;
        for (Marker m : VRClientCache.markers)
        {
            double px = offX + m.center.m_123341_() * scale;
            double pz = offZ + m.center.m_123343_() * scale;
            double dx = px - mx, dz = pz - my;
            double d = dx * dx + dz * dz;
            // Because the test is <=, of two markers at the same distance the later one in the
            // cache wins.
            if (d <= bestD) { bestD = d; best = m; }
        }
        return best;
    }

    /**
     * Same nearest-within-18-pixels search as hitTest, run over army positions instead of village
     * centres.
     */
    private static Marker.ArmyMarker hitTestArmy(WorldMapScreen map, double mx, double my)
    {
        double scale = MapAccess.scale();
        double offX = MapAccess.offsetX(map);
        double offZ = MapAccess.offsetZ(map);
        Marker.ArmyMarker best = null;
        double bestD = HIT_RADIUS_SQ;
        for (Marker.ArmyMarker army : VRClientCache.armies)
        {
            double px = offX + army.at().m_123341_() * scale;
            double pz = offZ + army.at().m_123343_() * scale;
            double dx = px - mx, dz = pz - my;
            double d = dx * dx + dz * dz;
            if (d <= bestD) { bestD = d; best = army; }
        }
        return best;
    }

    /**
     * ARGB dot colours by relation: 0 green, 1 red, 3 blue, any other value light grey. These
     * opaque values are also what fade() receives.
     */
    private static int dotColor(byte relation)
    {
        return switch (relation)
        {
            case 0 -> 0xFF55FF55; // mine
            case 1 -> 0xFFFF5555; // enemy
            case 3 -> 0xFF5599FF;
            default -> 0xFFBBBBBB;
        };
    }

    /**
     * Same palette as dotColor without alpha bits, used for text labels.
     */
    private static int textColor(byte relation)
    {
        return switch (relation)
        {
            case 0 -> 0x55FF55;
            case 1 -> 0xFF5555;
            case 3 -> 0x5599FF;
            default -> 0xFFFFFF;
        };
    }

    /** Tank when armour is on the field, the plain battle icon otherwise. */
    private static String[] battleIcon(boolean armour)
    {
        return armour ? TANK_ICON : BATTLE_ICON;
    }

    /** Escorted reads as a protected asset; otherwise ordinary diplomacy shows ownership. */
    private static int convoyColor(Marker.ConvoyMarker c)
    {
        // An escort overrides the relation colour. Relations 0, 1 and 3 reuse the dot palette, and
        // any other value gets tan instead of dotColor's grey.
        if (c.escorted()) return 0xFF55FFFF;
        byte rel = c.relation();
        if (rel == 0 || rel == 3 || rel == 1) return dotColor(rel);
        return 0xFFE0B050;
    }

    /**
     * Tooltip lines for a troop column: a title, a head count with singular or plural, whose men
     * they are, and the progress.
     */
    private static List<Component> describeColumn(Marker.ColumnMarker c)
    {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237113_("Troop column").m_130940_(ChatFormatting.GOLD));
        lines.add(Component.m_237113_(c.men() + (c.men() == 1 ? " man" : " men") + " on the march")
            .m_130940_(ChatFormatting.WHITE));
        String from = factionName(c.ownerFactionId());
        // The lending line needs the loan flag and a non-empty host id; otherwise the column is
        // described as moving its own garrison.
        if (c.loan() && c.hostFactionId() != null && !c.hostFactionId().isEmpty())
            lines.add(Component.m_237113_(from + " - lending men to " + factionName(c.hostFactionId()))
                .m_130940_(ChatFormatting.GRAY));
        else lines.add(Component.m_237113_(from + " - moving its own garrison")
            .m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237113_(c.progress() + "% of the way").m_130940_(ChatFormatting.GRAY));
        return lines;
    }

    private static List<Component> describeScout(Marker.ScoutMarker s)
    {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237113_("Scouting party").m_130940_(ChatFormatting.GOLD));
        // While the party is returning, neither line names a target; otherwise both lines name the
        // target faction.
        lines.add(Component.m_237113_(s.men() + (s.men() == 1 ? " recruit" : " recruits")
            + (s.returning() ? " returning home" : " looking for " + factionName(s.targetFactionId())))
            .m_130940_(ChatFormatting.WHITE));
        lines.add(Component.m_237113_(factionName(s.ownerFactionId()) + " - "
            + s.progress() + (s.returning() ? "% of the way home" : "% of the way to "
            + factionName(s.targetFactionId()))).m_130940_(ChatFormatting.GRAY));
        // Red when the provisions do not exceed the party's size.
        lines.add(Component.m_237113_("Carried provisions: " + s.provisions())
            .m_130940_(s.provisions() <= s.men() ? ChatFormatting.RED : ChatFormatting.GRAY));
        return lines;
    }

    /**
     * After the header, the lines depend on the state string: prepared, staging and any other
     * state each get their own wording, and those lines appear only when a target faction id is
     * set.
     */
    private static List<Component> describeArmy(Marker.ArmyMarker a)
    {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237113_("Field army").m_130940_(ChatFormatting.GOLD));
        lines.add(Component.m_237113_(a.men() + (a.men() == 1 ? " recruit" : " recruits")
            + " - " + a.state()).m_130940_(ChatFormatting.WHITE));
        // Incoming reinforcements get their own aqua line only when the count is positive.
        if (a.reinforcements() > 0)
            lines.add(Component.m_237113_(a.reinforcements() + " more recruits are incoming")
                .m_130940_(ChatFormatting.AQUA));
        if (a.targetFactionId() != null && !a.targetFactionId().isEmpty())
        {
            if ("prepared".equals(a.state()))
            {
                lines.add(Component.m_237113_("Prepared on the road toward "
                    + factionName(a.targetFactionId())).m_130940_(ChatFormatting.GRAY));
                // The right-click instruction is shown only for the player's own armies, matching
                // the relation check in onMapClick.
                if (a.relation() == 0)
                    lines.add(Component.m_237113_("Right-click army, then choose a village")
                        .m_130940_(ChatFormatting.YELLOW));
                else lines.add(Component.m_237113_("Holding position")
                    .m_130940_(ChatFormatting.GRAY));
            }
            else if ("staging".equals(a.state()))
            {
                lines.add(Component.m_237113_("Preparing on the road toward "
                    + factionName(a.targetFactionId())).m_130940_(ChatFormatting.GRAY));
                lines.add(Component.m_237113_(a.progress() + "% of the way to its position")
                    .m_130940_(ChatFormatting.GRAY));
            }
            else
            {
                lines.add(Component.m_237113_("Target: " + factionName(a.targetFactionId()))
                    .m_130940_(ChatFormatting.GRAY));
                lines.add(Component.m_237113_(a.progress() + "% of this march")
                    .m_130940_(ChatFormatting.GRAY));
            }
        }
        // Provisions turn red at or below the head count: 20 men carrying 20 shows red, while 21
        // shows grey. Scouts use the same rule.
        lines.add(Component.m_237113_("Carried provisions: " + a.provisions())
            .m_130940_(a.provisions() <= a.men() ? ChatFormatting.RED : ChatFormatting.GRAY));
        return lines;
    }

    private static List<Component> describeConvoy(Marker.ConvoyMarker c)
    {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237113_(c.air() ? "Air convoy" : "Supply convoy")
            .m_130940_(ChatFormatting.GOLD));
        lines.add(Component.m_237113_("Carrying: ").m_130940_(ChatFormatting.WHITE)
            .m_7220_(Component.m_237113_(c.cargo()).m_130940_(ChatFormatting.YELLOW)));

        String from = factionName(c.ownerFactionId());
        // When the owner and destination faction ids are equal, the convoy is resupplying its own
        // village; otherwise the destination faction is named.
        lines.add(c.ownerFactionId().equals(c.destFactionId())
            ? Component.m_237113_(from + " - resupplying its own village").m_130940_(ChatFormatting.GRAY)
            : Component.m_237113_(from + " - supplying " + factionName(c.destFactionId()))
                .m_130940_(ChatFormatting.GRAY));

        lines.add(Component.m_237113_(c.progress() + "% of the way, " + c.guards()
            + (c.guards() == 1 ? " guard" : " guards")).m_130940_(ChatFormatting.GRAY));

        // Fuel is coloured by how low it is; a negative value means none is reported.
        if (c.air() && c.fuelPct() >= 0)
        {
            // Fuel thresholds: 20% or less is red and adds the service-station note, 21 to 45% is
            // yellow, and anything above is green, so 30 shows yellow.
            ChatFormatting tone = c.fuelPct() <= 20 ? ChatFormatting.RED
                : c.fuelPct() <= 45 ? ChatFormatting.YELLOW : ChatFormatting.GREEN;
            lines.add(Component.m_237113_("Fuel: " + c.fuelPct() + "%"
                + (c.fuelPct() <= 20 ? " - looking for a service station" : "")).m_130940_(tone));
        }

        // Escorted convoys get the /vrconvoy hint; otherwise only relation 1 gets the war line.
        if (c.escorted())
            lines.add(Component.m_237113_("You are escorting this one - /vrconvoy to catch up.")
                .m_130940_(ChatFormatting.AQUA));
        else if (c.relation() == 1)
            lines.add(Component.m_237113_("At war with you. Whoever takes it, keeps it.")
                .m_130940_(ChatFormatting.RED));

        lines.add(Component.m_237113_("-> " + c.destination().m_123341_() + ", " + c.destination().m_123343_())
            .m_130940_(ChatFormatting.DARK_GRAY));
        return lines;
    }

    private static List<Component> describeBattle(Marker.BattleMarker b)
    {
        List<Component> lines = new ArrayList<>();
        // Siege takes precedence over battlefield in both the heading and the footer; with neither
        // flag set it is a skirmish.
        lines.add(Component.m_237113_(b.siege() ? "Siege" : b.battlefield() ? "Battlefield" : "Skirmish")
            .m_130940_(ChatFormatting.RED));

        if (b.armour())
        {
            lines.add(Component.m_237113_("Armour on the field")
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
            lines.add(Component.m_237113_(
                "Arrows cannot hurt a tank, and neither can muskets without Armor Piercing.")
                .m_130940_(ChatFormatting.GRAY));
        }

        // Survivors out of the starting strength, per side.
        lines.add(side(factionName(b.attackerFactionId()), b.attackers(), b.attackersStart(),
            b.attackersRouted()));
        lines.add(side(factionName(b.defenderFactionId()), b.defenders(), b.defendersStart(),
            b.defendersRouted()));

        // The note is added once if either side is routed, not once per side.
        if (b.attackersRouted() || b.defendersRouted())
            lines.add(Component.m_237113_("The last few are glowing \u2014 go and finish it.")
                .m_130940_(ChatFormatting.YELLOW));

        lines.add(Component.m_237113_(b.siege() ? "The village changes hands if the attackers win."
            : b.battlefield() ? "Winner takes the siege \u2014 reinforced."
            : "Whoever falls here will not be on the wall.")
            .m_130940_(ChatFormatting.DARK_GRAY));
        lines.add(Component.m_237113_(b.site().m_123341_() + ", " + b.site().m_123343_())
            .m_130940_(ChatFormatting.DARK_GRAY));
        return lines;
    }

    /**
     * One side's line: the name in white, then survivors of the starting count, red when routed,
     * for example "Name: 4 of 10".
     */
    private static MutableComponent side(String name, int alive, int start, boolean routed)
    {
        return Component.m_237113_(name + ": ").m_130940_(ChatFormatting.WHITE)
            .m_7220_(Component.m_237113_(alive + " of " + start)
                .m_130940_(routed ? ChatFormatting.RED : ChatFormatting.GRAY));
    }

    /**
     * Village tooltip: the faction name coloured by relation, a Capital line when set, the
     * coordinates, then either the last-seen count and age for stale markers or the current count.
     */
    private static List<Component> describe(Marker m)
    {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237113_(factionName(m.factionId))
            .m_130948_(Style.f_131099_.m_178520_(textColor(m.relation))));
        if (m.capital) lines.add(Component.m_237113_("Capital").m_130940_(ChatFormatting.GOLD));
        lines.add(Component.m_237113_(m.center.m_123341_() + ", " + m.center.m_123343_())
            .m_130940_(ChatFormatting.DARK_GRAY));
        if (m.stale)
        {
            lines.add(Component.m_237113_("~" + m.recruitCount + " recruits when last seen")
                .m_130940_(ChatFormatting.GRAY));
            lines.add(Component.m_237113_("Last seen " + ago(m.secondsSinceSeen) + " ago")
                .m_130940_(ChatFormatting.GRAY));
            lines.add(Component.m_237113_("Out of sight - go there to see it as it is now")
                .m_130940_(ChatFormatting.DARK_GRAY));
        }
        else
        {
            lines.add(Component.m_237113_(m.recruitCount + " recruits").m_130940_(ChatFormatting.WHITE));
            lines.add(Component.m_237113_("In sight - current").m_130940_(ChatFormatting.DARK_GREEN));
        }
        return lines;
    }

    /**
     * Resolves a faction id to a display string through the PlayerTeam stored under that id in the
     * client level. With no level, no such team, or any throwable, it returns the id unchanged.
     */
    private static String factionName(String factionId)
    {
        try
        {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            if (level == null) return factionId;
            PlayerTeam team = level.m_6188_().m_83489_(factionId);
            if (team == null) return factionId;
            return team.m_83364_().getString();
        }
        catch (Throwable ignored) { return factionId; }
    }

    /** Pulls an ARGB colour toward grey and dims it - "this is remembered, not seen". */
    private static int fade(int argb)
    {
        // Each channel moves one third of the way toward the average grey and is then scaled to
        // two thirds, with integer division applied left to right. For 0xFF55FF55, grey is 141;
        // red becomes (85 + 282) / 3 = 122, then 244 / 3 = 81; green becomes 179, then 119; blue
        // becomes 81. The result is 0xFF517751.
        int a = (argb >>> 24) & 0xFF;
        int r = (argb >>> 16) & 0xFF;
        int gg = (argb >>> 8) & 0xFF;
        int b = argb & 0xFF;
        int grey = (r + gg + b) / 3;
        r = (r + grey * 2) / 3 * 2 / 3;
        gg = (gg + grey * 2) / 3 * 2 / 3;
        b = (b + grey * 2) / 3 * 2 / 3;
        // A zero alpha comes back as 0xFF, so a faded colour is always opaque.
        return ((a == 0 ? 0xFF : a) << 24) | (r << 16) | (gg << 8) | b;
    }

    /**
     * Reports only the largest whole unit, truncated: 59 gives 59s, 125 gives 2m, 7200 gives 2h
     * and 90000 gives 1d.
     */
    private static String ago(int seconds)
    {
        if (seconds < 60) return seconds + "s";
        if (seconds < 3600) return (seconds / 60) + "m";
        if (seconds < 86400) return (seconds / 3600) + "h";
        return (seconds / 86400) + "d";
    }
}
