/*
 * Handles a leader-panel button press on the server, after decoding it in the same field order
 * that encode writes. handle re-derives the player's own center and builds a fresh
 * LeaderPanel.Data from it. Each action then checks its own gate in that Data before calling a
 * manager. Most state-changing branches finish by calling resend, which rebuilds the Data and
 * pushes it back to the same player as S2CLeaderPanelData.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.diplomacy.LeaderHireManager;
import com.example.villagerecruits.diplomacy.LeaderInteractionManager;
import com.example.villagerecruits.diplomacy.LeaderPanel;
import com.example.villagerecruits.economy.VillageSpecialization;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.FieldArmyManager;
import com.example.villagerecruits.rebellion.PlayerRebellionManager;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * An action button pressed on the leader panel. ALL power is re-validated
 * server-side: the “own” dominion is recomputed here (never taken from the
 * packet), membership is checked, and the matching gate is consulted again, so a
 * forged packet cannot grant power the player lacks.
 */
public class C2SLeaderPanelAction {

    /**
     * Action codes travel as plain ints, and handle switches on them; any code not listed here
     * falls to the default branch and does nothing.
     */
    public static final int ACTION_AUTO_ATTACK = 0;     // value: on/off (leader)
    public static final int ACTION_AUTO_EXPAND = 1;     // value: on/off (leader)
    public static final int ACTION_BREAK_PERM = 2;      // arg: faction id, value: allow
    public static final int ACTION_CHEST_PERM = 3;      // arg: faction id, value: allow
    public static final int ACTION_FOOD = 4;            // give sustenance
    public static final int ACTION_WARLIST = 5;         // arg: target faction id
    public static final int ACTION_HIRE = 6;            // arg: offer type id, arg2 category
    public static final int ACTION_REBEL = 7;           // request rebellion
    public static final int ACTION_SPECIALIZATION = 8;  // arg: specialization choice
    public static final int ACTION_PREPARE_ARMY = 9;    // count: number of NPC groups
    public static final int ACTION_RECALL_ARMY = 10;

    /**
     * Sent by the client but used only as a hint: handle replaces it with the center returned by
     * LeaderPanel.ownCenterNear before any branch runs.
     */
    private final BlockPos center;
    private final int action;
    private final String arg;
    private final boolean value;
    /** Second string argument (hire offer category). Defaults to “” for one-arg actions. */
    private final String arg2;
    /** Count for the hire and prepare-army actions; at least 1. */
    private final int count;

    /**
     * One-argument form for actions that need no category or count: arg2 becomes "" and count
     * becomes 1.
     */
    public C2SLeaderPanelAction(BlockPos center, int action, String arg, boolean value) {
        this(center, action, arg, value, "", 1);
    }

    public C2SLeaderPanelAction(BlockPos center, int action, String arg, boolean value,
                                String arg2, int count) {
        // Null strings and a null center are swapped for defaults here, so encode never has to
        // handle null.
        this.center = center == null ? BlockPos.f_121853_ : center;
        this.action = action;
        this.arg = arg == null ? "" : arg;
        this.value = value;
        this.arg2 = arg2 == null ? "" : arg2;
        // Clamped so a zero or negative count (say 0 or -5) becomes 1, both when the client builds
        // the packet and again when the server decodes it.
        this.count = Math.max(1, count);
    }

    /**
     * The write order must match the read order in decode: center, action, arg, value, arg2,
     * count.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(center);
        buf.m_130130_(action);
        buf.m_130070_(arg);
        buf.writeBoolean(value);
        buf.m_130070_(arg2);
        buf.m_130130_(count);
    }

    public static C2SLeaderPanelAction decode(FriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so the buffer is read in the same
        // order encode wrote it.
        return new C2SLeaderPanelAction(buf.m_130135_(), buf.m_130242_(),
                buf.m_130277_(), buf.readBoolean(), buf.m_130277_(), buf.m_130242_());
    }

    public static void handle(C2SLeaderPanelAction msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sp = ctx.getSender();
            // Drops packets that have no sender or whose sender is not in a ServerLevel, and does
            // nothing at all while leader interaction is turned off in the config.
            if (sp == null || !(sp.m_9236_() instanceof ServerLevel)) return;
            if (!VRConfig.COMMON.LEADER_INTERACTION_ENABLED.get()) return;

            // Every branch below uses this recomputed center and never msg.center; a null result
            // means the player has no usable center and the packet is ignored.
            BlockPos center = LeaderPanel.ownCenterNear(sp, msg.center);
            if (center == null) return;
            // This Data is the single source for all the gates below, such as factionLeader,
            // warTargets, offers and the enabled flags.
            LeaderPanel.Data data = LeaderPanel.build(sp, center, "");
            if (data == null) return;

            // A return inside any branch ends only the queued lambda; the packet has already been
            // marked handled.
            switch (msg.action) {
                case ACTION_AUTO_ATTACK -> {
                    if (!data.factionLeader()) return;
                    LeaderInteractionManager.setAutoAttack(sp, center, msg.value);
                    resend(sp, center);
                }
                case ACTION_AUTO_EXPAND -> {
                    if (!data.factionLeader()) return;
                    LeaderInteractionManager.setAutoExpand(sp, center, msg.value);
                    resend(sp, center);
                }
                case ACTION_BREAK_PERM -> {
                    if (!data.factionLeader()) return;
                    LeaderInteractionManager.setBreakPermission(sp, center, msg.arg, msg.value);
                    resend(sp, center);
                }
                case ACTION_CHEST_PERM -> {
                    if (!data.factionLeader()) return;
                    LeaderInteractionManager.setChestPermission(sp, center, msg.arg, msg.value);
                    resend(sp, center);
                }
                // Food has no gate beyond a panel having been built, and it does not resend the
                // panel.
                case ACTION_FOOD -> LeaderInteractionManager.giveFood(sp);
                case ACTION_WARLIST -> {
                    // War requests are refused for player factions, and the target id must appear
                    // in the server-built warTargets list, so an id the panel never offered is
                    // dropped.
                    if (data.playerFaction()) return;
                    boolean listed = data.warTargets().stream().anyMatch(w -> w.factionId().equals(msg.arg));
                    if (!listed) return;
                    LeaderInteractionManager.requestWar(sp, msg.arg);
                }
                case ACTION_HIRE -> {
                    // Only the offer type id is checked against the server's offers; arg2 and
                    // count are passed through unchanged, and count is at least 1 because of the
                    // constructor.
                    if (!data.hireEnabled()) return;
                    boolean offered = data.offers().stream().anyMatch(o -> o.typeId().equals(msg.arg));
                    if (!offered) return;
                    LeaderHireManager.hire(sp, center, msg.arg, msg.arg2, msg.count);
                    resend(sp, center);
                }
                case ACTION_REBEL -> {
                    // Rebellion is allowed only outside player factions and only when the Data
                    // says it is enabled; there is no resend afterwards.
                    if (data.playerFaction() || !data.rebelEnabled()) return;
                    PlayerRebellionManager.requestRebellion(sp);
                }
                case ACTION_SPECIALIZATION -> {
                    if (!data.factionLeader() || !data.specializationChoice()) return;
                    VillageFaction faction = VillageFactionManager.getFactionForPlayer(sp);
                    // The faction is handed over exactly as looked up, and the panel is resent
                    // only when choose returns true.
                    if (VillageSpecialization.choose(sp.m_284548_(), faction, center,
                            VillageSpecialization.Type.parse(msg.arg))) {
                        resend(sp, center);
                    }
                }
                case ACTION_PREPARE_ARMY -> {
                    if (!data.factionLeader()) return;
                    VillageFaction faction = VillageFactionManager.getFactionForPlayer(sp);
                    FieldArmyManager.Result result =
                            FieldArmyManager.prepare(sp.m_284548_(), faction, center, msg.count);
                    // The result message is always shown and the panel always resent, whether or
                    // not preparing the army succeeded.
                    sp.m_213846_(Component.m_237113_("[Army] " + result.message()));
                    resend(sp, center);
                }
                case ACTION_RECALL_ARMY -> {
                    if (!data.factionLeader()) return;
                    VillageFaction faction = VillageFactionManager.getFactionForPlayer(sp);
                    // Recall needs the faction's id, so a player with no faction gets no reply.
                    if (faction == null) return;
                    FieldArmyManager.Result result =
                            FieldArmyManager.recall(sp.m_284548_(), faction.id, center);
                    sp.m_213846_(Component.m_237113_("[Army] " + result.message()));
                    resend(sp, center);
                }
                default -> { /* unknown action */ }
            }
        });
        // This runs at once, before the queued work has run on the server thread.
        ctx.setPacketHandled(true);
    }

    /** Re-evaluate and re-sync so the panel reflects the action just taken. */
    private static void resend(ServerPlayer sp, BlockPos center) {
        // The panel is built a second time after the change, so the client sees the new state; if
        // it now builds to null, nothing is sent.
        LeaderPanel.Data fresh = LeaderPanel.build(sp, center, "");
        if (fresh == null) return;
        VRNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), new S2CLeaderPanelData(fresh));
    }
}
