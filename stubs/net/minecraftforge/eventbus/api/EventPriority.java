// Stand-in for Forge's net.minecraftforge.eventbus.api.EventPriority: listener order, HIGHEST first;
// MONITOR (named by the code) runs after all others.
package net.minecraftforge.eventbus.api;

public enum EventPriority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST, MONITOR
}
