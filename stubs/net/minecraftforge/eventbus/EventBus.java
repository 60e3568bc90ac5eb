// Stand-in for Forge's event bus implementation (net.minecraftforge.eventbus.EventBus): dispatches
// @SubscribeEvent methods by their event parameter type (subclasses included), by priority, skipping
// later listeners once the event is canceled unless they receive canceled events.
package net.minecraftforge.eventbus;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class EventBus implements IEventBus {
    private static final class Listener {
        final Class<?> eventType;
        final EventPriority priority;
        final boolean receiveCanceled;
        final Consumer<Event> call;
        final long order;

        Listener(Class<?> eventType, EventPriority priority, boolean receiveCanceled,
                 Consumer<Event> call, long order) {
            this.eventType = eventType;
            this.priority = priority;
            this.receiveCanceled = receiveCanceled;
            this.call = call;
            this.order = order;
        }
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, List<Listener>> byEventClass = new ConcurrentHashMap<>();
    private long counter;

    @Override
    public void register(Object target) {
        // Registering the same target twice adds its methods twice here, so each then runs twice
        // per post; Forge's bus ignores a target that is already registered.
        boolean isClass = target instanceof Class<?>;
        Class<?> type = isClass ? (Class<?>) target : target.getClass();
        for (Method m : allMethods(type)) {
            if (!m.isAnnotationPresent(SubscribeEvent.class)) continue;
            boolean isStatic = Modifier.isStatic(m.getModifiers());
            if (isClass != isStatic) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                throw new IllegalArgumentException("Method " + m + " has @SubscribeEvent but does not take one Event");
            }
            m.setAccessible(true);
            SubscribeEvent ann = m.getAnnotation(SubscribeEvent.class);
            Object receiver = isClass ? null : target;
            add(m.getParameterTypes()[0], ann.priority(), ann.receiveCanceled(), e -> invoke(m, receiver, e));
        }
    }

    private static List<Method> allMethods(Class<?> type) {
        List<Method> out = new ArrayList<>();
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.isBridge() || m.isSynthetic()) continue;
                String key = m.getName() + java.util.Arrays.toString(m.getParameterTypes());
                if (seen.add(key)) out.add(m);
            }
        }
        return out;
    }

    private static void invoke(Method m, Object receiver, Event e) {
        try {
            m.invoke(receiver, e);
        } catch (java.lang.reflect.InvocationTargetException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof RuntimeException re) throw re;
            if (cause instanceof Error err) throw err;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
    }

    private synchronized void add(Class<?> eventType, EventPriority priority, boolean receiveCanceled,
                                  Consumer<Event> call) {
        listeners.add(new Listener(eventType, priority, receiveCanceled, call, counter++));
        byEventClass.clear();
    }

    @Override
    public boolean post(Event event) {
        for (Listener l : listenersFor(event.getClass())) {
            if (event.isCanceled() && !l.receiveCanceled) continue;
            l.call.accept(event);
        }
        return event.isCanceled();
    }

    /** The listeners an event of this class reaches, in dispatch order (cached until the next registration). */
    private List<Listener> listenersFor(Class<?> eventClass) {
        return byEventClass.computeIfAbsent(eventClass, c -> {
            List<Listener> matching = new ArrayList<>();
            for (Listener l : listeners) {
                // Matching here is by event class alone; Forge also filters listeners of generic
                // events by their type argument, which this stub never does.
                if (l.eventType.isAssignableFrom(c)) matching.add(l);
            }
            matching.sort(Comparator.<Listener, Integer>comparing(l -> l.priority.ordinal())
                    .thenComparingLong(l -> l.order));
            return matching;
        });
    }
}
