// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.memory.MemoryModuleType: a kind of thing a mob's brain
// remembers.
package net.minecraft.world.entity.ai.memory;

public final class MemoryModuleType<U> {
    /** home (bed) */
    public static final MemoryModuleType<net.minecraft.core.GlobalPos> f_26359_ = new MemoryModuleType<>("home");
    /** job site */
    public static final MemoryModuleType<net.minecraft.core.GlobalPos> f_26360_ = new MemoryModuleType<>("job_site");
    /** potential job site */
    public static final MemoryModuleType<net.minecraft.core.GlobalPos> f_26361_ = new MemoryModuleType<>("potential_job_site");
    /** meeting point */
    public static final MemoryModuleType<net.minecraft.core.GlobalPos> f_26362_ = new MemoryModuleType<>("meeting_point");

    private final String name;

    private MemoryModuleType(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }
}
