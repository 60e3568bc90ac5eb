/*
 * Lets any faction member buy a merchant resource from his village with emeralds from his
 * inventory. handle resolves the sender's faction and the resource by key, then calls buy. If buy
 * returns nothing, handle sends a chat line built by whyNothing, which repeats buy's checks in the
 * same order to name the first one that fails. The merchant data is resent either way. buy prices
 * the goods with MerchantPricing and caps the amount by sellable stock and by the emeralds held.
 * It then rounds down to whole items, removes the emeralds, takes the stock, deposits the payment
 * and hands over the items.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.economy.materials.VillagePhysicalStock;
import com.example.villagerecruits.economy.merchant.MerchantPricing;
import com.example.villagerecruits.economy.merchant.MerchantResources;
import com.example.villagerecruits.economy.merchant.VillageMerchantManager;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.network.NetworkEvent;

/**
 * Merchant screen → a member asks to buy units of a resource from the village shop: at the
 * shop's sell price, never below the floor the village keeps, paid with emeralds from his
 * inventory (as many as he can pay for) into the village's merchants.
 */
public class C2SMerchantBuy {
    private final String key;
    private final int amount;

    public C2SMerchantBuy(String key, int amount) {
        this.key = key;
        this.amount = amount;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(key);
        buf.writeInt(amount);
    }

    public static C2SMerchantBuy decode(FriendlyByteBuf buf) {
        return new C2SMerchantBuy(buf.m_130277_(), buf.readInt());
    }

    public static void handle(C2SMerchantBuy msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sp = ctx.getSender();
            if (sp == null) return;
            ServerLevel level = sp.m_20194_().m_129783_();
            // Unlike the settings packets, buying needs only a faction, not leadership.
            VillageFaction faction = VillageFactionManager.getFactionForPlayer(sp);
            if (faction == null) return;
            MerchantResources.Res res = MerchantResources.byKey(msg.key);
            if (buy(sp, level, faction, res, msg.amount) <= 0)
                sp.m_213846_(Component.m_237113_("[Merchant] Nothing bought: " + whyNothing(level, faction, res, msg.amount)));
            S2CMerchantData.send(sp, level, faction);
        });
        ctx.setPacketHandled(true);
    }

    /** Why {@link #buy} took nothing. */
    static String whyNothing(ServerLevel level, VillageFaction faction, MerchantResources.Res res, int amount) {
        // The final fallback covers buy's remaining exits: no item for the resource, or too few
        // affordable units for one whole item.
        if (res == null) return "the merchant does not deal in that.";
        if (amount <= 0) return "enter how many units to buy.";
        // The price is looked up against current stock exactly as buy does, so both agree on
        // whether the shop is closed.
        if (MerchantPricing.sellUnitsPerEmerald(level, faction, res, MerchantPricing.currentStock(faction, res)) == MerchantPricing.CLOSED)
            return "the merchant does not sell " + res.display + ".";
        if (MerchantPricing.sellableUnits(level, faction, res) <= 0) return "the village has no " + res.display + " to spare.";
        return "your emeralds do not pay for one whole item of that amount.";
    }

    /** Hands over up to {@code amount} units for emeralds; returns the units bought. */
    static int buy(ServerPlayer sp, ServerLevel level, VillageFaction faction, MerchantResources.Res res, int amount) {
        if (res == null || amount <= 0) return 0;
        // upe is the number of units sold per emerald at current stock; the CLOSED value marks a
        // resource the merchant does not sell.
        int upe = MerchantPricing.sellUnitsPerEmerald(level, faction, res, MerchantPricing.currentStock(faction, res));
        if (upe == MerchantPricing.CLOSED) return 0;
        // Building resources map to their family's canonical item, and the others map their key to
        // a weapon item.
        Item item = res.isBuild() ? VillagePhysicalStock.canonical(res.family) : MerchantResources.weaponItem(res.key);
        if (item == null) return 0;
        // per is the number of units one item carries, floored at 1 so the division below never
        // divides by zero.
        int per = Math.max(1, MerchantResources.unitsOf(new ItemStack(item), res));
        Inventory inv = sp.m_150109_();
        int emeralds = 0;
        // Emeralds are counted across every slot before anything is removed.
        for (int i = 0; i < inv.m_6643_(); i++)
            if (inv.m_8020_(i).m_150930_(Items.f_42616_)) emeralds += inv.m_8020_(i).m_41613_();
        // Example: amount 50, 40 sellable units, and 3 emeralds at upe 8 give min(50, 40, 24) = 24
        // units.
        int units = Math.min(Math.min(amount, MerchantPricing.sellableUnits(level, faction, res)), emeralds * upe);
        // Continuing the example with per 5, the 24 units become 4 whole items, so units drops to
        // 20; a remainder smaller than one item is never sold.
        int items = units / per;
        if (items <= 0) return 0;
        units = items * per;
        // Cost rounds up: 20 units at 8 per emerald cost (20 + 7) / 8 = 3 emeralds. Since units
        // never exceeds emeralds * upe, cost never exceeds the emeralds counted above.
        int cost = (units + upe - 1) / upe;
        // Emeralds are removed from the lowest slots upward until cost is covered.
        for (int i = 0, left = cost; i < inv.m_6643_() && left > 0; i++) {
            ItemStack st = inv.m_8020_(i);
            if (!st.m_150930_(Items.f_42616_)) continue;
            int take = Math.min(left, st.m_41613_());
            st.m_41774_(take);
            left -= take;
        }
        // Building stock is taken in one call. For other resources each stock key is drawn from in
        // turn, and units shrinks by what each one returns, so later keys supply only the
        // remainder.
        if (res.isBuild()) VillageMaterialStock.take(level, faction, res.family, units);
        else for (String k : MerchantResources.stockKeys(res)) units -= VillageEquipmentStock.take(level, faction, k, units);
        // The emeralds paid go to the faction's merchants through VillageMerchantManager.
        VillageMerchantManager.depositLoadedEmeralds(level, faction, cost);
        // Items are handed out in stacks no larger than the item's max stack size, for example 130
        // items with a max of 64 become 64, 64 and 2. A stack the inventory does not accept goes
        // to the player's fallback call.
        int maxStack = new ItemStack(item).m_41741_();
        for (int left = items; left > 0; left -= maxStack) {
            ItemStack stack = new ItemStack(item, Math.min(maxStack, left));
            if (!inv.m_36054_(stack)) sp.m_36176_(stack, false);
        }
        // Returns the units bought, always a whole multiple of per.
        return items * per;
    }
}
