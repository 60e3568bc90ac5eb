// Stand-in for Minecraft 1.20.1's net.minecraft.server.players.PlayerList: the players logged in to a server. Each
// player's data (the entity's saved data, with its Forge persistent data under "ForgeData", and its "Dimension") is kept
// in <world>/playerdata/<uuid>.dat (gzip-compressed NBT): written when the player logs out and when the server saves,
// read back when the player logs in: his Forge data, and where he was (a new player stays where he spawned).
package net.minecraft.server.players;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.logging.LogUtils;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import org.slf4j.Logger;

public class PlayerList {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private int simulationDistance = 10;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** Logs a player in: its saved data is read back, then it joins the list and its level. */
    public void add(ServerPlayer player) {
        load(player);
        players.add(player);
        player.m_284548_().m_7967_(player);
    }

    /** Logs a player out: its data is saved. */
    public void remove(ServerPlayer player) {
        save(player);
        players.remove(player);
        player.m_146870_();
    }

    /** Saves every logged-in player's data (with the server's save). */
    public void saveAll() {
        for (ServerPlayer p : players) save(p);
    }

    private File playerFile(ServerPlayer player) {
        return server.m_129843_(new LevelResource("playerdata")).resolve(player.m_20148_() + ".dat").toFile();
    }

    private void load(ServerPlayer player) {
        File file = playerFile(player);
        if (!file.exists()) return;
        try (InputStream in = new FileInputStream(file)) {
            CompoundTag tag = NbtIo.m_128939_(in);
            if (tag.m_128425_("ForgeData", 10)) player.getPersistentData().m_128391_(tag.m_128469_("ForgeData"));
            ListTag pos = tag.m_128437_("Pos", 6);
            if (pos.size() == 3) player.m_8999_(server.getLevel(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(tag.m_128461_("Dimension")))),
                    pos.m_128772_(0), pos.m_128772_(1), pos.m_128772_(2), tag.m_128457_("YRot"), tag.m_128457_("XRot"));
        } catch (IOException e) {
            LOGGER.error("Failed to load player data for {}", player.m_20148_(), e);
        }
    }

    private void save(ServerPlayer player) {
        CompoundTag tag = player.m_20240_(new CompoundTag());
        tag.m_128359_("Dimension", player.m_9236_().m_46472_().m_135782_().toString());
        File file = playerFile(player);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            NbtIo.m_128947_(tag, out);
        } catch (IOException e) {
            LOGGER.error("Failed to save player data for {}", player.m_20148_(), e);
        }
    }

    public List<ServerPlayer> m_11314_() { return players; }

    public int m_11309_() { return players.size(); }

    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer p : players) if (p.m_20148_().equals(id)) return p;
        return null;
    }

    public ServerPlayer getPlayer(UUID id) { return m_11259_(id); }

    public int m_184213_() { return simulationDistance; }

    /** respawn: the dead player comes back to life at the world spawn (in the overworld), then Forge's
     *  PlayerRespawnEvent. Here the player keeps his entity. */
    public ServerPlayer m_11236_(ServerPlayer player, boolean keepEverything) {
        net.minecraft.server.level.ServerLevel overworld = server.m_129783_();
        net.minecraft.core.BlockPos spawn = overworld.m_220360_();
        player.revive();
        player.m_8999_(overworld, spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5, 0.0F, 0.0F);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.entity.player.PlayerEvent.PlayerRespawnEvent(player, keepEverything));
        return player;
    }

    /** Sends a system message to every player. */
    public void m_240416_(Component message, boolean overlay) {
        for (ServerPlayer p : new ArrayList<>(players)) p.m_213846_(message);
    }
}
