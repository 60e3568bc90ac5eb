/*
 * Shows a server-sent S2CReveData snapshot and turns each button press into a C2SReveAction packet
 * made of an action code, an optional army UUID and an int value. accept is the only way in: it
 * either opens a new instance or swaps the data of the one already showing and rebuilds its
 * widgets. The only local state is selectedGroup, an index into data.groups that the arrow buttons
 * move and the middle button sends. Without a HEROBRINE, only the two supply buttons and the
 * purchase button are built.
 */
package com.example.villagerecruits.client.reve;

import com.example.villagerecruits.economy.merchant.RecruitBuyPricing;
import com.example.villagerecruits.network.C2SReveAction;
import com.example.villagerecruits.network.S2CReveData;
import com.example.villagerecruits.network.VRNetwork;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Reve command screen: supplies, HEROBRINE purchase, army assignment, summons and loadout. */
public final class ReveScreen extends Screen {
    private S2CReveData data;
    /**
     * Index into data.groups; it is kept in range by the clamp in accept and the floorMod in
     * select.
     */
    private int selectedGroup;

    /**
     * The constructor is private, so instances are created only through accept.
     */
    private ReveScreen(S2CReveData data) {
        super(Component.m_237113_("Reve"));
        this.data = data;
    }

    public static void accept(S2CReveData data) {
        // Snapshots that are null or not marked valid are dropped, leaving any open screen
        // unchanged.
        if (data == null || !data.valid) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof ReveScreen screen) {
            screen.data = data;
            // The clamp keeps the index usable when the list shrinks. With selectedGroup 4 and 3
            // new groups it becomes min(4, 2) = 2, and with no groups it becomes 0.
            screen.selectedGroup = Math.min(screen.selectedGroup, Math.max(0, data.groups.size() - 1));
            // Labels are built from data inside m_7856_, so the widgets must be rebuilt after the
            // swap.
            screen.m_232761_();
        } else {
            mc.m_91152_(new ReveScreen(data));
        }
    }

    @Override
    protected void m_7856_() {
        // The panel is at most 390 wide and has two halves with an 8-pixel gap. For a width of
        // 400, w is 380, half is 186 and x is 10.
        int w = Math.min(390, this.f_96543_ - 20);
        int half = (w - 8) / 2;
        int x = (this.f_96543_ - w) / 2;
        int y = Math.max(8, (this.f_96544_ - 300) / 2);

        m_142416_(Button.m_253074_(Component.m_237113_("Supplies 1"), b -> actClose(C2SReveAction.OPEN_STORAGE_1)).m_252987_(x, y + 24, half, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Supplies 2"), b -> actClose(C2SReveAction.OPEN_STORAGE_2)).m_252987_(x + half + 8, y + 24, half, 20).m_253136_());

        if (!data.hasHerobrine) {
            m_142416_(Button.m_253074_(Component.m_237113_("Buy HEROBRINE — " + data.purchaseCost + " emerald blocks"), b -> act(C2SReveAction.BUY_HEROBRINE, null, 0))
                    .m_252987_(x, y + 55, w, 20).m_253136_());
            // Returning here skips every army, summon and loadout control until data.hasHerobrine
            // is true.
            return;
        }

        m_142416_(Button.m_253074_(Component.m_237113_("Protect me" + (data.protectOwner ? " ✓" : "")), b -> act(C2SReveAction.PROTECT_OWNER, null, 0))
                .m_252987_(x, y + 54, half, 20).m_253136_());
        // get(selectedGroup) is reached only when the list is non-empty, and the index is in range
        // by the clamps above.
        String group = data.groups.isEmpty() ? "No armies" : data.groups.get(selectedGroup).name() + " (" + data.groups.get(selectedGroup).size() + ")";
        m_142416_(Button.m_253074_(Component.m_237113_("<"), b -> select(-1)).m_252987_(x + half + 8, y + 54, 22, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_(group), b -> assign()).m_252987_(x + half + 32, y + 54, half - 56, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_(">"), b -> select(1)).m_252987_(x + w - 22, y + 54, 22, 20).m_253136_());

        m_142416_(Button.m_253074_(Component.m_237113_("Summon type: " + RecruitBuyPricing.labelFor(data.summonType) + " (" + data.summonPrice + " souls)"),
                b -> act(C2SReveAction.CYCLE_SUMMON, null, Screen.m_96638_() ? -1 : 1)).m_252987_(x, y + 82, w, 20).m_253136_());
        Button summon = Button.m_253074_(Component.m_237113_("Summon soldier — " + data.summons + "/" + data.summonCap), b -> act(C2SReveAction.SUMMON, null, 0))
                .m_257505_(Tooltip.m_257550_(Component.m_237113_("Unlocked at level 5. Summons remain until killed.")))
                .m_252987_(x, y + 108, w, 20).m_253136_();
        // f_93623_ is true only when all three limits pass. For example, level 5 with 30 souls
        // against a price of 40 leaves it false.
        summon.f_93623_ = data.level >= 5 && data.souls >= data.summonPrice && data.summons < data.summonCap;
        m_142416_(summon);

        m_142416_(Button.m_253074_(Component.m_237113_("Open HEROBRINE Armory"), b -> {
            if (this.f_96541_ != null) this.f_96541_.m_91152_(new ReveLoadoutScreen(this));
        }).m_257505_(Tooltip.m_257550_(Component.m_237113_("Select melee weapons, armor, offhand and food from your inventory. Modded items are supported.")))
                .m_252987_(x, y + 142, w, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Save currently worn loadout (shortcut)"), b -> act(C2SReveAction.CAPTURE_EQUIPMENT, null, 0))
                .m_257505_(Tooltip.m_257550_(Component.m_237113_("Optional shortcut. Reve crafts and instantly smelts replacements from Supplies.")))
                .m_252987_(x, y + 168, w, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("HEROBRINE level " + data.level + " — Upgrade: 50 emerald blocks"), b -> act(C2SReveAction.LEVEL_UP_HEROBRINE, null, 0))
                .m_257505_(Tooltip.m_257550_(Component.m_237113_("Pay Reve 50 emerald blocks to increase HEROBRINE's level by one.")))
                .m_252987_(x, y + 194, w, 20).m_253136_());
    }

    private void select(int delta) {
        if (data.groups.isEmpty()) return;
        // floorMod wraps in both directions: index 0 with delta -1 and 3 groups gives 2.
        selectedGroup = Math.floorMod(selectedGroup + delta, data.groups.size());
        // Rebuilding is needed because the middle button's label holds the selected army's name
        // and size.
        m_232761_();
    }

    private void assign() {
        // With no armies, nothing is sent.
        if (data.groups.isEmpty()) return;
        UUID id = data.groups.get(selectedGroup).id();
        act(C2SReveAction.ASSIGN_GROUP, id, 0);
    }

    private void actClose(int action) {
        act(action, null, 0);
        // The packet is sent before m_7379_ is called on this screen.
        this.m_7379_();
    }

    /**
     * Every server-bound action from this screen goes through this one packet type; group is null
     * and value is 0 for actions that do not use them.
     */
    private void act(int action, UUID group, int value) {
        VRNetwork.CHANNEL.sendToServer(new C2SReveAction(action, group, value));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        int w = Math.min(390, this.f_96543_ - 20);
        int x = (this.f_96543_ - w) / 2;
        // This is the same y as in m_7856_. The stats start at y + 220, below the last button,
        // which ends at y + 214.
        int y = Math.max(8, (this.f_96544_ - 300) / 2);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, y + 5, 0xFF55FF);
        if (data.hasHerobrine) {
            graphics.m_280137_(this.f_96547_, "Souls: " + data.souls, this.f_96543_ / 2, y + 220, 0xE0E0E0);
            graphics.m_280137_(this.f_96547_, "Weapon: " + data.main + "   Armor: " + data.armor, this.f_96543_ / 2, y + 236, 0xB0B0B0);
            graphics.m_280137_(this.f_96547_, "Food: " + data.food, this.f_96543_ / 2, y + 250, 0xB0B0B0);
        } else {
            // This line sits at y + 88, below the purchase button, which spans y + 55 to y + 75.
            graphics.m_280137_(this.f_96547_, "Only one HEROBRINE may be alive at a time.", this.f_96543_ / 2, y + 88, 0xAAAAAA);
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() { return false; }
}
