// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.Entity: the base of everything that lives in a level.
// It keeps its id and UUID, level, position (and last tick's), rotation, motion, removal state, tags, custom name,
// vehicle and passengers, and saves to / loads from a CompoundTag. It moves where it is put, or by move() as far as
// solid blocks let it; going down counts as a fall until it stands on a block.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Team;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityMountEvent;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private int id = NEXT_ID.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private final EntityType<?> type;
    private Level level;
    private double x, y, z;
    private float width = 0.6F, height = 1.8F;
    private RemovalReason removalReason;

    /** xo, yo, zo: the position at the start of this tick. */
    public double f_19854_, f_19855_, f_19856_;
    /** fallDistance */
    public float f_19789_;
    /** tickCount */
    public int f_19797_;
    /** hasImpulse */
    public boolean f_19812_;
    /** hurtMarked */
    public boolean f_19864_;
    /** noPhysics: moves through blocks */
    public boolean f_19794_;

    private float yRot, xRot;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private boolean onGround;
    private boolean sprinting;
    private boolean shiftKeyDown;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean glowing;
    private float maxUpStep = 0.6F;
    private int remainingFireTicks;
    private final Set<String> tags = new HashSet<>();
    private Component customName;
    private boolean customNameVisible;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();

    protected Entity(EntityType<? extends Entity> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public int m_19879_() { return id; }

    /** interact: a player right-clicks this entity with the hand's item; a plain entity takes no part. */
    public net.minecraft.world.InteractionResult m_6096_(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    public UUID m_20148_() { return uuid; }

    /** setUUID */
    public void m_20084_(UUID id) { this.uuid = id; }

    /** getStringUUID */
    public String m_20149_() { return uuid.toString(); }

    /** getType */
    public EntityType<?> m_6095_() { return type; }

    public Level m_9236_() { return level; }

    /** level (the caller's Mojang name for m_9236_) */
    public Level level() { return level; }

    /** getUUID (the caller's Mojang name for m_20148_) */
    public UUID getUUID() { return uuid; }

    /** blockPosition (the caller's Mojang name for m_20183_) */
    public BlockPos blockPosition() { return m_20183_(); }

    /** damageSources: the level's. */
    public DamageSources m_269291_() { return level.m_269111_(); }

    /** Moves this entity into a level (done by the level when the entity is added to it). */
    public void setLevel(Level level) { this.level = level; }

    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }

    public Vec3 m_20182_() { return new Vec3(x, y, z); }

    public BlockPos m_20183_() { return BlockPos.m_274561_(x, y, z); }

    /** getBlockX / getBlockY / getBlockZ */
    public int m_146903_() { return (int) Math.floor(x); }
    public int m_146904_() { return (int) Math.floor(y); }
    public int m_146907_() { return (int) Math.floor(z); }

    /** chunkPosition */
    public ChunkPos m_146902_() { return new ChunkPos(m_20183_()); }

    /** setPos */
    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** teleportTo */
    public void m_6021_(double x, double y, double z) { m_7678_(x, y, z, yRot, xRot); }

    /** moveTo: position and rotation, with last tick's position set there too. */
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        this.f_19854_ = x;
        this.f_19855_ = y;
        this.f_19856_ = z;
        m_146922_(yRot);
        m_146926_(xRot);
    }

    /** getYRot / getXRot / setYRot / setXRot */
    public float m_146908_() { return yRot; }
    public float m_146909_() { return xRot; }
    public void m_146922_(float yRot) { this.yRot = yRot; }
    public void m_146926_(float xRot) { this.xRot = xRot; }

    /** getDirection: the horizontal direction the entity faces. */
    public Direction m_6350_() { return Direction.m_122407_((int) Math.floor(yRot / 90.0 + 0.5) & 3); }

    /** setYHeadRot (only living entities turn their head) */
    public void m_5616_(float yHeadRot) {}

    /** setYBodyRot (only living entities turn their body) */
    public void m_5618_(float yBodyRot) {}

    /** getViewVector: the unit vector this entity looks along. */
    public Vec3 m_20252_(float partialTick) {
        double p = Math.toRadians(xRot), yw = Math.toRadians(-yRot);
        double c = Math.cos(p);
        return new Vec3(Math.sin(yw) * c, -Math.sin(p), Math.cos(yw) * c);
    }

    /** getLookAngle */
    public Vec3 m_20154_() { return m_20252_(1.0F); }

    /** getDeltaMovement / setDeltaMovement */
    public Vec3 m_20184_() { return deltaMovement; }
    public void m_20256_(Vec3 motion) { this.deltaMovement = motion; }
    public void m_20334_(double x, double y, double z) { m_20256_(new Vec3(x, y, z)); }

    public AABB m_20191_() {
        double w = width / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + height, z + w);
    }

    /** getBbWidth / getBbHeight */
    public float m_20205_() { return width; }
    public float m_20206_() { return height; }

    /** Sets the size of this entity's box (its kind's dimensions). */
    protected void setSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    /** getEyeY / getEyePosition */
    public double m_20188_() { return y + height * 0.85F; }
    public Vec3 m_146892_() { return new Vec3(x, m_20188_(), z); }

    /** distanceTo / distanceToSqr */
    public float m_20270_(Entity other) { return (float) Math.sqrt(m_20280_(other)); }
    public double m_20280_(Entity other) { return m_20182_().m_82557_(other.m_20182_()); }
    public double m_20238_(Vec3 v) { return m_20182_().m_82557_(v); }
    public double m_20275_(double x, double y, double z) { return m_20238_(new Vec3(x, y, z)); }

    /** onGround: standing on a block that is not air. */
    public boolean m_20096_() { return onGround; }

    /** setOnGround */
    public void m_6853_(boolean onGround) { this.onGround = onGround; }

    /** isInWater / isInLava: the block at the feet. */
    public boolean m_20069_() { return level != null && level.m_8055_(m_20183_()).m_60734_() == Blocks.f_49990_; }
    public boolean m_20077_() { return level != null && level.m_8055_(m_20183_()).m_60734_() == Blocks.f_49991_; }

    /** isSprinting / setSprinting */
    public boolean m_20142_() { return sprinting; }
    public void m_6858_(boolean sprinting) { this.sprinting = sprinting; }

    /** isShiftKeyDown / setShiftKeyDown / isCrouching */
    public boolean m_6144_() { return shiftKeyDown; }
    public void m_20260_(boolean down) { this.shiftKeyDown = down; }
    public boolean m_6047_() { return shiftKeyDown; }

    /** setSecondsOnFire / getRemainingFireTicks */
    public void m_20254_(int seconds) { remainingFireTicks = Math.max(remainingFireTicks, seconds * 20); }
    public int m_20094_() { return remainingFireTicks; }

    /** isSpectator */
    public boolean m_5833_() { return false; }

    /** setNoGravity / setInvulnerable */
    public void m_20242_(boolean noGravity) { this.noGravity = noGravity; }

    /** isNoGravity */
    public boolean m_20068_() { return noGravity; }
    public void m_20331_(boolean invulnerable) { this.invulnerable = invulnerable; }

    /** isInvulnerable */
    public boolean m_20147_() { return invulnerable; }

    /** isCurrentlyGlowing */
    public boolean m_142038_() { return glowing; }

    /** setGlowingTag */
    public void m_146915_(boolean glowing) { this.glowing = glowing; }

    /** maxUpStep / setMaxUpStep */
    public float m_274421_() { return maxUpStep; }
    public void m_274367_(float step) { this.maxUpStep = step; }

    /** getMaxFallDistance */
    public int m_6056_() { return 3; }

    /** isAlive */
    public boolean m_6084_() { return !m_213877_(); }

    public boolean m_213877_() { return removalReason != null; }

    /** getRemovalReason */
    public RemovalReason m_146911_() { return removalReason; }

    /** remove: marks this entity removed for that reason; its level drops it. Unloaded with its chunk, it keeps its
     *  riders and its mount. */
    public void m_142687_(RemovalReason reason) {
        boolean first = removalReason == null;
        if (first) removalReason = reason;
        if (reason != RemovalReason.UNLOADED_TO_CHUNK && reason != RemovalReason.UNLOADED_WITH_PLAYER) {
            m_20153_();
            if (vehicle != null) m_8127_();
        }
        if (first && level != null) level.entityRemoved(this);
    }

    /** unsetRemoved: back in its level, as the entity its unloaded chunk kept is loaded again. */
    public void unsetRemoved() { removalReason = null; }

    /** Marks this entity removed; its level drops it. */
    public void m_146870_() { m_142687_(RemovalReason.DISCARDED); }

    /** kill */
    public void m_6074_() { m_142687_(RemovalReason.KILLED); }

    /** One tick of this entity (its level calls it each server tick). */
    public void m_8119_() {
        double fell = f_19797_ > 0 ? f_19855_ - y : 0.0; // how far it went down since the last tick
        f_19854_ = x;
        f_19855_ = y;
        f_19856_ = z;
        f_19797_++;
        if (remainingFireTicks > 0) remainingFireTicks--;
        if (level != null) onGround = standsOnBlock();
        // checkFallDamage: going down adds to the fall, landing on the ground ends it
        if (fell > 0.0) f_19789_ += (float) fell;
        if (onGround && f_19789_ > 0.0F) {
            if (level != null) m_142535_(f_19789_, 1.0F, level.m_269111_().fall());
            f_19789_ = 0.0F;
        }
    }

    /** Whether a solid block is right under the feet (or the feet are in one). */
    private boolean standsOnBlock() {
        AABB box = m_20191_();
        int y = (int) Math.floor(box.f_82289_ - 1.0E-3);
        for (int bx = (int) Math.floor(box.f_82288_); bx <= (int) Math.floor(box.f_82291_ - 1.0E-7); bx++) {
            for (int bz = (int) Math.floor(box.f_82290_); bz <= (int) Math.floor(box.f_82293_ - 1.0E-7); bz++) {
                if (solid(new BlockPos(bx, y, bz))) return true;
            }
        }
        return false;
    }

    private boolean solid(BlockPos p) { return !level.m_8055_(p).m_60812_(level, p).m_83281_(); }

    /** horizontalCollision / verticalCollision: the last move was stopped across / up or down. */
    public boolean f_19862_, f_19863_;

    /**
     * move: goes by the motion as far as solid blocks let it (with noPhysics, through them), up or down first, then
     * along x and z; a block it is already in does not stop it. A move down that is stopped stands it on the ground.
     * Answers the motion made.
     */
    public Vec3 move(Vec3 motion) {
        double[] d = {motion.f_82479_, motion.f_82480_, motion.f_82481_};
        if (!f_19794_ && level != null) {
            AABB box = m_20191_();
            double[] min = {box.f_82288_, box.f_82289_, box.f_82290_}, max = {box.f_82291_, box.f_82292_, box.f_82293_};
            for (int axis : new int[] {1, 0, 2}) {
                d[axis] = clip(min, max, axis, d[axis]);
                min[axis] += d[axis];
                max[axis] += d[axis];
            }
            f_19862_ = d[0] != motion.f_82479_ || d[2] != motion.f_82481_;
            f_19863_ = d[1] != motion.f_82480_;
            if (f_19863_ && motion.f_82480_ < 0.0) onGround = true;
            else if (d[1] != 0.0) onGround = false;
        }
        m_6034_(x + d[0], y + d[1], z + d[2]);
        return new Vec3(d[0], d[1], d[2]);
    }

    /** How far the box (min, max corners) may go along the axis (0 x, 1 y, 2 z) before a solid block stops it. */
    private double clip(double[] min, double[] max, int axis, double d) {
        if (d == 0.0) return 0.0;
        int[] lo = new int[3], hi = new int[3];
        for (int a = 0; a < 3; a++) {
            lo[a] = (int) Math.floor((a == axis && d < 0 ? min[a] + d : min[a]) + 1.0E-7);
            hi[a] = (int) Math.floor((a == axis && d > 0 ? max[a] + d : max[a]) - 1.0E-7);
        }
        for (int bx = lo[0]; bx <= hi[0]; bx++) for (int by = lo[1]; by <= hi[1]; by++) for (int bz = lo[2]; bz <= hi[2]; bz++) {
            int[] b = {bx, by, bz};
            if (!solid(new BlockPos(bx, by, bz))) continue;
            if (b[axis] + 1 > min[axis] + 1.0E-7 && b[axis] < max[axis] - 1.0E-7) continue; // already in it
            d = d > 0 ? Math.min(d, Math.max(0.0, b[axis] - max[axis])) : Math.max(d, Math.min(0.0, b[axis] + 1 - min[axis]));
        }
        return d;
    }

    /** causeFallDamage: a plain entity takes none. */
    public boolean m_142535_(float distance, float multiplier, net.minecraft.world.damagesource.DamageSource source) {
        return false;
    }

    /** changeDimension: a copy of this entity in the other level, this one removed. */
    public Entity m_5489_(ServerLevel destination) {
        if (m_213877_() || type == null) return null;
        Entity copy = type.m_20615_(destination);
        if (copy == null) return null;
        CompoundTag saved = m_20240_(new CompoundTag());
        copy.m_20258_(saved);
        copy.m_7678_(x, y, z, yRot, xRot);
        m_142687_(RemovalReason.CHANGED_DIMENSION);
        destination.m_7967_(copy);
        return copy;
    }

    // --- tags, names, teams -------------------------------------------------------------------------------

    /** getTags */
    public Set<String> m_19880_() { return tags; }

    /** addTag */
    public boolean m_20049_(String tag) { return tags.size() < 1024 && tags.add(tag); }

    /** removeTag */
    public boolean m_20137_(String tag) { return tags.remove(tag); }

    /** getCustomName / hasCustomName / setCustomName */
    public Component m_7770_() { return customName; }
    public boolean m_8077_() { return customName != null; }
    public void m_6593_(Component name) { this.customName = name; }

    /** isCustomNameVisible / setCustomNameVisible */
    public boolean m_20151_() { return customNameVisible; }
    public void m_20340_(boolean visible) { this.customNameVisible = visible; }

    /** getName: the custom name, else the kind's name. */
    public Component m_7755_() {
        if (customName != null) return customName;
        return Component.m_237115_(type == null ? "entity.unknown" : type.m_20675_());
    }

    /** getScoreboardName */
    public String m_6302_() { return m_20149_(); }

    /** getTeam: the team of this entity's scoreboard name in its level. */
    public Team m_5647_() { return level == null ? null : level.m_6188_().m_83500_(m_6302_()); }

    /** isAlliedTo: on the same team. */
    public boolean m_7307_(Entity other) {
        Team mine = m_5647_();
        return mine != null && other != null && mine == other.m_5647_();
    }

    /** sendSystemMessage: an entity that is not a player hears nothing. */
    public void m_213846_(Component message) {}

    // --- sound (nothing plays) ----------------------------------------------------------------------------

    /** playSound */
    public void m_5496_(SoundEvent sound, float volume, float pitch) {}

    /** getSoundSource */
    public SoundSource m_5720_() { return SoundSource.NEUTRAL; }

    // --- riding -------------------------------------------------------------------------------------------

    /** startRiding */
    public boolean m_7998_(Entity vehicle, boolean force) {
        if (vehicle == null || vehicle == this || vehicle.vehicle == this) return false;
        if (MinecraftForge.EVENT_BUS.post(new EntityMountEvent(this, vehicle, level, true))) return false;
        if (this.vehicle != null) m_8127_();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        m_6034_(vehicle.x, vehicle.y, vehicle.z);
        return true;
    }

    /** stopRiding */
    public void m_8127_() {
        if (vehicle != null) {
            if (MinecraftForge.EVENT_BUS.post(new EntityMountEvent(this, vehicle, level, false))) return;
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    /** ejectPassengers */
    public void m_20153_() {
        for (Entity p : new ArrayList<>(passengers)) p.m_8127_();
    }

    /** isPassenger / isVehicle / getVehicle / getPassengers */
    public boolean m_20159_() { return vehicle != null; }
    public boolean m_20160_() { return !passengers.isEmpty(); }
    public Entity m_20202_() { return vehicle; }
    public List<Entity> m_20197_() { return List.copyOf(passengers); }

    /** getControllingPassenger: the first passenger that is alive and living. */
    public LivingEntity m_146895_() {
        return !passengers.isEmpty() && passengers.get(0) instanceof LivingEntity l ? l : null;
    }

    // --- drops --------------------------------------------------------------------------------------------

    private java.util.Collection<net.minecraft.world.entity.item.ItemEntity> capturedDrops;

    /** Forge's captureDrops: while a collection is set, what this entity drops goes there, not into the level;
     *  answers the one set before. */
    public java.util.Collection<net.minecraft.world.entity.item.ItemEntity> captureDrops(
            java.util.Collection<net.minecraft.world.entity.item.ItemEntity> value) {
        java.util.Collection<net.minecraft.world.entity.item.ItemEntity> old = capturedDrops;
        capturedDrops = value;
        return old;
    }

    /** spawnAtLocation: drops the stack as an item at this entity's feet. */
    public net.minecraft.world.entity.item.ItemEntity m_19983_(net.minecraft.world.item.ItemStack stack) {
        if (stack.m_41619_() || level == null || level.m_5776_()) return null;
        net.minecraft.world.entity.item.ItemEntity item = new net.minecraft.world.entity.item.ItemEntity(level, x, y, z, stack);
        if (capturedDrops != null) capturedDrops.add(item);
        else level.m_7967_(item);
        return item;
    }

    // --- saving -------------------------------------------------------------------------------------------

    private CompoundTag persistentData;

    /** Forge's getPersistentData: a tag kept with the entity for mods' own data. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    /** saveWithoutId: position, motion, rotation, UUID, name, tags, Forge data and the subclass's own data. */
    public CompoundTag m_20240_(CompoundTag tag) {
        tag.m_128365_("Pos", doubles(x, y, z));
        tag.m_128365_("Motion", doubles(deltaMovement.f_82479_, deltaMovement.f_82480_, deltaMovement.f_82481_));
        tag.m_128350_("YRot", yRot);
        tag.m_128350_("XRot", xRot);
        tag.m_128350_("FallDistance", f_19789_);
        tag.m_128379_("OnGround", onGround);
        tag.m_128379_("Invulnerable", invulnerable);
        tag.m_128362_("UUID", uuid);
        if (customName != null) tag.m_128359_("CustomName", customName.getString());
        if (customNameVisible) tag.m_128379_("CustomNameVisible", true);
        if (noGravity) tag.m_128379_("NoGravity", true);
        if (glowing) tag.m_128379_("Glowing", true);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(StringTag.m_129297_(t));
            tag.m_128365_("Tags", list);
        }
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        m_7380_(tag);
        return tag;
    }

    /** load: reads back what saveWithoutId wrote. */
    public void m_20258_(CompoundTag tag) {
        ListTag pos = tag.m_128437_("Pos", 6);
        if (pos.size() == 3) m_7678_(number(pos, 0), number(pos, 1), number(pos, 2), tag.m_128457_("YRot"), tag.m_128457_("XRot"));
        ListTag motion = tag.m_128437_("Motion", 6);
        if (motion.size() == 3) deltaMovement = new Vec3(number(motion, 0), number(motion, 1), number(motion, 2));
        f_19789_ = tag.m_128457_("FallDistance");
        onGround = tag.m_128471_("OnGround");
        invulnerable = tag.m_128471_("Invulnerable");
        if (tag.m_128403_("UUID")) uuid = tag.m_128342_("UUID");
        customName = tag.m_128425_("CustomName", 8) ? Component.m_237113_(tag.m_128461_("CustomName")) : null;
        customNameVisible = tag.m_128471_("CustomNameVisible");
        noGravity = tag.m_128471_("NoGravity");
        glowing = tag.m_128471_("Glowing");
        tags.clear();
        ListTag list = tag.m_128437_("Tags", 8);
        for (int i = 0; i < list.size(); i++) tags.add(list.m_128778_(i));
        if (tag.m_128425_("ForgeData", 10)) persistentData = tag.m_128469_("ForgeData").m_6426_();
        m_7378_(tag);
    }

    /** addAdditionalSaveData: a subclass's own data. */
    protected void m_7380_(CompoundTag tag) {}

    /** readAdditionalSaveData: a subclass's own data. */
    protected void m_7378_(CompoundTag tag) {}

    private static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double v : values) {
            CompoundTag holder = new CompoundTag();
            holder.m_128347_("v", v);
            list.add(holder.m_128423_("v"));
        }
        return list;
    }

    private static double number(ListTag list, int i) {
        CompoundTag holder = new CompoundTag();
        holder.m_128365_("v", list.get(i));
        return holder.m_128459_("v");
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + m_7755_().getString() + "'/" + id + ", x=" + x + ", y=" + y + ", z=" + z + "]";
    }

    public enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION
    }
}
