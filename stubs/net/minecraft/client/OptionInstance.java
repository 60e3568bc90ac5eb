// Stand-in for Minecraft 1.20.1's net.minecraft.client.OptionInstance: one client option with its caption, value
// set, current value and the callback run when the value changes; sliders set it from where they are clicked.
package net.minecraft.client;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

public final class OptionInstance<T> {
    private final TooltipSupplier<T> tooltip;
    final Component caption;
    private final CaptionBasedToString<T> toString;
    private final ValueSet<T> values;
    private final T initialValue;
    private final Consumer<T> onValueUpdate;
    T value;

    public OptionInstance(String captionKey, TooltipSupplier<T> tooltip, CaptionBasedToString<T> toString,
                          ValueSet<T> values, T initialValue, Consumer<T> onValueUpdate) {
        this.tooltip = tooltip;
        this.caption = Component.m_237115_(captionKey);
        this.toString = toString;
        this.values = values;
        this.initialValue = initialValue;
        this.onValueUpdate = onValueUpdate;
        this.value = initialValue;
    }

    /** noTooltip. */
    public static <T> TooltipSupplier<T> m_231498_() {
        return value -> null;
    }

    /** get. */
    public T m_231551_() {
        return value;
    }

    /** set: a value the value set accepts replaces the current one and runs the update callback. */
    public void m_231514_(T newValue) {
        T checked = values.validateValue(newValue).orElse(initialValue);
        if (!checked.equals(value)) {
            value = checked;
            onValueUpdate.accept(checked);
        }
    }

    /** The text shown for the current value. */
    public Component message() {
        return toString.toString(caption, value);
    }

    /** createButton. */
    public AbstractWidget m_231507_(Options options, int x, int y, int width) {
        AbstractWidget widget = values.createButton(this, x, y, width);
        widget.m_257544_(tooltip.apply(value));
        return widget;
    }

    @FunctionalInterface
    public interface TooltipSupplier<T> {
        Tooltip apply(T value);
    }

    @FunctionalInterface
    public interface CaptionBasedToString<T> {
        Component toString(Component caption, T value);
    }

    /** The values an option may take, and the widget that edits it. */
    public interface ValueSet<T> {
        Optional<T> validateValue(T value);

        AbstractWidget createButton(OptionInstance<T> option, int x, int y, int width);
    }

    /** Values placed along a slider running from 0 to 1. */
    public interface SliderableValueSet<T> extends ValueSet<T> {
        double toSliderValue(T value);

        T fromSliderValue(double sliderValue);

        @Override
        default AbstractWidget createButton(OptionInstance<T> option, int x, int y, int width) {
            return new SliderButton<>(option, this, x, y, width);
        }
    }

    /** Doubles from 0 to 1. */
    public enum UnitDouble implements SliderableValueSet<Double> {
        INSTANCE;

        @Override
        public Optional<Double> validateValue(Double value) {
            return value >= 0.0 && value <= 1.0 ? Optional.of(value) : Optional.empty();
        }

        @Override
        public double toSliderValue(Double value) {
            return value;
        }

        @Override
        public Double fromSliderValue(double sliderValue) {
            return sliderValue;
        }
    }

    /** A slider: a click sets the option from where along the slider it falls. */
    static final class SliderButton<N> extends AbstractWidget {
        private final OptionInstance<N> option;
        private final SliderableValueSet<N> values;

        SliderButton(OptionInstance<N> option, SliderableValueSet<N> values, int x, int y, int width) {
            super(x, y, width, 20, option.message());
            this.option = option;
            this.values = values;
        }

        @Override
        public void m_5716_(double mouseX, double mouseY) {
            double slider = Math.max(0.0, Math.min(1.0, (mouseX - (m_252754_() + 4)) / (double) (f_93618_ - 8)));
            option.m_231514_(values.fromSliderValue(slider));
            m_93666_(option.message());
        }
    }
}
