/*
 * Sends the technology catalogue and the world's raw JSON drafts to the in-game tech editor. build
 * lists every Technology with its category name and pairs that with the drafts stored for the
 * server. handle caches both and, only when open is set, shows the editor: either the last
 * session's screen or a new home screen.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.client.tech.TechEditorHomeScreen;
import com.example.villagerecruits.client.tech.TechEditorSession;
import com.example.villagerecruits.technology.Technology;
import com.example.villagerecruits.technology.datapack.InGameTechPack;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client data for the in-game technology editor: the known technologies and the world's drafts. */
public class S2CTechEditorData {
    /**
     * MAX_JSON bounds each draft's text on both the write and the read side, and MAX_ENTRIES caps
     * only the catalogue.
     */
    private static final int MAX_JSON = 65536;
    private static final int MAX_ENTRIES = 4096;

    /** One technology of the catalogue, as a prerequisite the editor can offer. */
    public record Entry(String key, String display, String category, int tier, boolean custom) {}

    private final List<Entry> catalogue;
    /** draft id -> raw JSON text. */
    private final Map<String, String> drafts;
    private final boolean open;

    public S2CTechEditorData(List<Entry> catalogue, Map<String, String> drafts, boolean open) {
        this.catalogue = catalogue;
        this.drafts = drafts;
        this.open = open;
    }

    public static S2CTechEditorData build(MinecraftServer server, boolean open) {
        List<Entry> entries = new ArrayList<>();
        for (Technology t : Technology.values()) {
            entries.add(new Entry(t.key, t.display, t.category.name(), t.tier, t.custom));
        }
        return new S2CTechEditorData(entries, InGameTechPack.listDrafts(server), open);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(Math.min(catalogue.size(), MAX_ENTRIES));
        int written = 0;
        for (Entry e : catalogue) {
            if (written++ >= MAX_ENTRIES) break;
            buf.m_130070_(e.key());
            // A null display is sent as an empty string, because the string writer needs a value.
            buf.m_130070_(e.display() == null ? "" : e.display());
            buf.m_130070_(e.category());
            buf.m_130130_(e.tier());
            buf.writeBoolean(e.custom());
        }
        // The draft count is not capped here. decode bounds it by the bytes remaining.
        buf.m_130130_(drafts.size());
        for (Map.Entry<String, String> e : drafts.entrySet()) {
            buf.m_130070_(e.getKey());
            // The same MAX_JSON bound is passed to the reader at decode.
            buf.m_130072_(e.getValue(), MAX_JSON);
        }
        buf.writeBoolean(open);
    }

    public static S2CTechEditorData decode(FriendlyByteBuf buf) {
        int n = Math.min(MAX_ENTRIES, Math.max(0, buf.m_130242_()));
        List<Entry> entries = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            entries.add(new Entry(buf.m_130277_(), buf.m_130277_(), buf.m_130277_(), buf.m_130242_(), buf.readBoolean()));
        }
        int draftCount = Math.min(Math.max(0, buf.m_130242_()), buf.readableBytes());
        Map<String, String> drafts = new LinkedHashMap<>();
        for (int i = 0; i < draftCount; i++) {
            // The id is read into a local first, so the key is taken from the buffer before its
            // JSON.
            String id = buf.m_130277_();
            drafts.put(id, buf.m_130136_(MAX_JSON));
        }
        // The open flag is read after the catalogue and the drafts, matching encode.
        return new S2CTechEditorData(entries, drafts, buf.readBoolean());
    }

    public static void handle(S2CTechEditorData msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            VRClientCache.techCatalogue = msg.catalogue;
            VRClientCache.techDrafts = msg.drafts;
            VRClientCache.hasTechEditor = true;
            // Without open, the data only refreshes the cache and no screen changes.
            if (msg.open) {
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                    Screen resume = TechEditorSession.last();
                    // A stored session screen is resumed if there is one, and otherwise the editor
                    // starts at a new home screen.
                    Minecraft.m_91087_().m_91152_(resume != null ? resume : new TechEditorHomeScreen());
                });
            }
        });
        ctx.setPacketHandled(true);
    }
}
