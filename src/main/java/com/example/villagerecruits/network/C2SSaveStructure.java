/*
 * Captures the two corners the sender marked earlier into the world's structure pack under a
 * chosen id, and stores a descriptor with its type, optional subtype and categories. Nulls become
 * defaults at construction: an empty id and subtype, type "house" and no categories. The handler
 * checks operator rights, then the id, then the corners, and answers each failure with an
 * S2CEditorResult before stopping. Once the checks pass, the editor data is sent again whether the
 * save succeeds or fails.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.structures.ingame.InGameStructurePack;
import com.example.villagerecruits.structures.ingame.StructureSelection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Structure editor → captures the selected box into the world's pack under an id, with its type and categories. Operators only. */
public class C2SSaveStructure {
    private final String id;
    private final String type;
    private final String subtype;
    private final List<String> categories;

    public C2SSaveStructure(String id, String type, String subtype, List<String> categories) {
        this.id = id == null ? "" : id;
        this.type = type == null ? "house" : type;
        this.subtype = subtype == null ? "" : subtype;
        this.categories = categories == null ? List.of() : categories;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(id);
        buf.m_130070_(type);
        buf.m_130070_(subtype);
        // The category count goes ahead of the strings so decode knows how many to read.
        buf.m_130130_(categories.size());
        for (String c : categories) buf.m_130070_(c);
    }

    public static C2SSaveStructure decode(FriendlyByteBuf buf) {
        String id = buf.m_130277_(), type = buf.m_130277_(), subtype = buf.m_130277_();
        // The count is clamped to 0..256 before it sizes the list: a negative count reads no
        // categories, and a count of 1000 reads only the first 256.
        int n = Math.min(256, Math.max(0, buf.m_130242_()));
        List<String> cats = new ArrayList<>(n);
        for (int i = 0; i < n; i++) cats.add(buf.m_130277_());
        return new C2SSaveStructure(id, type, subtype, cats);
    }

    public static void handle(C2SSaveStructure msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sp = ctx.getSender();
            if (sp == null) return;
            if (!sp.m_20310_(2)) {
                S2CEditorResult.send(sp, false, List.of("Only an operator can save structures."));
                return;
            }
            // sanitize gives null for an id it rejects, which the check below relies on; the files
            // are saved under the sanitized id, not under msg.id.
            String id = InGameStructurePack.sanitize(msg.id);
            // Corners are kept per player UUID in StructureSelection, set by
            // C2SStructureSelection; false asks for the first corner and true for the second.
            BlockPos a = StructureSelection.corner(sp.m_20148_(), false);
            BlockPos b = StructureSelection.corner(sp.m_20148_(), true);
            if (id == null) {
                S2CEditorResult.send(sp, false, List.of("The id must be letters, digits and _."));
                return;
            }
            if (a == null || b == null) {
                S2CEditorResult.send(sp, false, List.of("Mark both corners first."));
                return;
            }
            try {
                // capture returns the box size, so a 5x4x7 box under id hut gives the reply "Saved
                // hut (5x4x7).". The sender's name is passed along with the capture.
                Vec3i size = InGameStructurePack.capture(sp.m_20194_(), sp.m_284548_(), a, b, id, sp.m_7755_().getString());
                // An empty subtype is passed on as null.
                InGameStructurePack.saveDescriptor(sp.m_20194_(), id, msg.type, msg.categories, null,
                        msg.subtype.isEmpty() ? null : msg.subtype, null, null);
                S2CEditorResult.send(sp, true, List.of("Saved " + id + " (" + size.m_123341_() + "x"
                        + size.m_123342_() + "x" + size.m_123343_() + ")."));
            } catch (IOException | RuntimeException e) {
                S2CEditorResult.send(sp, false, List.of("Could not save " + id + ": " + e.getMessage()));
            }
            // Runs after a success and after a caught failure, but not after the early returns
            // above.
            S2CStructureEditorData.send(sp);
        });
        ctx.setPacketHandled(true);
    }
}
