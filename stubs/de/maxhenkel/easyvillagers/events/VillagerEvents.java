// Stand-in for Easy Villagers' de.maxhenkel.easyvillagers.events.VillagerEvents: picking a villager up as an item,
// the method the project's mixin guards; written from its callers in this project.
package de.maxhenkel.easyvillagers.events;

import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;

public class VillagerEvents {
    /** Takes the villager out of the world for the player (the item form is not stood in). */
    public static void pickUp(Villager villager, Player player) {
        if (villager == null || player == null) return;
        villager.m_146870_();
    }
}
