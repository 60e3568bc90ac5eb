// Stand-in for the Workers mod's com.talhanation.workers.entities.workarea.KitchenArea: where a cook works, and
// whether it feeds villagers; written from its callers in this project.
package com.talhanation.workers.entities.workarea;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class KitchenArea extends AbstractWorkAreaEntity {
    private boolean feedVillagers;

    public KitchenArea(EntityType<? extends KitchenArea> type, Level level) {
        super(type, level);
    }

    public boolean getFeedVillagers() { return feedVillagers; }
    public void setFeedVillagers(boolean b) { this.feedVillagers = b; }
}
