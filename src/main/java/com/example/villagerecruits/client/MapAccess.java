package com.example.villagerecruits.client;

import com.talhanation.recruits.client.gui.worldmap.WorldMapScreen;

import java.lang.reflect.Field;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Reads the Recruits world map's zoom and pan, which the screen keeps in private fields:
 * screen x = offsetX + worldX * scale, screen y = offsetZ + worldZ * scale. Without the
 * fields the map is read as unzoomed and centred on world 0,0.
 */
@OnlyIn(Dist.CLIENT)
public final class MapAccess {
    private static final Field SCALE = field("scale");
    private static final Field OFFSET_X = field("offsetX");
    private static final Field OFFSET_Z = field("offsetZ");

    private MapAccess() {}

    private static Field field(String name) {
        try {
            Field f = WorldMapScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    private static double read(Field f, Object owner, double fallback) {
        if (f == null) return fallback;
        try {
            return ((Number) f.get(owner)).doubleValue();
        } catch (ReflectiveOperationException | RuntimeException e) {
            return fallback;
        }
    }

    /** Screen pixels per block. */
    public static double scale() {
        return read(SCALE, null, 1.0D);
    }

    public static double offsetX(WorldMapScreen map) {
        return read(OFFSET_X, map, map == null ? 0.0D : map.f_96543_ / 2.0D);
    }

    public static double offsetZ(WorldMapScreen map) {
        return read(OFFSET_Z, map, map == null ? 0.0D : map.f_96544_ / 2.0D);
    }
}
