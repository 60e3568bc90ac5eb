/*
 * Reports, on each player login, which optional integrations are active by sending the joining
 * server player one coloured line per feature. onPlayerJoin runs the checks in a fixed order
 * (siege, ships, muskets, the two modern gun bridges, tanks, Curios, JEI, AppleSkin, aircraft) and
 * hands most of them to private report helpers. Each helper walks its conditions from coarsest to
 * finest and returns after the first one that fails, so a feature normally yields exactly one
 * line. Colour carries the status: green for enabled, red for an absent mod, and yellow for a mod
 * that is present but degraded or unresolved.
 */
package com.example.villagerecruits.events;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.curios.CuriosBridge;
import com.example.villagerecruits.firearms.musket.MusketBallistics;
import com.example.villagerecruits.firearms.musket.MusketBullets;
import com.example.villagerecruits.sky.AircraftBridge;
import com.example.villagerecruits.sky.AircraftStats;
import com.example.villagerecruits.tanks.TankBridge;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;

public class ExtraClassesStatusMessage {

    @SubscribeEvent
    public void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server players get the report; any other entity on this event ends the handler
        // before any ModList lookup.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // The three presence flags are read once from ModList, and each drives its own independent
        // if/else, so every one of these three features always produces a line.
        boolean siege = ModList.get().isLoaded("siegeweapons");
        boolean captain = ModList.get().isLoaded("smallships");
        boolean musket = ModList.get().isLoaded("musketmod");

        if (siege) {
            player.m_213846_(Component.m_237113_(
                "[VillageRecruits Addon] SiegeWeapons detected → Siege Engineer ENABLED"
            ).m_130940_(ChatFormatting.GREEN));
        } else {
            player.m_213846_(Component.m_237113_(
                "[VillageRecruits Addon] SiegeWeapons NOT found → Siege Engineer DISABLED"
            ).m_130940_(ChatFormatting.RED));
        }

        if (captain) {
            player.m_213846_(Component.m_237113_(
                "[VillageRecruits Addon] SmallShips detected → Captain ENABLED"
            ).m_130940_(ChatFormatting.GREEN));
        } else {
            player.m_213846_(Component.m_237113_(
                "[VillageRecruits Addon] SmallShips NOT found → Captain DISABLED"
            ).m_130940_(ChatFormatting.RED));
        }

        // MusketMod presence alone gives the green line below. A second line then reports whether
        // MusketBallistics and MusketBullets resolved, so this branch always sends two lines.
        if (musket) {
            player.m_213846_(Component.m_237113_(
                "[VillageRecruits Addon] MusketMod detected → Firearms compatibility ENABLED"
            ).m_130940_(ChatFormatting.GREEN));
            // Rifling / Gunsmith Mastery depend on MusketMod internals; report
            // whether they could be resolved.
            boolean ballistics = MusketBallistics.resolved();
            boolean bullets = MusketBullets.resolved();
            if (ballistics && bullets) {
                player.m_213846_(Component.m_237113_(
                    "[VillageRecruits Addon] MusketMod internals resolved → Rifling / Gunsmith Mastery ACTIVE"
                ).m_130940_(ChatFormatting.GREEN));
            } else {
                // Only one reason is shown. When ballistics failed, its reason wins, so if both
                // fail the bullets reason is never reported; the bullets reason appears only when
                // ballistics resolved.
                String why = !ballistics ? MusketBallistics.failureReason() : MusketBullets.failureReason();
                player.m_213846_(Component.m_237113_(
                    "[VillageRecruits Addon] MusketMod internals NOT readable → Rifling flies like a plain musket (" + why + ")"
                ).m_130940_(ChatFormatting.YELLOW));
            }
        } else {
            player.m_213846_(Component.m_237113_(
                "[VillageRecruits Addon] MusketMod NOT found → Normal ranged mode"
            ).m_130940_(ChatFormatting.RED));
        }

        // Modern firearms need both the gun mod and its Recruits bridge.
        reportBridged(player, "TACZ", "Recruits TACZ",
            FirearmModFlags.TACZ_PRESENT, FirearmModFlags.TACZ_RECRUITS_PRESENT);
        // Like the TACZ call above, this passes FirearmModFlags values as they stand at login.
        // reportBridged only branches on the two booleans and never queries ModList itself.
        reportBridged(player, "Warium", "Recruits Warium",
            FirearmModFlags.WARIUM_PRESENT, FirearmModFlags.WARIUM_RECRUITS_PRESENT);

        // Battle Tanks (Laendli Transportation): not installed, vehicles
        // unresolved, or enabled.
        reportTanks(player);

        // Curios (the troop accessories, and their slots in the Armory).
        reportCurios(player);

        // JEI (pin an item onto an Armory slot by dragging it there).
        reportJei(player);

        // AppleSkin (cosmetic saturation overlay on recruits).
        reportAppleSkin(player);

        // Immersive Aircraft (Sky Villages): not installed, installed without the
        // compat, compat unresolved, or enabled.
        reportSky(player);
    }

    /**
     * Checks four levels in order (aircraft mod, its compat, compat usability, upgrade stats) and
     * stops at the first one missing. Only the fully enabled case can add a second, yellow line
     * about AircraftStats.
     */
    private static void reportSky(ServerPlayer player) {
        if (!AircraftBridge.aircraftModPresent()) {
            player.m_213846_(Component.m_237113_(
                "[VillageRecruits Addon] Immersive Aircraft NOT found → Sky Villages unavailable"
            ).m_130940_(ChatFormatting.RED));
            return;
        }
        if (!AircraftBridge.compatPresent()) {
            player.m_213846_(Component.m_237113_(
                "[VillageRecruits Addon] Immersive Aircraft found but its Recruits compat"
                    + " (immersiveaircraftscompat) is MISSING → recruits cannot pilot aircraft, so Sky Villages stay disabled"
            ).m_130940_(ChatFormatting.YELLOW));
            return;
        }
        // Reaching here means both mods are present, so the failure is about resolution rather
        // than installation, hence yellow rather than red.
        if (!AircraftBridge.usable()) {
            player.m_213846_(Component.m_237113_(
                "[VillageRecruits Addon] Immersive Aircraft + compat detected but the compat could NOT be"
                    + " resolved → aircraft will fly but never attack (/vrsky says what was found)"
            ).m_130940_(ChatFormatting.YELLOW));
            return;
        }
        player.m_213846_(Component.m_237113_(
            "[VillageRecruits Addon] Immersive Aircraft + Recruits compat detected → Sky Villages ENABLED"
        ).m_130940_(ChatFormatting.GREEN));
        // The upgrade stats can fail to resolve even when the compat works.
        if (!AircraftStats.resolved()) {
            player.m_213846_(Component.m_237113_(
                "[VillageRecruits Addon] ...but its UPGRADE stats could not be read → every airframe is flown as a bare hull ("
                    + AircraftStats.failureReason() + ")"
            ).m_130940_(ChatFormatting.YELLOW));
        }
    }

    /**
     * Presence of laendli_transport is read directly from ModList, and then TankBridge.available()
     * decides whether its vehicles are usable. A missing mod gives red; unresolved vehicles give
     * yellow.
     */
    private static void reportTanks(ServerPlayer player) {
        boolean laendli = ModList.get().isLoaded("laendli_transport");
        if (!laendli) {
            player.m_213846_(Component.m_237113_(
                "[VillageRecruits Addon] Laendli Transportation NOT found → Battle Tanks unavailable"
            ).m_130940_(ChatFormatting.RED));
            return;
        }
        // Laendli is present but its vehicle types could not be resolved.
        if (!TankBridge.available()) {
            player.m_213846_(Component.m_237113_(
                "[VillageRecruits Addon] Laendli Transportation detected but its vehicles could NOT be"
                    + " resolved → Battle Tanks will not work (Laendli may have changed; /vrtanks says what was found)"
            ).m_130940_(ChatFormatting.YELLOW));
            return;
        }
        // laendli_recruits_compat is optional: it only adds " + Laendli Recruits Compat" to the
        // green line and never changes whether tanks are reported as enabled.
        boolean compat = ModList.get().isLoaded("laendli_recruits_compat");
        player.m_213846_(Component.m_237113_(
            "[VillageRecruits Addon] Laendli Transportation" + (compat ? " + Laendli Recruits Compat" : "")
                + " detected → Battle Tanks ENABLED for villages"
        ).m_130940_(ChatFormatting.GREEN));
    }

    /**
     * Reports the state of the Armory's Accessories column: Curios missing,
     * unresolved, switched off, not rendered, or enabled.
     */
    private static void reportCurios(ServerPlayer player) {
        // The checks run in this order: presence, API resolution, config switch, renderer layers,
        // then slot count. Each earlier failure returns, so recruitSlots is only called once
        // Curios is present, resolved, switched on and rendered.
        if (!CuriosBridge.present()) {
            player.m_213846_(Component.m_237113_(
                "[VillageRecruits Addon] Curios NOT found → troop accessories unavailable (install Curios for the Armory's Accessories column)"
            ).m_130940_(ChatFormatting.RED));
            return;
        }
        if (!CuriosBridge.available()) {
            player.m_213846_(Component.m_237113_(
                "[VillageRecruits Addon] Curios detected but its slot API could NOT be resolved → troop accessories will not work (Curios may have changed)"
            ).m_130940_(ChatFormatting.YELLOW));
            return;
        }
        // Switched off in the config.
        if (!VRConfig.COMMON.ARMORY_CURIOS.get()) {
            // ARMORY_CURIOS is read each time a player logs in, not cached by this class.
            player.m_213846_(Component.m_237113_(
                "[VillageRecruits Addon] Curios detected but troop accessories are switched OFF (armoryCurios in economy.toml [armory])"
            ).m_130940_(ChatFormatting.YELLOW));
            return;
        }
        // Without a renderer layer, equipped accessories would be invisible.
        int layers = CuriosBridge.renderLayerCount();
        // Only exactly zero counts as missing; the same count also feeds the final message.
        if (layers == 0) {
            player.m_213846_(Component.m_237113_(
                "[VillageRecruits Addon] Curios detected but NO recruit renderer took the accessory layer"
                    + " → accessories would be worn and INVISIBLE"
            ).m_130940_(ChatFormatting.YELLOW));
            return;
        }
        // The slot count is the size of whatever recruitSlots returns for player.m_284548_(); an
        // empty result still reports ENABLED with "0 slots".
        int slots = CuriosBridge.recruitSlots(player.m_284548_()).size();
        // Here layers is nonzero, so the suffix is added whenever the count is positive; for
        // example, 4 slots and 2 layers yield "(4 slots, 2 bodies render them)".
        player.m_213846_(Component.m_237113_(
            "[VillageRecruits Addon] Curios detected → troop accessories ENABLED (" + slots + " slots"
                + (layers > 0 ? ", " + layers + " bodies render them" : "") + ")"
        ).m_130940_(ChatFormatting.GREEN));
    }

    private static void reportJei(ServerPlayer player) {
        // JEI is a plain ModList check with no resolution step, so it has only the red and green
        // outcomes.
        if (!ModList.get().isLoaded("jei")) {
            player.m_213846_(Component.m_237113_(
                "[VillageRecruits Addon] JEI NOT found → the Armory can only pick items you are carrying"
            ).m_130940_(ChatFormatting.RED));
            return;
        }
        player.m_213846_(Component.m_237113_(
            "[VillageRecruits Addon] JEI detected → drag any item onto an Armory slot to pin it"
        ).m_130940_(ChatFormatting.GREEN));
    }

    private static void reportAppleSkin(ServerPlayer player) {
        // Unlike the other absent-mod lines, a missing AppleSkin is reported in yellow, matching
        // its text that nothing functional is lost.
        if (!ModList.get().isLoaded("appleskin")) {
            player.m_213846_(Component.m_237113_(
                "[VillageRecruits Addon] AppleSkin NOT found -> recruit saturation is drawn as a plain bar"
                    + " (cosmetic only, nothing is missing)"
            ).m_130940_(ChatFormatting.YELLOW));
            return;
        }
        player.m_213846_(Component.m_237113_(
            "[VillageRecruits Addon] AppleSkin detected -> recruit saturation uses its shank overlay, same as your own"
        ).m_130940_(ChatFormatting.GREEN));
    }

    /** Reports a gun mod and its Recruits bridge: gun missing, bridge missing, or both present. */
    private static void reportBridged(ServerPlayer player, String gun, String bridge,
                                      boolean gunPresent, boolean bridgePresent) {
        // There are three outcomes, and the gun is checked first: without the gun the bridge flag
        // is ignored, so a bridge installed without its gun still reads as "NOT found". For gun
        // "TACZ" and bridge "Recruits TACZ" with only the gun present, the yellow line names both
        // and asks for Recruits TACZ.
        if (!gunPresent) {
            player.m_213846_(Component.m_237113_(
                "[VillageRecruits Addon] " + gun + " NOT found → its firearms unavailable"
            ).m_130940_(ChatFormatting.RED));
            return;
        }
        if (!bridgePresent) {
            player.m_213846_(Component.m_237113_(
                "[VillageRecruits Addon] " + gun + " detected but " + bridge
                    + " is MISSING → villages will not use " + gun + " firearms"
                    + " (install " + bridge + " for AI functionality)"
            ).m_130940_(ChatFormatting.YELLOW));
            return;
        }
        player.m_213846_(Component.m_237113_(
            "[VillageRecruits Addon] " + gun + " + " + bridge + " detected → "
                + gun + " firearms ENABLED for villages"
        ).m_130940_(ChatFormatting.GREEN));
    }
}
