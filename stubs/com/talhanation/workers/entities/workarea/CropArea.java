// Stand-in for the Workers mod's com.talhanation.workers.entities.workarea.CropArea: a field a farmer works, with
// the seed it plants and the crop type following from that seed; written from its callers in this project.
package com.talhanation.workers.entities.workarea;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class CropArea extends AbstractWorkAreaEntity {
    private ItemStack seedStack;
    private String cropType = "";

    public CropArea(EntityType<? extends CropArea> type, Level level) {
        super(type, level);
    }

    public ItemStack getSeedStack() { return seedStack; }
    public void setSeedStack(ItemStack stack) { this.seedStack = stack; }
    public String getCropType() { return cropType; }

    /** Sets the crop type from the seed stack. */
    public void updateType() {
        this.cropType = seedStack == null || seedStack.m_41619_() ? "" : seedStack.m_41778_();
    }
}
