/*
 * Carries a Reve panel button press to the server as an action code, an optional group UUID and an
 * int value. handle queues apply, which first requires ReveManager.elitesComplete for the sender
 * and then maps each code to one ReveManager call. Toggling enabled also re-sends the wiki data to
 * the player.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.reve.ReveManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The Reve panel's button presses, dispatched to {@link ReveManager}.
 */
public final class C2SReveAction {

    /**
     * Wire codes switched on in apply; codes 0 and 1 open storage pages 0 and 1, and any unknown
     * code is ignored.
     */
    public static final int OPEN_STORAGE_1 = 0;
    public static final int OPEN_STORAGE_2 = 1;
    public static final int BUY_HEROBRINE = 2;
    public static final int PROTECT_OWNER = 3;
    public static final int ASSIGN_GROUP = 4;
    public static final int CYCLE_SUMMON = 5;
    public static final int SUMMON = 6;
    public static final int CAPTURE_EQUIPMENT = 7;
    public static final int CAPTURE_FOOD = 8;
    public static final int TOGGLE_ENABLED = 9;
    public static final int BREAD_TARGET_DELTA = 10;
    public static final int STORAGE_BACK = 11;
    public static final int LEVEL_UP_HEROBRINE = 12;

    /**
     * Only CYCLE_SUMMON and BREAD_TARGET_DELTA read value, and only ASSIGN_GROUP reads group.
     */
    private final int action;
    private final int value;
    private final UUID group;

    /**
     * The argument order is action, group, value, which differs from the field order above; encode
     * writes action, then the group flag and group, then value.
     */
    public C2SReveAction(int action, UUID group, int value) {
        this.action = action;
        this.group = group;
        this.value = value;
    }

    /** Convenience for the buttons that need no extra data. */
    public static C2SReveAction global(int action) { return new C2SReveAction(action, null, 0); }

    /**
     * The boolean flag lets a null group travel: the UUID is written only when the flag is true.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(action);
        buf.writeBoolean(group != null);
        if (group != null) buf.m_130077_(group);
        buf.m_130130_(value);
    }

    public static C2SReveAction decode(FriendlyByteBuf buf) {
        // Reads go into locals so the order stays fixed: the group read depends on the flag, and
        // value comes last.
        int action = buf.m_130242_();
        UUID group = buf.readBoolean() ? buf.m_130259_() : null;
        return new C2SReveAction(action, group, buf.m_130242_());
    }

    public static void handle(C2SReveAction msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        // The sender is fetched inside the queued work and may be null; apply handles that case.
        ctx.enqueueWork(() -> apply(ctx.getSender(), msg));
        ctx.setPacketHandled(true);
    }

    /** Action dispatcher; only players who completed the elites may act. */
    private static void apply(ServerPlayer player, C2SReveAction msg) {
        // A missing sender, or a player whose elites are not complete, is dropped before any
        // action runs.
        if (player == null || !ReveManager.elitesComplete(player.m_20148_())) return;
        switch (msg.action) {
            case OPEN_STORAGE_1 -> ReveManager.openStorage(player, 0);
            case OPEN_STORAGE_2 -> ReveManager.openStorage(player, 1);
            case BUY_HEROBRINE -> ReveManager.buyHerobrine(player);
            case LEVEL_UP_HEROBRINE -> ReveManager.buyHerobrineLevel(player);
            case PROTECT_OWNER -> ReveManager.setProtectOwner(player, true);
            // The group is passed as sent and may be null when the client used global().
            case ASSIGN_GROUP -> ReveManager.assignGroup(player, msg.group);
            // The value is passed through as is, so its meaning, such as a step direction, is left
            // to ReveManager.
            case CYCLE_SUMMON -> ReveManager.cycleSummonType(player, msg.value);
            case SUMMON -> ReveManager.summonSoldier(player);
            case CAPTURE_EQUIPMENT -> ReveManager.captureEquipment(player);
            case CAPTURE_FOOD -> ReveManager.captureFood(player);
            case TOGGLE_ENABLED -> {
                ReveManager.toggleEnabled(player);
                // Refresh the wiki so it shows the new state.
                S2CWikiData.send(player, false);
            }
            case BREAD_TARGET_DELTA -> ReveManager.changeBreadTarget(player, msg.value);
            case STORAGE_BACK -> ReveManager.backFromStorage(player);
            // Unknown codes do nothing.
            default -> {}
        }
    }
}
