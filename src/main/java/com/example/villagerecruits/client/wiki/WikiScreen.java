/*
 * Draws a centred wiki browser with three columns: category names, the page titles in the selected
 * category, and the selected page's wrapping tab strip above its scrollable content. The selection
 * lives in category, entryId, tab and scroll, and mouse clicks change it. layout() turns the
 * selection into column widths and the content rectangle, and it runs on init and after every
 * category or page change. Drawing and click handling each recompute row and tab positions from
 * those fields, so their arithmetic must stay in step. drawContent records the page height in
 * contentTotal for the wheel handler, and clickLink replays the block heights to find the link
 * under the cursor.
 */
package com.example.villagerecruits.client.wiki;

import com.example.villagerecruits.network.C2SReveAction;
import com.example.villagerecruits.network.C2SThaiFlushAction;
import com.example.villagerecruits.network.VRNetwork;
import com.example.villagerecruits.wiki.WikiBlock;
import com.example.villagerecruits.wiki.WikiCategory;
import com.example.villagerecruits.wiki.WikiEntry;
import com.example.villagerecruits.wiki.WikiMods;
import com.example.villagerecruits.wiki.WikiRegistry;
import com.example.villagerecruits.wiki.WikiTab;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Centred wiki panel capped at MAX_W x MAX_H. The content area scrolls when a page
 * is taller than the view.
 */
@OnlyIn(Dist.CLIENT)
public class WikiScreen extends Screen {

    /**
     * On windows smaller than these caps, the panel is the window size minus 20 px in each
     * direction.
     */
    private static final int MAX_W = 480;
    private static final int MAX_H = 240;
    private static final int PAD = 6;
    private static final int TAB_H = 14;
    /**
     * Row height in pixels: category rows step LINE + 2, page rows LINE + 1, and wrapped text
     * lines LINE.
     */
    private static final int LINE = 10;
    private static final int GUTTER = 8;

    /**
     * Set by layout() from the widest label in each column.
     */
    private int catW, listW;

    // Layout computed when the screen initialises
    private int panelX, panelY, panelW, panelH;
    /**
     * contentY depends on the selected entry's tab strip height, so these fields must be
     * recomputed whenever entryId changes.
     */
    private int contentX, contentY, contentW, contentH;

    // Selection
    private String category = "basics";
    /**
     * Empty when the chosen category has no entries.
     */
    private String entryId = "";
    /**
     * Index into the selected entry's tabs; an out-of-range value makes drawContent and clickLink
     * treat the page as having no open tab.
     */
    private int tab = 0;

    // Scroll (single axis, content area only)
    private int scroll = 0;
    /**
     * Page height measured by the last drawContent, and 0 before the first draw, so wheel
     * scrolling before that clamps scroll to 0.
     */
    private int contentTotal = 0;

    public WikiScreen() {
        super(Component.m_237113_("Village Recruits"));
    }

    /** Open on the client main thread. Safe to call from anywhere. */
    public static void openNow() {
        var mc = Minecraft.m_91087_();
        if (mc == null) return;
        // A call made off the client thread re-posts itself through execute, so the screen switch
        // and the reminder note both run there.
        if (!mc.m_18695_()) { mc.execute(WikiScreen::openNow); return; }
        mc.m_91152_(new WikiScreen());
        WikiReminderClient.noteOpened();
    }

    @Override
    protected void m_7856_() {
        // Example: a 400x200 window gives panelW = min(480, 380) = 380, panelH = min(240, 180) =
        // 180, panelX = 10 and panelY = 10.
        panelW = Math.min(MAX_W, f_96543_ - 20);
        panelH = Math.min(MAX_H, f_96544_ - 20);
        panelX = (f_96543_ - panelW) / 2;
        panelY = (f_96544_ - panelH) / 2;

        // Default / restore selection
        List<String> cats = WikiRegistry.categories();
        // Keeps the current category while it is still registered, else falls back to the first;
        // with no categories it stays unchanged.
        if (!cats.isEmpty() && !cats.contains(category)) category = cats.get(0);
        // Tab and scroll reset only when the remembered entry no longer resolves, so
        // re-initialising (such as on resize) keeps the reader's place.
        if (entryOf(entryId) == null) {
            List<WikiEntry> in = WikiRegistry.inCategory(category);
            entryId = in.isEmpty() ? "" : in.get(0).id;
            tab = 0;
            scroll = 0;
        }
        // Must follow the selection repair, because the list width and tab strip height depend on
        // the chosen category and entry.
        layout();
    }

    /** Size the category and page-title columns to the text they actually hold. */
    private void layout() {
        int wantCat = 0;
        for (String c : WikiRegistry.categories()) wantCat = Math.max(wantCat, f_96547_.m_92895_(WikiCategory.label(c)));
        int wantList = 0;
        for (WikiEntry e : WikiRegistry.inCategory(category)) {
            // Every title is measured with the prefix, so the column width doesn't shift when a
            // mod's state changes.
            wantList = Math.max(wantList, f_96547_.m_92895_("- " + e.title)); // "- " prefix for absent mods
        }
        // Example with panelW 380: the cap is 98, so a widest label of 70 px gives clampW(70, 56,
        // 98) = 72.
        catW  = clampW(wantCat, 56, (int) (panelW * 0.26));
        listW = clampW(wantList, 64, (int) (panelW * 0.34));

        // Content starts after the padding, both columns and two gutters.
        contentX = panelX + PAD + catW + GUTTER + listW + GUTTER;
        contentW = Math.max(60, panelX + panelW - PAD - contentX);
        // Content begins below the title row (LINE + 2), the tab strip and a 4 px gap.
        contentY = panelY + PAD + LINE + 2 + tabStripH(entryOf(entryId)) + 4;
        // The 60 and 40 px floors keep the content area usable even when the panel is too small to
        // fit it.
        contentH = Math.max(40, panelY + panelH - PAD - contentY);
    }

    private static int clampW(int want, int min, int max) {
        // Adds 2 px of slack, caps at max and floors at min; when max is below min, min wins, e.g.
        // clampW(200, 64, 50) = 64.
        return Math.max(min, Math.min(Math.max(min, max), want + 2));
    }

    private static WikiEntry entryOf(String id) { return WikiRegistry.get(id); }

    // ─────────────────────────────────────────────────────────────────────────
    //  Rendering
    // ─────────────────────────────────────────────────────────────────────────

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        // Nothing is drawn until the screen holds its client reference.
        if (f_96541_ == null) return;
        m_280273_(g);

        // Panel + border
        g.m_280509_(panelX, panelY, panelX + panelW, panelY + panelH, 0xF0100010);
        g.m_280637_(panelX, panelY, panelW, panelH, 0xFF3A3A5A);
        g.m_280056_(f_96547_, "Village Recruits - Wiki", panelX + PAD, panelY + PAD, 0xFFFFD700, false);

        drawCategories(g, mx, my);
        drawPageList(g, mx, my);

        WikiEntry entry = entryOf(entryId);
        if (entry == null) {
            g.m_280056_(f_96547_, "No pages.", contentX, contentY, 0xFF808080, false);
            // With no page, tabs and content are skipped but the base screen still renders.
            super.m_88315_(g, mx, my, pt);
            return;
        }
        drawTabs(g, entry, mx, my);
        drawContent(g, entry, mx, my);

        super.m_88315_(g, mx, my, pt);
    }

    private void drawCategories(GuiGraphics g, int mx, int my) {
        // Same starting row and LINE + 2 step as the category hit-test in the click handler;
        // change both together.
        int y = panelY + PAD + LINE + 2;
        for (String c : WikiRegistry.categories()) {
            boolean sel = c.equals(category);
            boolean hot = inBox(mx, my, panelX + PAD, y, catW, LINE);
            g.m_280056_(f_96547_, clip(WikiCategory.label(c), catW),
                    panelX + PAD, y, sel ? 0xFFFFFFFF : hot ? 0xFFC0C0FF : 0xFF9090A0, false);
            y += LINE + 2;
        }
    }

    private void drawPageList(GuiGraphics g, int mx, int my) {
        int x = panelX + PAD + catW + GUTTER;
        int y = panelY + PAD + LINE + 2;
        // One-pixel separators to the left of the page list and of the content column.
        g.m_280509_(x - 4, panelY + PAD + LINE, x - 4 + 1, panelY + panelH - PAD, 0xFF2A2A40);
        g.m_280509_(contentX - 4, panelY + PAD + LINE, contentX - 4 + 1, panelY + panelH - PAD, 0xFF2A2A40);
        for (WikiEntry e : WikiRegistry.inCategory(category)) {
            boolean sel = e.id.equals(entryId);
            // Entries whose mod is absent or only partly working are shown in their own colour.
            WikiMods.State st = WikiMods.stateOf(e.requiredMod);
            // Priority order is selected, absent, partial, hovered, default, so absent or partial
            // pages show no hover colour.
            int col = sel ? 0xFFFFFFFF
                    : st == WikiMods.State.ABSENT ? 0xFF707070
                    : st == WikiMods.State.PARTIAL ? 0xFFD0A040
                    : inBox(mx, my, x, y, listW, LINE) ? 0xFFC0C0FF
                    : 0xFFB0B0C0;
            String label = (st == WikiMods.State.ABSENT ? "- " : "") + e.title;
            g.m_280056_(f_96547_, clip(label, listW), x, y, col, false);
            y += LINE + 1;
            // Stops once another row would cross the bottom padding.
            if (y > panelY + panelH - PAD - LINE) break;
        }
    }

    /* ── Tabs: the row WRAPS to fit the page width, so the strip can be more
       than one line and the content below pushes down. ── */

    /** Top-left corner of each tab for a given entry, as {x, y, w}. */
    private List<int[]> tabRects(WikiEntry e) {
        // Tabs run left to right from contentX with 2 px gaps, each sized to its title plus 8 px
        // of padding.
        List<int[]> out = new ArrayList<>();
        int left  = contentX;
        int right = panelX + panelW - PAD;
        int x = left, y = panelY + PAD + LINE + 2;
        for (int i = 0; i < e.tabs.size(); i++) {
            int w = f_96547_.m_92895_(e.tabs.get(i).title) + 8;
            // Capped to the row width; the label is clipped later in drawTabs.
            if (w > right - left) w = right - left;          // a title wider than the page still shows
            // Wraps only when the tab is not first in its row, so an over-wide tab still gets a
            // row. Example: 100 px row, tabs 60 and 50 wide — the second would start at 62 and end
            // at 112, so it moves to the next row, 16 px lower.
            if (x > left && x + w > right) { x = left; y += TAB_H + 2; }
            out.add(new int[]{x, y, w});
            x += w + 2;
        }
        return out;
    }

    private int tabStripH(WikiEntry e) {
        // One tab height is reserved even with no tabs, so the content top stays put.
        if (e == null || e.tabs.isEmpty()) return TAB_H;
        List<int[]> rects = tabRects(e);
        int top = rects.get(0)[1], bottom = 0;
        for (int[] r : rects) bottom = Math.max(bottom, r[1] + TAB_H);
        // One row gives TAB_H; two rows give 2 * TAB_H + 2 = 30.
        return Math.max(TAB_H, bottom - top);
    }

    private void drawTabs(GuiGraphics g, WikiEntry e, int mx, int my) {
        List<int[]> rects = tabRects(e);
        for (int i = 0; i < rects.size() && i < e.tabs.size(); i++) {
            int[] r = rects.get(i);
            // Label clipped to the tab width minus its 8 px padding.
            String t = clip(e.tabs.get(i).title, r[2] - 8);
            boolean sel = i == tab;
            g.m_280509_(r[0], r[1], r[0] + r[2], r[1] + TAB_H, sel ? 0xFF303050 : 0xFF1A1A2A);
            g.m_280056_(f_96547_, t, r[0] + 4, r[1] + 3,
                    sel ? 0xFFFFFFFF : inBox(mx, my, r[0], r[1], r[2], TAB_H) ? 0xFFC0C0FF : 0xFF9090A0, false);
        }
        // Separator rule drawn 2 px above the content area.
        g.m_280509_(contentX, contentY - 2, panelX + panelW - PAD, contentY - 1, 0xFF3A3A5A);
    }

    /* ── Content: word-wrap, optional per-block images, and a scrollbar ─────────
       Blocks draw DIRECTLY with literal y arithmetic. contentTotal is DERIVED from
       that same arithmetic, so it can never disagree with what is drawn. */

    private void drawContent(GuiGraphics g, WikiEntry e, int mx, int my) {
        // Hard clip so nothing spills onto the tab strip or over the border.
        g.m_280588_(contentX, contentY, panelX + panelW - PAD, contentY + contentH);
        // Starts above contentY by the scroll offset; whatever lands above the view is cut off by
        // the clip.
        int y = contentY - scroll;

        // Compatibility note when the required mod isn't fully working.
        WikiMods.State st = WikiMods.stateOf(e.requiredMod);
        // The order (mod note, summary, tab blocks) must match the replay in clickLink.
        if (st != WikiMods.State.WORKING) {
            y = drawWrapped(g, WikiMods.note(e.requiredMod, st), contentX, y, contentW, 0xFFFFFFFF) + 4;
        }
        if (!e.summary.isEmpty()) y = drawWrapped(g, e.summary, contentX, y, contentW, 0xFFC8C8D8) + 4;

        // An out-of-range tab draws only the note and summary.
        WikiTab t = (tab >= 0 && tab < e.tabs.size()) ? e.tabs.get(tab) : null;
        if (t != null) for (WikiBlock b : t.blocks) y = drawBlock(g, b, y, mx, my);

        // Everything drawn since the zero point is the real page height.
        contentTotal = (y + scroll) - contentY;
        // Clip removed before the scrollbar, which sits at the panel's right padding edge.
        g.m_280618_();
        if (contentTotal > contentH) drawScrollbar(g);
    }

    private void drawScrollbar(GuiGraphics g) {
        int trackX = panelX + panelW - PAD - 2;
        // Thumb height is proportional to the visible share, with a 12 px floor: contentH 100 over
        // contentTotal 400 gives 25.
        int barH = Math.max(12, contentH * contentH / contentTotal);
        int maxScroll = contentTotal - contentH;
        // Example: with 75 px of track slack, scroll 150 of a 300 maximum places the thumb 37 px
        // down.
        int barY = contentY + (maxScroll <= 0 ? 0 : (contentH - barH) * scroll / maxScroll);
        g.m_280509_(trackX, contentY, trackX + 2, contentY + contentH, 0xFF202030);
        g.m_280509_(trackX, barY, trackX + 2, barY + barH, 0xFF6060A0);
    }

    /** Draws one block at y and returns the y of the next block. */
    private int drawBlock(GuiGraphics g, WikiBlock b, int y, int mx, int my) {
        switch (b.kind) {
            case HEADING -> {
                // 2 px above and 2 below make LINE + 4 in total, matching blockHeight.
                y += 2;
                g.m_280056_(f_96547_, clip(b.text, contentW), contentX, y, 0xFFFFD700, false);
                return y + LINE + 2;
            }
            case SPACER -> { return y + LINE / 2; }
            case LINK -> {
                String label = "\u25B6 " + b.text;
                // The hover box uses the unclipped label width, the same width clickLink tests.
                boolean hot = inBox(mx, my, contentX, y, f_96547_.m_92895_(label), LINE);
                g.m_280056_(f_96547_, clip(label, contentW), contentX, y,
                        hot ? 0xFF80C0FF : 0xFF5090D0, false);
                return y + LINE + 2;
            }
            case IMAGE, ANIMATION -> { return WikiImages.draw(g, b, contentX, y, contentW); }
            default -> {
                // Plain text advances by its wrapped lines plus 3 px.
                return drawWrapped(g, b.text, contentX, y, contentW, 0xFFD8D8E0) + 3;
            }
        }
    }

    /** Word-wraps text and draws each visible line, returning the y after the last. */
    private int drawWrapped(GuiGraphics g, String text, int x, int y, int w, int colour) {
        if (text == null || text.isEmpty()) return y;
        // Wrap width never drops below 20 px; measure uses the same floor.
        for (FormattedCharSequence line : f_96547_.m_92923_(Component.m_237113_(text), Math.max(20, w))) {
            // Only lines overlapping the view are drawn, but y advances for every line so the
            // total height counts hidden ones too.
            if (y + LINE >= contentY && y <= contentY + contentH) {
                g.m_280649_(f_96547_, line, x, y, colour, false);
            }
            y += LINE;
        }
        return y;
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Input
    // ─────────────────────────────────────────────────────────────────────────

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Only the left button selects; other buttons go straight to the base handler.
        if (button == 0) {
            // Category list
            int y = panelY + PAD + LINE + 2;
            for (String c : WikiRegistry.categories()) {
                if (inBox((int) mx, (int) my, panelX + PAD, y, catW, LINE)) {
                    category = c;
                    List<WikiEntry> in = WikiRegistry.inCategory(c);
                    entryId = in.isEmpty() ? "" : in.get(0).id;
                    tab = 0;
                    scroll = 0;
                    layout();
                    return true;
                }
                y += LINE + 2;
            }

            // Page list
            int lx = panelX + PAD + catW + GUTTER;
            // Mirrors drawPageList's LINE + 1 row step.
            y = panelY + PAD + LINE + 2;
            for (WikiEntry e : WikiRegistry.inCategory(category)) {
                if (inBox((int) mx, (int) my, lx, y, listW, LINE)) {
                    entryId = e.id;
                    tab = 0;
                    scroll = 0;
                    // Relayout is needed because the new page's tab strip can move contentY.
                    layout();
                    return true;
                }
                y += LINE + 1;
            }

            WikiEntry e = entryOf(entryId);
            if (e != null) {
                // Tabs
                List<int[]> rects = tabRects(e);
                for (int i = 0; i < rects.size(); i++) {
                    int[] r = rects.get(i);
                    if (inBox((int) mx, (int) my, r[0], r[1], r[2], TAB_H)) {
                        // No relayout here, since the entry and its tab strip are unchanged.
                        tab = i;
                        scroll = 0;
                        return true;
                    }
                }
                // Links inside the open tab
                if (clickLink(e, mx, my)) return true;
            }
        }
        return super.m_6375_(mx, my, button);
    }

    /** Walks the wrapped blocks and handles a link if one was clicked. */
    private boolean clickLink(WikiEntry e, double mx, double my) {
        WikiTab t = (tab >= 0 && tab < e.tabs.size()) ? e.tabs.get(tab) : null;
        if (t == null) return false;
        // Clicks outside the content area are ignored, so links scrolled out of view cannot be
        // hit.
        if (!inBox((int) mx, (int) my, contentX, contentY, contentW, contentH)) return false;
        int y = contentY - scroll;
        WikiMods.State st = WikiMods.stateOf(e.requiredMod);
        // Replays drawContent's note and summary offsets without drawing.
        if (st != WikiMods.State.WORKING) y = measure(WikiMods.note(e.requiredMod, st), y) + 4;
        if (!e.summary.isEmpty()) y = measure(e.summary, y) + 4;
        for (WikiBlock b : t.blocks) {
            // This height must equal what drawBlock advances, or link hit boxes drift from where
            // links are drawn.
            int h = blockHeight(b);
            if (b.kind == WikiBlock.Kind.LINK
                    && inBox((int) mx, (int) my, contentX, y, f_96547_.m_92895_("\u25B6 " + b.text), LINE)) {
                String url = b.src;
                // Action links send a toggle to the server instead of opening a URL.
                if ("village_recruits:action/thai_toggle".equals(url)) {
                    VRNetwork.CHANNEL.sendToServer(C2SThaiFlushAction.global(C2SThaiFlushAction.TOGGLE_ENABLED));
                    return true;
                }
                if ("village_recruits:action/reve_toggle".equals(url)) {
                    VRNetwork.CHANNEL.sendToServer(C2SReveAction.global(C2SReveAction.TOGGLE_ENABLED));
                    return true;
                }
                // Ask for confirmation before opening the URL.
                f_96541_.m_91152_(new ConfirmLinkScreen(ok -> {
                    if (ok) Util.m_137581_().m_137646_(url);
                    f_96541_.m_91152_(this);
                }, url, true));
                return true;
            }
            y += h;
        }
        return false;
    }

    /** y after wrapping {@code text}, without drawing — used to locate links for clicks. */
    private int measure(String text, int y) {
        // Wrapped line count times LINE, using the same width floor as drawWrapped.
        return y + f_96547_.m_92923_(Component.m_237113_(text), Math.max(20, contentW)).size() * LINE;
    }

    /** Pixel height a block occupies, for click hit-testing. MUST mirror drawBlock. */
    private int blockHeight(WikiBlock b) {
        switch (b.kind) {
            case HEADING: return LINE + 4;
            case SPACER:  return LINE / 2;
            case LINK:    return LINE + 2;
            case IMAGE, ANIMATION: return WikiImages.height(b, contentW);
            // Measuring from 0 yields just the text height; the extra 3 px matches drawBlock's
            // default case.
            default:      return measure(b.text, 0) + 3;
        }
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        if (inBox((int) mx, (int) my, contentX, contentY, contentW, contentH)) {
            int max = Math.max(0, contentTotal - contentH);
            // Each wheel unit moves 12 px, and a positive delta scrolls up; the result is clamped
            // to [0, max]. Example: scroll 20, delta 1 gives 8.
            scroll = Math.max(0, Math.min(max, scroll - (int) (delta * 12)));
            return true;
        }
        return super.m_6050_(mx, my, delta);
    }

    @Override public boolean m_7043_() { return false; }

    private static boolean inBox(int mx, int my, int x, int y, int w, int h) {
        // Inclusive on all edges, so a box covers w + 1 by h + 1 pixels.
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }

    /** Truncate so a label never draws past its column or over a neighbour. */
    private String clip(String s, int maxPx) {
        // Null labels draw as empty.
        if (s == null) return "";
        if (f_96547_.m_92895_(s) <= maxPx) return s;
        // Leaves room for the ellipsis but keeps at least 6 px of text, so a very narrow column
        // can still overflow slightly.
        String cut = f_96547_.m_92834_(s, Math.max(6, maxPx - f_96547_.m_92895_("...")));
        return cut + "...";
    }
}
