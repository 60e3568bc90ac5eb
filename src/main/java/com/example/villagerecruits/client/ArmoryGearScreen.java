package com.example.villagerecruits.client;

import com.example.villagerecruits.armory.ArmorKit;
import com.example.villagerecruits.armory.ArmoryIds;
import com.example.villagerecruits.armory.ArmorySlot;
import com.example.villagerecruits.armory.GearKey;
import com.example.villagerecruits.armory.TroopClass;
import com.example.villagerecruits.armory.TroopKind;
import com.example.villagerecruits.curios.CuriosBridge;
import com.example.villagerecruits.network.C2SArmoryAction;
import com.example.villagerecruits.network.C2SRequestArmory;
import com.example.villagerecruits.network.S2CArmoryData;
import com.example.villagerecruits.network.VRClientCache;
import com.example.villagerecruits.network.VRNetwork;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.init.ModEntityTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.widget.ExtendedButton;

/**
 * Gear editor for one troop class.
 *
 * <p>Layout, top to bottom: kind tabs, tier tabs, a status note, then the band holding the
 * equipment doll (head/chest/legs/feet + hand slots) beside a live preview dressed from the
 * cached gear, and, when Curios slots exist, a paginated accessory grid. Below that sits a
 * strip showing the player's inventory: clicking an item holds its id, clicking a slot places
 * it or opens the item picker. Every change is sent to the server through
 * {@link C2SArmoryAction}.
 *
 * <p>Opened for a Thai_Flush group, every tier is unlocked.
 */
@OnlyIn(Dist.CLIENT)
public class ArmoryGearScreen extends Screen {

    // ---- layout ----
    private static final int PANEL_W = 470, PANEL_H = 336, MARGIN = 10;
    private static final int SLOT = 20;            // one doll / grid cell
    private static final int SLOT_PAD = 2;         // gap between cells
    private static final int SLOT_PITCH = SLOT + SLOT_PAD;
    private static final int INV_SLOT = 18;        // vanilla inventory cell
    private static final int CURIO_MAX_ROWS = 5;   // grid stops growing here; paginate instead
    private static final int CURIO_MAX_COLS = 4;
    private static final int CYCLE_TICKS = 40;     // alternatives rotate every 2 s

    // ---- theme ----
    private static final int C_PANEL   = 0xE8121212;
    private static final int C_BORDER  = 0xFF4A4A4A;
    private static final int C_SLOT    = 0xFF2A2A2A;
    private static final int C_SLOT_HI = 0xFF6F6F3A;
    private static final int C_TITLE   = 0xFFFFFFFF;
    private static final int C_MUTED   = 0xFF8A8A8A;
    private static final int C_HEAD    = 0xFFD8B34A;  // headers, inventory label, held-item hint
    private static final int C_SET     = 0xFF5FD75F;  // per-slot counts & set numbers
    private static final int C_WARN    = 0xFFD75F5F;
    private static final int C_CURIO   = 0xFFB98CD8;  // accessory header and counts
    private static final int GHOST_TINT = 0x60FFFFFF; // faint wash over an inherited default

    private final Screen parent;
    private final TroopClass rank;
    // non-null when editing a Thai_Flush group; every action is sent tagged with it.
    private final UUID thaiGroup;

    private TroopKind kind = TroopKind.MELEE;
    private int tier = 1;
    // armour set page. Index == kitCount() is the empty "new set" page. Weapon slots hold a
    // pool and don't page.
    private int kitPage = 0;
    // item id taken from the inventory strip; the next slot click places it.
    private String heldId = "";
    // built stacks, keyed by item id.
    private final Map<String, ItemStack> stackCache = new HashMap<>();

    private int ticks;
    private int curioPage;

    public ArmoryGearScreen(Screen parent, TroopClass rank) { this(parent, rank, null); }
    public ArmoryGearScreen(Screen parent, TroopClass rank, UUID thaiGroup) {
        super(Component.m_237113_("Armory — " + rank.display));
        this.parent = parent;
        this.rank = rank;
        this.thaiGroup = thaiGroup;
    }

    // ---- scale-aware geometry (every coordinate derives from panel origin + size + pitch) ----
    // never larger than the window.
    private int panelW() { return Math.min(PANEL_W, f_96543_ - 12); }
    private int panelH() { return Math.min(PANEL_H, f_96544_ - 12); }
    private int panelLeft() { return (f_96543_ - panelW()) / 2; }
    private int panelTop() { return (f_96544_ - panelH()) / 2; }
    /** Panel geometry for neighbouring screens that mirror this layout. */
    public int[] panelArea() { return new int[]{ panelLeft(), panelTop(), panelW(), panelH() }; }
    // bottom-anchored: the inventory sits in its own compact strip (9 cells centred), so the
    // doll and accessory band above it get the rest of the height.
    private int invTop() { return panelTop() + panelH() - 8 - (4 * INV_SLOT + 4); }
    private int invLeft() { return panelLeft() + (panelW() - 9 * INV_SLOT) / 2; }
    private int footerY() { return invTop() + 28; }
    private int invLabelY() { return invTop() - 11; } // label above the inventory strip
    private int hintY() { return invTop() - 23; }
    // top: two selection rows, the note line, then the header strip.
    private int kindTabsY() { return panelTop() + 20; }
    private int tierTabsY() { return panelTop() + 40; }
    private int tierNoteY() { return panelTop() + 61; }
    private int headerY() { return panelTop() + 73; }
    private int bandTop() { return headerY() + 22; }
    /** Bottom of the equipment band, above the hint line. */
    private int bandBottom() { return hintY() - 4; }
    private int armorX() { return panelLeft() + MARGIN + 6; }
    private int armorY() { return bandTop(); }
    private int bandH() { return bandBottom() - bandTop(); }

    // ---- doll geometry ----
    // Vertical pitch shrinks to fit the band; when five rows can't fit, the hand slots move
    // beside the armour column instead of going below the feet.
    private boolean handsBeside() { return SLOT_PITCH * 5 - SLOT_PAD > bandH(); }
    private int gearPitch() {
        int rows = handsBeside() ? 4 : 5; // rows the tallest column needs
        return Math.max(SLOT + 1, Math.min(SLOT_PITCH, (bandH() - SLOT) / (rows - 1)));
    }
    private int[] armorPos(int i) { return new int[]{ armorX(), armorY() + i * gearPitch() }; }
    /** The i-th hand slot (main, sidearm, offhand, shieldbreaker): beside the armour column when
     *  the band is too short, else in a row under the feet. */
    private int[] handsPos(int i) {
        return handsBeside()
                ? new int[]{ armorX() + SLOT + 6, bandTop() + i * gearPitch() }
                : new int[]{ armorX() + i * (SLOT + 6), armorY() + 4 * gearPitch() };
    }
    private int gearBottom() { return armorY() + (handsBeside() ? 3 : 4) * gearPitch() + SLOT; }
    private int gearRight() { return armorX() + (handsBeside() ? 2 : 3) * (SLOT + 6); }
    private int curioRight() { return panelLeft() + panelW() - MARGIN - 6; }

    /** Accessory slots for this rank; empty when Curios is off or absent. */
    private List<String> curioSlots() {
        if (!VRClientCache.armoryCuriosEnabled) return List.of();
        List<String> s = VRClientCache.armoryCurioSlots;
        return s == null ? List.of() : s;
    }
    private boolean hasCurios() { return !curioSlots().isEmpty(); }
    private int curioRows() {
        int fit = (bandBottom() - bandTop() + SLOT_PAD) / SLOT_PITCH;
        return Math.max(1, Math.min(CURIO_MAX_ROWS, fit));
    }
    /** Columns grow instead of rows when a pack slot count would overflow the height. */
    private int curioCols() {
        int rows = curioRows();
        int needed = (curioSlots().size() + rows - 1) / rows;
        return Math.max(1, Math.min(CURIO_MAX_COLS, needed));
    }
    private int curioCapacity() { return curioRows() * curioCols(); }
    private int curioLeft() { return curioRight() - (curioCols() * SLOT_PITCH - SLOT_PAD); }
    private int curioPages() {
        int cap = curioCapacity(), n = curioSlots().size();
        return Math.max(1, (n + cap - 1) / cap);
    }
    private int[] curioCellPos(int i) {
        int cols = curioCols();
        return new int[]{ curioLeft() + (i % cols) * SLOT_PITCH, bandTop() + (i / cols) * SLOT_PITCH };
    }

    // ------------------------------------------------------------------ lifecycle

    @Override
    protected void m_7856_() {
        VRNetwork.CHANNEL.sendToServer(new C2SRequestArmory(thaiGroup));
        buildWidgets();
    }

    private void buildWidgets() {
        m_169413_();
        int x0 = panelLeft(), y0 = panelTop();

        // kind tabs
        int tx = x0 + MARGIN;
        for (TroopKind k : TroopKind.values()) {
            TroopKind target = k;
            // '.' marks a kind with authored gear at this tier.
            // 'x' marks a kind this rank never uses — editable, never used
            String label = (k == kind ? "> " + k.display : k.display) + (kindApplies(k) ? "" : " x")
                    + (hasGearFor(k) ? " ." : "");
            m_142416_(new ExtendedButton(tx, kindTabsY(), 84, 18, Component.m_237113_(label), b -> {
                kind = target; kitPage = 0;
                buildWidgets();
            }));
            tx += 88;
        }

        // tier tabs
        tx = x0 + MARGIN;
        int ceiling = ceilingTier();
        for (int t = 1; t <= 3; t++) {
            int target = t;
            // 'x' marks a tier above the ceiling (the editor still opens it)
            String label = (t == tier ? "> Tier " + t : "Tier " + t) + (t > ceiling ? " x" : "");
            m_142416_(new ExtendedButton(tx, tierTabsY(), 62, 18, Component.m_237113_(label), b -> {
                tier = target; kitPage = 0;
                buildWidgets();
            }));
            tx += 66;
        }

        // kit page pager, on the header strip above the preview
        int px = dollCenterX() - 58;
        m_142416_(new ExtendedButton(px, headerY(), 18, 18, Component.m_237113_("<"),
                b -> kitPage = wrapPage(kitPage - 1)));
        m_142416_(new ExtendedButton(px + 72, headerY(), 18, 18, Component.m_237113_(">"),
                b -> kitPage = wrapPage(kitPage + 1)));
        editOnly(new ExtendedButton(px + 94, headerY(), 22, 18, Component.m_237113_("x"), b -> {
            if (kitPage < kitCount()) { // the 'new set' page has nothing to remove
                send(C2SArmoryAction.Field.ARMOR_REMOVE_KIT, "", kitPage, "");
                kitPage = Math.max(0, kitPage - 1);
            }
        }));
        // grid pager, just below the grid
        if (hasCurios() && curioPages() > 1) {
            int py = bandTop() + curioRows() * SLOT_PITCH;
            m_142416_(new ExtendedButton(curioLeft(), py, 18, 16, Component.m_237113_("<"),
                    b -> curioPage = Math.floorMod(curioPage - 1, curioPages())));
            m_142416_(new ExtendedButton(curioRight() - 18, py, 18, 16, Component.m_237113_(">"),
                    b -> curioPage = Math.floorMod(curioPage + 1, curioPages())));
        }

        // quick copies on the left — never under the centred inventory; edit rights only
        editOnly(new ExtendedButton(x0 + MARGIN, footerY() - 11, 118, 20,
                Component.m_237113_("Copy to other tiers"),
                b -> send(C2SArmoryAction.Field.COPY_TO_TIERS, "", 0, "")));
        editOnly(new ExtendedButton(x0 + MARGIN, footerY() + 11, 118, 20,
                Component.m_237113_("Copy kit to other types"),
                b -> send(C2SArmoryAction.Field.COPY_TO_KINDS, "", 0, "")));
        m_142416_(new ExtendedButton(x0 + panelW() - MARGIN - 64, footerY(), 64, 20,
                Component.m_237113_("Back"), b -> { if (f_96541_ != null) f_96541_.m_91152_(parent); }));
    }

    /** Doll ↔ grid midpoint, so the preview entity is centred in the free space between them. */
    private int dollCenterX() {
        int lo = gearRight(), hi = hasCurios() ? curioLeft() - 6 : panelLeft() + panelW() - MARGIN;
        return (lo + hi) / 2;
    }

    /** Disable non-view controls for read-only viewers. */
    private void editOnly(ExtendedButton button) {
        button.f_93623_ = VRClientCache.armoryCanEdit;
        m_142416_(button);
    }

    // ------------------------------------------------------------------ model access

    /** Armour set pages, plus one "new set" page while fewer than 8 sets exist. */
    private int pageCount() {
        int n = kitCount();
        return n + (n < 8 ? 1 : 0);
    }
    private int wrapPage(int p) { return Math.floorMod(p, Math.max(1, pageCount())); }

    private GearKey key() { return new GearKey(rank, kind, tier); }

    private S2CArmoryData.Gear gear() {
        String k = key().encode();
        for (S2CArmoryData.Gear g : VRClientCache.armoryGear) if (k.equals(g.key())) return g;
        return null;
    }

    private int kitCount() {
        S2CArmoryData.Gear g = gear();
        return g == null ? 0 : g.armor().size();
    }

    /** Does {@code kind} hold any authored gear at the current tier — for the tab marker. */
    private boolean hasGearFor(TroopKind kind) {
        String k = new GearKey(rank, kind, tier).encode();
        for (S2CArmoryData.Gear g : VRClientCache.armoryGear) {
            if (!k.equals(g.key())) continue;
            return !g.main().isEmpty() || !g.sidearm().isEmpty() || !g.offhand().isEmpty()
                    || !g.breaker().isEmpty()
                    || !g.armor().isEmpty() || !g.curios().isEmpty();
        }
        return false;
    }

    /** The slot's authored alternatives; for armour slots, the piece of every set that has one. */
    private List<String> listFor(ArmorySlot slot) {
        S2CArmoryData.Gear g = gear();
        if (g == null || slot == null) return List.of();
        if (ArmorKit.isArmorSlot(slot)) {
            List<String> out = new ArrayList<>();
            for (S2CArmoryData.Kit set : g.armor()) { // every set that WEARS this piece, in order
                String id = pieceOf(set, slot);
                if (!id.isEmpty()) out.add(id);
            }
            return out;
        }
        if (slot == ArmorySlot.OFFHAND) return g.offhand();
        if (slot == ArmorySlot.SHIELDBREAKER) return g.breaker();
        return slot == kind.mainSlot() ? g.main() : slot == kind.sidearmSlot() ? g.sidearm() : List.of();
    }

    private static String pieceOf(S2CArmoryData.Kit set, ArmorySlot slot) {
        return switch (slot) {
            case HEAD -> set.head(); case CHEST -> set.chest();
            case LEGS -> set.legs(); case FEET -> set.feet();
            default -> "";
        };
    }

    private String defaultFor(ArmorySlot slot) {
        Map<String, String> m = VRClientCache.armoryDefaults.get(kind.name() + "|" + tier);
        return m == null || slot == null ? "" : m.getOrDefault(slot.name(), "");
    }

    /** item id shown in a slot this frame: the authored pool item (cycling, or the current set's
     *  piece), else the class default; flags {@code authored}. */
    private String displayed(ArmorySlot slot, boolean[] authored) {
        List<String> list = listFor(slot);
        String id = "";
        if (ArmorKit.isArmorSlot(slot)) {
            S2CArmoryData.Gear g = gear();
            if (g != null && kitPage < g.armor().size()) id = pieceOf(g.armor().get(kitPage), slot);
        } else if (!list.isEmpty()) {
            id = list.get(ticks / CYCLE_TICKS % list.size());
        }
        if (!id.isEmpty()) {
            if (authored != null) authored[0] = true;
            return id;
        }
        if (authored != null) authored[0] = false;
        return defaultFor(slot);
    }

    // ------------------------------------------------------------------ preview body

    private AbstractRecruitEntity preview;
    private TroopKind previewKind;

    private AbstractRecruitEntity previewEntity() {
        if (preview != null && previewKind == kind) return preview;
        if (f_96541_ == null || f_96541_.f_91073_ == null) return null;
        try {
            preview = switch (kind) {
                case RANGED -> ModEntityTypes.BOWMAN.get().m_20615_(f_96541_.f_91073_);
                case CROSSBOW -> ModEntityTypes.CROSSBOWMAN.get().m_20615_(f_96541_.f_91073_);
                default -> ModEntityTypes.RECRUIT.get().m_20615_(f_96541_.f_91073_);
            };
        } catch (Throwable t) {
            preview = null; // without a body the slots are still drawn
        }
        previewKind = kind;
        return preview;
    }

    /** Equip the preview entity with what the slots show; skipped when nothing changed. */
    private String previewSignature = "";

    private void dressPreview(AbstractRecruitEntity body) {
        if (body == null) return;
        dressPreviewCurios(body);
        String head = displayed(ArmorySlot.HEAD, null);
        String chest = displayed(ArmorySlot.CHEST, null);
        String legs = displayed(ArmorySlot.LEGS, null);
        String feet = displayed(ArmorySlot.FEET, null);
        String main = displayed(kind.mainSlot(), null);
        String off = displayed(ArmorySlot.OFFHAND, null);
        String sig = body.m_20149_() + "|" + head + "|" + chest + "|" + legs + "|" + feet
                + "|" + main + "|" + off;
        if (sig.equals(previewSignature)) return; // nothing changed since last frame
        previewSignature = sig;
        body.m_8061_(EquipmentSlot.HEAD, stackOf(head));
        body.m_8061_(EquipmentSlot.CHEST, stackOf(chest));
        body.m_8061_(EquipmentSlot.LEGS, stackOf(legs));
        body.m_8061_(EquipmentSlot.FEET, stackOf(feet));
        body.m_8061_(EquipmentSlot.MAINHAND, stackOf(main));
        body.m_8061_(EquipmentSlot.OFFHAND, stackOf(off));
    }

    /** Dress the preview's Curios with the rank's cycling pins. A no-op without Curios. */
    private String curioSignature = "";

    private void dressPreviewCurios(AbstractRecruitEntity body) {
        List<String> slots = curioSlots();
        if (slots.isEmpty() || !CuriosBridge.canEquip()) return; // vanilla-only pack: pure no-op
        StringBuilder sig = new StringBuilder(body.m_20149_());
        for (String slot : slots) {
            List<String> pins = curioPins(slot);
            sig.append('|').append(slot).append('=')
                    .append(pins.isEmpty() ? "" : pins.get(ticks / CYCLE_TICKS % pins.size()));
        }
        String now = sig.toString();
        if (now.equals(curioSignature)) return;     // nothing changed since last frame
        curioSignature = now;
        for (String slot : slots) {
            List<String> pins = curioPins(slot);
            ItemStack stack = pins.isEmpty() ? ItemStack.f_41583_
                    : stackOf(pins.get(ticks / CYCLE_TICKS % pins.size()));
            CuriosBridge.equip(body, slot, stack);
        }
    }

    private ItemStack stackOf(String id) {
        if (id == null || id.isEmpty()) return ItemStack.f_41583_;
        ItemStack cached = stackCache.get(id);
        if (cached != null) return cached;
        ItemStack built = ArmoryIds.build(id);
        if (built.m_41619_()) {
            Item item = ArmoryIds.item(id);
            built = item == null ? ItemStack.f_41583_ : new ItemStack(item);
        }
        stackCache.put(id, built);
        return built;
    }

    // ------------------------------------------------------------------ frame

    @Override
    public void m_86600_() {
        ticks++;
        if (preview != null) PreviewAnimation.tick(preview);
        if (builtCanEdit != VRClientCache.armoryCanEdit) { // edit rights changed since we built
            builtCanEdit = VRClientCache.armoryCanEdit;
            buildWidgets();
        }
        // rebuild only when the tab markers or the data-driven layout change, not every sync frame
        String dots = VRClientCache.hasArmory + "|" + ceilingTier() + "|" + hasCurios() + "|" + curioPages() + "|";
        for (TroopKind k : TroopKind.values()) dots += hasGearFor(k) ? '1' : '0';
        if (!dots.equals(builtDots)) { builtDots = dots; buildWidgets(); }
    }

    private String builtDots = "";
    private boolean builtCanEdit;

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        int px = panelLeft(), py = panelTop(), pw = panelW(), ph = panelH();
        g.m_280509_(px, py, px + pw, py + ph, C_PANEL);
        drawBorder(g, px, py, pw, ph, C_BORDER);
        g.m_280137_(this.f_96547_, "Armory — " + rank.display + " · " + kind.display + " · Tier " + tier,
                px + pw / 2, py + 7, C_TITLE);

        if (!VRClientCache.hasArmory) {
            g.m_280137_(this.f_96547_, "Loading...", px + pw / 2, py + ph / 2, C_MUTED);
            super.m_88315_(g, mouseX, mouseY, partialTick);
            return;
        }
        // keep both pages in range after the data or the window changed
        kitPage = Math.min(kitPage, Math.max(0, pageCount() - 1));
        curioPage = Math.min(curioPage, curioPages() - 1);

        // status note: whether this kind and tier are in use for the rank
        int reachable = reachableTier();
        int ceiling = ceilingTier();
        g.m_280056_(this.f_96547_, tierNote(reachable, ceiling), px + MARGIN, tierNoteY(),
                !kindApplies(kind) || tier > ceiling ? C_WARN : (tier > reachable ? C_HEAD : C_MUTED), false);

        // table headers over the columns the slots actually live in
        g.m_280056_(this.f_96547_, "EQUIPMENT", armorX(), headerY() + 5, C_HEAD, false);
        if (hasCurios()) {
            String hdr = "ACCESSORIES";
            g.m_280056_(this.f_96547_, hdr, curioRight() - this.f_96547_.m_92895_(hdr), headerY() + 5, C_CURIO, false);
        }
        drawDoll(g, mouseX, mouseY);
        drawCurios(g, mouseX, mouseY);
        drawInventory(g, mouseX, mouseY);

        // kit page label between the pager arrows
        String label = kitLabel();
        g.m_280056_(this.f_96547_, label,
                dollCenterX() - 58 + SLOT, headerY() + 5,
                kitPage < kitCount() ? C_SET : C_MUTED, false);

        // hint line: staged item name, or the usage hint
        g.m_280056_(this.f_96547_,
                heldId.isEmpty() ? "Click a slot to browse, or take an item from your inventory below."
                        : "Holding " + shortId(heldId) + " — click a slot to place it.",
                gearBottom() > hintY() ? gearRight() + 4 : (px + MARGIN),
                hintY(), heldId.isEmpty() ? C_MUTED : C_HEAD, false);

        if (!VRClientCache.armoryCanEdit) {
            String ro = "Read-only — only the faction leader can edit.";
            g.m_280056_(this.f_96547_, ro, px + pw - MARGIN - this.f_96547_.m_92895_(ro), hintY(), C_WARN, false);
        }

        super.m_88315_(g, mouseX, mouseY, partialTick);

        // held item follows the cursor; tooltip layered above the widgets
        if (!heldId.isEmpty()) {
            ItemStack held = stackOf(heldId);
            if (!held.m_41619_()) g.m_280480_(held, mouseX - 8, mouseY - 8);
        }
        drawSlotTooltip(g, mouseX, mouseY);
    }

    private String tierNote(int reachable, int ceiling) {
        if (thaiGroup != null) return "All tiers unlocked — Thai_Flush tries Tier 3, then 2, then 1 by affordability.";
        if (!kindApplies(kind)) return "NEVER USED — every Commander is a " + TroopKind.RANGED.display
                + " body. Use that tab.";
        if (noAutoArmor() && tier <= ceiling) // editable, but no automatic armour applies
            return "No automatic armour — " + rank.display + " wear only what you set here.";
        if (tier > ceiling) return "NEVER USED — " + rank.display + " capped at T" + ceiling
                + ". Raise the Tier ceiling in the Armory.";
        if (tier > reachable) return "Not reached yet — " + rank.display + " at T" + reachable
                + " of a T" + ceiling + " ceiling. The village must grow.";
        return "In force now — ceiling T" + ceiling + ", faction best T" + VRClientCache.armoryBestTier + ".";
    }

    private String kitLabel() {
        int n = kitCount();
        if (kitPage >= n) return "New set";
        return "Set " + (kitPage + 1) + "/" + n;
    }

    private boolean kindApplies(TroopKind kind) { return rank != TroopClass.COMMANDER || kind == TroopKind.RANGED; }

    private S2CArmoryData.Row row() {
        for (S2CArmoryData.Row r : VRClientCache.armoryRows) if (rank.name().equalsIgnoreCase(r.rank())) return r;
        return null;
    }

    /** Tier this rank currently reaches; 3 for Thai_Flush groups. */
    private int reachableTier() { return thaiGroup != null ? 3 : (row() == null ? 0 : row().effectiveTier()); }

    /** Highest tier this rank may use; 3 when uncapped or for Thai_Flush groups. */
    private int ceilingTier() {
        if (thaiGroup != null) return 3;
        S2CArmoryData.Row r = row();
        if (r == null) return 3;
        int cap = r.armorTierCap();
        return cap < 0 ? 3 : Math.max(1, cap);
    }

    /** Auto-armour cap pinned to 0 for this rank — editable but idle, so say it out loud. */
    private boolean noAutoArmor() {
        S2CArmoryData.Row r = row();
        return r != null && r.armorTierCap() == 0;
    }

    // ------------------------------------------------------------------ doll + inventory drawing

    /** Armour column (head, chest, legs, feet), then the hand slots, then the preview body. */
    private void drawDoll(GuiGraphics g, int mouseX, int mouseY) {
        for (int i = 0; i < ArmorKit.SLOTS.length; i++) {
            int[] xy = armorPos(i);
            drawSlot(g, ArmorKit.SLOTS[i], xy[0], xy[1], mouseX, mouseY);
        }
        int i = 0;
        int[] xy = handsPos(i++);
        drawSlot(g, kind.mainSlot(), xy[0], xy[1], mouseX, mouseY);
        if (kind.sidearmSlot() != null) {
            xy = handsPos(i++);
            drawSlot(g, kind.sidearmSlot(), xy[0], xy[1], mouseX, mouseY);
        }
        xy = handsPos(i++);
        drawSlot(g, ArmorySlot.OFFHAND, xy[0], xy[1], mouseX, mouseY);
        xy = handsPos(i);
        drawSlot(g, ArmorySlot.SHIELDBREAKER, xy[0], xy[1], mouseX, mouseY);

        // the dressed soldier itself, standing on the bottom of the band
        AbstractRecruitEntity body = previewEntity();
        if (body != null) {
            dressPreview(body);
            int bandH = bandBottom() - bandTop();
            int size = Math.max(18, Math.min(44, (bandH - MARGIN) * 2 / 5));
            int cx = dollCenterX(), cy = bandBottom() - 2;
            InventoryScreen.m_274545_(g, cx, cy, size,
                    (float) cx - mouseX, (float) (cy - bandH * 3 / 5) - mouseY, body);
        }
    }

    /** The rank's accessory grid: each slot shows its cycling pin, or the slot's icon when
     *  nothing is pinned. */
    private void drawCurios(GuiGraphics g, int mouseX, int mouseY) {
        List<String> slots = curioSlots();
        if (slots.isEmpty()) return;
        int start = curioPage * curioCapacity();
        for (int i = 0; i < curioCapacity() && start + i < slots.size(); i++) {
            String slot = slots.get(start + i);
            int[] xy = curioCellPos(i);
            int x = xy[0], y = xy[1];
            boolean hover = inBox(mouseX, mouseY, x, y, SLOT, SLOT);
            g.m_280509_(x, y, x + SLOT, y + SLOT, hover ? C_SLOT_HI : C_SLOT);
            drawBorder(g, x, y, SLOT, SLOT, C_BORDER);
            List<String> pins = curioPins(slot);
            if (pins.isEmpty()) drawSlotIcon(g, slot, x + 2, y + 2);
            else {
                ItemStack stack = stackOf(pins.get(ticks / CYCLE_TICKS % pins.size()));
                if (!stack.m_41619_()) {
                    g.m_280480_(stack, x + 2, y + 2);
                    if (pins.size() > 1) // number of alternatives
                        g.m_280056_(this.f_96547_, String.valueOf(pins.size()),
                                x + SLOT - 7, y + SLOT - 9, C_CURIO, false);
                }
            }
        }
        if (curioPages() > 1) {
            String pageLabel = (curioPage + 1) + "/" + curioPages();
            g.m_280056_(this.f_96547_, pageLabel,
                    (curioLeft() + curioRight() - this.f_96547_.m_92895_(pageLabel)) / 2,
                    bandTop() + curioRows() * SLOT_PITCH + 4, C_MUTED, false);
        }
    }

    /** Curios icon registered for an accessory slot, if any.
     *  Defensive — any lookup failure just means no icon. */
    private void drawSlotIcon(GuiGraphics g, String slot, int x, int y) {
        ResourceLocation icon = CuriosBridge.slotIcon(slot);
        if (icon == null || f_96541_ == null) return;
        try {
            TextureAtlasSprite sprite = f_96541_.m_91258_(InventoryMenu.f_39692_)
                    .apply(icon);
            g.m_280159_(x, y, 0, 16, 16, sprite);
        } catch (Throwable ignored) { }
    }

    private List<String> curioPins(String slot) {
        S2CArmoryData.Gear g = gear();
        if (g == null || slot == null) return List.of();
        List<String> ids = g.curios().get(slot);
        return ids == null ? List.of() : ids;
    }

    /** One cell. Authored = opaque (cycling if the pool holds several); inherited = the class
     *  default drawn beneath a translucent wash; empty = nothing. */
    private void drawSlot(GuiGraphics g, ArmorySlot slot, int x, int y, int mouseX, int mouseY) {
        boolean hover = inBox(mouseX, mouseY, x, y, SLOT, SLOT);
        g.m_280509_(x, y, x + SLOT, y + SLOT, hover ? C_SLOT_HI : C_SLOT);
        drawBorder(g, x, y, SLOT, SLOT, C_BORDER);

        boolean[] authored = new boolean[1];
        String id = displayed(slot, authored);
        ItemStack stack = stackOf(id);
        if (stack.m_41619_()) return;
        g.m_280480_(stack, x + 2, y + 2);
        if (!authored[0]) {
            // faint wash marks an inherited default
            g.m_280509_(x + 2, y + 2, x + 2 + 16, y + 2 + 16, GHOST_TINT);
        } else {
            // count badge for weapon pools; armour sets are read through their own pager instead
            List<String> list = listFor(slot);
            if (!ArmorKit.isArmorSlot(slot) && list.size() > 1)
                g.m_280056_(this.f_96547_, String.valueOf(list.size()),
                        x + SLOT - 7, y + SLOT - 9, C_SET, false);
        }
    }

    /** Vanilla-style inventory layout drawn inside the editor; clicking only reads the item id. */
    private void drawInventory(GuiGraphics g, int mouseX, int mouseY) {
        if (f_96541_ == null || f_96541_.f_91074_ == null) return;
        Inventory inv = f_96541_.f_91074_.m_150109_();
        g.m_280056_(this.f_96547_, "Your inventory", invLeft(), invLabelY(), C_HEAD, false);

        for (int i = 0; i < 36; i++) {
            int[] xy = invSlotPos(i);
            boolean hover = inBox(mouseX, mouseY, xy[0], xy[1], INV_SLOT, INV_SLOT);
            g.m_280509_(xy[0], xy[1], xy[0] + INV_SLOT, xy[1] + INV_SLOT, hover ? C_SLOT_HI : C_SLOT);
            ItemStack stack = inv.m_8020_(i);
            if (!stack.m_41619_()) g.m_280480_(stack, xy[0] + 1, xy[1] + 1);
        }
    }

    /** {@link #INV_SLOT} cells, with a 4 px gap between the hotbar and the rows above it. */
    private int[] invSlotPos(int i) {
        int col, row;
        if (i < 9) { col = i; row = 3; }
        else { col = (i - 9) % 9; row = (i - 9) / 9; }
        return new int[]{ invLeft() + col * INV_SLOT, invTop() + row * INV_SLOT + (row == 3 ? 4 : 0) };
    }

    private void drawSlotTooltip(GuiGraphics g, int mouseX, int mouseY) {
        String curioSlot = curioAt(mouseX, mouseY);
        if (curioSlot != null) { drawCurioTooltip(g, curioSlot, mouseX, mouseY); return; }
        ArmorySlot slot = slotAt(mouseX, mouseY);
        if (slot == null) return;
        boolean[] authored = new boolean[1];
        String id = displayed(slot, authored);
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237113_(slot.label));
        if (id.isEmpty()) {
            lines.add(Component.m_237113_("Automatic"));
        } else {
            ItemStack stack = stackOf(id);
            lines.add(stack.m_41619_() ? Component.m_237113_(id) : stack.m_41786_());
            lines.add(Component.m_237113_(authored[0] ? "Set by you" : "Automatic (preview)"));
        }
        lines.add(Component.m_237113_(slot.hint));
        g.m_280666_(this.f_96547_, lines, mouseX, mouseY);
    }

    private void drawCurioTooltip(GuiGraphics g, String slot, int mouseX, int mouseY) {
        List<String> pins = curioPins(slot);
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237113_(prettySlot(slot)));
        if (pins.isEmpty()) lines.add(Component.m_237113_("Empty"));
        else {
            String now = pins.get(ticks / CYCLE_TICKS % pins.size());
            ItemStack stack = stackOf(now);
            lines.add(stack.m_41619_() ? Component.m_237113_(now) : stack.m_41786_());
            if (pins.size() > 1)
                lines.add(Component.m_237113_(pins.size() + " alternatives, spread across the rank"));
        }
        lines.add(Component.m_237113_("Appearance only — grants no stats."));
        lines.add(Component.m_237113_(VRClientCache.armoryCanEdit
                ? "Click to browse, right-click to clear."
                : "Only the faction leader can edit."));
        g.m_280666_(this.f_96547_, lines, mouseX, mouseY);
    }

    /** "back_curio" -> "Back Curio": '_' and '-' become spaces, each word capitalised. */
    private static String prettySlot(String slot) {
        StringBuilder out = new StringBuilder(slot.length());
        boolean up = true;
        for (char c : slot.toCharArray()) {
            if (c == '_' || c == '-') { out.append(' '); up = true; continue; }
            out.append(up ? Character.toUpperCase(c) : c);
            up = false;
        }
        return out.toString();
    }

    // ------------------------------------------------------------------ input

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        int mouseX = (int) mx, mouseY = (int) my;

        // inventory strip: hold the clicked item's id (an empty cell clears it)
        int inv = invSlotAt(mouseX, mouseY);
        if (inv >= 0) {
            if (f_96541_ != null && f_96541_.f_91074_ != null) {
                ItemStack stack = f_96541_.f_91074_.m_150109_().m_8020_(inv);
                heldId = stack.m_41619_() ? "" : ArmoryItemPicker.idOf(stack);
            }
            return true;
        }

        ArmorySlot slot = slotAt(mouseX, mouseY);
        if (slot != null) {
            if (button == 1) {
                clearSlot(slot);
            } else if (!heldId.isEmpty()) {
                placeInSlot(slot, heldId);
                heldId = "";
            } else {
                openBrowser(slot);
            }
            return true;
        }
        String curioSlot = curioAt(mouseX, mouseY);
        if (curioSlot != null) {
            if (button == 1) clearCurio(curioSlot);
            else if (!heldId.isEmpty()) {
                send(C2SArmoryAction.Field.CURIO_ADD, curioSlot, 0, heldId);
                heldId = "";
            } else openCurioBrowser(curioSlot);
            return true;
        }
        // a click anywhere else in the panel drops the held item
        if (!heldId.isEmpty() && inBox(mouseX, mouseY, panelLeft(), panelTop(), panelW(), panelH())) {
            heldId = "";
            return true;
        }
        return super.m_6375_(mx, my, button);
    }

    private void placeInSlot(ArmorySlot slot, String id) {
        if (ArmorKit.isArmorSlot(slot)) send(C2SArmoryAction.Field.ARMOR_SET, slot.name(), kitPage, id);
        else send(C2SArmoryAction.Field.GEAR_ADD, slot.name(), 0, id);
    }

    /** Armour slots clear their piece on the current set; weapon slots remove the item currently
     *  shown. Nothing to clear on an unset slot. */
    private void clearSlot(ArmorySlot slot) {
        if (ArmorKit.isArmorSlot(slot)) {
            send(C2SArmoryAction.Field.ARMOR_SET, slot.name(), kitPage, "");
            return;
        }
        boolean[] authored = new boolean[1];
        String shown = displayed(slot, authored);
        if (!authored[0] || shown.isEmpty()) return;
        send(C2SArmoryAction.Field.GEAR_REMOVE, slot.name(), 0, shown);
    }

    private void clearCurio(String slot) {
        List<String> pins = curioPins(slot);
        if (pins.isEmpty()) return; // nothing pinned yet
        // remove exactly the one the user sees, not always the first pool entry
        send(C2SArmoryAction.Field.CURIO_REMOVE, slot, 0, pins.get(ticks / CYCLE_TICKS % pins.size()));
    }

    private void openBrowser(ArmorySlot slot) {
        openPicker(slot.label, null, id -> placeInSlot(slot, id));
    }

    /** Browse for a Curio slot, listing only items that fit it. */
    private void openCurioBrowser(String slot) {
        openPicker("Accessory — " + slot,
                stack -> CuriosBridge.fits(stack,
                        f_96541_ == null ? null : f_96541_.f_91073_, slot),
                id -> send(C2SArmoryAction.Field.CURIO_ADD, slot, 0, id));
    }

    /** Picker that returns to a fresh copy of this editor with the same kind, tier and pages. */
    private void openPicker(String what, Predicate<ItemStack> accepts,
                            Consumer<String> onPick) {
        if (f_96541_ == null || !VRClientCache.armoryCanEdit) return;
        f_96541_.m_91152_(new ArmoryItemPicker(
                rank.display + " / " + kind.display + " / T" + tier + " — " + what,
                accepts, onPick::accept, () -> {
                    ArmoryGearScreen back = new ArmoryGearScreen(parent, rank, thaiGroup);
                    back.kind = kind; back.tier = tier; back.kitPage = kitPage; back.curioPage = curioPage;
                    return back;
                }));
    }

    @Override
    public boolean m_7043_() { return false; }

    /**
     * Drop targets for an item dragged over this editor: every armour and hand slot, plus the
     * visible accessory slots the item fits. Empty when the viewer can't edit.
     */
    public List<GhostDropTarget> ghostTargets(ItemStack dragged) {
        List<GhostDropTarget> out = new ArrayList<>();
        if (dragged == null || dragged.m_41619_() || !VRClientCache.armoryCanEdit) return out;
        String id = ArmoryItemPicker.idOf(dragged);
        if (id == null || id.isEmpty()) return out;
        for (int i = 0; i < ArmorKit.SLOTS.length; i++) {
            ArmorySlot slot = ArmorKit.SLOTS[i];
            int[] xy = armorPos(i);
            out.add(new GhostDropTarget(xy[0], xy[1], SLOT, SLOT,
                    stack -> placeInSlot(slot, ArmoryItemPicker.idOf(stack))));
        }
        int n = 0;
        ArmorySlot main = kind.mainSlot();
        int[] hxy = handsPos(n++);
        out.add(new GhostDropTarget(hxy[0], hxy[1], SLOT, SLOT,
                stack -> placeInSlot(main, ArmoryItemPicker.idOf(stack))));
        if (kind.sidearmSlot() != null) {
            ArmorySlot sidearm = kind.sidearmSlot();
            hxy = handsPos(n++);
            out.add(new GhostDropTarget(hxy[0], hxy[1], SLOT, SLOT,
                    stack -> placeInSlot(sidearm, ArmoryItemPicker.idOf(stack))));
        }
        hxy = handsPos(n++);
        out.add(new GhostDropTarget(hxy[0], hxy[1], SLOT, SLOT,
                stack -> placeInSlot(ArmorySlot.OFFHAND, ArmoryItemPicker.idOf(stack))));
        hxy = handsPos(n);
        out.add(new GhostDropTarget(hxy[0], hxy[1], SLOT, SLOT,
                stack -> placeInSlot(ArmorySlot.SHIELDBREAKER, ArmoryItemPicker.idOf(stack))));
        List<String> slots = curioSlots();
        if (!slots.isEmpty()) {
            int start = curioPage * curioCapacity();
            for (int i = 0; i < curioCapacity() && start + i < slots.size(); i++) {
                String curioSlot = slots.get(start + i);
                if (!CuriosBridge.fits(dragged, f_96541_ == null ? null : f_96541_.f_91073_, curioSlot))
                    continue;
                int[] xy = curioCellPos(i);
                out.add(new GhostDropTarget(xy[0], xy[1], SLOT, SLOT,
                        stack -> send(C2SArmoryAction.Field.CURIO_ADD, curioSlot, 0,
                                ArmoryItemPicker.idOf(stack))));
            }
        }
        return out;
    }

    // ------------------------------------------------------------------ geometry + io

    private void send(C2SArmoryAction.Field field, String slot, int kitIndex, String id) {
        if (!VRClientCache.armoryCanEdit) return; // read-only viewers send no edits
        VRNetwork.CHANNEL.sendToServer(new C2SArmoryAction(field, key().encode(), slot, kitIndex, id, thaiGroup));
    }

    private ArmorySlot slotAt(int mx, int my) {
        for (int i = 0; i < ArmorKit.SLOTS.length; i++) {
            int[] xy = armorPos(i);
            if (inBox(mx, my, xy[0], xy[1], SLOT, SLOT)) return ArmorKit.SLOTS[i];
        }
        int i = 0;
        int[] xy = handsPos(i++);
        if (inBox(mx, my, xy[0], xy[1], SLOT, SLOT)) return kind.mainSlot();
        if (kind.sidearmSlot() != null) {
            xy = handsPos(i++);
            if (inBox(mx, my, xy[0], xy[1], SLOT, SLOT)) return kind.sidearmSlot();
        }
        xy = handsPos(i++);
        if (inBox(mx, my, xy[0], xy[1], SLOT, SLOT)) return ArmorySlot.OFFHAND;
        xy = handsPos(i);
        if (inBox(mx, my, xy[0], xy[1], SLOT, SLOT)) return ArmorySlot.SHIELDBREAKER;
        return null;
    }

    /** The accessory slot under the cursor on the current grid page, or null. */
    private String curioAt(int mx, int my) {
        List<String> slots = curioSlots();
        if (slots.isEmpty()) return null;
        int start = curioPage * curioCapacity();
        for (int i = 0; i < curioCapacity() && start + i < slots.size(); i++) {
            int[] xy = curioCellPos(i);
            if (inBox(mx, my, xy[0], xy[1], SLOT, SLOT)) return slots.get(start + i);
        }
        return null;
    }

    /** Vanilla inventory index (0..8 = hotbar, 9..35 = rows) under the cursor, or -1. */
    private int invSlotAt(int mx, int my) {
        for (int i = 0; i < 36; i++) {
            int[] xy = invSlotPos(i);
            if (inBox(mx, my, xy[0], xy[1], INV_SLOT, INV_SLOT)) return i;
        }
        return -1;
    }

    private static boolean inBox(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private static String shortId(String id) {
        int c = id.indexOf(':');
        return c >= 0 ? id.substring(c + 1) : id;
    }

    private static void drawBorder(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.m_280509_(x, y, x + w, y + 1, color);
        g.m_280509_(x, y + h - 1, x + w, y + h, color);
        g.m_280509_(x, y, x + 1, y + h, color);
        g.m_280509_(x + w - 1, y, x + w, y + h, color);
    }
}
