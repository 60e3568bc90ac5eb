package com.example.villagerecruits.commands;

import com.example.villagerecruits.structures.ingame.InGameStructurePack;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * In-game structure capture into the world's data pack ({@link InGameStructurePack}):
 *   /vrstructure                                  → the captured structures
 *   /vrstructure capture &lt;id&gt; &lt;type&gt; &lt;from&gt; &lt;to&gt; → captures the box as vr_ingame:&lt;id&gt;
 */
public final class VrStructureCommand {

    private VrStructureCommand() {}

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("vrstructure")
                .requires(src -> src.m_6761_(2))
                .executes(ctx -> list(ctx.getSource()))
                .then(Commands.m_82127_("capture")
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .then(Commands.m_82129_("type", StringArgumentType.word())
                                        .then(Commands.m_82129_("from", BlockPosArgument.m_118239_())
                                                .then(Commands.m_82129_("to", BlockPosArgument.m_118239_())
                                                        .executes(ctx -> capture(ctx.getSource(),
                                                                StringArgumentType.getString(ctx, "id"),
                                                                StringArgumentType.getString(ctx, "type"),
                                                                BlockPosArgument.m_264582_(ctx, "from"),
                                                                BlockPosArgument.m_264582_(ctx, "to")))))))));
    }

    private static int list(CommandSourceStack source) {
        var entries = InGameStructurePack.list(source.m_81377_());
        source.m_288197_(() -> Component.m_237113_("§6Captured structures: " + entries.size()), false);
        for (InGameStructurePack.Entry e : entries.values()) {
            source.m_288197_(() -> Component.m_237113_("  §f" + InGameStructurePack.fullKey(e.id()) + " §7" + e.type()
                    + (e.subtype() == null ? "" : "/" + e.subtype())
                    + (e.hasNbt() ? "" : " §c(no nbt)") + (e.verified() ? " §a(verified)" : " §8(not verified)")), false);
        }
        return 1;
    }

    private static int capture(CommandSourceStack source, String rawId, String type, BlockPos from, BlockPos to) {
        if (!InGameStructurePack.TYPES.contains(type)) {
            source.m_81352_(Component.m_237113_("Unknown type " + type + " - one of " + InGameStructurePack.TYPES));
            return 0;
        }
        String id = InGameStructurePack.sanitize(rawId);
        if (id == null) {
            source.m_81352_(Component.m_237113_("The id must be letters, digits and _."));
            return 0;
        }
        try {
            Vec3i size = InGameStructurePack.capture(source.m_81377_(), source.m_81372_(), from, to, id,
                    source.m_230896_() == null ? "" : source.m_230896_().m_36316_().getName());
            InGameStructurePack.saveDescriptor(source.m_81377_(), id, type, List.of(), null);
            source.m_288197_(() -> Component.m_237113_("§aCaptured §f" + InGameStructurePack.fullKey(id) + " §7("
                    + size.m_123341_() + "x" + size.m_123342_() + "x" + size.m_123343_() + ", "
                    + InGameStructurePack.displayPath(id) + ")"), true);
            return 1;
        } catch (Exception e) {
            source.m_81352_(Component.m_237113_("Capture failed: " + e.getMessage()));
            return 0;
        }
    }
}
