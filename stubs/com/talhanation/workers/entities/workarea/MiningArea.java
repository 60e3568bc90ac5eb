// Stand-in for the Workers mod's com.talhanation.workers.entities.workarea.MiningArea: where a miner digs; written from its callers in this project.
package com.talhanation.workers.entities.workarea;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class MiningArea extends AbstractWorkAreaEntity {
    public MiningArea(EntityType<? extends MiningArea> type, Level level) {
        super(type, level);
    }
}
