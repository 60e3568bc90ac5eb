// Stand-in for Forge's net.minecraftforge.network.NetworkEvent: here only its Context, handed to a
// message handler: the direction, the sending player (client-to-server), enqueueWork and the handled flag.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkEvent extends Event {
    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkEvent.class);

    public static class Context {
        private final NetworkDirection direction;
        private final ServerPlayer sender;
        private boolean packetHandled;

        public Context(NetworkDirection direction, ServerPlayer sender) {
            this.direction = direction;
            this.sender = sender;
        }

        public NetworkDirection getDirection() {
            return direction;
        }

        /** The player who sent a client-to-server message; null for server-to-client ones. */
        public ServerPlayer getSender() {
            return sender;
        }

        /**
         * Runs the work on the game thread: messages are delivered in-process on that thread, so at once.
         * A task that throws is logged, as the game thread does with a failing task.
         */
        public CompletableFuture<Void> enqueueWork(Runnable runnable) {
            try {
                runnable.run();
                return CompletableFuture.completedFuture(null);
            } catch (RuntimeException e) {
                LOGGER.error("Error executing task on the game thread", e);
                return CompletableFuture.failedFuture(e);
            }
        }

        public void setPacketHandled(boolean packetHandled) {
            this.packetHandled = packetHandled;
        }

        public boolean getPacketHandled() {
            return packetHandled;
        }
    }
}
