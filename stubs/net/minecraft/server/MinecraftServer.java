// Stand-in for Minecraft 1.20.1's net.minecraft.server.MinecraftServer: holds the levels (an overworld at least), the
// player list, the scoreboard (its teams kept as the overworld's saved data), registries, structure templates and
// recipes, and counts ticks; saves its players' data and levels every 6000 ticks and when it stops.
package net.minecraft.server;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.scores.Scoreboard;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Scoreboard scoreboard = new Scoreboard();
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final StructureTemplateManager structureManager = new StructureTemplateManager();
    private final RecipeManager recipeManager = new RecipeManager();
    private final Commands commands = new Commands();
    private final File serverDirectory;
    private final Thread serverThread = Thread.currentThread();
    private final java.util.List<Runnable> pending = new java.util.ArrayList<>();
    private int tickCount;
    private boolean stopped;

    /** A server with its files under that directory and an overworld. */
    public MinecraftServer(File serverDirectory) {
        this.serverDirectory = serverDirectory;
        registryAccess.add(BuiltInRegistries.BLOCK);
        registryAccess.add(BuiltInRegistries.f_256878_);
        Registry.Simple<Biome> biomes = new Registry.Simple<>(Registries.f_256952_);
        biomes.register(new ResourceLocation("plains"), new Biome());
        registryAccess.add(biomes);
        levels.put(Level.f_46428_, new ServerLevel(this, Level.f_46428_, 0L));
        // The scoreboard's teams are the overworld's saved data "scoreboard", read back at start.
        net.minecraft.world.scores.ScoreboardSaveData teams = m_129783_().m_8895_().m_164861_(
                tag -> new net.minecraft.world.scores.ScoreboardSaveData(scoreboard).load(tag),
                () -> new net.minecraft.world.scores.ScoreboardSaveData(scoreboard), "scoreboard");
        scoreboard.addDirtyListener(teams::m_77762_);
        // prepareLevels: the chunks around the world spawn load, and stay loaded by the start ticket (radius 11)
        m_129783_().m_7726_().m_8387_(net.minecraft.server.level.TicketType.f_9442_,
                new net.minecraft.world.level.ChunkPos(m_129783_().m_220360_()), 11, net.minecraft.util.Unit.INSTANCE);
        m_129783_().m_7726_().loadAround(new net.minecraft.world.level.ChunkPos(m_129783_().m_220360_()), net.minecraft.server.level.ServerChunkCache.VIEW_DISTANCE);
    }

    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    public Iterable<ServerLevel> m_129785_() { return levels.values(); }

    public PlayerList m_6846_() { return playerList; }

    public PlayerList getPlayerList() { return playerList; }

    /** Runs the task on the server thread: here, at once when called there, else at the next tick. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == serverThread) {
            task.run();
        } else {
            synchronized (pending) {
                pending.add(task);
            }
        }
    }

    /** tell: queues the task for the server's next pass (a packet a player sent is handled so). */
    public void m_6937_(Runnable task) {
        synchronized (pending) {
            pending.add(task);
        }
    }

    /** Runs the tasks queued before this pass (as between ticks); returns whether there were any. */
    public boolean runTasks() {
        java.util.List<Runnable> tasks;
        synchronized (pending) {
            tasks = new java.util.ArrayList<>(pending);
            pending.clear();
        }
        tasks.forEach(Runnable::run);
        return !tasks.isEmpty();
    }

    public Scoreboard getScoreboard() { return scoreboard; }

    public RegistryAccess registryAccess() { return registryAccess; }

    public StructureTemplateManager getStructureManager() { return structureManager; }

    public RecipeManager getRecipeManager() { return recipeManager; }

    public Commands m_129892_() { return commands; }

    public Thread m_6304_() { return serverThread; }

    public File m_129971_(String name) { return new File(serverDirectory, name); }

    /** getWorldPath: a folder of the world's save (the "world" folder under the server directory). */
    public java.nio.file.Path m_129843_(net.minecraft.world.level.storage.LevelResource resource) {
        return serverDirectory.toPath().resolve("world").resolve(resource.m_78187_());
    }

    public int m_129921_() { return tickCount; }

    public boolean m_129918_() { return stopped; }

    /** One server tick: the tick count and every level advance. */
    public void tickServer() {
        tickCount++;
        runTasks();
        for (ServerLevel l : levels.values()) l.tick();
        if (tickCount % 6000 == 0) saveAll();
    }

    /** Saves the players' data and every level (the autosave every 6000 ticks, and at stop). */
    public void saveAll() {
        playerList.saveAll();
        for (ServerLevel l : levels.values()) l.save();
    }

    /** Stops the server: the levels are saved. */
    public void stopServer() {
        stopped = true;
        saveAll();
    }
}
