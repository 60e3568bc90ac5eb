// Stand-in for Forge's net.minecraftforge.event.entity.player.PlayerEvent: base of events about a
// player, with the log-in/out, respawn and start/stop-tracking events.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingEvent;

public class PlayerEvent extends LivingEvent {
    private final Player player;

    public PlayerEvent(Player player) {
        super(player);
        this.player = player;
    }

    @Override
    public Player getEntity() {
        return player;
    }

    public static class PlayerLoggedInEvent extends PlayerEvent {
        public PlayerLoggedInEvent(Player player) {
            super(player);
        }
    }

    public static class PlayerLoggedOutEvent extends PlayerEvent {
        public PlayerLoggedOutEvent(Player player) {
            super(player);
        }
    }

    public static class PlayerRespawnEvent extends PlayerEvent {
        private final boolean endConquered;

        public PlayerRespawnEvent(Player player, boolean endConquered) {
            super(player);
            this.endConquered = endConquered;
        }

        public boolean isEndConquered() {
            return endConquered;
        }
    }

    /** Base of the tracking events: the entity the player gets (or stops getting) updates about. */
    public static class TrackingEvent extends PlayerEvent {
        private final Entity target;

        protected TrackingEvent(Player player, Entity target) {
            super(player);
            this.target = target;
        }

        public Entity getTarget() {
            return target;
        }
    }

    /** The player starts receiving updates about the target. */
    public static class StartTracking extends TrackingEvent {
        public StartTracking(Player player, Entity target) {
            super(player, target);
        }
    }

    /** The player stops receiving updates about the target. */
    public static class StopTracking extends TrackingEvent {
        public StopTracking(Player player, Entity target) {
            super(player, target);
        }
    }
}
