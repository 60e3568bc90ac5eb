// Stand-in for the Workers mod's com.talhanation.workers.entities.workarea.LumberArea: where a lumberjack cuts
// trees, with its replanting, sapling, leaf-shearing and log-stripping settings; written from its callers here.
package com.talhanation.workers.entities.workarea;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class LumberArea extends AbstractWorkAreaEntity {
    private boolean replant;
    private ItemStack saplingStack;
    private boolean shearLeaves;
    private boolean stripLogs;

    public LumberArea(EntityType<? extends LumberArea> type, Level level) {
        super(type, level);
    }

    public boolean getReplant() { return replant; }
    public void setReplant(boolean b) { this.replant = b; }
    public ItemStack getSaplingStack() { return saplingStack; }
    public void setSaplingStack(ItemStack stack) { this.saplingStack = stack; }
    public boolean getShearLeaves() { return shearLeaves; }
    public void setShearLeaves(boolean b) { this.shearLeaves = b; }
    public boolean getStripLogs() { return stripLogs; }
    public void setStripLogs(boolean b) { this.stripLogs = b; }
}
