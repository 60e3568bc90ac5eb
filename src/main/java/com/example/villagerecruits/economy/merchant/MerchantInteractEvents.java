/*
 * Handles Forge entity-interact events on the server side. It only acts on a main-hand click by a
 * server player on a MerchantEntity, while village merchants are enabled and
 * VillageMerchantManager counts that entity as one. It then looks up the player's faction and
 * passes it to S2CMerchantData with a ServerLevel taken from the player's server. The event is
 * left uncancelled in every branch.
 */
package com.example.villagerecruits.economy.merchant;

import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.network.S2CMerchantData;
import com.talhanation.workers.entities.MerchantEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** A right-click on a village merchant sends a faction member his faction's shop, which opens the merchant screen. */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class MerchantInteractEvents {

    private MerchantInteractEvents() {}

    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        // Forge fires this event once per hand, so the main-hand check keeps the packet from going
        // out twice; the ServerPlayer check skips the client side.
        if (event.getHand() != InteractionHand.MAIN_HAND || !(event.getEntity() instanceof ServerPlayer sp)) return;
        if (!(event.getTarget() instanceof MerchantEntity m) || !VillageMerchantManager.enabled()
                || !VillageMerchantManager.isVillageMerchant(m)) return;
        VillageFaction faction = VillageFactionManager.getFactionForPlayer(sp);
        // A player outside any faction gets nothing.
        if (faction == null) return;
        ServerLevel level = sp.m_20194_().m_129783_();
        S2CMerchantData.send(sp, level, faction);
    }
}
