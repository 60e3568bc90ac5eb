// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.attributes.Attribute: a named entity attribute with its
// default value and bounds.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final String descriptionId;
    private final double defaultValue;
    private final double min;
    private final double max;

    public Attribute(String descriptionId, double defaultValue, double min, double max) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
    }

    /** getDefaultValue */
    public double m_22082_() { return defaultValue; }

    /** sanitizeValue: clamps into the attribute's bounds. */
    public double m_6740_(double value) { return Math.max(min, Math.min(max, value)); }

    /** getDescriptionId */
    public String m_22087_() { return descriptionId; }

    @Override
    public String toString() { return descriptionId; }
}
