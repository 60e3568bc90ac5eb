// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.ArmedModel: a model with arms that can hold items.
package net.minecraft.client.model;

public interface ArmedModel {
}
