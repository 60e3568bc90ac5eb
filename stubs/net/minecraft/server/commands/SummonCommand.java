// Stand-in for Minecraft 1.20.1's net.minecraft.server.commands.SummonCommand: /summon <entity> [<pos>] makes the
// entity at the block position's centre (at the source without one), finalizes a mob's spawn and adds it to the
// level; an unknown entity kind is refused. The message names the new entity's id too (the launcher's players use
// it to click the entity).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.registries.ForgeRegistries;

public class SummonCommand {
    private static final DynamicCommandExceptionType UNKNOWN_ENTITY = new DynamicCommandExceptionType(
            id -> new LiteralMessage("Can't find element '" + id + "' of type 'minecraft:entity_type'"));
    private static final SimpleCommandExceptionType FAILED = new SimpleCommandExceptionType(new LiteralMessage("Unable to summon entity"));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("summon").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("entity", ResourceLocationArgument.m_106984_())
                        .executes(ctx -> summon(ctx, ctx.getSource().m_81371_()))
                        .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                                .executes(ctx -> summon(ctx, Vec3.m_82539_(BlockPosArgument.m_264582_(ctx, "pos")))))));
    }

    private static int summon(CommandContext<CommandSourceStack> ctx, Vec3 at) throws CommandSyntaxException {
        ResourceLocation id = ResourceLocationArgument.m_107011_(ctx, "entity");
        if (!ForgeRegistries.ENTITY_TYPES.containsKey(id)) throw UNKNOWN_ENTITY.create(id);
        ServerLevel level = ctx.getSource().m_81372_();
        Entity entity = ForgeRegistries.ENTITY_TYPES.getValue(id).m_20615_(level);
        if (entity == null) throw FAILED.create();
        entity.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        if (entity instanceof Mob mob) {
            ForgeEventFactory.onFinalizeSpawn(mob, level, level.m_6436_(entity.m_20183_()), MobSpawnType.COMMAND, null, null);
        }
        if (!level.m_7967_(entity)) throw FAILED.create();
        // The game's message names only the new entity; the entity id is added by this stub.
        ctx.getSource().m_288197_(() -> Component.m_237113_("Summoned new " + entity.m_7755_().getString()
                + " (id " + entity.m_19879_() + ")"), true);
        return 1;
    }
}
