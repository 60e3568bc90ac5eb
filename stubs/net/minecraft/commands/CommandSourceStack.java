// Stand-in for Minecraft 1.20.1's net.minecraft.commands.CommandSourceStack: who runs a command, where, and with which
// permission level; feedback goes to its source.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private static final SimpleCommandExceptionType NOT_PLAYER =
            new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));

    private final CommandSource source;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permissionLevel;
    private final MinecraftServer server;
    private final Entity entity;

    public CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, int permissionLevel,
                              MinecraftServer server, Entity entity) {
        this.source = source;
        this.position = position;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.server = server;
        this.entity = entity;
    }

    /** The source of a player: at its position, in its level, with its permission level. */
    public static CommandSourceStack of(ServerPlayer player) {
        return new CommandSourceStack(player::m_213846_, player.m_20182_(), player.m_284548_(), player.permissionLevel(),
                player.m_20194_(), player);
    }

    public boolean m_6761_(int level) { return permissionLevel >= level; }

    /**
     * The broadcast flag is ignored and the message always goes to this source alone; Minecraft,
     * when the flag is true, also tells operators and the server log.
     */
    public void m_288197_(Supplier<Component> message, boolean broadcast) { source.m_213846_(message.get()); }

    /**
     * Sent in red every time, with no check on whether the source accepts failures or is silent,
     * unlike Minecraft.
     */
    public void m_81352_(Component message) {
        source.m_213846_(Component.m_237119_().m_7220_(message).m_130940_(net.minecraft.ChatFormatting.RED));
    }

    public void m_243053_(Component message) { source.m_213846_(message); }

    public MinecraftServer m_81377_() { return server; }

    public ServerLevel m_81372_() { return level; }

    public Vec3 m_81371_() { return position; }

    public Entity m_81373_() { return entity; }

    public ServerPlayer m_230896_() { return entity instanceof ServerPlayer p ? p : null; }

    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw NOT_PLAYER.create();
    }
}
