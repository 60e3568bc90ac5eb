/*
 * Collects on the server, and delivers to the client, what the faction editor uses: the registered
 * special faction types with weight and availability, draft JSON texts by id, verified structure
 * entries that have NBT, and the configured special-faction chance. build gathers these values.
 * encode and decode move them field by field in the same order. handle stores them in
 * VRClientCache and opens the editor home screen when the open flag is set.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.client.faction.FactionEditorClient;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.special.SpecialFactionRegistry;
import com.example.villagerecruits.special.SpecialFactionType;
import com.example.villagerecruits.special.datapack.InGameFactionPack;
import com.example.villagerecruits.structures.ingame.InGameStructurePack;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client data for the in-game faction / special-pack editor. */
public class S2CFactionEditorData {
    private static final int MAX_JSON = 65536;
    private static final int MAX_BUILDINGS = 4096;

    public record Archetype(String id, int weight, boolean available) {}
    /** {@code key} is the namespace-qualified key. */
    public record Building(String key, String id, String type, String subtype, List<String> categories) {}

    private final List<Archetype> archetypes;
    /** draft id -> raw JSON text. */
    private final Map<String, String> drafts;
    private final List<Building> buildings;
    private final double specialChance;
    private final boolean open;

    public S2CFactionEditorData(List<Archetype> archetypes, Map<String, String> drafts,
                                List<Building> buildings, double specialChance, boolean open) {
        this.archetypes = archetypes;
        this.drafts = drafts;
        this.buildings = buildings;
        this.specialChance = specialChance;
        this.open = open;
    }

    /**
     * Only entries that have NBT and are verified become buildings. A null subtype becomes an
     * empty string so encode always has text to write, and categories are copied into an immutable
     * list.
     */
    public static S2CFactionEditorData build(MinecraftServer server, boolean open) {
        List<Archetype> types = new ArrayList<>();
        for (SpecialFactionType t : SpecialFactionRegistry.all()) {
            types.add(new Archetype(t.id(), t.weight(), t.isAvailable()));
        }
        List<Building> buildings = new ArrayList<>();
        for (InGameStructurePack.Entry e : InGameStructurePack.list(server).values()) {
            if (e.hasNbt() && e.verified()) {
                buildings.add(new Building(InGameStructurePack.fullKey(e.id()), e.id(), e.type(),
                        e.subtype() == null ? "" : e.subtype(), List.copyOf(e.categories())));
            }
        }
        return new S2CFactionEditorData(types, InGameFactionPack.listDrafts(server), buildings,
                VRConfig.COMMON.SPECIAL_FACTION_CHANCE.get(), open);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(archetypes.size());
        for (Archetype a : archetypes) {
            buf.m_130070_(a.id());
            buf.m_130130_(a.weight());
            buf.writeBoolean(a.available());
        }
        buf.m_130130_(drafts.size());
        for (Map.Entry<String, String> e : drafts.entrySet()) {
            buf.m_130070_(e.getKey());
            buf.m_130072_(e.getValue(), MAX_JSON); // drafts may exceed the default string limit
        }
        // Capped so the client never allocates without bound for the building index.
        buf.m_130130_(Math.min(buildings.size(), MAX_BUILDINGS));
        // The post-increment check stops after exactly MAX_BUILDINGS entries, matching the capped
        // count. With 5000 buildings the count says 4096, and the loop breaks on reaching the
        // 4097th.
        int writtenBuildings = 0;
        for (Building b : buildings) {
            if (writtenBuildings++ >= MAX_BUILDINGS) break;
            buf.m_130070_(b.key());
            buf.m_130070_(b.id());
            buf.m_130070_(b.type());
            buf.m_130070_(b.subtype());
            // decode keeps at most 256 categories per building, so a building needs no more than
            // that for the stream to stay aligned.
            buf.m_130130_(b.categories().size());
            for (String category : b.categories()) buf.m_130070_(category);
        }
        buf.writeDouble(specialChance);
        buf.writeBoolean(open);
    }

    /**
     * Archetype and draft counts are used as sent. The building count is clamped to 0..4096 and
     * each category count to 0..256, which leaves counts from encode unchanged while they are
     * within those ranges.
     */
    public static S2CFactionEditorData decode(FriendlyByteBuf buf) {
        int count = buf.m_130242_();
        List<Archetype> types = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            types.add(new Archetype(buf.m_130277_(), buf.m_130242_(), buf.readBoolean()));
        }
        int draftCount = buf.m_130242_();
        Map<String, String> drafts = new LinkedHashMap<>();
        for (int i = 0; i < draftCount; i++) {
            String id = buf.m_130277_();
            // The MAX_JSON limit is the same one encode writes with, so a draft longer than the
            // default string limit still reads back whole.
            drafts.put(id, buf.m_130136_(MAX_JSON));
        }
        int buildingCount = Math.min(MAX_BUILDINGS, Math.max(0, buf.m_130242_()));
        List<Building> buildings = new ArrayList<>();
        for (int i = 0; i < buildingCount; i++) {
            String key = buf.m_130277_(), id = buf.m_130277_(), type = buf.m_130277_(), subtype = buf.m_130277_();
            int cn = Math.min(256, Math.max(0, buf.m_130242_()));
            List<String> cats = new ArrayList<>();
            for (int c = 0; c < cn; c++) cats.add(buf.m_130277_());
            buildings.add(new Building(key, id, type, subtype, cats));
        }
        // Arguments evaluate left to right, so the chance is read before the open flag, as encode
        // wrote them.
        return new S2CFactionEditorData(types, drafts, buildings, buf.readDouble(), buf.readBoolean());
    }

    /**
     * Runs on the game thread through enqueueWork. Each message replaces the editor fields
     * outright and sets hasEditor. openHome runs only on the client dist, and only after the cache
     * fields are updated.
     */
    public static void handle(S2CFactionEditorData msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            VRClientCache.editorArchetypes = msg.archetypes;
            VRClientCache.editorDrafts = msg.drafts;
            VRClientCache.editorBuildings = msg.buildings;
            VRClientCache.editorSpecialChance = msg.specialChance;
            VRClientCache.hasEditor = true;
            if (msg.open) {
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> FactionEditorClient::openHome);
            }
        });
        ctx.setPacketHandled(true);
    }
}
