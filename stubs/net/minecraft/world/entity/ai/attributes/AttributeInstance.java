// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.attributes.AttributeInstance: one entity's value of an
// attribute: a base value and the modifiers on it, computed as vanilla does (add, then multiply base, then total).
package net.minecraft.world.entity.ai.attributes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class AttributeInstance {
    private final Attribute attribute;
    private double baseValue;
    private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();

    public AttributeInstance(Attribute attribute) {
        this.attribute = attribute;
        this.baseValue = attribute.m_22082_();
    }

    /** getAttribute */
    public Attribute m_22099_() { return attribute; }

    /** getBaseValue */
    public double m_22115_() { return baseValue; }

    /** setBaseValue */
    public void m_22100_(double value) { this.baseValue = value; }

    /** getModifier */
    public AttributeModifier m_22111_(UUID id) { return modifiers.get(id); }

    /** getModifiers */
    public Collection<AttributeModifier> m_22122_() { return new ArrayList<>(modifiers.values()); }

    /** addTransientModifier */
    public void m_22118_(AttributeModifier modifier) { add(modifier); }

    /** addPermanentModifier */
    public void m_22125_(AttributeModifier modifier) { add(modifier); }

    /**
     * Transient and permanent modifiers are stored alike here, so both are saved with the
     * attributes; Minecraft saves only the permanent ones.
     */
    private void add(AttributeModifier modifier) {
        if (modifiers.putIfAbsent(modifier.m_22209_(), modifier) != null) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
    }

    /** removeModifier by id */
    public void m_22120_(UUID id) { modifiers.remove(id); }

    /** removeModifier */
    public void m_22130_(AttributeModifier modifier) { modifiers.remove(modifier.m_22209_()); }

    /** getValue */
    public double m_22135_() {
        double base = baseValue;
        for (AttributeModifier m : modifiers.values()) if (m.m_22217_() == AttributeModifier.Operation.ADDITION) base += m.m_22218_();
        double value = base;
        for (AttributeModifier m : modifiers.values()) if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_BASE) value += base * m.m_22218_();
        for (AttributeModifier m : modifiers.values()) if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL) value *= 1.0 + m.m_22218_();
        return attribute.m_6740_(value);
    }
}
