// Stand-in for the Laendli Transportation mod (mod id laendli_transport), loaded only when -Dstandin.mods names
// it: registers what this mod's tanks package looks up by registry id, the entity laendli_transport:tank_light
// and the item laendli_transport:tank_shell. Its Recruits compat (laendli_recruits_compat) has no classes here:
// the tanks code only asks whether it is loaded.
package laendli_transport;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

@Mod("laendli_transport")
public class LaendliTransport {
    public static final String MOD_ID = "laendli_transport";

    private static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, MOD_ID);
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MOD_ID);

    static {
        ENTITY_TYPES.register("tank_light", () -> EntityType.Builder.m_20704_(TankEntity::new, MobCategory.MISC).m_20712_("tank_light"));
        ITEMS.register("tank_shell", () -> new Item(new Item.Properties()));
    }

    public LaendliTransport(FMLJavaModLoadingContext context) {
        ENTITY_TYPES.register(context.getModEventBus());
        ITEMS.register(context.getModEventBus());
    }
}
