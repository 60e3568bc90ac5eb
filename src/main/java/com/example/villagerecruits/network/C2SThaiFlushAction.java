/*
 * A client-to-server packet that carries an action code, an optional group UUID and an int value,
 * and uses them to change a player's per-group auto-buy settings or open the related screens.
 * handle queues apply on the server thread. apply returns early unless there is a sender and
 * ThaiFlushManager.leadersComplete passes for them. TOGGLE_ENABLED is handled first. Every other
 * action needs the player's state to be enabled. Storage, bread-target and back actions go
 * straight to ThaiFlushManager, and TOGGLE_FEED flips a player-wide flag. The remaining actions
 * need a group the sender owns; they edit that group's GroupSettings, then call data.m_77762_()
 * and reopen the panel.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.economy.merchant.RecruitBuyPricing;
import com.example.villagerecruits.events.ExtraClassesCompat;
import com.example.villagerecruits.thaiflush.ThaiFlushData;
import com.example.villagerecruits.thaiflush.ThaiFlushManager;
import com.talhanation.recruits.RecruitEvents;
import com.talhanation.recruits.world.RecruitsGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class C2SThaiFlushAction {
    /**
     * Action codes sent in the action field; codes without a branch or case (6, 7, 8 and anything
     * else) pass the checks but end at the switch default without changing anything.
     */
    public static final int OPEN_STORAGE = 0, OPEN_STORAGE_2 = 10, TOGGLE_FEED = 1, TOGGLE_AUTO = 2, BUY_AT_DELTA = 3, STOP_AT_DELTA = 4, CYCLE_TYPE = 5;
    public static final int TOGGLE_ENABLED = 9, BREAD_TARGET_DELTA = 11, STORAGE_BACK = 12;
    private final int action;
    private final UUID groupId;
    private final int value;

    public C2SThaiFlushAction(int action, UUID groupId, int value) {
        this.action = action;
        this.groupId = groupId;
        this.value = value;
    }

    /**
     * Builds a message with no group and value 0; any group-bound action sent this way stops in
     * apply, because ownedGroup returns null for a null id.
     */
    public static C2SThaiFlushAction global(int action) { return new C2SThaiFlushAction(action, null, 0); }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(action);
        // A presence flag precedes the UUID so a null group survives the round trip; decode reads
        // the same fields in the same order.
        buf.writeBoolean(groupId != null);
        if (groupId != null) buf.m_130077_(groupId);
        buf.m_130130_(value);
    }

    public static C2SThaiFlushAction decode(FriendlyByteBuf buf) {
        int action = buf.m_130242_();
        UUID group = buf.readBoolean() ? buf.m_130259_() : null;
        return new C2SThaiFlushAction(action, group, buf.m_130242_());
    }

    public static void handle(C2SThaiFlushAction msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        // apply runs later on the queued work, so the sender is fetched there and checked for null
        // inside apply.
        ctx.enqueueWork(() -> apply(ctx.getSender(), msg));
        ctx.setPacketHandled(true);
    }

    private static void apply(ServerPlayer player, C2SThaiFlushAction msg) {
        if (player == null) return;
        if (!ThaiFlushManager.leadersComplete(player.m_20148_())) return;
        // Checked before the enabled test so that a player whose feature is off can still switch
        // it back on.
        if (msg.action == TOGGLE_ENABLED) {
            ThaiFlushManager.toggleEnabled(player);
            S2CWikiData.send(player, false);
            return;
        }
        ThaiFlushData data = ThaiFlushData.get(player.m_284548_());
        ThaiFlushData.PlayerState state = data.state(player.m_20148_());
        if (!state.enabled) return;
        if (msg.action == OPEN_STORAGE || msg.action == OPEN_STORAGE_2) {
            // OPEN_STORAGE_2 opens storage index 1 and OPEN_STORAGE opens index 0.
            ThaiFlushManager.openStorage(player, msg.action == OPEN_STORAGE_2 ? 1 : 0);
            return;
        }
        if (msg.action == BREAD_TARGET_DELTA) {
            // The raw value is passed on here, unlike the group deltas below, which use only its
            // sign.
            ThaiFlushManager.changeBreadTarget(player, msg.value);
            return;
        }
        if (msg.action == STORAGE_BACK) {
            ThaiFlushManager.backFromStorage(player);
            return;
        }
        if (msg.action == TOGGLE_FEED) {
            state.feedTroops = !state.feedTroops;
            data.m_77762_();
            ThaiFlushManager.openPanel(player);
            return;
        }
        // The group is looked up among the sender's own groups, so a UUID the sender does not own
        // edits nothing.
        RecruitsGroup group = ownedGroup(player, msg.groupId);
        if (group == null) return;
        ThaiFlushData.GroupSettings s = state.settings(group.getUUID());
        switch (msg.action) {
            case TOGGLE_AUTO -> s.autoBuy = !s.autoBuy;
            case BUY_AT_DELTA -> {
                // Each delta moves by exactly one step whatever the value's size, and value 0
                // counts as +1. Example: buyAt 199 with value 50 gives 200; if stopAt was 150, it
                // is raised to 200 so stopAt never falls below buyAt.
                s.buyAt = clamp(s.buyAt + signed(msg.value), 0, 200);
                if (s.stopAt < s.buyAt) s.stopAt = s.buyAt;
            }
            // The lower bound is buyAt, which keeps stopAt >= buyAt; the upper bound is 200.
            case STOP_AT_DELTA -> s.stopAt = clamp(s.stopAt + signed(msg.value), s.buyAt, 200);
            case CYCLE_TYPE -> s.troopType = nextType(s.troopType, signed(msg.value));
            // Unknown codes return here without calling m_77762_ or reopening the panel.
            default -> { return; }
        }
        data.m_77762_();
        ThaiFlushManager.openPanel(player);
    }

    private static RecruitsGroup ownedGroup(ServerPlayer player, UUID id) {
        if (id == null) return null;
        for (RecruitsGroup group : RecruitEvents.recruitsGroupsManager.getPlayerGroups(player))
            if (id.equals(group.getUUID())) return group;
        return null;
    }

    /**
     * The list follows the iteration order of RecruitBuyPricing.LABELS' keys, leaving out captain
     * and siege_engineer when their companion mods are absent.
     */
    private static List<String> types() {
        List<String> out = new ArrayList<>();
        for (String type : RecruitBuyPricing.LABELS.keySet()) {
            if ("captain".equals(type) && !ExtraClassesCompat.CAPTAIN_MOD_PRESENT) continue;
            if ("siege_engineer".equals(type) && !ExtraClassesCompat.SIEGE_MOD_PRESENT) continue;
            out.add(type);
        }
        return out;
    }

    private static String nextType(String current, int delta) {
        List<String> types = types();
        if (types.isEmpty()) return "recruit";
        // A current type not in the list has indexOf -1 and is treated as index 0. Example: with
        // types [a, b, c], current c and delta +1 gives floorMod(3, 3) = 0, so a; current a and
        // delta -1 gives floorMod(-1, 3) = 2, so c.
        int index = Math.max(0, types.indexOf(current));
        return types.get(Math.floorMod(index + delta, types.size()));
    }

    /**
     * Reduces a client value to a one-step direction; zero and positive both become +1.
     */
    private static int signed(int n) { return n < 0 ? -1 : 1; }
    private static int clamp(int n, int lo, int hi) { return Math.max(lo, Math.min(hi, n)); }
}
