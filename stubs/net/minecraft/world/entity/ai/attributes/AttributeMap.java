// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.attributes.AttributeMap: an entity's attribute
// instances (made on first use with the attribute's default), saved to and loaded from a ListTag.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public class AttributeMap {
    private final Map<Attribute, AttributeInstance> instances = new LinkedHashMap<>();

    /** getInstance: the entity's instance of the attribute. */
    public AttributeInstance m_22146_(Attribute attribute) {
        return instances.computeIfAbsent(attribute, AttributeInstance::new);
    }

    /** save: each attribute's base value and modifiers. */
    public ListTag m_22180_() {
        ListTag list = new ListTag();
        for (AttributeInstance inst : instances.values()) {
            CompoundTag t = new CompoundTag();
            t.m_128359_("Name", inst.m_22099_().m_22087_());
            t.m_128347_("Base", inst.m_22115_());
            ListTag mods = new ListTag();
            for (AttributeModifier m : inst.m_22122_()) {
                CompoundTag mt = new CompoundTag();
                mt.m_128362_("UUID", m.m_22209_());
                mt.m_128359_("Name", m.m_22214_());
                mt.m_128347_("Amount", m.m_22218_());
                mt.m_128405_("Operation", m.m_22217_().ordinal());
                mods.add(mt);
            }
            if (!mods.isEmpty()) t.m_128365_("Modifiers", mods);
            list.add(t);
        }
        return list;
    }

    /** load: sets base values and modifiers of the attributes saved, by name. */
    public void m_22168_(ListTag list) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            Attribute attribute = Attributes.byName(t.m_128461_("Name"));
            if (attribute != null) {
                AttributeInstance inst = m_22146_(attribute);
                inst.m_22100_(t.m_128459_("Base"));
                ListTag mods = t.m_128437_("Modifiers", 10);
                for (int j = 0; j < mods.size(); j++) {
                    CompoundTag mt = mods.m_128728_(j);
                    UUID id = mt.m_128342_("UUID");
                    inst.m_22120_(id);
                    inst.m_22125_(new AttributeModifier(id, mt.m_128461_("Name"), mt.m_128459_("Amount"),
                            AttributeModifier.Operation.values()[mt.m_128451_("Operation")]));
                }
            }
        }
    }
}
