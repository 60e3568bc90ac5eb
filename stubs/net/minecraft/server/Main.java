// Stand-in for Minecraft 1.20.1's net.minecraft.server.Main as Forge runs it (a dedicated server with the mod dropped
// in, and the integrated client when the dist is CLIENT): loads each mod of the META-INF/mods.toml on the class path
// (its @Mod class found by annotation), fires the setup events, starts a server with an overworld, logs one operator
// player in, then reads standard input: "/command" runs as that player's command, "tick N" runs N server ticks; what
// the player is sent is printed. End of input stops the server.
package net.minecraft.server;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;
import com.mojang.logging.LogUtils;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLModContainer;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;

public class Main {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static MinecraftServer server;
    private static ServerPlayer player;
    private static Minecraft client;
    private static int sent, shown;
    private static Component overlay;
    private static Screen screen;

    public static void main(String[] args) throws Exception {
        start();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) input(line);
        } finally {
            stop();
        }
    }

    /** Loads the mods, starts the server and logs the operator player in, as main does before it reads input. */
    public static void start() throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // Bootstrap: the vanilla blocks and items are in their registries before any mod loads.
        Class.forName(net.minecraft.world.level.block.Blocks.class.getName(), true, loader);
        Class.forName(net.minecraft.world.item.Items.class.getName(), true, loader);
        if (FMLEnvironment.dist == Dist.CLIENT) client = new Minecraft(427, 240);
        List<FMLModContainer> mods = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources("META-INF/mods.toml"))) {
            List<UnmodifiableConfig> entries = new TomlParser().parse(url).get("mods");
            for (UnmodifiableConfig entry : entries) {
                String modId = entry.get("modId");
                LOGGER.info("Loading mod {}", modId);
                FMLModContainer mod = new FMLModContainer(findModClass(loader, modId));
                mod.constructMod();
                mods.add(mod);
            }
        }
        for (FMLModContainer mod : mods) mod.getEventBus().post(new FMLCommonSetupEvent());
        if (client != null) for (FMLModContainer mod : mods) mod.getEventBus().post(new EntityRenderersEvent.RegisterRenderers());

        server = new MinecraftServer(new File("."));
        ServerLifecycleHooks.setCurrentServer(server);
        for (ServerLevel level : server.m_129785_()) ForgeChunkManager.reinstatePersistentChunks(level);
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().getDispatcher()));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));

        ServerLevel overworld = server.m_129783_();
        String name = "Player";
        player = new ServerPlayer(server, overworld, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        BlockPos spawn = overworld.m_220360_();
        player.m_6034_(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5);
        player.setPermissionLevel(4);
        server.m_6846_().add(player);
        if (client != null) {
            ClientLevel clientLevel = new ClientLevel(overworld.m_46472_(), overworld::m_204166_);
            client.f_91073_ = clientLevel;
            client.f_91074_ = new LocalPlayer(clientLevel, new ClientPacketListener(Main::runCommand));
            client.f_91074_.setPermissionLevel(4);
        }
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        LOGGER.info("Done! {} joined the game. Type /command, tick N, or end the input to stop.", name);
        flush();
    }

    /** Takes one line of input as the player typed it, then prints what the player was sent. */
    public static void input(String line) {
        line = line.strip();
        if (line.startsWith("/")) {
            runCommand(line.substring(1));
        } else if (line.matches("tick \\d+")) {
            for (int i = Integer.parseInt(line.substring(5)); i > 0; i--) tick();
        } else if (!line.isEmpty()) {
            System.out.println("Type /command, tick N, or end the input to stop.");
        }
        flush();
    }

    /** Finds the class annotated @Mod(modId) by reading the annotations of the class path's com/ classes. */
    private static Class<?> findModClass(ClassLoader loader, String modId) throws Exception {
        String desc = Type.getDescriptor(Mod.class);
        for (URL url : Collections.list(loader.getResources("com"))) {
            URI uri = url.toURI();
            if (uri.getScheme().equals("jar")) {
                try {
                    FileSystems.newFileSystem(uri, Map.of());
                } catch (FileSystemAlreadyExistsException ignored) {
                }
            }
            try (Stream<Path> files = Files.walk(Path.of(uri))) {
                for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                    ClassNode node = new ClassNode();
                    try (InputStream in = Files.newInputStream(p)) {
                        new ClassReader(in).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                    }
                    if (node.visibleAnnotations == null) continue;
                    for (AnnotationNode a : node.visibleAnnotations) {
                        if (a.desc.equals(desc) && a.values != null && modId.equals(a.values.get(1))) {
                            return Class.forName(node.name.replace('/', '.'), false, loader);
                        }
                    }
                }
            }
        }
        throw new IllegalStateException("No @Mod(\"" + modId + "\") class on the class path");
    }

    /** Runs a command line (without its slash) as the player, the way the server runs what a player types. */
    public static void runCommand(String command) {
        server.m_129892_().m_230957_(CommandSourceStack.of(player), command);
    }

    /** One server tick: the server's tick events around it, the level tick events around each level's tick. */
    public static void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
        for (ServerLevel level : server.m_129785_()) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, level));
        }
        server.tickServer();
        for (ServerLevel level : server.m_129785_()) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, level));
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
        if (client != null) client.m_91398_();
    }

    /** Prints what the player was sent since the last call, and the client's chat, action bar and screen. */
    private static void flush() {
        List<Component> received = player.receivedMessages();
        while (sent < received.size()) System.out.println("> " + received.get(sent++).getString());
        if (client == null) return;
        List<Component> chat = client.f_91074_.chat();
        while (shown < chat.size()) System.out.println("> " + chat.get(shown++).getString());
        if (client.f_91074_.overlayMessage() != overlay && (overlay = client.f_91074_.overlayMessage()) != null) {
            System.out.println("> [action bar] " + overlay.getString());
        }
        if (client.f_91080_ != screen) {
            screen = client.f_91080_;
            System.out.println(screen == null ? "[screen closed]" : "[screen] " + screen.getClass().getSimpleName());
        }
    }

    public static void stop() {
        LOGGER.info("Stopping the server");
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        for (ServerPlayer p : new ArrayList<>(server.m_6846_().m_11314_())) {
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
            server.m_6846_().remove(p);
        }
        for (ServerLevel level : server.m_129785_()) MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        server.stopServer();
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        ServerLifecycleHooks.setCurrentServer(null);
    }
}
