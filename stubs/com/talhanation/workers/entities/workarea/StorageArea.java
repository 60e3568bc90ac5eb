// Stand-in for the Workers mod's com.talhanation.workers.entities.workarea.StorageArea: the storage a kind of worker
// brings its goods to (the kinds it serves kept as a bit mask); written from its callers in this project.
package com.talhanation.workers.entities.workarea;

import java.util.EnumSet;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class StorageArea extends AbstractWorkAreaEntity {
    public enum StorageType {
        FARMERS, LUMBERS, MINERS, FISHERMAN, ANIMAL_FARMERS, COOK;

        public int getIndex() { return ordinal(); }
    }

    private int storageTypes;

    public StorageArea(EntityType<? extends StorageArea> type, Level level) {
        super(type, level);
    }

    public EnumSet<StorageType> getStorageTypes() {
        EnumSet<StorageType> out = EnumSet.noneOf(StorageType.class);
        for (StorageType t : StorageType.values()) if ((storageTypes & (1 << t.getIndex())) != 0) out.add(t);
        return out;
    }

    public void setStorageTypes(int mask) { this.storageTypes = mask; }
}
