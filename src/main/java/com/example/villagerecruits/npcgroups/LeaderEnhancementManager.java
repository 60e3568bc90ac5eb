package com.example.villagerecruits.npcgroups;

import com.example.villagerecruits.config.VRConfig;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public class LeaderEnhancementManager {

    private static final List<String> LEADER_NAMES = List.of(
            "Oak_Warden",
            "Brennic",
            "random guy",
            "Destroyer of cows",
            "The king of nothing",
            // Generic fantasy names
            "Commander",
            "Baron",
            "Overlord",
            "Paladin",
            "Vanguard",
            "Marshal",
            "Harbinger of death"
    );

    public static List<String> names() { return LEADER_NAMES; }
    private static final Random RANDOM = new Random();

    public static final String LEADER_FLAG = "VR_VillageLeader";
    public static final String LEADER_NAME = "VR_VillageLeaderName";
    public static final String INVEST_AT = "VR_LeaderInvestAt";

    // Track last time the leader used abilities
    private static final Map<UUID, Long> EXPLOSION_COOLDOWN = new HashMap<>();
    private static final Map<UUID, Long> THROW_COOLDOWN = new HashMap<>();
    private static final Map<UUID, Long> REGEN_COOLDOWN = new HashMap<>();

    // Cooldowns in ticks (20 ticks = 1 second)
    private static final long EXPLOSION_COOLDOWN_TICKS = 600L; // 30 seconds
    private static final long THROW_COOLDOWN_TICKS = 400L;      // 20 seconds
    private static final long REGEN_COOLDOWN_TICKS = 800L;       // 40 seconds

    /** Track the fuse countdown for delayed explosion (ticks remaining). */
    private static final Map<UUID, Integer> EXPLOSION_FUSE = new HashMap<>();

    private static Enchantment getEnch(String id) {
        return ForgeRegistries.ENCHANTMENTS.getValue(ResourceLocation.parse(id));
    }

    private static void equipLeader(AbstractRecruitEntity recruit) {
        Enchantment prot = getEnch("minecraft:protection");
        Enchantment proj = getEnch("minecraft:projectile_protection");
        Enchantment fall = getEnch("minecraft:feather_falling");
        Enchantment unbr = getEnch("minecraft:unbreaking");
        Enchantment sharp = getEnch("minecraft:sharpness");
        Enchantment knock = getEnch("minecraft:knockback");

        // Helmet: Netherite, Projectile Protection III, Unbreaking II
        ItemStack helm = new ItemStack(Items.f_42472_);
        if (proj != null) helm.m_41663_(proj, 3);
        if (unbr != null) helm.m_41663_(unbr, 2);
        recruit.m_8061_(EquipmentSlot.HEAD, helm);

        // Chest: Netherite, Protection III, Unbreaking II
        ItemStack chest = new ItemStack(Items.f_42473_);
        if (prot != null) chest.m_41663_(prot, 3);
        if (unbr != null) chest.m_41663_(unbr, 2);
        recruit.m_8061_(EquipmentSlot.CHEST, chest);

        // Legs: Netherite, Protection III, Unbreaking II
        ItemStack legs = new ItemStack(Items.f_42474_);
        if (prot != null) legs.m_41663_(prot, 3);
        if (unbr != null) legs.m_41663_(unbr, 2);
        recruit.m_8061_(EquipmentSlot.LEGS, legs);

        // Boots: Netherite, Feather Falling III, Unbreaking II
        ItemStack boots = new ItemStack(Items.f_42475_);
        if (fall != null) boots.m_41663_(fall, 3);
        if (unbr != null) boots.m_41663_(unbr, 2);
        recruit.m_8061_(EquipmentSlot.FEET, boots);

        // Main hand: Netherite sword with Sharpness III, Unbreaking II, Knockback I
        ItemStack sword = new ItemStack(Items.f_42388_);
        if (sharp != null) sword.m_41663_(sharp, 3);
        if (unbr != null) sword.m_41663_(unbr, 2);
        if (knock != null) sword.m_41663_(knock, 1); // Knockback effect
        recruit.m_8061_(EquipmentSlot.MAINHAND, sword);

        // Off hand: shield only (no enchantments)
        ItemStack shield = new ItemStack(Items.f_42740_);
        recruit.m_8061_(EquipmentSlot.OFFHAND, shield);
    }

    public static void ensureLeaderName(AbstractRecruitEntity recruit) {
        if (recruit == null) return;
        String leaderName = recruit.getPersistentData().m_128461_(LEADER_NAME);
        // Validate it exists in our list; if null, blank, or no longer in list, pick a new one
        if (leaderName == null || leaderName.isBlank() || !LEADER_NAMES.contains(leaderName)) {
            leaderName = LEADER_NAMES.get(RANDOM.nextInt(LEADER_NAMES.size()));
            recruit.getPersistentData().m_128359_(LEADER_NAME, leaderName);
        }
        // Only set custom name if not already set to this
        Component current = recruit.m_7770_();
        if (current == null || !leaderName.equals(current.getString())) {
            recruit.m_6593_(Component.m_237113_(leaderName));
        }
    }

    public static void tickLeaderBuffs(ServerLevel level, AbstractRecruitEntity recruit) {
        if (!VRConfig.COMMON.LEADER_POWERS_ENABLED.get()) return;
        if (level.m_46467_() % BUFF_INTERVAL != 0) return;

        // Companions skip the village leader checks.
        boolean thai = com.example.villagerecruits.thaiflush.ThaiFlushManager.isThaiFlush(recruit);
        boolean companion = thai || com.example.villagerecruits.reve.ReveManager.isLeaderCompanion(recruit);
        if (!companion && !recruit.getPersistentData().m_128471_(LEADER_FLAG)) return;
        // Leadership not yet conferred (still your hired guard) — no powers.
        if (!companion && awaitingInvestiture(recruit)) return;
        if (!companion && !VillageNPCGroupManager.isLeader(level, recruit)) return;

        // Self buffs
        recruit.m_7292_(new MobEffectInstance(MobEffects.f_19606_, BUFF_INTERVAL + 20, 0, false, false));
        recruit.m_7292_(new MobEffectInstance(MobEffects.f_19600_, BUFF_INTERVAL + 20, 0, false, false));
        recruit.m_7292_(new MobEffectInstance(MobEffects.f_19596_, BUFF_INTERVAL + 20, 0, false, false));

        if (companion) {
            // Companions buff only their owner's recruits.
            UUID ownerId = thai && recruit.getPersistentData().m_128403_("VR_ThaiFlushOwner")
                    ? recruit.getPersistentData().m_128342_("VR_ThaiFlushOwner")
                    : com.example.villagerecruits.reve.ReveManager.companionOwner(recruit);
            if (ownerId == null) return;
            net.minecraft.server.level.ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(ownerId);
            if (owner == null) return;
            for (com.talhanation.recruits.world.RecruitsGroup grp
                    : com.talhanation.recruits.RecruitEvents.recruitsGroupsManager.getPlayerGroups(owner)) {
                for (UUID id : grp.members) {
                    net.minecraft.world.entity.Entity en = level.m_8791_(id);
                    if (!(en instanceof AbstractRecruitEntity ar)) continue;
                    if (ar.m_21224_()) continue;
                    if (recruit.m_20270_(ar) > 20.0) continue;
                    ar.m_7292_(new MobEffectInstance(MobEffects.f_19606_, BUFF_INTERVAL + 20, 0, false, false));
                    ar.m_7292_(new MobEffectInstance(MobEffects.f_19600_, BUFF_INTERVAL + 20, 0, false, false));
                }
            }
            return;
        }

        String factionID = recruit.getPersistentData().m_128461_("VillageFactionID");
        if (factionID == null || factionID.isEmpty()) return;

        VillageNPCGroupManager.NPCGroup group = VillageNPCGroupManager.getGroupForRecruit(level, recruit.m_20148_());
        if (group == null) return;

        for (UUID id : group.members) {
            if (id.equals(recruit.m_20148_())) continue;
            Entity e = level.m_8791_(id);
            if (!(e instanceof AbstractRecruitEntity member)) continue;
            if (member.m_21224_()) continue;
            double dist = recruit.m_20270_(member);
            if (dist > 20.0) continue; // only members within 20 blocks
            member.m_7292_(new MobEffectInstance(MobEffects.f_19606_, BUFF_INTERVAL + 20, 0, false, false));
            member.m_7292_(new MobEffectInstance(MobEffects.f_19600_, BUFF_INTERVAL + 20, 0, false, false));
        }
    }

    private static final int BUFF_INTERVAL = 100; // re-evaluate every 5s

    // ================= LEADER SPECIAL ABILITIES =================

    /**
     * EXPLOSION ABILITY: Leader hisses, then explodes after a delay (creeper-like).
     * - Has a cooldown so it's not constant
     * - Damages enemies in an area
     * - Delay gives players time to escape
     */
    private static void tryExplosionAbility(ServerLevel level, AbstractRecruitEntity leader, long now) {
        UUID lid = leader.m_20148_();
        LivingEntity target = leader.m_5448_();

        // Only explode if has a target nearby (within engagement range)
        if (target == null || target.m_21224_()) return;
        double dist = leader.m_20270_(target);
        if (dist > 6.0D) return;

        // Check global cooldown
        long lastUse = EXPLOSION_COOLDOWN.getOrDefault(lid, 0L);
        if (now < lastUse + EXPLOSION_COOLDOWN_TICKS) return;

        // Check if already has an active fuse (don't trigger twice)
        if (EXPLOSION_FUSE.containsKey(lid)) return;

        // Start the fuse countdown (30 ticks = 1.5 seconds delay)
        // "Hiizz" sound to warn players
        level.m_6263_(null, leader.m_20185_(), leader.m_20186_(), leader.m_20189_(),
                SoundEvents.f_11837_, SoundSource.HOSTILE, 1.0F, 1.0F);
        EXPLOSION_FUSE.put(lid, 30);
    }

    /**
     * Called every tick to handle active explosion fuses.
     */
    private static void tickExplosionFuse(ServerLevel level, AbstractRecruitEntity leader, long now) {
        UUID lid = leader.m_20148_();
        Integer fuse = EXPLOSION_FUSE.get(lid);
        if (fuse == null) return;

        if (fuse <= 0) {
            // Remove fuse first and start the cooldown
            EXPLOSION_FUSE.remove(lid);
            EXPLOSION_COOLDOWN.put(lid, now);

            // KABOOM - Damage enemies around
            Vec3 pos = leader.m_20182_();
            final float radius = 4.0f;
            net.minecraft.world.phys.AABB explosionBox = new net.minecraft.world.phys.AABB(
                    pos.f_82479_ - radius, pos.f_82480_ - radius, pos.f_82481_ - radius,
                    pos.f_82479_ + radius, pos.f_82480_ + radius, pos.f_82481_ + radius
            );

            // Damage enemies in the explosion area (non-allies)
            String factionID = leader.getPersistentData().m_128461_("VillageFactionID");
            for (LivingEntity victim : level.m_45976_(LivingEntity.class, explosionBox)) {
                if (victim == leader || victim.m_21224_()) continue;

                // Don't damage the companion's owner
                UUID companionOwner = com.example.villagerecruits.thaiflush.ThaiFlushManager.isThaiFlush(leader)
                        && leader.getPersistentData().m_128403_("VR_ThaiFlushOwner")
                        ? leader.getPersistentData().m_128342_("VR_ThaiFlushOwner")
                        : com.example.villagerecruits.reve.ReveManager.companionOwner(leader);
                if (companionOwner != null && victim.m_20148_().equals(companionOwner)) continue;

                // Don't damage friendly village entities
                String victimFaction = victim.getPersistentData().m_128461_("VillageFactionID");
                if (factionID != null && !factionID.isEmpty() && factionID.equals(victimFaction)) continue;
                if (leader.m_5647_() != null && victim.m_5647_() != null &&
                        leader.m_5647_() == victim.m_5647_()) continue;

                // Calculate damage based on distance
                double dist = victim.m_20270_(leader);
                float damage = (float) (12.0 * (1.0 - Math.min(dist / radius, 1.0)));

                victim.m_6469_(level.m_269111_().m_269036_(leader, leader), Math.max(damage, 2.0f));

                // Knock them back (AoE oomph)
                Vec3 pushDir = victim.m_20182_().m_82546_(pos).m_82541_();
                victim.m_20256_(victim.m_20184_().m_82520_(
                        pushDir.f_82479_ * 1.5, 0.5, pushDir.f_82481_ * 1.5));
                victim.f_19864_ = true;
            }

            // Explosion sound
            level.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_,
                    SoundEvents.f_11913_, SoundSource.HOSTILE, 1.5F, 1.0F);

            return;
        }

        EXPLOSION_FUSE.put(lid, fuse - 1);
    }

    /**
     * THROW ABILITY: Leader throws enemy in air (levitation).
     */
    private static void tryThrowAbility(ServerLevel level, AbstractRecruitEntity leader, long now) {
        UUID lid = leader.m_20148_();
        LivingEntity target = leader.m_5448_();

        // Only throw if has a target in range
        if (target == null || target.m_21224_()) return;
        double dist = leader.m_20270_(target);
        if (dist > 8.0D) return;

        // Check cooldown
        long lastUse = THROW_COOLDOWN.getOrDefault(lid, 0L);
        if (now < lastUse + THROW_COOLDOWN_TICKS) return;

        // THROW THEM - Apply levitation effect + upward velocity
        target.m_7292_(new MobEffectInstance(MobEffects.f_19620_, 15, 3, false, true));
        // Also give them an upward boost
        target.m_20256_(target.m_20184_().m_82520_(0, 1.1, 0));
        target.f_19864_ = true;

        THROW_COOLDOWN.put(lid, now);

        // Sound effect
        level.m_6263_(null, leader.m_20185_(), leader.m_20186_(), leader.m_20189_(),
                SoundEvents.f_12558_, SoundSource.HOSTILE, 0.8F, 0.5F);
    }

    /**
     * REGEN ABILITY: Leader heals under pressure.
     * Gives regeneration when health is low and fighting.
     */
    private static void tryRegenAbility(ServerLevel level, AbstractRecruitEntity leader, long now) {
        UUID lid = leader.m_20148_();
        LivingEntity target = leader.m_5448_();

        // Only regen when in combat
        if (target == null || target.m_21224_()) return;

        // Check health - only trigger when at or below 70%
        float maxHp = leader.m_21233_();
        float hp = leader.m_21223_();
        if (hp > maxHp * 0.7f) return;

        // Check cooldown
        long lastUse = REGEN_COOLDOWN.getOrDefault(lid, 0L);
        if (now < lastUse + REGEN_COOLDOWN_TICKS) return;

        // Give damage resistance + regen
        leader.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 200, 1, false, false));
        leader.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 200, 1, false, false));

        REGEN_COOLDOWN.put(lid, now);

        // Healing sound
        level.m_6263_(null, leader.m_20185_(), leader.m_20186_(), leader.m_20189_(),
                SoundEvents.f_12513_, SoundSource.HOSTILE, 1.0F, 1.0F);
    }

    /**
     * Master ability tick - run every tick for explosion countdown.
     * Ability checks every 20 ticks.
     */
    public static void tickLeaderAbilities(ServerLevel level, AbstractRecruitEntity recruit) {
        if (!VRConfig.COMMON.LEADER_POWERS_ENABLED.get()) return;

        // Same checks as tickLeaderBuffs: companions always qualify; non-leaders and leaders
        // awaiting investiture are skipped before tickExplosionFuse.
        boolean thai = com.example.villagerecruits.thaiflush.ThaiFlushManager.isThaiFlush(recruit);
        boolean companion = thai || com.example.villagerecruits.reve.ReveManager.isLeaderCompanion(recruit);
        if (!companion && !recruit.getPersistentData().m_128471_(LEADER_FLAG)) return; // Not a leader
        if (!companion && awaitingInvestiture(recruit)) return; // Leadership not yet conferred

        long now = level.m_46467_();

        // ALWAYS tick explosion fuse (must be every tick for accurate countdown)
        tickExplosionFuse(level, recruit, now);

        // Ability checks every 20 ticks
        if (now % 20 != 0) return;

        if (!companion && !VillageNPCGroupManager.isLeader(level, recruit)) return;

        // Try triggering abilities
        tryExplosionAbility(level, recruit, now);
        tryThrowAbility(level, recruit, now);
        tryRegenAbility(level, recruit, now);
    }

    /** Promotion grants the flag, name, and banner styling immediately, but the recruit is
     *  still just your hired guard until the investiture delay elapses (initial promotion only).
     *  A re-promotion of an already invested leader invests again at once. */
    public static void onLeaderPromoted(ServerLevel level, AbstractRecruitEntity recruit) {
        if (recruit == null || level == null) return;

        boolean alreadyLeader = recruit.getPersistentData().m_128471_(LEADER_FLAG)
                && !awaitingInvestiture(recruit);

        recruit.getPersistentData().m_128379_(LEADER_FLAG, true);
        ensureLeaderName(recruit);
        com.example.villagerecruits.events.LeaderBannerSync.onLeaderStateChanged(recruit, true);

        int delay = VRConfig.COMMON.LEADER_INVEST_DELAY_TICKS.get();
        if (alreadyLeader || delay <= 0) {
            invest(recruit);
        } else if (!awaitingInvestiture(recruit)) {
            recruit.getPersistentData().m_128356_(INVEST_AT, level.m_46467_() + delay);
        }
    }

    private static void invest(AbstractRecruitEntity recruit) {
        VRConfig.Common c = VRConfig.COMMON;
        if (c.LEADER_GEAR_ENABLED.get()) equipLeader(recruit);
        if (c.LEADER_POWERS_ENABLED.get()) {
            recruit.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 600, 0, false, false));
            recruit.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 600, 0, false, false));
            recruit.m_7292_(new MobEffectInstance(MobEffects.f_19616_, 600, 1, false, false));
        }
    }

    /** True once promoted but not yet invested — no leader powers. */
    public static boolean awaitingInvestiture(AbstractRecruitEntity recruit) {
        return recruit != null && recruit.getPersistentData().m_128441_(INVEST_AT);
    }

    /** Confers leadership once the investiture time is reached. */
    public static void tickInvestiture(ServerLevel level, AbstractRecruitEntity recruit) {
        var data = recruit.getPersistentData();
        if (!data.m_128441_(INVEST_AT)) return;
        if (!data.m_128471_(LEADER_FLAG)) { // demoted before the ceremony
            data.m_128473_(INVEST_AT);
            return;
        }
        long due = data.m_128454_(INVEST_AT);
        long now = level.m_46467_();
        // Elapsed normally, or the timestamp is implausibly far in the future: invest now
        if (now >= due || due - now > 720000L) {
            data.m_128473_(INVEST_AT);
            invest(recruit);
        }
    }

    /** Strip the leader flag, name and banner styling, and the gear if it was invested. */
    public static void demoteLeader(ServerLevel level, AbstractRecruitEntity recruit) {
        if (recruit == null) return;
        if (!recruit.getPersistentData().m_128471_(LEADER_FLAG)) return;

        boolean neverInvested = awaitingInvestiture(recruit);

        recruit.getPersistentData().m_128473_(LEADER_FLAG);
        recruit.getPersistentData().m_128473_(LEADER_NAME);
        recruit.getPersistentData().m_128473_(INVEST_AT);
        com.example.villagerecruits.events.LeaderBannerSync.onLeaderStateChanged(recruit, false);

        // Back to being one of the guards
        try {
            if (recruit.m_7770_() != null
                    && LEADER_NAMES.contains(recruit.m_7770_().getString()))
                recruit.m_6593_(Component.m_237113_("Village Guard"));
        } catch (Throwable ignored) {}

        // Never invested: the investiture grants never applied, so there's
        // nothing to take back.
        if (neverInvested || !VRConfig.COMMON.LEADER_GEAR_ENABLED.get()) return;

        try {
            recruit.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
            recruit.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
            recruit.m_8061_(EquipmentSlot.LEGS, ItemStack.f_41583_);
            recruit.m_8061_(EquipmentSlot.FEET, ItemStack.f_41583_);
            recruit.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
            recruit.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
        } catch (Throwable ignored) {}
    }
}
