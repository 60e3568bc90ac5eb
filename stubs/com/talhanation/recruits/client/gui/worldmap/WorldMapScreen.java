// Stand-in for the Recruits mod's com.talhanation.recruits.client.gui.worldmap.WorldMapScreen: the world map screen
// (opened centred on the player, one pixel a block: screen x = offsetX + world x * scale), with the claim selected on
// it and its right-click context menu. Drawn, it lays the claims over the map (transparent while a chunk is picked or a
// claim selected, so the ground under them shows); a click picks the chunk there (and selects the claim holding it); the menu's "Claim
// this chunk" adds the picked chunk to the selected claim, recentred on its chunks, or with none selected makes it a new
// claim of the faction the player leads, and sends that edit to the server (MessageUpdateClaim). While a claim is
// selected or a chunk picked the menu's entries stand as buttons (greyed when they don't apply).
// Written from its callers in this project (it draws nothing).
package com.talhanation.recruits.client.gui.worldmap;

import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.client.ClientManager;
import com.talhanation.recruits.client.gui.worldmap.claim.ClaimRenderer;
import com.talhanation.recruits.client.gui.worldmap.ui.WorldMapContextMenu;
import com.talhanation.recruits.network.MessageUpdateClaim;
import com.talhanation.recruits.world.RecruitsClaim;
import com.talhanation.recruits.world.RecruitsFaction;
import com.talhanation.recruits.world.RecruitsPlayerInfo;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.client.gui.widget.ExtendedButton;
import net.minecraftforge.server.ServerLifecycleHooks;

public class WorldMapScreen extends Screen {
    private final WorldMapContextMenu contextMenu = new WorldMapContextMenu(this);
    private RecruitsClaim selectedClaim;
    private ChunkPos pickedChunk;
    private double offsetX, offsetZ;
    private static double scale = 1.0D;

    public WorldMapScreen() {
        super(Component.m_237113_("World Map"));
        contextMenu.addEntry(Component.m_237113_("Claim this chunk"),
                () -> pickedChunk != null && (selectedClaim != null ? !selectedClaim.containsChunk(pickedChunk) : ledFaction() != null),
                WorldMapScreen::claimPickedChunk, "claim_chunk");
    }

    public RecruitsClaim selectedClaim() { return selectedClaim; }

    public void setSelectedClaim(RecruitsClaim claim) { this.selectedClaim = claim; }

    public WorldMapContextMenu getContextMenu() { return contextMenu; }

    /** init: the map centred on the player; the context menu of the selected claim, its entries as buttons. */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        if (f_96541_.f_91074_ != null) {
            offsetX = f_96543_ / 2.0D - f_96541_.f_91074_.m_20185_() * scale;
            offsetZ = f_96544_ / 2.0D - f_96541_.f_91074_.m_20189_() * scale;
        }
        if (selectedClaim == null && pickedChunk == null) return;
        int y = 4;
        for (WorldMapContextMenu.Entry entry : contextMenu.getEntries()) {
            ExtendedButton button = m_142416_(new ExtendedButton(4, y, 120, 14, entry.label, b -> contextMenu.select(entry.id)));
            button.f_93623_ = entry.enabled.getAsBoolean();
            y += 16;
        }
    }

    /** render: the claims laid over the map (transparent while a chunk is picked or a claim selected), then the widgets. */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280168_().m_85836_();
        if (selectedClaim != null || pickedChunk != null) {
            ClaimRenderer.renderClaimsOverlayTransparent(graphics, selectedClaim, offsetX, offsetZ, scale);
        } else {
            ClaimRenderer.renderClaimsOverlay(graphics, selectedClaim, offsetX, offsetZ, scale);
        }
        graphics.m_280168_().m_85849_();
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /** mouseClicked: a click no widget takes picks the chunk there and selects the claim holding it. */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (super.m_6375_(mouseX, mouseY, button)) return true;
        pickedChunk = new ChunkPos((int) Math.floor((mouseX - offsetX) / scale) >> 4, (int) Math.floor((mouseY - offsetZ) / scale) >> 4);
        for (RecruitsClaim claim : ClientManager.recruitsClaims) if (claim.containsChunk(pickedChunk)) selectedClaim = claim;
        m_232761_();
        return true;
    }

    /** The selected claim with the picked chunk added, centred on the middle of its chunks, sent to the server. */
    private void claimPickedChunk() {
        RecruitsFaction led = ledFaction();
        RecruitsClaim edited = selectedClaim != null ? RecruitsClaim.fromNBT(selectedClaim.toNBT())
                : new RecruitsClaim(led.getTeamDisplayName(), led);
        if (selectedClaim == null) edited.setPlayer(new RecruitsPlayerInfo(led.getTeamLeaderUUID(), led.getTeamLeaderName(), led));
        edited.addChunk(pickedChunk);
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
        for (ChunkPos c : edited.getClaimedChunks()) {
            minX = Math.min(minX, c.f_45578_);
            maxX = Math.max(maxX, c.f_45578_);
            minZ = Math.min(minZ, c.f_45579_);
            maxZ = Math.max(maxZ, c.f_45579_);
        }
        edited.setCenter(new ChunkPos(Math.floorDiv(minX + maxX, 2), Math.floorDiv(minZ + maxZ, 2)));
        ServerPlayer player = hostPlayer();
        if (player != null) new MessageUpdateClaim(edited).executeServerSide(player);
    }

    /** The player on this client as the server knows him (the host, the first player logged in). */
    private static ServerPlayer hostPlayer() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null || server.m_6846_().m_11314_().isEmpty() ? null : server.m_6846_().m_11314_().get(0);
    }

    /** The faction of the player's team when he leads it, else null. */
    private static RecruitsFaction ledFaction() {
        ServerPlayer player = hostPlayer();
        RecruitsFaction faction = player == null || player.m_5647_() == null ? null
                : FactionEvents.recruitsFactionManager.getFactionByStringID(player.m_5647_().m_5758_());
        return faction != null && player.m_20148_().equals(faction.getTeamLeaderUUID()) ? faction : null;
    }
}
