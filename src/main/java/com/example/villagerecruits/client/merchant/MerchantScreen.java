/*
 * Client view of the village merchants' data from the server, in three tabs over one list of rows.
 * init lays out tab buttons, a row selector, one amount box and the open tab's action buttons, and
 * each action sends a packet built from the selected row's key and the parsed amount. The screen
 * changes no data itself: it waits for the server's next data, which accept swaps into the open
 * screen. Tab, selection and typed text are fields, so they survive the widget rebuild on each tab
 * change, selection step and refresh. The nested Clicks handler records the last merchant
 * right-clicked, which enables the Stock tab's emerald floor button.
 */
package com.example.villagerecruits.client.merchant;

import com.example.villagerecruits.economy.merchant.MerchantPricing;
import com.example.villagerecruits.economy.merchant.MerchantResources;
import com.example.villagerecruits.network.C2SMerchantAutoSell;
import com.example.villagerecruits.network.C2SMerchantBuy;
import com.example.villagerecruits.network.C2SMerchantDeposit;
import com.example.villagerecruits.network.C2SMerchantOffer;
import com.example.villagerecruits.network.C2SMerchantOrder;
import com.example.villagerecruits.network.C2SMerchantSetEmeraldFloor;
import com.example.villagerecruits.network.C2SMerchantSetPrice;
import com.example.villagerecruits.network.C2SMerchantSetRecruitTax;
import com.example.villagerecruits.network.C2SMerchantSetReserve;
import com.example.villagerecruits.network.C2SMerchantTrade;
import com.example.villagerecruits.network.C2SMerchantWithdraw;
import com.example.villagerecruits.network.S2CMerchantData;
import com.example.villagerecruits.network.VRNetwork;
import com.example.villagerecruits.structures.production.ProductionYields;
import com.talhanation.workers.entities.MerchantEntity;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The village merchant's shop: the Buy tab sells what the village spares, the leader's Offers tab
 * sets what his merchants deal in and at what price, the Stock tab the reserve, auto-sale and
 * the treasury. Every reply of the server refreshes it.
 */
public final class MerchantScreen extends Screen {
    /**
     * A tab's index here is the value held in tab: 0 Buy, 1 Offers, 2 Stock.
     */
    private static final String[] TABS = {"Buy", "Offers", "Stock"};

    /** The merchant the player last right-clicked, for his emerald floor; null when none is known. */
    private static UUID merchant;

    private S2CMerchantData data;
    private int tab;
    /**
     * Index into data.rows, kept in range by accept and select.
     */
    private int selected;
    private String amount = "";
    private String name = "";

    private MerchantScreen(S2CMerchantData data) {
        super(Component.m_237113_("Village Merchant"));
        this.data = data;
    }

    /** Opens the shop, or refreshes the one already open. */
    public static void accept(S2CMerchantData data) {
        if (data == null) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof MerchantScreen old) {
            old.data = data;
            // Pulls the selection back when the list shrinks: 7 with 5 new rows becomes 4. An
            // empty list gives 0, and row() then returns null.
            old.selected = Math.min(old.selected, Math.max(0, data.rows.size() - 1));
            old.m_232761_();
        } else {
            mc.m_91152_(new MerchantScreen(data));
        }
    }

    private int panelW() { return Math.min(400, this.f_96543_ - 20); }
    private int left() { return (this.f_96543_ - panelW()) / 2; }
    private int top() { return Math.max(4, (this.f_96544_ - 232) / 2); }

    @Override
    protected void m_7856_() {
        // The panel splits into two columns: half is each column's width and cx the right column's
        // left edge. A 400 wide panel gives half 196 and cx at x + 204.
        int x = left(), y = top(), half = (panelW() - 8) / 2, cx = x + half + 8;
        for (int i = 0; i < TABS.length; i++) {
            int t = i;
            Button b = m_142416_(Button.m_253074_(Component.m_237113_(TABS[i]), p -> { tab = t; m_232761_(); })
                    .m_252987_(x + i * 64, y + 14, 60, 18).m_253136_());
            // The open tab's button is disabled to mark it.
            b.f_93623_ = tab != i;
        }
        // Sends an empty trade request, and the server's reply arrives through accept.
        m_142416_(Button.m_253074_(Component.m_237113_("Refresh"), b -> VRNetwork.CHANNEL.sendToServer(new C2SMerchantTrade()))
                .m_252987_(x + panelW() - 60, y + 14, 60, 18).m_253136_());

        // Captured once per build. The action lambdas use this row, which stays current because
        // every selection change rebuilds the widgets.
        S2CMerchantData.Row row = row();
        m_142416_(Button.m_253074_(Component.m_237113_("<"), b -> select(-1)).m_252987_(cx, y + 36, 20, 18).m_253136_());
        // A label with no action, showing the selected row and its tab value.
        m_142416_(Button.m_253074_(Component.m_237113_(row == null ? "-" : row.display() + ": " + value(row)), b -> {})
                .m_252987_(cx + 24, y + 36, half - 48, 18).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_(">"), b -> select(1)).m_252987_(cx + half - 20, y + 36, 20, 18).m_253136_());

        EditBox amountBox = new EditBox(this.f_96547_, cx, y + 58, half, 18, Component.m_237113_("Amount"));
        // Nine digits cannot overflow an int: 999999999 is below Integer.MAX_VALUE.
        amountBox.m_94199_(9);
        amountBox.m_94144_(amount);
        amountBox.m_94151_(s -> amount = s);
        m_142416_(amountBox);

        int by = y + 80;
        if (tab == 0) {
            action(cx, by, half, "Buy selected", () -> {
                if (row != null) VRNetwork.CHANNEL.sendToServer(new C2SMerchantBuy(row.key(), amount()));
            });
        } else if (tab == 1) {
            action(cx, by, half, "Set price", () -> {
                if (row != null) VRNetwork.CHANNEL.sendToServer(new C2SMerchantSetPrice(row.key(), amount()));
            });
            action(cx, by + 22, half, "+ Add material", () -> {
                String key = MerchantResources.counterKeyOf(held());
                // Sends nothing when the held item has no counter key.
                if (key != null) VRNetwork.CHANNEL.sendToServer(new C2SMerchantOffer(key, true));
            });
            // The label follows the row's state, and the packet asks for the opposite of that
            // state.
            action(cx, by + 44, half, row != null && row.shopEnabled() ? "Stop selling" : "Offer for sale", () -> {
                if (row != null) VRNetwork.CHANNEL.sendToServer(new C2SMerchantOffer(row.key(), !row.shopEnabled()));
            });
            action(cx, by + 66, half, "Keep held item in stock", () -> {
                ItemStack st = held();
                // An empty hand sends nothing. Otherwise the held item's id goes with the amount.
                if (!st.m_41619_()) VRNetwork.CHANNEL.sendToServer(new C2SMerchantOrder(ProductionYields.itemId(st), amount()));
            });
            EditBox nameBox = new EditBox(this.f_96547_, cx, by + 88, half, 18, Component.m_237113_("Recruit option"));
            nameBox.m_94144_(name);
            nameBox.m_94151_(s -> name = s);
            m_142416_(nameBox);
            action(cx, by + 110, half, "Set recruit tax", () -> {
                // Blank names send nothing, and surrounding spaces are stripped.
                if (!name.isBlank()) VRNetwork.CHANNEL.sendToServer(new C2SMerchantSetRecruitTax(name.strip(), amount()));
            });
        } else {
            action(cx, by, half, "Set reserve", () -> {
                if (row != null) VRNetwork.CHANNEL.sendToServer(new C2SMerchantSetReserve(row.key(), amount()));
            });
            // Two buttons side by side in the right column with a 4 pixel gap.
            int w = (half - 4) / 2;
            m_142416_(Button.m_253074_(Component.m_237113_("Auto-sell on"), b -> {
                if (row != null) VRNetwork.CHANNEL.sendToServer(new C2SMerchantAutoSell(row.key(), true, amount()));
            }).m_252987_(cx, by + 22, w, 18).m_253136_());
            m_142416_(Button.m_253074_(Component.m_237113_("Auto-sell off"), b -> {
                if (row != null) VRNetwork.CHANNEL.sendToServer(new C2SMerchantAutoSell(row.key(), false, amount()));
            }).m_252987_(cx + w + 4, by + 22, w, 18).m_253136_());
            m_142416_(Button.m_253074_(Component.m_237113_("Withdraw"), b ->
                    VRNetwork.CHANNEL.sendToServer(new C2SMerchantWithdraw(amount()))).m_252987_(cx, by + 44, w, 18).m_253136_());
            m_142416_(Button.m_253074_(Component.m_237113_("Deposit"), b ->
                    VRNetwork.CHANNEL.sendToServer(new C2SMerchantDeposit(amount()))).m_252987_(cx + w + 4, by + 44, w, 18).m_253136_());
            // Shown only once a merchant has been right-clicked. The id is copied so the button
            // keeps the merchant known when it was built.
            if (merchant != null) {
                UUID m = merchant;
                action(cx, by + 66, half, "Set emerald floor", () ->
                        VRNetwork.CHANNEL.sendToServer(new C2SMerchantSetEmeraldFloor(m, amount())));
            }
        }
        m_142416_(Button.m_253074_(Component.m_237113_("Close"), b -> m_7379_())
                .m_252987_(x + panelW() - 60, y + 212, 60, 18).m_253136_());
    }

    private void action(int x, int y, int w, String label, Runnable run) {
        m_142416_(Button.m_253074_(Component.m_237113_(label), b -> run.run()).m_252987_(x, y, w, 18).m_253136_());
    }

    private S2CMerchantData.Row row() {
        // Relies on selected being in range whenever rows exist.
        return data.rows.isEmpty() ? null : data.rows.get(selected);
    }

    private void select(int delta) {
        if (data.rows.isEmpty()) return;
        // Wraps both ways: from 0, one step back over 5 rows gives 4.
        selected = Math.floorMod(selected + delta, data.rows.size());
        m_232761_();
    }

    /** What the open tab says of a line: its sale price (or that it is not sold), its buy / sell prices, or its reserve. */
    private String value(S2CMerchantData.Row r) {
        // Compares against the CLOSED marker to show a line as not for sale.
        String sells = r.sellPrice() == MerchantPricing.CLOSED ? null : String.valueOf(r.sellPrice());
        // On Offers, price 8, sell price 12 and the shop off read "8 / 12 (shop off)".
        return tab == 0 ? (sells == null ? "not for sale" : sells + "/emerald")
                : tab == 1 ? r.price() + " / " + (sells == null ? "-" : sells) + (r.shopEnabled() ? "" : " (shop off)")
                : "reserve " + r.reserve();
    }

    private int amount() {
        try {
            // Blank or non-numeric text gives 0 through the catch, and negatives clamp to 0: " 12
            // " gives 12, "-3" gives 0.
            return Math.max(0, Integer.parseInt(amount.strip()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private ItemStack held() {
        // Gives an empty stack rather than null when there is no player.
        return this.f_96541_.f_91074_ == null ? ItemStack.f_41583_ : this.f_96541_.f_91074_.m_21205_();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        m_280273_(g);
        int x = left(), y = top();
        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, y + 2, 0xFFD36A);
        String head = tab == 0 ? "Sells (units/emerald)" : tab == 1 ? "Buys / sells (units/emerald)" : "Reserve";
        g.m_280488_(this.f_96547_, head, x, y + 38, 0xA0A0A0);
        // Draws at most 16 rows at 10 pixel steps from y + 50, ending before the emerald line at y
        // + 218. Rows past 16 can still be reached with the arrows.
        for (int i = 0; i < data.rows.size() && i < 16; i++) {
            S2CMerchantData.Row r = data.rows.get(i);
            g.m_280488_(this.f_96547_, (i == selected ? "> " : "  ") + r.display() + ": " + value(r),
                    x, y + 50 + i * 10, i == selected ? 0xFFFFFF : 0xD0D0D0);
        }
        g.m_280488_(this.f_96547_, "Merchants' emeralds: " + data.emeralds, x, y + 218, 0x55FF55);
        super.m_88315_(g, mx, my, pt);
    }

    @Override public boolean m_7043_() { return false; }

    /** Remembers the merchant the player right-clicks, on the client, for the Stock tab's emerald floor. */
    @Mod.EventBusSubscriber(modid = "village_recruits", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
    public static final class Clicks {
        private Clicks() {}

        @SubscribeEvent
        public static void onInteract(PlayerInteractEvent.EntityInteract event) {
            // Only the client-side interaction event is recorded, and only for merchant entities.
            if (event.getLevel().m_5776_() && event.getTarget() instanceof MerchantEntity m) merchant = m.m_20148_();
        }
    }
}
