/*
 * Adds three world-map context-menu actions for the selected claim: teleport to the village, open
 * the village leader panel, and open village commands. Each action turns the claim's centre chunk
 * into a block position and looks for the closest cached marker within 64 blocks. Teleport accepts
 * markers with relation 0 or 3, while the other two accept only relation 0. A menu entry's
 * visibility check and its action run the same lookup, so the action finds the same marker the
 * check saw unless the cache changed in between.
 */
package com.example.villagerecruits.client;

import com.example.villagerecruits.network.C2SCommandTeleport;
import com.example.villagerecruits.network.C2SRequestLeaderPanel;
import com.example.villagerecruits.network.Marker;
import com.example.villagerecruits.network.VRClientCache;
import com.example.villagerecruits.network.VRNetwork;
import com.talhanation.recruits.client.gui.worldmap.WorldMapScreen;
import com.talhanation.recruits.client.gui.worldmap.ui.WorldMapContextMenu;
import com.talhanation.recruits.world.RecruitsClaim;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ChunkPos;

/**
 * World-map context menu entries for the selected claim.
 * <p>The VR {@link Marker} centered near the selected claim is used to teleport,
 * open the leader panel or open village commands; each action just sends a request.
 */
public final class VRClaimTeleport {

    private VRClaimTeleport() {}

    /**
     * The match radius is 64 blocks, squared to 4096 so distances can be compared without a square
     * root.
     */
    private static final double MATCH_SQ = 64.0 * 64.0;

    /**
     * Block at the middle of the claim's centre chunk, e.g. chunk (2, -3) gives (40, 64, -40); Y
     * is fixed because only X and Z are compared.
     */
    private static BlockPos claimCenter(WorldMapScreen screen) {
        if (screen == null) return null;
        RecruitsClaim claim = screen.selectedClaim();
        if (claim == null || claim.getCenter() == null) return null;
        ChunkPos c = claim.getCenter();
        return new BlockPos((c.f_45578_ * 16) + 8, 64, (c.f_45579_ * 16) + 8);
    }

    /**
     * The search starts at the radius limit, so a marker exactly 64 blocks away still matches.
     * Because the comparison uses <=, the later of two equally close markers wins.
     */
    private static Marker reachableMarkerNear(BlockPos center) {
        if (center == null) return null;
        Marker best = null;
        double bestSq = MATCH_SQ;
        for (Marker m : VRClientCache.markers) {
            if (m == null || m.center == null) continue;
            // Only relation values 0 and 3 are accepted here.
            if (m.relation != 0 && m.relation != 3) continue;
            double dx = m.center.m_123341_() - center.m_123341_();
            double dz = m.center.m_123343_() - center.m_123343_();
            double d = dx * dx + dz * dz;
            if (d <= bestSq) { bestSq = d; best = m; }
        }
        return best;
    }

    /**
     * The same nearest-within-radius search, but only for markers with relation 0.
     */
    private static Marker ownMarkerNear(BlockPos center) {
        if (center == null) return null;
        Marker best = null;
        double bestSq = MATCH_SQ;
        for (Marker m : VRClientCache.markers) {
            if (m == null || m.center == null || m.relation != 0) continue;
            double dx = m.center.m_123341_() - center.m_123341_();
            double dz = m.center.m_123343_() - center.m_123343_();
            double d = dx * dx + dz * dz;
            if (d <= bestSq) { bestSq = d; best = m; }
        }
        return best;
    }

    public static boolean canTeleport(WorldMapScreen screen) {
        return reachableMarkerNear(claimCenter(screen)) != null;
    }

    public static void teleport(WorldMapScreen screen) {
        Marker m = reachableMarkerNear(claimCenter(screen));
        if (m == null) return;
        // The request carries the marker's centre, not the claim centre computed above.
        VRNetwork.CHANNEL.sendToServer(new C2SCommandTeleport(m.center));
    }

    /**
     * The leader and command entries share one visibility check, so they always appear together.
     */
    public static void install(WorldMapContextMenu menu, WorldMapScreen screen) {
        if (menu == null) return;
        menu.addEntry(
                Component.m_237113_("Teleport to village").m_130940_(ChatFormatting.YELLOW),
                () -> canTeleport(screen),
                VRClaimTeleport::teleport,
                "vr_teleport");

        menu.addEntry(
                Component.m_237113_("Village leader").m_130940_(ChatFormatting.GOLD),
                () -> canOpenLeaderPanel(screen),
                VRClaimTeleport::openLeaderPanel,
                "vr_leader_panel");
        menu.addEntry(
                Component.m_237113_("Village commands").m_130940_(ChatFormatting.RED),
                () -> canOpenLeaderPanel(screen),
                VRClaimTeleport::openVillageCommands,
                "vr_village_commands");
    }

    public static boolean canOpenLeaderPanel(WorldMapScreen screen) {
        return ownMarkerNear(claimCenter(screen)) != null;
    }

    public static void openLeaderPanel(WorldMapScreen screen) {
        Marker m = ownMarkerNear(claimCenter(screen));
        if (m == null) return;
        // Forward the village the player clicked on the map.
        VRNetwork.CHANNEL.sendToServer(C2SRequestLeaderPanel.fromMap(m.center));
    }

    // Village commands straight from the map, same [centre] the leader panel uses.
    public static void openVillageCommands(WorldMapScreen screen) {
        // Like the leader panel, this uses the nearest own marker within range; without one the
        // click does nothing.
        Marker m = ownMarkerNear(claimCenter(screen));
        if (m == null) return;
        VRMapInteraction.beginRegularVillageCommands(screen, m.center);
    }
}
