package com.example.villagerecruits.npcgroups;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.technology.BattleMedics;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;

/**
 * Elite recruits.
 *
 * <p>A configurable fraction of recruits upgrade to "Elites":
 * stronger attributes, a red, always-visible name (randomly picked from
 * {@link #names()}), a lasting Strength effect, and an optional second-wind
 * heal.</p>
 *
 * <p>Controlled by {@code VRConfig.COMMON.ELITE_ENABLED}.</p>
 *
 * <h3>Where to hook</h3>
 * <ul>
 *   <li>Call {@link #maybeMakeElite(ServerLevel, AbstractRecruitEntity)} once a
 *       recruit has been set up.</li>
 *   <li>Call {@link #tickEliteAbilities(ServerLevel, AbstractRecruitEntity)} every
 *       tick for loaded recruits; it only acts once per second and returns
 *       early for non-elites.</li>
 * </ul>
 *
 * <h3>Guarantees</h3>
 * <ul>
 *   <li>{@link #maybeMakeElite} is a no-op if {@code VRConfig.COMMON.ELITE_ENABLED} is false.</li>
 *   <li>{@link #maybeMakeElite} won't make an entity elite twice (see {@link #ELITE_FLAG}).</li>
 *   <li>Missing attributes are skipped.</li>
 * </ul>
 */
public final class EliteRecruitManager {

    /** Persistent-entity flag marking an entity as an elite. */
    public static final String ELITE_FLAG = "VR_Elite";
    /** Persistent-entity flag marking an entity as *already rolled* (so we don't roll twice). */
    public static final String ELITE_ROLLED = "VR_EliteRolled";

    // ── Name pool ─────────────────────────────────────────────────────────────
    private static final Random RANDOM = new Random();

    /** 50 fixed elite names, picked randomly when a recruit becomes elite. */
    private static final List<String> ELITE_NAMES = List.of(
            "Bloodfang", "The Undying Fish", "Ironchad", "Warbringer", "Skullcrusher", "The Butcher",
            "Dreadlord", "Ravager", "Doorhammer", "The Immortal", "Happywarden", "Stormblade",
            "The Relentless", "Grimjaw", "bananaman", "Marrowick", "goodbye", "crimson lantern", "bob the killer",
            "the seal", "quiet comet", "Living Villager", "EternalHate", "Brambleforge", "greymantle",
            "oro", "pixel_gull", "broma", "kelt", "Dustrider", "Cryptid", "Velmoor", "Binger",
            "Copper_Tide", "goodtax", "BlackBone", "Copper stew", "wooden clay soldier", "honga hanga jinga",
            "usless reanimator", "evil snowman", "skelly the human", "landy lordy", "sheriff tax",
            "ENIRBOREH", "Marrowicker", "sharkface cat", "stupidus", "Quillon", "Tax Collector"
    );

    public static List<String> names() { return ELITE_NAMES; }

    // ── Stable attribute modifier UUIDs ──────────────────────────────────────
    private static final UUID MOD_HEALTH   = UUID.fromString("b1e5c0de-0000-4000-8000-000000000001");
    private static final UUID MOD_DAMAGE   = UUID.fromString("b1e5c0de-0000-4000-8000-000000000002");
    private static final UUID MOD_ATKSPD   = UUID.fromString("b1e5c0de-0000-4000-8000-000000000003");
    private static final UUID MOD_SPEED    = UUID.fromString("b1e5c0de-0000-4000-8000-000000000004");
    private static final UUID MOD_ARMOR    = UUID.fromString("b1e5c0de-0000-4000-8000-000000000005");
    private static final UUID MOD_TOUGH    = UUID.fromString("b1e5c0de-0000-4000-8000-000000000006");
    private static final UUID MOD_KBRES    = UUID.fromString("b1e5c0de-0000-4000-8000-000000000007");

    // ── Second wind tracking ─────────────────────────────────────────────────
    private static final Map<UUID, Long> SECOND_WIND_COOLDOWN = new HashMap<>();
    private static final long SECOND_WIND_COOLDOWN_TICKS = 20L * 30L;

    private EliteRecruitManager() {}

    // ── Public API ────────────────────────────────────────────────────────────

    /** True if this entity is marked as an elite. */
    public static boolean isElite(Entity e) {
        return e != null && e.getPersistentData().m_128471_(ELITE_FLAG);
    }

    /** Roll whether a recruit should be elite based on config chance. */
    public static boolean rollElite() {
        if (!VRConfig.COMMON.ELITE_ENABLED.get()) return false;
        return RANDOM.nextDouble() < VRConfig.COMMON.ELITE_SPAWN_CHANCE.get();
    }

    /**
     * Roll and apply the elite state on a recruit. Does nothing if the recruit
     * is already elite or carries the {@link #ELITE_ROLLED} flag.
     */
    public static void maybeMakeElite(ServerLevel level, AbstractRecruitEntity recruit) {
        if (recruit == null) return;
        if (isElite(recruit)) return;
        if (recruit.getPersistentData().m_128471_(ELITE_ROLLED)) return;
        if (!VRConfig.COMMON.ELITE_ENABLED.get()) return;
        recruit.getPersistentData().m_128379_(ELITE_ROLLED, true);
        if (!rollElite()) return;
        makeElite(level, recruit);
    }

    /** Forcibly upgrade a recruit to elite. */
    public static void makeElite(ServerLevel level, AbstractRecruitEntity recruit) {
        recruit.getPersistentData().m_128379_(ELITE_FLAG, true);

        applyMult(recruit, Attributes.f_22276_, MOD_HEALTH, VRConfig.COMMON.ELITE_HEALTH_MULT.get());
        applyMult(recruit, Attributes.f_22281_, MOD_DAMAGE, VRConfig.COMMON.ELITE_DAMAGE_MULT.get());
        applyMult(recruit, Attributes.f_22283_, MOD_ATKSPD, VRConfig.COMMON.ELITE_ATTACK_SPEED_MULT.get());
        applyMult(recruit, Attributes.f_22279_, MOD_SPEED,  VRConfig.COMMON.ELITE_SPEED_MULT.get());
        applyAdd (recruit, Attributes.f_22284_, MOD_ARMOR,  VRConfig.COMMON.ELITE_ARMOR_BONUS.get());
        applyAdd (recruit, Attributes.f_22285_, MOD_TOUGH,  VRConfig.COMMON.ELITE_ARMOR_TOUGHNESS_BONUS.get());
        applyAdd (recruit, Attributes.f_22278_, MOD_KBRES,  VRConfig.COMMON.ELITE_KNOCKBACK_RESIST.get());

        recruit.m_21153_(recruit.m_21233_()); // full top-up after health change

        applyName(recruit);

        if (VRConfig.COMMON.ELITE_GIVE_EQUIPMENT.get()) equipElite(recruit);

        // Practically permanent Strength effect.
        recruit.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 999999, 0, false, false));

        if (VRConfig.COMMON.ELITE_ABILITIES_ENABLED.get()) {
            // Practically permanent Fire Resistance.
            recruit.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 999999, 0, false, false));
        }
    }

    /**
     * Per-second elite ability tick. Delegates to {@link BattleMedics#tick} so
     * the elite's healer flag heals nearby allies, and triggers the
     * Regeneration-and-Resistance "Second Wind" if its HP has dropped to 40%
     * or below mid-fight.
     */
    public static void tickEliteAbilities(ServerLevel level, AbstractRecruitEntity recruit) {
        if (recruit == null) return;
        if (!recruit.getPersistentData().m_128471_(ELITE_FLAG)) return;
        if (!VRConfig.COMMON.ELITE_ABILITIES_ENABLED.get()) return;

        long now = level.m_46467_();
        if (now % 20L != 0L) return; // throttle to once per second

        // Healer role for any elite that carries BattleMedics. Non-healers no-op.
        BattleMedics.tick(level, recruit);

        LivingEntity target = recruit.m_5448_();
        if (target == null || target.m_21224_()) {
            // Second wind only triggers mid-fight.
            return;
        }
        if (recruit.m_21224_()) return;
        float maxHp = recruit.m_21233_();
        if (recruit.m_21223_() > maxHp * 0.4f) return;

        UUID id = recruit.m_20148_();
        long last = SECOND_WIND_COOLDOWN.getOrDefault(id, 0L);
        if (now < last + SECOND_WIND_COOLDOWN_TICKS) return;

        recruit.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 20 * 6, 1, false, false));
        recruit.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 20 * 6, 0, false, false));
        SECOND_WIND_COOLDOWN.put(id, now);
        level.m_6263_(null, recruit.m_20185_(), recruit.m_20186_(), recruit.m_20189_(),
                SoundEvents.f_12513_, SoundSource.HOSTILE, 0.7f, 1.2f);
    }

    // ── Attribute helpers ────────────────────────────────────────────────────

    private static void applyAdd(AbstractRecruitEntity recruit, Attribute attr, UUID id, double amount) {
        if (amount <= 0) return;
        AttributeInstance inst = recruit.m_21051_(attr);
        if (inst == null) return;
        if (inst.m_22111_(id) != null) return;
        inst.m_22125_(new AttributeModifier(id, "vr_elite", amount, AttributeModifier.Operation.ADDITION));
    }

    private static void applyMult(AbstractRecruitEntity recruit, Attribute attr, UUID id, double mult) {
        AttributeInstance inst = recruit.m_21051_(attr);
        if (inst == null) return;
        if (inst.m_22111_(id) != null) return;
        inst.m_22125_(new AttributeModifier(id, "vr_elite", mult - 1.0, AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    /** Picks a name from the elite pool, applies it as a red display name. */
    private static void applyName(AbstractRecruitEntity recruit) {
        String name = ELITE_NAMES.get(RANDOM.nextInt(ELITE_NAMES.size()));
        // Red colour code + name. Nametag visible always → looks like a boss.
        recruit.m_6593_(Component.m_237113_("§4" + name));
        recruit.m_20340_(true);
    }

    /** Best-effort enchanted equipment for the elite. */
    private static void equipElite(AbstractRecruitEntity recruit) {
        try {
            ItemStack helm = new ItemStack(Items.f_42480_);
            helm.m_41663_(Enchantments.f_44965_, 4);
            recruit.m_8061_(EquipmentSlot.HEAD, helm);

            ItemStack chest = new ItemStack(Items.f_42481_);
            chest.m_41663_(Enchantments.f_44965_, 4);
            recruit.m_8061_(EquipmentSlot.CHEST, chest);

            ItemStack legs = new ItemStack(Items.f_42482_);
            legs.m_41663_(Enchantments.f_44965_, 4);
            recruit.m_8061_(EquipmentSlot.LEGS, legs);

            ItemStack boots = new ItemStack(Items.f_42483_);
            boots.m_41663_(Enchantments.f_44967_, 4);
            recruit.m_8061_(EquipmentSlot.FEET, boots);

            ItemStack sword = new ItemStack(Items.f_42393_);
            sword.m_41663_(Enchantments.f_44977_, 5);
            sword.m_41663_(Enchantments.f_44981_, 2);
            recruit.m_8061_(EquipmentSlot.MAINHAND, sword);
        } catch (Throwable ignored) {
            // Equipment is optional; any failure is ignored.
        }
    }
}
