// Stand-in for TACZ's gun index: the guns of its default gun pack, each with its type (pistol, rifle, mg, rpg), the
// round it fires and the attachments each of its attachment slots takes; it builds the stacks of a gun (the
// modern_kinetic_gun item with the GunId tag), of its rounds (the ammo item with the AmmoId tag), and fits an
// attachment onto a gun (an Attachment<SLOT> tag holding the attachment's id).
package tacz;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class GunIndex {
    private GunIndex() {}

    public record Gun(ResourceLocation id, String type, ResourceLocation ammo, Map<String, List<ResourceLocation>> attachments) {}

    private static final Map<ResourceLocation, Gun> GUNS = new LinkedHashMap<>();

    /** Reads the default gun pack into the index. */
    static synchronized void load() {
        GUNS.clear();
        Map<String, List<ResourceLocation>> rifleSlots = Map.of(
                "SCOPE", List.of(rl("sight_red_dot"), rl("scope_acog")),
                "MUZZLE", List.of(rl("muzzle_silencer")),
                "GRIP", List.of(rl("grip_vertical")));
        put("glock_17", "pistol", "9mm", Map.of("MUZZLE", List.of(rl("muzzle_silencer"))));
        put("ak47", "rifle", "762x39", rifleSlots);
        put("m4a1", "rifle", "556x45", rifleSlots);
        put("m249", "mg", "556x45", Map.of("SCOPE", List.of(rl("sight_red_dot"))));
        put("rpg7", "rpg", "rpg_rocket", Map.of());
    }

    private static void put(String path, String type, String ammo, Map<String, List<ResourceLocation>> attachments) {
        GUNS.put(rl(path), new Gun(rl(path), type, rl(ammo), attachments));
    }

    private static ResourceLocation rl(String path) {
        return new ResourceLocation(TaczMod.MOD_ID, path);
    }

    /** Whether the gun packs have been read. */
    public static synchronized boolean loaded() {
        return !GUNS.isEmpty();
    }

    public static synchronized Set<ResourceLocation> gunIds() {
        return Collections.unmodifiableSet(new java.util.LinkedHashSet<>(GUNS.keySet()));
    }

    /** The gun of the index, or null. */
    public static synchronized Gun gun(ResourceLocation id) {
        return id == null ? null : GUNS.get(id);
    }

    /** A gun stack of the index's gun, or empty when the index does not know it. */
    public static ItemStack gunStack(ResourceLocation id) {
        if (gun(id) == null) return ItemStack.f_41583_;
        ItemStack stack = new ItemStack(ForgeRegistries.ITEMS.getValue(rl("modern_kinetic_gun")));
        stack.m_41784_().m_128359_("GunId", id.toString());
        return stack;
    }

    /** {@code count} rounds of the gun's ammunition, or empty when the index does not know the gun. */
    public static ItemStack ammoStack(ResourceLocation gunId, int count) {
        Gun gun = gun(gunId);
        if (gun == null || count <= 0) return ItemStack.f_41583_;
        ItemStack stack = new ItemStack(ForgeRegistries.ITEMS.getValue(rl("ammo")), count);
        stack.m_41784_().m_128359_("AmmoId", gun.ammo().toString());
        return stack;
    }

    /** Fits the attachment into the gun's slot when the gun takes it there; returns whether it was fitted. */
    public static boolean attach(ItemStack gunStack, String slot, ResourceLocation attachment) {
        CompoundTag tag = gunStack == null ? null : gunStack.m_41783_();
        Gun gun = tag == null ? null : gun(ResourceLocation.m_135820_(tag.m_128461_("GunId")));
        if (gun == null || !gun.attachments().getOrDefault(slot, List.of()).contains(attachment)) return false;
        CompoundTag att = new CompoundTag();
        att.m_128359_("AttachmentId", attachment.toString());
        tag.m_128365_("Attachment" + slot, att);
        return true;
    }
}
