// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerLevel: a server-side level. Besides what Level keeps
// (blocks, block entities, entities), it holds its saved data, chunk source and server, and advances game time on
// each tick (the overworld's game and day time are saved in the world's level.dat and read back at start). Entities in
// a chunk that unloads leave it until the chunk loads again. Every position lies in one biome, plains. The overworld has
// the flat ground of a superflat world.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.scores.Scoreboard;

public class ServerLevel extends Level implements net.minecraft.world.level.ServerLevelAccessor {
    private static final ResourceKey<Biome> PLAINS = ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("plains"));

    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final PoiManager poiManager = new PoiManager();
    private final DifficultyInstance difficulty = new DifficultyInstance();
    private final DamageSources damageSources = new DamageSources();
    private final long seed;
    private BlockPos sharedSpawn = BlockPos.f_121853_;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed) {
        super(dimension, false);
        this.server = server;
        this.seed = seed;
        // its saved data in the world's data folder (the overworld's), or that of its dimension's folder
        java.nio.file.Path folder = dimension == Level.f_46428_ ? server.m_129843_(new net.minecraft.world.level.storage.LevelResource("data"))
                : server.m_129843_(new net.minecraft.world.level.storage.LevelResource("dimensions"))
                        .resolve(dimension.m_135782_().m_135827_()).resolve(dimension.m_135782_().m_135815_()).resolve("data");
        this.dataStorage = new DimensionDataStorage(folder.toFile());
        if (dimension == Level.f_46428_) {
            // the overworld is a superflat world: bedrock, two dirt, grass on top (y -61), spawn on the grass
            setFlatGround(net.minecraft.world.level.block.Blocks.f_50752_, net.minecraft.world.level.block.Blocks.f_50493_,
                    net.minecraft.world.level.block.Blocks.f_50493_, net.minecraft.world.level.block.Blocks.f_50440_);
            sharedSpawn = new BlockPos(0, -60, 0);
            // level.dat: the world's clock goes on where the last run saved it
            java.io.File file = levelDat();
            if (file.exists()) {
                try (java.io.InputStream in = new java.io.FileInputStream(file)) {
                    net.minecraft.nbt.CompoundTag data = net.minecraft.nbt.NbtIo.m_128939_(in).m_128469_("Data");
                    gameTime = data.m_128454_("Time");
                    dayTime = data.m_128454_("DayTime");
                } catch (java.io.IOException e) {
                    throw new java.io.UncheckedIOException("Failed to read " + file, e);
                }
            }
        }
    }

    private java.io.File levelDat() { return server.m_129843_(new net.minecraft.world.level.storage.LevelResource("level.dat")).toFile(); }

    public MinecraftServer m_7654_() { return server; }

    public MinecraftServer getServer() { return server; }

    public DimensionDataStorage m_8895_() { return dataStorage; }

    /** Saves the level as the server saves it: its saved data to disk, and the overworld's game and day time to
     *  level.dat (no chunks or entities are kept on disk here). */
    public void save() {
        dataStorage.save();
        if (m_46472_() != Level.f_46428_) return;
        net.minecraft.nbt.CompoundTag data = new net.minecraft.nbt.CompoundTag();
        data.m_128356_("Time", gameTime);
        data.m_128356_("DayTime", dayTime);
        net.minecraft.nbt.CompoundTag root = new net.minecraft.nbt.CompoundTag();
        root.m_128365_("Data", data);
        java.io.File file = levelDat();
        file.getParentFile().mkdirs();
        try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
            net.minecraft.nbt.NbtIo.m_128947_(root, out);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException("Failed to write " + file, e);
        }
    }

    public ServerChunkCache m_7726_() { return chunkSource; }

    public int m_5736_() { return 63; }

    public long m_7328_() { return seed; }

    public BlockPos m_220360_() { return sharedSpawn; }

    /** Moves the world spawn. */
    public void setSharedSpawn(BlockPos pos) { this.sharedSpawn = pos.m_7949_(); }

    @Override
    public Scoreboard m_6188_() { return server.getScoreboard(); }

    public RegistryAccess m_9598_() { return server.registryAccess(); }

    public <T> HolderLookup<T> m_246945_(ResourceKey<? extends Registry<? extends T>> key) {
        return server.registryAccess().m_175515_(key);
    }

    public StructureTemplateManager m_215082_() { return server.getStructureManager(); }

    public RecipeManager m_7465_() { return server.getRecipeManager(); }

    public PoiManager m_8904_() { return poiManager; }

    /** onBlockStateChange: the point of interest the old state made goes, the one the new state makes comes. */
    @Override
    public void m_6559_(BlockPos pos, net.minecraft.world.level.block.state.BlockState oldState,
                        net.minecraft.world.level.block.state.BlockState newState) {
        var before = net.minecraft.world.entity.ai.village.poi.PoiTypes.m_218075_(oldState);
        var after = net.minecraft.world.entity.ai.village.poi.PoiTypes.m_218075_(newState);
        if (before.equals(after)) return;
        before.ifPresent(type -> poiManager.m_27079_(pos));
        after.ifPresent(type -> poiManager.m_217919_(pos, type));
    }

    public DamageSources m_269111_() { return damageSources; }

    public DifficultyInstance m_6436_(BlockPos pos) { return difficulty; }

    @Override
    public Holder<Biome> m_204166_(BlockPos pos) {
        Registry<Biome> biomes = server.registryAccess().m_175515_(Registries.f_256952_);
        return biomes.m_246971_(PLAINS);
    }

    public LevelChunk m_6325_(int chunkX, int chunkZ) { return chunkSource.m_7131_(chunkX, chunkZ); }

    public LevelChunk m_46745_(BlockPos pos) { return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }

    /** hasChunk: loaded, by the chunk's ticket level (see ServerChunkCache.chunkLevel). */
    @Override
    public boolean m_7232_(int chunkX, int chunkZ) { return super.m_7232_(chunkX, chunkZ) && chunkSource.chunkLevel(chunkX, chunkZ) <= 33; }

    /** isPositionEntityTicking: its chunk's entities tick. */
    @Override
    public boolean m_143340_(BlockPos pos) {
        return super.m_143340_(pos) && chunkSource.chunkLevel(pos.m_123341_() >> 4, pos.m_123343_() >> 4) <= 31;
    }

    /** The chunks /forceload keeps loaded (ChunkPos keys); kept in memory only here. */
    private final it.unimi.dsi.fastutil.longs.LongSet forcedChunks = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();

    /** setChunkForced: keeps the chunk loaded and ticking (or lets it go); false if nothing changed. */
    public boolean m_8602_(int chunkX, int chunkZ, boolean add) {
        long key = ChunkPos.m_45589_(chunkX, chunkZ);
        return add ? forcedChunks.add(key) : forcedChunks.remove(key);
    }

    /** getForcedChunks */
    public it.unimi.dsi.fastutil.longs.LongSet m_8902_() { return it.unimi.dsi.fastutil.longs.LongSets.unmodifiable(forcedChunks); }

    /** areEntitiesLoaded: the chunk is loaded. */
    public boolean m_143319_(long chunkKey) { return m_7232_(ChunkPos.m_45592_(chunkKey), ChunkPos.m_45602_(chunkKey)); }

    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : liveEntities()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    public Entity m_8791_(UUID id) {
        for (Entity e : liveEntities()) if (e.m_20148_().equals(id)) return e;
        return null;
    }

    public Iterable<Entity> m_8583_() { return new ArrayList<>(liveEntities()); }

    /** Takes an entity out of this level's list without removing it: it is moving to another level. */
    void leaveLevel(Entity entity) { entities.remove(entity); }

    /** The entities of chunks that are not loaded: out of the level (removed as UNLOADED_TO_CHUNK) until theirs loads. */
    private final List<Entity> unloadedEntities = new ArrayList<>();

    /** Whether each chunk (by key) is loaded, asked once a pass. */
    private static java.util.function.Predicate<Entity> inLoadedChunk(ServerLevel level) {
        java.util.Map<Long, Boolean> loaded = new java.util.HashMap<>();
        return e -> loaded.computeIfAbsent(e.m_146902_().m_45588_(), k -> level.m_7232_(ChunkPos.m_45592_(k), ChunkPos.m_45602_(k)));
    }

    /** Each entity (not a player) in a chunk that is not loaded leaves the level with it: removed as UNLOADED_TO_CHUNK
     *  (Forge's EntityLeaveLevelEvent), no longer found here. */
    void unloadEntities() {
        java.util.function.Predicate<Entity> loaded = inLoadedChunk(this);
        for (Entity e : new ArrayList<>(liveEntities())) {
            if (e instanceof Player || loaded.test(e)) continue;
            e.m_142687_(Entity.RemovalReason.UNLOADED_TO_CHUNK);
            entities.remove(e);
            unloadedEntities.add(e);
        }
    }

    /** Each unloaded entity whose chunk is loaded again (the chunk's ChunkEvent.Load first) comes back as one loaded
     *  from disk: Forge's EntityJoinLevelEvent (loadedFromDisk), which keeps it out if cancelled. */
    void reloadEntities() {
        java.util.function.Predicate<Entity> loaded = inLoadedChunk(this);
        for (Entity e : new ArrayList<>(unloadedEntities)) {
            if (!loaded.test(e)) continue;
            unloadedEntities.remove(e);
            chunkSource.loadAround(e.m_146902_(), 0);
            e.unsetRemoved();
            if (!net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityJoinLevelEvent(e, this, true))) {
                entities.add(e);
            }
        }
    }

    /** The shapes of the solid blocks the box overlaps. */
    public Iterable<VoxelShape> m_186434_(Entity entity, AABB box) {
        List<VoxelShape> out = new ArrayList<>();
        int x0 = (int) Math.floor(box.f_82288_), x1 = (int) Math.floor(box.f_82291_);
        int y0 = (int) Math.floor(box.f_82289_), y1 = (int) Math.floor(box.f_82292_);
        int z0 = (int) Math.floor(box.f_82290_), z1 = (int) Math.floor(box.f_82293_);
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) {
            BlockPos p = new BlockPos(x, y, z);
            if (!m_8055_(p).m_60812_(this, p).m_83281_() && new AABB(p).m_82381_(box)) out.add(Shapes.block());
        }
        return out;
    }

    /** Particles are not drawn here; answers how many would have been sent (none: no client watches). */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
                                                  double dx, double dy, double dz, double speed) {
        return 0;
    }

    /**
     * One server tick: game and day time advance, every entity still here in a chunk whose entities tick (and every
     * player) ticks, the chunk source updates what the players load and see (unloading and loading chunks with their
     * entities), then every block entity whose block hands out a ticker.
     */
    public void tick() {
        gameTime++;
        dayTime++;
        for (Entity e : new ArrayList<>(liveEntities())) {
            if (e instanceof Player || m_143340_(e.m_20183_())) e.m_8119_();
        }
        liveEntities();
        chunkSource.tick();
        for (net.minecraft.world.level.block.entity.BlockEntity be : new ArrayList<>(blockEntities.values())) {
            tickBlockEntity(be);
        }
    }

    private <T extends net.minecraft.world.level.block.entity.BlockEntity> void tickBlockEntity(T be) {
        BlockPos pos = be.getBlockPos();
        if (blockEntities.get(pos) != be) return;
        net.minecraft.world.level.block.state.BlockState state = m_8055_(pos);
        if (!(state.m_60734_() instanceof net.minecraft.world.level.block.EntityBlock eb)) return;
        @SuppressWarnings("unchecked")
        net.minecraft.world.level.block.entity.BlockEntityType<T> type =
                (net.minecraft.world.level.block.entity.BlockEntityType<T>) be.getType();
        net.minecraft.world.level.block.entity.BlockEntityTicker<T> ticker = eb.m_142354_(this, state, type);
        if (ticker != null) ticker.m_155252_(this, pos, state, be);
    }
}
