// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.Block: a block type with its states.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class Block extends BlockBehaviour {
    private final String name;
    private final List<Property<?>> properties;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private final BlockState defaultState;
    private net.minecraft.world.item.Item item;

    public Block(String name, Kind kind, Property<?>... properties) {
        super(kind);
        this.name = name;
        this.properties = List.of(properties);
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> p : properties) values.put(p, p.getPossibleValues().iterator().next());
        if (values.containsKey(net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61362_)) {
            values.put(net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61362_, Boolean.FALSE);
        }
        this.defaultState = state(values);
    }

    /** A block made from its properties (its id comes from the registry it is registered in). */
    public Block(Properties properties) {
        this(null, properties.kind());
    }

    /** The one state of this block with these property values. */
    public synchronized BlockState state(Map<Property<?>, Comparable<?>> values) {
        return states.computeIfAbsent(Map.copyOf(values), v -> new BlockState(this, v));
    }

    public List<Property<?>> properties() { return properties; }

    /** The item of this block (set when its block item is made), or null. */
    public net.minecraft.world.item.Item m_5456_() { return item; }

    public void setItem(net.minecraft.world.item.Item item) { this.item = item; }

    public BlockState m_49966_() { return defaultState; }

    /** Registry path (namespace minecraft); a block made from its properties: the path of its registry id. */
    public String name() {
        if (name != null) return name;
        net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.BLOCK.m_7981_(this);
        return id == null ? null : id.m_135815_();
    }

    /** onPlace: the block has just been set where another block stood (server side). Nothing by default. */
    public void m_6807_(BlockState state, net.minecraft.world.level.Level level, BlockPos pos, BlockState oldState, boolean moved) {}

    /** The state as its neighbours would shape it: nothing reshapes here, so the state itself. */
    public static BlockState m_49931_(BlockState state, LevelAccessor level, BlockPos pos) { return state; }

    @Override
    public String toString() {
        if (name != null) return "Block{minecraft:" + name + "}";
        return "Block{" + net.minecraft.core.registries.BuiltInRegistries.BLOCK.m_7981_(this) + "}";
    }
}
