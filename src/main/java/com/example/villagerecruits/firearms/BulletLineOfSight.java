package com.example.villagerecruits.firearms;

import java.util.Set;

/**
 * Memo of the blocks a TACZ bullet passes through (its bullet_ignore tag, its PassThroughBlocks
 * list, glass while DestroyGlass is on), read from the gun mod live and kept until the world
 * unloads, so a new world re-reads the gun mod's tag and config.
 */
public final class BulletLineOfSight {
    private BulletLineOfSight() {}

    /** The see-through block ids as last read; null = not read yet. */
    private static volatile Set<String> seeThrough = null;

    /** Forget what was read, so the next world asks the gun mod again. */
    public static void reset() {
        seeThrough = null;
    }
}
