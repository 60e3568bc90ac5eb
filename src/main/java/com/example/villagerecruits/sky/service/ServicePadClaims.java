package com.example.villagerecruits.sky.service;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;

/** Which flight holds each service pad, so two freighters never try to refuel on one deck. */
public final class ServicePadClaims {
    private ServicePadClaims() {}

    /** Holding convoy id per pad. */
    static final Map<BlockPos, UUID> CLAIMS = new HashMap<>();

    public static void clear() {
        CLAIMS.clear();
    }
}
