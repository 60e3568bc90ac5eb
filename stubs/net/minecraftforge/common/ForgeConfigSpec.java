// Stand-in for Forge's net.minecraftforge.common.ForgeConfigSpec: a config's spec, the tree of
// sections and values its Builder defines. Once a ModConfig has loaded it onto its toml file
// (night-config), each value reads that file; before that each value gives its default.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.InMemoryFormat;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.FileConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Builds a spec tree and value handles, and lets the handles read a loaded config. Unlike Forge,
 * this stub keeps no per-value cache, so afterReload has nothing to clear.
 */
public class ForgeConfigSpec {
    /** Sections as sub-configs, values as ValueSpec. */
    private final Config spec;
    /** Same tree, values as the ConfigValue handles. */
    private final Config values;
    /** Comments given to sections (comment(...) right before push). */
    private final Map<List<String>, String> levelComments;
    /** The loaded file's data; null until loaded. */
    private CommentedConfig childConfig;

    private ForgeConfigSpec(Config spec, Config values, Map<List<String>, String> levelComments) {
        this.spec = spec;
        this.values = values;
        this.levelComments = levelComments;
    }

    public UnmodifiableConfig getSpec() {
        return spec;
    }

    public UnmodifiableConfig getValues() {
        return values;
    }

    public boolean isLoaded() {
        return childConfig != null;
    }

    /** Hands the spec the data of its loaded file; the values read it from now on. */
    public void setConfig(CommentedConfig data) {
        // This only stores the data. Forge's setConfig also corrects data that fails the spec,
        // saves it when it is a FileConfig, and then calls afterReload.
        this.childConfig = data;
    }

    /** Values read the data directly, so there is nothing kept to drop after a reload. */
    public void afterReload() {
    }

    /** Writes the loaded data back to its file. */
    public void save() {
        if (childConfig instanceof FileConfig file) {
            file.save();
        }
    }

    /**
     * Brings data in line with the spec: a missing or invalid value gets its default, a number out
     * of range the nearest bound, a missing section is created, and every comment is written.
     * @return how many values were changed
     */
    public int correct(CommentedConfig data) {
        return correct(spec, data, new ArrayList<>());
    }

    private int correct(UnmodifiableConfig specNode, CommentedConfig data, List<String> prefix) {
        int changed = 0;
        // Keys in data that the spec does not define are left in place here. Forge's correct
        // removes them and counts each removal.
        for (Map.Entry<String, Object> e : specNode.valueMap().entrySet()) {
            String key = e.getKey();
            List<String> path = new ArrayList<>(prefix);
            path.add(key);
            Object node = e.getValue();
            if (node instanceof UnmodifiableConfig sub) {
                Object cur = data.get(List.of(key));
                CommentedConfig subData;
                if (cur instanceof CommentedConfig c) {
                    subData = c;
                } else {
                    subData = data.createSubConfig();
                    data.set(List.of(key), subData);
                }
                String comment = levelComments.get(path);
                if (comment != null) data.setComment(List.of(key), comment);
                changed += correct(sub, subData, path);
            } else if (node instanceof ValueSpec vs) {
                Object cur = data.get(List.of(key));
                if (!vs.test(cur)) {
                    data.set(List.of(key), vs.correct(cur));
                    changed++;
                }
                if (vs.getComment() != null) data.setComment(List.of(key), vs.getComment());
            }
        }
        return changed;
    }

    private Object raw(List<String> path) {
        return childConfig == null ? null : childConfig.get(path);
    }

    private void setRaw(List<String> path, Object value) {
        if (childConfig == null) {
            throw new IllegalStateException("Config " + String.join(".", path) + " is not loaded");
        }
        childConfig.set(path, value);
    }

    public static class Builder {
        private final Config spec = Config.of(LinkedHashMap::new, InMemoryFormat.withUniversalSupport());
        private final Config values = Config.of(LinkedHashMap::new, InMemoryFormat.withUniversalSupport());
        private final Map<List<String>, String> levelComments = new LinkedHashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> defined = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) {
            this.comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String name) {
            currentPath.addAll(Arrays.asList(name.split("\\.")));
            if (comment != null) {
                levelComments.put(new ArrayList<>(currentPath), comment);
                comment = null;
            }
            return this;
        }

        public Builder pop() {
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(pathOf(path), defaultValue),
                    o -> o instanceof Boolean, Function.identity());
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            Class<?> type = defaultValue.getClass();
            return add(new ConfigValue<>(pathOf(path), defaultValue), type::isInstance, Function.identity());
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(pathOf(path), defaultValue),
                    o -> o instanceof Integer || o instanceof Long
                            ? ((Number) o).longValue() >= min && ((Number) o).longValue() <= max : false,
                    o -> o instanceof Number n ? (Object) (int) Math.max(min, Math.min(max, n.longValue())) : defaultValue);
        }

        /**
         * Here any Number within range passes. In Forge a whole number such as 1 read from the
         * file is not a Double, so it fails the check and is reset to the default.
         */
        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(pathOf(path), defaultValue),
                    o -> o instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max,
                    o -> o instanceof Number n ? (Object) Math.max(min, Math.min(max, n.doubleValue())) : defaultValue);
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue,
                                                            Predicate<Object> elementValidator) {
            List<? extends T> def = List.copyOf(defaultValue);
            return add(new ConfigValue<>(pathOf(path), def),
                    o -> o instanceof List<?> list && list.stream().allMatch(elementValidator),
                    o -> {
                        // When every element of the list fails the validator, this returns an
                        // empty list. Forge returns the default in that case.
                        if (!(o instanceof List<?> list)) return new ArrayList<>(def);
                        List<Object> kept = new ArrayList<>();
                        for (Object x : list) if (elementValidator.test(x)) kept.add(x);
                        return kept;
                    });
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            Class<V> type = defaultValue.getDeclaringClass();
            return add(new EnumValue<>(pathOf(path), defaultValue, type),
                    o -> o != null && EnumValue.parse(type, o) != null,
                    o -> defaultValue.name());
        }

        public ForgeConfigSpec build() {
            ForgeConfigSpec built = new ForgeConfigSpec(spec, values, levelComments);
            for (ConfigValue<?> v : defined) v.spec = built;
            return built;
        }

        private List<String> pathOf(String key) {
            List<String> path = new ArrayList<>(currentPath);
            path.addAll(Arrays.asList(key.split("\\.")));
            return path;
        }

        private <V extends ConfigValue<?>> V add(V value, Predicate<Object> validator, Function<Object, Object> corrector) {
            Object def = value.getDefault() instanceof Enum<?> en ? en.name() : value.getDefault();
            spec.set(value.getPath(), new ValueSpec(comment, def, validator, corrector));
            values.set(value.getPath(), value);
            defined.add(value);
            comment = null;
            return value;
        }
    }

    /** What the spec knows of one value: its comment, default, and how a file's value is checked. */
    public static class ValueSpec {
        private final String comment;
        private final Object defaultValue;
        private final Predicate<Object> validator;
        private final Function<Object, Object> corrector;

        private ValueSpec(String comment, Object defaultValue, Predicate<Object> validator,
                          Function<Object, Object> corrector) {
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.validator = validator;
            this.corrector = corrector;
        }

        public String getComment() {
            return comment;
        }

        public Object getDefault() {
            return defaultValue;
        }

        /** No builder call here marks a value as needing a world restart. */
        public boolean needsWorldRestart() {
            return false;
        }

        public boolean test(Object value) {
            return value != null && validator.test(value);
        }

        public Object correct(Object value) {
            return value == null ? defaultValue : corrector.apply(value);
        }
    }

    /** Handle to one value: reads the loaded file, or gives the default while nothing is loaded. */
    public static class ConfigValue<T> {
        private final List<String> path;
        private final T defaultValue;
        private ForgeConfigSpec spec;

        ConfigValue(List<String> path, T defaultValue) {
            this.path = List.copyOf(path);
            this.defaultValue = defaultValue;
        }

        public List<String> getPath() {
            return path;
        }

        public T getDefault() {
            return defaultValue;
        }

        public T get() {
            // Before build, when spec is null, this returns the default. Forge's get fails when
            // the spec is not built.
            Object raw = spec == null ? null : spec.raw(path);
            return raw == null ? defaultValue : convert(raw);
        }

        public void set(T value) {
            if (spec == null) throw new IllegalStateException("Config " + String.join(".", path) + " is not built");
            spec.setRaw(path, value instanceof Enum<?> en ? en.name() : value);
        }

        public void save() {
            if (spec != null) spec.save();
        }

        @SuppressWarnings("unchecked")
        T convert(Object raw) {
            return (T) raw;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, defaultValue);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue) {
            super(path, defaultValue);
        }

        @Override
        Integer convert(Object raw) {
            return raw instanceof Number n ? n.intValue() : getDefault();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double defaultValue) {
            super(path, defaultValue);
        }

        @Override
        Double convert(Object raw) {
            return raw instanceof Number n ? n.doubleValue() : getDefault();
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> type;

        EnumValue(List<String> path, T defaultValue, Class<T> type) {
            super(path, defaultValue);
            this.type = type;
        }

        @Override
        T convert(Object raw) {
            T parsed = parse(type, raw);
            return parsed != null ? parsed : getDefault();
        }

        static <T extends Enum<T>> T parse(Class<T> type, Object raw) {
            if (type.isInstance(raw)) return type.cast(raw);
            for (T c : type.getEnumConstants()) {
                if (c.name().equalsIgnoreCase(String.valueOf(raw))) return c;
            }
            return null;
        }
    }
}
