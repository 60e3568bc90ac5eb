package com.example.villagerecruits.client;

import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** A screen box an item dragged from the inventory can be dropped on, and what the drop does. */
@OnlyIn(Dist.CLIENT)
public record GhostDropTarget(int x, int y, int width, int height, Consumer<ItemStack> onDrop) {
}
