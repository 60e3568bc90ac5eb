// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.HoverEvent: what hovering a piece of chat shows.
package net.minecraft.network.chat;

/**
 * Unlike Minecraft's, equals is by identity and only show_text is defined.
 */
public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    public Action<?> getAction() { return action; }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Action<T> a) { return action == a ? (T) value : null; }

    public static class Action<T> {
        public static final Action<Component> f_130831_ = new Action<>("show_text");

        private final String name;

        private Action(String name) {
            this.name = name;
        }

        @Override
        public String toString() { return "<action " + name + ">"; }
    }
}
