// Stand-in for Forge 1.20.1's net.minecraftforge.client.extensions.common.IClientItemExtensions: the client-side
// extras an item may give (here the arm pose it is held in). No item here registers any, so every item gets the
// default, which leaves the pose to the game (null).
package net.minecraftforge.client.extensions.common;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public interface IClientItemExtensions {
    IClientItemExtensions DEFAULT = new IClientItemExtensions() {
    };

    /** The extensions of the stack's item. */
    static IClientItemExtensions of(ItemStack stack) {
        return DEFAULT;
    }

    /** The pose of the arm holding the item, or null for the game's own. */
    default HumanoidModel.ArmPose getArmPose(LivingEntity entityLiving, InteractionHand hand, ItemStack itemStack) {
        return null;
    }
}
