// Stand-in for Minecraft 1.20.1's net.minecraft.server.Main as Forge runs it (a dedicated server with the mod dropped
// in, and the integrated client when the dist is CLIENT): loads each mod of the META-INF/mods.toml on the class path
// (its @Mod class found by annotation), fires the setup events, starts a server with an overworld, logs one operator
// player in, then reads standard input: "/command" runs as that player's command, "tick N" runs N server ticks, the
// other lines are the player's own actions (use [X Y Z [FACE]], break X Y Z, interact ID, attack ID, sneak on|off, look;
// with the client: key NAME, click [left|right] LABEL, type TEXT, scroll N, close); what the player is sent is printed,
// each chat button with what it runs. After each line the packets each side sent are delivered, each on the receiving
// side's next pass, and the client's player and level follow the server's (inventory, selected slot, position,
// rotation, game time), as the game's packets keep them. End of input stops the server.
// It all runs in the launcher's weaving class loader (launcher.WeavingClassLoader), which weaves the mixins.
// The world's saved data is read from and written to world/ under the folder -Dstandin.universe names (default: the
// working folder), so a second start in the same folder goes on with the first one's world.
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
import launcher.WeavingClassLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLModContainer;
import net.minecraftforge.fml.loading.ModsToml;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.ForgeRegistries;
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
        // The game runs in the launcher's weaving class loader, so the mods' mixins are woven into what it loads.
        if (!WeavingClassLoader.weaves(Main.class)) {
            WeavingClassLoader.enter(Main.class, "main", new Class<?>[] {String[].class}, (Object) args);
            return;
        }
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
        if (!WeavingClassLoader.weaves(Main.class)) {
            WeavingClassLoader.enter(Main.class, "start", new Class<?>[0]);
            return;
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // Bootstrap: the vanilla blocks and items are in their registries before any mod loads.
        Class.forName(net.minecraft.world.level.block.Blocks.class.getName(), true, loader);
        Class.forName(net.minecraft.world.item.Items.class.getName(), true, loader);
        if (FMLEnvironment.dist == Dist.CLIENT) client = new Minecraft(427, 240);
        List<FMLModContainer> mods = new ArrayList<>();
        Map<String, Class<?>> modClasses = findModClasses(loader);
        // The stood-in mods (Recruits, Workers, and the optional ones named by -Dstandin.mods) come first, as the
        // mods this one depends on: each that has an @Mod class is constructed the same way (its registers fill the
        // registries there).
        for (Map.Entry<String, String> standIn : ModsToml.mods().entrySet()) {
            String modId = standIn.getKey();
            if (standIn.getValue() != null || !modClasses.containsKey(modId)) continue;
            LOGGER.info("Loading mod {}", modId);
            FMLModContainer mod = new FMLModContainer(modClasses.get(modId));
            mod.constructMod();
            mods.add(mod);
        }
        for (URL url : Collections.list(loader.getResources("META-INF/mods.toml"))) {
            List<UnmodifiableConfig> entries = new TomlParser().parse(url).get("mods");
            for (UnmodifiableConfig entry : entries) {
                String modId = entry.get("modId");
                LOGGER.info("Loading mod {}", modId);
                Class<?> modClass = modClasses.get(modId);
                if (modClass == null) throw new IllegalStateException("No @Mod(\"" + modId + "\") class on the class path");
                FMLModContainer mod = new FMLModContainer(modClass);
                mod.constructMod();
                mods.add(mod);
            }
        }
        for (FMLModContainer mod : mods) mod.getEventBus().post(new FMLCommonSetupEvent());
        if (client != null) {
            for (FMLModContainer mod : mods) mod.getEventBus().post(new EntityRenderersEvent.RegisterRenderers());
            // The client's key bindings: each mod registers its own.
            RegisterKeyMappingsEvent keys = new RegisterKeyMappingsEvent(client.f_91066_);
            for (FMLModContainer mod : mods) mod.getEventBus().post(keys);
        }

        // The server's data packs: the mods add their pack sources, then the data loads (before the server exists).
        for (FMLModContainer mod : mods) mod.getEventBus().post(new AddPackFindersEvent(PackType.SERVER_DATA));
        MinecraftForge.EVENT_BUS.post(new AddReloadListenerEvent());
        // The world is kept under the folder -Dstandin.universe names (the working folder by default), in world/.
        server = new MinecraftServer(new File(System.getProperty("standin.universe", ".")));
        ServerLifecycleHooks.setCurrentServer(server);
        for (ServerLevel level : server.m_129785_()) ForgeChunkManager.reinstatePersistentChunks(level);
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().getDispatcher()));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));

        ServerLevel overworld = server.m_129783_();
        // The player logging in: -Dstandin.player names him (a server lets any player log in by his name).
        String name = System.getProperty("standin.player", "Player");
        player = new ServerPlayer(server, overworld, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        BlockPos spawn = overworld.m_220360_();
        player.m_6034_(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5);
        player.setPermissionLevel(4);
        server.m_6846_().add(player);
        if (client != null) {
            ClientLevel clientLevel = new ClientLevel(overworld.m_46472_(), overworld::m_204166_);
            client.f_91073_ = clientLevel;
            // The client's packets reach the server on its next pass: commands, and the hotbar slot selected.
            client.f_91074_ = new LocalPlayer(clientLevel, new ClientPacketListener(
                    command -> server.m_6937_(() -> runCommand(command)),
                    slot -> server.m_6937_(() -> player.m_150109_().f_35977_ = slot)));
            client.f_91074_.setPermissionLevel(4);
            client.f_91074_.m_20084_(player.m_20148_());
            // The creative tabs are filled as the client joins: each mod adds its items.
            BuildCreativeModeTabContentsEvent tab = new BuildCreativeModeTabContentsEvent(CreativeModeTabs.f_256791_);
            for (FMLModContainer mod : mods) mod.getEventBus().post(tab);
        }
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        LOGGER.info("Done! {} joined the game. Type /command, tick N, or end the input to stop.", name);
        flush();
    }

    /** Takes one line of input as the player typed it, then prints what the player was sent. */
    public static void input(String line) {
        settle();
        line = line.strip();
        String word = line.split(" ", 2)[0];
        String arg = line.substring(word.length()).strip();
        if (line.startsWith("/")) {
            runCommand(line.substring(1));
        } else if (line.matches("tick \\d+")) {
            for (int i = Integer.parseInt(line.substring(5)); i > 0; i--) tick();
        } else if (word.equals("interact") && arg.matches("-?\\d+")) {
            interact(Integer.parseInt(arg));
        } else if (word.equals("attack") && arg.matches("-?\\d+")) {
            Entity target = player.m_9236_().m_6815_(Integer.parseInt(arg));
            if (target == null) System.out.println("No entity with id " + arg + ".");
            else player.m_5706_(target);
        } else if (word.equals("use") && arg.matches("(-?\\d+ -?\\d+ -?\\d+( (up|down|north|south|east|west))?)?")) {
            use(arg);
        } else if (word.equals("break") && arg.matches("-?\\d+ -?\\d+ -?\\d+")) {
            BlockPos pos = blockPos(arg);
            BlockState before = player.m_9236_().m_8055_(pos);
            player.f_8941_.m_214168_(pos, Direction.UP);
            showBlock(pos, before);
        } else if (word.equals("sneak") && arg.matches("on|off")) {
            player.m_20260_(arg.equals("on"));
        } else if (word.equals("look")) {
            if (client != null && client.f_91080_ != null) showScreenText(client.f_91080_);
            look();
        } else if (List.of("key", "click", "type", "scroll", "close").contains(word)) {
            if (client == null) System.out.println("No client here (dedicated server): keys and clicks need the integrated client.");
            else clientInput(word, arg);
        } else if (!line.isEmpty()) {
            System.out.println("Type /command, tick N, use [X Y Z [FACE]], break X Y Z, interact ID, attack ID, sneak on|off,"
                    + " look, key NAME, click [left|right] LABEL, type TEXT, scroll N, close, or end the input to stop.");
        }
        settle();
        respawnIfDead();
        flush();
    }

    /** The time before and after a line: each side handles on its next pass what the other sent, until both are quiet,
     *  and the client's player and level follow the server's. */
    private static void settle() {
        for (int pass = 0; pass < 100; pass++) {
            follow();
            boolean more = server.runTasks();
            if (client != null) more |= client.runTasks();
            if (!more) break;
        }
        follow();
    }

    /** What the game's packets keep the client in step with: the server player's inventory and selected slot, his
     *  position and rotation, and his level's game time. */
    private static void follow() {
        if (client == null) return;
        LocalPlayer me = client.f_91074_;
        net.minecraft.world.entity.player.Inventory from = player.m_150109_(), to = me.m_150109_();
        for (int i = 0; i < from.m_6643_(); i++) {
            ItemStack stack = from.m_8020_(i), seen = to.m_8020_(i);
            if (!ItemStack.m_150942_(stack, seen) || stack.m_41613_() != seen.m_41613_()) to.m_6836_(i, stack.m_41777_());
        }
        to.f_35977_ = from.f_35977_;
        me.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), player.m_146909_());
        client.f_91073_.setGameTime(player.m_9236_().m_46467_());
    }

    private static BlockPos blockPos(String xyz) {
        String[] c = xyz.split(" ");
        return new BlockPos(Integer.parseInt(c[0]), Integer.parseInt(c[1]), Integer.parseInt(c[2]));
    }

    /** A right click with the hands, as the client sends it: on the block's face (UP unless named), then the item's
     *  own use; or in the air, the held item's use. The off hand has its turn when the main hand's did nothing. */
    private static void use(String arg) {
        BlockHitResult hit = null;
        if (!arg.isEmpty()) {
            BlockPos pos = blockPos(arg);
            String[] c = arg.split(" ");
            Direction face = c.length == 4 ? Direction.m_122402_(c[3]) : Direction.UP;
            Vec3 centre = Vec3.m_82512_(pos), next = Vec3.m_82512_(pos.m_121945_(face));
            hit = new BlockHitResult(new Vec3((centre.f_82479_ + next.f_82479_) / 2, (centre.f_82480_ + next.f_82480_) / 2,
                    (centre.f_82481_ + next.f_82481_) / 2), face, pos, false);
        }
        BlockPos[] near = hit == null ? new BlockPos[0] : new BlockPos[] {hit.m_82425_(), hit.m_82425_().m_121945_(hit.m_82434_())};
        BlockState[] before = new BlockState[near.length];
        for (int i = 0; i < near.length; i++) before[i] = player.m_9236_().m_8055_(near[i]);
        useHands(hit);
        for (int i = 0; i < near.length; i++) showBlock(near[i], before[i]);
    }

    private static void useHands(BlockHitResult hit) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.m_21120_(hand);
            if (hit != null) {
                InteractionResult result = player.f_8941_.m_7179_(player, player.m_9236_(), stack, hand, hit);
                if (result != InteractionResult.PASS) return;
            }
            if (!stack.m_41619_() && player.f_8941_.m_6261_(player, player.m_9236_(), stack, hand) != InteractionResult.PASS) return;
        }
    }

    /** Shows a block the player changed, as he sees it change. */
    private static void showBlock(BlockPos pos, BlockState before) {
        BlockState now = player.m_9236_().m_8055_(pos);
        if (now == before) return;
        System.out.println("[block] " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_() + ": "
                + ForgeRegistries.BLOCKS.getKey(before.m_60734_()) + " -> " + ForgeRegistries.BLOCKS.getKey(now.m_60734_()));
    }

    /** What the player sees around him: the entities within 32 blocks, nearest first, with the ids to click them by. */
    private static void look() {
        List<Entity> seen = new ArrayList<>(player.m_9236_().m_6249_(player, player.m_20191_().m_82400_(32.0), e -> true));
        seen.sort(java.util.Comparator.comparingDouble(player::m_20280_));
        if (seen.isEmpty()) System.out.println("Nothing around.");
        for (Entity e : seen) {
            BlockPos at = e.m_20183_();
            System.out.println("  " + e.m_19879_() + "  " + e.m_7755_().getString() + " at " + at.m_123341_() + " " + at.m_123342_() + " " + at.m_123343_());
        }
    }

    /** What the open screen shows: the text it draws in a frame, in order. */
    private static void showScreenText(Screen open) {
        GuiGraphics frame = new GuiGraphics(client, null);
        ForgeHooksClient.drawScreen(open, frame, 0, 0, 0.0F);
        List<String> shown = new ArrayList<>();
        for (String text : frame.texts()) if (!(text = text.replaceAll("\u00a7.", "").strip()).isEmpty()) shown.add(text);
        System.out.println("[screen text] " + String.join(" | ", shown));
    }

    /** The player right-clicks the entity: the main hand, then the off hand unless that took it; for each, Forge's
     *  EntityInteract event is raised on the client (its player and level) too, as the client's click raises it there. */
    private static void interact(int id) {
        Entity target = player.m_9236_().m_6815_(id);
        if (target == null) {
            System.out.println("No entity with id " + id + ".");
            return;
        }
        for (InteractionHand hand : InteractionHand.values()) {
            if (client != null) MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(client.f_91074_, hand, target));
            if (player.m_36157_(target, hand) == InteractionResult.SUCCESS) break;
        }
    }

    /** The integrated client's keyboard and mouse: what the keyboard and mouse handlers do with them. */
    private static void clientInput(String word, String arg) {
        Screen open = client.f_91080_;
        // A frame is drawn between inputs, as in the game loop (widgets take their places when drawn).
        if (open != null) ForgeHooksClient.drawScreen(open, new GuiGraphics(client, null), 0, 0, 0.0F);
        switch (word) {
            case "key" -> {
                int code = keyCode(arg);
                if (code < 0) {
                    List<String> names = new ArrayList<>();
                    for (KeyMapping mapping : client.f_91066_.keyMappings()) names.add(mapping.m_90860_());
                    System.out.println("No key \"" + arg + "\". Key mappings: " + String.join(", ", names)
                            + "; keys: escape, enter, tab, backspace, a letter or digit.");
                } else {
                    pressKey(code);
                }
            }
            case "close" -> {
                if (open == null) System.out.println("No screen is open.");
                else pressKey(256);
            }
            case "type" -> {
                if (open == null) System.out.println("No screen is open.");
                else for (char c : arg.toCharArray()) open.m_5534_(c, 0);
            }
            case "scroll" -> {
                if (open == null || !arg.matches("-?\\d+(\\.\\d+)?( -?\\d+ -?\\d+)?")) {
                    System.out.println(open == null ? "No screen is open." : "scroll N [X Y]: N notches (up positive), over X Y.");
                    return;
                }
                String[] n = arg.split(" ");
                double delta = Double.parseDouble(n[0]);
                double x = n.length == 3 ? Integer.parseInt(n[1]) : open.f_96543_ / 2.0;
                double y = n.length == 3 ? Integer.parseInt(n[2]) : open.f_96544_ / 2.0;
                if (!ForgeHooksClient.onScreenMouseScrollPre(open, x, y, delta) && !open.m_6050_(x, y, delta)) {
                    ForgeHooksClient.onScreenMouseScrollPost(open, x, y, delta);
                }
            }
            default -> {
                // click [left|right] ...: the mouse button (left unless named).
                int button = arg.matches("(?i)(left|right) .*") ? (arg.toLowerCase(java.util.Locale.ROOT).startsWith("right") ? 1 : 0) : 0;
                if (arg.matches("(?i)(left|right) .*")) arg = arg.substring(arg.indexOf(' ') + 1).strip();
                if (open == null) {
                    clickChat(arg);
                } else if (arg.matches("-?\\d+ -?\\d+")) {
                    String[] xy = arg.split(" ");
                    click(open, Integer.parseInt(xy[0]), Integer.parseInt(xy[1]), button);
                } else {
                    AbstractWidget widget = null;
                    List<String> labels = new ArrayList<>();
                    for (AbstractWidget w : widgets(open)) {
                        String label = plain(w.m_6035_());
                        labels.add("[" + label + "]");
                        if (widget == null && w.f_93624_ && label.equalsIgnoreCase(arg)) widget = w;
                    }
                    if (widget == null) {
                        System.out.println("No \"" + arg + "\" on " + open.getClass().getSimpleName() + ": " + String.join(" ", labels));
                    } else {
                        click(open, widget.m_252754_() + widget.m_5711_() / 2.0, widget.m_252907_() + widget.m_93694_() / 2.0, button);
                    }
                }
            }
        }
    }

    /** The GLFW code of a key mapping's key (by its name, or the part after its last dot), or of a named key. */
    private static int keyCode(String name) {
        for (KeyMapping mapping : client.f_91066_.keyMappings()) {
            String n = mapping.m_90860_();
            if (n.equalsIgnoreCase(name) || n.toLowerCase(java.util.Locale.ROOT).endsWith("." + name.toLowerCase(java.util.Locale.ROOT))) {
                return mapping.getKeyCode();
            }
        }
        return switch (name.toLowerCase(java.util.Locale.ROOT)) {
            case "escape" -> 256;
            case "enter" -> 257;
            case "tab" -> 258;
            case "backspace" -> 259;
            default -> name.matches("[A-Za-z0-9]") ? Character.toUpperCase(name.charAt(0)) : -1;
        };
    }

    /** A key goes down and up: the open screen gets it between Forge's key events, or else Escape opens the game
     *  menu and other keys click the key mappings; Forge's InputEvent.Key follows each, and the client then takes the
     *  clicks of its own keys (the hotbar's number keys). */
    private static void pressKey(int code) {
        client.m_91268_().setKeyDown(code, true);
        Screen open = client.f_91080_;
        if (open != null) {
            if (!ForgeHooksClient.onScreenKeyPressedPre(open, code, 0, 0) && !open.m_7933_(code, 0, 0)) {
                ForgeHooksClient.onScreenKeyPressedPost(open, code, 0, 0);
            }
        } else if (code == 256) {
            client.m_91358_(false);
        } else {
            KeyMapping.m_90837_(code, true);
            KeyMapping.m_90835_(code);
        }
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(code, 0, 1, 0));
        client.handleKeybinds();
        client.m_91268_().setKeyDown(code, false);
        KeyMapping.m_90837_(code, false);
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(code, 0, 0, 0));
    }

    /** A click of the mouse button (0 left, 1 right) at x, y of the open screen, between Forge's mouse-pressed events. */
    private static void click(Screen open, double x, double y, int button) {
        if (!ForgeHooksClient.onScreenMouseClickedPre(open, x, y, button)) {
            ForgeHooksClient.onScreenMouseClickedPost(open, x, y, button, open.m_6375_(x, y, button));
        }
    }

    /** The screen's widgets, the rows of its option lists included. */
    private static List<AbstractWidget> widgets(Screen open) {
        List<AbstractWidget> found = new ArrayList<>();
        for (GuiEventListener child : open.m_6702_()) {
            if (child instanceof AbstractWidget w) found.add(w);
            if (child instanceof OptionsList list) for (OptionsList.Entry row : list.m_6702_()) found.addAll(row.children());
        }
        return found;
    }

    /** Text as shown, without its formatting codes. */
    private static String plain(Component text) {
        return text.getString().replaceAll("\u00a7.", "").strip();
    }

    /** The clickable parts of a chat line: each part's shown text with what clicking it does. */
    private static List<Map.Entry<String, ClickEvent>> clickables(Component line) {
        List<Map.Entry<String, ClickEvent>> found = new ArrayList<>();
        ClickEvent click = line.m_7383_() == null ? null : line.m_7383_().clickEvent();
        if (click != null) found.add(Map.entry(plain(line), click));
        for (Component part : line.siblings()) found.addAll(clickables(part));
        return found;
    }

    /** Clicks the part showing the text on the last chat line that holds one, as the chat screen does with it. */
    private static void clickChat(String text) {
        List<Component> lines = new ArrayList<>(player.receivedMessages());
        lines.addAll(client.f_91074_.chat());
        for (int i = lines.size() - 1; i >= 0; i--) {
            for (Map.Entry<String, ClickEvent> part : clickables(lines.get(i))) {
                if (!part.getKey().equalsIgnoreCase(text) && !part.getKey().equalsIgnoreCase("[" + text + "]")) continue;
                String value = part.getValue().getValue();
                switch (part.getValue().getAction()) {
                    case RUN_COMMAND -> {
                        if (value.startsWith("/")) client.f_91074_.f_108617_.m_246623_(value.substring(1));
                    }
                    case OPEN_URL -> client.m_91152_(new ConfirmLinkScreen(open -> {
                        if (open) System.out.println("[link] " + value);
                        client.m_91152_(null);
                    }, value, false));
                    case SUGGEST_COMMAND -> System.out.println("[chat box] " + value);
                    case COPY_TO_CLIPBOARD -> System.out.println("[clipboard] " + value);
                    default -> { }
                }
                return;
            }
        }
        System.out.println("No screen is open and no chat line holds \"" + text + "\" to click.");
    }

    /** Finds the classes annotated @Mod, by mod id, by reading the annotations of the class path's classes
     *  (the folders of the class path, and the com/ tree of its jars). */
    private static Map<String, Class<?>> findModClasses(ClassLoader loader) throws Exception {
        String desc = Type.getDescriptor(Mod.class);
        Map<String, Class<?>> found = new java.util.HashMap<>();
        List<URL> roots = new ArrayList<>(Collections.list(loader.getResources("")));
        for (URL url : Collections.list(loader.getResources("com"))) if (url.getProtocol().equals("jar")) roots.add(url);
        for (URL url : roots) {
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
                        if (a.desc.equals(desc) && a.values != null && a.values.get(1) instanceof String modId) {
                            found.putIfAbsent(modId, Class.forName(node.name.replace('/', '.'), false, loader));
                        }
                    }
                }
            }
        }
        return found;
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
        if (client != null) {
            follow();
            client.m_91398_();
        }
        respawnIfDead();
    }

    /** A dead player presses the death screen's Respawn: the server respawns him. */
    private static void respawnIfDead() {
        if (!player.m_21224_()) return;
        System.out.println("[death] " + player.name() + " died. Respawn");
        server.m_6846_().m_11236_(player, false);
    }

    /** Prints what the player was sent since the last call, and the client's chat, action bar and screen. */
    private static void flush() {
        List<Component> received = player.receivedMessages();
        while (sent < received.size()) printChat(received.get(sent++));
        if (client == null) return;
        List<Component> chat = client.f_91074_.chat();
        while (shown < chat.size()) printChat(chat.get(shown++));
        if (client.f_91074_.overlayMessage() != overlay && (overlay = client.f_91074_.overlayMessage()) != null) {
            System.out.println("> [action bar] " + overlay.getString());
        }
        if (client.f_91080_ != screen) {
            screen = client.f_91080_;
            System.out.println(screen == null ? "[screen closed]" : "[screen] " + screen.getClass().getSimpleName());
        }
    }

    /** A chat line, and beside it what each of its clickable parts runs. */
    private static void printChat(Component line) {
        StringBuilder out = new StringBuilder("> ").append(line.getString());
        for (Map.Entry<String, ClickEvent> part : clickables(line)) {
            out.append("  {").append(part.getKey()).append(": ").append(part.getValue().getValue()).append('}');
        }
        System.out.println(out);
    }

    public static void stop() {
        LOGGER.info("Stopping the server");
        if (client != null) MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(client.f_91074_));
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        for (ServerPlayer p : new ArrayList<>(server.m_6846_().m_11314_())) {
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
            server.m_6846_().remove(p);
        }
        // As the server stops: the levels are saved, then each is unloaded.
        server.stopServer();
        for (ServerLevel level : server.m_129785_()) MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        ServerLifecycleHooks.setCurrentServer(null);
    }
}
