// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.TicketType: a kind of chunk-loading ticket.
package net.minecraft.server.level;

import java.util.Comparator;

import net.minecraft.util.Unit;

public class TicketType<T> {
    /** start */
    public static final TicketType<Unit> f_9442_ = m_9462_("start", (a, b) -> 0);

    private final String name;
    private final Comparator<T> comparator;
    private final long timeout;

    private TicketType(String name, Comparator<T> comparator, long timeout) {
        this.name = name;
        this.comparator = comparator;
        this.timeout = timeout;
    }

    public static <T> TicketType<T> m_9462_(String name, Comparator<T> comparator) { return new TicketType<>(name, comparator, 0L); }

    public static <T> TicketType<T> m_9465_(String name, Comparator<T> comparator, int lifespan) {
        return new TicketType<>(name, comparator, lifespan);
    }

    /** Ticks a ticket of this type lives (0: until removed). */
    public long timeout() { return timeout; }

    @Override
    public String toString() { return name; }
}
