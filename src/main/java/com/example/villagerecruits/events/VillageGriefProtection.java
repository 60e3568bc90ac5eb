package com.example.villagerecruits.events;

import com.example.villagerecruits.ModBlocks;
import com.example.villagerecruits.claim.VillageClaimConquestHandler;
import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.diplomacy.LeaderInteractionManager;
import com.example.villagerecruits.faction.PlayerVillagePermissions;
import com.example.villagerecruits.fog.FogManager;
import com.example.villagerecruits.structures.VillageFireProtection;
import com.talhanation.recruits.world.RecruitsClaim;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityMobGriefingEvent;
import net.minecraftforge.event.entity.player.FillBucketEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Block-level grief protection for villages in the overworld:
 *
 *  - PLACING  → only the leader, members with a granted permission and creative
 *               operators build for good; others build temporarily or are refused.
 *               Recruit blocks may not found a second centre inside a village.
 *  - BREAKING → only the leader, permitted members and creative operators may break.
 *  - Buckets and lily pads follow the placing/breaking rules.
 *  - Enderman → protected village blocks cannot be picked up.
 *  - Explosions → village blocks are explosion-immune.
 *
 * Most rules are gated by a common config toggle.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class VillageGriefProtection {
    private VillageGriefProtection() {}

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!VRConfig.COMMON.LEADER_ONLY_BLOCK_BREAKING.get()) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (level.m_46472_() != Level.f_46428_) return;

        BlockPos pos = event.getPos();
        VillageFireProtection.FootOwner prot = protectionOwnerAt(level, pos);
        if (prot == null) return;
        String owner = prot.factionId();
        Long centerKey = prot.centerKey();
        // A few blocks are free for anyone to break inside a village.
        if (isFreeLootBlock(event.getState().m_60734_())) return;
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        if (isCreativeAdmin(player)) return; // operator bypass — anywhere

        // A storage block the player may not open may not be broken either.
        if (level.m_7702_(pos) instanceof Container) {
            switch (VillageChestAccessEvents.evaluate(level, pos, player)) {
                case DENY_AI:
                    event.setCanceled(true);
                    player.m_5661_(Component.m_237113_(
                            "\u00A7cThis is an AI village's storage \u2014 trade with its merchant instead."), true);
                    return;
                case DENY_PLAYER:
                    event.setCanceled(true);
                    player.m_5661_(Component.m_237113_(
                            "\u00A7cThis is the village storage \u2014 you are not allowed to open it, so you cannot break it either."), true);
                    return;
                default:
                    break;
            }
        }
        // Leader or a permitted member may break.
        if (hasBuildRight(level, owner, centerKey, player)) return;

        // Everyone else is refused.
        event.setCanceled(true);
        player.m_5661_(Component.m_237113_(
                "\u00A7cThis is a village build \u2014 only the faction leader can break it."), true);
    }

    /**
     * Placement rules for players inside a village.
     *
     * A recruit block may not be placed inside an existing village, except to repair
     * a missing centre by someone with build rights. Other blocks: builders place
     * freely; anyone else places temporarily while the temporary-placement timer is
     * active, and is refused otherwise.
     *
     * LOWEST priority with receiveCanceled, so a builder's placement is allowed even
     * if an earlier handler cancelled it; a landing pad the sky check refused stays refused.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (level.m_46472_() != Level.f_46428_) return;

        if (event.getEntity() instanceof ServerPlayer player) {
            Block placed = event.getPlacedBlock().m_60734_();
            if (event.isCanceled() && (placed == ModBlocks.LANDING_PAD.get() || placed == ModBlocks.LARGE_LANDING_PAD.get())) return; // the pad's refusal holds
            BlockPos gPos = event.getPos();
            boolean isGuard = ResourceLocation.fromNamespaceAndPath(
                    "recruits", "recruit_block").equals(
                    ForgeRegistries.BLOCKS.getKey(
                            event.getPlacedBlock().m_60734_()));
            boolean missingCenterRepair = isGuard
                    && VillageCenterDestructionEvents.isMissingCenterRepair(level, gPos);
            boolean insideExisting = isGuard && insideExistingVillage(level, gPos) && !missingCenterRepair;
            if (insideExisting) {
                event.setCanceled(true);
                player.f_36096_.m_150429_();
                player.m_5661_(Component.m_237113_(
                        "\u00A7cA village already has a centre. Recruit blocks cannot be placed inside it."), true);
                return;
            }
            VillageFireProtection.FootOwner prot = protectionOwnerAt(level, gPos);
            if (prot == null) return; // place freely outside protected areas
            String owner = prot.factionId();
            Long centerKey = prot.centerKey();
            if (isGuard && missingCenterRepair
                    && (isCreativeAdmin(player) || hasBuildRight(level, owner, centerKey, player))) {
                if (event.isCanceled()) event.setCanceled(false);
                player.m_5661_(Component.m_237113_(
                        "\u00A7aVillage centre block restored. Its ten-break dismantling protection is active."),
                        true);
                return;
            }
            if (isGuard) {
                event.setCanceled(true);
                player.f_36096_.m_150429_();
                player.m_5661_(Component.m_237113_(
                        "\u00A7cA village already has a centre. Recruit blocks cannot be placed inside it."), true);
                return;
            }
            if (!VRConfig.COMMON.LEADER_ONLY_BLOCK_PLACING.get()) return;
            if (isCreativeAdmin(player) || hasBuildRight(level, owner, centerKey, player)) {
                if (event.isCanceled()) event.setCanceled(false);
                return;
            }
            // Non-builder: the place is allowed only as a temporary placement;
            // a zero timer means it is refused.
            double seconds = TemporaryPlacement.remember(level, gPos, event.getPlacedBlock(),
                    event.getBlockSnapshot().getReplacedBlock(), player);
            if (seconds > 0) {
                if (event.isCanceled()) event.setCanceled(false);
                player.m_5661_(Component.m_237113_(
                        "\u00A7eThis is a village \u2014 what you build here will not stay (\u00A7f"
                        + fmtSeconds(seconds) + "s\u00A7e)."), true);
                return;
            }
            event.setCanceled(true);
            player.f_36096_.m_150429_();
            player.m_5661_(Component.m_237113_(
                    "\u00A7cThis is a village \u2014 only the faction leader can build here."), true);
            return;
        }
    }

    /**
     * Lily pads are placed through an item use on water rather than a block
     * placement, so the use is checked here against the targeted water block.
     */
    @SubscribeEvent
    public static void onLilyPadUse(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(player.m_9236_() instanceof ServerLevel level) || level.m_46472_() != Level.f_46428_) return;
        if (!event.getItemStack().m_150930_(Items.f_42094_)) return;
        if (!VRConfig.COMMON.LEADER_ONLY_BLOCK_PLACING.get()) return;

        Vec3 start = player.m_146892_();
        Vec3 end = start.m_82549_(player.m_20252_(1.0F).m_82490_(5.0));
        BlockHitResult hit = level.m_45547_(new ClipContext(
                start, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.SOURCE_ONLY, player));
        if (hit.m_6662_() == HitResult.Type.MISS) return;
        BlockPos water = hit.m_82425_();
        BlockPos pad = water.m_7494_();
        VillageFireProtection.FootOwner prot = protectionOwnerAt(level, pad);
        // Fall back to the protection of the water block itself.
        if (prot == null) prot = protectionOwnerAt(level, water);
        if (prot == null || isCreativeAdmin(player)
                || hasBuildRight(level, prot.factionId(), prot.centerKey(), player)) return;

        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.FAIL);
        // Resync the client's inventory and the block where it predicted the pad.
        player.f_36096_.m_150429_();
        player.f_8906_.m_9829_(new ClientboundBlockUpdatePacket(level, pad));
        player.m_5661_(Component.m_237113_(
                "\u00A7cThis is a village \u2014 only the faction leader can place lily pads here."), true);
    }

    /**
     * True if pos lies within 120 blocks (horizontally) of a known village centre,
     * or inside the claim at such a centre.
     */
    private static boolean insideExistingVillage(final ServerLevel level, final BlockPos pos) {
        for (BlockPos c : FogManager.allCenters(level).keySet()) {
            if (c == null) continue;
            double dx = c.m_123341_() - pos.m_123341_();
            double dz = c.m_123343_() - pos.m_123343_();
            if (dx * dx + dz * dz <= 14400.0) return true;
            RecruitsClaim claim = VillageClaimIntegration
                    .getClaimAt(level, c);
            if (claim != null && claim.containsChunk(new ChunkPos(pos))) return true;
        }
        return false;
    }

    /**
     * Buckets: an empty bucket takes fluid (breaking rule), a filled one pours
     * (placing rule). Pouring is also judged by the block the fluid lands in.
     * Only the leader, permitted members and creative operators may use them.
     */
    @SubscribeEvent
    public static void onBucketUse(FillBucketEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (level.m_46472_() != Level.f_46428_) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(event.getTarget() instanceof BlockHitResult hit)) return;
        boolean pouring = holdsFluid(event.getEmptyBucket());
        boolean gated = pouring
                ? VRConfig.COMMON.LEADER_ONLY_BLOCK_PLACING.get()
                : VRConfig.COMMON.LEADER_ONLY_BLOCK_BREAKING.get();
        if (!gated) return;

        BlockPos clicked = hit.m_82425_();
        BlockPos front = pouring ? clicked.m_121945_(hit.m_82434_()) : null;
        VillageFireProtection.FootOwner prot = protectionOwnerAt(level, clicked);
        BlockPos denied = clicked;
        if (prot == null && front != null) {
            prot = protectionOwnerAt(level, front);
            denied = front;
        }
        if (prot == null) return;
        if (isCreativeAdmin(player)) return;
        if (hasBuildRight(level, prot.factionId(), prot.centerKey(), player)) return;

        event.setCanceled(true);
        player.f_36096_.m_150429_(); // resync the client's inventory
        player.f_8906_.m_9829_(new ClientboundBlockUpdatePacket(level, denied));
        if (front != null && front != denied) {
            player.f_8906_.m_9829_(new ClientboundBlockUpdatePacket(level, front));
        }
        player.m_5661_(Component.m_237113_(pouring
                ? "\u00A7cThis is a village \u2014 only the faction leader can pour fluids here."
                : "\u00A7cThis is a village \u2014 only the faction leader can take fluids from here."), true);
    }

    /** "60" for 60.0, "22.5" otherwise — timer feedback without float noise. */
    private static String fmtSeconds(double seconds) {
        return seconds == Math.rint(seconds)
                ? String.valueOf((long) seconds) : String.valueOf(seconds);
    }

    /** True when the bucket holds a fluid, i.e. using it pours. */
    private static boolean holdsFluid(final ItemStack bucket) {
        return bucket != null && bucket.m_41720_() instanceof BucketItem bi
                && bi.getFluid() != Fluids.f_76191_;
    }

    /** Leader always; members only with a granted break permission for that village. */
    public static boolean hasBuildRight(final ServerLevel level, final String owner,
                                        final Long centerKey, final ServerPlayer player) {
        if (LeaderInteractionManager.isFactionLeader(player, owner)) return true;
        return isMember(player, owner)
                && centerKey != null
                && PlayerVillagePermissions.isBreakGranted(level, owner, centerKey, player.m_20148_());
    }

    /**
     * The protection owner at pos: the faction of a village claim there, or
     * else the owner of a works footprint there; null when unprotected.
     */
    public static VillageFireProtection.FootOwner protectionOwnerAt(
            final ServerLevel level, final BlockPos pos) {
        // A claim protects only while it is still a village claim of its owner.
        String owner = VillageClaimIntegration.getFactionIdAt(level, pos);
        if (owner != null) {
            Long centerKey = VillageClaimIntegration.getClaimCenterKeyAt(level, pos);
            if (centerKey != null
                    && VillageClaimConquestHandler.isVillageClaim(
                            level, owner, centerFromKey(centerKey)))
                return new VillageFireProtection.FootOwner(owner, centerKey);
        }
        if (!VillageFireProtection.isInWorksFootprint(level, pos)) return null;
        return VillageFireProtection.footprintOwnerAt(level, pos);
    }

    /** Reconstruct a claim's centre tile from its packed chunk key (cx<<32 | cz). */
    private static BlockPos centerFromKey(final long key) {
        int cx = (int) (key >> 32);
        int cz = (int) key;
        return new BlockPos((cx << 4) + 8, 64, (cz << 4) + 8);
    }

    /** An operator (permission level 2) in creative mode. */
    private static boolean isCreativeAdmin(final ServerPlayer player) {
        return player.m_20310_(2) && player.m_7500_();
    }

    /** Membership = being on the faction's scoreboard team. */
    private static boolean isMember(final ServerPlayer player, final String factionId) {
        return player.m_5647_() != null && factionId.equals(player.m_5647_().m_5758_());
    }

    /** Blocks anyone may break inside a village. */
    private static boolean isFreeLootBlock(final Block b) {
        return b == Blocks.f_50075_
                || b == Blocks.f_50074_
                || b == Blocks.f_50268_;
    }

    /** Endermen inside a protected village area may not pick up blocks. */
    @SubscribeEvent
    public static void onEndermanGrief(EntityMobGriefingEvent event) {
        if (!VRConfig.COMMON.ENDERMAN_BLOCK_PICKUP_PROTECT.get()) return;
        if (!(event.getEntity() instanceof EnderMan em)) return;
        if (!(em.m_9236_() instanceof ServerLevel level)) return;
        if (level.m_46472_() != Level.f_46428_) return;
        if (protectionOwnerAt(level, em.m_20183_()) == null) return;
        event.setResult(Event.Result.DENY);
    }

    /**
     * Explosion immunity: strip every affected block inside a works footprint or
     * inside a claim that is still a village claim of its owner.
     */
    @SubscribeEvent
    public static void onDetonate(ExplosionEvent.Detonate event) {
        if (!VRConfig.COMMON.VILLAGE_BLOCKS_EXPLOSION_IMMUNE.get()) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (level.m_46472_() != Level.f_46428_) return;
        event.getAffectedBlocks().removeIf(p -> {
            if (VillageFireProtection.isInWorksFootprint(level, p)) {
                return true;
            }
            Long ck = VillageClaimIntegration.getClaimCenterKeyAt(level, p);
            if (ck == null) return false;
            String fac = VillageClaimIntegration.getFactionIdAt(level, p);
            return fac != null && VillageClaimConquestHandler.isVillageClaim(
                    level, fac, centerFromKey(ck));
        });
    }
}
