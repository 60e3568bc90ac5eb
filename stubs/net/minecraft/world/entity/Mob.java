// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.Mob: a living entity with AI. It keeps its target, a
// plain navigation that walks it straight to where it is sent, look/jump controls, and a goal selector and a target
// selector that really run their goals each tick; also its home restriction, drop chances and persistence.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;

public abstract class Mob extends LivingEntity {
    /** goalSelector */
    public final GoalSelector f_21345_ = new GoalSelector();
    /** targetSelector */
    public final GoalSelector f_21346_ = new GoalSelector();
    /** navigation */
    protected PathNavigation f_21344_;
    /** lookControl */
    protected LookControl f_21365_;
    /** jumpControl */
    protected JumpControl f_21343_;
    private final Sensing sensing;
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean aggressive;
    private boolean baby;
    private BlockPos restrictCenter = BlockPos.f_121853_;
    private float restrictRadius = -1.0F;
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    /** What holds this mob's lead, or null. */
    private Entity leashHolder;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.f_21344_ = new PathNavigation(this);
        this.f_21365_ = new LookControl(this);
        this.f_21343_ = new JumpControl(this);
        this.sensing = new Sensing(this);
        if (level != null && !level.m_5776_()) m_8099_();
    }

    /** registerGoals: a subclass adds its goals here. */
    protected void m_8099_() {}

    /** getNavigation (a mob riding a mob steers its mount: the mount's) / getLookControl / getJumpControl / getSensing */
    public PathNavigation m_21573_() { return m_20202_() instanceof Mob mount ? mount.m_21573_() : f_21344_; }
    public LookControl m_21563_() { return f_21365_; }
    public JumpControl m_21569_() { return f_21343_; }
    public Sensing m_21574_() { return sensing; }

    /** getTarget */
    public LivingEntity m_5448_() { return target; }

    /** setTarget: through Forge's change-target event, which may swap or cancel it. */
    public void m_6710_(LivingEntity target) {
        LivingChangeTargetEvent event = new LivingChangeTargetEvent(this, target);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        this.target = event.getNewTarget();
    }

    /** setPersistenceRequired / isPersistenceRequired */
    public void m_21530_() { this.persistenceRequired = true; }
    public boolean m_21532_() { return persistenceRequired; }

    /** setAggressive / isAggressive */
    public void m_21561_(boolean aggressive) { this.aggressive = aggressive; }
    public boolean m_5912_() { return aggressive; }

    /** setBaby */
    public void m_6863_(boolean baby) { this.baby = baby; }

    @Override
    public boolean m_6162_() { return baby; }

    /** setDropChance */
    public void m_21409_(EquipmentSlot slot, float chance) { dropChances.put(slot, chance); }

    /** The chance of the slot's item dropping on death. */
    public float dropChance(EquipmentSlot slot) { return dropChances.getOrDefault(slot, 0.085F); }

    /** restrictTo / getRestrictCenter / getRestrictRadius / hasRestriction */
    public void m_21446_(BlockPos center, int radius) {
        this.restrictCenter = center;
        this.restrictRadius = radius;
    }
    public BlockPos m_21534_() { return restrictCenter; }
    public float m_21535_() { return restrictRadius; }
    public boolean m_21536_() { return restrictRadius != -1.0F; }

    /** getMaxFallDistance: how far the mob will path down a drop (further with a target, by its health). */
    @Override
    public int m_6056_() {
        if (target == null) return 3;
        return Math.max(3, 3 + (int) (m_21223_() - m_21233_() * 0.33F));
    }

    /** isLeashed */
    public boolean m_21523_() { return leashHolder != null; }

    /** getEquipmentSlotForItem: armour goes to its slot, a shield to the off hand, anything else to the main hand. */
    public static EquipmentSlot m_147233_(ItemStack stack) {
        if (stack.m_41720_() instanceof ArmorItem armor) return armor.m_40402_();
        if (stack.m_41720_() instanceof ShieldItem) return EquipmentSlot.OFFHAND;
        return EquipmentSlot.MAINHAND;
    }

    /** finalizeSpawn: the last step of spawning a fresh mob; hands the group data on. */
    public SpawnGroupData m_6518_(net.minecraft.world.level.ServerLevelAccessor level,
                                  net.minecraft.world.DifficultyInstance difficulty, MobSpawnType reason,
                                  SpawnGroupData spawnData, net.minecraft.nbt.CompoundTag dataTag) {
        return spawnData;
    }

    /** aiStep: on the server, the sensing, target and goal selectors, navigation and controls run (not while asleep). */
    @Override
    public void m_8107_() {
        super.m_8107_();
        if (m_9236_() == null || m_9236_().m_5776_() || m_5803_()) return;
        if (target != null && (!target.m_6084_() || target.m_9236_() != m_9236_())) target = null;
        sensing.m_26789_();
        f_21346_.m_25373_();
        f_21345_.m_25373_();
        f_21344_.m_7638_();
        f_21343_.m_8124_();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("PersistenceRequired", persistenceRequired);
        tag.m_128379_("IsBaby", baby);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        persistenceRequired = tag.m_128471_("PersistenceRequired");
        baby = tag.m_128471_("IsBaby");
    }
}
