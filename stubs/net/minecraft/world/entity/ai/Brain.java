// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.Brain: what a mob remembers, by memory kind.
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.entity.ai.memory.MemoryModuleType;

public class Brain<E> {
    /**
     * Any memory kind is kept, and none expire; Minecraft's brain keeps only registered kinds and
     * throws when an unregistered one is fetched.
     */
    private final Map<MemoryModuleType<?>, Object> memories = new HashMap<>();

    /** getMemory */
    @SuppressWarnings("unchecked")
    public <U> Optional<U> m_21952_(MemoryModuleType<U> type) { return Optional.ofNullable((U) memories.get(type)); }

    /** setMemory */
    public <U> void m_21879_(MemoryModuleType<U> type, U value) {
        if (value == null) memories.remove(type);
        else memories.put(type, value);
    }

    /** eraseMemory */
    public <U> void m_21936_(MemoryModuleType<U> type) { memories.remove(type); }
}
