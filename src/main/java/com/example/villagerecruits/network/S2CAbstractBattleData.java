/*
 * A server-to-client snapshot of a battle. from builds it with the attacker first, then the
 * defender, then independent armies up to 16 in total. Each army is reduced to soldier counts by
 * position, summed health, and counts of live tanks, bombers and interceptors. encode writes a
 * format byte first. decode rejects a mismatched format byte and turns any RuntimeException into a
 * placeholder marked invalid, and it clamps every count it reads. handle passes only valid
 * snapshots to AbstractBattleScreen.openOrUpdate on the client thread.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.battles.AbstractBattleArmy;
import com.example.villagerecruits.battles.AbstractBattleCombatant;
import com.example.villagerecruits.battles.AbstractBattleVehicle;
import com.example.villagerecruits.battles.Battle;
import com.example.villagerecruits.client.battles.AbstractBattleScreen;
import com.example.villagerecruits.contracts.Contract;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.network.NetworkEvent;

/** Live status for an off-screen battle: per-army positions, health and vehicle counts. */
public final class S2CAbstractBattleData {
    /**
     * Written as the first byte; decode returns the invalid placeholder when it differs, so a
     * layout change needs a new value here.
     */
    private static final byte FORMAT = 3;
    public final UUID id;
    public final String kind;
    public final int x, y, z;
    public final long elapsedTicks, remainingTicks, stagingTicks;
    /**
     * valid is false only for the placeholder built by invalid().
     */
    public final List<Army> armies; public final boolean valid;

    /**
     * Position counts are per soldier; militia is counted separately and overlaps them. health and
     * maxHealth sum only living soldiers.
     */
    public record Side(int front, int ranged, int healing, int withdrawing, int routed, int dead, int militia,
                       float health, float maxHealth) {}
    public record Army(String faction, boolean lineBroken, Side soldiers, int tanks, int bombers, int interceptors) {}

    private S2CAbstractBattleData(UUID id, String kind, int x, int y, int z, long elapsed, long remaining,
                                  long staging, List<Army> armies, boolean valid) {
        this.id = id; this.kind = kind; this.x = x; this.y = y; this.z = z;
        this.elapsedTicks = elapsed; this.remainingTicks = remaining; this.stagingTicks = staging;
        // The armies list is stored as an immutable copy, so later changes to the caller's list do
        // not reach the packet.
        this.armies = List.copyOf(armies); this.valid = valid;
    }

    public static S2CAbstractBattleData from(Battle battle, ServerLevel level, long now) {
        List<Army> armies = new ArrayList<>();
        armies.add(army(Contract.factionDisplay(level, battle.attackerFactionId), battle.attackerFrontBroken,
                battle.abstractAttackers, battle.abstractAttackerVehicles));
        armies.add(army(Contract.factionDisplay(level, battle.defenderFactionId), battle.defenderFrontBroken,
                battle.abstractDefenders, battle.abstractDefenderVehicles));
        for (AbstractBattleArmy independent : battle.independentArmies.values()) {
            // The cap allows the attacker, the defender and at most 14 independent armies, taken
            // in the map's values() order.
            if (armies.size() >= 16) break;
            armies.add(army(Contract.factionDisplay(level, independent.factionId), independent.frontBroken,
                    independent.soldiers, independent.vehicles));
        }
        // Times are clamped at zero. Example: now 100, deadline 80 and combatBeginsAt 150 give
        // remainingTicks 0 and stagingTicks 50.
        return new S2CAbstractBattleData(battle.id, battle.kind.key(), battle.site.m_123341_(), battle.site.m_123342_(),
                battle.site.m_123343_(), Math.max(0, now - battle.startedAt), Math.max(0, battle.deadline - now),
                Math.max(0, battle.combatBeginsAt - now), armies, true);
    }

    private static Army army(String name, boolean broken, List<AbstractBattleCombatant> soldiers,
                             List<AbstractBattleVehicle> vehicles) {
        int tanks = 0, bombers = 0, interceptors = 0;
        // Only living vehicles are counted; a kind other than the three listed adds to no count.
        for (AbstractBattleVehicle vehicle : vehicles) if (vehicle.alive()) switch (vehicle.kind) {
            case TANK -> tanks++; case BOMBER -> bombers++; case INTERCEPTOR -> interceptors++;
        }
        return new Army(name, broken, side(soldiers), tanks, bombers, interceptors);
    }

    private static Side side(List<AbstractBattleCombatant> soldiers) {
        int front = 0, ranged = 0, healing = 0, withdrawing = 0, routed = 0, dead = 0, militia = 0;
        float health = 0, max = 0;
        for (AbstractBattleCombatant soldier : soldiers) {
            // Militia is counted whether the soldier is alive or not and whatever their position.
            if (soldier.recruit.isMilitia()) militia++;
            // Negative health is floored at 0 before summing, and maxHealth is added only for
            // living soldiers, so dead soldiers lower neither total.
            if (soldier.alive()) { health += Math.max(0, soldier.health); max += soldier.maxHealth; }
            switch (soldier.position) {
                case FRONTLINE -> front++; case RANGED -> ranged++; case HEALING -> healing++;
                case WITHDRAWING -> withdrawing++; case ROUTED -> routed++; case DEAD -> dead++;
            }
        }
        return new Side(front, ranged, healing, withdrawing, routed, dead, militia, health, max);
    }

    public void encode(FriendlyByteBuf b) {
        b.writeByte(FORMAT); b.m_130077_(id); b.m_130072_(kind, 32); b.writeInt(x); b.writeInt(y); b.writeInt(z);
        b.m_130103_(elapsedTicks); b.m_130103_(remainingTicks); b.m_130103_(stagingTicks);
        // Writes the count with the same cap of 16 that the loop uses and that decode enforces.
        b.m_130130_(Math.min(16, armies.size()));
        for (int i = 0; i < Math.min(16, armies.size()); i++) {
            Army a = armies.get(i); b.m_130072_(a.faction, 128); b.writeBoolean(a.lineBroken); writeSide(b, a.soldiers);
            b.m_130130_(a.tanks); b.m_130130_(a.bombers); b.m_130130_(a.interceptors);
        }
    }
    public static S2CAbstractBattleData decode(FriendlyByteBuf b) {
        // kind is read with the same 32 limit encode writes with, and faction names with 128.
        try { if (b.readByte() != FORMAT) return invalid(); UUID id = b.m_130259_(); String kind = b.m_130136_(32);
            int x = b.readInt(), y = b.readInt(), z = b.readInt();
            long elapsed = b.m_130258_(), remaining = b.m_130258_(), staging = b.m_130258_();
            // A negative count becomes 0 and a larger one becomes 16.
            int n = Math.max(0, Math.min(16, b.m_130242_())); List<Army> armies = new ArrayList<>();
            for (int i = 0; i < n; i++) armies.add(new Army(b.m_130136_(128), b.readBoolean(), readSide(b),
                    bound(b.m_130242_()), bound(b.m_130242_()), bound(b.m_130242_())));
            return new S2CAbstractBattleData(id, kind, x, y, z, elapsed, remaining, staging, armies, true);
        } catch (RuntimeException ignored) { return invalid(); }
    }
    /**
     * The field order must match readSide exactly.
     */
    private static void writeSide(FriendlyByteBuf b, Side s) {
        b.m_130130_(s.front); b.m_130130_(s.ranged); b.m_130130_(s.healing); b.m_130130_(s.withdrawing);
        b.m_130130_(s.routed); b.m_130130_(s.dead); b.m_130130_(s.militia); b.writeFloat(s.health); b.writeFloat(s.maxHealth);
    }
    private static Side readSide(FriendlyByteBuf b) {
        return new Side(bound(b.m_130242_()), bound(b.m_130242_()), bound(b.m_130242_()), bound(b.m_130242_()),
                bound(b.m_130242_()), bound(b.m_130242_()), bound(b.m_130242_()), Math.max(0, b.readFloat()),
                Math.max(0, b.readFloat()));
    }
    /**
     * Clamps decoded counts to 0..10000, for example 12000 becomes 10000 and -5 becomes 0.
     */
    private static int bound(int n) { return Math.max(0, Math.min(10000, n)); }
    /**
     * A zero UUID, empty kind, no armies and valid false; handle ignores it.
     */
    private static S2CAbstractBattleData invalid() { return new S2CAbstractBattleData(new UUID(0, 0), "", 0, 0, 0, 0, 0, 0, List.of(), false); }
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The packet is marked handled even when it is invalid and nothing opens.
        ctx.get().enqueueWork(() -> { if (valid) AbstractBattleScreen.openOrUpdate(this); });
        ctx.get().setPacketHandled(true);
    }
}
