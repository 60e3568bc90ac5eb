// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.HeadedModel: a model with a head that can wear items.
package net.minecraft.client.model;

public interface HeadedModel {
}
