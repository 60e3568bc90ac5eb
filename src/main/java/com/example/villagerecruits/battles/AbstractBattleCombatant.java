/*
 * Snapshots one recruit's fighting stats from its entity data and equipment into a mutable record
 * for an abstract battle, then tracks health, food, shield wear and ammunition while the battle
 * runs. capture derives max health, armour, damage, attack intervals, ammunition and a staggered
 * first attack time. The battle then changes the public fields directly and calls helpers such as
 * spendAmmunition and eatOne, which use up one matching item from the recruit. record writes
 * health and food back into the recruit and applies shield wear; save calls it, and load rebuilds
 * a combatant from that tag or returns null. Embodied recruits are read through entity NBT lists,
 * other recruits through their kit.
 */
package com.example.villagerecruits.battles;

import com.example.villagerecruits.armory.TechRequirements;
import com.example.villagerecruits.armory.auto.ShieldBreakers;
import com.example.villagerecruits.command.Refuge;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.AbstractRecruit;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraftforge.common.ToolActions;
import net.minecraftforge.registries.ForgeRegistries;

/** Combat state of one recruit taking part in an abstract battle. */
public final class AbstractBattleCombatant {
    /**
     * Battle role of the combatant; capture starts a ranged weapon holder in RANGED and every
     * other fighter in FRONTLINE.
     */
    public enum Position { FRONTLINE, RANGED, WITHDRAWING, HEALING, ROUTED, DEAD }

    /**
     * Taken from the entity's stored UUID when there is one, otherwise random, so two captures of
     * a recruit without one get different ids.
     */
    public UUID id;
    public final String factionId;
    public final BlockPos home;
    public AbstractRecruit recruit;
    public Position position;
    public final boolean ranged;
    /**
     * True only for ranged weapons that are neither bows nor crossbows, meaning those recognised
     * by the tech requirement lookup.
     */
    public final boolean rangedCanDamageTank;
    public final boolean shieldBreaker;
    public boolean shield;
    /**
     * Wear taken so far; once it reaches shieldMax, damageShield clears the shield flag.
     */
    public int shieldDamage;
    public int shieldMax;
    public float health;
    public final float maxHealth, armour, toughness, knockbackResistance;
    public final float meleeDamage, rangedDamage;
    public final int meleeInterval, rangedInterval;
    /**
     * Minus one for fighters without a ranged main weapon; spendAmmunition leaves a negative count
     * untouched.
     */
    public int ammunition;
    public float hunger, saturation, exhaustion;
    /**
     * Game time of the next allowed attack.
     */
    public long nextAttackAt;
    public long stateSince;
    public UUID target;
    /**
     * While set, canFire is false, so an engaged ranged fighter cannot shoot.
     */
    public UUID engagedBy;
    /**
     * The four refuge fields are filled together by setRefuge and each is saved only when
     * non-null.
     */
    public String refugeFactionId;
    public BlockPos refugeCenter;
    public String refugeOriginalFactionId;
    public Refuge.Disposition refugeDisposition;

    private AbstractBattleCombatant(UUID id, String factionId, BlockPos home, AbstractRecruit recruit,
                            Position position, boolean ranged, boolean rangedCanDamageTank, boolean breaker, boolean shield,
                            int shieldDamage, int shieldMax, float health, float maxHealth, float armour, float toughness,
                            float knockback, float meleeDamage, float rangedDamage, int meleeInterval, int rangedInterval,
                            int ammunition, float hunger, float saturation, float exhaustion) {
        this.id = id; this.factionId = factionId; this.home = home; this.recruit = recruit; this.position = position;
        this.ranged = ranged; this.rangedCanDamageTank = rangedCanDamageTank; this.shieldBreaker = breaker; this.shield = shield;
        this.shieldDamage = shieldDamage; this.shieldMax = shieldMax; this.health = health; this.maxHealth = maxHealth;
        this.armour = armour; this.toughness = toughness; this.knockbackResistance = knockback; this.meleeDamage = meleeDamage;
        this.rangedDamage = rangedDamage; this.meleeInterval = meleeInterval; this.rangedInterval = rangedInterval;
        this.ammunition = ammunition; this.hunger = hunger; this.saturation = saturation; this.exhaustion = exhaustion;
    }

    /**
     * Collects the stats once at the battle's start; now becomes stateSince, and the first attack
     * is offset from it by a value derived from the id.
     */
    public static AbstractBattleCombatant capture(String factionId, BlockPos home, AbstractRecruit recruit, long now) {
        CompoundTag nbt = recruit.entityNbt(); ItemStack main = mainHand(recruit), off = offHand(recruit); boolean ranged = isRanged(main);
        float max = (float) attribute(nbt, "generic.max_health", 20.0);
        // The elite health multiplier only applies to abstract (non-embodied) units.
        if (!recruit.isEmbodied() && recruit.isElite()) {
            max *= VRConfig.COMMON.ELITE_HEALTH_MULT.get().floatValue();
        }
        // Stored health is capped at the possibly raised max, and a fighter with no stored health
        // starts at full health.
        float health = nbt != null && nbt.m_128441_("Health") ? Math.min(max, nbt.m_128457_("Health")) : max;
        // A deferred state from an earlier battle takes precedence over the entity's own Health
        // entry.
        if (recruit.deferredState() != null && recruit.deferredState().m_128441_("Health")) health = Math.min(max, recruit.deferredState().m_128457_("Health"));
        // Armour and toughness add the attribute value to the values of the worn armour items, so
        // worn pieces are counted on top of the attribute.
        float armour = (float) attribute(nbt, "generic.armor", 0) + armourFromItems(recruit), toughness = (float) attribute(nbt, "generic.armor_toughness", 0) + toughnessFromItems(recruit);
        float knockback = (float) attribute(nbt, "generic.knockback_resistance", 0);
        double attack = attribute(nbt, "generic.attack_damage", 1); double speed = attribute(nbt, "generic.attack_speed", 4);
        // Multiplying modifiers on the weapon are skipped here; only flat additions to the damage
        // and speed attributes are added in.
        for (AttributeModifier modifier : main.m_41638_(EquipmentSlot.MAINHAND).get(Attributes.f_22281_)) if (modifier.m_22217_() == AttributeModifier.Operation.ADDITION) attack += modifier.m_22218_(); // only ADDITION modifiers count
        for (AttributeModifier modifier : main.m_41638_(EquipmentSlot.MAINHAND).get(Attributes.f_22283_)) if (modifier.m_22217_() == AttributeModifier.Operation.ADDITION) speed += modifier.m_22218_(); // only ADDITION modifiers count
        // Elite damage and speed multipliers only apply to abstract (non-embodied) units.
        if (recruit.isElite() && !recruit.isEmbodied()) {
            attack *= VRConfig.COMMON.ELITE_DAMAGE_MULT.get();
            speed *= VRConfig.COMMON.ELITE_ATTACK_SPEED_MULT.get();
        }
        // Enchantment damage bonus of the main-hand weapon against an ordinary mob type.
        attack += EnchantmentHelper.m_44833_(main, MobType.f_21640_);
        // Damage is at least 1; a non-ranged weapon's ranged damage falls back to this melee
        // damage.
        float meleeDamage = (float) Math.max(1, attack), rangedDamage = rangedDamage(main, meleeDamage);
        // Attacks per second become ticks between attacks, with speed floored at 0.2 and the
        // result at 4 ticks; speed 1.6 gives 20 / 1.6 = 12.5, rounded to 13 ticks, and speed 10
        // gives 2, raised to 4.
        int meleeInterval = Math.max(4, (int) Math.round(20 / Math.max(0.2, speed))), rangedInterval = rangedInterval(main);
        boolean shield = !off.m_41619_() && off.canPerformAction(ToolActions.SHIELD_BLOCK), shieldBreaker = carriesShieldBreaker(recruit);
        // A shield that takes damage uses its own durability as the limit; one that does not gets
        // a fixed limit of 336. Without a shield both values are zero.
        int shieldMax = shield && off.m_41763_() ? off.m_41776_() : shield ? 336 : 0, shieldDamage = shield ? Math.max(0, off.m_41773_()) : 0;
        // A hunger of zero or less is replaced with 50 only when the Hunger key is absent, so a
        // stored zero stays zero.
        float hunger = nbt == null ? 50 : nbt.m_128457_("Hunger"); if (hunger <= 0 && (nbt == null || !nbt.m_128441_("Hunger"))) hunger = 50;
        // Saturation and exhaustion are read from the entity's ForgeData compound and default to
        // zero.
        CompoundTag forge = nbt == null ? null : nbt.m_128469_("ForgeData"); float saturation = forge == null ? 0 : forge.m_128457_("VR_FoodSat"), exhaustion = forge == null ? 0 : forge.m_128457_("VR_FoodExh");
        // Each deferred food value overrides only when its own key is present.
        if (recruit.deferredState() != null) { CompoundTag state = recruit.deferredState(); if (state.m_128441_("Hunger")) hunger = state.m_128457_("Hunger"); if (state.m_128441_("Saturation")) saturation = state.m_128457_("Saturation"); if (state.m_128441_("Exhaustion")) exhaustion = state.m_128457_("Exhaustion"); }
        UUID id = nbt != null && nbt.m_128403_("UUID") ? nbt.m_128342_("UUID") : UUID.randomUUID();
        AbstractBattleCombatant fighter = new AbstractBattleCombatant(id, factionId, home, recruit, ranged ? Position.RANGED : Position.FRONTLINE, ranged, ranged && !(main.m_41720_() instanceof BowItem) && !(main.m_41720_() instanceof CrossbowItem), shieldBreaker, shield, shieldDamage, shieldMax, health, max, armour, toughness, knockback, meleeDamage, rangedDamage, meleeInterval, rangedInterval, countAmmunition(recruit, main), hunger, saturation, exhaustion);
        // The hash is folded into 0..interval-1, so fighters captured on the same tick do not all
        // strike at once; with interval 13, any hash, even negative, gives a delay of 0 to 12
        // ticks.
        fighter.nextAttackAt = now + Math.floorMod(id.hashCode(), Math.max(1, ranged ? rangedInterval : meleeInterval)); fighter.stateSince = now; return fighter;
    }

    /**
     * A combatant whose health has reached zero counts as dead even before its position is set to
     * DEAD.
     */
    public boolean alive() { return position != Position.DEAD && health > 0; }
    public boolean inFrontline() { return alive() && position == Position.FRONTLINE; }
    /**
     * Routed fighters are still alive but cannot be chosen as targets.
     */
    public boolean canBeTargeted() { return alive() && position != Position.ROUTED; }
    /**
     * Fighters without a ranged weapon fail through the ranged flag, since their ammunition is -1.
     */
    public boolean canFire() { return ranged && ammunition != 0 && engagedBy == null; }
    /**
     * A zero or negative max health yields 0 rather than a division by zero.
     */
    public float healthFraction() { return maxHealth <= 0 ? 0 : health / maxHealth; }
    /**
     * Counts any stack with food properties, from entity hands, armour and inventory as well as
     * the kit.
     */
    public boolean hasRation() {
        for (ItemStack stack : stacks(recruit)) if (stack.m_41720_().getFoodProperties(stack, null) != null) return true; return false;
    }
    /**
     * A null haven leaves the previous refuge fields unchanged.
     */
    public void setRefuge(Refuge.Haven h) {
        if (h == null) return;
        refugeFactionId = h.destination().id; refugeCenter = h.center();
        refugeOriginalFactionId = h.originalFactionId(); refugeDisposition = h.disposition();
    }
    /**
     * Sums the levels of one enchantment over the armour pieces and, for projectiles, adds twice
     * the level of a second one, then clamps the total to 0..20.
     */
    public int protection(boolean projectile) {
        int level = 0;
        for (ItemStack stack : armourStacks(recruit)) { level += stack.getEnchantmentLevel(Enchantments.f_44965_); if (projectile) level += stack.getEnchantmentLevel(Enchantments.f_44969_) * 2; }
        return Math.min(20, Math.max(0, level));
    }

    /**
     * Writes health, hunger and food values into the entity data when present, applies shield
     * wear, and returns the recruit carrying the deferred state; save calls this too.
     */
    public AbstractRecruit record() {
        CompoundTag nbt = recruit.entityNbt();
        // Negative health is stored as 0 in the entity data, though the deferred state below gets
        // the raw value.
        if (nbt != null) { nbt.m_128350_("Health", Math.max(0, health)); nbt.m_128350_("Hunger", hunger); CompoundTag forge = nbt.m_128469_("ForgeData"); forge.m_128350_("VR_FoodSat", saturation); forge.m_128350_("VR_FoodExh", exhaustion); nbt.m_128365_("ForgeData", forge); }
        applyShieldWear(); return recruit.withDeferredState(health, hunger, saturation, exhaustion).demobilised();
    }
    /**
     * Decrements the count and uses up one arrow or ammunition-like stack; a count of zero or
     * below changes nothing.
     */
    public void spendAmmunition() { if (ammunition < 0) return; if (ammunition == 0) return; ammunition--; consumeFirst(stack -> stack.m_41720_() instanceof ArrowItem || isAmmunitionItem(stack)); }
    /**
     * Zero or negative amounts are ignored, so wear never goes down here.
     */
    public void damageShield(int amount) { if (!shield || amount <= 0) return; shieldDamage += amount; if (shieldDamage >= shieldMax) shield = false; }
    /**
     * Raises wear to at least the limit so that applyShieldWear later removes the item.
     */
    public void breakShield() { if (!shield) return; shieldDamage = Math.max(shieldDamage, shieldMax); shield = false; }
    /**
     * Uses up the first edible stack; hunger gains five times its nutrition, and saturation gains
     * nutrition times saturation modifier times ten, capped at the new hunger.
     */
    public boolean eatOne() {
        final float[] gain = {0, 0};
        // A one-element array lets the lambda pass the food gains back out.
        boolean done = consumeFirst(stack -> { FoodProperties food = stack.m_41720_().getFoodProperties(stack, null); if (food == null) return false; gain[0] = food.m_38744_() * 5.0F; gain[1] = food.m_38744_() * food.m_38745_() * 10.0F; return true; });
        // For example, nutrition 6 and modifier 0.6 from hunger 50 give hunger 80 and saturation
        // up to 36; hunger never exceeds 100.
        if (!done) return false; hunger = Math.min(100, hunger + gain[0]); saturation = Math.min(hunger, saturation + gain[1]); return true;
    }
    /**
     * Returns the health actually restored, capped at the missing health, and 0 when none is
     * missing or when a fighter under 90 hunger has nothing to eat.
     */
    public float healPaid(float amount) {
        if (amount <= 0 || health >= maxHealth) return 0; if (hunger < 90 && !eatOne()) return 0;
        // Healing costs exhaustion in proportion to the health restored, using the configured
        // rate.
        float paid = Math.min(amount, maxHealth - health); exhaustion += paid * (float) VRConfig.COMMON.FOOD_EXHAUSTION_PER_HEAL.get().doubleValue();
        // Each full 4 exhaustion drains 5 saturation, or 5 hunger once saturation is gone; with a
        // rate of 2, healing 3 adds 6, runs the loop once and leaves 2.
        while (exhaustion >= 4) { exhaustion -= 4; if (saturation > 0) saturation = Math.max(0, saturation - 5); else hunger = Math.max(0, hunger - 5); }
        health += paid; return paid;
    }

    /**
     * The tag keys must match those read back by load.
     */
    public CompoundTag save() {
        CompoundTag t = new CompoundTag(); t.m_128362_("Id", id); t.m_128359_("Faction", factionId);
        // The recruit is stored through record, so saving also writes health, food and shield wear
        // into the recruit.
        if (home != null) t.m_128356_("Home", home.m_121878_()); t.m_128365_("Recruit", record().save()); t.m_128359_("Position", position.name());
        t.m_128379_("Ranged", ranged); t.m_128379_("RangedHurtsTank", rangedCanDamageTank); t.m_128379_("Breaker", shieldBreaker); t.m_128379_("Shield", shield); t.m_128405_("ShieldDamage", shieldDamage); t.m_128405_("ShieldMax", shieldMax);
        t.m_128350_("Health", health); t.m_128350_("MaxHealth", maxHealth); t.m_128350_("Armour", armour); t.m_128350_("Toughness", toughness); t.m_128350_("Knockback", knockbackResistance);
        t.m_128350_("MeleeDamage", meleeDamage); t.m_128350_("RangedDamage", rangedDamage); t.m_128405_("MeleeInterval", meleeInterval); t.m_128405_("RangedInterval", rangedInterval); t.m_128405_("Ammo", ammunition);
        t.m_128350_("Hunger", hunger); t.m_128350_("Saturation", saturation); t.m_128350_("Exhaustion", exhaustion); t.m_128356_("NextAttack", nextAttackAt); t.m_128356_("StateSince", stateSince);
        if (target != null) t.m_128362_("Target", target); if (engagedBy != null) t.m_128362_("EngagedBy", engagedBy);
        if (refugeFactionId != null) t.m_128359_("RefugeFaction", refugeFactionId);
        if (refugeCenter != null) t.m_128356_("RefugeCenter", refugeCenter.m_121878_());
        if (refugeOriginalFactionId != null) t.m_128359_("RefugeOriginal", refugeOriginalFactionId);
        if (refugeDisposition != null) t.m_128359_("RefugeDisposition", refugeDisposition.name());
        return t;
    }

    /**
     * Any runtime failure, such as an unknown position or disposition name in valueOf, is caught
     * and turns into null, as does a recruit that fails to load.
     */
    public static AbstractBattleCombatant load(CompoundTag tag) {
        try {
            AbstractRecruit recruit = AbstractRecruit.load(tag.m_128469_("Recruit")); if (recruit == null) return null;
            // RangedHurtsTank defaults to false when missing, and both intervals are raised to at
            // least 1 so later modulo or timing math has a positive step.
            AbstractBattleCombatant fighter = new AbstractBattleCombatant(tag.m_128342_("Id"), tag.m_128461_("Faction"), tag.m_128441_("Home") ? BlockPos.m_122022_(tag.m_128454_("Home")) : null, recruit,
                Position.valueOf(tag.m_128461_("Position")), tag.m_128471_("Ranged"), tag.m_128441_("RangedHurtsTank") ? tag.m_128471_("RangedHurtsTank") : false, tag.m_128471_("Breaker"), tag.m_128471_("Shield"), tag.m_128451_("ShieldDamage"), tag.m_128451_("ShieldMax"),
                tag.m_128457_("Health"), tag.m_128457_("MaxHealth"), tag.m_128457_("Armour"), tag.m_128457_("Toughness"), tag.m_128457_("Knockback"), tag.m_128457_("MeleeDamage"), tag.m_128457_("RangedDamage"), Math.max(1, tag.m_128451_("MeleeInterval")), Math.max(1, tag.m_128451_("RangedInterval")), tag.m_128451_("Ammo"), tag.m_128457_("Hunger"), tag.m_128457_("Saturation"), tag.m_128457_("Exhaustion"));
            fighter.nextAttackAt = tag.m_128454_("NextAttack"); fighter.stateSince = tag.m_128454_("StateSince"); if (tag.m_128403_("Target")) fighter.target = tag.m_128342_("Target"); if (tag.m_128403_("EngagedBy")) fighter.engagedBy = tag.m_128342_("EngagedBy");
            if (tag.m_128441_("RefugeFaction")) fighter.refugeFactionId = tag.m_128461_("RefugeFaction");
            if (tag.m_128441_("RefugeCenter")) fighter.refugeCenter = BlockPos.m_122022_(tag.m_128454_("RefugeCenter"));
            if (tag.m_128441_("RefugeOriginal")) fighter.refugeOriginalFactionId = tag.m_128461_("RefugeOriginal");
            if (tag.m_128441_("RefugeDisposition")) fighter.refugeDisposition = Refuge.Disposition.valueOf(tag.m_128461_("RefugeDisposition"));
            return fighter;
        } catch (RuntimeException ignored) { return null; }
    }

    /**
     * Copies the tracked wear onto the first shield-capable stack, capped at its durability, and
     * removes the stack when the shield is broken and fully worn.
     */
    private void applyShieldWear() { if (shieldMax <= 0) return; updateFirst(stack -> stack.canPerformAction(ToolActions.SHIELD_BLOCK), stack -> { if (stack.m_41763_()) stack.m_41721_(Math.min(stack.m_41776_(), shieldDamage)); if (!shield && stack.m_41773_() >= stack.m_41776_()) stack.m_41764_(0); }); }
    /**
     * Reports whether a matching stack was found and reduced by one.
     */
    private boolean consumeFirst(Predicate<ItemStack> predicate) { boolean[] done = {false}; updateFirst(predicate, stack -> { stack.m_41774_(1); done[0] = true; }); return done[0]; }
    /**
     * Edits only the first stack that matches, searching entity data before the kit.
     */
    private void updateFirst(Predicate<ItemStack> predicate, Consumer<ItemStack> edit) {
        if (recruit.isEmbodied()) {
            CompoundTag nbt = recruit.entityNbt();
            // Hand items are searched before inventory items, so a held stack is used up first.
            for (String key : List.of("HandItems", "Items")) {
                ListTag list = nbt.m_128437_(key, 10);
                for (int index = 0; index < list.size(); index++) {
                    CompoundTag row = list.m_128728_(index); ItemStack stack = ItemStack.m_41712_(row);
                    // The edited stack is saved back over the same row, keeping its Slot byte, so
                    // the entity data reflects the change.
                    if (!stack.m_41619_() && predicate.test(stack)) { edit.accept(stack); CompoundTag saved = stack.m_41739_(new CompoundTag()); if (row.m_128441_("Slot")) saved.m_128344_("Slot", row.m_128445_("Slot")); list.set(index, saved); return; }
                }
            }
        }
        // Reached for recruits that are not embodied and when nothing in the entity lists matched.
        for (ItemStack stack : recruit.kit()) if (stack != null && !stack.m_41619_() && predicate.test(stack)) { edit.accept(stack); return; }
    }

    /**
     * An embodied recruit with any hand items always uses the first slot, even if it holds
     * nothing.
     */
    private static ItemStack mainHand(AbstractRecruit recruit) {
        if (recruit.isEmbodied()) { ListTag hands = recruit.entityNbt().m_128437_("HandItems", 10); if (!hands.isEmpty()) return ItemStack.m_41712_(hands.m_128728_(0)); }
        ItemStack best = ItemStack.f_41583_; double score = -1;
        // Armour, food and shields are skipped; ranged weapons score 100 and other items the sum
        // of their damage modifiers, and the strict comparison keeps the first of equal scores. An
        // empty kit gives an empty stack.
        for (ItemStack stack : recruit.kit()) { if (stack == null || stack.m_41619_() || stack.m_41720_() instanceof ArmorItem || stack.m_41614_() || stack.canPerformAction(ToolActions.SHIELD_BLOCK)) continue; double value = isRanged(stack) ? 100 : attackDamageModifier(stack); if (value > score) { score = value; best = stack; } }
        return best;
    }
    /**
     * An embodied recruit with two hand slots uses the second; otherwise the first shield-capable
     * kit stack, or an empty stack.
     */
    private static ItemStack offHand(AbstractRecruit recruit) {
        if (recruit.isEmbodied()) { ListTag hands = recruit.entityNbt().m_128437_("HandItems", 10); if (hands.size() > 1) return ItemStack.m_41712_(hands.m_128728_(1)); }
        for (ItemStack stack : recruit.kit()) if (stack != null && !stack.m_41619_() && stack.canPerformAction(ToolActions.SHIELD_BLOCK)) return stack; return ItemStack.f_41583_;
    }
    private static boolean isRanged(ItemStack stack) { return stack != null && !stack.m_41619_() && (stack.m_41720_() instanceof BowItem || stack.m_41720_() instanceof CrossbowItem || TechRequirements.requiredForHeldWeapon(stack.m_41720_()) != null); }
    /**
     * Bows and crossbows have fixed damage; tech weapons are graded by words in their registry id,
     * with shotgun or launcher checked before rifle or musket.
     */
    private static float rangedDamage(ItemStack stack, float fallback) { if (stack.m_41720_() instanceof CrossbowItem) return 9; if (stack.m_41720_() instanceof BowItem) return 6; if (TechRequirements.requiredForHeldWeapon(stack.m_41720_()) != null) { String id = String.valueOf(ForgeRegistries.ITEMS.getKey(stack.m_41720_())); if (id.contains("shotgun") || id.contains("launcher")) return 14; if (id.contains("rifle") || id.contains("musket")) return 11; return 8; } return fallback; }
    /**
     * Checked in order, so an id containing both musket and auto gets 50; items that match
     * nothing, melee weapons included, get 20.
     */
    private static int rangedInterval(ItemStack stack) { if (stack.m_41720_() instanceof CrossbowItem) return 25; if (stack.m_41720_() instanceof BowItem) return 24; String id = String.valueOf(ForgeRegistries.ITEMS.getKey(stack.m_41720_())); if (id.contains("bolt") || id.contains("musket") || id.contains("single_shot")) return 50; if (id.contains("semi") || id.contains("auto") || id.contains("smg")) return 8; return 20; }
    /**
     * Returns -1 for non-ranged weapons; otherwise totals the counts of every arrow or
     * ammunition-like stack in hands, armour, inventory and kit.
     */
    private static int countAmmunition(AbstractRecruit recruit, ItemStack weapon) { if (!isRanged(weapon)) return -1; int total = 0; for (ItemStack stack : stacks(recruit)) if (stack.m_41720_() instanceof ArrowItem || isAmmunitionItem(stack)) total += stack.m_41613_(); return total; }
    /**
     * Matches on lowercase words in the registry id, not on item type.
     */
    private static boolean isAmmunitionItem(ItemStack stack) { String id = String.valueOf(ForgeRegistries.ITEMS.getKey(stack.m_41720_())).toLowerCase(Locale.ROOT); return id.contains("ammo") || id.contains("bullet") || id.contains("cartridge") || id.contains("shell") || id.contains("magazine"); }
    private static boolean carriesShieldBreaker(AbstractRecruit recruit) { for (ItemStack stack : stacks(recruit)) if (!stack.m_41619_() && ShieldBreakers.breaksShields(stack.m_41720_())) return true; return false; }
    private static float armourFromItems(AbstractRecruit r) { float v = 0; for (ItemStack st : armourStacks(r)) if (st.m_41720_() instanceof ArmorItem ar) v += ar.m_40404_(); return v; }
    private static float toughnessFromItems(AbstractRecruit r) { float v = 0; for (ItemStack st : armourStacks(r)) if (st.m_41720_() instanceof ArmorItem ar) v += ar.m_40405_(); return v; }
    /**
     * Embodied recruits read the armour slots from entity data, including empty ones; other
     * recruits take the armour items from their kit.
     */
    private static List<ItemStack> armourStacks(AbstractRecruit r) { List<ItemStack> out = new ArrayList<>(); if (r.isEmbodied()) { ListTag l = r.entityNbt().m_128437_("ArmorItems", 10); for (int i = 0; i < l.size(); i++) out.add(ItemStack.m_41712_(l.m_128728_(i))); } else for (ItemStack st : r.kit()) if (st.m_41720_() instanceof ArmorItem) out.add(st); return out; }
    /**
     * The kit is always appended, so an embodied recruit contributes both entity items and kit
     * items.
     */
    private static List<ItemStack> stacks(AbstractRecruit r) { List<ItemStack> out = new ArrayList<>(); if (r.isEmbodied()) for (String key : List.of("HandItems", "ArmorItems", "Items")) { ListTag l = r.entityNbt().m_128437_(key, 10); for (int i = 0; i < l.size(); i++) { ItemStack st = ItemStack.m_41712_(l.m_128728_(i)); if (!st.m_41619_()) out.add(st); } } out.addAll(r.kit()); return out; }
    /**
     * Uses the first attribute whose name ends with the suffix and combines its modifiers by
     * operation: additions, then summed base multipliers, then chained total multipliers. Base 2,
     * add 1, base multiplier 0.5 and total 0.1 give (2 + 1) × 1.5 × 1.1 = 4.95.
     */
    private static double attribute(CompoundTag nbt, String suffix, double fallback) { if (nbt == null) return fallback; ListTag list = nbt.m_128437_("Attributes", 10); for (int i = 0; i < list.size(); i++) { CompoundTag row = list.m_128728_(i); if (!row.m_128461_("Name").endsWith(suffix)) continue; double base = row.m_128459_("Base"), add = 0, multBase = 0, multTotal = 1; ListTag mods = row.m_128437_("Modifiers", 10); for (int m = 0; m < mods.size(); m++) { CompoundTag mod = mods.m_128728_(m); switch (mod.m_128451_("Operation")) { case 0 -> add += mod.m_128459_("Amount"); case 1 -> multBase += mod.m_128459_("Amount"); case 2 -> multTotal *= 1 + mod.m_128459_("Amount"); } } return (base + add) * (1 + multBase) * multTotal; } return fallback; }
    /**
     * Sums the main-hand damage modifiers of every operation, which only ranks kit weapons in
     * mainHand.
     */
    private static double attackDamageModifier(ItemStack stack) { double sum = 0; for (AttributeModifier mod : stack.m_41638_(EquipmentSlot.MAINHAND).get(Attributes.f_22281_)) sum += mod.m_22218_(); return sum; }
}
