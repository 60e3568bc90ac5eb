// Stand-in for Forge's net.minecraftforge.server.ServerLifecycleHooks: knows the running server.
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

public class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** Called by the server when it starts (with itself) and after it stops (with null). */
    public static void setCurrentServer(MinecraftServer server) {
        currentServer = server;
    }
}
