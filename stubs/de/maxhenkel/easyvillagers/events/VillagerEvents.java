// Stand-in for Easy Villagers' de.maxhenkel.easyvillagers.events.VillagerEvents: a sneaking player's right click on a
// villager picks it up as an item (the method the project's mixin guards); written from its callers in this project.
package de.maxhenkel.easyvillagers.events;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "easy_villagers")
public class VillagerEvents {
    @SubscribeEvent
    public static void onClick(PlayerInteractEvent.EntityInteract event) {
        // The pick-up is the server's: the client here holds no copy of the villager to take.
        if (event.getLevel().m_5776_() || !(event.getTarget() instanceof Villager villager) || !event.getEntity().m_6144_()) return;
        pickUp(villager, event.getEntity());
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
    }

    /** Takes the villager out of the world for the player (the item form is not stood in). */
    public static void pickUp(Villager villager, Player player) {
        if (villager == null || player == null) return;
        villager.m_146870_();
    }
}
