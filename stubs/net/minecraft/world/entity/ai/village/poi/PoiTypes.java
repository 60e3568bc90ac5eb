// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.village.poi.PoiTypes: the point-of-interest kinds the
// mod asks about, with their holders, and which block states make a point (forState).
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class PoiTypes {
    private static final ResourceKey<Registry<PoiType>> REGISTRY = ResourceKey.m_135788_(new ResourceLocation("point_of_interest_type"));

    /** home (a bed) */
    public static final ResourceKey<PoiType> f_218060_ = ResourceKey.m_135785_(REGISTRY, new ResourceLocation("home"));

    /** The holder of the home kind (a bed is held by one villager). */
    public static final Holder<PoiType> HOME = new Holder.Reference<>(f_218060_, new PoiType(1));

    /** The other kinds a block makes: {kind, block...} (a job site is held by one villager, a bell by 32). */
    private static final String[][] KINDS = {{"armorer", "blast_furnace"}, {"butcher", "smoker"},
            {"cartographer", "cartography_table"}, {"cleric", "brewing_stand"}, {"farmer", "composter"}, {"fisherman", "barrel"},
            {"fletcher", "fletching_table"}, {"leatherworker", "cauldron", "water_cauldron"}, {"librarian", "lectern"},
            {"mason", "stonecutter"}, {"shepherd", "loom"}, {"toolsmith", "smithing_table"}, {"weaponsmith", "grindstone"},
            {"meeting", "bell"}};
    private static final java.util.Map<String, Holder<PoiType>> BY_BLOCK = new java.util.HashMap<>();

    static {
        for (String[] kind : KINDS) {
            Holder<PoiType> holder = new Holder.Reference<>(ResourceKey.m_135785_(REGISTRY, new ResourceLocation(kind[0])),
                    new PoiType(kind[0].equals("meeting") ? 32 : 1));
            for (int i = 1; i < kind.length; i++) BY_BLOCK.put(kind[i], holder);
        }
    }

    /** forState: the kind of point the state makes, if any: a bed (home) or a job site or bell. */
    public static java.util.Optional<Holder<PoiType>> m_218075_(net.minecraft.world.level.block.state.BlockState state) {
        if (state.m_204336_(net.minecraft.tags.BlockTags.f_13038_)) return java.util.Optional.of(HOME);
        ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        return java.util.Optional.ofNullable(id == null || !id.m_135827_().equals("minecraft") ? null : BY_BLOCK.get(id.m_135815_()));
    }
}
