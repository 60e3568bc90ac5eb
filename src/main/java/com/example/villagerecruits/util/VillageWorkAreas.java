package com.example.villagerecruits.util;

import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.workers.entities.workarea.AbstractWorkAreaEntity;

/**
 * Tells the work areas a village placed for itself (production sites, build areas) from those a
 * player placed. Village areas carry a persistent marker; players cannot open them, and breaking
 * one dismantles the workplace.
 */
public final class VillageWorkAreas {
    private VillageWorkAreas() {
    }

    private static final String TAG = "VR_VillageWorkArea";

    public static void mark(AbstractWorkAreaEntity area) {
        if (area != null) area.getPersistentData().m_128379_(TAG, true);
    }

    /**
     * True for a marked area. An area owned by the village's fake owner but placed before the
     * marker existed is marked now.
     */
    public static boolean isVillageArea(AbstractWorkAreaEntity area) {
        if (area == null) return false;
        if (area.getPersistentData().m_128471_(TAG)) return true;
        if (VillageFactionManager.FAKE_OWNER.equals(area.getPlayerUUID())) {
            mark(area);
            return true;
        }
        return false;
    }
}
