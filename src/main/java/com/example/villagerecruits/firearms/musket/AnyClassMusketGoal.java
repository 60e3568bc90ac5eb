/*
 * Runs a recruit's firearm as a state machine. m_8036_, which m_8045_ reuses, admits the goal in
 * two cases: a live target in ranged mode at least STOP_RANGE away with a gun that is loaded or
 * loadable, or no such target while the held gun is empty and can be loaded. Each tick, m_8037_
 * first handles range and movement, then moves through IDLE, RELOAD, AIMING and SHOOT.
 * isWeaponInHand both tests the held item and swaps the weapon field to the matching handler, so
 * it runs before weapon calls. canLoad and consumeAmmo share one config switch, so with it off,
 * reloading neither needs nor spends cartridges.
 */
package com.example.villagerecruits.firearms.musket;

import com.example.villagerecruits.combat.MeleeContact;
import com.example.villagerecruits.firearms.FirearmArsenal;
import com.talhanation.recruits.compat.musketmod.BlunderbussWeapon;
import com.talhanation.recruits.compat.musketmod.IWeapon;
import com.talhanation.recruits.compat.musketmod.MusketBayonetWeapon;
import com.talhanation.recruits.compat.musketmod.MusketScopeWeapon;
import com.talhanation.recruits.compat.musketmod.MusketWeapon;
import com.talhanation.recruits.compat.musketmod.PistolWeapon;
import com.talhanation.recruits.config.RecruitsServerConfig;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.CrossBowmanEntity;
import com.talhanation.recruits.entities.IRangedRecruit;

import java.util.EnumSet;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Musket Mod shooting AI usable by every recruit type except CrossBowmen: reloads with cartridges
 * from the inventory, aims and fires any musket, blunderbuss or pistol held in the main hand.
 * Added at goal priority 0 by {@link MusketGoalInstaller} so it takes precedence over the recruit's
 * other combat goals.
 */
public final class AnyClassMusketGoal extends Goal {

    private static final double STOP_RANGE = 5.0;
    /**
     * Both limits are checked against the squared distance from m_20280_: at 4500 or more the
     * target is dropped, and below 3500 navigation may be halted.
     */
    private static final double FAR_SQR = 3500;
    private static final double TOO_FAR_SQR = 4500;

    private enum SHOOTING_STATUS { IDLE, RELOAD, AIMING, SHOOT }
    /**
     * This is only a default; every isWeaponInHand call that matches a gun replaces it with the
     * handler for the held item.
     */
    private IWeapon weapon = new MusketWeapon();
    private SHOOTING_STATUS state = SHOOTING_STATUS.IDLE;
    private final AbstractRecruitEntity recruit;
    private LivingEntity target;
    private int seeTime;
    /**
     * Set once in m_8056_ and doubled when m_20159_ is true, so a base load time of 20 becomes 40.
     * m_8041_ resets it to 0.
     */
    private int weaponLoadTime;

    public AnyClassMusketGoal(AbstractRecruitEntity recruit) {
        this.recruit = recruit;
        this.m_7021_(EnumSet.of(Flag.LOOK));
    }

    // CrossBowmen are excluded; every other recruit needs FirearmArsenal's permission to carry a firearm.
    private boolean enabledFor() {
        if (recruit instanceof CrossBowmanEntity) return false;
        return FirearmArsenal.mayCarryFirearm(recruit);
    }

    @Override
    public boolean m_8036_() {
        if (!this.enabledFor()) return false;
        LivingEntity currentTarget = recruit.m_5448_();
        if (currentTarget != null && currentTarget.m_6084_() && recruit.getShouldRanged()) {
            if (MeleeContact.shouldHoldMelee(recruit)) return false;
            // With no gun in hand, a recruit that is not an IRangedRecruit swaps one in through
            // isMusket. The check still fails, so the goal can start on a later check at the
            // earliest.
            if (!this.isWeaponInHand()) {
                if (!(recruit instanceof IRangedRecruit)) {
                    recruit.switchMainHandItem(AnyClassMusketGoal::isMusket);
                }
                return false;
            }
            // A gun that is already loaded passes without ammo; only an empty gun needs canLoad.
            if (!weapon.isLoaded(recruit.m_21205_()) && !this.canLoad()) return false;
            return currentTarget.m_20270_(recruit) >= STOP_RANGE && !recruit.needsToGetFood() && !recruit.getShouldMount();
        } else {
            // Without a live target, the goal still runs so that an empty held gun gets reloaded
            // while cartridges are available.
            return this.isWeaponInHand() && !weapon.isLoaded(recruit.m_21205_()) && this.canLoad();
        }
    }

    @Override
    public boolean m_8045_() { return this.m_8036_(); }

    @Override
    public void m_8056_() {
        recruit.m_21561_(true);
        this.state = SHOOTING_STATUS.IDLE;
        weaponLoadTime = recruit.m_20159_() ? weapon.getWeaponLoadTime() * 2 : weapon.getWeaponLoadTime();
    }

    @Override
    public void m_8041_() {
        this.seeTime = 0;
        this.weaponLoadTime = 0;
        recruit.m_5810_();
        recruit.m_21561_(false);
    }

    @Override
    public boolean m_183429_() { return true; }

    @Override
    public void m_8037_() {
        AbstractRecruitEntity recruiter = recruit;
        target = recruiter.m_5448_();
        if (target != null && target.m_6084_()) {
            double dis = target.m_20280_(recruiter);
            // The target is cleared and the tick ends before the state machine runs.
            if (dis >= TOO_FAR_SQR) {
                recruiter.m_6710_(null);
                return;
            }
            boolean isFarOff = dis < FAR_SQR;
            boolean moveToTarget = false;
            // Halting applies only while the owner is within squared distance 100 when following,
            // or while the hold position is within squared distance 50 when holding. Otherwise it
            // applies whenever the target is below FAR_SQR.
            if (recruiter.getShouldFollow() && recruiter.getOwner() != null) {
                if (isFarOff && recruiter.getOwner().m_20280_(recruiter) <= 100) moveToTarget = true;
            } else if (recruiter.getShouldHoldPos() && recruiter.getHoldPos() != null) {
                Vec3 pos = recruiter.getHoldPos();
                if (isFarOff && pos.m_82557_(recruit.m_20182_()) <= 50) moveToTarget = true;
            } else if (isFarOff) moveToTarget = true;
            if (moveToTarget) recruiter.m_21573_().m_26573_();
        }

        // This call also refreshes the weapon field for the rest of the tick.
        if (!this.isWeaponInHand()) return;

        switch (state) {
            case IDLE:
                recruiter.m_21561_(false);
                if (!weapon.isLoaded(recruiter.m_21205_())) {
                    // An empty gun with no cartridges keeps the machine in IDLE instead of
                    // starting a reload.
                    state = this.canLoad() ? SHOOTING_STATUS.RELOAD : SHOOTING_STATUS.IDLE;
                } else if (target != null && target.m_6084_()) {
                    state = SHOOTING_STATUS.AIMING;
                }
                break;
            case RELOAD:
                if (!recruiter.m_6117_()) recruiter.m_6672_(InteractionHand.MAIN_HAND);
                // m_21252_ counts the ticks the item has been in use. Once it reaches
                // weaponLoadTime, the use is released and the gun is marked loaded.
                if (recruiter.m_21252_() >= weaponLoadTime) {
                    recruiter.m_21253_();
                    // The random value lies in [0, 1), so the pitch falls between about 0.83 and
                    // 1.25.
                    recruiter.m_5496_(weapon.getLoadSound(), 1.0F, 1.0F / (recruiter.m_217043_().m_188501_() * 0.4F + 0.8F));
                    weapon.setLoaded(recruiter.m_21205_(), true);
                    // The gun is flagged loaded before ammo is taken. With the config switch off,
                    // nothing is taken.
                    this.consumeAmmo();
                    state = target != null && target.m_6084_() ? SHOOTING_STATUS.AIMING : SHOOTING_STATUS.IDLE;
                }
                break;
            case AIMING:
                boolean shouldShoot = target != null && target.m_6084_() && recruiter.m_21574_().m_148306_(target);
                // Losing sight of the target resets the aim counter, so aiming starts over.
                if (!shouldShoot) { recruit.m_21561_(false); seeTime = 0; state = SHOOTING_STATUS.IDLE; break; }
                recruit.m_21563_().m_148051_(target);
                recruit.m_21561_(true);
                ++seeTime;
                // m_188503_(8) returns 0 to 7, so the shot follows 10 to 17 ticks of continuous
                // sight.
                if (seeTime >= 10 + recruit.m_217043_().m_188503_(8)) { state = SHOOTING_STATUS.SHOOT; seeTime = 0; }
                break;
            case SHOOT:
                // When sight fails or the recruit's state is 3, the shot is skipped, but the state
                // still moves on below.
                if (target != null && target.m_6084_() && recruit.m_6779_(target) && recruit.getState() != 3) {
                    recruit.m_21563_().m_148051_(target);
                    weapon.performRangedAttackIWeapon(recruit, target.m_20185_(), target.m_20186_(), target.m_20189_(), weapon.getProjectileSpeed());
                    weapon.setLoaded(recruit.m_21205_(), false);
                }
                // A gun that fired goes straight to RELOAD if cartridges remain. A skipped shot
                // leaves the gun loaded, so the machine falls to IDLE and aims again.
                state = !weapon.isLoaded(recruit.m_21205_()) && this.canLoad() ? SHOOTING_STATUS.RELOAD : SHOOTING_STATUS.IDLE;
                break;
        }
    }

    private boolean isWeaponInHand() {
        String descriptionId = recruit.m_21205_().m_41778_();
        // Only these five ids match. Any other item returns false and leaves the previous weapon
        // handler in place.
        switch (descriptionId) {
            case "item.musketmod.musket": weapon = new MusketWeapon(); break;
            case "item.musketmod.musket_with_bayonet": weapon = new MusketBayonetWeapon(); break;
            case "item.musketmod.musket_with_scope": weapon = new MusketScopeWeapon(); break;
            case "item.musketmod.blunderbuss": weapon = new BlunderbussWeapon(); break;
            case "item.musketmod.pistol": weapon = new PistolWeapon(); break;
            default: return false;
        }
        return true;
    }

    /**
     * Used as the predicate for switchMainHandItem. Its id list must stay in step with the cases
     * in isWeaponInHand.
     */
    public static boolean isMusket(ItemStack itemStack) {
        String id = itemStack.m_41778_();
        return id.equals("item.musketmod.musket") || id.equals("item.musketmod.musket_with_bayonet")
                || id.equals("item.musketmod.musket_with_scope") || id.equals("item.musketmod.blunderbuss")
                || id.equals("item.musketmod.pistol");
    }

    private boolean canLoad() {
        // With the switch off, loading is always possible.
        if (!RecruitsServerConfig.RangedRecruitsNeedArrowsToShoot.get()) return true;
        SimpleContainer inventory = recruit.getInventory();
        for (int i = 0; i < inventory.m_6643_(); i++) {
            if (isCartridge(inventory.m_8020_(i))) return true;
        }
        return false;
    }

    private void consumeAmmo() {
        if (!RecruitsServerConfig.RangedRecruitsNeedArrowsToShoot.get()) return;
        SimpleContainer inventory = recruit.getInventory();
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            // One cartridge is taken from the first matching slot in slot order, and m_6596_ marks
            // the inventory as changed.
            if (isCartridge(stack)) { stack.m_41774_(1); inventory.m_6596_(); return; }
        }
    }

    private static boolean isCartridge(ItemStack stack) {
        // Empty stacks are rejected before the id is compared.
        return !stack.m_41619_() && stack.m_41778_().equals("item.musketmod.cartridge");
    }
}
