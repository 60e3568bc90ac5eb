package com.example.villagerecruits.faction;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.BannerItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Paints shields with the banner livery of a faction, the same banner that is painted on
 * its village structures.
 */
public final class ShieldBannerPainter {

    private ShieldBannerPainter() {}

    /** Last built shield block entity tag per faction id, keyed to the hash of its banner NBT. */
    private static final Map<String, Cached> CACHE = new HashMap<>();

    private static final class Cached {
        final int bannerHash;
        final CompoundTag blockEntityTag;

        Cached(int bannerHash, CompoundTag blockEntityTag) {
            this.bannerHash = bannerHash;
            this.blockEntityTag = blockEntityTag;
        }
    }

    /**
     * Stamps {@code shield} with the {@code factionId} livery.
     *
     * @return true only if the shield was changed
     */
    public static boolean apply(ItemStack shield, String factionId) {
        if (shield == null || shield.m_41619_()) return false;
        if (factionId == null || factionId.isEmpty()) return false;

        CompoundTag target = targetTag(factionId);
        if (target == null) return false;

        CompoundTag current = BlockItem.m_186336_(shield);
        if (current != null && current.equals(target)) return false;
        BlockItem.m_186338_(shield, BlockEntityType.f_58935_, target.m_6426_());
        return true;
    }

    /**
     * The shield's block entity tag for the faction's banner, rebuilt only when the banner
     * NBT changes. Null if the faction has no usable banner.
     */
    private static CompoundTag targetTag(String factionId) {
        CompoundTag bannerNbt = VillageBannerPainter.factionBannerNbt(factionId);
        int hash = bannerNbt == null ? 0 : bannerNbt.hashCode();
        Cached c = CACHE.get(factionId);
        if (c != null && c.bannerHash == hash) return c.blockEntityTag;
        CompoundTag be = build(bannerNbt);
        CACHE.put(factionId, new Cached(hash, be));
        return be;
    }

    private static CompoundTag build(CompoundTag bannerNbt) {
        if (bannerNbt == null) return null;
        ItemStack banner = ItemStack.m_41712_(bannerNbt);
        if (banner.m_41619_() || !(banner.m_41720_() instanceof BannerItem)) return null;
        CompoundTag src = BlockItem.m_186336_(banner);
        CompoundTag be = (src == null) ? new CompoundTag() : src.m_6426_();
        DyeColor base = ((BannerItem) banner.m_41720_()).m_40545_();
        be.m_128405_("Base", base.m_41060_());
        // the block entity id of a banner
        be.m_128359_("id", BlockEntityType.m_58954_(BlockEntityType.f_58935_).toString());
        return be;
    }

    /**
     * True if both stacks are the same item with the same tags once their
     * {@code BlockEntityTag} livery is ignored, or if both are empty.
     */
    public static boolean sameIgnoringLivery(ItemStack a, ItemStack b) {
        if (a == null || b == null) return false;
        if (a.m_41619_() || b.m_41619_()) return a.m_41619_() && b.m_41619_();
        return ItemStack.m_150942_(stripLivery(a), stripLivery(b));
    }

    /**
     * Returns a copy of {@code stack} without its {@code BlockEntityTag}, or the stack itself
     * if it has none.
     */
    public static ItemStack stripLivery(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return stack;
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128441_("BlockEntityTag")) return stack;
        ItemStack copy = stack.m_41777_();
        CompoundTag copyTag = copy.m_41783_();
        if (copyTag != null) {
            copyTag.m_128473_("BlockEntityTag");
            if (copyTag.m_128456_()) copy.m_41751_(null);
        }
        return copy;
    }

    /** Drops the cache so every livery is rebuilt on next use. */
    public static void reset() {
        CACHE.clear();
    }
}
