package com.example.villagerecruits.events;

import com.example.villagerecruits.diplomacy.LeaderInteractionManager;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.TroopBoatTravel;
import com.example.villagerecruits.structures.VillageFireProtection;
import com.example.villagerecruits.structures.production.FishermanBoats;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Kidnapping protection for villages: protected villagers may not board boats or
 * minecarts, village recruits may not board them either (except the addon's own
 * boats), and only the faction leader may pick up a protected villager.
 *
 * A villager is protected when its home, or failing that its position, lies in a
 * protected village area.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class VillageKidnappingProtection {
    private VillageKidnappingProtection() {}

    /** Cancels mounting a boat or minecart by a protected villager or a village recruit. */
    @SubscribeEvent
    public static void onMount(final EntityMountEvent event) {
        if (!event.isMounting()) return; // dismounting is always allowed
        final Entity rider = event.getEntityMounting();
        final Entity vehicle = event.getEntityBeingMounted();
        if (!(vehicle instanceof Boat) && !(vehicle instanceof AbstractMinecart)) return;

        if (rider instanceof Villager v) {
            if (protectedVillagerFaction(v) != null) event.setCanceled(true);
            return;
        }
        if (rider instanceof AbstractRecruitEntity ar) {
            // Village recruits may only board the addon's own boats.
            if (isVillageRecruit(ar) && !isAddonBoat(vehicle)) event.setCanceled(true);
        }
    }

    /** A protected villager may only be picked up by the leader of its own village. */
    public static boolean mayPickUpVillager(final Villager v, final Player player) {
        final String owner = protectedVillagerFaction(v);
        if (owner == null) return true;
        return player instanceof ServerPlayer sp
                && LeaderInteractionManager.isFactionLeader(sp, owner);
    }

    /**
     * The village faction this villager is protected by, or null if unrelated.
     * Judged by its home first, then by its current position.
     */
    public static String protectedVillagerFaction(final Villager v) {
        if (!(v.m_9236_() instanceof ServerLevel level)) return null;
        try {
            GlobalPos home = v.m_6274_().m_21952_(MemoryModuleType.f_26359_).orElse(null);
            if (home != null && home.m_122640_().equals(level.m_46472_())) {
                String byHome = ownerAt(level, home.m_122646_());
                if (byHome != null) return byHome;
            }
        } catch (Throwable ignored) {}
        return ownerAt(level, v.m_20183_());
    }

    /** The protecting faction at pos, or null. */
    private static String ownerAt(final ServerLevel level, final BlockPos pos) {
        VillageFireProtection.FootOwner owner =
                VillageGriefProtection.protectionOwnerAt(level, pos);
        return owner == null ? null : owner.factionId();
    }

    /**
     * A recruit belongs to a village if it is owned by the village sentinel owner,
     * or, when ownerless, if its faction's roster lists it.
     */
    private static boolean isVillageRecruit(final AbstractRecruitEntity ar) {
        final UUID owner = ar.getOwnerUUID();
        if (owner != null) {
            return VillageFactionManager.FAKE_OWNER.equals(owner);
        }
        String fid = ar.getPersistentData().m_128461_("VillageFactionID");
        if (fid.isEmpty() && ar.m_5647_() != null) fid = ar.m_5647_().m_5758_();
        final VillageFaction fac = fid.isEmpty() ? null : VillageFactionManager.getFaction(fid);
        return fac != null && fac.recruits.contains(ar.m_20148_());
    }

    /** A troop boat or a fishery boat owned by the addon. */
    private static boolean isAddonBoat(final Entity vehicle) {
        return vehicle instanceof Boat
                && (TroopBoatTravel.isTroopBoat(vehicle)
                || FishermanBoats.isFisheryBoat(vehicle));
    }

}
