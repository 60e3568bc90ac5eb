/*
 * Handles player contact with village work-area entities so that a crouching player with the right
 * permission can turn a workplace into background production through a two-click confirmation.
 * Right-clicks on village areas are always blocked, while left-clicks on the entity itself or on a
 * block next to it both go to dismantle. The pending confirmation lives in the player's persistent
 * data under two tags and is cleared whenever a check fails, the dismantle goes through, or the
 * player attacks anything other than a village area. siteFor loads the save data before scanning
 * the registered production sites.
 */
package com.example.villagerecruits.events;

import com.example.villagerecruits.data.VillageProductionSaveData;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.structures.production.VillageProductionManager;
import com.example.villagerecruits.util.VillageWorkAreas;
import com.talhanation.workers.entities.workarea.AbstractWorkAreaEntity;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "village_recruits")
public final class WorkAreaInteractionEvents {
    /**
     * Key for the UUID of the area awaiting confirmation in the player's persistent data.
     */
    private static final String TAG_CONFIRM_AREA = "VR_WorkAreaConfirm";
    private static final String TAG_CONFIRM_AT = "VR_WorkAreaConfirmAt";
    /**
     * A second click must come within 100 ticks of the first, which is the 5 seconds in the prompt
     * at 20 ticks per second.
     */
    private static final long CONFIRM_TICKS = 100L;

    private WorkAreaInteractionEvents() {}

    /**
     * Right-clicking a village area is cancelled with a FAIL result, so no other handler can open
     * or change it.
     */
    @SubscribeEvent public static void onInteractWorkArea(PlayerInteractEvent.EntityInteract event) {
        if (event.getTarget() instanceof AbstractWorkAreaEntity area && VillageWorkAreas.isVillageArea(area)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }
    /**
     * Attacking a village area never deals damage, because the event is cancelled and passed to
     * dismantle instead. Attacking any other entity resets a pending confirmation.
     */
    @SubscribeEvent public static void onAttackWorkArea(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (event.getTarget() instanceof AbstractWorkAreaEntity area && VillageWorkAreas.isVillageArea(area)) {
            event.setCanceled(true);
            if (player.m_9236_() instanceof ServerLevel level) dismantle(player, level, area);
        } else {
            clearConfirmation(player);
        }
    }
    @SubscribeEvent public static void onAttackContainingBlock(PlayerInteractEvent.LeftClickBlock event) {
        // Only works for a server player with m_6144_ true. A plain left-click on a block is left
        // unchanged.
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.m_6144_() || !(player.m_9236_() instanceof ServerLevel level)) return;
        // The block's box is grown by 0.35 on each side, and the village area closest to the
        // player by m_20280_ wins. If nothing matches, the event is not cancelled.
        AbstractWorkAreaEntity area = level.m_6443_(AbstractWorkAreaEntity.class,
                new AABB(event.getPos()).m_82400_(0.35), VillageWorkAreas::isVillageArea).stream().min(Comparator.comparingDouble(player::m_20280_)).orElse(null);
        if (area == null) return;
        event.setCanceled(true); dismantle(player, level, area);
    }
    private static void dismantle(ServerPlayer player, ServerLevel level, AbstractWorkAreaEntity area) {
        // When m_6144_ is false, the player is shown the crouch hint and no confirmation is
        // stored.
        if (!player.m_6144_()) {
            clearConfirmation(player);
            player.m_5661_(Component.m_237113_("\u00a7eCrouch and left-click twice to dismantle this village workplace."), true);
            return;
        }
        VillageProductionManager.Site site = siteFor(level, area);
        if (site == null || site.center == null || site.factionId == null) {
            clearConfirmation(player);
            player.m_5661_(Component.m_237113_("\u00a7cThis village work area is not linked to a production site."), true);
            return;
        }
        // Admin status needs both m_20310_(2) and m_7500_. Admins skip the village build-right
        // check.
        boolean admin = player.m_20310_(2) && player.m_7500_();
        long centerKey = VillageFaction.centerKey(site.center);
        if (!admin && !VillageGriefProtection.hasBuildRight(level, site.factionId, centerKey, player)) {
            clearConfirmation(player);
            player.m_5661_(Component.m_237113_("You need the village's building permission to dismantle this workplace.").m_130940_(ChatFormatting.RED), true);
            return;
        }
        long now = level.m_46467_();
        CompoundTag pd = player.getPersistentData();
        UUID previousArea = pd.m_128403_(TAG_CONFIRM_AREA) ? pd.m_128342_(TAG_CONFIRM_AREA) : null;
        long previousAt = pd.m_128454_(TAG_CONFIRM_AT);
        // A new confirmation starts when the area differs, the old one is older than
        // CONFIRM_TICKS, or the game time has moved backwards. For example, if the first click is
        // at tick 1000, a click at 1100 goes through, but a click at 1101 starts over.
        if (!area.m_20148_().equals(previousArea) || now - previousAt > CONFIRM_TICKS || now < previousAt) {
            pd.m_128362_(TAG_CONFIRM_AREA, area.m_20148_());
            pd.m_128356_(TAG_CONFIRM_AT, now);
            player.m_213846_(Component.m_237113_("Crouch-left-click this workplace once more within 5 seconds to remove it. Its worker will be removed and background production will continue.").m_130940_(ChatFormatting.YELLOW));
            return;
        }
        // The confirmation is cleared before the conversion, so a third click cannot repeat it.
        clearConfirmation(player);
        VillageProductionManager.Site changed = VillageProductionManager.makeAbstractFromArea(level, area);
        // A null result means the conversion did not happen, and the player is told the workplace
        // changed.
        if (changed == null) {
            player.m_213846_(Component.m_237113_("The workplace changed before it could be dismantled.").m_130940_(ChatFormatting.RED));
            return;
        }
        player.m_213846_(Component.m_237113_(changed.subtype.name() + " workplace dismantled. Background production is now active.").m_130940_(ChatFormatting.GREEN));
    }
    /**
     * Returns the first site whose areaId or storageId matches the entity UUID, or null if none
     * does.
     */
    private static VillageProductionManager.Site siteFor(ServerLevel level, AbstractWorkAreaEntity area) {
        // Make sure the production data is loaded before reading the sites
        VillageProductionSaveData.get(level); UUID id=area.m_20148_();
        for (VillageProductionManager.Site s:VillageProductionManager.allSites()) if(id.equals(s.areaId)||id.equals(s.storageId)) return s; return null;
    }
    private static void clearConfirmation(ServerPlayer player) {
        player.getPersistentData().m_128473_(TAG_CONFIRM_AREA); player.getPersistentData().m_128473_(TAG_CONFIRM_AT);
    }
    /**
     * Runs only on the server side.
     */
    @SubscribeEvent public static void onWorkAreaJoin(EntityJoinLevelEvent event) {
        // The check is run when the area joins the level; its result is not needed here
        if(event.getLevel().m_5776_()) return; if(event.getEntity() instanceof AbstractWorkAreaEntity area) VillageWorkAreas.isVillageArea(area);
    }
}
