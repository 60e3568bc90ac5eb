/*
 * Checks by reflection that the seven built specs and VRConfig.Common agree. Every public handle
 * on Common must be the exact object one spec holds at its path. Each spec's top-level sections
 * must match the set expected for its file, no more and no fewer.
 */
package com.example.villagerecruits.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraftforge.common.ForgeConfigSpec;

import org.junit.jupiter.api.Test;

class VRConfigTest {

    @Test
    void everyHandleIsDefinedOnExactlyOneBuiltSpec() throws Exception {
        List<ForgeConfigSpec> specs = List.of(VRConfig.ECONOMY_SPEC, VRConfig.MILITARY_SPEC, VRConfig.POLITICS_SPEC,
                VRConfig.BUILDING_SPEC, VRConfig.GENERAL_SPEC, VRConfig.TECHNOLOGY_SPEC, VRConfig.SKY_SPEC);
        // getFields sees only public fields. Each one is expected to be a ConfigValue, and any
        // other kind fails the cast below.
        for (Field f : VRConfig.Common.class.getFields()) {
            Object handle = f.get(VRConfig.COMMON);
            assertNotNull(handle, f.getName());
            List<String> path = ((ForgeConfigSpec.ConfigValue<?>) handle).getPath();
            int owners = 0;
            for (ForgeConfigSpec spec : specs) {
                // The spec's values are keyed by nested path, so a lookup by the handle's path
                // list finds the entry for that key in this spec, if there is one.
                Object there = spec.getValues().get(path);
                if (there != null) {
                    // Sameness, not equality: the spec must hold this handle itself, not a
                    // separate value that happens to share the path.
                    assertSame(handle, there, f.getName());
                    owners++;
                }
            }
            // Zero owners means the key is on no built spec. Two means the same path is defined in
            // two files.
            assertEquals(1, owners, f.getName() + " " + path);
        }
    }

    @Test
    void eachSpecHoldsTheSectionsOfItsFile() {
        Map<ForgeConfigSpec, Set<String>> sections = Map.of(
                VRConfig.ECONOMY_SPEC, Set.of("promotion", "economy", "materials", "firearms", "equipment",
                        "trade", "merchant", "armory", "convoy"),
                VRConfig.MILITARY_SPEC, Set.of("combat", "food", "command", "squads", "movement", "troopmove",
                        "elites", "rewards", "intel", "tanks", "battles", "attack"),
                VRConfig.POLITICS_SPEC, Set.of("fog", "diplomacy", "rebellion", "claims", "leader", "expansion",
                        "special", "contracts"),
                VRConfig.BUILDING_SPEC, Set.of("roads", "repair", "demolition", "offlinebuild"),
                VRConfig.GENERAL_SPEC, Set.of("sleep", "update", "offline", "spawnprotect", "announcements", "travel"),
                VRConfig.TECHNOLOGY_SPEC, Set.of("technology"),
                VRConfig.SKY_SPEC, Set.of("sky"));
        // valueMap().keySet() holds only top-level keys, so a section that is missing, extra or
        // misplaced breaks the set equality.
        sections.forEach((spec, expected) -> assertEquals(expected, spec.getValues().valueMap().keySet()));
    }
}
