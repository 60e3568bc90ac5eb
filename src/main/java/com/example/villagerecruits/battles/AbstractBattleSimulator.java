/*
 * Runs a numeric, entity-free simulation of a battle each time advance is called. Soldiers and
 * vehicles update their morale, healing, withdrawal and return home, then trade attacks on
 * per-unit timers, and the battle's alive counts are refreshed before BattleData is marked dirty.
 * A two-sided battle uses the attacker and defender lists directly. When independent armies exist,
 * every army is wrapped in an ArmyView and fights each army judged hostile. Within a round, stale
 * engagements are cleared first, then states change and front flags latch, and only then do
 * attacks resolve, so a soldier that just began healing or withdrawing skips this round's attacks.
 */
package com.example.villagerecruits.battles;

import com.example.villagerecruits.command.Refuge;
import com.example.villagerecruits.diplomacy.Allies;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.sky.AircraftBridge;
import com.example.villagerecruits.sky.SkyHangar;
import com.example.villagerecruits.tanks.TankStock;

import java.util.List;
import java.util.Random;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.CombatRules;

/**
 * Holds only static methods; the private constructor prevents instances.
 */
public final class AbstractBattleSimulator {
    /**
     * Caps the attacks one soldier may make in a single call, so a long gap since the last advance
     * turns into at most 8 strikes rather than a burst.
     */
    private static final int MAX_CATCH_UP_ATTACKS = 8;
    /**
     * Ticks a soldier stays WITHDRAWING before it becomes ROUTED, which is 3 seconds at 20 ticks
     * per second.
     */
    private static final long WITHDRAW_TICKS = 60L;
    /**
     * Ticks a withdrawing tank or aircraft waits before it is sent home and marked RETURNED.
     */
    private static final long VEHICLE_WITHDRAW_TICKS = 200L;
    /**
     * Delay between tank volleys. It is set after every due tank action, including one that found
     * no target.
     */
    private static final long TANK_FIRE_TICKS = 100L;

    private AbstractBattleSimulator() {}

    /**
     * Does nothing for a null battle or one not in abstract mode.
     */
    public static void advance(ServerLevel level, Battle battle, long now) {
        if (battle == null || !battle.abstractMode) return;
        // The seed mixes the battle id with now / 20, so every call in the same 20-tick window
        // replays the same sequence. For example, now = 40 and now = 59 both give 2. Different
        // battles diverge through their id bits.
        Random random = new Random(battle.id.getMostSignificantBits() ^ battle.id.getLeastSignificantBits() ^ (now / 20L));
        // Independent armies switch to the multi-army path, which also covers the attacker and
        // defender lists, so this path stops here.
        if (!battle.independentArmies.isEmpty()) {
            advanceMany(level, battle, now, random);
            return;
        }
        // Drops engagements that point at missing or untargetable soldiers before morale and
        // targeting read them.
        refreshEngagements(battle.abstractAttackers, battle);
        refreshEngagements(battle.abstractDefenders, battle);
        // Each side's morale is judged against the other side's active count, so both calls use
        // the counts from before any withdrawal this round.
        updateMoraleAndHealing(level, battle, battle.abstractAttackers, battle.abstractDefenders, now);
        updateMoraleAndHealing(level, battle, battle.abstractDefenders, battle.abstractAttackers, now);
        // A fighting tank with zero ammunition switches to WITHDRAWING here, before this round's
        // vehicle attacks.
        updateVehicles(level, battle.abstractAttackerVehicles, now);
        updateVehicles(level, battle.abstractDefenderVehicles, now);

        // The flag is latched: this class only ever sets it to true, so a side whose frontline
        // later refills stays broken.
        if (!battle.attackerFrontBroken && noFrontline(battle.abstractAttackers)) battle.attackerFrontBroken = true;
        if (!battle.defenderFrontBroken && noFrontline(battle.abstractDefenders)) battle.defenderFrontBroken = true;

        // Attackers resolve before defenders, and each side uses the enemy's front flag latched
        // just above to decide whether rear soldiers can be reached.
        attackSide(battle, battle.abstractAttackers, battle.abstractDefenders, battle.abstractDefenderVehicles, battle.defenderFrontBroken, now, random);
        attackSide(battle, battle.abstractDefenders, battle.abstractAttackers, battle.abstractAttackerVehicles, battle.attackerFrontBroken, now, random);
        // Vehicles act after all soldiers. Each side's vehicles look for the enemy's aircraft and
        // soldiers.
        attackVehicles(battle, battle.abstractAttackerVehicles, battle.abstractDefenderVehicles, battle.abstractDefenders, now, random);
        attackVehicles(battle, battle.abstractDefenderVehicles, battle.abstractAttackerVehicles, battle.abstractAttackers, now, random);

        // The alive counts come from activeCount, which counts only targetable soldiers, not every
        // living one.
        battle.abstractLastTick = now;
        battle.attackersAlive = activeCount(battle.abstractAttackers);
        battle.defendersAlive = activeCount(battle.abstractDefenders);
        BattleData.markDirty();
    }

    /**
     * Every army fights every army hostile to it, with each soldier choosing its own enemy army.
     */
    private static void advanceMany(ServerLevel level, Battle battle, long now, Random random) {
        List<ArmyView> armies = armyViews(battle);
        // All armies are refreshed before any morale update, because find searches every army and
        // an engager may sit in any of them.
        for (ArmyView army : armies) refreshEngagements(army.soldiers, battle);
        for (ArmyView army : armies) {
            List<AbstractBattleCombatant> hostile = new java.util.ArrayList<>();
            // Gathers the soldiers of every army hostile to this one. Morale uses them only as the
            // enemy active count for the hopeless test.
            for (ArmyView other : armies) if (hostile(battle, army.factionId, other.factionId)) hostile.addAll(other.soldiers);
            updateMoraleAndHealing(level, battle, army.soldiers, hostile, now);
            updateVehicles(level, army.vehicles, now);
            // Writes through the view, so the flag lands on the battle for the attacker or
            // defender, or on the independent army.
            if (!army.frontBroken() && noFrontline(army.soldiers)) army.setFrontBroken(true);
        }
        for (ArmyView army : armies) {
            // Only hostile armies with a targetable soldier or a fighting vehicle count, so an
            // army with no live opponent skips its attacks.
            List<ArmyView> enemies = hostileArmies(battle, army, armies);
            if (enemies.isEmpty()) continue;
            // Sorted by id so the attack order is deterministic.
            List<AbstractBattleCombatant> ordered = new java.util.ArrayList<>(army.soldiers);
            ordered.sort(java.util.Comparator.comparing(s -> s.id));
            for (AbstractBattleCombatant soldier : ordered) {
                // A soldier retaliates against the army of whoever engaged it. If that engager is
                // in no current enemy army, the soldier picks an enemy army at random.
                ArmyView enemy = retaliationArmy(battle, soldier, enemies);
                if (enemy == null) enemy = enemies.get(random.nextInt(enemies.size()));
                // Passing a one-element list reuses attackSide's catch-up loop for this soldier
                // against only the chosen army.
                attackSide(battle, List.of(soldier), enemy.soldiers, enemy.vehicles, enemy.frontBroken(), now, random);
            }
            // Iterates a copy of the vehicle list; each vehicle picks one random enemy army per
            // round.
            for (AbstractBattleVehicle vehicle : new java.util.ArrayList<>(army.vehicles)) {
                ArmyView enemy = enemies.get(random.nextInt(enemies.size()));
                attackVehicles(battle, List.of(vehicle), enemy.vehicles, enemy.soldiers, now, random);
            }
        }
        battle.abstractLastTick = now;
        battle.attackersAlive = activeCount(battle.abstractAttackers);
        battle.defendersAlive = activeCount(battle.abstractDefenders);
        // Each independent army's alive count is stored on that army, next to the attacker and
        // defender totals.
        for (AbstractBattleArmy independent : battle.independentArmies.values()) independent.alive = activeCount(independent.soldiers);
        BattleData.markDirty();
    }

    /**
     * Gives one shape to the attacker side, the defender side and each independent army. It holds
     * the very list objects passed in, so attacks and state changes made through a view reach the
     * battle.
     */
    private static final class ArmyView {
        final String factionId;
        final List<AbstractBattleCombatant> soldiers;
        final List<AbstractBattleVehicle> vehicles;
        final Battle battle;
        final AbstractBattleArmy independent;
        /**
         * Read only when independent is null, to choose between the battle's attacker and defender
         * front flags.
         */
        final boolean attacker;

        ArmyView(String factionId, List<AbstractBattleCombatant> soldiers, List<AbstractBattleVehicle> vehicles,
                Battle battle, AbstractBattleArmy independent, boolean attacker) {
            this.factionId = factionId;
            this.soldiers = soldiers;
            this.vehicles = vehicles;
            this.battle = battle;
            this.independent = independent;
            this.attacker = attacker;
        }

        /**
         * An independent army keeps its own flag. Otherwise the battle's attacker or defender flag
         * is used.
         */
        boolean frontBroken() {
            return independent != null ? independent.frontBroken
                    : attacker ? battle.attackerFrontBroken : battle.defenderFrontBroken;
        }

        void setFrontBroken(boolean value) {
            if (independent != null) independent.frontBroken = value;
            else if (attacker) battle.attackerFrontBroken = value;
            else battle.defenderFrontBroken = value;
        }
    }

    /**
     * Lists the attacker first, then the defender, then the independent armies in map iteration
     * order. Independents pass attacker = false, which their front flag never reads.
     */
    private static List<ArmyView> armyViews(Battle battle) {
        List<ArmyView> out = new java.util.ArrayList<>();
        out.add(new ArmyView(battle.attackerFactionId, battle.abstractAttackers,
                battle.abstractAttackerVehicles, battle, null, true));
        out.add(new ArmyView(battle.defenderFactionId, battle.abstractDefenders,
                battle.abstractDefenderVehicles, battle, null, false));
        for (AbstractBattleArmy army : battle.independentArmies.values()) {
            out.add(new ArmyView(army.factionId, army.soldiers, army.vehicles, battle, army, false));
        }
        return out;
    }

    /**
     * Leaves out the army itself (compared by identity), non-hostile armies and armies with
     * nothing left to fight.
     */
    private static List<ArmyView> hostileArmies(Battle battle, ArmyView own, List<ArmyView> all) {
        List<ArmyView> out = new java.util.ArrayList<>();
        for (ArmyView other : all) {
            if (other == own || !hostile(battle, own.factionId, other.factionId)) continue;
            if (hasActiveForce(other.soldiers, other.vehicles)) out.add(other);
        }
        return out;
    }

    /**
     * A null or identical faction is never hostile. The battle's own attacker–defender pair is
     * always hostile, even if the factions are allied; the ally check applies only to other pairs.
     * Any other pair is hostile when either faction is at war with the other.
     */
    private static boolean hostile(Battle battle, String a, String b) {
        if (a == null || b == null || a.equals(b)) return false;
        if (a.equals(battle.attackerFactionId) && b.equals(battle.defenderFactionId)
                || b.equals(battle.attackerFactionId) && a.equals(battle.defenderFactionId)) return true;
        if (Allies.isSelfOrAlly(a, b)) return false;
        return FactionTargeting.atWar(a, b) || FactionTargeting.atWar(b, a);
    }

    /**
     * True when at least one soldier is targetable or AbstractBattleAssets reports a fighting
     * vehicle.
     */
    private static boolean hasActiveForce(List<AbstractBattleCombatant> soldiers,
            List<AbstractBattleVehicle> vehicles) {
        return activeCount(soldiers) > 0 || AbstractBattleAssets.hasFightingVehicle(vehicles);
    }

    /**
     * Finds which current enemy army contains the soldier's engager. It returns null when there is
     * no engager, or when the engager is in an army that is not an active enemy.
     */
    private static ArmyView retaliationArmy(Battle battle, AbstractBattleCombatant soldier,
            List<ArmyView> enemies) {
        if (soldier.engagedBy == null) return null;
        for (ArmyView enemy : enemies) {
            for (AbstractBattleCombatant candidate : enemy.soldiers) {
                if (soldier.engagedBy.equals(candidate.id)) return enemy;
            }
        }
        return null;
    }

    /**
     * Clears engagedBy when the engager is in no army or can no longer be targeted; the soldier's
     * own target is left for chooseTarget to revalidate.
     */
    private static void refreshEngagements(List<AbstractBattleCombatant> side, Battle battle) {
        for (AbstractBattleCombatant soldier : side) {
            if (soldier.engagedBy == null) continue;
            AbstractBattleCombatant enemy = find(battle, soldier.engagedBy);
            if (enemy == null || !enemy.canBeTargeted()) soldier.engagedBy = null;
        }
    }

    /**
     * Moves living soldiers between states in one pass. Healers rejoin or withdraw, withdrawers
     * rout after their delay, and hurt fighters either withdraw or rotate out to heal, within a
     * cap on how many heal at once.
     */
    private static void updateMoraleAndHealing(ServerLevel level, Battle battle,
            List<AbstractBattleCombatant> side, List<AbstractBattleCombatant> enemies, long now) {
        int active = activeCount(side);
        int enemyActive = activeCount(enemies);
        // Includes dead and routed soldiers in the size; the minimum of 1 keeps an empty side from
        // producing a zero cap.
        int total = Math.max(1, side.size());
        int healing = 0;
        for (AbstractBattleCombatant soldier : side) {
            if (soldier.position == AbstractBattleCombatant.Position.HEALING) healing++;
        }
        // At most a quarter of the side heals at once, and never fewer than one slot. For example,
        // 10 soldiers allow 2 healers, and 3 soldiers allow 1 (3 / 4 is 0, raised to 1).
        int rotationCap = Math.max(1, total / 4);
        for (AbstractBattleCombatant soldier : side) {
            if (!soldier.alive()) continue;
            if (soldier.position == AbstractBattleCombatant.Position.ROUTED) continue;
            if (soldier.position == AbstractBattleCombatant.Position.HEALING) {
                // Heal, then rejoin the formation once mostly recovered.
                float healed = soldier.healPaid(0.8F);
                // From 0.9 upwards the soldier returns to RANGED or FRONTLINE according to its
                // ranged flag, and the freed slot is available to later soldiers in this same
                // pass.
                if (soldier.healthFraction() >= 0.9F) {
                    soldier.position = soldier.ranged
                            ? AbstractBattleCombatant.Position.RANGED
                            : AbstractBattleCombatant.Position.FRONTLINE;
                    soldier.stateSince = now;
                    healing--;
                } else if (healed <= 0.0F && soldier.healthFraction() <= 0.3F
                        && beginWithdrawal(level, battle, soldier, now)) {
                    // No healing happened and health is low: withdraw.
                    healing--;
                }
                continue;
            }
            if (soldier.position == AbstractBattleCombatant.Position.WITHDRAWING) {
                // After WITHDRAW_TICKS the soldier routs and drops its engagement and target, so
                // nothing retaliates against it or keeps aiming for it.
                if (now - soldier.stateSince >= WITHDRAW_TICKS) {
                    soldier.position = AbstractBattleCombatant.Position.ROUTED;
                    soldier.engagedBy = null;
                    soldier.target = null;
                }
                continue;
            }
            float hp = soldier.healthFraction();
            // A side is hopeless when its active count is under half the enemy's. For example, 3
            // against 7 is hopeless (6 < 7), but 4 against 7 is not (8 ≥ 7).
            boolean hopeless = active * 2 < Math.max(1, enemyActive);
            // Checks run from most severe to least. At 0.15 or below a soldier always tries to
            // withdraw, and at 0.3 or below when hopeless. If no haven is found, beginWithdrawal
            // changes nothing and the soldier stays in place.
            if (hp <= 0.15F || (hopeless && hp <= 0.3F)) {
                beginWithdrawal(level, battle, soldier, now);
            } else if (hp <= 0.30F && !soldier.hasRation()) {
                beginWithdrawal(level, battle, soldier, now);
            } else if (hp <= 0.55F && healing < rotationCap && soldier.hasRation()) {
                soldier.position = AbstractBattleCombatant.Position.HEALING;
                soldier.stateSince = now;
                soldier.engagedBy = null;
                soldier.target = null;
                healing++;
            }
        }
    }

    /**
     * A loaned recruit seeks a haven for its loan owner and passes its current faction as lentTo;
     * otherwise it uses its own faction and null. Returns false with no change when no haven
     * exists.
     */
    private static boolean beginWithdrawal(ServerLevel level, Battle battle,
            AbstractBattleCombatant soldier, long now) {
        String original = soldier.recruit.isLoaned() ? soldier.recruit.loanOwner() : soldier.factionId;
        String lentTo = soldier.recruit.isLoaned() ? soldier.factionId : null;
        Refuge.Haven haven = Refuge.findHaven(level, original, lentTo, battle.site);
        if (haven == null) return false;
        soldier.setRefuge(haven);
        soldier.position = AbstractBattleCombatant.Position.WITHDRAWING;
        soldier.stateSince = now;
        soldier.target = null;
        return true;
    }

    /**
     * Each soldier works through its overdue attacks. Ranged soldiers may fire at enemy aircraft.
     * Otherwise a soldier chooses a target, strikes it, and falls back to an enemy tank when no
     * soldier can be reached.
     */
    private static void attackSide(Battle battle, List<AbstractBattleCombatant> own,
            List<AbstractBattleCombatant> enemies, List<AbstractBattleVehicle> enemyVehicles,
            boolean enemyFrontBroken, long now, Random random) {
        // Sorted by id so the attack order is deterministic.
        List<AbstractBattleCombatant> ordered = new java.util.ArrayList<>(own);
        ordered.sort(java.util.Comparator.comparing(s -> s.id));
        for (AbstractBattleCombatant soldier : ordered) {
            if (!soldier.canBeTargeted()) continue;
            if (soldier.position == AbstractBattleCombatant.Position.HEALING
                    || soldier.position == AbstractBattleCombatant.Position.WITHDRAWING) continue;
            int attacks = 0;
            // Catch up on missed attacks, at most MAX_CATCH_UP_ATTACKS per call.
            while (soldier.nextAttackAt <= now && attacks++ < MAX_CATCH_UP_ATTACKS) {
                // Rechecked on every attack, so a soldier that runs out of ammunition mid-loop
                // carries on in melee.
                boolean rangedAttack = soldier.canFire();
                // A ranged shot goes to the air 25% of the time when the enemy has targetable
                // aircraft, but only 10% of those shots hit, which is 2.5% per ranged attack
                // overall. Ammunition is spent either way.
                if (rangedAttack && hasAircraft(enemyVehicles) && random.nextDouble() < 0.25D) {
                    soldier.spendAmmunition();
                    if (random.nextDouble() < 0.10D) {
                        AbstractBattleVehicle aircraft = randomAircraft(enemyVehicles, random);
                        if (aircraft != null) {
                            aircraft.damage(Math.max(1.0F, soldier.rangedDamage), now);
                        }
                    }
                    soldier.nextAttackAt += (long) soldier.rangedInterval;
                    continue;
                }
                AbstractBattleCombatant target = chooseTarget(battle, soldier, enemies,
                        enemyFrontBroken, rangedAttack, random);
                if (target == null) {
                    // No reachable soldier: attack a tank instead, if the weapon can damage it.
                    AbstractBattleVehicle tank = randomTank(enemyVehicles, random);
                    // Melee can always hit a tank, but ranged only when rangedCanDamageTank allows
                    // it. Damage is scaled by 0.45 for ranged and 0.25 for melee, with a minimum
                    // of 0.5. For example, melee 6 gives 1.5, and ranged 1 gives 0.45, raised to
                    // 0.5.
                    if (tank != null && (!rangedAttack || soldier.rangedCanDamageTank)) {
                        if (rangedAttack) soldier.spendAmmunition();
                        float raw = rangedAttack ? soldier.rangedDamage : soldier.meleeDamage;
                        tank.damage(Math.max(0.5F, raw * (rangedAttack ? 0.45F : 0.25F)), now);
                        // Recording the tank's id makes this soldier a candidate for that tank's
                        // return fire in attackVehicles.
                        soldier.target = tank.id;
                        soldier.nextAttackAt += rangedAttack ? (long) soldier.rangedInterval : soldier.meleeInterval;
                        continue;
                    }
                    // Do not let a blocked soldier backlog idle attacks.
                    soldier.nextAttackAt = now + 10L;
                    break;
                }
                strike(battle, soldier, target, rangedAttack);
                soldier.nextAttackAt += rangedAttack ? (long) soldier.rangedInterval : soldier.meleeInterval;
                // Once the target dies, any remaining overdue attacks wait for the next call.
                if (!target.alive()) break;
            }
            // Past the cap, the rest of the backlog is dropped. For example, with a 20-tick
            // interval and nextAttackAt 300 ticks behind, 8 attacks move it to 140 behind, and it
            // then jumps to now + 1.
            if (attacks >= MAX_CATCH_UP_ATTACKS && soldier.nextAttackAt <= now)
                soldier.nextAttackAt = now + 1L;
        }
    }

    /**
     * Moves vehicles through their withdraw-and-return cycle. Dead vehicles and those already
     * RETURNED are skipped, so each vehicle is sent home only once.
     */
    private static void updateVehicles(ServerLevel level, List<AbstractBattleVehicle> side, long now) {
        for (AbstractBattleVehicle vehicle : side) {
            if (!vehicle.alive() || vehicle.state == AbstractBattleVehicle.State.RETURNED) continue;
            // Only an ammunition count of exactly zero triggers withdrawal; a negative count does
            // not.
            if (vehicle.kind == AbstractBattleVehicle.Kind.TANK
                    && vehicle.state == AbstractBattleVehicle.State.FIGHTING
                    && vehicle.ammunition == 0) {
                vehicle.state = AbstractBattleVehicle.State.WITHDRAWING;
                vehicle.stateSince = now;
            }
            if (vehicle.state == AbstractBattleVehicle.State.WITHDRAWING
                    && now - vehicle.stateSince >= VEHICLE_WITHDRAW_TICKS) {
                // Tanks go back through TankStock. Every other kind goes to SkyHangar, as a bomber
                // only for BOMBER and as an interceptor for any other kind.
                if (vehicle.kind == AbstractBattleVehicle.Kind.TANK) {
                    TankStock.returnHome(level, vehicle.home);
                } else {
                    SkyHangar.returnHome(level, vehicle.home,
                            vehicle.kind == AbstractBattleVehicle.Kind.BOMBER
                            ? AircraftBridge.Craft.BOMBER
                            : AircraftBridge.Craft.INTERCEPTOR);
                }
                vehicle.state = AbstractBattleVehicle.State.RETURNED;
            }
        }
    }

    /**
     * Unlike soldiers, vehicles don't catch up: each due action sets nextActionAt to now plus a
     * fixed delay, so missed actions are lost.
     */
    private static void attackVehicles(Battle battle, List<AbstractBattleVehicle> ownVehicles,
            List<AbstractBattleVehicle> enemyVehicles, List<AbstractBattleCombatant> enemies,
            long now, Random random) {
        for (AbstractBattleVehicle vehicle : ownVehicles) {
            if (!vehicle.fighting() || vehicle.nextActionAt > now) continue;
            switch (vehicle.kind) {
                case TANK -> {
                    // Here continue moves to the next vehicle without resetting nextActionAt.
                    if (vehicle.ammunition == 0) continue;
                    // A volley deals 14 raw damage to one target, preferring frontline soldiers,
                    // and 7 raw splash damage to up to 2 others; ammunition is reduced only while
                    // positive.
                    AbstractBattleCombatant primary = randomGroundTarget(enemies, random);
                    if (primary != null) {
                        if (vehicle.ammunition > 0) vehicle.ammunition--;
                        damageSoldier(battle, primary, 14.0F, false);
                        splash(battle, enemies, primary, 7.0F, 2, random);
                    }
                    // Enemies attacking this tank take return fire.
                    List<AbstractBattleCombatant> ram = new java.util.ArrayList<>();
                    for (AbstractBattleCombatant enemy : enemies) {
                        if (enemy.canBeTargeted() && vehicle.id.equals(enemy.target)) ram.add(enemy);
                    }
                    if (!ram.isEmpty()) {
                        damageSoldier(battle, ram.get(random.nextInt(ram.size())), 9.0F, false);
                    }
                    vehicle.nextActionAt = now + TANK_FIRE_TICKS;
                }
                case BOMBER -> {
                    // Bombers use no ammunition. They deal 9 raw damage to the primary target and
                    // 6 raw splash to up to 3 others, every 60 ticks.
                    AbstractBattleCombatant primary = randomGroundTarget(enemies, random);
                    if (primary != null) {
                        damageSoldier(battle, primary, 9.0F, false);
                        splash(battle, enemies, primary, 6.0F, 3, random);
                    }
                    vehicle.nextActionAt = now + 60L;
                }
                case INTERCEPTOR -> {
                    // Interceptors prefer enemy aircraft, for 8 damage, and only strafe a ground
                    // target for 3 when no aircraft is targetable.
                    AbstractBattleVehicle aircraft = randomAircraft(enemyVehicles, random);
                    if (aircraft != null) aircraft.damage(8.0F, now);
                    else {
                        AbstractBattleCombatant target = randomGroundTarget(enemies, random);
                        if (target != null) damageSoldier(battle, target, 3.0F, false);
                    }
                    vehicle.nextActionAt = now + 30L;
                }
                default -> {
                }
            }
        }
    }

    /**
     * Candidates exclude the primary target and untargetable soldiers. They are shuffled with the
     * battle's random, and the first max of them are hit, so 5 candidates with max 2 means 2 hits.
     */
    private static void splash(Battle battle, List<AbstractBattleCombatant> enemies,
            AbstractBattleCombatant primary, float damage, int max, Random random) {
        List<AbstractBattleCombatant> candidates = new java.util.ArrayList<>();
        for (AbstractBattleCombatant enemy : enemies) {
            if (enemy != primary && enemy.canBeTargeted()) candidates.add(enemy);
        }
        java.util.Collections.shuffle(candidates, random);
        for (int i = 0; i < Math.min(max, candidates.size()); i++) {
            damageSoldier(battle, candidates.get(i), damage, false);
        }
    }

    /**
     * Used for vehicle damage. It checks no shield and sets no engagement, so vehicles bypass
     * shields and draw no retaliation from soldiers. A null or untargetable victim is ignored.
     */
    private static void damageSoldier(Battle battle, AbstractBattleCombatant victim,
            float raw, boolean projectile) {
        if (victim == null || !victim.canBeTargeted()) return;
        // Armour and toughness reduce the raw damage through CombatRules before protection is
        // applied.
        float damage = CombatRules.m_19272_(raw, victim.armour, victim.toughness);
        // Each protection point removes 4% of the damage, so protection 5 multiplies it by 0.8.
        damage *= (1.0F - victim.protection(projectile) * 0.04F);
        victim.health = Math.max(0.0F, victim.health - Math.max(0.0F, damage));
        if (victim.health <= 0.0F) {
            victim.position = AbstractBattleCombatant.Position.DEAD;
            victim.engagedBy = null;
            victim.target = null;
            battle.fallen.add(victim.id);
        }
    }

    /**
     * Prefers targetable frontline soldiers and falls back to any targetable soldier. Returns null
     * only when none are targetable.
     */
    private static AbstractBattleCombatant randomGroundTarget(List<AbstractBattleCombatant> enemies,
            Random random) {
        List<AbstractBattleCombatant> front = new java.util.ArrayList<>();
        List<AbstractBattleCombatant> any = new java.util.ArrayList<>();
        for (AbstractBattleCombatant enemy : enemies) {
            if (!enemy.canBeTargeted()) continue;
            any.add(enemy);
            if (enemy.inFrontline()) front.add(enemy);
        }
        List<AbstractBattleCombatant> from = front.isEmpty() ? any : front;
        return from.isEmpty() ? null : from.get(random.nextInt(from.size()));
    }

    /**
     * Treats any targetable vehicle that is not a tank as an aircraft.
     */
    private static boolean hasAircraft(List<AbstractBattleVehicle> vehicles) {
        for (AbstractBattleVehicle v : vehicles) {
            if (v.kind != AbstractBattleVehicle.Kind.TANK && v.targetable()) return true;
        }
        return false;
    }

    private static AbstractBattleVehicle randomAircraft(List<AbstractBattleVehicle> vehicles, Random random) {
        List<AbstractBattleVehicle> candidates = new java.util.ArrayList<>();
        for (AbstractBattleVehicle v : vehicles) {
            if (v.kind != AbstractBattleVehicle.Kind.TANK && v.targetable()) candidates.add(v);
        }
        return candidates.isEmpty() ? null : candidates.get(random.nextInt(candidates.size()));
    }

    /**
     * Picks among targetable tanks only.
     */
    private static AbstractBattleVehicle randomTank(List<AbstractBattleVehicle> vehicles, Random random) {
        List<AbstractBattleVehicle> candidates = new java.util.ArrayList<>();
        for (AbstractBattleVehicle v : vehicles) {
            if (v.kind == AbstractBattleVehicle.Kind.TANK && v.targetable()) candidates.add(v);
        }
        return candidates.isEmpty() ? null : candidates.get(random.nextInt(candidates.size()));
    }

    /**
     * Checks in priority order: first the engager, then the previous target if it can still be
     * reached, then a random reachable enemy. The engager is found across all armies and is
     * returned even behind an intact front.
     */
    private static AbstractBattleCombatant chooseTarget(Battle battle, AbstractBattleCombatant attacker,
            List<AbstractBattleCombatant> enemies, boolean enemyFrontBroken, boolean rangedAttack,
            Random random) {
        // Strike back first at whoever engaged this soldier in melee.
        if (attacker.engagedBy != null) {
            AbstractBattleCombatant retaliation = find(battle, attacker.engagedBy);
            if (retaliation != null && retaliation.canBeTargeted()) return retaliation;
        }
        if (attacker.target != null) {
            AbstractBattleCombatant old = find(battle, attacker.target);
            // The old target is kept only while it is targetable and either the enemy front is
            // broken or the target is still in the frontline.
            if (old != null && old.canBeTargeted() && (enemyFrontBroken || old.inFrontline())) return old;
        }
        List<AbstractBattleCombatant> candidates = new java.util.ArrayList<>();
        for (AbstractBattleCombatant enemy : enemies) {
            if (!enemy.canBeTargeted()) continue;
            if (!enemyFrontBroken && !enemy.inFrontline()) continue; // rear is protected until the front breaks
            candidates.add(enemy);
        }
        // With the front intact and no frontline enemy, null tells attackSide to try a tank
        // instead.
        if (candidates.isEmpty() && !enemyFrontBroken) return null;
        if (candidates.isEmpty()) {
            for (AbstractBattleCombatant enemy : enemies) if (enemy.canBeTargeted()) candidates.add(enemy);
        }
        if (candidates.isEmpty()) return null;
        AbstractBattleCombatant chosen = candidates.get(random.nextInt(candidates.size()));
        // Remembering the choice keeps later attacks on the same soldier while it stays reachable.
        attacker.target = chosen.id;
        return chosen;
    }

    /**
     * Applies one attack. A shielded victim loses shield durability instead of health. Melee hits
     * of either kind make the victim engage and target the attacker, which drives retaliation next
     * time.
     */
    private static void strike(Battle battle, AbstractBattleCombatant attacker,
            AbstractBattleCombatant victim, boolean rangedAttack) {
        float raw = rangedAttack ? attacker.rangedDamage : attacker.meleeDamage;
        if (rangedAttack) attacker.spendAmmunition();
        if (victim.shield) {
            // A melee shield breaker destroys the shield outright. Any other hit wears it by the
            // rounded damage, at least 1, so raw 4.6 costs 5 and raw 0.3 costs 1.
            if (!rangedAttack && attacker.shieldBreaker) victim.breakShield();
            else victim.damageShield(Math.max(1, Math.round(raw)));
            if (!rangedAttack) {
                victim.engagedBy = attacker.id;
                victim.target = attacker.id;
            }
            return;
        }
        // Uses the same armour, toughness and 4% per protection point reduction as damageSoldier,
        // with the ranged flag choosing the projectile protection.
        float damage = CombatRules.m_19272_(raw, victim.armour, victim.toughness);
        int protection = victim.protection(rangedAttack);
        damage *= (1.0F - protection * 0.04F);
        victim.health -= Math.max(0.0F, damage);
        if (!rangedAttack) {
            victim.engagedBy = attacker.id;
            victim.target = attacker.id;
        }
        // Health may go below zero before this point; it is clamped to zero and the soldier is
        // recorded in battle.fallen.
        if (victim.health <= 0.0F) {
            victim.health = 0.0F;
            victim.position = AbstractBattleCombatant.Position.DEAD;
            victim.engagedBy = null;
            victim.target = null;
            battle.fallen.add(victim.id);
        }
    }

    /**
     * Also true for an empty side, or one whose soldiers are all healing, withdrawing or otherwise
     * out of the frontline.
     */
    private static boolean noFrontline(List<AbstractBattleCombatant> side) {
        for (AbstractBattleCombatant soldier : side) if (soldier.inFrontline()) return false;
        return true;
    }

    /**
     * Counts soldiers that can be targeted, the measure used for morale, hostility checks and the
     * battle's alive totals.
     */
    public static int activeCount(List<AbstractBattleCombatant> side) {
        int count = 0;
        for (AbstractBattleCombatant soldier : side) if (soldier.canBeTargeted()) count++;
        return count;
    }

    /**
     * Counts soldiers that are alive, which may include soldiers activeCount leaves out.
     */
    public static int survivorCount(List<AbstractBattleCombatant> side) {
        int count = 0;
        for (AbstractBattleCombatant soldier : side) if (soldier.alive()) count++;
        return count;
    }

    /**
     * Searches linearly: attackers, then defenders, then independent armies. The first id match
     * wins, and a null id returns null.
     */
    private static AbstractBattleCombatant find(Battle battle, java.util.UUID id) {
        if (id == null) return null;
        for (AbstractBattleCombatant soldier : battle.abstractAttackers)
            if (id.equals(soldier.id)) return soldier;
        for (AbstractBattleCombatant soldier : battle.abstractDefenders)
            if (id.equals(soldier.id)) return soldier;
        for (AbstractBattleArmy army : battle.independentArmies.values()) {
            for (AbstractBattleCombatant soldier : army.soldiers)
                if (id.equals(soldier.id)) return soldier;
        }
        return null;
    }

    /**
     * Checks each unordered pair of armies once. Returns true while two hostile armies each still
     * have a targetable soldier or a fighting vehicle, so an attacker with soldiers facing a
     * defender with only a fighting tank still counts.
     */
    public static boolean hostilePairRemains(Battle battle) {
        List<ArmyView> armies = armyViews(battle);
        for (int i = 0; i < armies.size(); i++) {
            ArmyView a = armies.get(i);
            if (!hasActiveForce(a.soldiers, a.vehicles)) continue;
            for (int j = i + 1; j < armies.size(); j++) {
                ArmyView b = armies.get(j);
                if (hasActiveForce(b.soldiers, b.vehicles)
                        && hostile(battle, a.factionId, b.factionId)) return true;
            }
        }
        return false;
    }
}
