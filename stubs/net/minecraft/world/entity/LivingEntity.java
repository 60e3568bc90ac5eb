// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.LivingEntity: an entity with health (max health from its
// attributes), equipment per slot, status effects, the item it is using, and who it last hurt and was hurt by. Hurting
// reduces health through the Forge living events; at zero health it dies and drops its loot.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes = new AttributeMap();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private final RandomSource random = RandomSource.m_216327_();
    private float health;
    private float absorption;
    /** dead */
    protected boolean f_20890_;
    /** yBodyRot */
    public float f_20883_;
    /** yHeadRot */
    public float f_20885_;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private Entity lastHurtMob;
    private int lastHurtMobTimestamp;
    private ItemStack useItem = ItemStack.f_41583_;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private int useItemRemaining;
    /** jumping */
    protected boolean f_20899_;
    /** swinging */
    public boolean f_20911_;
    private BlockPos sleepingPos;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = m_21233_();
    }

    // --- attributes and health ----------------------------------------------------------------------------

    /** getAttributes */
    public AttributeMap m_21204_() { return attributes; }

    /** getAttribute */
    public AttributeInstance m_21051_(Attribute attribute) { return attributes.m_22146_(attribute); }

    /** getAttributeValue */
    public double m_21133_(Attribute attribute) { return m_21051_(attribute).m_22135_(); }

    /** getHealth / setHealth / getMaxHealth */
    public float m_21223_() { return health; }
    public void m_21153_(float health) { this.health = Math.max(0.0F, Math.min(health, m_21233_())); }
    public float m_21233_() { return (float) m_21133_(Attributes.f_22276_); }

    /** heal */
    public void m_5634_(float amount) {
        if (m_21223_() > 0.0F) m_21153_(m_21223_() + amount);
    }

    /** getAbsorptionAmount / setAbsorptionAmount */
    public float m_6103_() { return absorption; }
    public void m_7911_(float amount) { this.absorption = Math.max(0.0F, amount); }

    /** getArmorValue: the armour attribute plus the defense of the armour worn. */
    public int m_21230_() {
        double armor = m_21133_(Attributes.f_22284_);
        for (ItemStack s : equipment.values()) if (s.m_41720_() instanceof ArmorItem a) armor += a.m_40404_();
        return (int) Math.floor(armor);
    }

    private float armorToughness() {
        double t = m_21133_(Attributes.f_22285_);
        for (ItemStack s : equipment.values()) if (s.m_41720_() instanceof ArmorItem a) t += a.m_40405_();
        return (float) t;
    }

    /** isAlive */
    @Override
    public boolean m_6084_() { return !m_213877_() && m_21223_() > 0.0F; }

    /** isDeadOrDying */
    public boolean m_21224_() { return m_21223_() <= 0.0F; }

    /** isBaby */
    public boolean m_6162_() { return false; }

    /** canAttack: whether the target can be seen as an enemy. */
    public boolean m_6779_(LivingEntity target) {
        return target != null && !target.m_20147_() && target.m_6084_() && !target.m_5833_();
    }

    /**
     * hurt: reduces health by the amount after armour and absorption, through Forge's attack, hurt and damage
     * events; remembers the attacker; dies at zero health. False when nothing was taken.
     */
    public boolean m_6469_(DamageSource source, float amount) {
        boolean bypass = source.m_276093_(net.minecraft.world.damagesource.DamageTypes.GENERIC_KILL);
        if (m_20147_() && !bypass || m_9236_() == null || m_9236_().m_5776_() || m_21224_()) return false;
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt)) return false;
        // A fall or the kill damage goes through armour.
        float damage = bypass || source.m_276093_(net.minecraft.world.damagesource.DamageTypes.FALL) ? hurt.getAmount()
                : CombatRules.m_19272_(hurt.getAmount(), m_21230_(), armorToughness());
        float absorbed = Math.min(absorption, damage);
        absorption -= absorbed;
        damage -= absorbed;
        LivingDamageEvent dealt = new LivingDamageEvent(this, source, damage);
        if (MinecraftForge.EVENT_BUS.post(dealt)) return false;
        damage = dealt.getAmount();
        if (source.m_7639_() instanceof LivingEntity attacker) m_6703_(attacker);
        if (source.m_7639_() instanceof LivingEntity attacker) attacker.m_21335_(this);
        if (damage > 0.0F) m_21153_(m_21223_() - damage);
        if (m_21224_()) m_6667_(source);
        return true;
    }

    /** die: fires Forge's death event; unless cancelled, the entity is dead, drops its loot and (unless a player) leaves
     *  the level. */
    public void m_6667_(DamageSource source) {
        if (f_20890_) return;
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) {
            if (m_21224_()) m_21153_(1.0F);
            return;
        }
        f_20890_ = true;
        if (m_9236_() != null && !m_9236_().m_5776_()) m_6668_(source);
        // A dead player stays until he respawns.
        if (!(this instanceof net.minecraft.world.entity.player.Player)) m_142687_(RemovalReason.KILLED);
    }

    /** dropAllDeathLoot: what the entity drops is collected and handed to Forge's drops event; unless that is
     *  cancelled, each drop is added to the level. */
    protected void m_6668_(DamageSource source) {
        captureDrops(new ArrayList<>());
        m_5907_();
        Collection<ItemEntity> drops = captureDrops(null);
        boolean recentlyHit = m_21188_() instanceof net.minecraft.world.entity.player.Player;
        if (MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, 0, recentlyHit))) return;
        for (ItemEntity drop : drops) m_9236_().m_7967_(drop);
    }

    /** dropEquipment: a living entity keeps nothing to drop unless its kind says so. */
    protected void m_5907_() {}

    /** causeFallDamage: through Forge's fall event (cancelled, no damage), the fall beyond three blocks hurts. */
    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        LivingFallEvent event = new LivingFallEvent(this, distance, multiplier);
        if (MinecraftForge.EVENT_BUS.post(event)) return false;
        int damage = (int) Math.ceil((event.getDistance() - 3.0F) * event.getDamageMultiplier());
        if (damage <= 0) return false;
        m_6469_(source, damage);
        return true;
    }

    /** kill: hurt by the kill damage source for all its health and more. */
    @Override
    public void m_6074_() {
        m_6469_(m_269291_().m_287172_(), Float.MAX_VALUE);
    }

    /** knockback: pushed away from the given direction. */
    public void m_147240_(double strength, double x, double z) {
        LivingKnockBackEvent event = new LivingKnockBackEvent(this, (float) strength, x, z);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        strength = event.getStrength();
        x = event.getRatioX();
        z = event.getRatioZ();
        strength *= 1.0 - m_21133_(Attributes.f_22278_);
        if (strength <= 0.0) return;
        double len = Math.sqrt(x * x + z * z);
        if (len < 1.0E-5) return;
        net.minecraft.world.phys.Vec3 v = m_20184_();
        m_20334_(v.f_82479_ / 2.0 - x / len * strength, m_20096_() ? Math.min(0.4, v.f_82480_ / 2.0 + strength) : v.f_82480_,
                v.f_82481_ / 2.0 - z / len * strength);
        f_19812_ = true;
    }

    /** doHurtTarget: hits the target for the attack damage (with the weapon's and its enchantments' bonus). */
    public boolean m_7327_(Entity target) {
        float damage = (float) m_21133_(Attributes.f_22281_);
        for (AttributeModifier m : m_21205_().m_41638_(EquipmentSlot.MAINHAND).get(Attributes.f_22281_)) {
            if (m.m_22217_() == AttributeModifier.Operation.ADDITION) damage += (float) m.m_22218_();
        }
        damage += EnchantmentHelper.m_44833_(m_21205_(), MobType.f_21640_);
        m_21335_(target);
        return m_9236_() instanceof net.minecraft.server.level.ServerLevel sl
                ? target instanceof LivingEntity living && living.m_6469_(sl.m_269111_().m_269333_(this), damage)
                : false;
    }

    /** hasLineOfSight: no block between the eyes. */
    public boolean m_142582_(Entity other) {
        if (other == null || other.m_9236_() != m_9236_()) return false;
        if (m_146892_().m_82554_(other.m_146892_()) > 128.0) return false;
        HitResult hit = m_9236_().m_45547_(new ClipContext(m_146892_(), other.m_146892_(), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        return hit.m_6662_() == HitResult.Type.MISS;
    }

    /** onClimbable: a ladder or vine at the feet. */
    public boolean m_6147_() {
        String name = m_9236_() == null ? "" : m_9236_().m_8055_(m_20183_()).m_60734_().name();
        return name.contains("ladder") || name.contains("vine");
    }

    /** getRandom */
    public RandomSource m_217043_() { return random; }

    /** getMainArm */
    public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; }

    @Override
    public boolean m_142038_() { return super.m_142038_() || m_21023_(MobEffects.f_19619_); }

    @Override
    public void m_5616_(float yHeadRot) { this.f_20885_ = yHeadRot; }

    @Override
    public void m_5618_(float yBodyRot) { this.f_20883_ = yBodyRot; }

    // --- combat memory ------------------------------------------------------------------------------------

    /** getLastHurtByMob / setLastHurtByMob / getLastHurtByMobTimestamp */
    public LivingEntity m_21188_() { return lastHurtByMob; }
    public void m_6703_(LivingEntity mob) {
        this.lastHurtByMob = mob;
        this.lastHurtByMobTimestamp = f_19797_;
    }
    public int m_21213_() { return lastHurtByMobTimestamp; }

    /** getLastHurtMob / setLastHurtMob / getLastHurtMobTimestamp */
    public LivingEntity m_21214_() { return lastHurtMob instanceof LivingEntity l ? l : null; }
    public void m_21335_(Entity mob) {
        this.lastHurtMob = mob;
        this.lastHurtMobTimestamp = f_19797_;
    }
    public int m_21215_() { return lastHurtMobTimestamp; }

    // --- equipment ----------------------------------------------------------------------------------------

    /** getItemBySlot / setItemSlot */
    public ItemStack m_6844_(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.f_41583_); }
    public void m_8061_(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack == null ? ItemStack.f_41583_ : stack); }

    /** getItemInHand / setItemInHand */
    public ItemStack m_21120_(InteractionHand hand) { return m_6844_(slotOf(hand)); }
    public void m_21008_(InteractionHand hand, ItemStack stack) { m_8061_(slotOf(hand), stack); }

    /** getMainHandItem / getOffhandItem */
    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); }
    public ItemStack m_21206_() { return m_6844_(EquipmentSlot.OFFHAND); }

    private static EquipmentSlot slotOf(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
    }

    /** swing */
    public void m_6674_(InteractionHand hand) { this.f_20911_ = true; }

    // --- using items --------------------------------------------------------------------------------------

    /** startUsingItem: holds up the item in that hand (a bow, crossbow, shield or spear) until released. */
    public void m_6672_(InteractionHand hand) {
        ItemStack stack = m_21120_(hand);
        if (stack.m_41619_() || m_6117_()) return;
        this.useItem = stack;
        this.usedHand = hand;
        this.useItemRemaining = stack.m_41780_() == UseAnim.NONE ? 32 : 72000;
    }

    /** isUsingItem / getUseItem / getUsedItemHand / getUseItemRemainingTicks / getTicksUsingItem */
    public boolean m_6117_() { return !useItem.m_41619_(); }
    public ItemStack m_21211_() { return useItem; }
    public InteractionHand m_7655_() { return usedHand; }
    public int m_21212_() { return useItemRemaining; }
    public int m_21252_() { return m_6117_() ? (useItem.m_41780_() == UseAnim.NONE ? 32 : 72000) - useItemRemaining : 0; }

    /** releaseUsingItem / stopUsingItem */
    public void m_21253_() { m_5810_(); }
    public void m_5810_() {
        this.useItem = ItemStack.f_41583_;
        this.useItemRemaining = 0;
    }

    /** isBlocking: raising a shield for at least five ticks. */
    public boolean m_21254_() { return m_6117_() && useItem.m_41780_() == UseAnim.BLOCK && m_21252_() >= 5; }

    // --- sleeping -----------------------------------------------------------------------------------------

    /** getSleepingPos / isSleeping / startSleeping / stopSleeping */
    public Optional<BlockPos> m_21257_() { return Optional.ofNullable(sleepingPos); }
    public boolean m_5803_() { return sleepingPos != null; }
    public void m_5802_(BlockPos pos) {
        this.sleepingPos = pos;
        m_6034_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.6875, pos.m_123343_() + 0.5);
    }
    public void m_5796_() { this.sleepingPos = null; }

    // --- effects ------------------------------------------------------------------------------------------

    /** addEffect: unless Forge's applicable event denies it; a stronger or longer one replaces the old. */
    public boolean m_7292_(MobEffectInstance effect) {
        MobEffectEvent.Applicable check = new MobEffectEvent.Applicable(this, effect);
        MinecraftForge.EVENT_BUS.post(check);
        if (check.getResult() == Event.Result.DENY) return false;
        MobEffectInstance old = effects.get(effect.m_19544_());
        if (old != null && (old.m_19564_() > effect.m_19564_() || old.m_19564_() == effect.m_19564_() && old.m_19557_() >= effect.m_19557_())) {
            return false;
        }
        effects.put(effect.m_19544_(), effect);
        return true;
    }

    /** hasEffect / getEffect / removeEffect / getActiveEffects */
    public boolean m_21023_(MobEffect effect) { return effects.containsKey(effect); }
    public MobEffectInstance m_21124_(MobEffect effect) { return effects.get(effect); }
    public boolean m_21195_(MobEffect effect) { return effects.remove(effect) != null; }
    public Collection<MobEffectInstance> m_21220_() { return new ArrayList<>(effects.values()); }

    // --- ticking and saving -------------------------------------------------------------------------------

    /** tick: Forge's living tick event (cancel skips the tick), effects and item use count down, then aiStep. */
    @Override
    public void m_8119_() {
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) return;
        super.m_8119_();
        effects.values().removeIf(e -> !e.tick());
        if (m_6117_() && --useItemRemaining <= 0) m_5810_();
        f_20911_ = false;
        if (m_21224_() && !f_20890_ && !m_213877_()) m_142687_(RemovalReason.KILLED);
        if (!m_213877_()) {
            m_8107_();
            if (f_20899_ && m_20096_()) m_6135_();
            // A player is moved by his client; a rider goes with his mount; a sleeper lies still.
            if (!(this instanceof net.minecraft.world.entity.player.Player) && !m_20159_() && !m_5803_()) m_7023_(m_20184_());
        }
    }

    /**
     * travel: moves by its velocity as far as blocks let it (a stopped direction loses its speed), then gravity pulls
     * it down 0.08 a tick (unless it has none), air slows it by 0.98 and the ground's friction its sliding. On a ladder
     * or vine it falls no faster than 0.15 and goes up at 0.2 while pressing against a wall or jumping. Its riders go
     * with it.
     */
    public void m_7023_(net.minecraft.world.phys.Vec3 v) {
        boolean climbable = m_6147_();
        if (climbable) v = new net.minecraft.world.phys.Vec3(Math.max(-0.15, Math.min(0.15, v.f_82479_)),
                Math.max(-0.15, v.f_82480_), Math.max(-0.15, Math.min(0.15, v.f_82481_)));
        net.minecraft.world.phys.Vec3 made = move(v);
        double vx = made.f_82479_ == v.f_82479_ ? v.f_82479_ : 0.0, vz = made.f_82481_ == v.f_82481_ ? v.f_82481_ : 0.0;
        double vy = made.f_82480_ == v.f_82480_ ? v.f_82480_ : 0.0;
        if (climbable && (f_19862_ || f_20899_)) vy = 0.2;
        if (!m_20068_()) vy -= 0.08;
        double friction = m_20096_() ? 0.6 * 0.91 : 0.91;
        m_20334_(vx * friction, vy * 0.98, vz * friction);
        for (Entity rider : m_20197_()) rider.m_6034_(m_20185_(), m_20186_(), m_20189_());
    }

    /** setJumping: whether the entity means to jump (it leaves the ground at the end of its tick). */
    public void m_6862_(boolean jumping) { this.f_20899_ = jumping; }

    /** jumpFromGround: leaves the ground upward, then Forge's jump event. */
    protected void m_6135_() {
        m_20334_(m_20184_().f_82479_, 0.42, m_20184_().f_82481_);
        f_19812_ = true;
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingJumpEvent(this));
    }

    /** aiStep: the living entity's per-tick movement and AI step. */
    public void m_8107_() {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128350_("Health", health);
        tag.m_128350_("AbsorptionAmount", absorption);
        tag.m_128365_("Attributes", attributes.m_22180_());
        ListTag hands = new ListTag();
        hands.add(m_21205_().m_41739_(new CompoundTag()));
        hands.add(m_21206_().m_41739_(new CompoundTag()));
        tag.m_128365_("HandItems", hands);
        ListTag armor = new ListTag();
        for (EquipmentSlot s : new EquipmentSlot[] {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD}) {
            armor.add(m_6844_(s).m_41739_(new CompoundTag()));
        }
        tag.m_128365_("ArmorItems", armor);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        attributes.m_22168_(tag.m_128437_("Attributes", 10));
        if (tag.m_128441_("Health")) m_21153_(tag.m_128457_("Health"));
        m_7911_(tag.m_128457_("AbsorptionAmount"));
        ListTag hands = tag.m_128437_("HandItems", 10);
        if (hands.size() == 2) {
            m_8061_(EquipmentSlot.MAINHAND, ItemStack.m_41712_(hands.m_128728_(0)));
            m_8061_(EquipmentSlot.OFFHAND, ItemStack.m_41712_(hands.m_128728_(1)));
        }
        ListTag armor = tag.m_128437_("ArmorItems", 10);
        EquipmentSlot[] order = {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD};
        for (int i = 0; i < Math.min(4, armor.size()); i++) m_8061_(order[i], ItemStack.m_41712_(armor.m_128728_(i)));
    }
}
