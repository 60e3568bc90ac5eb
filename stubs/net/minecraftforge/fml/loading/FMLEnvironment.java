// Stand-in for Forge's net.minecraftforge.fml.loading.FMLEnvironment: the physical side this process
// runs as. As an integrated client (which also runs the server) unless -Dforge.dist=DEDICATED_SERVER.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    public static final Dist dist = Dist.valueOf(System.getProperty("forge.dist", "CLIENT"));
}
