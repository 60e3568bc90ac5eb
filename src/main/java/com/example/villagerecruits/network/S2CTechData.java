/*
 * Sends the tech tree as the viewer's faction sees it, along with the research jobs running in
 * slots, the slot count and hint, the spendable stock, and whether the starter choice is
 * available. The fields go through encode in one fixed order and come back through decode in that
 * same order. handle copies them all into VRClientCache, sets hasTech, and then refreshes the
 * research screen on the client.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.client.tech.ResearchScreen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: the tech tree as the viewer's faction sees it, its running research and its stock. */
public class S2CTechData {

    /** One offered technology: level reached, switches, whether it can be bought and the next level's price. */
    public record Row(String key, int level, boolean disabledByOwner, boolean disabledByAdmin,
                      boolean prerequisitesMet, boolean affordable,
                      int wood, int stone, int sand, int wool, int ingots, int research,
                      boolean starter) {}

    /** Research running in a slot. */
    public record Job(int slot, String key, int progress, int required, long ticksRemaining) {}

    private final boolean treeEnabled;
    private final List<Row> rows;
    private final List<Job> jobs;
    private final int slots;
    private final String slotHint;
    /** Spendable stock per material family name, plus "iron_ingot". */
    private final Map<String, Integer> stock;
    private final boolean starterAvailable;

    public S2CTechData(boolean treeEnabled, List<Row> rows, List<Job> jobs, int slots, String slotHint,
                       Map<String, Integer> stock, boolean starterAvailable) {
        this.treeEnabled = treeEnabled;
        this.rows = rows;
        this.jobs = jobs;
        this.slots = slots;
        // A null hint is stored as an empty string, so encode can always write it.
        this.slotHint = slotHint == null ? "" : slotHint;
        this.stock = stock;
        this.starterAvailable = starterAvailable;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(treeEnabled);
        // The lists are written without a cap. decode bounds each count by the bytes left in the
        // buffer instead.
        buf.m_130130_(rows.size());
        for (Row r : rows) {
            buf.m_130070_(r.key());
            buf.m_130130_(r.level());
            buf.writeBoolean(r.disabledByOwner());
            buf.writeBoolean(r.disabledByAdmin());
            buf.writeBoolean(r.prerequisitesMet());
            buf.writeBoolean(r.affordable());
            buf.m_130130_(r.wood());
            buf.m_130130_(r.stone());
            buf.m_130130_(r.sand());
            buf.m_130130_(r.wool());
            buf.m_130130_(r.ingots());
            buf.m_130130_(r.research());
            buf.writeBoolean(r.starter());
        }
        buf.m_130130_(jobs.size());
        for (Job j : jobs) {
            buf.m_130130_(j.slot());
            buf.m_130070_(j.key());
            buf.m_130130_(j.progress());
            buf.m_130130_(j.required());
            // ticksRemaining is a long and is written with the long writer, and decode reads it
            // back with the matching long reader.
            buf.m_130103_(j.ticksRemaining());
        }
        buf.m_130130_(slots);
        buf.m_130070_(slotHint);
        // Stock entries go out in the map's iteration order, and decode rebuilds them in a
        // LinkedHashMap so the client keeps that order.
        buf.m_130130_(stock.size());
        for (Map.Entry<String, Integer> e : stock.entrySet()) {
            buf.m_130070_(e.getKey());
            buf.writeInt(e.getValue());
        }
        buf.writeBoolean(starterAvailable);
    }

    public static S2CTechData decode(FriendlyByteBuf buf) {
        boolean treeEnabled = buf.readBoolean();
        // A negative count becomes 0, and the count can't exceed the bytes left because every row
        // takes at least one byte. For example, a count of 1,000,000 with 200 bytes left sizes the
        // list at 200.
        int rn = Math.min(Math.max(0, buf.m_130242_()), buf.readableBytes());
        List<Row> rows = new ArrayList<>(rn);
        for (int i = 0; i < rn; i++) {
            // Arguments are evaluated left to right, which matches encode's order from key through
            // starter.
            rows.add(new Row(buf.m_130277_(), buf.m_130242_(), buf.readBoolean(), buf.readBoolean(),
                    buf.readBoolean(), buf.readBoolean(), buf.m_130242_(), buf.m_130242_(),
                    buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.readBoolean()));
        }
        int jn = Math.min(Math.max(0, buf.m_130242_()), buf.readableBytes());
        List<Job> jobs = new ArrayList<>(jn);
        for (int i = 0; i < jn; i++) {
            jobs.add(new Job(buf.m_130242_(), buf.m_130277_(), buf.m_130242_(), buf.m_130242_(), buf.m_130258_()));
        }
        // slots and slotHint sit between the jobs and the stock, exactly as encode wrote them.
        int slots = buf.m_130242_();
        String slotHint = buf.m_130277_();
        int sn = Math.min(Math.max(0, buf.m_130242_()), buf.readableBytes());
        Map<String, Integer> stock = new LinkedHashMap<>();
        for (int i = 0; i < sn; i++) stock.put(buf.m_130277_(), buf.readInt());
        // starterAvailable is the last field on the wire, so it is read after the stock loop has
        // finished.
        return new S2CTechData(treeEnabled, rows, jobs, slots, slotHint, stock, buf.readBoolean());
    }

    public static void handle(S2CTechData msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            VRClientCache.techTreeEnabled = msg.treeEnabled;
            VRClientCache.techRows = msg.rows;
            VRClientCache.techJobs = msg.jobs;
            VRClientCache.techSlots = msg.slots;
            VRClientCache.techSlotHint = msg.slotHint;
            VRClientCache.techStock = msg.stock;
            VRClientCache.techStarterAvailable = msg.starterAvailable;
            // hasTech is set after every tech field, and the screen refresh comes after it.
            VRClientCache.hasTech = true;
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> ResearchScreen::refresh);
        });
        ctx.setPacketHandled(true);
    }
}
