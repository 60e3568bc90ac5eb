// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.armortrim.ArmorTrim: the material and pattern of an armour
// trim, kept in the stack's "Trim" tag by their ids.
package net.minecraft.world.item.armortrim;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class ArmorTrim {
    private final Holder<TrimMaterial> material;
    private final Holder<TrimPattern> pattern;

    public ArmorTrim(Holder<TrimMaterial> material, Holder<TrimPattern> pattern) {
        this.material = material;
        this.pattern = pattern;
    }

    /** setTrim: writes the trim's ids into the stack. */
    public static boolean m_266570_(RegistryAccess registries, ItemStack stack, ArmorTrim trim) {
        Optional<ResourceKey<TrimMaterial>> mat = trim.material.m_203543_();
        Optional<ResourceKey<TrimPattern>> pat = trim.pattern.m_203543_();
        // Only a holder without a key makes this return false; the game's setTrim first checks
        // that the stack is in the trimmable-armour item tag, and this skips that check.
        if (mat.isEmpty() || pat.isEmpty()) return false;
        CompoundTag t = new CompoundTag();
        t.m_128359_("material", mat.get().m_135782_().toString());
        t.m_128359_("pattern", pat.get().m_135782_().toString());
        stack.m_41784_().m_128365_("Trim", t);
        return true;
    }

    /** getTrim: the trim the stack's tag names, if any. */
    public static Optional<ArmorTrim> m_266285_(RegistryAccess registries, ItemStack stack) {
        CompoundTag t = stack.m_41737_("Trim");
        if (t == null) return Optional.empty();
        ResourceLocation mat = ResourceLocation.m_135820_(t.m_128461_("material"));
        ResourceLocation pat = ResourceLocation.m_135820_(t.m_128461_("pattern"));
        if (mat == null || pat == null) return Optional.empty();
        Holder<TrimMaterial> m = registries.m_175515_(Registries.f_266076_).m_246971_(ResourceKey.m_135785_(Registries.f_266076_, mat));
        Holder<TrimPattern> p = registries.m_175515_(Registries.f_266063_).m_246971_(ResourceKey.m_135785_(Registries.f_266063_, pat));
        return Optional.of(new ArmorTrim(m, p));
    }
}
