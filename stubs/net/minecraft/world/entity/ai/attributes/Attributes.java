// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.attributes.Attributes: the attributes the mod reads and
// modifies, with their vanilla defaults and bounds.
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
    /** max health */
    public static final Attribute f_22276_ = new Attribute("attribute.name.generic.max_health", 20.0, 1.0, 1024.0);
    /** knockback resistance */
    public static final Attribute f_22278_ = new Attribute("attribute.name.generic.knockback_resistance", 0.0, 0.0, 1.0);
    /** movement speed */
    public static final Attribute f_22279_ = new Attribute("attribute.name.generic.movement_speed", 0.7, 0.0, 1024.0);
    /** attack damage */
    public static final Attribute f_22281_ = new Attribute("attribute.name.generic.attack_damage", 2.0, 0.0, 2048.0);
    /** attack speed */
    public static final Attribute f_22283_ = new Attribute("attribute.name.generic.attack_speed", 4.0, 0.0, 1024.0);
    /** armor */
    public static final Attribute f_22284_ = new Attribute("attribute.name.generic.armor", 0.0, 0.0, 30.0);
    /** armor toughness */
    public static final Attribute f_22285_ = new Attribute("attribute.name.generic.armor_toughness", 0.0, 0.0, 20.0);

    /** The attribute with that description id, or null. */
    static Attribute byName(String name) {
        for (Attribute a : new Attribute[] {f_22276_, f_22278_, f_22279_, f_22281_, f_22283_, f_22284_, f_22285_}) {
            if (a.m_22087_().equals(name)) return a;
        }
        return null;
    }
}
