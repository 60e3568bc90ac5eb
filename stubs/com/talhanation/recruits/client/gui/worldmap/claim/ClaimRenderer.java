// Stand-in for the Recruits mod's com.talhanation.recruits.client.gui.worldmap.claim.ClaimRenderer: draws the claims
// over the world map (each claimed chunk filled in its faction's colour, unexplored ones skipped under fog of war);
// written from its callers and the project's mixin on it.
package com.talhanation.recruits.client.gui.worldmap.claim;

import com.talhanation.recruits.client.ClientManager;
import com.talhanation.recruits.client.gui.worldmap.render.MapRenderUtil;
import com.talhanation.recruits.client.gui.worldmap.storage.WorldMapCacheManager;
import com.talhanation.recruits.world.RecruitsClaim;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.level.ChunkPos;

public class ClaimRenderer {
    public static void renderClaimsOverlay(GuiGraphics guiGraphics, RecruitsClaim selectedClaim,
                                           double offsetX, double offsetZ, double scale) {
        render(guiGraphics, selectedClaim, offsetX, offsetZ, scale, 0x80);
    }

    public static void renderClaimsOverlayTransparent(GuiGraphics guiGraphics, RecruitsClaim selectedClaim,
                                                      double offsetX, double offsetZ, double scale) {
        render(guiGraphics, selectedClaim, offsetX, offsetZ, scale, 0x40);
    }

    private static void render(GuiGraphics g, RecruitsClaim selected, double offsetX, double offsetZ, double scale, int alpha) {
        for (RecruitsClaim claim : ClientManager.recruitsClaims) {
            if (ClientManager.configFogOfWarEnabled && !isClaimExplored(claim)) continue;
            int a = claim == selected ? 0xC0 : alpha;
            int color = (a << 24) | (getClaimColor(claim) & 0x00FFFFFF);
            for (ChunkPos c : claim.getClaimedChunks()) {
                int x1 = (int) (offsetX + c.m_45604_() * scale);
                int z1 = (int) (offsetZ + c.m_45605_() * scale);
                MapRenderUtil.fill(g, x1, z1, (int) (x1 + 16 * scale), (int) (z1 + 16 * scale), color);
            }
        }
    }

    /** The claim's faction colour (white without one). */
    public static int getClaimColor(RecruitsClaim claim) {
        if (claim == null || claim.getOwnerFaction() == null) return 0xFFFFFF;
        return claim.getOwnerFaction().getTeamColor();
    }

    /** Whether the player has explored the claim's centre chunk. */
    public static boolean isClaimExplored(RecruitsClaim claim) {
        return claim != null && claim.getCenter() != null
                && WorldMapCacheManager.getInstance().isChunkExplored(claim.getCenter());
    }
}
