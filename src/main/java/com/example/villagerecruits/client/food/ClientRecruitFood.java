package com.example.villagerecruits.client.food;

import com.example.villagerecruits.network.S2CRecruitFood;

import java.util.HashMap;
import java.util.Map;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-side cache of the last food report received for each recruit, keyed by entity id. Filled from {@link S2CRecruitFood}
 * replies rather than read off the entity.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientRecruitFood {
    private ClientRecruitFood() {}

    private static final Map<Integer, Entry> CACHE = new HashMap<>();

    /** What the inventory screen shows for one recruit. */
    public record Entry(float saturation, boolean noRetreat, boolean retreating) {}

    public static void accept(S2CRecruitFood msg) {
        if (msg == null || !msg.valid) return;
        CACHE.put(msg.entityId, new Entry(msg.saturation, msg.noRetreat, msg.retreating));
    }

    /** @return the last report, or {@code null} if nothing has arrived for this id yet. */
    public static Entry get(int entityId) {
        return CACHE.get(entityId);
    }

    /** Forgets everything. */
    public static void clear() {
        CACHE.clear();
    }
}
