// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.Level: a dimension that keeps its block states in a map
// (where none was set: its flat ground layers from the bottom, as a superflat world has them, else air), its block
// entities and its entities in a list, and answers the queries the mod makes over them; its game time advances with
// each tick. An entity joining or leaving it raises Forge's EntityJoinLevelEvent / EntityLeaveLevelEvent. An explosion
// (explode) goes off at once (see Explosion). No other world generation, no lighting or physics.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_nether"));
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_end"));

    private static final int MIN_Y = -64;
    private static final int HEIGHT = 384;

    public final boolean f_46443_;
    public final RandomSource f_46441_ = RandomSource.m_216327_();
    protected final Map<BlockPos, BlockState> blocks = new HashMap<>();
    /** The flat ground: the state of each layer from the bottom up, where no block was set. */
    private BlockState[] ground = new BlockState[0];
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    private final ResourceKey<Level> dimension;
    private final WorldBorder worldBorder = new WorldBorder();
    protected long gameTime;
    protected long dayTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
    }

    private final net.minecraft.world.damagesource.DamageSources damageSources = new net.minecraft.world.damagesource.DamageSources();

    /** damageSources */
    public net.minecraft.world.damagesource.DamageSources m_269111_() { return damageSources; }

    public ResourceKey<Level> m_46472_() { return dimension; }

    public ResourceKey<Level> dimension() { return dimension; }

    public boolean m_5776_() { return f_46443_; }
    /** isClientSide, as the mapped name some callers use */
    public boolean isClientSide() { return m_5776_(); }

    public long m_46467_() { return gameTime; }

    public long getGameTime() { return gameTime; }

    public long m_46468_() { return dayTime; }

    public WorldBorder m_6857_() { return worldBorder; }

    // ---- blocks ----------------------------------------------------------------------------------------

    public int m_141937_() { return MIN_Y; }

    public int m_151558_() { return MIN_Y + HEIGHT; }

    /** Lays flat ground under every position no one has set: these blocks, one layer each, from the bottom up. */
    protected void setFlatGround(net.minecraft.world.level.block.Block... layers) {
        ground = new BlockState[layers.length];
        for (int i = 0; i < layers.length; i++) ground[i] = layers[i].m_49966_();
    }

    /** The state of the flat ground at a position (air above and outside it). */
    private BlockState groundAt(int y) {
        int i = y - MIN_Y;
        return i >= 0 && i < ground.length ? ground[i] : Blocks.f_50016_.m_49966_();
    }

    public boolean m_151570_(BlockPos pos) { return pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_(); }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState s = blocks.get(pos.m_7949_());
        return s != null ? s : groundAt(pos.m_123342_());
    }

    public FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }

    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (m_151570_(pos)) return false;
        BlockPos key = pos.m_7949_();
        BlockState old = m_8055_(key);
        if (old == state) return false;
        if (state.m_60734_() == Blocks.f_50016_ && groundAt(key.m_123342_()).m_60795_()) {
            blocks.remove(key);
        } else {
            blocks.put(key, state);
        }
        if (old.m_60734_() != state.m_60734_()) {
            blockEntities.remove(key);
            if (state.m_60734_() instanceof net.minecraft.world.level.block.EntityBlock eb) {
                BlockEntity made = eb.m_142194_(key, state);
                if (made != null) setBlockEntity(made);
            }
            if (!f_46443_) {
                old.m_60734_().m_6810_(old, this, key, state, false);
                state.m_60734_().m_6807_(state, this, key, old, false);
            }
        }
        if (!f_46443_) m_6559_(key, old, state);
        return true;
    }

    /** onBlockStateChange: a block state changed (a server level updates its points of interest). */
    public void m_6559_(BlockPos pos, BlockState oldState, BlockState newState) {}

    public boolean m_46597_(BlockPos pos, BlockState state) { return m_7731_(pos, state, 3); }

    public boolean m_7471_(BlockPos pos, boolean moving) {
        return m_7731_(pos, m_6425_(pos).blockState(), 3);
    }

    /** Breaks the block (air or its fluid takes its place); drops are not made here. */
    public boolean m_46953_(BlockPos pos, boolean drop, Entity breaker) {
        if (m_8055_(pos).m_60795_()) return false;
        return m_7731_(pos, m_6425_(pos).blockState(), 3);
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) { return blockEntities.get(pos.m_7949_()); }

    /** sendBlockUpdated: tells clients a block (and its block entity) changed; no clients to tell here. */
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}

    /** Places a block entity at its position in this level. */
    public void setBlockEntity(BlockEntity be) {
        blockEntities.put(be.getBlockPos().m_7949_(), be);
        be.setLevel(this);
    }

    /** The non-air block states (set or ground) of one 16-high section of a chunk. */
    public List<BlockState> blockStatesIn(ChunkPos chunk, int sectionY) {
        List<BlockState> out = new ArrayList<>();
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            BlockPos p = e.getKey();
            if (p.m_123342_() >> 4 == sectionY && p.m_123341_() >> 4 == chunk.f_45578_ && p.m_123343_() >> 4 == chunk.f_45579_
                    && !e.getValue().m_60795_()) {
                out.add(e.getValue());
            }
        }
        for (int i = 0; i < ground.length; i++) {
            int y = MIN_Y + i;
            if (y >> 4 != sectionY) continue;
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    if (!blocks.containsKey(new BlockPos(chunk.m_45604_() + x, y, chunk.m_45605_() + z))) out.add(ground[i]);
                }
            }
        }
        return out;
    }

    /** The block entities of this level by position. */
    public Map<BlockPos, BlockEntity> blockEntitiesView() { return java.util.Collections.unmodifiableMap(blockEntities); }

    /** The height map value: one above the highest block (set or ground) of that kind in the column, or the bottom. */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        int best = m_141937_();
        for (int i = ground.length - 1; i >= 0; i--) {
            BlockPos p = new BlockPos(x, MIN_Y + i, z);
            if (!blocks.containsKey(p) && type.counts(ground[i])) {
                best = p.m_123342_() + 1;
                break;
            }
        }
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            BlockPos p = e.getKey();
            if (p.m_123341_() == x && p.m_123343_() == z && p.m_123342_() + 1 > best && type.counts(e.getValue())) {
                best = p.m_123342_() + 1;
            }
        }
        return best;
    }

    /** The height map value of the flat ground alone (one above its highest layer of that kind), or the bottom: the terrain
     *  a flat world's generator lays, whatever was set on it since. */
    public int flatGroundHeight(Heightmap.Types type) {
        for (int i = ground.length - 1; i >= 0; i--) if (type.counts(ground[i])) return MIN_Y + i + 1;
        return m_141937_();
    }

    /** Walks the ray in small steps and stops on the first block the context says stops it. */
    public BlockHitResult m_45547_(ClipContext ctx) {
        Vec3 from = ctx.from(), to = ctx.to();
        double len = from.m_82554_(to);
        int steps = Math.max(1, (int) Math.ceil(len * 16));
        BlockPos last = null;
        for (int i = 0; i <= steps; i++) {
            Vec3 p = from.m_82549_(to.m_82546_(from).m_82490_((double) i / steps));
            BlockPos bp = BlockPos.m_274561_(p.f_82479_, p.f_82480_, p.f_82481_);
            if (bp.equals(last)) continue;
            if (ctx.stops(m_8055_(bp))) {
                Direction face = Direction.UP;
                if (last != null) {
                    for (Direction d : Direction.values()) if (bp.m_121945_(d).equals(last)) face = d;
                }
                return new BlockHitResult(p, face, bp, false);
            }
            last = bp;
        }
        return new BlockHitResult(to, Direction.UP, BlockPos.m_274561_(to.f_82479_, to.f_82480_, to.f_82481_), true);
    }

    public abstract Holder<Biome> m_204166_(BlockPos pos);

    public abstract Scoreboard m_6188_();

    /** What an explosion does to blocks: none breaks (NONE), or those it reaches break. */
    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT }

    /** explode: an explosion of that radius at the point, set off by the source (or null), goes off at once. */
    public Explosion m_254849_(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        Explosion explosion = new Explosion(this, source, x, y, z, radius,
                interaction == ExplosionInteraction.NONE ? Explosion.BlockInteraction.KEEP : Explosion.BlockInteraction.DESTROY);
        explosion.m_46061_();
        explosion.m_46075_(true);
        return explosion;
    }

    /** Sounds are not played here. */
    public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    // ---- loading: a position is loaded (and ticks) unless its chunk was put out of memory; a server level also asks
    // its chunk source's tickets and players ----

    /** Chunks put out of memory (ChunkPos keys): not loaded, not ticking. */
    private final java.util.Set<Long> unloadedChunks = new java.util.HashSet<>();

    /** Puts a chunk out of memory ({@code loaded} false) or back. */
    public void setChunkLoaded(int chunkX, int chunkZ, boolean loaded) {
        if (loaded) unloadedChunks.remove(ChunkPos.m_45589_(chunkX, chunkZ));
        else unloadedChunks.add(ChunkPos.m_45589_(chunkX, chunkZ));
    }

    public boolean m_46749_(BlockPos pos) { return !m_151570_(pos) && m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }

    public boolean m_7232_(int chunkX, int chunkZ) { return !unloadedChunks.contains(ChunkPos.m_45589_(chunkX, chunkZ)); }

    public boolean m_143340_(BlockPos pos) { return m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }

    // ---- entities --------------------------------------------------------------------------------------

    /** addFreshEntity: adds the entity to this level unless Forge's EntityJoinLevelEvent is cancelled; false if it is
     *  already here or was kept out. */
    public boolean m_7967_(Entity entity) {
        if (entity == null || entities.contains(entity)) return false;
        entity.setLevel(this);
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return false;
        entities.add(entity);
        return true;
    }

    /** An entity of this level was removed (its reason set): Forge's EntityLeaveLevelEvent; the level drops it after. */
    public void entityRemoved(Entity entity) {
        if (entities.contains(entity)) MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }

    protected List<Entity> liveEntities() {
        entities.removeIf(Entity::m_213877_);
        return entities;
    }

    public Entity m_6815_(int id) {
        for (Entity e : liveEntities()) if (e.m_19879_() == id) return e;
        return null;
    }

    public Player m_46003_(UUID id) {
        for (Entity e : liveEntities()) if (e instanceof Player p && p.m_20148_().equals(id)) return p;
        return null;
    }

    public List<? extends Player> m_6907_() {
        List<Player> out = new ArrayList<>();
        for (Entity e : liveEntities()) if (e instanceof Player p) out.add(p);
        return out;
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : new ArrayList<>(liveEntities())) {
            if (type.isInstance(e) && e.m_20191_().m_82381_(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        }
        return out;
    }

    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) { return m_6443_(type, box, e -> true); }

    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : new ArrayList<>(liveEntities())) {
            if (e != except && e.m_20191_().m_82381_(box) && filter.test(e)) out.add(e);
        }
        return out;
    }

    public LevelEntityGetter<Entity> m_142646_() {
        return new LevelEntityGetter<>() {
            @Override
            public Iterable<Entity> m_142273_() { return new ArrayList<>(liveEntities()); }
        };
    }
}
