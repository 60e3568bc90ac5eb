// Stand-in for the Immersive Aircraft mod (mod id immersive_aircraft), loaded only when -Dstandin.mods names it:
// registers what this mod's sky package looks up by registry id: the airframes (cargo_airship, airship, warship,
// bamboo_hopper, biplane) and the upgrade items its hangars fit (nether_engine, eco_engine, steel_boiler,
// industrial_gears, rotary_cannon, bomb_bay). Its Recruits compat (immersiveaircraftscompat) is AircraftEntity's
// pilot steering.
package immersive_aircraft;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

@Mod("immersive_aircraft")
public class ImmersiveAircraft {
    public static final String MOD_ID = "immersive_aircraft";

    private static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, MOD_ID);
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MOD_ID);

    static {
        aircraft("cargo_airship", 4.0F, 4.0F);
        aircraft("airship", 3.0F, 3.5F);
        aircraft("warship", 5.0F, 4.5F);
        aircraft("bamboo_hopper", 2.0F, 1.5F);
        aircraft("biplane", 3.0F, 2.0F);
        for (String upgrade : new String[] {"nether_engine", "eco_engine", "steel_boiler", "industrial_gears", "rotary_cannon", "bomb_bay"}) {
            ITEMS.register(upgrade, () -> new Item(new Item.Properties()));
        }
    }

    private static void aircraft(String name, float width, float height) {
        ENTITY_TYPES.register(name, () -> EntityType.Builder.m_20704_(
                (EntityType<AircraftEntity> type, net.minecraft.world.level.Level level) -> new AircraftEntity(type, level, width, height),
                MobCategory.MISC).m_20712_(name));
    }

    public ImmersiveAircraft(FMLJavaModLoadingContext context) {
        ENTITY_TYPES.register(context.getModEventBus());
        ITEMS.register(context.getModEventBus());
    }
}
