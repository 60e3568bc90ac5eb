// Stand-in for Forge 1.20.1's net.minecraftforge.client.event.RenderNameTagEvent: fired when an entity's name tag
// may be drawn; listeners may change its text, and with the result force it shown (ALLOW) or hidden (DENY).
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.eventbus.api.Event;

@Event.HasResult
public class RenderNameTagEvent extends EntityEvent {
    private Component content;

    public RenderNameTagEvent(Entity entity, Component content, EntityRenderer<?> entityRenderer, PoseStack poseStack,
                              MultiBufferSource multiBufferSource, int packedLight, float partialTick) {
        super(entity);
        this.content = content;
    }

    public void setContent(Component contents) {
        this.content = contents;
    }

    public Component getContent() {
        return content;
    }
}
