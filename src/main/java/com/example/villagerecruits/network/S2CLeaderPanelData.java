/*
 * Carries one village's leader-panel snapshot from the server to the client. The public
 * constructor takes each component of a LeaderPanel.Data as a final field. encode writes those
 * fields in a fixed order, and decode reads them back in the same order into a second instance.
 * handle then passes that instance to LeaderPanelScreen.accept on the client. The stream opens
 * with a format tag, and each of the four lists goes out as a count followed by at most 256
 * entries. A tag mismatch, or any RuntimeException while reading, yields a placeholder whose valid
 * flag is false.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.client.leader.LeaderPanelScreen;
import com.example.villagerecruits.diplomacy.LeaderHireManager;
import com.example.villagerecruits.diplomacy.LeaderPanel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class S2CLeaderPanelData {

    /**
     * Written as the first value of every message. decode compares it before reading anything else
     * and returns the placeholder on any other value, so this number and the field layout below
     * belong together.
     */
    private static final int FORMAT = 5;
    /**
     * Cap on member entries, both sent and accepted. MAX_ROWS plays the same role for offers,
     * groups and war targets.
     */
    private static final int MAX_MEMBERS = 256;
    private static final int MAX_ROWS = 256;

    /**
     * True for instances built from panel data or from a fully read buffer. False only for the
     * placeholder made by the no-argument constructor.
     */
    public final boolean valid;
    public final BlockPos center;
    public final String villageName;
    public final String leaderName;
    public final boolean playerFaction;
    public final boolean factionLeader;
    public final boolean autoAttack;
    public final boolean autoExpand;
    public final boolean hireEnabled;
    public final boolean rebelEnabled;
    public final List<LeaderPanel.Member> members;
    public final List<LeaderHireManager.Offer> offers;
    public final List<LeaderPanel.Group> groups;
    public final List<LeaderPanel.WarTarget> warTargets;
    public final int hireMaxPerPurchase;
    public final String villageType;
    public final boolean specializationChoice;
    public final boolean portEligible;
    public final int armySendable;
    public final int armySize;
    public final String armyState;

    /**
     * The four lists are stored by reference, not copied, so encode iterates whatever they hold at
     * send time.
     */
    public S2CLeaderPanelData(LeaderPanel.Data d) {
        this.valid = true;
        this.center = d.center();
        this.villageName = d.villageName();
        this.leaderName = d.leaderName();
        this.playerFaction = d.playerFaction();
        this.factionLeader = d.factionLeader();
        this.autoAttack = d.autoAttack();
        this.autoExpand = d.autoExpand();
        this.hireEnabled = d.hireEnabled();
        this.rebelEnabled = d.rebelEnabled();
        this.members = d.members();
        this.offers = d.offers();
        this.groups = d.groups();
        this.warTargets = d.warTargets();
        this.hireMaxPerPurchase = d.hireMaxPerPurchase();
        this.villageType = d.villageType();
        this.specializationChoice = d.specializationChoice();
        this.portEligible = d.portEligible();
        this.armySendable = d.armySendable();
        this.armySize = d.armySize();
        this.armyState = d.armyState();
    }

    /**
     * Placeholder for a failed or foreign decode. valid is false and the lists are empty immutable
     * lists. hireMaxPerPurchase is 1, the same floor decode applies, and both army counts are
     * zero.
     */
    private S2CLeaderPanelData() {
        this.valid = false;
        this.center = BlockPos.f_121853_;
        this.villageName = "";
        this.leaderName = "";
        this.playerFaction = false;
        this.factionLeader = false;
        this.autoAttack = false;
        this.autoExpand = false;
        this.hireEnabled = false;
        this.rebelEnabled = false;
        this.members = List.of();
        this.offers = List.of();
        this.groups = List.of();
        this.warTargets = List.of();
        this.hireMaxPerPurchase = 1;
        this.villageType = "Default";
        this.specializationChoice = false;
        this.portEligible = false;
        this.armySendable = 0;
        this.armySize = 0;
        this.armyState = "No army";
    }

    /**
     * Order is tag, header fields, then members, offers, groups and war targets, then the trailing
     * scalars. decode reads exactly this sequence, so any field added, removed or moved here must
     * be mirrored there.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(FORMAT);
        buf.m_130064_(center);
        buf.m_130070_(villageName);
        buf.m_130070_(leaderName);
        buf.writeBoolean(playerFaction);
        buf.writeBoolean(factionLeader);
        buf.writeBoolean(autoAttack);
        buf.writeBoolean(autoExpand);
        buf.writeBoolean(hireEnabled);
        buf.writeBoolean(rebelEnabled);
        // The count written always equals the number of entries the loop emits. With 300 members,
        // mn is 256, and the loop breaks on the 257th element because n is already 256 when
        // tested, so the last 44 in iteration order are not sent.
        int mn = Math.min(members.size(), MAX_MEMBERS);
        buf.m_130130_(mn);
        int n = 0;
        for (LeaderPanel.Member m : members) {
            if (n++ >= MAX_MEMBERS) break;
            buf.m_130077_(m.id());
            buf.m_130070_(m.name());
            buf.writeBoolean(m.mayBreak());
            buf.writeBoolean(m.mayOpenChests());
        }
        // Offers, groups and war targets repeat the cap-then-break pattern with MAX_ROWS. The min
        // and the break must use the same limit, or decode would read a count that disagrees with
        // the entries.
        int on = Math.min(offers.size(), MAX_ROWS);
        buf.m_130130_(on);
        n = 0;
        for (LeaderHireManager.Offer o : offers) {
            if (n++ >= MAX_ROWS) break;
            buf.m_130070_(o.typeId());
            buf.m_130070_(o.label());
            buf.m_130130_(o.cost());
        }
        int gn = Math.min(groups.size(), MAX_ROWS);
        buf.m_130130_(gn);
        n = 0;
        for (LeaderPanel.Group g : groups) {
            if (n++ >= MAX_ROWS) break;
            buf.m_130070_(g.id());
            buf.m_130070_(g.name());
            buf.m_130130_(g.size());
        }
        int wn = Math.min(warTargets.size(), MAX_ROWS);
        buf.m_130130_(wn);
        n = 0;
        for (LeaderPanel.WarTarget w : warTargets) {
            if (n++ >= MAX_ROWS) break;
            buf.m_130070_(w.factionId());
            buf.m_130070_(w.name());
            buf.m_130130_(w.relation());
            buf.m_130130_(w.intel());
            buf.m_130130_(w.distance());
        }
        // Sent without clamping, unlike the army counts below. decode raises anything under 1 to
        // 1.
        buf.m_130130_(hireMaxPerPurchase);
        buf.m_130070_(villageType);
        buf.writeBoolean(specializationChoice);
        buf.writeBoolean(portEligible);
        // Negative army counts go out as 0, and decode clamps again, so -4 arrives as 0.
        buf.m_130130_(Math.max(0, armySendable));
        buf.m_130130_(Math.max(0, armySize));
        buf.m_130070_(armyState);
    }

    /**
     * Reads into locals and builds the valid instance only after every read has succeeded. A
     * truncated or malformed buffer that throws therefore gives the placeholder instead of a
     * half-filled message.
     */
    public static S2CLeaderPanelData decode(FriendlyByteBuf buf) {
        try {
            int format = buf.m_130242_();
            if (format != FORMAT) return new S2CLeaderPanelData();
            BlockPos center = buf.m_130135_();
            String village = buf.m_130277_();
            String leader = buf.m_130277_();
            boolean pf = buf.readBoolean();
            boolean fl = buf.readBoolean();
            boolean atk = buf.readBoolean();
            boolean exp = buf.readBoolean();
            boolean hire = buf.readBoolean();
            boolean rebel = buf.readBoolean();
            // count turns the received length into a loop bound that also sizes the ArrayList. A
            // negative raw value reads no entries, and a value above the cap reads only the cap.
            int mn = count(buf.m_130242_(), MAX_MEMBERS);
            ArrayList<LeaderPanel.Member> members = new ArrayList<>(mn);
            for (int i = 0; i < mn; i++) {
                UUID id = buf.m_130259_();
                String name = buf.m_130277_();
                // Java evaluates arguments left to right, so the first readBoolean gets the value
                // encode wrote from mayBreak and the second the one from mayOpenChests.
                members.add(new LeaderPanel.Member(id, name, buf.readBoolean(), buf.readBoolean()));
            }
            int on = count(buf.m_130242_(), MAX_ROWS);
            var offers = new ArrayList<LeaderHireManager.Offer>(on);
            for (int i = 0; i < on; i++) {
                String typeId = buf.m_130277_();
                String label = buf.m_130277_();
                offers.add(new LeaderHireManager.Offer(typeId, label, buf.m_130242_()));
            }
            int gn = count(buf.m_130242_(), MAX_ROWS);
            var groups = new ArrayList<LeaderPanel.Group>(gn);
            for (int i = 0; i < gn; i++) {
                String id = buf.m_130277_();
                String name = buf.m_130277_();
                groups.add(new LeaderPanel.Group(id, name, buf.m_130242_()));
            }
            int wn = count(buf.m_130242_(), MAX_ROWS);
            var targets = new ArrayList<LeaderPanel.WarTarget>(wn);
            for (int i = 0; i < wn; i++) {
                String fid = buf.m_130277_();
                String fname = buf.m_130277_();
                // These three reads also run left to right, taking relation, intel and distance in
                // the order encode wrote them.
                targets.add(new LeaderPanel.WarTarget(fid, fname,
                        buf.m_130242_(), buf.m_130242_(), buf.m_130242_()));
            }
            int maxBuy = Math.max(1, buf.m_130242_());
            String villageType = buf.m_130277_();
            boolean specializationChoice = buf.readBoolean();
            boolean portEligible = buf.readBoolean();
            int armySendable = Math.max(0, buf.m_130242_());
            int armySize = Math.max(0, buf.m_130242_());
            String armyState = buf.m_130277_();
            return new S2CLeaderPanelData(center, village, leader, pf, fl, atk, exp,
                    hire, rebel, members, offers,
                    groups, targets, maxBuy, villageType,
                    specializationChoice, portEligible, armySendable, armySize, armyState);
        } catch (RuntimeException e) {
            // Only RuntimeException is caught. Read failures are reported through valid being
            // false, not thrown further.
            return new S2CLeaderPanelData();
        }
    }

    /** Full-value constructor used by decode. */
    private S2CLeaderPanelData(BlockPos center, String villageName, String leaderName,
                               boolean playerFaction, boolean factionLeader,
                               boolean autoAttack, boolean autoExpand,
                               boolean hireEnabled, boolean rebelEnabled,
                               List<LeaderPanel.Member> members,
                               List<LeaderHireManager.Offer> offers,
                               List<LeaderPanel.Group> groups,
                               List<LeaderPanel.WarTarget> warTargets,
                               int hireMaxPerPurchase,
                               String villageType,
                               boolean specializationChoice,
                               boolean portEligible,
                               int armySendable,
                               int armySize,
                               String armyState) {
        this.valid = true;
        this.center = center;
        this.villageName = villageName;
        this.leaderName = leaderName;
        this.playerFaction = playerFaction;
        this.factionLeader = factionLeader;
        this.autoAttack = autoAttack;
        this.autoExpand = autoExpand;
        this.hireEnabled = hireEnabled;
        this.rebelEnabled = rebelEnabled;
        this.members = members;
        this.offers = offers;
        this.groups = groups;
        this.warTargets = warTargets;
        this.hireMaxPerPurchase = hireMaxPerPurchase;
        this.villageType = villageType;
        this.specializationChoice = specializationChoice;
        this.portEligible = portEligible;
        this.armySendable = armySendable;
        this.armySize = armySize;
        this.armyState = armyState;
    }

    /**
     * Clamps a received count to 0..max: -1 gives 0, 10 gives 10, and 1000 with max 256 gives 256.
     */
    private static int count(int raw, int max) {
        return raw < 0 ? 0 : Math.min(raw, max);
    }

    /**
     * The packet is marked handled at once, and the work runs later on the receiving main thread.
     * The inner lambda, and with it LeaderPanelScreen, is reached only on the client. Placeholders
     * are forwarded too, and the screen can tell them apart by valid.
     */
    public static void handle(S2CLeaderPanelData msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> LeaderPanelScreen.accept(msg)));
        ctx.setPacketHandled(true);
    }
}
