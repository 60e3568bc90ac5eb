/*
 * Shows a panel where each troop type gets one row of four loadout buttons (weapon, tier cap,
 * shield, enchant preference) plus a gear button, working either for the whole faction or, when a
 * group id is given, for one village. Opening the screen asks the server for armory data, and
 * labels are rebuilt from VRClientCache on every tick. A click works out the next value from the
 * cached row and sends it with a fresh data request. The cache is only updated by the server's
 * reply, so it stays the single source of what is shown.
 */
package com.example.villagerecruits.client;

import com.example.villagerecruits.armory.Loadout;
import com.example.villagerecruits.armory.TroopClass;
import com.example.villagerecruits.armory.WeaponChoice;
import com.example.villagerecruits.network.C2SArmoryAction;
import com.example.villagerecruits.network.C2SRequestArmory;
import com.example.villagerecruits.network.S2CArmoryData;
import com.example.villagerecruits.network.VRClientCache;
import com.example.villagerecruits.network.VRNetwork;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.widget.ExtendedButton;

/**
 * Central armory. Each troop <em>type</em> gets a configurable loadout;
 * each field cycles on click and the choice is sent to the server.
 */
@OnlyIn(Dist.CLIENT)
public class FactionArmoryScreen extends Screen {

    /**
     * Horizontal layout: cells start at left + 10 + 76 = left + 86 and step 62 + 4 = 66, so the
     * gear button lands at left + 350 and ends at left + 410, one margin inside the 420-wide
     * panel.
     */
    private static final int MARGIN = 10;
    private static final int PANEL_W = 420;
    private static final int PANEL_H = 214;
    private static final int ROW_H = 24;
    private static final int RANK_W = 76;
    private static final int CELL_GAP = 4;
    private static final int CELLS = 4;
    private static final int BUTTON_STRIP_W = 324;
    private static final int GEAR_W = 60;
    private static final int CELL_W = 62;

    /**
     * ARGB colours; the high byte is alpha, so C_INNER is a mostly transparent black strip over
     * the near-opaque panel.
     */
    private static final int C_PANEL = 0xE8121212;
    private static final int C_BORDER = 0xFF4A4A4A;
    private static final int C_INNER = 0x40000000;
    private static final int C_TITLE = 0xFFFFFFFF;
    private static final int C_MUTED = 0xFF8A8A8A;
    private static final int C_HEAD = 0xFFD8B34A;

    private final Screen parent;
    private final UUID thaiGroup;  // non-null → per-village mode
    private final String armoryTitle;
    /**
     * Indexed by TroopClass ordinal and field index, not by on-screen row, so refreshLabels can
     * look a cell up from the enum alone.
     */
    private final ExtendedButton[][] cells = new ExtendedButton[TroopClass.values().length][CELLS];

    /** Armor tier override cycle. {@code -1} = auto, {@code 0} = nothing, {@code 1..3} = max T<n>. */
    private static final int[] TIER_OPTIONS = {-1, 1, 2, 3, 0};

    /**
     * The array order sets the column order and the field index passed to cycle and labelFor; the
     * heading strings in the render method follow the same order.
     */
    private static final C2SArmoryAction.Field[] FIELDS = {
            C2SArmoryAction.Field.WEAPON,
            C2SArmoryAction.Field.ARMOR_TIER,
            C2SArmoryAction.Field.SHIELD,
            C2SArmoryAction.Field.ENCHANTS,
    };

    /** Faction Armory. */
    public FactionArmoryScreen(Screen parent) {
        // A null group selects faction mode throughout the class.
        this(parent, /* thaiGroup */ null, "Armory");
    }

    /** Per-village armory.
     * Differences from the faction screen: only {@code ARMOR_TIER} is locked;
     * other cells stay editable. */
    public FactionArmoryScreen(Screen parent, UUID thaiGroup, String groupName) {
        super(Component.m_237113_(thaiGroup == null ? "Armory" : groupName + " Armory"));
        this.parent = parent;
        this.thaiGroup = thaiGroup;
        this.armoryTitle = thaiGroup == null ? "Armory" : groupName + " Armory";
    }

    /**
     * Centres the panel, e.g. a width of 854 gives left = (854 - 420) / 2 = 217.
     */
    private int panelLeft() { return (this.f_96543_ - PANEL_W) / 2; }
    private int panelTop() { return (this.f_96544_ - PANEL_H) / 2; }

    @Override
    protected void m_7856_() {
        // The request goes out before the buttons exist, so the first labels come from whatever
        // the cache already holds; the tick refresh picks up the reply later.
        VRNetwork.CHANNEL.sendToServer(new C2SRequestArmory(this.thaiGroup));
        buildRows();
    }

    private void buildRows() {
        // Removes earlier widgets so that running this again does not stack duplicate buttons.
        this.m_169413_();
        int left = panelLeft();
        int top = panelTop();
        int rowsTop = top + 44;

        // Rows are drawn in priority order, while cells stay keyed by ordinal.
        TroopClass[] ranks = TroopClass.byPriority();
        for (int r = 0; r < ranks.length; r++) {
            TroopClass rank = ranks[r];
            int y = rowsTop + r * ROW_H;
            int x = left + MARGIN + RANK_W;
            for (int f = 0; f < FIELDS.length; f++) {
                // Copy of the loop index for the lambda, which cannot capture the changing f.
                int fieldIndex = f;
                ExtendedButton cell = new ExtendedButton(x, y, CELL_W, 20, Component.m_237113_("Auto"),
                        b -> cycle(rank, fieldIndex));
                cells[rank.ordinal()][f] = cell;
                this.m_142416_(cell);
                x += CELL_W + CELL_GAP;
            }
            // The gear button passes this screen as parent so the gear screen can return here with
            // the same group.
            this.m_142416_(new ExtendedButton(x, y, GEAR_W, 20, Component.m_237113_("Gear"),
                    b -> { if (this.f_96541_ != null)
                        this.f_96541_.m_91152_(new ArmoryGearScreen(this, rank, this.thaiGroup)); }));
        }

        int footerY = top + PANEL_H - 24;
        this.m_142416_(new ExtendedButton(left + MARGIN, footerY, 100, 20,
                Component.m_237113_("Reset all"),
                b -> {
                    // Blank rank and value with RESET_ALL; the follow-up request brings the reset
                    // values back into the cache.
                    VRNetwork.CHANNEL.sendToServer(new C2SArmoryAction(
                            C2SArmoryAction.Field.RESET_ALL, "", "", 0, "", this.thaiGroup));
                    VRNetwork.CHANNEL.sendToServer(new C2SRequestArmory(this.thaiGroup));
                }));
        // Right-aligned: left + 420 - 10 - 64 = left + 346.
        this.m_142416_(new ExtendedButton(left + PANEL_W - MARGIN - 64, footerY, 64, 20,
                Component.m_237113_("Back"), b -> {
                    if (this.f_96541_ != null) this.f_96541_.m_91152_(parent);
                }));

        refreshLabels();
    }

    private void cycle(TroopClass rank, int fieldIndex) {
        // Cells are also made inactive in refreshLabels, but permission is checked again when the
        // click happens.
        if (!VRClientCache.armoryCanEdit) return; // read-only sub-leader
        // In Thai mode the armor-tier cell is display-only.
        if (this.thaiGroup != null && FIELDS[fieldIndex] == C2SArmoryAction.Field.ARMOR_TIER) return;
        // Without a cached row there is no current value to step from, so nothing is sent.
        S2CArmoryData.Row row = rowOf(rank);
        if (row == null) return;
        String next = switch (FIELDS[fieldIndex]) {
            case WEAPON -> nextEnum(WeaponChoice.values(), row.weapon());
            case ARMOR_TIER -> String.valueOf(nextTier(row.armorTierCap()));
            case SHIELD -> nextEnum(Loadout.ShieldRule.values(), row.shield());
            case ENCHANTS -> nextEnum(Loadout.EnchantPref.values(), row.enchants());
            default -> "";
        };
        // The cache is not changed locally; the new label appears only after the server answers
        // the request that follows.
        VRNetwork.CHANNEL.sendToServer(new C2SArmoryAction(
                FIELDS[fieldIndex], rank.name(), "", 0, next, this.thaiGroup));
        VRNetwork.CHANNEL.sendToServer(new C2SRequestArmory(this.thaiGroup));
    }

    /**
     * Steps through -1, 1, 2, 3, 0 and wraps: nextTier(3) gives 0, and nextTier(0) gives -1. A
     * value not in the cycle, e.g. 5, restarts at -1.
     */
    private static int nextTier(int current) {
        for (int i = 0; i < TIER_OPTIONS.length; i++) {
            if (TIER_OPTIONS[i] == current) return TIER_OPTIONS[(i + 1) % TIER_OPTIONS.length];
        }
        return TIER_OPTIONS[0];
    }

    /**
     * Matches names ignoring case and returns the following constant, wrapping at the end; a null
     * or unknown current value yields the first constant.
     */
    private static <E extends Enum<E>> String nextEnum(E[] values, String current) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].name().equalsIgnoreCase(current))
                return values[(i + 1) % values.length].name();
        }
        return values[0].name();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
        // The background is drawn first so the panel sits on top of it.
        this.m_280273_(g);

        int left = panelLeft();
        int top = panelTop();
        g.m_280509_(left, top, left + PANEL_W, top + PANEL_H, C_PANEL);
        drawBorder(g, left, top, PANEL_W, PANEL_H, C_BORDER);
        g.m_280137_(this.f_96547_, armoryTitle, left + PANEL_W / 2, top + 8, C_TITLE);

        // Until data arrives, only the title and a loading line are drawn, but the buttons are
        // still rendered by the super call.
        if (!VRClientCache.hasArmory) {
            g.m_280137_(this.f_96547_, "Loading...", left + PANEL_W / 2, top + 60, C_MUTED);
            super.m_88315_(g, mouseX, mouseY, partialTicks);
            return;
        }

        // Headings use the same 66-pixel stride as the cells, inset by 2, so each one sits over
        // its column.
        int hx = left + MARGIN + RANK_W;
        String[] heads = {"Weapon", "Tier", "Shield", "Enchants"};
        for (String head : heads) {
            g.m_280056_(this.f_96547_, head, hx + 2, top + 32, C_HEAD, false);
            hx += CELL_W + CELL_GAP;
        }
        g.m_280056_(this.f_96547_, "Rank", left + MARGIN + 2, top + 32, C_HEAD, false);

        int rowsTop = top + 44;
        TroopClass[] ranks = TroopClass.byPriority();
        for (int r = 0; r < ranks.length; r++) {
            TroopClass rank = ranks[r];
            int y = rowsTop + r * ROW_H;
            S2CArmoryData.Row row = rowOf(rank);

            // The strip runs from y - 2 to y + 22, exactly one ROW_H, so neighbouring rows touch
            // without overlapping.
            g.m_280509_(left + MARGIN - 2, y - 2, left + PANEL_W - MARGIN + 2, y + ROW_H - 2, C_INNER);
            g.m_280056_(this.f_96547_, rank.display, left + MARGIN + 2, y + 1, C_TITLE, false);

            // A rank missing from the cache shows "0 · T0".
            int count = row == null ? 0 : row.troopCount();
            int tier = row == null ? 0 : row.effectiveTier();
            g.m_280056_(this.f_96547_, count + " · T" + tier, left + MARGIN + 2, y + 12, C_MUTED, false);
        }

        // The footnote starts 46 pixels above the panel bottom, and the read-only warning goes 11
        // pixels above it.
        int footNote = top + PANEL_H - 46;
        g.m_280056_(this.f_96547_, thaiGroup == null
                        ? "Priority: Leaders served first. Faction best gear = "
                            + VRClientCache.armoryBestTier
                        : "All tiers unlocked. Thai tries T3, then T2, then T1.",
                left + MARGIN, footNote, C_MUTED, false);
        g.m_280056_(this.f_96547_, "Weapons a troop's type cannot use are skipped.",
                left + MARGIN, footNote + 10, C_MUTED, false);
        if (!VRClientCache.armoryCanEdit) {
            g.m_280056_(this.f_96547_, "Read-only — only the faction leader can edit.",
                    left + MARGIN, footNote - 11, 0xFFD75F5F, false);
        }

        // Drawn last so the buttons appear over the panel and row strips.
        super.m_88315_(g, mouseX, mouseY, partialTicks);
    }

    /**
     * Runs every tick, so labels and the active state follow cache changes without rebuilding the
     * widgets.
     */
    private void refreshLabels() {
        for (TroopClass rank : TroopClass.values()) {
            S2CArmoryData.Row row = rowOf(rank);
            for (int f = 0; f < FIELDS.length; f++) {
                ExtendedButton cell = cells[rank.ordinal()][f];
                if (cell == null) continue;
                cell.m_93666_(Component.m_237113_(labelFor(row, f)));
                cell.f_93623_ = VRClientCache.armoryCanEdit;
                // Per-village mode: the armor-tier cell is locked and greyed out.
                if (this.thaiGroup != null && FIELDS[f] == C2SArmoryAction.Field.ARMOR_TIER) {
                    // Overrides the label and active flag set just above, so this check has to
                    // come after them.
                    cell.m_93666_(Component.m_237113_("All tiers"));
                    cell.f_93623_ = false;
                }
            }
        }
    }

    private static String labelFor(S2CArmoryData.Row row, int fieldIndex) {
        // Without a row every field reads "Auto".
        if (row == null) return "Auto";
        return switch (FIELDS[fieldIndex]) {
            case WEAPON -> WeaponChoice.byName(row.weapon()).display;
            case ARMOR_TIER -> tierLabel(row);
            case SHIELD -> Loadout.ShieldRule.byName(row.shield()).display;
            case ENCHANTS -> Loadout.EnchantPref.byName(row.enchants()).display;
            default -> "";
        };
    }

    /** Shows the player-set ceiling first; the live tier is appended for
     * {@code "Auto"} and when it sits below a fixed ceiling, e.g.
     * {@code "Max 3 (T2)"}. */
    private static String tierLabel(S2CArmoryData.Row row) {
        // Examples: cap 3 with live 2 gives "Max 3 (T2)", cap 2 with live 2 gives "Max 2", cap -1
        // with live 1 gives "Auto (T1)", and cap 0 gives "No auto".
        int cap = row.armorTierCap();
        int live = row.effectiveTier();
        if (cap == 0) return "No auto";
        String ceiling = (cap == -1) ? "Auto" : "Max " + cap;
        if (live >= cap && cap != -1) return ceiling;
        return ceiling + " (T" + live + ")";
    }

    /**
     * Linear, case-insensitive search of the cached rows; the first match wins, and a rank with no
     * row gives null.
     */
    private static S2CArmoryData.Row rowOf(TroopClass rank) {
        if (rank == null) return null;
        for (S2CArmoryData.Row row : VRClientCache.armoryRows)
            if (rank.name().equalsIgnoreCase(row.rank())) return row;
        return null;
    }

    /**
     * Four one-pixel fills along the inside edges of the rectangle.
     */
    private static void drawBorder(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.m_280509_(x, y, x + w, y + 1, color);
        g.m_280509_(x, y + h - 1, x + w, y + h, color);
        g.m_280509_(x, y, x + 1, y + h, color);
        g.m_280509_(x + w - 1, y, x + w, y + h, color);
    }

    @Override
    public void m_86600_() {
        refreshLabels();
    }

    @Override
    public boolean m_7043_() {
        // Returning false keeps the game from pausing while this screen is open.
        return false;
    }
}
