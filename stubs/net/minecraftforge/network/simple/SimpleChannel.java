// Stand-in for Forge's net.minecraftforge.network.simple.SimpleChannel: a mod's message channel.
// Messages are delivered in-process as over a connection: each is encoded into a FriendlyByteBuf when sent, and
// decoded and handled after the sender's current work, on the receiving side's next pass (the server's or the
// integrated client's queued tasks) — client-to-server with the sending player as the context's sender (the host,
// the first player logged in), server-to-client once per target player, as the client of that player (none on a
// dedicated server, where no client runs in this process).
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

public class SimpleChannel {
    private final ResourceLocation name;
    private final Supplier<String> networkProtocolVersion;
    private final Predicate<String> clientAcceptedVersions;
    private final Predicate<String> serverAcceptedVersions;
    private final Map<Class<?>, Registered<?>> byClass = new HashMap<>();
    private final Map<Integer, Registered<?>> byIndex = new HashMap<>();

    public SimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
                         Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        this.name = name;
        this.networkProtocolVersion = networkProtocolVersion;
        this.clientAcceptedVersions = clientAcceptedVersions;
        this.serverAcceptedVersions = serverAcceptedVersions;
    }

    private record Registered<M>(int index, Class<M> type, NetworkDirection direction,
                                 BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                                 BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int index, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, index, direction);
    }

    private synchronized <M> void add(Registered<M> message) {
        if (byIndex.containsKey(message.index())) {
            throw new IllegalArgumentException("Duplicate message index " + message.index() + " on channel " + name);
        }
        if (byClass.containsKey(message.type())) {
            throw new IllegalArgumentException("Message " + message.type().getName() + " already registered on " + name);
        }
        byIndex.put(message.index(), message);
        byClass.put(message.type(), message);
    }

    /** Sends a message from the client to the server, as the host player. */
    public <M> void sendToServer(M message) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer sender = null;
        if (server != null) {
            List<ServerPlayer> players = server.m_6846_().m_11314_();
            if (!players.isEmpty()) sender = players.get(0);
        }
        if (server != null) server.m_6937_(send(message, NetworkDirection.PLAY_TO_SERVER, sender));
    }

    /** Sends a message from the server to the clients of the target's players. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.m_91087_();
        for (ServerPlayer ignored : target.getPlayers()) {
            Runnable delivery = send(message, NetworkDirection.PLAY_TO_CLIENT, null);
            if (client != null) client.m_6937_(delivery);
        }
    }

    /** Encodes the message now; the returned delivery decodes it and runs its handler on the receiving side. */
    @SuppressWarnings("unchecked")
    private <M> Runnable send(M message, NetworkDirection direction, ServerPlayer sender) {
        Registered<M> registered;
        synchronized (this) {
            registered = (Registered<M>) byClass.get(message.getClass());
        }
        if (registered == null) {
            throw new IllegalArgumentException("Message " + message.getClass().getName()
                    + " is not registered on channel " + name);
        }
        if (registered.direction() != null && registered.direction() != direction) {
            throw new IllegalStateException("Message " + message.getClass().getName() + " is registered for "
                    + registered.direction() + " but was sent " + direction);
        }
        String version = networkProtocolVersion.get();
        if (!clientAcceptedVersions.test(version) || !serverAcceptedVersions.test(version)) {
            throw new IllegalStateException("Channel " + name + " refuses protocol version " + version);
        }
        FriendlyByteBuf buf = new FriendlyByteBuf();
        if (registered.encoder() != null) registered.encoder().accept(message, buf);
        return () -> {
            M received = registered.decoder() != null ? registered.decoder().apply(buf) : message;
            NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
            if (registered.consumer() != null) registered.consumer().accept(received, () -> context);
        };
    }

    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int index;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(SimpleChannel channel, Class<M> type, int index, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.index = index;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        public MessageBuilder<M> consumerNetworkThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.consumer = handler;
            return this;
        }

        public void add() {
            channel.add(new Registered<>(index, type, direction, encoder, decoder, consumer));
        }
    }
}
