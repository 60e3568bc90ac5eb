package com.example.villagerecruits.structures.workers;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;

/**
 * Rotates a Workers structure template clockwise (seen from above) by a multiple
 * of 90 degrees: block positions turn inside the box (width and depth swap on a
 * quarter turn), and each block's {@code facing} turns with them ({@code axis}
 * x/z swaps on a quarter turn). Returns a rotated copy; the input is untouched.
 */
public final class WorkerNbtRotate {
    private WorkerNbtRotate() {}

    private static final String[] CLOCKWISE = {"north", "east", "south", "west"};

    public static CompoundTag rotate(ServerLevel level, CompoundTag nbt, int degrees) {
        int steps = ((degrees / 90) % 4 + 4) % 4;
        if (nbt == null || steps == 0) return nbt;
        CompoundTag out = nbt.m_6426_();
        int width = nbt.m_128451_("width"), depth = nbt.m_128451_("depth");
        ListTag src = nbt.m_128437_("blocks", 10);
        ListTag blocks = new ListTag();
        for (int i = 0; i < src.size(); i++) {
            CompoundTag b = src.m_128728_(i).m_6426_();
            int x = b.m_128451_("x"), z = b.m_128451_("z");
            int w = width, d = depth;
            for (int s = 0; s < steps; s++) {
                int nx = d - 1 - z, nz = x;
                x = nx; z = nz;
                int t = w; w = d; d = t;
            }
            b.m_128405_("x", x);
            b.m_128405_("z", z);
            if (b.m_128441_("state")) {
                CompoundTag state = b.m_128469_("state");
                CompoundTag props = state.m_128469_("Properties");
                rotateProperties(props, steps);
                if (!props.m_128431_().isEmpty()) state.m_128365_("Properties", props);
            }
            blocks.add(b);
        }
        out.m_128365_("blocks", blocks);
        if (steps % 2 == 1) {
            out.m_128405_("width", depth);
            out.m_128405_("depth", width);
        }
        return out;
    }

    private static void rotateProperties(CompoundTag props, int steps) {
        String facing = props.m_128461_("facing");
        for (int i = 0; i < CLOCKWISE.length; i++) {
            if (CLOCKWISE[i].equals(facing)) {
                props.m_128359_("facing", CLOCKWISE[(i + steps) % 4]);
                break;
            }
        }
        String axis = props.m_128461_("axis");
        if (steps % 2 == 1 && ("x".equals(axis) || "z".equals(axis))) {
            props.m_128359_("axis", "x".equals(axis) ? "z" : "x");
        }
    }
}
