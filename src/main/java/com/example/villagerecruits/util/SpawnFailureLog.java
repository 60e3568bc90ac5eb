package com.example.villagerecruits.util;

import com.mojang.logging.LogUtils;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;

import org.slf4j.Logger;

/**
 * Logs a failed spawn (or other tick work caught by its caller) once per kind of thing, with the
 * stack trace, so a failure that repeats every tick does not flood the log. Forgotten on world
 * unload.
 */
public final class SpawnFailureLog {
    private SpawnFailureLog() {
    }

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Set<String> LOGGED = new HashSet<>();

    public static void once(String what, BlockPos at, Throwable t) {
        if (!LOGGED.add(String.valueOf(what))) return;
        LOGGER.error("[village_recruits] could not spawn the {} at {} (further failures of this kind are not logged)",
                what, at == null ? "?" : at.m_123344_(), t);
    }

    public static void reset() {
        LOGGED.clear();
    }
}
